/*
 * Hosts the main screen's swipeable pages (contacts, voicemail, an optional chat page, call
 * history) and the tab strip above them, and keeps the activity's toolbar, search item and title
 * spinner in step with whichever page is shown. Whether chat is enabled decides how many tabs
 * exist and so which index each tab has. Tapping a tab moves the pager, and the pager's
 * page-selected callback then reconfigures the toolbar and refills the spinner through
 * setupToolbarSpinner. The tab strip, pager and options menu are held in static fields so other
 * classes can select tabs or set badge counts.
 */
package app.chat.participants;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomViewPager;
import com.redcloud.mobile.R;

import java.util.Arrays;

import org.linphone.LinphoneActivity;

import app.calls.UserSession;
import app.contacts.TabPagerAdapter;
import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import app.callhistory.VoicemailFragment;
import logging.Logger;

/**
 * The tab and page order is contacts 0, voicemail 1, chat 2 only when chat is enabled, history 2
 * or 3, and a last "more" tab at 3 or 4; every hard-coded index below assumes this order.
 */
public class MainTabsFragment extends Fragment {
    /**
     * Static and set by each onCreateView, so the static helpers act on the most recently created
     * tab strip and do nothing useful before the first one exists.
     */
    public static TabLayout tabLayout;

    public static CustomViewPager viewPager;
    /**
     * Not assigned here; when it is set and holds the search item, that item is collapsed before
     * each spinner rebuild and each tab switch.
     */
    public static Menu optionsMenu;
    public static boolean chatTabActive;
    /**
     * Points at this fragment only between onResume and onPause, and is null otherwise.
     */
    private static MainTabsFragment activeInstance;
    private static int chatPosition;
    /**
     * Index handed to setupToolbarSpinner for the history page: 3 with chat, 2 without, which
     * lands on the switch case that restores CallHistoryFragment.selectedTab in either mode.
     */
    private static int historyPosition;

    CustomSpinner toolbarSpinner;
    public enum LoadState {START, LOADING, DATA}


    /**
     * Despite the name, this changes which tab is selected: while call history is visible it
     * reselects the history tab (3 with chat, else 2), and otherwise it jumps to the chat tab when
     * a conversation is waiting to be opened and chat is enabled.
     */
    public static void refreshBadges() {
        if (tabLayout != null && CallHistoryFragment.userVisible) {
            if ((UserSession.isChatEnabled()) && tabLayout.getTabAt(3) != null) {
                tabLayout.getTabAt(3).select();
            } else if (tabLayout.getTabAt(2) != null) {
                tabLayout.getTabAt(2).select();
            }
        } else if (tabLayout != null) {
            if (ChatAndSMSFragment.pendingConversationId != null && !ChatAndSMSFragment.pendingConversationId.equals("") && (UserSession.isChatEnabled())) {
                if (tabLayout.getTabAt(2) != null) {
                    tabLayout.getTabAt(2).select();
                }
            }
        }
    }

