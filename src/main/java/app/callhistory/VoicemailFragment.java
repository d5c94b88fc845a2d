/*
 * Lists voicemail in three folders (new, saved, trash) and plays the record whose row is expanded.
 * A view model holds every record, and its observer sorts them by mailbox string into three
 * adapters. Per-folder load states then decide whether refreshStateUI shows the loading view, the
 * list or the empty message. Fetches go through VoicemailHelper on view creation, resume, becoming
 * visible, swipe refresh and reaching the list's end. Expanding a row runs bindPlayer, which wires
 * the seek bar and the play and speaker buttons, then preparePlayer builds a MediaPlayer
 * asynchronously. Playback waits for audio focus, and a polling thread posts positions to a
 * main-looper handler. Load states, the selected tab, the end-of-folder flags and the duration and
 * percent counters are static and outlive any one fragment.
 */
package app.callhistory;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.SearchManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.auth.AuthManager;
import app.answering2.VoicemailHelper;
import app.calls.UserSession;
import app.calls.VoicemailRecord;
import app.chat.participants.MainTabsFragment;
import app.contacts.VoicemailAdapter;
import app.data.convert.IndexedViewListener;

import viewmodel.VoicemailViewModel;

import logging.Logger;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import messaging.CallManager;

import org.linphone.LinphoneActivity;
import org.linphone.receivers.BluetoothManager;

import json.JsonResponse;

import device.DeviceUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Acts as the paging callback through onEndReached, the row-click callback through onItemClick and
 * a scroll listener whose two methods do nothing.
 */
