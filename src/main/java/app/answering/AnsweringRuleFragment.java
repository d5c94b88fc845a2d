/*
 * Shows forwarding rules in a full-height bottom sheet as a list that can be reordered by
 * dragging, and saves the new order. onCreate builds the adapter and subscribes to the view
 * model's rule list, and onCreateView and onViewCreated wire the toolbar, the list and the drag
 * helper. onResume picks the empty or data layout and asks AnsweringRuleHelper for rules. Each
 * list the view model delivers goes into `rules` and the adapter, and closes any progress dialog.
 * Dropping a dragged row saves `rules` on a background executor through persistRules, and
 * onDestroy saves once more.
 */
package app.answering;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.Collections;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import app.calls.ForwardingRule;
import app.answering2.AnsweringRuleHelper;
import app.contacts.AnsweringRuleAdapter;
import viewmodel.AnsweringRuleViewModel;
import logging.Logger;

public class AnsweringRuleFragment extends BottomSheetDialogFragment {

    private static final String TAG = "AnsweringRuleFragment";
    /**
     * Static, so it is shared by every instance; true shows the empty/loading view, the observer
     * sets it false on each delivery, and onResume recomputes it from `rules`.
     */
    private static boolean isEmpty = true;
    private RelativeLayout emptyLoadingView, dataLayout;
    private AnsweringRuleViewModel viewModel;
    private AnsweringRuleAdapter adapter;
    private ProgressDialog loadingDialog;
    private View rootView;
    /**
     * Set by getInstance and again in onCreate, so it holds the fragment created most recently.
     */
    private static AnsweringRuleFragment instance;

    /**
     * Null until the view model first delivers a list; onMove reorders it in place and
     * persistRules writes it back.
     */
    private ArrayList<ForwardingRule> rules;
    /**
     * Forwards window focus to LinphoneService; added in onCreateView and removed in onPause,
     * onDismiss and onDestroy.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            Logger.log(TAG, "hasFocus: " + hasFocus);
            if (hasFocus) {
                LinphoneService.setWindowFocused(true);
            } else {
                LinphoneService.setWindowFocused(false);
            }
        }
    };

    /**
     * Returns the cached fragment or creates one on first use.
     */
    public static AnsweringRuleFragment getInstance() {
        if(instance == null){
            instance = new AnsweringRuleFragment();
        }
        return instance;
    }

    /**
     * Assumes the fragment's context is an Activity; returns the full display height in pixels.
     */
    private int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    private void expandBottomSheet(BottomSheetDialog dialog) {
        // The Material sheet container only exists once the dialog is shown, which is why this
        // runs from the show listener.
        FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);

        // Check if bottomSheet is not null
        if (bottomSheet != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);

            // Get the screen height
            int screenHeight = getScreenHeight();

