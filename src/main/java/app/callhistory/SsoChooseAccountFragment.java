/*
 * Lists the accounts parsed from the "Subscribers" argument so the user can choose one to log in
 * with. Entry 0 of the "subscribers" array fills a separate header row with name, login, initials
 * and a radio button, and entries from index 1 onward fill a RecyclerView through
 * SsoAccountAdapter, which reports row taps to onSelected. The choice is kept in selectedPosition
 * as an index into the full array and copied into SsoViewModel. Continue resolves that index and
 * passes its "subscriber_login" to LoginActivity. onPause empties the list and onResume rebuilds
 * it from the JSON the view model holds.
 */
package app.callhistory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.calls.UserSession;
import app.contacts.ActionListener;
import app.contacts.SsoAccountAdapter;

import viewmodel.SsoViewModel;

import logging.Logger;

import com.lanralin.snapmobileandroid.login.LoginActivity;
import com.redcloud.mobile.R;

import java.util.ArrayList;

import json.JsonResponse;

/**
 * Implements ActionListener so the adapter can report row taps to onSelected and onDismissed.
 */
public class SsoChooseAccountFragment extends Fragment implements ActionListener {

    /**
     * Holds every array entry except the primary one, from index 1 onward, and is the list handed
     * to SsoAccountAdapter when it is created.
     */
    private ArrayList<JsonResponse> subscriberList = new ArrayList<>();
    private JsonResponse primarySubscriber;
    private SsoAccountAdapter adapter;
    private RecyclerView recyclerView;
    private boolean isGoogle = false;
    /**
     * Index into the full "subscribers" array, so 0 means the header account and list row 2 means
     * array entry 3.
     */
    private int selectedPosition = 0;
    /**
     * Starts true, so the header account is checked and chosen when the user presses Continue
     * without tapping anything.
     */
    private boolean lastAccountSelected = true;
    private String token;
    private SsoViewModel viewModel;
    /**
     * Parsed "Subscribers" argument, expected to hold an array under the key "subscribers".
     */
    private JsonResponse subscribers;

    private ProgressBar progressBar;
    private ImageView splashImage;
    private RelativeLayout loginLayout;

    private TextView initialsView, accountNameView, extensionView;
    private RadioButton lastAccountSelect;

    /*
        Called when an account in the list is selected
     */
    @Override
    public void onSelected(int pos) {
        // Example: a tap on row 0 gives selectedPosition 1, and subscriberAt(1) returns the same
        // entry that bindSubscribers added at row 0.
        selectedPosition = pos + 1; // the first subscriber is shown separately and was not added to the subscriber list
        Logger.debug("Position", selectedPosition + "");

        Logger.debug("Subscriber at index " + selectedPosition, subscriberList.get(pos).toString());

        // uncheck every other account in the list
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (i != pos) { // uncheck all except for what was clicked
                // findViewHolderForAdapterPosition returns null for rows that are not laid out, so
                // only rows currently on screen are unchecked here.
                SsoAccountAdapter.AccountViewHolder vh = (SsoAccountAdapter.AccountViewHolder) recyclerView.findViewHolderForAdapterPosition(i);

                if (vh != null) {
                    vh.selected = false;
                    RadioButton ac = vh.itemView.findViewById(R.id.account_select);
                    ac.setChecked(false);
                }
            }
        }

