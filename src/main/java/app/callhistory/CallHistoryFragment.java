/*
 * Shows the user's call history as a paged list split into four tabs: all, missed, incoming and
 * outgoing. Page requests go through CallRecord.getInstance().fetchHistory, setCallHistory hands a
 * list to the view model, and the view model's observer sorts each delivered list into four
 * adapters and switches between the loading, list and empty views. Paging is driven by the list's
 * end-reached callback and guarded by needsLoad, which the observer sets back to true after each
 * delivery. The load state, the selected tab and the refresh bookkeeping are static, so they
 * outlive one fragment instance. The missed-call badge and notifications are driven from a
 * serialized map kept in shared preferences.
 */
package app.callhistory;

import app.auth.CallDataStore;
import app.auth.ContactLookup;
import app.auth.PrefsHelper;
import app.calls.CallRecord;
import app.calls.Contact;
import app.calls.UserSession;
import app.chat.participants.MainTabsFragment;
import app.contacts.CallHistoryAdapter;
import app.data.convert.CoreStateListener;
import app.databinding.CallHistoryBinding;
import viewmodels.CallHistoryViewModel;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import logging.Logger;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.lanralin.snapmobileandroid.utilities.uicomponents.LazyListView;
import com.redcloud.mobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneActivity;

public class CallHistoryFragment extends Fragment implements LazyListView.OnEndReachedListener, CoreStateListener {
	/**
	 * Set to the latest fragment in onCreate, onResume and when it becomes visible, so other code
	 * can reach the current instance statically.
	 */
	public static CallHistoryFragment instance;

	private SwipeRefreshLayout dataRefreshLayout;
	private SwipeRefreshLayout emptyRefreshLayout;
	private LazyListView callHistoryList;
	private View loadingView;
	private TextView emptyText;

	/**
	 * One adapter per tab. All four are rebuilt from each delivered list, and only the one for
	 * selectedTab is attached to the list.
	 */
	public CallHistoryAdapter allAdapter, missedAdapter, incomingAdapter, outgoingAdapter;

	private CallHistoryViewModel viewModel;

	/**
	 * Static, so it survives recreation of the fragment. onCreate moves START to LOADING, and
	 * resetState puts it back to START.
	 */
	private static MainTabsFragment.LoadState state = MainTabsFragment.LoadState.START;
	/**
	 * Cleared when onEndReached requests a page and set again by the history observer, so only one
	 * page request is outstanding at a time.
	 */
	private boolean needsLoad = true;
	private int scrollOffset = 0, scrollTop = 0;

	/**
	 * Index of the visible tab: 0 all, 1 missed, 2 incoming, 3 outgoing. Because it is static,
	 * onCreateView restores the choice in a new instance.
	 */
	public static int selectedTab = 0;
	/**
	 * Set by a swipe refresh and cleared in onRefreshDone. While it is set, the observer leaves
	 * the load state and views untouched, and refreshStateUI keeps the loading view hidden.
	 */
	private static boolean refreshing = false;
	private static int timesUpdated = 0;
	/**
	 * Item count of the all list at the last page request. onRefreshDone compares it with the
	 * current count to tell whether the fetch added rows.
	 */
	private static int lastListSize = 0;

	public static int callHistorySize = 0;
	public static boolean userVisible = false;

	/**
	 * Any index outside 1 to 3 falls through to the all adapter; for example, selectedTab 7 gives
	 * allAdapter.
	 */
	private CallHistoryAdapter currentAdapter() {
		switch (selectedTab) {
			default:
			case 0:
				return allAdapter;
			case 1:
				return missedAdapter;
			case 2:
				return incomingAdapter;
			case 3:
				return outgoingAdapter;
		}
	}

	/**
	 * Sizes the off-screen view cache from device memory: whole gibibytes of total RAM, truncated,
	 * times ten, so 3.8 GiB gives 3 and then 30 items. Any exception, such as having no attached
	 * activity, falls back to 40.
	 */
	private int memoryItemCacheSize() {
		int mem;
		try {
			ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);

			mem = (int) (mi.totalMem / Math.pow(1024, 3));
			mem *= 10;
		} catch (Exception e) {
			mem = 40;
			e.printStackTrace();
		}

