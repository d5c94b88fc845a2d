/*
 * Gives an expandable list whose adapter has exactly one child row per group. The adapter's final
 * getChildView calls the subclass's getRealChildView and starts the platform fade-in only on rows
 * that were built fresh rather than recycled. Subclasses choose each group's child view type
 * through getChildType(int).
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose child rows fade in when their group opens. Its adapters extend
 * AnimatedAdapter: each group has one child row, built by getRealChildView.
 */
public class AnimatedListView extends ExpandableListView {

    public AnimatedListView(Context context) {
        super(context);
    }

    public AnimatedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static abstract class AnimatedAdapter extends BaseExpandableListAdapter {

        /**
         * Builds or rebinds a group's single child row; convertView is null when the list offers
         * no recycled row, and only that case gets the fade-in.
         */
        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        /** The view type of a group's child row. */
        public int getChildType(int groupPosition) {
            return 0;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            return getChildType(groupPosition);
        }

        @Override
        public int getChildTypeCount() {
            // Two child view types are declared, so an override of getChildType(int) must return 0
            // or 1 for the list's row recycling to stay within range.
            return 2;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // With one child per group, the list only ever asks getChildView for childPosition 0.
            return 1;
        }

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            // A recycled convertView has already been shown, so only freshly built rows fade in
            // and scrolling does not replay the animation; a null view from the subclass is
            // returned without animating.
            if (convertView == null && view != null) {
                view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in));
            }
            return view;
        }
    }
}
