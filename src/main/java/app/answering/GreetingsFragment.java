/*
 * Shows a full-height bottom sheet listing greetings from the shared Greeting.greetings list in an
 * expandable list. It switches between a progress bar, the list and an empty view according to a
 * load state. That state is static and outlives the fragment: on resume from START it asks
 * Greeting to fetch and shows loading, while later resumes go straight to DATA. The public static
 * currentInstance is set on create and resume and cleared on pause, so other code can reach the
 * showing sheet and call onDataUpdated or reloadGreetings. At most one group stays expanded at a
 * time, and expanding a group or destroying the fragment stops the adapter's progress thread.
 */
package app.answering;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.redcloud.mobile.R;

import app.calls.Greeting;
import app.chat.participants.MainTabsFragment.LoadState;
import app.contacts.GreetingAdapter;

import logging.Logger;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

public class GreetingsFragment extends BottomSheetDialogFragment implements View.OnClickListener, AbsListView.OnScrollListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {

    public ExpandableListView expandableListView;
    private View rootView;
    private View listView;
    private View emptyView;
    private ProgressBar progressBar;
    private TextView selectTextView;

    /**
     * Set in onCreate and onResume and cleared in onPause, so it is non-null only while the latest
     * sheet is created or resumed and not paused.
     */
    public static GreetingsFragment currentInstance = null;
    public GreetingAdapter adapter;
    /**
     * Static, so it survives across fragment instances; once it leaves START, a new sheet never
     * fetches on its own again, and only reloadGreetings starts another fetch.
     */
    private static LoadState currentState = LoadState.START;
    private static boolean firstRun = true;
    private LinphoneActivity linphoneActivity;
    /**
     * -1 means no group is expanded yet; onGroupExpand uses this field to collapse the previously
     * open group.
     */
    private int expandedGroup = -1;
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.info("GreetingsFragment", "hasFocus: " + hasFocus);
            LinphoneService.setWindowFocused(hasFocus);
        }
    };

    /**
     * Shows the list and hint text and hides the empty and progress views. It then collapses every
     * expanded group, using the greeting count as the group count, and refreshes the adapter. A
     * NullPointerException, for example from an adapter not yet created, is caught and logged
     * after the visibility changes already made.
     */
    private void showList() {
        try {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (selectTextView != null) {
                selectTextView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            for (int i = 0; i < adapter.getGreetings().size(); i++) {
                if (expandableListView.isGroupExpanded(i)) {
                    expandableListView.collapseGroup(i);
                }
            }
            adapter.notifyDataSetChanged();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void showEmptyState() {
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (selectTextView != null) {
            selectTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume. From START it starts a fetch and shows loading; in any other state,
     * including LOADING, it shows DATA, so a sheet reopened while a fetch is still running
     * displays whatever the list holds at that moment.
     */
    private void onFragmentVisible() {
        Logger.info("GreetingsFragment", "fragmentVisible: ");
        if (currentState == LoadState.START) {
            Greeting.getInstance().fetchGreetings();
            setState(LoadState.LOADING);

        } else {
            setState(LoadState.DATA);
        }
    }

    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity) getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Does nothing until listView, emptyView and progressBar all exist. START and LOADING both
     * show the progress bar, and DATA chooses between the empty view and the list.
     */
    private void refreshStateUI() {
        Logger.info("GreetingsFragment", "refreshStateUI");
        if ((listView == null) || (emptyView == null) || (progressBar == null)) {
        }
        else {
            switch (currentState) {
                case START:
                    Logger.info("GreetingsFragment", "refreshStateUI: START");
                    // falls through to the loading state
                case LOADING:
                    Logger.info("GreetingsFragment", "refreshStateUI: LOADING");
                    showLoading();
                    break;
                case DATA:
                    Logger.info("GreetingsFragment", "refreshStateUI: DATA");
                    // For example, after a fetch that yields no greetings the size is 0, so the
                    // empty view with its add button is shown and the hint text is hidden.
                    if (adapter.getGreetings().size() == 0) {
                        showEmptyState();
                    } else {
                        showList();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Gives the sheet container the screen height and sets the behaviour to STATE_EXPANDED so the
     * sheet opens fully instead of at its peek height; does nothing if the container is absent.
     */
    private void expandBottomSheet(BottomSheetDialog dialog) {
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

        if (bottomSheet != null) {
            BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);

            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

            int height = getScreenHeight();
            if (layoutParams != null) {
                layoutParams.height = height;
            }

            bottomSheet.setLayoutParams(layoutParams);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }

    }


    /**
     * Each state change redraws the views at once, so it has to run on the main thread.
     */
    private void setState(LoadState state) {
        currentState = state;
        refreshStateUI();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Expansion waits for the show callback, when the dialog's sheet container is in place.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(final DialogInterface dialog) {
                expandBottomSheet((BottomSheetDialog) dialog);
            }
        });
        return dialog;

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        view.clearAnimation();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }


    /**
     * Public, and it tolerates views and adapter not yet created; the hint text stays visible
     * while the list and empty view are hidden.
     */
    public void showLoading() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (listView != null) {
            listView.setVisibility(View.GONE);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (selectTextView != null) {
            selectTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the shared list and starts a new fetch without changing the load state or the visible
     * views.
     */
    public void reloadGreetings() {
        Greeting.greetings.clear();
        Greeting.getInstance().fetchGreetings();
    }

    /**
     * Moves to DATA only while attached to an activity; when detached, the static state keeps its
     * value, and the next onResume, finding a non-START state, still shows DATA.
     */
    public void onDataUpdated() {

        Logger.info("GreetingsFragment", "onUpdate: ");
        if (getActivity() != null) {
            setState(LoadState.DATA);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The cast requires the host to be a LinphoneActivity; the add handlers below use this
        // captured reference.
        linphoneActivity = (LinphoneActivity) getActivity();
        currentInstance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_greetings, container, false);
        selectTextView = rootView.findViewById(R.id.greetings_select_text);
        Button emptyButton = rootView.findViewById(R.id.greetings_empty_button);
        emptyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (linphoneActivity != null) {
                    linphoneActivity.showAddGreeting();
                }
            }
        });
        expandableListView = rootView.findViewById(R.id.greetings_list_view);

        if (firstRun) {
            firstRun = false;

        }

        // listView points to the same view as expandableListView and is the handle used for
        // visibility toggling.
        listView = rootView.findViewById(R.id.greetings_list_view);
        emptyView = rootView.findViewById(R.id.greetings_empty_view);
        progressBar = rootView.findViewById(R.id.greetings_progress_bar);

        // The adapter receives the activity, this fragment and the shared static greeting list.
        adapter = new GreetingAdapter(linphoneActivity, this, Greeting.greetings);

        // Set adapter to expendable list view
        expandableListView.setAdapter(adapter);
        expandableListView.setOnScrollListener(this);
        expandableListView.setOnGroupExpandListener(this);
        expandableListView.setOnChildClickListener(this);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_greetings));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        toolbar.inflateMenu(R.menu.add_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                // The add item opens the add-greeting screen through the host activity, as the
                // empty-state button does.
                if (itemId == R.id.action_bar_add) {
                    linphoneActivity.showAddGreeting();
                }
                return false;
            }
        });


        rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Marks the adapter completed and interrupts its progress thread, then clears the
        // reference so later code sees no thread to stop.
        if (adapter != null) {
            adapter.completed = true;
            if (adapter.progressThread != null) {
                adapter.progressThread.interrupt();
                adapter.progressThread = null;
            }
        }
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // stopPlayback is static on GreetingAdapter, so it is called without the adapter instance
        // once the view is torn down.
        GreetingAdapter.stopPlayback();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialogInterface) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialogInterface);
        FragmentActivity activity = getActivity();
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialogInterface);
        }
    }

    @Override
    public void onGroupExpand(int groupPosition) {
        adapter.completed = true;
        if (adapter.progressThread != null) {
            adapter.progressThread.interrupt();
            adapter.progressThread = null;
        }
        if (groupPosition != expandedGroup) {
            expandableListView.collapseGroup(expandedGroup);
        }
        expandedGroup = groupPosition;
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        currentInstance = null;
    }

    @Override
    public void onResume() {
        Logger.info("GreetingsFragment", "onResume: ");
        super.onResume();


        onFragmentVisible();
        currentInstance = this;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        return false;
    }
}