    /**
     * A count of zero or less removes the badge instead of showing 0.
     */
    public static void setTabBadge(int position, int number) {
        try {
            if (number <= 0) {
                tabLayout.getTabAt(position).removeBadge();
            } else {

                tabLayout.getTabAt(position).getOrCreateBadge().setNumber(number);  // display the number as a badge
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * stringArray is the resource id of the spinner's entries, and position is a tab index in the
     * current chat mode, or -1 for the "more" tab, which matches no case and leaves the spinner at
     * the adapter's default selection.
     */
    public void setupToolbarSpinner(int stringArray, int position) {

        Logger.debug("TabFragment", "setupToolbarSpinner, position: " + position + ", string array: " +
                (getResources().getStringArray(stringArray) != null ? Arrays.asList(getResources().getStringArray(stringArray)).toString() : "null"));
        if (optionsMenu != null && optionsMenu.findItem(R.id.action_bar_search) != null) {
            androidx.core.view.MenuItemCompat.collapseActionView(optionsMenu.findItem(R.id.action_bar_search));
        }
        // Looked up in the activity's toolbar, not in this fragment's view, so this needs the
        // fragment to be attached.
        toolbarSpinner = getActivity().findViewById(R.id.nav_spinner);

        // make a custom adapter which hides the last item from the displayed dropdown
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getActivity(),
                R.layout.spinner_toolbar,
                getResources().getStringArray(stringArray)
        ) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Logger.debug("TabFragment", "change text in Spinner");

                // Passed positions are checked against the real array length (super.getCount()),
                // not the shortened count, so an index past the array falls back to the first
                // entry.
                if (position >= (super.getCount())) {
                    position = 0;
                }
                View view = super.getView(position, convertView, parent);
                // When the first entry is the selection, the closed spinner shows the hidden last
                // string instead; with 4 strings, getCount() is 3, so getItem(3), the fourth
                // string, becomes the label.
                if (position == 0) {
                    TextView text = view.findViewById(android.R.id.text1);
                    text.setText(getItem(this.getCount()));
                }
                return view;
            }

            @Override
            public int getCount() {
                int count = super.getCount();
                // Drops the last string from the dropdown, so an array of 4 offers only entries 0
                // to 2; an empty array stays at 0 so the count never goes negative.
                return (count == 0) ? count : count - 1;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        toolbarSpinner.setAdapter(adapter);
        // Each case restores the sub-view that page last had chosen, kept in static fields of the
        // page fragments; the chat page always starts at its first entry.
        if (UserSession.isChatEnabled()) {
            switch (position) {
                case 0:
                    toolbarSpinner.setSelection(ContactFragment.selectedType);
                    break;
                case 1:
                    toolbarSpinner.setSelection(VoicemailFragment.selectedTab);
                    break;
                case 2:
                    toolbarSpinner.setSelection(0);
                    break;
                case 3:
                    toolbarSpinner.setSelection(CallHistoryFragment.selectedTab);
                    break;
            }
        } else {
            switch (position) {
                case 0:
                    toolbarSpinner.setSelection(ContactFragment.selectedType);
                    break;
                case 1:
                    toolbarSpinner.setSelection(VoicemailFragment.selectedTab);
                    break;
                case 2:
                    toolbarSpinner.setSelection(CallHistoryFragment.selectedTab);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_layout, null);

        // chatPosition is -1 when chat is disabled, since there is then no chat tab.
        chatPosition = UserSession.isChatEnabled() ? 2 : -1;
        historyPosition = UserSession.isChatEnabled() ? 3 : 2;
        tabLayout = (TabLayout) view
                .findViewById(R.id.tabs);
        viewPager = (CustomViewPager) view
                .findViewById(R.id.viewpager);
        // set color of tab line
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.secondary));

        // A limit of 5 keeps all pages alive, so switching tabs does not recreate them.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), getContext()));
        // Removes any listeners already attached so only the one below reacts to page changes.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // With chat enabled, 4 is the "more" page, so the tab indicator is not moved onto
                // it.
                if (position == 4) {
                    return;
                }
                tabLayout.setScrollPosition(position, positionOffset, false);

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }


            @Override
            public void onPageSelected(int position) {

                // The page-selected callback can run after the fragment has left its activity, and
                // every branch below casts getActivity(), so it stops when there is none.
                if (position == 4 || getActivity() == null) {
                    return;
                }
                viewPager.setPagingEnabled(true);
                // Every tab label is cleared first so that only the selected tab shows text.
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    tabLayout.getTabAt(i).setText("");
                }

                Spinner spinner = getActivity().findViewById(R.id.nav_spinner);
                if (UserSession.isChatEnabled()) {
                    // Cleared before the switch and set again only in the chat case, so it is true
                    // only while the chat page is selected.
                    chatTabActive = false;
                    switch (position) {
                        case 0:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((LinphoneActivity) getActivity()).setSearchEnabled(true);
                            setupToolbarSpinner(getContactArray(), 0);
                            tabLayout.getTabAt(position).setText(R.string.title_contacts);
                            break;
                        case 1:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((LinphoneActivity) getActivity()).setSearchEnabled(true);
                            setupToolbarSpinner(R.array.voicemail_array, 1);
                            tabLayout.getTabAt(position).setText(R.string.title_voicemail);
                            break;
                        case 2:
                            if (spinner != null) {
                                spinner.setVisibility(View.GONE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle("");
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(UserSession.getChatTitleResId());
                            ((LinphoneActivity) getActivity()).setSearchEnabled(false);
                            chatTabActive = true;
                            setupToolbarSpinner(R.array.chat_and_sms_array, 2);
                            tabLayout.getTabAt(position).setText(R.string.title_chat);
                            break;
                        case 3:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            ((LinphoneActivity) getActivity()).setSearchEnabled(true);
                            setupToolbarSpinner(R.array.call_history_array, historyPosition);
                            tabLayout.getTabAt(position).setText(R.string.tab_bar_history);
                            break;
                        case 4:  // more
                            if (spinner != null) {
                                spinner.setVisibility(View.GONE);
                            }
                            ((LinphoneActivity) getActivity()).setSearchEnabled(true);
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
                            setupToolbarSpinner(R.array.more_array, -1);
                            tabLayout.getTabAt(position).setText(R.string.title_more);
                            break;
                    }
                } else {
                    ((LinphoneActivity) getActivity()).setSearchEnabled(true);
                    switch (position) {
                        case 0:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            setupToolbarSpinner(getContactArray(), 0);
                            tabLayout.getTabAt(position).setText(R.string.title_contacts);
                            break;
                        case 1:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            setupToolbarSpinner(R.array.voicemail_array, 1);
                            tabLayout.getTabAt(position).setText(R.string.title_voicemail);
                            break;
                        case 2:
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
                            setupToolbarSpinner(R.array.call_history_array, historyPosition);
                            tabLayout.getTabAt(position).setText(R.string.tab_bar_history);
                            break;
                        case 3:  // more
                            if (spinner != null) {
                                spinner.setVisibility(View.GONE);
                            }
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(true);
                            ((LinphoneActivity) getActivity()).getSupportActionBar().setTitle(R.string.title_more);
                            setupToolbarSpinner(R.array.more_array, -1);
                            tabLayout.getTabAt(position).setText(R.string.title_more);
                            break;
                    }
                }
                // Selects the matching tab when the page changed by swiping rather than by a tab
                // tap.
                tabLayout.getTabAt(position).select();

            }
        });
        // Clears any earlier tabs so the list below rebuilds it from scratch in the current chat
        // mode.
        tabLayout.removeAllTabs();
        // set icons for tabs
        Context context = getContext();
        // getContext() returns null when the fragment is not attached, so the tinting is skipped
        // then.
        if (context != null) {
            Drawable contactDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ns_contacts_orange);
            Drawable voicemailDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ns_voicemail_orange);

            Drawable chatDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ns_chat_orange);
            Drawable historyDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ns_call_history_orange);
            Drawable moreDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ns_more_orange);


            if (contactDrawable != null) {
                contactDrawable.setColorFilter(ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (voicemailDrawable != null) {
                voicemailDrawable.setColorFilter(ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (chatDrawable != null) {
                chatDrawable.setColorFilter(ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (historyDrawable != null) {
                historyDrawable.setColorFilter(ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
            if (moreDrawable != null) {
                moreDrawable.setColorFilter(ContextCompat.getColor(context, R.color.secondary), PorterDuff.Mode.SRC_ATOP);
            }
        }


        // The order of the addTab calls below fixes each tab's index; the chat tab is inserted
        // third only when chat is enabled, which moves history and "more" up by one.
        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_contact));

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_voicemail));

        if (UserSession.isChatEnabled()) {
            tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_chat_and_sms));
        }

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_call_history));

        tabLayout.addTab(tabLayout.newTab().setIcon(R.drawable.tab_more));

        // Only the first tab starts with a label, matching the page-selected callback, which
        // labels just the selected tab.
        tabLayout.getTabAt(0).setText(R.string.title_contacts);


        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // Written by onTabUnselected, which TabLayout calls for the old tab before calling
            // onTabSelected for the new one, so here it holds the tab being left.
            int previousPosition = 0;


            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int moreTabPosition = UserSession.isChatEnabled() ? 4 : 3;

                // the more tab keeps the previous tab selected
                if (tab.getPosition() == moreTabPosition) {
                    // For example, from history (3) with chat on, tapping "more" (4) sets
                    // previousPosition to 3, reselects tab 3 so the pager stays put, and then the
                    // activity shows its "more" menu.
                    tabLayout.getTabAt(previousPosition).select();
                    ((LinphoneActivity) getActivity()).showMoreMenu();
                }

                else {
                    if (optionsMenu != null && optionsMenu.findItem(R.id.action_bar_search) != null) {
                        androidx.core.view.MenuItemCompat.collapseActionView(optionsMenu.findItem(R.id.action_bar_search));
                    }
                    // Moving the pager fires the page-selected callback above, which then sets up
                    // the toolbar for the chosen page.
                    viewPager.setCurrentItem(tab.getPosition());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // record the previous tab position
                previousPosition = tab.getPosition();

            }
        });


        // set up the toolbar spinner
        setupToolbarSpinner(getContactArray(), 0);

        return view;
    }

    @Override
    public void onPause() {
        // Cleared before the superclass call so the static reference is never kept for a paused
        // fragment.
        activeInstance = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        activeInstance = this;
        // The cast throws if the host is not a LinphoneActivity or the fragment is detached; such
        // failures are only printed.
        try {
            ((LinphoneActivity) getActivity()).onTabsResumed();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();

    }

    private int getContactArray() {
        // When chat is supported the contacts page uses the residential contact entries, otherwise
        // the standard ones.
        return UserSession.instance.chatSupported ? R.array.residential_contact_array : R.array.contact_array;
    }


}
