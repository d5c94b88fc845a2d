/*
 * Lists JSON account entries, each row with initials from its "name" value, the name itself, its
 * "subscriber_login" value and a radio button. Clicking the radio reports the row position to
 * ActionListener.onSelected, toggles a selected flag stored on the view holder, and calls
 * onDismissed when that flag turns true. Because the flag lives on the holder rather than on the
 * account, it stays with the view when the view is recycled for another position.
 */
package app.contacts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.UserSession;
import logging.Logger;
import json.JsonResponse;

import com.redcloud.mobile.R;

import java.util.ArrayList;
import java.util.List;

public class SsoAccountAdapter extends RecyclerView.Adapter<SsoAccountAdapter.AccountViewHolder> {

    /**
     * Holds the caller's list as given; getItemCount treats null as empty.
     */
    private final List<JsonResponse> accounts;

    private final ActionListener listener;

    public SsoAccountAdapter(ArrayList<JsonResponse> accounts, ActionListener listener) {
        this.listener = listener;
        this.accounts = accounts;
    }

    @NonNull
    @Override
    public SsoAccountAdapter.AccountViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sso_enrolled_account_layout, parent, false);

        return new SsoAccountAdapter.AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final AccountViewHolder holder, final int position) {
        try {
            // getString can throw; the catch below prints the stack trace, leaving any fields not
            // yet set showing their previous values.
            String name = accounts.get(position).getString("name");
            holder.initialsView.setText(initials(name));
            holder.extensionView.setText(accounts.get(position).getString("subscriber_login"));
            holder.nameView.setText(name);
            // Each bind replaces the listener, so the captured position is the one from the latest
            // bind.
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.debug("OnClickPosition", position+"");
                    // Called on every click, before the flag flips, whether the row is being
                    // checked or unchecked.
                    listener.onSelected(position);
                    holder.selected = !holder.selected;
                    // Overrides the radio button's own click state so the shown check follows the
                    // flag, letting a second click uncheck it.
                    holder.selectBox.setChecked(holder.selected);
                    // Only the change to selected calls onDismissed; unchecking does not.
                    if(holder.selected == true){
                        listener.onDismissed();
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Splits at the first space, so "Jane Q Doe" gives first "Jane" and last "Q Doe", yielding
     * "JQ", or "QJ" when MOBILE_REVERSE_NAME_DISPLAY_ORDER is on; "Jane" gives "J", an empty name
     * gives "", and letter case is kept.
     */
    private String initials(String name){
        int space = name.indexOf(" ");
        // a name without a space is taken as a first name only
        String firstName = space < 0 ? name : name.substring(0, space);
        String lastName = space < 0 ? "" : name.substring(space + 1);

        String initials;
        if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
            initials = "";
            if (!"".equals(lastName)){
                // have lastName
                initials += lastName.substring(0,1);
            }
            if (!"".equals(firstName)){
                // have some firstName
                initials += firstName.substring(0,1);
            }
        } else {
            initials = "";
            if (!"".equals(firstName)){
                // have some firstName
                initials += firstName.substring(0,1);
            }
            if (!"".equals(lastName)){
                // have lastName
                initials += lastName.substring(0,1);
            }
        }
        return initials;
    }

    @Override
    public int getItemCount() {
        return accounts != null ? accounts.size() : 0;
    }

    public static class AccountViewHolder extends RecyclerView.ViewHolder {
        TextView initialsView;
        TextView extensionView;
        TextView nameView;
        RadioButton selectBox;
        /**
         * Starts false and is changed only by clicks, so a fresh holder begins unchecked.
         */
        public boolean selected = false;

        public AccountViewHolder(View itemView) {
            super(itemView);
            initialsView = itemView.findViewById(R.id.sso_contact_initials);
            nameView = itemView.findViewById(R.id.sso_account_name);
            extensionView = itemView.findViewById(R.id.sso_extension);
            selectBox = itemView.findViewById(R.id.account_select);
            selectBox.setChecked(selected);
        }
    }
}
