/*
 * Supplies tab titles and tab fragments to a FragmentPagerAdapter. getItem picks one of two
 * layouts from UserSession.isChatEnabled. With chat on, positions 0 to 4 are contacts, voicemail,
 * chat and SMS, call history and a blank fragment. With chat off, positions 0 to 3 are contacts,
 * voicemail, call history and a blank fragment. Each tab reuses its fragment's static instance
 * when one exists and otherwise creates a new one, and getCount of 4 means the pager asks for
 * positions 0 to 3 only.
 */
package app.contacts;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.callhistory.CallHistoryFragment;
import app.callhistory.ContactFragment;
import app.callhistory.VoicemailFragment;
import app.calls.UserSession;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import logging.Logger;
import com.redcloud.mobile.R;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private final Context context;

    public TabPagerAdapter(@NonNull FragmentManager fm, Context context) {
        // With this behavior only the visible fragment is moved to the resumed state; the others
        // stay at most started.
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions 0 to 2 have titles and a null context falls back to fixed English text; any
        // other position gets a null title.
        switch (position) {
            case 0:
                return context == null ? "Contacts" : context.getString(R.string.title_contacts);
            case 1:
                return context == null ? "Dialer" : context.getString(R.string.title_dialer);
            case 2:
                return context == null ? "Inbox" : context.getString(R.string.title_inbox);
        }
        return null;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Read on each call, but the base adapter calls getItem only for positions with no
        // fragment already attached, so existing tabs are kept after the flag changes.
        if (UserSession.isChatEnabled()) {
            if (position == 0) {
                return ContactFragment.getInstance() != null ? ContactFragment.getInstance() : new ContactFragment();
            } else if (position == 1) {
                return VoicemailFragment.getInstance() != null ? VoicemailFragment.getInstance() : new VoicemailFragment();
            } else if (position == 2) {
                return ChatAndSMSFragment.getInstance() != null ? ChatAndSMSFragment.getInstance() : new ChatAndSMSFragment();
            } else if (position == 3) {
                if (CallHistoryFragment.instance != null) {
                    return CallHistoryFragment.instance;
                } else {
                    return new CallHistoryFragment();
                }
            } else if (position == 4) {
                return new Fragment();
            }
        } else {
            if (position == 0) {
                return ContactFragment.getInstance() != null ? ContactFragment.getInstance() : new ContactFragment();
            } else if (position == 1) {
                return VoicemailFragment.getInstance() != null ? VoicemailFragment.getInstance() : new VoicemailFragment();
            } else if (position == 2) {
                if (CallHistoryFragment.instance != null) {
                    return CallHistoryFragment.instance;
                } else {
                    return new CallHistoryFragment();
                }
            } else if (position == 3) {
                return new Fragment();
            }
        }
        // Reached for any position outside the chosen layout, such as 5 with chat on or 4 with it
        // off.
        Logger.warn("TabFragmentAdapter", "Returning undefined fragment!");
        return new Fragment();
    }

    @Override
    public int getCount() {
        return 4;
    }
}
