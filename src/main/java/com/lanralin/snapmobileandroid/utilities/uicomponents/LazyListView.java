/*
 * A RecyclerView that notifies a listener when a user-driven scroll reaches the bottom of a
 * non-empty list. A static loading flag blocks further notifications until resetLoading is called.
 * loadNextPage and reloadData show or hide a loading row by casting the stored adapter according
 * to fragmentType: 0 for call history, 1 for voicemail. setListener must be called before a scroll
 * can reach the end.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import app.contacts.CallHistoryAdapter;
import app.contacts.VoicemailAdapter;

public class LazyListView extends RecyclerView {
    private int fragmentType ;
    /**
     * Static, so while one list is loading, end detection is blocked in every LazyListView until
     * resetLoading runs.
     */
    public static boolean loading = false;
    private boolean notIdle = false;
    private boolean scrolling = false;
    private boolean loadMoreEnabled = true;
    private OnEndReachedListener listener;
    private Adapter adapter;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            recyclerView.clearAnimation();

            // true only while the user drags or a fling settles. onScrolled therefore ignores
            // scrolls that happen in the idle state.
            scrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING;

            if(newState == RecyclerView.SCROLL_STATE_IDLE) {
                if(notIdle)
                    notIdle = false;
            }
            else {
                if(!notIdle)
                    notIdle = true;
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // An empty or missing adapter never triggers a load.
            if (LazyListView.this.getAdapter() != null && LazyListView.this.getAdapter().getItemCount() != 0) {
                if (scrolling) {
                    // canScrollVertically(1) is false once the bottom is reached. loading is set
                    // before the listener runs, so later onScrolled calls in the same fling do not
                    // fire again.
                    if (!recyclerView.canScrollVertically(1) && loadMoreEnabled && !LazyListView.loading) {
                        LazyListView.loading = true;
                        listener.onEndReached();
                    }
                }
            }
        }
    };

    public LazyListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnScrollListener(scrollListener);
    }

    /**
     * Call this after a page has arrived, so the next scroll to the end can load again.
     */
    public void resetLoading() {
        LazyListView.loading = false;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void reloadData() {
        try {
            // Other fragmentType values do nothing. A cast that does not match the adapter throws,
            // and the exception is caught and printed.
            switch (fragmentType) {
                case 0: {
                    CallHistoryAdapter mAdapter = (CallHistoryAdapter) adapter;
                    if (mAdapter != null)
                        mAdapter.hideLoading();
                    break;
                }
                case 1: {
                    VoicemailAdapter mAdapter = (VoicemailAdapter) adapter;
                    if (mAdapter != null)
                        mAdapter.removeLoadingView();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void loadNextPage() {
        try {
            switch (fragmentType) {
                case 0: {
                    CallHistoryAdapter mAdapter = (CallHistoryAdapter) adapter;
                    if (mAdapter != null)
                        mAdapter.showLoading();
                    break;
                }
                case 1: {
                    VoicemailAdapter mAdapter = (VoicemailAdapter) adapter;
                    if (mAdapter != null)
                        mAdapter.addLoadingView();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        // Kept so that resetLoading, reloadData and loadNextPage can reach the adapter.
        this.adapter = adapter;
    }

    public void setFragmentType(int type) {
        this.fragmentType = type;
    }

    public interface OnEndReachedListener {
        void onEndReached();
    }

    public void setListener(OnEndReachedListener listener) {
        this.listener = listener;
    }
}