		return mem;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);

		instance = this;
		CallRecord.setFragment(this);

		// Only the first creation after START or resetState shows the loading view. A later
		// instance keeps whatever static state is already set, such as DATA.
		if(state == MainTabsFragment.LoadState.START){
			updateState(MainTabsFragment.LoadState.LOADING);
		}

		// Creates the adapters here, before onCreateView attaches one of them to the list.
		setupViewModel();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main_tabs_menu, menu);
		MainTabsFragment.optionsMenu = menu;

		MenuItem searchItem = menu.findItem(R.id.action_bar_search);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = null;
		if (searchItem != null) {
			// The search item and its view are hidden, yet the query listener below is still
			// wired.
			searchItem.setVisible(false);
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		}

		if (searchView != null) {
			searchView.setVisibility(View.GONE);
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String newText) {
					// Filters all four adapters, so the same query stays applied when the tab
					// changes.
					allAdapter.getFilter().filter(newText);
					missedAdapter.getFilter().filter(newText);
					incomingAdapter.getFilter().filter(newText);
					outgoingAdapter.getFilter().filter(newText);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					Logger.info("CallHistoryFragment", "onQueryTextSubmit" + query);
					return true;
				}
			});
		}

		MenuItem addContact = menu.findItem(R.id.action_bar_add_contact);
		if (addContact != null) {
			addContact.setVisible(false);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_call_history, container, false);

		dataRefreshLayout = view.findViewById(R.id.call_history_data_parent_view);
		emptyRefreshLayout = view.findViewById(R.id.call_history_empty_parent_view);
		callHistoryList = view.findViewById(R.id.call_history_data_view);
		callHistoryList.setLayoutManager(new LinearLayoutManager(getContext()));
		callHistoryList.setHasFixedSize(true);
		callHistoryList.setItemViewCacheSize(memoryItemCacheSize());
		callHistoryList.setFragmentType(0);

		loadingView = view.findViewById(R.id.call_history_loading_view);
		emptyText = view.findViewById(R.id.call_history_empty_text);

		// The list and the empty view each have their own swipe layout, so pull-to-refresh works
		// with or without rows. Both refetch from the first page.
		dataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				resetCallHistory();
				refreshing = true;
			}
		});

		emptyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				resetCallHistory();
				refreshing = true;
			}
		});

		// Posted to the list's queue so the first page request runs after this method returns and
		// the view is attached.
		if(callHistoryList != null) callHistoryList.post(new Runnable() {
			@Override
			public void run() {
				callHistoryList.loadNextPage();
			}
		});

		callHistoryList.setListener(this);

		// Attaches the adapter of the remembered tab and sets its empty-state text.
		selectTab(selectedTab);

		return view;
	}

	private void setupViewModel(){
		Logger.debug("CallHistoryFragment", "setViewModel");

		allAdapter = new CallHistoryAdapter(new ArrayList<>(), this);
		missedAdapter = new CallHistoryAdapter(new ArrayList<>(), this);
		incomingAdapter = new CallHistoryAdapter(new ArrayList<>(), this);
		outgoingAdapter = new CallHistoryAdapter(new ArrayList<>(), this);

		viewModel = new ViewModelProvider(this).get(CallHistoryViewModel.class);

		// The observer is bound to the fragment's lifecycle, so deliveries stop once the fragment
		// is destroyed.
		viewModel.getCallHistory().observe(this, new Observer<List<CallRecord>>() {
			@Override
			public void onChanged(List<CallRecord> callRecords) {
				Logger.debug("CallHistoryFragment", "Call history size: " + callRecords.size());

				// Example with start times A 10:00, B 11:00, C 09:00, in that order: A is not
				// after itself and is appended, B is later and goes to the front, and C is
				// appended, giving B, A, C. Type 2 goes to missed and is also appended to
				// incoming, type 0 goes to incoming, and types 1 and 3 go to outgoing. contains()
				// keeps a record from entering the same list twice.
				ArrayList<CallRecord> all = new ArrayList<>();
				ArrayList<CallRecord> missed = new ArrayList<>();
				ArrayList<CallRecord> incoming = new ArrayList<>();
				ArrayList<CallRecord> outgoing = new ArrayList<>();

				// Each record's timestamp is compared with that of the first record. Records that
				// are later go to the front and the rest are appended. If parsing fails,
				// isAscending() decides the position in "all", and the filtered lists get the record
				// appended.
				for (CallRecord dr : callRecords) {
					try {
						// Records newer than the first one are put at the front of the lists
						if (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dr.getTimeStart()).after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(callRecords.get(0).getTimeStart()))) {
							if (!all.contains(dr)) all.add(0, dr);

							if (dr.getCallType() == 2 && !missed.contains(dr)) {
								missed.add(0, dr);
								if (!incoming.contains(dr)) incoming.add(dr);
							}

							if (dr.getCallType() == 0 && !incoming.contains(dr)) {
								incoming.add(0, dr);
							}

							if (dr.getCallType() == 3 && !outgoing.contains(dr)) {
								outgoing.add(0, dr);
							} else if (dr.getCallType() == 1) {
								if (!outgoing.contains(dr)) outgoing.add(0, dr);
							}
						} else {
							if (!all.contains(dr)) all.add(dr);

							if (dr.getCallType() == 2 && !missed.contains(dr)) {
								missed.add(dr);
								if (!incoming.contains(dr)) incoming.add(dr);
							}

							if (dr.getCallType() == 0 && !incoming.contains(dr)) {
								incoming.add(dr);
							}

							if (dr.getCallType() == 3 && !outgoing.contains(dr)) {
								outgoing.add(dr);
							} else if (dr.getCallType() == 1) {
								if (!outgoing.contains(dr)) outgoing.add(dr);
							}
						}
					} catch (Exception e) {
						if (!all.contains(dr)) {
							if (dr.isAscending()) {
								all.add(0, dr);
							} else {
								all.add(all.size(), dr);
							}
						}

						if (dr.getCallType() == 2 && !missed.contains(dr)) {
							missed.add(dr);
							if (!incoming.contains(dr)) incoming.add(dr);
						}

						if (dr.getCallType() == 0 && !incoming.contains(dr)) {
							incoming.add(dr);
						}

						if (dr.getCallType() == 3 && !outgoing.contains(dr)) {
							outgoing.add(dr);
						} else if (dr.getCallType() == 1) {
							if (!outgoing.contains(dr)) outgoing.add(dr);
						}
					}
				}


				allAdapter.setData(all);
				missedAdapter.setData(missed);
				outgoingAdapter.setData(outgoing);
				incomingAdapter.setData(incoming);

				// During a swipe refresh the views are left as they are; onRefreshDone clears the
				// flag and reloads.
				if(!refreshing) {
					callHistoryList.resetLoading();
					updateState(MainTabsFragment.LoadState.DATA);
					refreshStateUI();
				}

				// Re-arms paging so the next end-reached callback may request another page.
				needsLoad = true;
			}
		});
	}

	@Override
	public void onDetach() {
		// Clears the history held by the view model when the fragment leaves its activity.
		if(viewModel != null) viewModel.clearHistory();
		super.onDetach();
	}

	@Override
	public void onEndReached() {
		Logger.debug("CallHistoryFragment", "loadData called, timesUpdated: " + timesUpdated);
		// Snapshot taken before the request, for onRefreshDone to compare against.
		lastListSize = allAdapter != null ? allAdapter.getItemCount() : 0;

		// No page is requested while one is pending or once CallRecord.isWithinTwoYears() returns
		// false.
		if (needsLoad && CallRecord.isWithinTwoYears()) {
			if(callHistoryList != null) callHistoryList.post(new Runnable() {
				@Override
				public void run() {
					callHistoryList.loadNextPage();
				}
			});

			needsLoad = false;
			CallRecord.getInstance().fetchHistory("0");
		}
	}

	public void setCallHistory(ArrayList<CallRecord> callHistory) {
		if(viewModel != null){
			viewModel.setCallHistory(callHistory);
			// The size is kept statically for other code. Nothing happens before setupViewModel
			// has run in onCreate.
			callHistorySize = callHistory.size();
		}
	}

	public void clearCallHistory() {
		if(viewModel != null) viewModel.clearHistory();
	}

	/**
	 * Compares each row of the all list with the contact's cell, home, work and extension numbers.
	 * Every matching row gets the contact and its display name. The other three adapters are not
	 * touched.
	 */
	public void onContactUpdated(Contact contact) {
		if (contact == null) return;

		ArrayList<CallRecord> records = allAdapter.getCalls();
		for (int i = 0; i < records.size(); i++) {
			CallRecord record = records.get(i);
			if (record != null && (contact.getCellPhone() != null && contact.getCellPhone().equals(record.number) ||
				contact.getHomeNumber() != null && contact.getHomeNumber().equals(record.number) ||
				contact.getWorkNumber() != null && contact.getWorkNumber().equals(record.number) ||
				contact.getExtension() != null && contact.getExtension().equals(record.number))) {

				record.displayName = contact.getDisplayName();
				record.contact = contact;
				records.set(i, record);
				Logger.debug("CallHistoryFragment", "addContactToCallHistory: CallHistory added: " + record.displayName + "in position: " + i);
			}
		}

		allAdapter.setData(records);
		if(callHistoryList != null) {
			callHistoryList.resetLoading();
		}
	}

	public void refreshList(){
		try {
			if (callHistoryList != null) {
				callHistoryList.resetLoading();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Looks up the contact of each row of the selected list again and rebinds the row
	public void refreshContacts(boolean refresh) {
		// Only rows that currently have a view holder are rebound;
		// findViewHolderForAdapterPosition returns null for rows off screen, and those are
		// skipped.
		int itemCount;
		switch (selectedTab) {
			case 0:
				itemCount = allAdapter != null ? allAdapter.getItemCount() : 0;
				break;
			case 1:
				itemCount = missedAdapter != null ? missedAdapter.getItemCount() : 0;
				break;
			case 2:
				itemCount = incomingAdapter != null ? incomingAdapter.getItemCount() : 0;
				break;
			case 3:
				itemCount = outgoingAdapter != null ? outgoingAdapter.getItemCount() : 0;
				break;
			default:
				itemCount = 0;
				break;
		}

		for (int i = 0; i < itemCount; i++) {
			try {
				CallHistoryAdapter.CallHistoryViewHolder holder = (CallHistoryAdapter.CallHistoryViewHolder) callHistoryList.findViewHolderForAdapterPosition(i);
				if (holder != null) {
					CallHistoryBinding binding = holder.binding;
					if (binding != null) {
						CallRecord record = binding.getRecord();
						record.contact = ContactLookup.findContact(record.number);
						holder.bind(record);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Ends a swipe refresh: stops both refresh spinners, clears refreshing and timesUpdated, and
	 * asks the list to reload its data.
	 */
	public void onRefreshDone() {
		if (callHistoryList != null) callHistoryList.resetLoading();

		int currentSize = allAdapter != null ? allAdapter.getItemCount() : 0;

		// A non-empty list whose size did not change since the last page request gets a
		// smoothScrollBy(-120, 0) nudge. So does an empty list further down. Both happen only when
		// scrollOffset is 0.
		if (lastListSize == currentSize && currentSize != 0) {
			if (callHistoryList != null) {
				if (scrollOffset == 0) {
					callHistoryList.smoothScrollBy(-120, 0);
				}
			}
		}

		refreshing = false;
		if (dataRefreshLayout != null) dataRefreshLayout.setRefreshing(false);

		Logger.info("CallHistoryFragment", "Times updated: " + timesUpdated + " currentSize: " + currentSize);

		timesUpdated = 0;
		refreshing = false;
		if (emptyRefreshLayout != null) emptyRefreshLayout.setRefreshing(false);

		if (currentSize == 0 && scrollOffset == 0) {
			try {
				callHistoryList.smoothScrollBy(-120, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (callHistoryList != null) callHistoryList.post(new Runnable() {
			@Override
			public void run() {
				callHistoryList.reloadData();
			}
		});
	}

	@Override
	public void onStateChanged(CallRecord record) {
		if (record != null) {
			String number = record.number;
			Logger.debug("CallHistoryFragment", "Number dialed: " + number);
			((LinphoneActivity) getActivity()).startCall(number, number);
		}
	}

	/**
	 * Each resume refetches from the first page and clears missed-call notifications and their
	 * badge. It then recomputes the badge from preferences.
	 */
	@Override
	public void onResume() {
		super.onResume();

		setupSpinner();
		instance = this;
		this.onVisible();
		clearMissedCallNotifications();
		userVisible = false;
		updateMissedCallBadge(this.getContext());
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Repeats onResume's steps when a pager reports visibility through this hint, except that
		// the badge is not recomputed.
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			setupSpinner();
			instance = this;
			onVisible();
			clearMissedCallNotifications();
			userVisible = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		View currentFirstVisibleItem = callHistoryList.getChildAt(0);
		// Pixel offset of the first visible row from the list's top padding, or 0 when the list
		// has no children.
		scrollTop = (currentFirstVisibleItem == null) ? 0 : (currentFirstVisibleItem.getTop() - callHistoryList.getPaddingTop());

		if (callHistoryList != null) callHistoryList.post(new Runnable() {
			@Override
			public void run() {
				callHistoryList.reloadData();
			}
		});
	}

	/**
	 * Resets the paging counters and CallRecord's state, then requests the first page.
	 * resetCallHistory does the same steps.
	 */
	public void onVisible(){
		Logger.debug("CallHistoryFragment", "I'm Visible! Detected CallHistory selected.");

		timesUpdated = 0;
		lastListSize = 0;

		CallRecord.resetState();
		CallRecord.getInstance().fetchHistory("0");
	}

	public void showCallHistoryDetails(Bundle bundle) {
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().showCallHistoryDetails(bundle);
		}
	}

	public void resetCallHistory(){
		Logger.debug("CallHistoryFragment", "resetCallHistory");
		timesUpdated = 0;
		lastListSize = 0;

		CallRecord.resetState();
		CallRecord.getInstance().fetchHistory("0");
	}

	/**
	 * Cancels one notification per address in the stored map, using the address's hashCode as the
	 * notification id. It then zeroes the call tab's badge and clears the stored map. The call tab
	 * index is 3 when chat is enabled and 2 otherwise. Returns early when no map is stored.
	 */
	private void clearMissedCallNotifications()
	{
		if (getActivity() != null) {
			SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
			String missedCallNotificationMap = PrefsHelper.getStringSafe(settings, "missed_call_notifications", null);

			if (missedCallNotificationMap == null) {
				return;
			}

			Logger.debug("Serialized notification map", missedCallNotificationMap);
			Map<String, ArrayList<Integer>> missedCallNotifications = CallDataStore.parseNotificationBundle(missedCallNotificationMap);

			NotificationManager mNotificationManager;
			mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			for(String address : missedCallNotifications.keySet()) {
				mNotificationManager.cancel(address.hashCode());
			}

			MainTabsFragment.setTabBadge(UserSession.isChatEnabled() ? 3 : 2, 0);

			settings.edit().putString("missed_call_notifications", null).apply();
		}
	}

	/**
	 * Sums the id lists across all addresses; {a: [1, 2], b: [3]} gives 3. The badge is set only
	 * when the total is above 0, so a zero total leaves the current badge as it is.
	 */
	public static void updateMissedCallBadge(Context context) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
			String missedCallNotificationMap = PrefsHelper.getStringSafe(settings, "missed_call_notifications", null);

			if (missedCallNotificationMap != null) {
				Logger.debug("Serialized notification map", missedCallNotificationMap);
				Map<String, ArrayList<Integer>> missedCallNotifications = CallDataStore.parseNotificationBundle(missedCallNotificationMap);

				int totalMissed = 0;
				if (missedCallNotifications != null) {
					for (String address : missedCallNotifications.keySet()) {
						if (missedCallNotifications.get(address) != null) {
							totalMissed += missedCallNotifications.get(address).size();
						}
					}
				}

				if (totalMissed > 0) {
					MainTabsFragment.setTabBadge(UserSession.isChatEnabled() ? 3 : 2, totalMissed);
				}
			}
		}
	}

	/**
	 * Any failure finding or showing the activity's spinner, for example with no attached
	 * activity, returns early and leaves the spinner unwired.
	 */
	private void setupSpinner(){
		CustomSpinner spinner;

		try{
			spinner = getActivity().findViewById(R.id.nav_spinner);
			((LinphoneActivity) getActivity()).showNavigationSpinner();
		}catch(Exception e){
			return;
		}

		spinner.setListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				selectTab(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});


		// Restores the remembered tab in the spinner when it is not the first one.
		if(selectedTab != 0) spinner.setSelection(selectedTab);
	}

	/**
	 * Attaches the adapter and empty-state text for the tab. A position outside 0 to 3 still
	 * becomes selectedTab but leaves the current adapter attached.
	 */
	private void selectTab(int position){
		boolean tabChanged = CallHistoryFragment.selectedTab != position;

		CallHistoryFragment.selectedTab = position;

		switch (position){
			case 0:
				callHistoryList.setAdapter(allAdapter);
				emptyText.setText(R.string.no_call_history_all_message);

				break;
			case 1:
				callHistoryList.setAdapter(missedAdapter);
				emptyText.setText(R.string.no_call_history_missed_message);

				break;
			case 2:
				callHistoryList.setAdapter(incomingAdapter);
				emptyText.setText(R.string.no_call_history_incoming_message);

				break;
			case 3:
				callHistoryList.setAdapter(outgoingAdapter);
				emptyText.setText(R.string.no_call_history_outgoing_message);

				break;
		}

		if(!tabChanged) updateEmptyView();
	}

	private void updateEmptyView(){
	}

	/**
	 * Does nothing until onCreateView has found the views, so calls from onCreate only record the
	 * state. LOADING hides the list and the empty view. DATA shows one or the other by the current
	 * tab's count; for example, no missed calls on tab 1 shows the empty view even when other tabs
	 * have rows.
	 */
	private void refreshStateUI(){
		if(callHistoryList != null && emptyRefreshLayout != null && loadingView != null){
			switch (state){
				case START:
				case LOADING:
					dataRefreshLayout.setVisibility(View.GONE);
					emptyRefreshLayout.setVisibility(View.GONE);
					callHistoryList.setVisibility(View.GONE);

					if(!refreshing) loadingView.setVisibility(View.VISIBLE);

					Logger.debug("CallHistoryFragment", "refreshStateUI: Setting loading view");
					break;
				case DATA:
					loadingView.setVisibility(View.GONE);

					if(currentAdapter().getItemCount() > 0) {
						dataRefreshLayout.setVisibility(View.VISIBLE);
						callHistoryList.setVisibility(View.VISIBLE);
						emptyRefreshLayout.setVisibility(View.GONE);
					}else{
						dataRefreshLayout.setVisibility(View.GONE);
						callHistoryList.setVisibility(View.GONE);
						emptyRefreshLayout.setVisibility(View.VISIBLE);

						Logger.debug("CallHistoryFragment", "refreshStateUI: Setting empty view");
					}

					break;
				default:
					break;
			}
		}
	}

	/**
	 * Redraws only when the state changes. The observer calls refreshStateUI itself after setting
	 * DATA, so repeated deliveries still update the views.
	 */
	private void updateState(MainTabsFragment.LoadState newState){
		Logger.debug("CallHistoryFragment", "UpdateState: " + newState);

        if(state != newState) {
			state = newState;
			refreshStateUI();
		}
	}

	/**
	 * Makes the next onCreate show the loading view again.
	 */
	public static void resetState() {
		state = MainTabsFragment.LoadState.START;
	}

	public String getTitle(){
		return getString(R.string.voicemail);
	}
}
