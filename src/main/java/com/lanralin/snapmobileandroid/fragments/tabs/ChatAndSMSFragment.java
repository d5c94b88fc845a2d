package com.lanralin.snapmobileandroid.fragments.tabs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import logging.Logger;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.redcloud.mobile.R;

import viewmodel.ConversationViewModel;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;

import app.chat.participants.MainTabsFragment;

import app.chat.NewChatFragment;

import app.contacts.ChatAndSmsAdapter;

import app.data.convert.Conversation;

import app.calls.UserSession;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class ChatAndSMSFragment extends Fragment
{
    /**
     * Set in onCreateView, onResume and setUserVisibleHint, cleared in onPause, so getInstance
     * returns null while the fragment is paused or before its view exists.
     */
    private static ChatAndSMSFragment instance;
    /**
     * Static, so the load state outlives any single fragment and a recreated fragment skips the
     * initial fetch in onCreate unless resetState or clearConversations sets it back to START.
     */
    private static MainTabsFragment.LoadState currentState = MainTabsFragment.LoadState.START;
    /**
     * Read and cleared in onConversationsUpdated; it stays set until a conversation with this
     * session key arrives while a listener is attached.
     */
    public static String pendingConversationId = null;
    private final Object stateLock = new Object();
    private SwipeRefreshLayout dataParentView;
    private SwipeRefreshLayout emptyParentView;
    private RecyclerView chatAndSmsDataView;
    private View loadingView;
    private OnListFragmentInteractionListener mListener;
    private ChatAndSmsAdapter adapter;
    private ConversationViewModel viewModel;
    private boolean pullToRefresh = false;

    public ChatAndSMSFragment()
    {
    }

    public static ChatAndSMSFragment getInstance()
    {
        return instance;
    }

    /**
     * Clears the shared list before fetching, so anything reading Conversation.conversations sees
     * it empty until the fetch reports back through onConversationsUpdated.
     */
    private void refreshMessages()
    {
        // Skipped when detached, since the fetch needs a context.
        if (getActivity() != null && getContext() != null)
        {
            Logger.debug("ChatAndSMSFragment", "refreshMessages");
            Conversation.conversations.clear();
            Conversation.fetchConversations(getContext());
        }
    }

    private void refreshStateUI()
    {
        Logger.debug("ChatAndSMSFragment", "refreshStateUI " + currentState);

        // Views exist only after onCreateView, and onCreate calls this before then, so an early
        // call leaves the UI alone.
        if(chatAndSmsDataView == null || emptyParentView == null || loadingView == null)return;

        switch (currentState)
        {
            case START:
            case LOADING:
                Logger.debug("ChatAndSMSFragment","Loading State");

                dataParentView.setVisibility(View.GONE);
                chatAndSmsDataView.setVisibility(View.GONE);
                emptyParentView.setVisibility(View.GONE);
                // During a pull-to-refresh the swipe spinner already shows progress, so the full
                // loading view stays hidden.
                if(!pullToRefresh) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            case DATA:
                // DATA with an empty list shows the empty view, which is also a SwipeRefreshLayout
                // so the user can still pull to refresh.
                if (Conversation.conversations.size() > 0)
                {
                    Logger.debug("ChatAndSMSFragment", "Data State, has items.");

                    dataParentView.setVisibility(View.VISIBLE);
                    chatAndSmsDataView.setVisibility(View.VISIBLE);
                    emptyParentView.setVisibility(View.GONE);
                } else
                {
                    Logger.debug("ChatAndSMSFragment", "Data State, no items.");

                    dataParentView.setVisibility(View.GONE);
                    chatAndSmsDataView.setVisibility(View.GONE);
                    emptyParentView.setVisibility(View.VISIBLE);
                }

                loadingView.setVisibility(View.GONE);
                break;
        }
    }

    public static void resetState()
    {
        try
        {
            currentState = MainTabsFragment.LoadState.START;
        }catch (Exception e){e.printStackTrace();}
    }

    private void updateActivityState()
    {
        try {
            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(UserSession.getChatTitleResId());
            ((LinphoneActivity) getActivity()).getSupportActionBar().show();
            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
            ((LinphoneActivity) getActivity()).refreshCallLog();
            ((LinphoneActivity) getActivity()).refreshChatTabs();
        }catch (Exception e){
            Logger.debug("ChatAndSMSFragment", "onResume Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Only updates the badge when chat is enabled and the list is non-empty; an empty list leaves
     * the previous badge count in place rather than setting zero.
     */
    private static void updateUnreadCount() {
        ArrayList<Conversation> conversationsList = Conversation.conversations;

        if (!conversationsList.isEmpty() && UserSession.isChatEnabled()){
            int count = 0;

            for (Conversation conversation : conversationsList) {
                // Only an exact "unread" last status counts; null entries and null statuses are
                // skipped.
                if(conversation != null && conversation.getLastStatus() != null && conversation.getLastStatus().equals("unread")){
                    count++;
                }
            }

            MainTabsFragment.setTabBadge(2, count);
        }
    }

    private void updateState(MainTabsFragment.LoadState newState)
    {
        Logger.debug("ChatAndSMSFragment","UpdateState: currentState: " + currentState + " newState: " + newState);
        currentState = newState;
        refreshStateUI();
    }

    /**
     * Pushes a copy of the shared list to the ViewModel so later clears of
     * Conversation.conversations do not empty what the observer is iterating.
     */
    public void onConversationsUpdated()
    {
        Logger.debug("ChatAndSMSFragment", "onUpdate");

        ArrayList<Conversation> conversationsList = Conversation.conversations;

        Logger.debug("ChatAndSMSFragment", "6 UCSize: "+conversationsList.size());

        if (viewModel != null)
        {
            viewModel.setConversations(new ArrayList<>(conversationsList));
        }

        // Ends any pull-to-refresh so the next loading state shows the full loading view again.
        pullToRefresh = false;

        if (dataParentView != null)
        {
            dataParentView.setRefreshing(false);
        }

        if (emptyParentView != null)
        {
            emptyParentView.setRefreshing(false);
        }

        Logger.debug("ChatAndSMSFragment", "Retrieved " + conversationsList.size() + " conversations");

        Logger.debug("ChatAndSMSFragment", "7 UCSize: "+conversationsList.size());

        // The pending id is cleared only when a listener is present, so a match found while
        // detached is retried on the next update.
        if (pendingConversationId != null && !pendingConversationId.equals(""))
        {
            try
            {
                synchronized (conversationsList){
                    for (Conversation conversation : conversationsList)
                    {
                        if (conversation.getSessionKey().equals(pendingConversationId))
                        {
                            if (mListener != null)
                            {
                                mListener.onConversationSelected(conversation);
                                pendingConversationId = null;
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        updateUnreadCount();
    }

    /**
     * Assumes onCreate has run; viewModel is null before that.
     */
    public void clearConversations()
    {
        Conversation.conversations.clear();
        viewModel.setConversations(new ArrayList<>());
        currentState = MainTabsFragment.LoadState.START;
    }

    public void refreshList()
    {
        if(viewModel != null){viewModel.setConversations(new ArrayList<>(Conversation.conversations));}
    }

    @Override
    public void onAttach(Context context)
    {
        Logger.debug("ChatAndSMSFragment", "onAttach");

        super.onAttach(context);
        // The adapter and pending-conversation handling both rely on this listener, so a host that
        // does not implement it fails fast here.
        if (context instanceof OnListFragmentInteractionListener)
        {
            mListener = (OnListFragmentInteractionListener) context;
        } else
        {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Logger.debug("ChatAndSMSFragment", "onCreate");

        // The fetch runs only on the first creation since START; later recreations keep the
        // existing list and state.
        if (currentState == MainTabsFragment.LoadState.START)
        {
            Logger.info("ChatAndSMSFragment", "Executing GetCallHistoryTask from onCreate");
            refreshMessages();
            updateState(MainTabsFragment.LoadState.LOADING);
        }

        Logger.debug("ChatAndSMSFragment", "5 UCSize: "+Conversation.conversations.size());

        // Get the ViewModel

        viewModel = new ViewModelProvider(requireActivity()).get(ConversationViewModel.class);
        // Observed with the activity as owner, so updates keep arriving while the activity is
        // started even after this fragment's view is gone.
        viewModel.getConversations().observe(requireActivity(), new Observer<ArrayList<Conversation>>()
        {
            @Override
            public void onChanged(ArrayList<Conversation> conversationArrayList)
            {
                Logger.debug("ChatAndSMSFragment","Observer onChanged");

                if (adapter != null)
                {
                    adapter.clear();
                    for (Conversation conversation : conversationArrayList)
                    {
                        adapter.addItem(conversation);
                    }

                    // While a fetch is still running the state stays LOADING, so a partial list
                    // does not flip the UI to empty.
                    if(!Conversation.isRefreshing()) {
                        updateState(MainTabsFragment.LoadState.DATA);
                        refreshStateUI();
                    }
                }
                updateUnreadCount();
            }
        });
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Logger.debug("ChatAndSMSFragment","onCreateView");
        ArrayList<Conversation> conversationsList = Conversation.conversations;

        Logger.debug("ChatAndSMSFragment", "8 UCSize: "+conversationsList.size());

        View view = inflater.inflate(R.layout.fragment_chatandsms, container, false);

        // New Chat Button

        FloatingActionButton fab_chat = view.findViewById(R.id.fab_chat);
        fab_chat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NewChatFragment newChatFragment = NewChatFragment.newInstance();
                newChatFragment.show(getActivity().getSupportFragmentManager(), "ChatAndSMSFragment");
            }
        });

        // Set the dataParentView

        dataParentView = view.findViewById(R.id.chat_and_sms_data_parent_view);

        // Set the emptyParentView

        emptyParentView = view.findViewById(R.id.empty_parent_view);

        // Set the chatAndSmsDataView

        chatAndSmsDataView = view.findViewById(R.id.chat_and_sms_data_view);

        // Set the loadingView

        loadingView = view.findViewById(R.id.chat_and_sms_loading_view);

        // Set the data adapter

        if (view instanceof RecyclerView) {

            RecyclerView recyclerView = (RecyclerView) view;

            adapter = new ChatAndSmsAdapter(new ArrayList<>(), mListener);

            recyclerView.setAdapter(adapter);
        }

        // Setup the DataParentView pull-to-refresh

        dataParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh = true;
                refreshMessages();
            }
        });

        emptyParentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pullToRefresh = true;
                refreshMessages();
            }
        });

        instance = this;

        // Fetches on every view creation, in addition to the fetch in onCreate on first start.
        refreshMessages();
        Logger.debug("ChatAndSMSFragment", "9 UCSize: "+conversationsList.size());

        return view;
    }

    @Override
    public void onDetach()
    {
        Logger.debug("ChatAndSMSFragment", "onDetach");

        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause()
    {
        Logger.debug("ChatAndSMSFragment","onPause");
        super.onPause();
        // Empty block; the lock is only taken and released.
        synchronized (stateLock)
        {
        }

        Logger.debug("ChatAndSMSFragment", "4 UCSize: "+Conversation.conversations.size());

        instance = null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.debug("ChatAndSMSFragment","onResume");
        if (viewModel != null)
        {
            // Shows the cached list immediately, then refreshMessages clears it and fetches again.
            viewModel.setConversations(new ArrayList<>(Conversation.conversations));
        }
        refreshMessages();
        synchronized (stateLock)
        {
            stateLock.notifyAll();
        }
        instance = ChatAndSMSFragment.this;

        updateActivityState();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        Logger.debug("ChatAndSMSFragment","onViewCreated");

        // Replaces the adapter and sets the layout manager every time the view is created, so the
        // observer always fills the adapter bound to the current RecyclerView.
        RecyclerView recyclerView = view.findViewById(R.id.chat_and_sms_data_view);

        chatAndSmsDataView = recyclerView;
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChatAndSmsAdapter(new ArrayList<>(), mListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Mirrors onResume for pagers that use visibility hints, so tab switches also refresh data and
     * re-register.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
        {
            Logger.debug("ChatAndSMSFragment","onResume");
            if (viewModel != null)
            {
                viewModel.setConversations(new ArrayList<>(Conversation.conversations));
            }
            refreshMessages();
            synchronized (stateLock)
            {
                stateLock.notifyAll();
            }
            instance = ChatAndSMSFragment.this;

            updateActivityState();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener
    {
        void onConversationSelected(Conversation conversation);
    }
}