public class VoicemailFragment extends Fragment implements LazyListView.OnEndReachedListener, IndexedViewListener, AbsListView.OnScrollListener {
    private static final String TAG = "VoicemailFragment";
    /**
     * One adapter per folder. The view model observer replaces their data, and the list is
     * switched among them by selectedTab, where 0 is new, 1 is saved and 2 is trash.
     */
    public VoicemailAdapter newAdapter;
    public VoicemailAdapter savedAdapter;
    public VoicemailAdapter trashAdapter;
    /**
     * Static load state per folder, so it survives fragment recreation. updateState writes these
     * and refreshes the UI only when a value actually changes. onDestroy and resetStates return
     * all three to START.
     */
    private static MainTabsFragment.LoadState newState = MainTabsFragment.LoadState.START;
    private static MainTabsFragment.LoadState savedState = MainTabsFragment.LoadState.START;
    private static MainTabsFragment.LoadState trashState = MainTabsFragment.LoadState.START;
    private SwipeRefreshLayout swipeRefreshData;
    private LazyListView listView;
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshEmpty;
    private TextView emptyText;
    /**
     * Index of the visible folder. Every switch in this class treats an unknown value as the new
     * folder, except getCurrentFolderKey, which maps it to the saved key.
     */
    public static int selectedTab = 0;
    private String screenName = "";
    /**
     * Set by a swipe refresh and cleared by onVoicemailsUpdated or resetLoadState. While it is
     * true, refreshStateUI does not make the full-screen loading view visible for START or
     * LOADING.
     */
    private static boolean isRefreshing = false;
    /**
     * The row last passed to onItemClick. It is collapsed when another row is clicked and again
     * when stopPlayback runs.
     */
    private View expandedItemView;
    private TextView transcriptionTextView;
    private LinearLayout transcriptionMoreImage;
    /**
     * Set in onEndReached to the visible folder's item count, just before a next-page fetch is
     * considered.
     */
    public static int loadCount = 0;
    /**
     * Backing slot for getInstance. onResume and setUserVisibleHint(true) overwrite it with the
     * live fragment, so it can end up pointing at an instance the system created rather than one
     * created by getInstance.
     */
    private static VoicemailFragment instance;
    private ImageView playButton;
    /**
     * End-of-folder flags, set through the static setters at the bottom. onEndReached skips the
     * next-page fetch for a folder whose flag is set, and startLoading and onDestroy clear all
     * three.
     */
    public static boolean noMoreNewVoicemails = false;
    public static boolean noMoreSavedVoicemails = false;
    public static boolean noMoreTrashVoicemails = false;
    /**
     * Static visibility flag. onPause clears it, onResume sets it and setUserVisibleHint copies
     * its argument. The observer refills the adapters regardless, but only advances load states
     * while this is true.
     */
    private static boolean isVisibleToUser = true;
    private MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper so the progress thread can update views through it. Each message's
     * what field carries a playback position in milliseconds.
     */
    Handler progressHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Pads seconds within the minute to two digits. For example, 65432 ms gives 65 s, and
            // 65 % 60 = 5, so the text becomes "1:05".
            String secs = msg.what / 1000 % 60 < 10 ? "0" + Integer.toString(msg.what / 1000 % 60) : Integer.toString(msg.what / 1000 % 60);
            currentTimeText.setText(msg.what / 60000 + ":" + secs);
            // playbackPercent is incremented before use, so each message moves the bar one percent
            // further whatever position it carries. With durationMs 30000 and a counter of 9, the
            // counter becomes 10 and the bar is set to 3000.
            seekBar.setProgress(++playbackPercent * durationMs / 100);
        }
    };
    /**
     * Playback flags shared by the seek bar, play button, player listeners and progress thread.
     * started means play was requested, prepared means preparation finished, userPaused means the
     * user paused, and stopped means playback ended or was halted. progressRunning is the polling
     * loop's own condition. bindPlayer and preparePlayer clear all five.
     */
    boolean started = false;
    boolean progressRunning = false;
    boolean prepared = false;
    boolean userPaused = false;
    public boolean stopped = false;
    /**
     * Points at the time label of the row most recently bound by bindPlayer. Each expansion
     * rebinds it, together with seekBar, playButton and the layouts, to the new row.
     */
    private TextView currentTimeText;
    /**
     * The record's length formatted as m:ss by bindPlayer. The completion listener shows it as the
     * current time once playback ends.
     */
    private String totalTimeText;

    private SeekBar seekBar;
    private AudioManager audioManager;
    /**
     * The field initializer queries the Bluetooth manager when the fragment is constructed, and
     * onResume and setUserVisibleHint recompute the same default. The speaker button moves 1 to 0
     * or 2, and moves any other value back to 1.
     */
    private int audioRoute = BluetoothManager.getInstance().isBluetoothAvailable() ? 0 : 1; // 0 = bluetooth, 1 = speaker, 2 = earpiece
    /**
     * Built once in requestAudioFocusAndPlay and reused afterwards. The stop paths only route to
     * the speaker and abandon focus when this is non-null.
     */
    private AudioFocusRequest audioFocusRequest;
    /**
     * startProgressThread creates a thread only while this is null, so at most one is started
     * through it. Every stop path interrupts it and sets it back to null.
     */
    public Thread progressThread;

    /**
     * durationMs is the prepared player's length in milliseconds and stays 0 until onPrepared sets
     * it. playbackPercent is the progress counter. Both are static and are read by the progress
     * thread as well as the UI thread.
     */
    static int durationMs = 0;
    static int playbackPercent = 0;
    private Activity activity;
    private VoicemailViewModel viewModel;
    private RelativeLayout seekbarLayout;
    private RelativeLayout errorLayout;
    private ProgressBar progressBar;

    /**
     * Creates a fragment lazily on the first call and returns the stored one afterwards, which
     * onResume or setUserVisibleHint may since have replaced.
     */
    public static VoicemailFragment getInstance() {
        if (instance == null) {
            instance = new VoicemailFragment();
        }
        return instance;
    }

    /**
     * Returns all three folders to START without touching any view. The next updateState call with
     * a different value triggers the refresh.
     */
    public static void resetStates() {
        newState = MainTabsFragment.LoadState.START;
        savedState = MainTabsFragment.LoadState.START;
        trashState = MainTabsFragment.LoadState.START;
    }

    /**
     * Moves a record to the saved folder by rewriting its mailbox key and pushing it into the view
     * model, whose observer then re-sorts it into the saved adapter. A null record is ignored.
     * Without a view model only the UI update runs.
     */
    public void saveVoicemail(VoicemailRecord voicemail) {
        if (voicemail != null) {
            voicemail.mailbox = "vmail/save";
            if (viewModel != null) {
                viewModel.updateVoicemail(voicemail);
            }
            // Passes the visible tab rather than the record's destination, so the visible folder
            // is the one marked DATA and its list is reloaded.
            onVoicemailsUpdated(selectedTab);
        }
    }

    /**
     * Works like saveVoicemail with the trash key. It then stops playback even when the record is
     * null, and the try block keeps a failure in stopPlayback from propagating to the caller.
     */
    public void trashVoicemail(VoicemailRecord voicemail) {
        if (voicemail != null) {
            voicemail.mailbox = "trash";
            if (viewModel != null) {
                viewModel.updateVoicemail(voicemail);
            }
            onVoicemailsUpdated(selectedTab);
        }

        try {
            stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the view model's data. It does nothing before observeVoicemails has created the view
     * model, or when that method returned early for lack of an activity.
     */
    public void releaseViewModel() {
        if (viewModel != null) {
            viewModel.reset();
        }
    }

    /**
     * Hands fetched records to the view model and ignores null data or a missing view model. The
     * observer, not this method, distributes them to the adapters.
     */
    public void updateVoicemails(ArrayList<VoicemailRecord> data) {
        if (data != null && viewModel != null) {
            viewModel.insertVoicemails(data);
        }
    }

    /**
     * observeVoicemails runs first so the three adapters exist by the time onCreateView attaches
     * one to the list. The MediaPlayer created here is replaced by preparePlayer before any
     * playback.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        observeVoicemails();

        screenName = "New";
        setHasOptionsMenu(true);

        mediaPlayer = new MediaPlayer();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Cached so the listeners, stopPlayback and onDestroy can change the window's
        // keep-screen-on flag.
        activity = getActivity();
    }

    /**
     * Creates three empty adapters and a view model scoped to this fragment, then clears the view
     * model and observes its list with this fragment as lifecycle owner. Without an activity it
     * returns early and leaves the adapters and the view model null.
     */
    private void observeVoicemails() {
        if (getActivity() == null) {
            return;
        }
        newAdapter = new VoicemailAdapter(getActivity(), new ArrayList<>(), this);
        savedAdapter = new VoicemailAdapter(getActivity(), new ArrayList<>(), this);
        trashAdapter = new VoicemailAdapter(getActivity(), new ArrayList<>(), this);

        viewModel = new ViewModelProvider(VoicemailFragment.this).get(VoicemailViewModel.class);
        viewModel.reset();
        viewModel.getVoicemails().observe(VoicemailFragment.this, new Observer<List<VoicemailRecord>>() {
            @Override
            public void onChanged(List<VoicemailRecord> data) {
                ArrayList<VoicemailRecord> newVoicemails = new ArrayList<>();
                ArrayList<VoicemailRecord> savedVoicemails = new ArrayList<>();
                ArrayList<VoicemailRecord> trashedVoicemails = new ArrayList<>();
                for (VoicemailRecord voicemail : data) {
                    // Partitions the whole list on every change. "vmail/new" goes to new and
                    // "vmail/save" goes to saved. Every other non-null record goes to trash,
                    // whatever its key, and null records are dropped. Each adapter's data is
                    // replaced rather than appended to.
                    if (voicemail != null && voicemail.mailbox.contentEquals("vmail/new")) {
                        newVoicemails.add(voicemail);
                    } else if (voicemail != null && voicemail.mailbox.contentEquals("vmail/save")) {
                        savedVoicemails.add(voicemail);
                    } else if (voicemail != null) {
                        trashedVoicemails.add(voicemail);
                    }
                }

                VoicemailFragment.this.newAdapter.setData(newVoicemails);
                VoicemailFragment.this.savedAdapter.setData(savedVoicemails);
                VoicemailFragment.this.trashAdapter.setData(trashedVoicemails);
                // A folder moves to DATA when its adapter has items, or when the helper reports a
                // finished load while the folder is still LOADING. The second case lets an empty
                // folder reach DATA and show its empty message, for example a trash folder that is
                // empty after its first fetch.
                if (VoicemailFragment.isVisibleToUser) {
                    if (VoicemailFragment.this.newAdapter != null && VoicemailFragment.this.newAdapter.getItemCount() > 0) {
                        VoicemailFragment.this.updateState(0, MainTabsFragment.LoadState.DATA);
                        VoicemailFragment.this.refreshStateUI();
                    } else if (VoicemailHelper.hasLoadedVoicemails() && VoicemailFragment.newState == MainTabsFragment.LoadState.LOADING) {
                        VoicemailFragment.this.updateState(0, MainTabsFragment.LoadState.DATA);
                        VoicemailFragment.this.refreshStateUI();
                    }
                    if (VoicemailFragment.this.savedAdapter != null && VoicemailFragment.this.savedAdapter.getItemCount() > 0) {
                        VoicemailFragment.this.updateState(1, MainTabsFragment.LoadState.DATA);
                        VoicemailFragment.this.refreshStateUI();
                    } else if (VoicemailHelper.hasLoadedVoicemails() && VoicemailFragment.savedState == MainTabsFragment.LoadState.LOADING) {
                        VoicemailFragment.this.updateState(1, MainTabsFragment.LoadState.DATA);
                    }
                    if (VoicemailFragment.this.trashAdapter != null && VoicemailFragment.this.trashAdapter.getItemCount() > 0) {
                        VoicemailFragment.this.updateState(2, MainTabsFragment.LoadState.DATA);
                        VoicemailFragment.this.refreshStateUI();
                    } else if (VoicemailHelper.hasLoadedVoicemails() && VoicemailFragment.trashState == MainTabsFragment.LoadState.LOADING) {
                        VoicemailFragment.this.updateState(2, MainTabsFragment.LoadState.DATA);
                    }
                }

                // The badge on tab index 1 is set to the number of new records now in the view
                // model and recomputed on every change. It may overwrite the server count set by
                // queryNewVoicemailCount.
                MainTabsFragment.setTabBadge(1, newVoicemails.size());
            }
        });
    }

    /**
     * Inflates the shared tab menu and stores it in MainTabsFragment.optionsMenu. The search and
     * add-contact items are hidden here, but the search view still gets a query listener. Returns
     * before inflating when there is no activity.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        if (getActivity() == null) {
            return;
        }
        menuInflater.inflate(R.menu.main_tabs_menu, menu);
        MainTabsFragment.optionsMenu = menu;
        MenuItem search = menu.findItem(R.id.action_bar_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (search != null) {
            searchView = (SearchView) search.getActionView();
            search.setVisible(false);
        }

        if (searchView != null) {
            searchView.setVisibility(View.GONE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // Sends the query to every folder's adapter, not just the visible one.
                    VoicemailFragment.this.newAdapter.getFilter().filter(query);
                    VoicemailFragment.this.savedAdapter.getFilter().filter(query);
                    VoicemailFragment.this.trashAdapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submitted query is only logged, because filtering already happened as the
                    // text changed.
                    Logger.info(TAG, "onQueryTextSubmit" + query);
                    return true;
                }
            });
        }

        MenuItem btnAdd = menu.findItem(R.id.action_bar_add_contact);
        if (btnAdd != null) {
            btnAdd.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    /**
     * Binds the list, loading and empty views and installs one refresh listener on both swipe
     * layouts. It picks the adapter and empty text for selectedTab, then marks that folder LOADING
     * and starts the count query and the first-page fetches.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_voicemail, viewGroup, false);

        swipeRefreshData = view.findViewById(R.id.voicemail_data_parent_view);
        listView = view.findViewById(R.id.voicemail_data_view);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setHasFixedSize(true);
        // The row cache grows with device memory, so it is 10 rows per whole gibibyte.
        listView.setItemViewCacheSize(getItemCacheSize());
        listView.setFragmentType(1);
        loadingView = view.findViewById(R.id.voicemail_loading_view);
        swipeRefreshEmpty = view.findViewById(R.id.voicemail_empty_parent_view);
        emptyText = view.findViewById(R.id.voicemail_empty_text);

        // Shared by the data and empty layouts, so a pull works whether the list or the empty
        // message is showing. It refetches every folder, and onVoicemailsUpdated or resetLoadState
        // ends the spinner.
        SwipeRefreshLayout.OnRefreshListener swipeRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isRefreshing = true;
                resetNewFlags();
            }
        };
        swipeRefreshData.setOnRefreshListener(swipeRefreshListener);
        swipeRefreshEmpty.setOnRefreshListener(swipeRefreshListener);

        switch (selectedTab) {
            case 0 -> {
                listView.setAdapter(newAdapter);
                emptyText.setText(R.string.no_voicemail_new_message);
            }
            case 1 -> {
                listView.setAdapter(savedAdapter);
                emptyText.setText(R.string.no_voicemail_saved_message);
            }
            case 2 -> {
                listView.setAdapter(trashAdapter);
                emptyText.setText(R.string.no_voicemail_trash_message);
            }
            default -> {
                listView.setAdapter(newAdapter);
                emptyText.setText(R.string.no_voicemail_new_message);
            }
        }
        listView.setListener(this);

        // Only the visible folder is marked LOADING here. startLoading then marks all three after
        // issuing their fetches.
        updateState(selectedTab, MainTabsFragment.LoadState.LOADING);
        queryNewVoicemailCount();
        startLoading();

        return view;
    }

    /**
     * Delegates routing to the Bluetooth manager. It shows the lowered-volume icon, the same one
     * used for the earpiece, because only the speaker route gets the raised icon.
     */
    private void routeAudioToBluetooth(ImageView voicemailSpeakerButton) {
        Logger.debug(TAG, "routing audio to Bluetooth");
        BluetoothManager.getInstance().routeAudioToBluetooth();

        if (voicemailSpeakerButton != null) {
            voicemailSpeakerButton.setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }
    }

    private void routeAudioToEarpiece(ImageView voicemailSpeakerButton) {
        Logger.debug(TAG, "routing audio to earpiece");
        // Communication mode with SCO and the speakerphone off sends output to the earpiece.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);

        if (voicemailSpeakerButton != null) {
            voicemailSpeakerButton.setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }
    }

    private void routeAudioToSpeaker(ImageView voicemailSpeakerButton) {
        Logger.debug(TAG, "routing audio to speaker");
        // Normal mode with the speakerphone on. The stop paths call this with null to restore the
        // speaker route before abandoning focus, so no icon changes there.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(true);

        if (voicemailSpeakerButton != null) {
            voicemailSpeakerButton.setImageResource(R.drawable.ic_baseline_volume_up_gray);
        }
    }

    /**
     * When the device supports routing, audioRoute picks Bluetooth for 0, the speaker for 1 and
     * the earpiece for anything else. Otherwise it only starts Bluetooth SCO. The play button
     * passes null, so only the speaker button's own clicks change its icon.
     */
    private void applyAudioRoute(ImageView voicemailSpeakerButton) {
        if (getContext() != null && DeviceUtils.supportsAudioRouting(getContext())) {
            switch (audioRoute) {
                case 0 -> {
                    routeAudioToBluetooth(voicemailSpeakerButton);
                }
                case 1 -> {
                    routeAudioToSpeaker(voicemailSpeakerButton);
                }
                default -> {
                    routeAudioToEarpiece(voicemailSpeakerButton);
                }
            }
        } else {
            audioManager.startBluetoothSco();
        }
    }

    /**
     * Wires the expanded row's controls to the record at position in the visible folder's adapter,
     * then prepares a fresh player for it. A position outside that adapter's list throws from get.
     * Fields such as seekBar and playButton are replaced with this row's views, so only the newest
     * expanded row is controlled.
     */
    private void bindPlayer(View view, int position) {
        VoicemailRecord voicemail;

        switch (selectedTab) {
            case 0:
                voicemail = newAdapter.getVoicemails().get(position);
                break;
            case 1:
                voicemail = savedAdapter.getVoicemails().get(position);
                break;
            case 2:
                voicemail = trashAdapter.getVoicemails().get(position);
                break;
            default:
                voicemail = newAdapter.getVoicemails().get(position);
                break;
        }

        progressBar = view.findViewById(R.id.seekbarProgressBar);
        seekbarLayout = view.findViewById(R.id.seekbarLayout);
        errorLayout = view.findViewById(R.id.seekbarErrorLayout);
        currentTimeText = view.findViewById(R.id.voicemailCurrentTime);
        seekBar = view.findViewById(R.id.voicemailSeekBar);
        TextView voicemailTotalTime = view.findViewById(R.id.voicemailTotalTime);
        playButton = view.findViewById(R.id.voicemailPlayButton);
        ImageView voicemailSpeakerButton = view.findViewById(R.id.voicemailSpeakerButton);

        // The speaker button is made INVISIBLE rather than GONE when routing is unsupported, so it
        // keeps its place in the layout.
        if (getContext() == null || !DeviceUtils.supportsAudioRouting(getContext())) {
            voicemailSpeakerButton.setVisibility(View.INVISIBLE);
        }

        voicemailSpeakerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycle through audio routes
                if (audioRoute == 1) {
                    // From the speaker (1) the route goes to Bluetooth (0) when it is available
                    // and to the earpiece (2) otherwise. Any other route returns to the speaker.
                    // With Bluetooth the cycle is 1, 0, 1; without it, 1, 2, 1.
                    audioRoute = BluetoothManager.getInstance().isBluetoothAvailable() ? 0 : 2;
                } else {
                    audioRoute = 1;
                }

                applyAudioRoute((ImageView) v);
            }
        });

        // The icon mirrors the current route, raised for the speaker and lowered for Bluetooth or
        // the earpiece.
        if (audioRoute == 1) {
            Logger.debug(TAG, "volume_up");
            voicemailSpeakerButton.setImageResource(R.drawable.ic_baseline_volume_up_gray);
        } else {
            Logger.debug(TAG, "volume_down");
            voicemailSpeakerButton.setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }

        // Cleared before the new listeners are installed, so flags left by the previously expanded
        // row cannot drive this one. preparePlayer clears them again.
        started = false;
        progressRunning = false;
        prepared = false;
        userPaused = false;
        stopped = false;
        playbackPercent = 0;

        // The spinner stays until onPrepared swaps in the seek bar. A load failure reported
        // through onCompletion keeps it showing.
        progressBar.setVisibility(View.VISIBLE);
        seekbarLayout.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                // Progress set by code, such as the handler's updates, returns here. Drags made
                // before preparation are ignored as well.
                if (!fromUser) {
                    // We're not changing the seekbar
                    return;
                } else if (!prepared) {
                    return;
                }
                // On a first drag before any play, the player is started and paused at once,
                // started is set and the paused drawable shown. userPaused stays false, so the
                // release handler later resumes playback.
                if (!started) {
                    try {
                        mediaPlayer.start();
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    started = true;
                    playButton.setImageResource(R.drawable.paused);
                }
                try {
                    // The bar's value is already in milliseconds, because onPrepared set its
                    // maximum to durationMs.
                    mediaPlayer.seekTo(seekBar.getProgress());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Keeps the counter in step with the drag. For example, 15000 ms of 60000 gives
                // 25. A zero duration skips the update to avoid dividing by zero.
                if (durationMs != 0) {
                    playbackPercent = (progressValue * 100 / durationMs);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Pager swiping is turned off for the drag so the gesture cannot switch tabs. The
                // release handler turns it back on.
                MainTabsFragment.viewPager.setPagingEnabled(false);
                if (started) {
                    try {
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                stopped = false;
                MainTabsFragment.viewPager.setPagingEnabled(true);

                // Playing, or dragged before the first play: setting userPaused sends the
                // simulated click into the resume branch, which skips the seek to 0. Playback
                // therefore continues from the dragged position; dragging to 20 s and releasing
                // resumes at 20 s.
                if (started && prepared && !userPaused) {
                    // have the play button event handler update UI and play state
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    userPaused = true;
                    playButton.performClick();
                } else if (prepared) {
                    try {
                        float progress = mediaPlayer.getCurrentPosition();

                        if (durationMs != 0) {
                            Message m = Message.obtain();
                            m.what = (int) progress;
                            progressHandler.sendMessage(m);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // MP isn't prepared yet, so all we can really do is mirror the scrubbing for a 0% progression
                    seekBar.setProgress(0);
                }
            }
        });

        // The record's duration is parsed as whole seconds. A non-numeric value throws here. For
        // example, 125 gives 125 % 60 = 5 and 125 / 60 = 2, so the text is "2:05".
        int duration = Integer.parseInt(voicemail.duration);

        int durationSecs = duration % 60;
        String durationSecsString;

        if (durationSecs < 10) {
            durationSecsString = "0" + durationSecs;
        } else {
            durationSecsString = Integer.toString(durationSecs);
        }
        currentTimeText.setText("0:00");
        totalTimeText = duration / 60 + ":" + durationSecsString;
        voicemailTotalTime.setText(totalTimeText);

        // The button is wired before preparation starts, so a click made while preparing sets
        // started, and onPrepared then begins playback.
        setupPlayButton();
        preparePlayer(voicemail);
    }

    /**
     * Builds a fresh MediaPlayer for the record and prepares it asynchronously (not when its source
     * cannot be set); all playback flags are cleared first so stale state from the previous item
     * is not carried over.
     */
    private void preparePlayer(VoicemailRecord voicemail) {
        // The flags are cleared before the old player is released, so no listener reads stale
        // values for the new source.
        started = false;
        progressRunning = false;
        prepared = false;
        userPaused = false;
        stopped = false;
        playbackPercent = 0;

        try {
            // Release the previous player if there is one
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // When no call is active, the speaker route is restored and focus is abandoned before
            // switching players. During a call both are left as they are.
            if (audioFocusRequest != null && CallManager.getCore().getCallsNb() == 0) {
                routeAudioToSpeaker(null);
                Logger.debug(TAG, "Abandoning audio focus for voicemail, granted: " + (audioManager.abandonAudioFocusRequest(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "true" : "false"));
            }
            // Interrupting the old thread stops it polling the player that was just released.
            if (progressThread != null) {
                progressThread.interrupt();
                progressThread = null;
            }

            mediaPlayer = new MediaPlayer();
            // Any failure in this block, including a bad URL, returns before listeners are
            // attached or prepareAsync runs, so the row keeps its spinner.
            mediaPlayer.setDataSource(voicemail.url);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                // Swaps the spinner for the seek bar and sizes the bar to the duration in
                // milliseconds.
                progressBar.setVisibility(View.GONE);
                seekbarLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                durationMs = mediaPlayer.getDuration(); // milliseconds
                seekBar.setMax(durationMs);
                seekBar.setProgress(0);
                currentTimeText.setText("0:00");

                prepared = true;
                // A play click that arrived during preparation only set started, so playback is
                // begun here through the focus request.
                if (started) {
                    requestAudioFocusAndPlay();
                }
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Completion also arrives when loading fails. In that case prepared is still
                // false, and the spinner is shown in place of the seek bar.
                if (!prepared) {
                    Logger.error(TAG, "MP Failed to load from URL! Displaying error message.");
                    progressBar.setVisibility(View.VISIBLE);
                    seekbarLayout.setVisibility(View.GONE);
                }

                // Shows the play icon, marks playback stopped, ends progress polling and lets the
                // screen sleep again.
                playButton.setImageResource(R.drawable.ic_baseline_play_arrow_gray);
                stopped = true;

                if (progressThread != null) {
                    progressThread.interrupt();
                    progressThread = null;
                }
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                try {
                    currentTimeText.setText(totalTimeText);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The player is released and focus abandoned only when no call is active. During a
                // call the finished player is kept and focus is held.
                if (CallManager.getCore().getCallsNb() == 0) { // no call in progress
                    try {
                        mediaPlayer.pause();
                        mediaPlayer.stop();
                        mediaPlayer.reset();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (audioFocusRequest != null) {
                        routeAudioToSpeaker(null);
                        Logger.debug(TAG, "Abandoning audio focus for voicemail, granted: " + (audioManager.abandonAudioFocusRequest(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "true" : "false"));
                        if (progressThread != null) {
                            progressThread.interrupt();
                            progressThread = null;
                        }
                    }
                }

                // A new player is prepared for the same voicemail after each completed playback so
                // play can be pressed again without reopening the item.
                if (prepared) {
                    // Runs only after a successful preparation, so a source that failed to load is
                    // not retried in a loop.
                    preparePlayer(voicemail);
                }
            }
        });

        // Plays the message as voice-communication speech, the same attributes the focus request
        // uses.
        AudioAttributes myAttributes = new AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        mediaPlayer.setAudioAttributes(myAttributes);
        // Returns immediately. Nothing starts the player until onPrepared sets prepared.
        mediaPlayer.prepareAsync();
    }

    /**
     * One click handler toggles playback through the shared flags. A playing record pauses, and a
     * user-paused one resumes where it was. A stopped one restarts from 0. A click before
     * preparation only sets started, and onPrepared then starts playback.
     */
    private void setupPlayButton() {
        playButton.setImageResource(R.drawable.ic_baseline_play_arrow_gray);
        seekBar.setProgress(0);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If playing, pause and set icon to play
                if (!userPaused && started && prepared && !stopped) {
                    // Pausing clears the keep-screen-on flag but leaves the progress thread alive.
                    // The thread only samples while the player is playing.
                    playButton.setImageResource(R.drawable.ic_baseline_play_arrow_gray);
                    userPaused = true;
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    try {
                        mediaPlayer.pause();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // If not playing, start playing
                else {
                    // If the voicemail has played and finished or if it was stopped, start over
                    if ((started && prepared && !userPaused) || stopped) {
                        // In this branch the first part of the condition can hold only when
                        // stopped is also true, so the restart from 0 happens exactly when
                        // playback had stopped.
                        try {
                            mediaPlayer.seekTo(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        seekBar.setProgress(0);
                        playbackPercent = 0;
                        currentTimeText.setText("0:00");
                    }

                    // The route is applied just before focus is requested. Without preparation the
                    // click only records started, below.
                    if (prepared) {
                        applyAudioRoute(null);
                        requestAudioFocusAndPlay();
                    }
                    userPaused = false;
                    stopped = false;
                    started = true;
                }
            }
        });
    }

    /**
     * Requests transient focus. If it is granted immediately, the method shows the pause icon,
     * starts the player, keeps the screen on and starts the progress thread. The focus listener
     * repeats that sequence on AUDIOFOCUS_GAIN. A denied request leaves the player idle.
     */
    private void requestAudioFocusAndPlay() {
        // Request audio focus for playback
        AudioAttributes myAttributes = new AudioAttributes
                .Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
        // The request and its listener are built on first use and reused by later plays and by
        // every abandon call.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(myAttributes)
                    .setOnAudioFocusChangeListener(new AudioManager.OnAudioFocusChangeListener() {
                        @Override
                        public void onAudioFocusChange(int focusChange) {
                            // Only the loss and gain cases act. Any other focus change does
                            // nothing.
                            switch (focusChange) {
                                // Transient focus loss, including duck-able loss, pauses the player
                                // so it can resume on regaining focus; a permanent loss releases it.
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                    Logger.debug("VoicemailFragment Request Audio Focus Listener", "Transient loss of audio focus, can still lower volume");
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                    }
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                    Logger.debug("VoicemailFragment Request Audio Focus Listener", "Transient loss of audio focus");
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        mediaPlayer.pause();
                                    }
                                    break;
                                case AudioManager.AUDIOFOCUS_LOSS:
                                    Logger.debug("VoicemailFragment Request Audio Focus Listener", "Lost audio focus, unknown duration");
                                    if (mediaPlayer != null) {
                                        // After a permanent loss the player field is null. The
                                        // progress thread sees that and interrupts itself, and a
                                        // later play click reaches start only through its try
                                        // block.
                                        mediaPlayer.reset();
                                        mediaPlayer.release();
                                        mediaPlayer = null;
                                    }
                                    break;
                                case AudioManager.AUDIOFOCUS_GAIN:
                                    Logger.debug("VoicemailFragment Request Audio Focus Listener", "New audio focus, unknown duration");

                                    // On regaining focus, the granted-request sequence runs again.
                                    // The try keeps a released or null player from throwing out of
                                    // the listener.
                                    playButton.setImageResource(R.drawable.ic_baseline_pause_gray);
                                    try {
                                        mediaPlayer.start();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Keep the screen active while playing
                                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    startProgressThread();
                                    break;
                            }
                        }
                    })
                    .build();
        }

        // Only an immediate grant starts playback. Otherwise the button keeps its current icon and
        // the flags still say started.
        int res = audioManager.requestAudioFocus(audioFocusRequest);
        Logger.log("VoicemailFragment Audio focus requested: " + (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "Granted" : "Denied"));
        if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            playButton.setImageResource(R.drawable.ic_baseline_pause_gray);
            try {
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Keep the screen active while playing
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            startProgressThread();
        }
    }

    /**
     * Starts a polling thread only when none exists. It samples the position while the player
     * plays, posts a message once the percent catches up with the counter, and sleeps one
     * hundredth of the duration between samples.
     */
    private void startProgressThread() {
        if (progressThread == null) {
            progressThread = new Thread(new Runnable() {
                private void sendProgress(float currentPosition) {
                    Message m = Message.obtain();
                    m.what = (int) currentPosition;
                    progressHandler.sendMessage(m);
                }

                @Override
                public void run() {
                    progressRunning = true;
                    // The loop ends when stopped is set or a caught exception clears
                    // progressRunning. An interrupt ends it through the exception thrown by the
                    // next sleep.
                    while (progressRunning && !stopped) {
                        float currentPosition = 0;
                        try {
                            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                currentPosition = mediaPlayer.getCurrentPosition();
                            } else {
                                // A released player makes the thread interrupt the thread held in
                                // progressThread, so the following sleep throws and the loop ends.
                                if (mediaPlayer == null) {
                                    progressThread.interrupt();
                                }
                            }

                            // Posts when the position's percent has reached the counter. With a
                            // 30000 ms duration, 3100 ms is 10.33 percent and is sent if the
                            // counter is 10 or less. The handler then raises the counter, giving
                            // about one message per percent.
                            if (durationMs != 0 && 100f * currentPosition / durationMs >= playbackPercent) { // Only send progress when it's advanced by 1%
                                sendProgress(currentPosition);
                            }

                            if (durationMs != 0) {
                                // For example, a 30000 ms message is polled every 300 ms. Before
                                // preparation, while durationMs is 0, the loop polls every 100 ms.
                                Thread.sleep((long) durationMs / 100); // check every 1% of duration
                            } else {
                                Thread.sleep(100);
                            }
                        } catch (InterruptedException e) {
                            // Each catch clears progressRunning and interrupts the thread held in
                            // the field, ending the loop. A player or field that becomes null
                            // between checks lands in the null-pointer case.
                            progressRunning = false;
                            if (progressThread != null) progressThread.interrupt();
                            Logger.error(TAG, " Interrupted Exception: " + e.getMessage());
                            e.printStackTrace();
                        } catch (java.lang.IllegalStateException e) {
                            progressRunning = false;
                            if (progressThread != null) progressThread.interrupt();
                            Logger.error(TAG, " Illegal State Exception: " + e.getMessage());
                            e.printStackTrace();
                        } catch (java.lang.NullPointerException e) {
                            progressRunning = false;
                            if (progressThread != null) progressThread.interrupt();
                            Logger.error(TAG, " Null Pointer Exception: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            });
            progressThread.start();
        }
    }

    /**
     * Hooks folder switching to the activity's navigation spinner and selects selectedTab. Picking
     * a different folder swaps the adapter and empty text, then refreshes the state UI.
     * Reselecting the current folder does nothing. Without an activity it returns early.
     */
    private void setupSpinner() {
        if (getActivity() == null) {
            return;
        }

        CustomSpinner spinner = getActivity().findViewById(R.id.nav_spinner);
        spinner.setListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position == 0) {
                    if (selectedTab != 0) {
                        screenName = "New";
                        Logger.info(TAG, "Setting screen name: " + screenName + " vmails");
                        selectedTab = 0;
                        listView.setAdapter(newAdapter);
                        emptyText.setText(R.string.no_voicemail_new_message);
                        refreshStateUI();
                    }
                } else if (position == 1) {
                    if (selectedTab != 1) {
                        screenName = "Saved";
                        Logger.info(TAG, "Setting screen name: " + screenName + " vmails");
                        selectedTab = 1;
                        listView.setAdapter(savedAdapter);
                        emptyText.setText(R.string.no_voicemail_saved_message);
                        refreshStateUI();
                    }
                } else if (position == 2) {
                    if (selectedTab != 2) {
                        screenName = "Trash";
                        Logger.info(TAG, "Setting screen name: " + screenName + " vmails");
                        selectedTab = 2;
                        listView.setAdapter(trashAdapter);
                        emptyText.setText(R.string.no_voicemail_trash_message);
                        refreshStateUI();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // Any selection callback this triggers for the current tab hits the guards above and
        // changes nothing.
        spinner.setSelection(selectedTab);
    }

    /**
     * Resets the static tab, end-of-folder flags and load states so the next fragment starts on
     * the new folder with fresh states. It then releases the player, stops polling and clears the
     * keep-screen-on flag.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        selectedTab = 0;
        noMoreNewVoicemails = false;
        noMoreSavedVoicemails = false;
        noMoreTrashVoicemails = false;
        newState = MainTabsFragment.LoadState.START;
        savedState = MainTabsFragment.LoadState.START;
        trashState = MainTabsFragment.LoadState.START;

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopped = true;
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Clears the view model's data before the fragment detaches.
     */
    @Override
    public void onDetach() {
        if (viewModel != null) {
            viewModel.reset();
        }
        super.onDetach();
    }

    /**
     * Marks the fragment hidden, so the observer stops advancing load states, then stops playback
     * and collapses the open row.
     */
    @Override
    public void onPause() {
        super.onPause();
        isVisibleToUser = false;
        stopPlayback();
    }


    /**
     * Recomputes the default route, rebinds the spinner and refreshes the action bar. It then
     * refetches each folder's first page; "false" is the first-page argument, and "true" asks for
     * the next page in onEndReached. The host activity must be a LinphoneActivity, or the cast
     * throws.
     */
    @Override
    public void onResume() {
        super.onResume();
        audioRoute = BluetoothManager.getInstance().isBluetoothAvailable() ? 0 : 1;
        // Set the spinner and adapters when returning to the fragment after viewing a different tab
        Logger.info(TAG, "Setting screen name: " + screenName + " Contacts");
        setupSpinner();
        ((LinphoneActivity) getActivity()).updateActionBar();

        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/new", "false");
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/save", "false");
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "trash", "false");

        isVisibleToUser = true;
        // Makes getInstance return the live fragment from now on.
        instance = this;
    }

    /**
     * Called with a folder index after a change. It ends both refresh spinners, and reloads the
     * list and clears its loading marker on the UI thread. Last, it marks that folder DATA. Null
     * views are skipped, so this can run before onCreateView.
     */
    public void onVoicemailsUpdated(int voicemailType) {
        Logger.debug(TAG, "onUpdate, voicemailType: " + voicemailType);
        isRefreshing = false;
        if (swipeRefreshData != null) {
            swipeRefreshData.setRefreshing(false);
        }
        if (swipeRefreshEmpty != null) {
            swipeRefreshEmpty.setRefreshing(false);
        }

        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.reloadData();
                    listView.resetLoading();
                }
            });
        }

        updateState(voicemailType, MainTabsFragment.LoadState.DATA);
    }

    /**
     * The pager's visibility callback. When shown, it repeats onResume's spinner, action bar and
     * fetch steps. In either case it recomputes the route and stores the flag the observer checks.
     */
    @Override
    public void setUserVisibleHint(boolean isVisible) {
        super.setUserVisibleHint(isVisible);
        audioRoute = BluetoothManager.getInstance().isBluetoothAvailable() ? 0 : 1;

        if (isVisible) {
            Logger.info(TAG, "Setting screen name: " + screenName + " Contacts");
            setupSpinner();
            ((LinphoneActivity) getActivity()).updateActionBar();

            instance = this;
            VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/new", "false");
            VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/save", "false");
            VoicemailHelper.getInstance().fetchVoicemails(getContext(), "trash", "false");
        }

        isVisibleToUser = isVisible;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // No override required
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No override required
    }

    /**
     * Ends the refresh spinners, returns every folder to START and resets the list's paging
     * marker. isRefreshing is cleared first, so the visible folder then shows the full loading
     * view.
     */
    public void resetLoadState() {
        isRefreshing = false;
        if (swipeRefreshData != null) {
            swipeRefreshData.setRefreshing(false);
        }
        if (swipeRefreshEmpty != null) {
            swipeRefreshEmpty.setRefreshing(false);
        }
        updateState(0, MainTabsFragment.LoadState.START);
        updateState(1, MainTabsFragment.LoadState.START);
        updateState(2, MainTabsFragment.LoadState.START);
        if (listView != null) {
            listView.resetLoading();
        }
    }

    /**
     * Collapses the expanded row and lets the screen sleep. When no call is active it releases the
     * player, restores the speaker route and abandons focus. The stopped flag, the thread
     * interrupt and the list redraw on the UI thread happen whether or not a call is active.
     */
    public void stopPlayback() {
        collapseItem(expandedItemView);
        try {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Make sure there aren't any active calls!
        if (CallManager.getCore().getCallsNb() == 0) {
            // During a call the player is left untouched, so it keeps its state while the call
            // holds the audio.
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (audioFocusRequest != null) {
                routeAudioToSpeaker(null);
                Logger.debug(TAG, "Abandoning audio focus for voicemail, granted: " + (audioManager.abandonAudioFocusRequest(audioFocusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? "true" : "false"));
            }
        }
        stopped = true;

        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }

        if (listView != null) {
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.reloadData();
                }
            });
        }
    }

    @Override
    public void onItemClick(int position, View view) {
        // Ends progress reporting for the previous row before the clicked row is toggled and
        // possibly rebound.
        stopped = true;
        if (progressThread != null) {
            progressThread.interrupt();
            progressThread = null;
        }
        // If we selected a different item then collapse the expanded one first
        if (expandedItemView != view && expandedItemView != null) {
            Logger.debug(TAG, "collapseItem onItemClick due to different views");
            collapseItem(expandedItemView);
        }
        Logger.debug(TAG, "toggleExpandItem onItemClick");
        toggleExpandItem(view, position);
        // Stored even when the click just collapsed the row. A later click elsewhere then calls
        // collapseItem on it, which only repeats the compact layout.
        expandedItemView = view;
    }

    /**
     * Restores the compact layout and turns pager swiping back on. It hides the player, shows the
     * initial play button and duration, and limits the transcription to one line. It also sets the
     * speaker icon from the route and re-anchors the record time before the initial play button.
     * Null rows and rows without an expanded layout are ignored.
     */
    public void collapseItem(View view) {
        if (view == null || view.findViewById(R.id.voicemailExpandedLayout) == null) {
            return;
        }
        MainTabsFragment.viewPager.setPagingEnabled(true);

        view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
        view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);
        view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
        view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);
        view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(false);
        ((TextView) view.findViewById(R.id.voicemailTranscriptionTextView)).setMaxLines(1);

        if (audioRoute == 1) {
            Logger.debug(TAG, "volume_up");
            ((ImageView) view.findViewById(R.id.voicemailSpeakerButton)).setImageResource(R.drawable.ic_baseline_volume_up_gray);
        } else {
            Logger.debug(TAG, "volume_down");
            ((ImageView) view.findViewById(R.id.voicemailSpeakerButton)).setImageResource(R.drawable.ic_baseline_volume_down_gray);
        }

        TextView textView = view.findViewById(R.id.voicemailRecordTimeTextView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

        // Expansion adds ALIGN_PARENT_END without removing START_OF. Removing it here leaves
        // START_OF in charge again.
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
        layoutParams.addRule(RelativeLayout.START_OF, view.findViewById(R.id.voicemailInitialPlayButton).getId());
        textView.setLayoutParams(layoutParams);
    }

    public void toggleExpandItem(View view, int position) {
        if (view == null || view.findViewById(R.id.voicemailExpandedLayout) == null) return;

        // Has the item been clicked to show more?
        if (view.findViewById(R.id.voicemailExpandedLayout).getVisibility() == View.GONE) {
            // Expanding is chosen when the expanded layout is GONE, and collapsing otherwise.
            TextView voicemailTranscriptionFullTextView = view.findViewById(R.id.voicemailTranscriptionFullTextView);
            transcriptionTextView = view.findViewById(R.id.voicemailTranscriptionTextView);
            // Up to ten lines while expanded. The more control lifts the limit entirely.
            transcriptionTextView.setMaxLines(10);
            MainTabsFragment.viewPager.setPagingEnabled(false);
            // Runs before the expanded layout is shown, so a duration that fails to parse throws
            // before the row changes.
            bindPlayer(view, position);
            view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.GONE);
            view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.GONE);

            transcriptionMoreImage = view.findViewById(R.id.voicemailTranscriptionMoreImage);

            // Offer the "more" control only when the full transcription is ellipsized
            if (isTextEllipsized(voicemailTranscriptionFullTextView)) {
                final View.OnClickListener expandTranscriptionClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        transcriptionTextView.setMaxLines(Integer.MAX_VALUE);
                        transcriptionMoreImage.setVisibility(View.GONE);
                    }
                };
                view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(true);
                transcriptionTextView.setOnClickListener(expandTranscriptionClick);
                transcriptionMoreImage.setOnClickListener(expandTranscriptionClick);
                transcriptionMoreImage.setVisibility(View.VISIBLE);
            } else {
                transcriptionMoreImage.setVisibility(View.GONE);
            }

            // Pins the record time to the end edge while the player is open.
            TextView textView = view.findViewById(R.id.voicemailRecordTimeTextView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            textView.setLayoutParams(layoutParams);

        } else {
            // Repeats collapseItem's steps for a row that was already expanded.
            MainTabsFragment.viewPager.setPagingEnabled(true);
            view.findViewById(R.id.voicemailExpandedLayout).setVisibility(View.GONE);
            view.findViewById(R.id.voicemailInitialPlayButton).setVisibility(View.VISIBLE);
            view.findViewById(R.id.voicemailDurationTextView).setVisibility(View.VISIBLE);
            view.findViewById(R.id.voicemailTranscriptionMoreImage).setVisibility(View.GONE);
            view.findViewById(R.id.voicemailTranscriptionTextView).setClickable(false);
            ((TextView) view.findViewById(R.id.voicemailTranscriptionTextView)).setMaxLines(1);

            if (audioRoute == 1) {
                Logger.debug(TAG, "volume_up");
                ((ImageView) view.findViewById(R.id.voicemailSpeakerButton)).setImageResource(R.drawable.ic_baseline_volume_up_gray);
            } else {
                Logger.debug(TAG, "volume_down");
                ((ImageView) view.findViewById(R.id.voicemailSpeakerButton)).setImageResource(R.drawable.ic_baseline_volume_down_gray);
            }

            TextView textView = view.findViewById(R.id.voicemailRecordTimeTextView);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END);
            layoutParams.addRule(RelativeLayout.START_OF, view.findViewById(R.id.voicemailInitialPlayButton).getId());
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Stores the state of one folder, 0 new, 1 saved, 2 trash and any other value new. It
     * refreshes the UI only on a change, so repeating a state does nothing. The parameter shadows
     * the static newState field, which is why the fields are qualified.
     */
    public void updateState(int voicemailType, MainTabsFragment.LoadState newState) {
        Logger.debug(TAG, "updateState: type: " + voicemailType + " State: " + newState.toString());
        switch (voicemailType) {
            case 0 -> {
                Logger.debug(TAG, "new voicemail, updateState, voicemailType: " + voicemailType + ", new state: " + newState.toString());
                if (VoicemailFragment.newState != newState) {
                    VoicemailFragment.newState = newState;
                    refreshStateUI();
                }
            }
            case 1 -> {
                Logger.debug(TAG, "saved voicemail, updateState, voicemailType: " + voicemailType + ", new state: " + newState.toString());
                if (VoicemailFragment.savedState != newState) {
                    VoicemailFragment.savedState = newState;
                    refreshStateUI();
                }
            }
            case 2 -> {
                Logger.debug(TAG, "trash voicemail, updateState, voicemailType: " + voicemailType + ", new state: " + newState.toString());
                if (VoicemailFragment.trashState != newState) {
                    VoicemailFragment.trashState = newState;
                    refreshStateUI();
                }
            }
            default -> {
                Logger.debug(TAG, "new voicemail, updateState, voicemailType: " + voicemailType + ", new state: " + newState.toString());
                if (VoicemailFragment.newState != newState) {
                    VoicemailFragment.newState = newState;
                    refreshStateUI();
                }
            }
        }
    }

    /**
     * Applies the visible folder's state. START and LOADING show the loading view, DATA with items
     * shows the list, and DATA with none shows the empty message. Other states change nothing. It
     * returns early until onCreateView has bound the views it checks.
     */
    public void refreshStateUI() {
        Logger.debug(TAG, "refreshStateUI");
        MainTabsFragment.LoadState currentState;
        VoicemailAdapter currentAdapter;

        if (listView == null || swipeRefreshEmpty == null || loadingView == null) {
            return;
        }

        switch (selectedTab) {
            case 0 -> {
                currentState = newState;
                currentAdapter = newAdapter;
            }
            case 1 -> {
                currentState = savedState;
                currentAdapter = savedAdapter;
            }
            case 2 -> {
                currentState = trashState;
                currentAdapter = trashAdapter;
            }
            default -> {
                currentState = newState;
                currentAdapter = newAdapter;
            }
        }

        switch (currentState) {
            case START, LOADING -> {
                swipeRefreshData.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                swipeRefreshEmpty.setVisibility(View.GONE);
                // During a swipe refresh the loading view is not made visible, though the list and
                // empty layouts are still hidden.
                if (!isRefreshing) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
            case DATA -> {
                // The same DATA state shows the list or the empty message depending on the
                // adapter's item count.
                if (currentAdapter.getItemCount() > 0) {
                    swipeRefreshData.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    swipeRefreshEmpty.setVisibility(View.GONE);
                } else {
                    swipeRefreshData.setVisibility(View.GONE);
                    listView.setVisibility(View.GONE);
                    swipeRefreshEmpty.setVisibility(View.VISIBLE);
                }
                loadingView.setVisibility(View.GONE);
            }
            default -> {

            }
        }
    }

    private int getItemCacheSize() {
        try {
            ActivityManager actManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);

            double totalMemory = memInfo.totalMem;
            // The divisor is 1024^3, so this counts gigabytes of total memory; e.g. 4 GiB gives a
            // cache of 40 rows. The fallback is also 40.
            double gigaByte = Math.pow(1024, 3);
            // The cast truncates to whole gibibytes. A device with under 1 GiB gets a cache of 0,
            // and 5.8 GiB gives 5 and a cache of 50.
            int gigaBytesAvailable = (int) (totalMemory / (gigaByte));

            return 10 * gigaBytesAvailable;
        } catch (Exception e) {
            e.printStackTrace();
            return 40;
        }
    }


    /**
     * Checks only the last laid-out line for an ellipsis. It returns false for a null view, an
     * unmeasured view and a layout with no lines.
     */
    private boolean isTextEllipsized(TextView textView) {
        if (textView != null) {
            Layout layout = textView.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                if (lines > 0) {
                    int ellipsisCount = layout.getEllipsisCount(lines - 1);
                    if (ellipsisCount > 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs when the list reaches its end. It records the visible folder's item count and, unless
     * that folder is marked exhausted, shows the list's next-page indicator and requests the next
     * page with "true". Tab values outside 0 to 2 do nothing here.
     */
    @Override
    public void onEndReached() {
        Logger.debug(TAG, "loadData called. noMoreNewVoicemails: " + noMoreNewVoicemails + " noMoreSavedVoicemails: " + noMoreSavedVoicemails);
        switch (selectedTab) {
            case 0 -> {
                loadCount = newAdapter.getItemCount();

                if (!noMoreNewVoicemails) {
                    if (listView != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.loadNextPage();
                            }
                        });
                    }
                    VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/new", "true");
                }
            }
            case 1 -> {
                loadCount = savedAdapter.getItemCount();
                if (!noMoreSavedVoicemails) {
                    if (listView != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.loadNextPage();
                            }
                        });
                    }
                    VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/save", "true");
                }
            }
            case 2 -> {
                loadCount = trashAdapter.getItemCount();
                if (!noMoreTrashVoicemails) {
                    if (listView != null) {
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.loadNextPage();
                            }
                        });
                    }
                    VoicemailHelper.getInstance().fetchVoicemails(getContext(), "trash", "true");
                }
            }
        }
    }

    /**
     * Asks the API for the count of new voicemail and puts the reply's count field on the badge of
     * tab index 1. Parse failures are printed and leave the badge unchanged, and request errors
     * are only logged.
     */
    private void queryNewVoicemailCount() {
        HashMap<String, String> params = new HashMap<>();

        params.put("object", "voicemail");
        params.put("action", "count");
        params.put("user", UserSession.getUserId());
        params.put("domain", UserSession.getDomain());
        params.put("type", "vmail/new");
        params.put("format", "json");

        AuthManager.sendRequest(getContext(), UserSession.instance.getApiBaseUrl(), params,
                new AuthManager.SuccessHandler() {
                    @Override
                    public void handleSuccess(String response, int statusCode, Object tag) {
                        if (response != null) {
                            Logger.debug(TAG, "New voicemail query: " + response);
                            try {
                                JsonResponse jsonResponse = new JsonResponse(response);

                                int newVoicemailCount = jsonResponse.getInt("count");
                                MainTabsFragment.setTabBadge(1, newVoicemailCount);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new AuthManager.ErrorHandler() {
                    @Override
                    public void handleError(VolleyError error, int statusCode, Object tag) {
                        // Only errors that carry a network response are logged. Others pass
                        // silently.
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.data != null) {
                                Logger.error(TAG + " new voicemail query", error.getMessage() + " " + error.networkResponse.data.toString());
                            } else if (error.getMessage() != null) {
                                Logger.error(TAG + " new voicemail query", error.getMessage());
                            }
                        }
                    }
                }, new AuthManager.ResponseInterceptor() {
                    @Override
                    public void intercept(NetworkResponse response, int statusCode, Object tag) {
                        if (response != null) {
                            Logger.debug(TAG + " new voicemail query network response", response.statusCode + response.data.toString());
                        }
                    }
                });
    }

    /**
     * Refetches the first page of all three folders. No flag is changed here.
     */
    private void resetNewFlags() {
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/new", "false");
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/save", "false");
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "trash", "false");
    }

    /**
     * Clears the end-of-folder flags and calls VoicemailHelper.init before any fetch. It then
     * issues each folder's first-page fetch and marks that folder LOADING right after.
     */
    void startLoading() {
        noMoreTrashVoicemails = false;
        noMoreSavedVoicemails = false;
        noMoreNewVoicemails = false;
        VoicemailHelper.init();
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/new", "false");
        updateState(0, MainTabsFragment.LoadState.LOADING);
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "vmail/save", "false");
        updateState(1, MainTabsFragment.LoadState.LOADING);
        VoicemailHelper.getInstance().fetchVoicemails(getContext(), "trash", "false");
        updateState(2, MainTabsFragment.LoadState.LOADING);
    }

    public static int getSelectedTab() {
        return selectedTab;
    }

    /**
     * Maps the static tab to its mailbox key. Unlike the other tab switches, an out-of-range tab
     * maps to the saved folder.
     */
    public static String getCurrentFolderKey() {
        switch (VoicemailFragment.getSelectedTab()) {
            case 0 -> {
                return "vmail/new";
            }
            case 1 -> {
                return "vmail/save";
            }
            case 2 -> {
                return "trash";
            }
            default -> {
                return "vmail/save";
            }
        }
    }

    /**
     * Each setter marks one folder as having no more pages. startLoading and onDestroy clear the
     * flags again.
     */
    public static void setNoMoreNewVoicemails() {
        noMoreNewVoicemails = true;
    }

    public static void setNoMoreSavedVoicemails() {
        noMoreSavedVoicemails = true;
    }

    public static void setNoMoreTrashVoicemails() {
        noMoreTrashVoicemails = true;
    }
}