        // store selected position
        if (viewModel != null) {
            // Stored so that onResume can read the choice back after a pause.
            viewModel.setSelectedPosition(selectedPosition);
        }
    }

    /**
     * Needs subscribers parsed and the header views found first, which onCreateView does before
     * calling it. An exception at any step, such as a missing "name" key, is printed and skips the
     * remaining steps, so the list can stay empty.
     */
    private void bindSubscribers() {
        // get first subscriber from list
        primarySubscriber = null;
        try {
            primarySubscriber = subscriberAt(0);

            accountNameView.setText(primarySubscriber.getString("name"));
            extensionView.setText(primarySubscriber.getString("subscriber_login"));

            /*
               Initials of the user to build picture
             */
            String fullName = primarySubscriber.getString("name");
            // Splits at the first space only. "Ada Lovelace King" gives first "Ada" and last
            // "Lovelace King", so the initials are "AL", or "LA" when the reverse-order setting is
            // on. "Ada" gives "A", and " Ada" gives an empty first part and last "Ada", so also
            // "A".
            int space = fullName.indexOf(" ");
            String first = space >= 0 ? fullName.substring(0, space) : fullName;
            String last = space >= 0 ? fullName.substring(space + 1) : "";
            String initials = "";
            if (UserSession.getBooleanConfig("MOBILE_REVERSE_NAME_DISPLAY_ORDER", false)) {
               if (!"".equals(last)) {
                   initials = initials + last.substring(0,1);
               }

               if (!"".equals(first)) {
                   initials = initials + first.substring(0,1);
               }
            } else {
                if (!"".equals(first)) {
                    initials = initials + first.substring(0, 1);
                }

                if (!"".equals(last)) {
                    initials = initials + last.substring(0, 1);
                }
            }
            initialsView.setText(initials);

            if (subscribers != null) {
                // Starts at 1 to skip the header account. It appends without clearing, so the list
                // must be empty before the call.
                for (int i = 1; i < subscribers.getArray("subscribers").length(); i++) {
                    subscriberList.add(subscribers.getArray("subscribers").getObject(i));
                }
            }
            // With one account only the header row remains. INVISIBLE hides the list but keeps its
            // layout space.
            if (subscriberList.size() == 0) {
                recyclerView.setVisibility(View.INVISIBLE);
            }

            // update view model
            if (viewModel != null) {
                viewModel.setPrimarySubscriber(primarySubscriber);
                viewModel.setSubscriberList(subscriberList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from the lookup returns null, for example when subscribers is still null.
     */
    private JsonResponse subscriberAt(int index) {
        try {
            return subscribers.getArray("subscribers").getObject(index);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The selected value must be a valid array index, because a null lookup throws at getString
     * after the splash is already shown. The exception is printed and the splash stays up.
     */
    private void loginSubscriber(int selected) {
        JsonResponse selectedSubscriber = subscriberAt(selected);
        // log in with the selected subscriber
        try {
            loginLayout.setVisibility(View.INVISIBLE);
            // bringToFront makes the splash and the spinner draw above their siblings while the
            // login runs.
            splashImage.bringToFront();
            progressBar.bringToFront();
            splashImage.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);

            String selected_login = selectedSubscriber.getString("subscriber_login");
            ((LoginActivity) getActivity()).loginWithSubscriber(selected_login);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.sso_choose_account_layout, container, false);

        // Expects non-null arguments. isGoogle and token are only passed on to showSsoEnroll.
        isGoogle = getArguments().getBoolean("isGoogle");
        token = getArguments().getString("token");

        // Scoping the view model to this fragment keeps its stored selection across recreation of
        // the fragment's view.
        viewModel = new ViewModelProvider(this).get(SsoViewModel.class);

        recyclerView = v.findViewById(R.id.sso_accounts_rv);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        View lastAccountInflated = v.findViewById(R.id.sso_last_account_layout);

        initialsView = lastAccountInflated.findViewById(R.id.sso_contact_initials);
        extensionView = lastAccountInflated.findViewById(R.id.sso_extension);
        accountNameView = lastAccountInflated.findViewById(R.id.sso_account_name);
        lastAccountSelect = lastAccountInflated.findViewById(R.id.account_select);

        loginLayout = v.findViewById(R.id.login_layout);
        progressBar = v.findViewById(R.id.progressBar);
        splashImage = v.findViewById(R.id.splash_image);

        TextView back = v.findViewById(R.id.sso_back);
        Button connectAccounts = v.findViewById(R.id.sso_continue);
        TextView connectDifferentAccount = v.findViewById(R.id.sso_connect_different_account);

        lastAccountSelect.setChecked(lastAccountSelected);
        lastAccountSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A header tap always selects array entry 0 but toggles the radio, so a second tap
                // leaves it unchecked while selectedPosition stays 0.
                selectedPosition = 0;
                lastAccountSelected = !lastAccountSelected;
                lastAccountSelect.setChecked(lastAccountSelected);

                // if any subscriberList selected, unselect it
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    SsoAccountAdapter.AccountViewHolder vh  = (SsoAccountAdapter.AccountViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                    if (vh != null) {
                        RadioButton accountSelect = vh.itemView.findViewById(R.id.account_select);
                        vh.selected = false;
                        accountSelect.setChecked(false);
                    }
                    if (viewModel != null) {
                        viewModel.setLastAccountSelected(lastAccountSelected); // store last selection
                        viewModel.setSelectedPosition(0); // store zero position, overwriting past position variable
                    }
                }
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).returnToLogin();
            }
        });

        connectAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no tap this is 0, the header account.
                loginSubscriber(selectedPosition);
            }
        });

        connectDifferentAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoginActivity) getActivity()).showSsoEnroll(true, token, isGoogle);
            }
        });

        try {
            // Parsing must come before bindSubscribers, which reads subscribers. If parsing fails,
            // the adapter is never created.
            subscribers = new JsonResponse(getArguments().getString("Subscribers"));
            Logger.debug("SSOChooseSubscriber", "Subscriber list: " + subscribers.toString());
            if (viewModel != null) {
                viewModel.setSubscribers(subscribers);
            }
            bindSubscribers();

            // Created after bindSubscribers has filled subscriberList, so the first layout already
            // shows the rows.
            adapter = new SsoAccountAdapter(subscriberList, this);
            recyclerView.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (subscriberList != null) {
            // Emptied here and rebuilt from the stored JSON in onResume.
            subscriberList.clear();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // check if viewModel has stored variables
        if (viewModel != null) {
            // subscriberList now refers to the list the view model returns, which the steps below
            // clear and refill from index 1 of subscribers.
            subscriberList = viewModel.getSubscriberList();
            lastAccountSelected = viewModel.isLastAccountSelected();
            selectedPosition = viewModel.getSelectedPosition();
            primarySubscriber = viewModel.getPrimarySubscriber();
            subscribers = viewModel.getSubscribers();

            try {
                // Recomputed from the stored JSON, which replaces the primary subscriber value
                // read just above.
                primarySubscriber = subscriberAt(0);
                subscriberList.clear();

                // add all subscriberList except for first one, the primary
                if (subscribers != null) {
                    for (int i = 1; i < subscribers.getArray("subscribers").length(); i++) {
                        subscriberList.add(subscribers.getArray("subscribers").getObject(i));
                    }
                }
                // Hides the list when only the primary account exists, as bindSubscribers does.
                if (subscriberList.size() == 0) {
                    recyclerView.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDismissed() {
        // Unchecks the header account but leaves selectedPosition as it is.
        lastAccountSelect.setChecked(false);
        lastAccountSelected = false;
    }
}