            // Set the height of the bottom sheet equal to the screen height
            ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.height = screenHeight;
            }

            bottomSheet.setLayoutParams(layoutParams);

            // behavior.setState and setHideable are called with the expanded state and false; the
            // sheet is expected to open already expanded.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            behavior.setHideable(false);
        }
    }

    /**
     * The observer is bound to the fragment's lifecycle, so LiveData delivers only while it is
     * started, after onCreateView has set the two layouts that updateVisibility touches.
     */
    private void observeRules(){
        adapter = new AnsweringRuleAdapter(new ArrayList<ForwardingRule>());
        viewModel = new ViewModelProvider(this).get(AnsweringRuleViewModel.class);
        viewModel.getRules().observe(this, new Observer<ArrayList<ForwardingRule>>() {
            @Override
            public void onChanged(ArrayList<ForwardingRule> list) {
                // Any delivery counts as data, so an empty list still shows the data layout, with
                // no rows in it.
                isEmpty = false;
                updateVisibility();

                rules = list;
                adapter.replaceRules(list);
                // The dismissal is posted to the UI thread; it closes the progress dialog that
                // saveRulesInBackground opened.
                if (loadingDialog != null && loadingDialog.isShowing() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                        }
                    });
                }
            }
        });
    }

    private void updateVisibility(){
        emptyLoadingView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        dataLayout.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Expanding is deferred to onShow because the sheet view and its behavior are not
        // available until the dialog is shown.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                expandBottomSheet((BottomSheetDialog) dialogInterface);
            }
        });
        return dialog;
    }

    /**
     * The progress dialog opens only when attached to an activity and closes when the view model
     * next delivers a list, or when the user cancels it.
     */
    public void saveRulesInBackground(){
        // Show progress dialog while the rules are saved in background
        if(getActivity() != null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage(getString(R.string.loading_answering_rules));
            loadingDialog.setIndeterminate(true);
            loadingDialog.setCancelable(true);
            loadingDialog.show();
        }
        // The save runs on the shared executor in LinphoneActivity, so `rules` is read off the UI
        // thread; any exception is printed and dropped.
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if(rules != null) {
                        persistRules();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the caller's thread: the executor after a drag, the main thread from onDestroy; does
     * nothing before the first delivery.
     */
    public void persistRules(){
        if(rules != null){
            Logger.log(TAG,"updatedRules: " );
            viewModel.updateRules(rules);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(TAG,"onCreate");
        observeRules();
        setHasOptionsMenu(true);

        // Keeps the static reference pointing at the fragment the system actually created.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.log(TAG,"onCreateView: ");
        rootView = inflater.inflate(R.layout.fragment_answering_rule, container, false);
        Toolbar toolbar = this.rootView.findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_answering_rules));
        toolbar.setNavigationIcon(R.drawable.baseline_close_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Window focus changes are reported to LinphoneService while the view is attached.
        this.rootView.getViewTreeObserver().addOnWindowFocusChangeListener(windowFocusListener);
        emptyLoadingView = rootView.findViewById(R.id.empty_loading_view);
        dataLayout = rootView.findViewById(R.id.data_layout);

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // rootView is null if the view was never created; the resulting exception is caught so
            // teardown continues.
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
        Logger.log(TAG,"onDestroy answerrule");
        // Saves the final order once more before the list is emptied.
        persistRules();
        if(rules != null) {
            rules.clear();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The listener has just been removed, so the lost focus is reported here directly.
        LinphoneService.setWindowFocused(false);
        super.onDismiss(dialog);
        Activity activity = getActivity();
        // Passes the dismissal on to a host activity that listens for it.
        if (activity instanceof DialogInterface.OnDismissListener){
            ((DialogInterface.OnDismissListener) activity).onDismiss (dialog);
        }
    }

    @Override
    public void onPause() {
        try {
            rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(windowFocusListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null or zero rules shows the loading view until the observer delivers, for example on
        // first open before any fetch completes.
        isEmpty = rules == null || rules.size() == 0;
        updateVisibility();
        // Asks the helper for a fresh set of rules each time the sheet resumes.
        AnsweringRuleHelper.getInstance(getContext()).requestAnsweringRules();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Logger.log(TAG,"onViewCreated: ");
        RecyclerView answeringRuleDynamicListView = view.findViewById(R.id.answeringRuleDynamicListView);
        answeringRuleDynamicListView.setAdapter(adapter);
        answeringRuleDynamicListView.setLayoutManager(
                new LinearLayoutManager(getContext())
        );

        // Drag is allowed in all four directions; the swipe flags are 0, so swiping is off and
        // onSwiped does nothing.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
                new ItemTouchHelper.SimpleCallback(
                        ItemTouchHelper.UP |
                                ItemTouchHelper.DOWN |
                                ItemTouchHelper.START |
                                ItemTouchHelper.END,
                        0) {
                    // onChildDraw runs on every frame of a drag; canElevate makes the lift
                    // animation start once per drag, and viewCleared makes the next draw after a
                    // drop lower the row and reset both flags.
                    private boolean canElevate = true;
                    private boolean viewCleared = false;

                    @Override
                    public void clearView(
                            @NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder) {
                        Logger.log(TAG,"clearView");
                        super.clearView(recyclerView, viewHolder);
                        // clearView runs when the drag ends, so the new order is saved once per
                        // drop rather than once per swap.
                        saveRulesInBackground();
                        viewCleared = true;
                    }

                    @Override
                    public void onChildDraw(@NonNull Canvas c,
                                                     @NonNull RecyclerView recyclerView,
                                                     @NonNull RecyclerView.ViewHolder viewHolder,
                                                     float dX, float dY, int actionState,
                                                     boolean isCurrentlyActive) {
                        Logger.log(TAG,"onChildDraw");
                        if (canElevate) {
                            viewHolder.itemView.animate()
                                    .translationZ(16f)
                                    .setDuration(200)
                                    .setInterpolator(new AccelerateDecelerateInterpolator())
                                    .start();
                            canElevate = false;
                        }
                        if (viewCleared) {
                            viewHolder.itemView.animate()
                                    .translationZ(0)
                                    .setDuration(200)
                                    .setInterpolator(new AccelerateInterpolator());
                            canElevate = true;
                            viewCleared = false;
                        }
                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    }
                    @Override
                    public boolean onMove(@NonNull RecyclerView recyclerView,
                                                         @NonNull RecyclerView.ViewHolder source,
                                                         @NonNull RecyclerView.ViewHolder target) {
                        Logger.log(TAG,"onMove");
                        // onMove is called once for each row crossed: dragging row 0 down to row 2
                        // swaps 0 and 1, then 1 and 2, leaving the old row 0 at index 2.
                        int fromPosition = source.getAdapterPosition();
                        int toPosition = target.getAdapterPosition();
                        Collections.swap(rules, fromPosition, toPosition);
                        // The adapter is told of the move so the row animates to its new place
                        // without rebinding the list.
                        adapter.notifyItemMoved(fromPosition, toPosition);
                        return true;
                    }

                    @Override
                    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                        Logger.log(TAG,"onSwiped");
                    }
                });

        // Attaching the helper makes it listen for long-press drags on the list.
        itemTouchHelper.attachToRecyclerView(answeringRuleDynamicListView);
    }
}
