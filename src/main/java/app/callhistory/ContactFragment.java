/*
 * Shows one of several contact lists in a RecyclerView, chosen by the activity's navigation
 * spinner. The numbering of those lists depends on UserSession.instance.chatSupported. Observers
 * on an activity-scoped ContactViewModel keep the fragment's list fields current, and each change
 * is pushed to a ContactAdapter2 only when the matching tab is selected. Load progress lives in
 * the static currentState; updateVisibility maps it to the loading view, the empty view or the
 * data list. Device contacts are read from ContactsContract on LinphoneActivity.executor, stored
 * in LocalContact's static collections and the view model. Server contacts arrive through
 * ServerContact and onContactsFetched. onCreate must run setupViewModel before onCreateView,
 * because that is where the adapter is built.
 */
package app.callhistory;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import logging.Logger;

import com.lanralin.snapmobileandroid.utilities.uicomponents.CustomSpinner;
import com.redcloud.mobile.R;

import viewmodel.ContactViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.linphone.LinphoneActivity;

import app.auth.CallDataStore;
import app.auth.PrefsHelper;
import app.calls.Contact;
import app.calls.LocalContact;
import app.calls.ResidentialChecker;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.chat.participants.MainTabsFragment;
import app.contacts.ContactAdapter2;
import app.data.convert.AppViewModelFactory;
import app.data.convert.ContactComparator;
import app.data.convert.CoreListener;

/**
 * Displays the contacts of the type selected in the navigation spinner.
 */

public class ContactFragment extends Fragment implements AdapterView.OnItemClickListener, CoreListener {
	/**
	 * Index of the selected spinner tab. With chat support, 0 is residential, 1 is phone and 2 is
	 * saved. Without it, 0 is all, 1 is saved, 2 is server, 3 is shared and 4 is phone. It is
	 * static, so the static observer setSelectedType can write it. setupViewModel resets it to 0.
	 */
	public static int selectedType;
	private ContactViewModel viewModel;
	private AppViewModelFactory viewModelFactory;
	private SharedPreferences prefs;
	/**
	 * dataRefreshLayout wraps the contact list and emptyRefreshLayout wraps the empty message.
	 * Each offers pull-to-refresh, and the visibility helpers show exactly one of them in the
	 * empty and data states.
	 */
	public SwipeRefreshLayout dataRefreshLayout, emptyRefreshLayout;
	public RecyclerView dataRecyclerView;
	private View loadingView, emptyView;
	private TextView emptyText;
	private Button emptyButton;
	private MenuItem addContactItem, sortMenuItem;
	private CustomSpinner typeSpinner;
	/**
	 * Set while a swipe refresh or requestRefresh is in progress, so updateVisibility keeps the
	 * full-screen loading view hidden behind the swipe spinner. onContactsFetched clears it.
	 */
	private static boolean refreshing = false;
	/**
	 * Static, so it outlives a re-created fragment. START makes onResume, setUserVisibleHint and
	 * onFragmentVisible start the first load. onDestroy and resetState put it back to START.
	 */
	private static MainTabsFragment.LoadState currentState;
	/**
	 * Maps a tab index to the first visible adapter position. A tab with no entry scrolls to 0.
	 * The scroll observer replaces the whole map with the view model's value.
	 */
	private static Map<Integer, Integer> scrollPositions = new HashMap<>();
	/**
	 * remoteTabEnabled is false only while the phone tab is selected. It switches the empty text,
	 * the empty button and swipe refresh on the data list, and the data-or-empty choice in
	 * updateVisibility. visible follows onResume, onPause and setUserVisibleHint.
	 */
	public static boolean remoteTabEnabled = true, visible = false;
	/**
	 * The fragment that most recently ran onCreate, onCreateView, onResume or became visible.
	 * getInstance returns it.
	 */
	private static ContactFragment instance = null;
	private ContactAdapter2 contactAdapter;
	private String screenName = "";
	/**
	 * Per-tab lists. The observers replace these fields whenever the view model publishes, and
	 * callers hand the adapter copies of them, not the fields themselves.
	 */
	public ArrayList<Contact> serverContacts = new ArrayList<>();
	public ArrayList<Contact> savedContacts = new ArrayList<>();
	public ArrayList<Contact> sharedContacts = new ArrayList<>();
	public ArrayList<Contact> allContacts = new ArrayList<>();
	public ArrayList<Contact> phoneContacts = new ArrayList<>();
	public ArrayList<Contact> residentialContacts = new ArrayList<>();
	/**
	 * Stops retrievePhoneContacts from starting a second device query. Only startLoading resets
	 * it.
	 */
	private boolean phoneContactsLoaded = false;
	/**
	 * Each sort flag chooses the arrow drawn in its menu title and the ascending argument passed
	 * to the adapter. filterCleared is true while the search query is empty.
	 */
	private boolean sortOnline = true, sortFirstName = true, sortLastName = true, sortExtension = true, filterCleared = true;
	static {
		currentState = MainTabsFragment.LoadState.START;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		screenName = "Server";
		prefs = getActivity().getSharedPreferences(getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE);
		viewModelFactory = new AppViewModelFactory(getActivity().getApplication());
		setupViewModel();
		instance = this;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_contact, container, false);
		// The spinner belongs to the activity layout, not to this fragment's view, so it is looked
		// up through getActivity().
		typeSpinner = getActivity().findViewById(R.id.nav_spinner);
		typeSpinner.setSelection(selectedType);
		loadingView = view.findViewById(R.id.contact_loading_view);
		dataRefreshLayout = view.findViewById(R.id.contact_data_parent_view);
		emptyRefreshLayout = view.findViewById(R.id.contact_empty_parent_view);
		dataRecyclerView = view.findViewById(R.id.contact_data_view);
		dataRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		dataRecyclerView.setHasFixedSize(true);
		dataRecyclerView.setAdapter(contactAdapter);
		// On every scroll state change, records the first visible row for the current tab and
		// pushes the whole map to the view model, so updateScrollPosition can restore it after the
		// view is rebuilt.
		dataRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);

				// Get the current first visible item position
				LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
				if (layoutManager != null) {
					int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
					scrollPositions.put(selectedType, firstVisibleItemPosition);
					if(viewModel != null) {
						viewModel.saveScrollPositions(scrollPositions);
					}
				}
			}
		});
		updateScrollPosition();
		emptyView = view.findViewById(R.id.contact_empty_view);
		emptyText = view.findViewById(R.id.contact_empty_text);
		// Without READ_CONTACTS, the call just below replaces this text with a clickable link to
		// the app settings.
		emptyText.setText(remoteTabEnabled ? R.string.no_contacts_server_message : R.string.no_contacts_phone_message);
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			showContactsPermissionLink();
		}
		emptyButton = view.findViewById(R.id.contact_empty_button);
		// The add-contact button on the empty view is only offered on remote tabs.
		emptyButton.setVisibility(remoteTabEnabled ? View.VISIBLE : View.INVISIBLE);
		emptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LinphoneActivity) getActivity()).addContact(null);
			}
		});
		// refreshing is set before reloadContacts. That way setState(LOADING) keeps the swipe
		// spinner instead of swapping in the loading view. Device contacts are then re-read when
		// permitted and cleared otherwise. retrievePhoneContacts does nothing if
		// phoneContactsLoaded is already set.
		dataRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshing = true;
				reloadContacts();
				if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
					retrievePhoneContacts();
				}
				else {
					removePhoneContacts();
				}
			}
		});
		// Pull-to-refresh on the data list is off for the phone tab. The empty view keeps it
		// below.
		dataRefreshLayout.setEnabled(remoteTabEnabled);
		emptyRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshing = true;
				reloadContacts();
				if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
					retrievePhoneContacts();
				}
				else {
					removePhoneContacts();
				}
			}
		});
		emptyRefreshLayout.setEnabled(true);
		instance = this;
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			remoteTabEnabled = true;
			currentState = MainTabsFragment.LoadState.START;
		} catch(NullPointerException ex) {
			ex.printStackTrace();
		}

		if(viewModel != null) {
			viewModel.saveScrollPositions(new HashMap<Integer, Integer>());
		}
	}

	/**
	 * callback to open the details of the clicked contact
	 * @param parent is the listview which contains all the contacts
	 * @param view is the clicked contact
	 * @param position from the contact
	 * @param id from the contact
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle extras = new Bundle();
		Contact c = (Contact) parent.getAdapter().getItem(position);
		boolean isPhoneContact = c instanceof LocalContact;
		extras.putBoolean("FromCallHistory", false);
		extras.putBoolean("is_phone_contact", isPhoneContact);
		extras.putSerializable("contact", (Serializable) c);
		((LinphoneActivity)getActivity()).showContactDetails(extras);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_bar_add_contact) {
			((LinphoneActivity)getActivity()).addContact(null);
			return true;
		} else if (item.getItemId() == R.id.sort_online) {
			sortOnline = !sortOnline;
			refreshSortMenu();
			final MenuItem sortItem = MainTabsFragment.optionsMenu.findItem(R.id.action_bar_sort);
			// Redraws only this item's arrow from its new flag. refreshSortMenu has already reset
			// all four.
			setSortItemTitle(sortOnline, "    " + getResources().getText(R.string.online), sortItem, R.id.sort_online, true);
			if (selectedType == 2) {
				contactAdapter.setSortMode(0);
				contactAdapter.setSortAscending(sortOnline);
				updateContactList(filteredContacts(), true);
			}
		} else if (item.getItemId() == R.id.sort_first_name) {
			sortFirstName = !sortFirstName;
			sortLastName = true;
			refreshSortMenu();
			final MenuItem sortItem = MainTabsFragment.optionsMenu.findItem(R.id.action_bar_sort);
			setSortItemTitle(sortFirstName, "    " + getResources().getText(R.string.first_name_sort), sortItem, R.id.sort_first_name, true);
			contactAdapter.setSortMode(2);
			contactAdapter.setSortAscending(sortFirstName);
			updateContactList(filteredContacts(), true);
		} else if (item.getItemId() == R.id.sort_last_name) {
			sortLastName = !sortLastName;
			sortFirstName = true;
			refreshSortMenu();
			final MenuItem sortItem = MainTabsFragment.optionsMenu.findItem(R.id.action_bar_sort);
			setSortItemTitle(sortLastName, "    " + getResources().getText(R.string.last_name_sort), sortItem, R.id.sort_last_name, true);
			contactAdapter.setSortMode(3);
			contactAdapter.setSortAscending(sortLastName);
			updateContactList(filteredContacts(), true);
		} else if (item.getItemId() == R.id.sort_extension) {
			sortExtension = !sortExtension;
			refreshSortMenu();
			final MenuItem sortItem = MainTabsFragment.optionsMenu.findItem(R.id.action_bar_sort);
			setSortItemTitle(sortExtension, "    " + getResources().getText(R.string.extension), sortItem, R.id.sort_extension, true);
			if (selectedType == 2) {
				contactAdapter.setSortMode(1);
				contactAdapter.setSortAscending(sortExtension);
				// This branch hands the adapter a copy of serverContacts directly. The other sort
				// branches rebuild the list through filteredContacts.
				updateContactList(new ArrayList<Contact>(serverContacts), true);
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (getActivity() == null) { return; }
		inflater.inflate(R.menu.main_tabs_menu, menu);
		MainTabsFragment.optionsMenu = menu;

		final MenuItem searchItem = menu.findItem(R.id.action_bar_search);
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = null;
		if (searchItem != null) {
			searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		}
		if (searchView != null) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			try {
				View searchPlate = searchView.findViewById(R.id.search_src_text);
				searchPlate.setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
			} catch (Exception e) {
				e.printStackTrace();
			}
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					Logger.info("ContactFragment", "filtering with text: " + query);
					if (!query.equals("")) {
						filterCleared = false;
					}
					if (filterCleared || query.equals("")) {
						filterCleared = true;
						contactAdapter.clearSearch();
						if (UserSession.instance.chatSupported) {
							switch (selectedType) {
								case 0:
									updateContactList(new ArrayList<Contact>(residentialContacts), true);
									break;
								case 2:
									updateContactList(new ArrayList<Contact>(savedContacts), true);
									break;
								case 1:
									updateContactList(new ArrayList<Contact>(phoneContacts), false);
							}
						} else {
							switch (selectedType) {
								case 0:
									updateContactList(new ArrayList<Contact>(allContacts), true);
									break;
								case 1:
									updateContactList(new ArrayList<Contact>(savedContacts), true);
									break;
								case 2:
									updateContactList(new ArrayList<Contact>(serverContacts), true);
									break;
								case 3:
									updateContactList(new ArrayList<Contact>(sharedContacts), true);
									break;
								case 4:
									updateContactList(new ArrayList<Contact>(phoneContacts), false);
							}
						}
					} else {
						contactAdapter.getFilter().filter(query);
					}
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					Logger.info("ContactFragment", "onQueryTextSubmit" + query);
					return true;
				}
			});
		}
		// The add-contact action is shown only on tabs 0 and 1.
		if (selectedType == 1 || selectedType == 0) {
			addContactItem = menu.findItem(R.id.action_bar_add_contact);
			if (addContactItem != null) addContactItem.setVisible(true);
		} else {
			addContactItem = menu.findItem(R.id.action_bar_add_contact);;
			if (addContactItem != null) addContactItem.setVisible(false);
		}
		// initialize the sort menu
		sortMenuItem = menu.findItem(R.id.action_bar_sort);
		sortMenuItem.setVisible(true);
		setSortItemTitle(sortOnline, "    " + getResources().getText(R.string.online), sortMenuItem, R.id.sort_online, false);
		setSortItemTitle(sortFirstName, "    " + getResources().getText(R.string.first_name_sort), sortMenuItem, R.id.sort_first_name, true);
		setSortItemTitle(sortLastName, "    " + getResources().getText(R.string.last_name_sort), sortMenuItem, R.id.sort_last_name, false);
		setSortItemTitle(sortExtension, "    " + getResources().getText(R.string.extension), sortMenuItem, R.id.sort_extension, false);
		hideSortOptions();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (MainTabsFragment.optionsMenu != null) {
			final MenuItem searchItem = MainTabsFragment.optionsMenu.findItem(R.id.action_bar_search);
			if (searchItem != null) {
				MenuItemCompat.collapseActionView(searchItem);
			}
		}
		if(contactAdapter != null) {
			contactAdapter.clearSearch();
		}
		visible = false;
	}

	@Override
	public void onResume() {
		Logger.debug("ContactFragment", "onResume");
		super.onResume();
		if(viewModel != null && typeSpinner != null) {
			Logger.debug("ContactFragment", "Contact type selected: " + selectedType);
			typeSpinner.setSelection(selectedType);
		}
		instance = this;
		visible = true;
		updateVisibility();
		if(currentState == MainTabsFragment.LoadState.START && getActivity() != null) {
			onFragmentVisible();
		}
		setupSpinner();
		if(contactAdapter != null) {
			contactAdapter.setClickListener(this);
		}
		updateScrollPosition();
		ServerContact.getInstance().loadContacts(getContext(), ResidentialChecker.getInstance().getResidential());
	}

	/**
	 * shows or hides the sort menu according to the fragment visibility
	 * @param isVisibleToUser if true called fragment is currently visible else is hidden
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		visible = isVisibleToUser;

		if (isVisibleToUser) {
			setupSpinner();
			if (sortMenuItem != null) {
				sortMenuItem.setVisible(true);
			}
			if(viewModel != null && typeSpinner != null) {
				Logger.debug("ContactFragment", "Contact type selected: " + selectedType);
				typeSpinner.setSelection(selectedType);
			}
			instance = this;
			if(currentState == MainTabsFragment.LoadState.START && getActivity() != null) {
				onFragmentVisible();
			}
			ServerContact.getInstance().loadContacts(getContext(), ResidentialChecker.getInstance().getResidential());
			if(contactAdapter != null) {
				contactAdapter.setClickListener(this);
			}
			updateScrollPosition();
		} else {
			if (sortMenuItem != null) {
				sortMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * The spinner is posted to the layout's queue so it runs on the UI thread after any pending
	 * layout. Server loading is only requested while attached to a context.
	 */
	public void requestRefresh() {
		dataRefreshLayout.post(this::showRefreshing);
		if (getContext() != null) {
			ServerContact.getInstance().loadContacts(getContext(), ResidentialChecker.getInstance().getResidential());
		}
	}

	/**
	 * Clears phoneContactsLoaded first, so retrievePhoneContacts can query the device again before
	 * the server reload starts.
	 */
	public void startLoading() {
		phoneContactsLoaded = false;
		if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			retrievePhoneContacts();
		}

		reloadContacts();
	}

	/**
	 * Stores the permission state and sets up the spinner. Only from START does it move to LOADING
	 * and start reading device contacts. It then clears them on the executor if permission is
	 * missing and redraws on the UI thread. DATA is reached later, through onContactsFetched or
	 * onPhoneContactsChanged.
	 */
	public void onFragmentVisible() {
		Logger.debug("ContactFragment", "fragmentVisible.");
		if (getActivity() == null) { return; }
		savePermissionState();
		setupSpinner();
		if (currentState == MainTabsFragment.LoadState.START) {
			setState(MainTabsFragment.LoadState.LOADING);
			if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
				retrievePhoneContacts();
			}
			LinphoneActivity.executor.submit(new Runnable() {
				@Override
				public void run() {
					if (getActivity() == null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_DENIED) {
						removePhoneContacts();
					}
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateVisibility();
						}
					});
				}
			});
		}
		if (viewModel != null && typeSpinner != null) {
			typeSpinner.setSelection(selectedType);
			Logger.debug("ContactFragment selection", "" + selectedType);
		}
		updateScrollPosition();
	}

	/**
	 * Draws an arrow over the first character of title, which is a space because every caller
	 * prefixes four. With emptyImage false, the plain down arrow is drawn whatever sortBasis is.
	 * With true, it is the up arrow for sortBasis true and the black down arrow for false.
	 */
	private void setSortItemTitle(boolean sortBasis, String title, MenuItem sortItem, int submenuID, boolean emptyImage) {
		if (!emptyImage) {
			SpannableString s = new SpannableString(title);
			s.setSpan(new ImageSpan(getContext(), R.drawable.baseline_arrow_drop_down_24), 0, 1, 0);
			sortItem.getSubMenu().findItem(submenuID).setTitle(s);
			return;
		}

		SpannableString s = new SpannableString(title);
		if (sortBasis) {
			s.setSpan(new ImageSpan(getContext(), R.drawable.ic_baseline_arrow_drop_up), 0, 1, 0);
		} else {
			s.setSpan(new ImageSpan(getContext(), R.drawable.baseline_arrow_drop_down_black_24), 0, 1, 0);
		}
		sortItem.getSubMenu().findItem(submenuID).setTitle(s);
	}

	/**
	 * LOADING is set first so the loading view, or the swipe spinner during a refresh, covers the
	 * wait. ServerContact then publishes and reloads.
	 */
	private void reloadContacts() {
		setState(MainTabsFragment.LoadState.LOADING);
		ServerContact.publishContacts();
		ServerContact.getInstance().loadContacts(getContext(), ResidentialChecker.getInstance().getResidential());
		currentContacts();
	}

	/**
	 * For example, with scrollPositions {2=15}, tab 2 scrolls to row 15 and tab 3, which has no
	 * entry, scrolls to 0. Nothing happens before the view exists.
	 */
	private void updateScrollPosition() {
		if(dataRecyclerView != null) {
			int scrollPosition = scrollPositions.get(selectedType) != null ? scrollPositions.get(selectedType) : 0; // get last position, or 0
			dataRecyclerView.scrollToPosition(scrollPosition);
		}
	}

	private void setupViewModel() {
		// The view model is scoped to the activity, so the lists and the selected tab outlive
		// this fragment's view. Observers are bound to this fragment's lifecycle.
		viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(ContactViewModel.class);
		// Resets ServerContact's counters and starts from tab 0 with an empty adapter that reports
		// clicks back to this fragment.
		ServerContact.resetCounters();
		selectedType = 0;
		contactAdapter = new ContactAdapter2(new ArrayList<>(), this, false);
		Observer<ArrayList> serverObserver = sContacts -> {
			onServerContactsChanged(sContacts);
		};
		Observer<ArrayList> sharedObserver = shContacts -> {
			onSharedContactsChanged(shContacts);
		};
		Observer<ArrayList> savedObserver = svContacts -> {
			onSavedContactsChanged(svContacts);
		};
		Observer<ArrayList> allObserver = nIntContacts -> {
			onAllContactsChanged(nIntContacts);
		};
		// LiveData delivers the latest value to an observer once its owner becomes active. A
		// stored tab index or scroll map can therefore replace the defaults set just above.
		Observer<Integer> selectedTypeObserver = ContactFragment::setSelectedType;
		Observer<Map> scrollObserver = ContactFragment::setScrollPositions;
		Observer<ArrayList> residentialObserver = rContacts -> {
			onResidentialContactsChanged(rContacts);
		};
		Observer<List> phoneContactsObserver = pContacts -> {
			onPhoneContactsChanged(pContacts);
		};
		// Every observer is bound to this fragment's lifecycle, so updates stop after it is
		// destroyed.
		viewModel.getPhoneContacts().observe(this, phoneContactsObserver);
		viewModel.getServerContacts().observe(this, serverObserver);
		viewModel.getSharedContacts().observe(this, sharedObserver);
		viewModel.getSavedContacts().observe(this, savedObserver);
		viewModel.getAllContacts().observe(this, allObserver);
		viewModel.getSelectedType().observe(this, selectedTypeObserver);
		viewModel.getScrollPositions().observe(this, scrollObserver);
		viewModel.getResidentialContacts().observe(this, residentialObserver);
	}

	/**
	 * Shows the empty message inside its refresh layout and hides the list and the loading view.
	 */
	private void showEmptyState() {
		emptyRefreshLayout.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.VISIBLE);

		dataRefreshLayout.setVisibility(View.GONE);
		dataRecyclerView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * The reverse of showEmptyState: shows the list inside its refresh layout and hides the empty
	 * message and the loading view.
	 */
	private void showDataState() {
		dataRefreshLayout.setVisibility(View.VISIBLE);
		dataRecyclerView.setVisibility(View.VISIBLE);
		emptyRefreshLayout.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Does nothing until onCreateView has found the views. START and LOADING hide both layouts,
	 * and the loading view is shown only when no swipe refresh is running. DATA picks data or
	 * empty from the selected tab's list. For example, without chat, tab 4 with three phone
	 * contacts and remoteTabEnabled false shows data. Other tabs need remoteTabEnabled true and a
	 * non-empty list.
	 */
	private void updateVisibility() {
		if ((dataRecyclerView != null) && (emptyView != null) && (loadingView != null)) {

			switch (currentState) {
				case START:
				case LOADING:
					dataRefreshLayout.setVisibility(View.GONE);
					emptyRefreshLayout.setVisibility(View.GONE);

					dataRecyclerView.setVisibility(View.GONE);
					emptyView.setVisibility(View.GONE);
					if (!refreshing) {
						loadingView.setVisibility(View.VISIBLE);
					}
					break;
				case DATA:
					if (UserSession.instance.chatSupported) {
						switch (selectedType) {
							case 0:
								if (remoteTabEnabled && residentialContacts.size() > 0) {
									showDataState();
								} else {
									showEmptyState();
								}
								break;
							case 2:
								if (remoteTabEnabled && savedContacts.size() > 0) {
									showDataState();
								} else {
									showEmptyState();
								}
								break;
							case 1:
								if (phoneContacts.size() > 0) {
									showDataState();
								} else {
									showEmptyState();
								}
								break;
							default:
								showEmptyState();
								break;
						}
					} else {
						switch (selectedType) {
							case 0:
								if (remoteTabEnabled && allContacts.size() > 0) {
									showDataState();
								}
								else {
									showEmptyState();
								}
								break;
							case 1:
								if (remoteTabEnabled && savedContacts.size() > 0) {
									showDataState();
								}
								else {
									showEmptyState();
								}
								break;
							case 2:
								if (remoteTabEnabled && serverContacts.size() > 0) {
									showDataState();
								} else {
									showEmptyState();
								}
								break;
							case 3:
								if (remoteTabEnabled && sharedContacts.size() > 0) {
									showDataState();
								} else {
									showEmptyState();
								}
								break;
							case 4:
								if (!remoteTabEnabled && phoneContacts.size() > 0) {
									showDataState();
								}
								else {
									showEmptyState();
								}
								break;
							default:
								showEmptyState();
								break;
						}
					}
					break;
				default:
			}
		}
	}

	/**
	 * Runs only when the static LocalContact list has entries. The static store, the view model's
	 * phone list and this fragment's phoneContacts are then emptied on the executor, not the
	 * caller's thread.
	 */
	private void removePhoneContacts() {
		if (LocalContact.contacts != null && LocalContact.contacts.size() > 0 && phoneContacts != null) {
			Logger.debug("ContactFragment", "removePhoneContacts");
			LinphoneActivity.executor.submit(new Runnable() {
				@Override
				public void run() {
					if (LocalContact.contacts != null) {
						LocalContact.clearAll();
					}
					if (viewModel != null) {
						viewModel.clearPhoneContacts();
					}
					phoneContacts.clear();
				}
			});
		}
	}

	/**
	 * Redraws only on a real change. Setting LOADING while already LOADING leaves the views as
	 * they are.
	 */
	private void setState(MainTabsFragment.LoadState state) {
		if (currentState != state) {
			currentState = state;
			updateVisibility();
		}
	}

	/**
	 * Resets all four entries to the plain down arrow. Callers then redraw the one entry whose
	 * direction matters.
	 */
	private void refreshSortMenu() {
		final MenuItem sortItem = MainTabsFragment.optionsMenu.findItem(R.id.action_bar_sort);
		setSortItemTitle(sortOnline, "    " + getResources().getText(R.string.online), sortItem, R.id.sort_online, false);
		setSortItemTitle(sortFirstName, "    " + getResources().getText(R.string.first_name_sort), sortItem, R.id.sort_first_name, false);
		setSortItemTitle(sortLastName, "    " + getResources().getText(R.string.last_name_sort), sortItem, R.id.sort_last_name, false);
		setSortItemTitle(sortExtension, "    " + getResources().getText(R.string.extension), sortItem, R.id.sort_extension, false);
	}

	/**
	 * Records whether READ_CONTACTS is granted under a preference key. When it is not, any phone
	 * contacts already held are removed as well.
	 */
	private void savePermissionState() {
		if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			prefs.edit().putBoolean("Phone Contacts Permission", true).apply();
		} else {
			prefs.edit().putBoolean("Phone Contacts Permission", false).apply();
			removePhoneContacts();
		}
	}

	/**
	 * The flag is set before the task is queued, so a repeated call during loading returns at
	 * once. getActivity() is read on the executor thread, and loadPhoneContacts returns early if
	 * it is null.
	 */
	private void retrievePhoneContacts() {
		Logger.debug("ContactFragment", "retrievePhoneContacts called, retrievedPersonalContacts is " + phoneContactsLoaded + " and activity is null: " + (getActivity() == null));
		if (!phoneContactsLoaded && getActivity() != null) {
			phoneContactsLoaded = true;
			LinphoneActivity.executor.execute(new Runnable() {
				@Override
				public void run() {
					loadPhoneContacts(getActivity());
				}
			});
		}
	}

	/**
	 * Appends the settings text after the message and makes that part a clickable span without
	 * underline. LinkMovementMethod is what routes taps on the TextView to the span.
	 */
	private void showContactsPermissionLink() {
		String message = getString(R.string.no_phone_contacts_permission_message) + " ";
		SpannableString ss = new SpannableString(message + getString(R.string.privacy_settings));

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void updateDrawState(TextPaint textPaint) {
				super.updateDrawState(textPaint);
				textPaint.setUnderlineText(false);
			}

			@Override
			public void onClick(View view) {
				openAppSettings();
			}
		};

		ss.setSpan(clickableSpan, message.length(), ss.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		emptyText.setText(ss);
		emptyText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Asks for READ_CONTACTS at most once, guarded by a preference key that is written after the
	 * request. While permission is missing, phone contacts are cleared.
	 */
	private void checkContactPermission() {
		if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			if (!prefs.contains("GDPR_shown_in_fragment")) {
				Logger.debug("ContactFragment", "checkContactPermission from contacts frag: GDPR_shown_in_fragment will be set to true");
				((LinphoneActivity) requireActivity()).requestContactsPermission();
				prefs.edit().putBoolean("GDPR_shown_in_fragment", true).apply();
			}
		}
		if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			removePhoneContacts();
		}
	}

	/**
	 * Shows the online and extension sort entries, which only the server tab uses. A missing menu
	 * or submenu is ignored.
	 */
	private void showSortOptions() {
		// Sort Sub-Menu
		if (sortMenuItem != null) {
			final Menu sortSubMenu = sortMenuItem.getSubMenu();
			if (sortSubMenu != null) {
				final MenuItem sortExtensionItem = sortSubMenu.findItem(R.id.sort_extension);
				final MenuItem sortOnlineItem = sortSubMenu.findItem(R.id.sort_online);
				if (sortExtensionItem != null) sortExtensionItem.setVisible(true);
				if (sortOnlineItem != null) sortOnlineItem.setVisible(true);
			}
		}
	}

	/**
	 * Hides the online and extension sort entries. hideSortOptions is called for every tab but the
	 * server tab.
	 */
	private void hideSortOptions() {
		// Sort Sub-Menu
		if (sortMenuItem != null) {
			final Menu sortSubMenu = sortMenuItem.getSubMenu();
			if (sortSubMenu != null) {
				final MenuItem sortExtensionItem = sortSubMenu.findItem(R.id.sort_extension);
				final MenuItem sortOnlineItem = sortSubMenu.findItem(R.id.sort_online);
				if (sortExtensionItem != null) sortExtensionItem.setVisible(false);
				if (sortOnlineItem != null) sortOnlineItem.setVisible(false);
			}
		}
	}

	/**
	 * Builds a tab's list from the static ServerContact and LocalContact collections, not from the
	 * observed fields, and sorts it with a ContactComparator. Without chat, tab 0 merges all four
	 * sources. With chat, tab 0 merges local and other contacts.
	 */
	private ArrayList<Contact> currentContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		if (!UserSession.instance.chatSupported) {
			switch (selectedType) {
				case 0:
					contacts.addAll(ServerContact.contacts);
					contacts.addAll(ServerContact.otherContacts);
					contacts.addAll(ServerContact.sharedContacts);
					if (LocalContact.contacts != null) {
						contacts.addAll(LocalContact.contacts);
					}
					break;
				case 1:
					contacts.addAll(ServerContact.otherContacts);
					break;
				case 2:
					contacts.addAll(ServerContact.contacts);
					break;
				case 3:
					contacts.addAll(ServerContact.sharedContacts);
					break;
				case 4:
					if (LocalContact.contacts != null) {
						contacts.addAll(LocalContact.contacts);
					}
					break;
			}
		} else {
			switch (selectedType) {
				case 0:
					if (LocalContact.contacts != null) {
						contacts.addAll(LocalContact.contacts);
					}
					contacts.addAll(ServerContact.otherContacts);
					break;
				case 1:
					if (LocalContact.contacts != null) {
						contacts.addAll(LocalContact.contacts);
					}
					break;
				case 2:
					contacts.addAll(ServerContact.otherContacts);
					break;
			}
		}

		contacts.sort(new ContactComparator(6, true));
		return contacts;
	}

	/**
	 * Builds the same tab grouping from the fragment's observed lists. It leaves the order to the
	 * adapter, whose sort mode the caller has just set.
	 */
	private ArrayList<Contact> filteredContacts() {
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		if (!UserSession.instance.chatSupported) {
			switch (selectedType) {
				case 0:
					contacts.addAll(serverContacts);
					contacts.addAll(savedContacts);
					contacts.addAll(sharedContacts);
					contacts.addAll(phoneContacts);
					break;
				case 1:
					contacts.addAll(savedContacts);
					break;
				case 2:
					contacts.addAll(serverContacts);
					break;
				case 3:
					contacts.addAll(sharedContacts);
					break;
				case 4:
					contacts.addAll(phoneContacts);
					break;
			}
		} else {
			switch (selectedType) {
				case 0:
					contacts.addAll(phoneContacts);
					contacts.addAll(savedContacts);
					break;
				case 1:
					contacts.addAll(phoneContacts);
					break;
				case 2:
					contacts.addAll(savedContacts);
					break;
			}
		}

		return contacts;
	}

	@SuppressLint("Range")
	private void loadPhoneContacts(Context context) {
		if (context == null) {
			return;
		}

		Logger.debug("ContactFragment", "getContacts() executing...");

		// Clearing any contacts that exist in the array
		if (LocalContact.contacts != null) {
			LocalContact.contacts.clear();
		} else {
			LocalContact.contacts = new ArrayList<>();
		}
		ArrayList<String> customs = new ArrayList<String>();

		// Initial query of the "contacts" table, return all contacts with the "has_phone_number" column = '1'
		Cursor cursor = null;
		ContentResolver contentResolver = context.getContentResolver();
		try {
			// A SecurityException, such as READ_CONTACTS being revoked, leaves cursor null, and
			// the contact loop is skipped.
			cursor =                                      // calls contacts database and asks "get all the contacts who have a phone number"
			contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts.HAS_PHONE_NUMBER + "='1'", null, null);
		} catch (SecurityException e) {
			e.printStackTrace();
		}

		if (cursor != null && cursor.getCount() > 0) {
			// Run through the list of all contacts returned from the query
			while (cursor.moveToNext()) {

				// Fetch the id, name and starred flag of each contact
				String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String starred = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.STARRED));

				String phoneNo;
				String workNo = "", mobileNo = "", homeNo = "";
				// Reads every phone row of this contact. Home, work and mobile each keep the last
				// number of that type. Other numbers go into customs as "label:number".
				Cursor pCur = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
				while (pCur != null && pCur.moveToNext()) {
					phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// data3 is the label column, used as the prefix for TYPE_CUSTOM entries.
					String phoneType = pCur.getString(pCur.getColumnIndex("data3"));
					int type = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

					// The emptiness check also keeps charAt(0) below in range.
					if (phoneNo != null && !phoneNo.equals("") && phoneNo.length() > 0) {
						switch (type) {
							case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: {
								if (phoneNo.charAt(0) == '+') {
									// Normalizes the number by dropping everything but letters and
									// digits while keeping a leading plus. For example, "+1 (555)
									// 123-4567" becomes "+15551234567" and "(555) 123" becomes
									// "555123". Every type below applies the same rule.
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								customs.add(phoneType + ":" + phoneNo);
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								homeNo = phoneNo;
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_WORK: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else {
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}

								workNo = phoneNo;
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								mobileNo = phoneNo;
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER: {
								// The first TYPE_OTHER number fills an empty mobile slot. Later
								// ones become custom entries labelled with the localized "other"
								// string.
								if (mobileNo.equals("")) {
									if (phoneNo.charAt(0) == '+') {
										phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
									} else{
										phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
									}
									mobileNo = phoneNo;
								} else {
									if (phoneNo.charAt(0) == '+') {
										phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
									} else{
										phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
									}
									customs.add(context.getString(R.string.other) + ":" + phoneNo);
								}
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								customs.add(context.getString(R.string.callback) + ":" + phoneNo);
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								customs.add(context.getString(R.string.work_fax) + ":" + phoneNo);
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								customs.add(context.getString(R.string.home_fax) + ":" + phoneNo);
								break;
							}

							case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER: {
								if (phoneNo.charAt(0) == '+') {
									phoneNo = "+" + phoneNo.replaceAll("[^A-Za-z0-9]", "");
								} else{
									phoneNo = phoneNo.replaceAll("[^A-Za-z0-9]", "");
								}
								customs.add(context.getString(R.string.pager) + ":" + phoneNo);
								break;
							}
						}
					}
				}
				if (pCur != null) {
					pCur.close();
				}
				Cursor emailCur = null;
				ArrayList<String> emails = new ArrayList<>();
				try {
					emailCur = contentResolver.query(ContactsContract.Data.CONTENT_URI, // URI
							null,
							ContactsContract.Data.CONTACT_ID + "=?" + " AND " + ContactsContract.Contacts.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", new String[] {String.valueOf(id)},
							ContactsContract.Contacts.DISPLAY_NAME + " ASC");
					while (emailCur != null && emailCur.moveToNext()) {
						emails.add(emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (emailCur != null) { emailCur.close(); }
				// Emails and custom numbers are joined with a trailing ';' after each entry. For
				// example, two customs give "Office:5551234;Other:5559876;".
				StringBuilder emailBuilder = new StringBuilder();
				for (int i = 0; i < emails.size(); i++) {
					emailBuilder.append(emails.get(i)).append(';');
				}
				String emailStr = emailBuilder.toString();

				StringBuilder customBuilder = new StringBuilder();
				for (int i = 0; i < customs.size(); i++) {
					customBuilder.append(customs.get(i)).append(";");
				}

				String customStr = customBuilder.toString();

				// Creates a temp local contact with all the information retrieved from the for loop
				String firstName = firstNameOf(name);
				String lastName = lastNameOf(name);
				// A single-word name makes both helpers return the whole name. For example,
				// "Alice" yields "Alice" and "Alice", so the last name is cleared.
				if (firstName.equals(lastName)) {
					lastName = "";
				}
				LocalContact localContact = new LocalContact(firstName, lastName, workNo, mobileNo, homeNo, starred, emailStr, "","", "", "","",customStr);

				// log contacts that have custom numbers
				if (!customs.isEmpty()) {
					Logger.debug("Custom contact", "Name: " + firstName + " " + lastName + ", Customs: " + customs.toString() + ", Full contact: " + localContact.describe2());
				}
				try {
					if (viewModel != null) {
						viewModel.addPhoneContact(localContact);
					}

					// contactsByName is keyed by normalized numbers and by the "label:number"
					// custom strings. A key that is already present keeps the contact that was
					// inserted first.
					if (!LocalContact.contacts.contains(localContact)) {
						LocalContact.contacts.add(localContact);
					}
					if (!workNo.equals("") && !LocalContact.contactsByName.contains(workNo)) {
						LocalContact.contactsByName.insert(workNo, localContact);
					}

					if (!mobileNo.equals("") && !LocalContact.contactsByName.contains(mobileNo)) {
						LocalContact.contactsByName.insert(mobileNo, localContact);
					}

					if (!homeNo.equals("") && !LocalContact.contactsByName.contains(homeNo)) {
						LocalContact.contactsByName.insert(homeNo, localContact);
					}

					if (!customs.isEmpty()) {
						for (String custom : customs) {
							if (!LocalContact.contactsByName.contains(custom)) {
								LocalContact.contactsByName.insert(custom, localContact);
							}
						}
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				// customs is reused for every contact, so it must be emptied before the next row.
				customs.clear();
			}
			Logger.debug("ContactFragment", "Phone Contact AVLTree size: "+LocalContact.contactsByName.size());
		}
		if (cursor != null) {
			cursor.close();
		}

		// This runs on the LinphoneActivity.executor executor, so the call history list must be updated
		// back on the UI thread.
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					CallHistoryFragment historyFragment = CallHistoryFragment.instance;
					if (historyFragment != null) {
						historyFragment.refreshContacts(true);
					}
				}
			});
		}
		Logger.debug("ContactFragment", "Phone Contact Size" + LocalContact.contacts.size());
	}

	/**
	 * Returns the text before the first space, or the whole name when there is none. For example,
	 * "Mary Ann Lee" gives "Mary". Null or empty input gives "".
	 */
	private static String firstNameOf(String fullName) {
		if (fullName == null || fullName.equals("") || fullName.length() == 0) {
			return "";
		}

		int spaceIndex = fullName.indexOf(" ");
		if (spaceIndex == -1) {
			return fullName;
		} else {
			return fullName.substring(0, spaceIndex);
		}
	}

	/**
	 * Returns everything after the first space, so "Mary Ann Lee" gives "Ann Lee". With no space,
	 * or a space only at the end, it returns the whole input. Null or empty input gives "".
	 */
	private static String lastNameOf(String fullName) {
		if (fullName == null || fullName.equals("") || fullName.length() == 0) {
			return "";
		}

		int spaceIndex = fullName.indexOf(" ");

		if (spaceIndex == -1) {
			return fullName;
		}

		if (spaceIndex == fullName.length() - 1) {
			return fullName;
		}
		return fullName.substring(spaceIndex + 1);
	}

	/**
	 * Shows the swipe spinner and sets refreshing, so updateVisibility does not also show the
	 * loading view.
	 */
	private void showRefreshing() {
		dataRefreshLayout.setRefreshing(true);
		refreshing = true;
	}

	/**
	 * Stores the new server list and shows it only while tab 2 is selected. A null value is
	 * ignored.
	 */
	private void onServerContactsChanged(ArrayList sContacts) {
		if (sContacts != null) {
			Logger.debug("ContactFragment", "Server contacts observer, size " + sContacts.size());
			serverContacts = sContacts;
			if (selectedType == 2) {
				updateContactList(sContacts, true);
			}

		}
	}

	/**
	 * Stores the new shared list and shows it only while tab 3 is selected. A null value is
	 * ignored.
	 */
	private void onSharedContactsChanged(ArrayList shContacts) {
		if (shContacts != null) {
			Logger.debug("ContactFragment", "Shared contacts observer, size " + shContacts.size());
			sharedContacts = shContacts;
			if (selectedType == 3) {
				updateContactList(shContacts, true);
			}
		}
	}

	/**
	 * Saved contacts appear on tab 2 with chat support and tab 1 without it, so the visible tab is
	 * checked against that index.
	 */
	private void onSavedContactsChanged(ArrayList svContacts) {
		if (svContacts != null) {
			Logger.debug("ContactFragment", "Saved contacts observer, size " + svContacts.size());
			savedContacts = svContacts;
			if (selectedType == (UserSession.instance.chatSupported ? 2 : 1)) {
				updateContactList(svContacts, true);
			}
		}
	}

	/**
	 * Stores the combined list that tab 0 shows without chat support. The list is pushed to the
	 * adapter only while tab 0 is selected.
	 */
	private void onAllContactsChanged(ArrayList nIntContacts) {
		if (nIntContacts != null) {
			Logger.debug("ContactFragment", "All contacts observer, size " + nIntContacts.size());
			allContacts = nIntContacts;
			if (selectedType == 0) {
				updateContactList(nIntContacts, true);
			}
		}
	}

	/**
	 * The residential list is only taken in chat mode, where it fills tab 0. Without chat support,
	 * the value is ignored.
	 */
	private void onResidentialContactsChanged(ArrayList rContacts) {
		if (rContacts != null && UserSession.instance.chatSupported) {
			Logger.debug("ContactFragment", "Residential all contacts observer, size " + rContacts.size());
			residentialContacts = rContacts;
			if (selectedType == 0) {
				updateContactList(rContacts, true);
			}
		}
	}

	/**
	 * With permission, keeps a copy of the list. When the phone tab (1 with chat, 4 without) is
	 * selected, it shows the list and moves to DATA. Finally it writes the list back to the view
	 * model. Without permission, it clears phone contacts instead of storing them.
	 */
	private void onPhoneContactsChanged(List pContacts) {
		if (getContext() != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			phoneContacts = new ArrayList<>(pContacts);
			if (selectedType == (UserSession.instance.chatSupported ? 1 : 4)) {
				updateContactList(new ArrayList<Contact>(pContacts), false);
				setState(MainTabsFragment.LoadState.DATA);
			}
			viewModel.setPhoneContacts((ArrayList<Contact>) pContacts);
		} else {
			removePhoneContacts();
		}
	}

	/**
	 * Ends any refresh spinner and pushes ServerContact's static lists into the view model. It
	 * then reads back the combined residential or all list that the view model derives for tab 0.
	 */
	public void onContactsFetched(boolean wasEnabled) {
		refreshing = false;
		dataRefreshLayout.setRefreshing(false);
		emptyRefreshLayout.setRefreshing(false);
		if (viewModel != null) {
			viewModel.updateContacts(new ArrayList<>(ServerContact.contacts), new ArrayList<>(ServerContact.sharedContacts), new ArrayList<>(ServerContact.otherContacts));
			if (UserSession.instance.chatSupported) {
				residentialContacts = (ArrayList<Contact>) viewModel.getResidentialContacts().getValue();
			} else {
				allContacts = (ArrayList<Contact>) viewModel.getAllContacts().getValue();
			}
		}

		// For example, with syncCount 50 and 5000 server contacts, pages is 100 and another load
		// is requested. A syncCount of 0 skips the division.
		if (!wasEnabled) {
			int size = ServerContact.syncCount;
			if (size != 0) {
				int pages = ServerContact.contacts.size() / size;
				if (pages == 100) {
					ServerContact.getInstance().loadContacts(getInstance().getContext(), ResidentialChecker.getInstance().getResidential());
				}
			}
			CallHistoryFragment historyFragment = CallHistoryFragment.instance;
			if (historyFragment != null) {
				historyFragment.refreshContacts(true);
			}
			setState(MainTabsFragment.LoadState.DATA);
		}
		MainTabsFragment.refreshBadges();
		try {
			if (getContext() != null) {
				CallDataStore.saveContacts(getContext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Posts to the RecyclerView's queue so the adapter changes on the UI thread, even when the
	 * caller is on the executor. Before the view exists, the update is dropped.
	 */
	private void updateContactList(ArrayList<Contact> contacts, boolean prohibitCaching) {
		if (dataRecyclerView != null) {
			dataRecyclerView.post(new Runnable() {
				@Override
				public void run() {
					contactAdapter.setContacts(contacts, prohibitCaching);
				}
			});
		}
	}

	@Override
	public void onCoreUpdate(Contact c) {
		Bundle extras = new Bundle();
		boolean isPhoneContact = c instanceof LocalContact;
		extras.putBoolean("FromCallHistory", false);
		extras.putBoolean("is_phone_contact", isPhoneContact);
		extras.putSerializable("contact", (Serializable) c);
		((LinphoneActivity)getActivity()).showContactDetails(extras);
	}

	/**
	 * Reloads the adapter only when the changed tab is the one shown, using an unfiltered copy of
	 * that tab's list. Caching is allowed only for indexes 1 and 4.
	 */
	public void onContactsUpdatedExternally(int tabIndex) {
		if (contactAdapter != null) {
			if (tabIndex == selectedType) {
				Logger.debug("ContactFragment", "contactsUpdatedExternally, type: " + tabIndex);
				ArrayList<Contact> nonSearchCtc;
				if (UserSession.instance.chatSupported) {
					switch (tabIndex) {
						case 0:
							nonSearchCtc = new ArrayList<Contact>(residentialContacts);
							break;
						case 2:
							nonSearchCtc = new ArrayList<Contact>(savedContacts);
							break;
						case 1:
							nonSearchCtc = new ArrayList<Contact>(phoneContacts);
							break;
						default:
							nonSearchCtc = new ArrayList<Contact>(phoneContacts);
					}
				} else {
					switch (tabIndex) {
						case 0:
							nonSearchCtc = new ArrayList<Contact>(allContacts);
							break;
						case 1:
							nonSearchCtc = new ArrayList<Contact>(savedContacts);
							break;
						case 2:
							nonSearchCtc = new ArrayList<Contact>(serverContacts);
							break;
						case 3:
							nonSearchCtc = new ArrayList<Contact>(sharedContacts);
							break;
						case 4:
							nonSearchCtc = new ArrayList<Contact>(phoneContacts);
							break;
						default:
							nonSearchCtc = new ArrayList<Contact>(allContacts);
					}
				}

				boolean prohibitCaching = tabIndex != 4 && tabIndex != 1;
				updateContactList(nonSearchCtc, prohibitCaching);
			}
		}
	}

	public static ContactFragment getInstance() {
		return instance;
	}

	/**
	 * Makes the next visible instance perform the first load again.
	 */
	public static void resetState() {
		currentState = MainTabsFragment.LoadState.START;
	}

	/**
	 * Re-registers the listener on the shared activity spinner and shows it, then re-selects the
	 * stored tab. Without an activity it returns before touching the spinner.
	 */
	void setupSpinner() {
		if (getActivity() == null) { return; }
		Logger.debug("ContactFragment", "setupUISpinner");
		typeSpinner.setListener(spinnerListener);
		((LinphoneActivity) getActivity()).showNavigationSpinner();
		if (viewModel != null && typeSpinner != null) {
			typeSpinner.setSelection(selectedType);
			Logger.debug("ContactFragment selection", "" + selectedType);
		}
	}

	/**
	 * Static, so it can serve as a method-reference observer and update the static selectedType.
	 */
	private static void setSelectedType(Integer updatedInteger) {
		selectedType = updatedInteger;
	}

	/**
	 * Static observer target that replaces the whole scroll map with the view model's value.
	 */
	private static void setScrollPositions(Map contactPositions) {
		scrollPositions = contactPositions;
	}

	/**
	 * Stores the picked tab in the view model. For that tab it sets the list, remote or phone
	 * mode, swipe refresh, empty text and button, the add action, and the sort options. It then
	 * restores that tab's scroll position.
	 */
	private final AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Logger.debug("ContactFragment", "onItemSelected: Position clicked: " + position);
			selectedType = position;

			Logger.debug("ContactFragment", "onItemSelected: Not from resume and position is: " + selectedType);

			if (viewModel != null) {
				viewModel.setSelectedType(selectedType);
			}
			Logger.debug("ContactFragment", "Spinner Item Selected: " + position);
			typeSpinner.setSelection(selectedType);

			if (!UserSession.instance.chatSupported) {
				switch (selectedType) {
					case 0:
						selectedType = position;
						// On tab 0, the permission prompt is only considered while the
						// contacts_perm_shown preference is false. On the phone tab,
						// checkContactPermission runs every time.
						if (!PrefsHelper.getBoolean(prefs, "contacts_perm_shown", false)) {
							checkContactPermission();
						}
						remoteTabEnabled = true;
						dataRefreshLayout.setEnabled(true);
						screenName = "All contacts";
						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						emptyText.setText(R.string.no_contacts_server_message);
						emptyButton.setVisibility(View.VISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(true);
						}
						hideSortOptions();
						updateContactList(new ArrayList<Contact>(allContacts), true);
						break;
					case 2:
						selectedType = position;
						remoteTabEnabled = true;
						dataRefreshLayout.setEnabled(true);

						updateContactList(new ArrayList<Contact>(serverContacts), true);
						screenName = "Server";
						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						emptyText.setText(R.string.no_contacts_server_message);
						emptyButton.setVisibility(View.INVISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(false);
						}
						// Only the server tab shows the online and extension sort entries.
						showSortOptions();
						break;
					case 3:
						selectedType = position;
						remoteTabEnabled = true;
						dataRefreshLayout.setEnabled(true);

						updateContactList(new ArrayList<Contact>(sharedContacts), true);
						screenName = "Shared";

						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						emptyText.setText(R.string.no_contacts_server_message);
						emptyButton.setVisibility(View.INVISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(false);
						}
						hideSortOptions();
						break;
					case 1:
						selectedType = position;
						remoteTabEnabled = true;
						dataRefreshLayout.setEnabled(true);
						updateContactList(new ArrayList<Contact>(savedContacts), true);
						screenName = "My Contacts";

						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						emptyText.setText(R.string.no_contacts_server_message);
						emptyButton.setVisibility(View.VISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(true);
						}
						hideSortOptions();
						break;
					case 4: {
						selectedType = position;
						checkContactPermission();
						// The phone tab turns off remote mode, so updateVisibility tests only
						// phoneContacts. The empty text becomes the settings link while permission
						// is missing.
						remoteTabEnabled = false;
						dataRefreshLayout.setEnabled(false);
						updateContactList(new ArrayList<Contact>(phoneContacts), false);
						screenName = "Phone";

						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						if (getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
							showContactsPermissionLink();
						} else {
							emptyText.setText(R.string.no_contacts_phone_message);
						}

						emptyButton.setVisibility(View.INVISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(false);
						}
						hideSortOptions();
					}
						break;
					default:
						break;
				}
			} else {
				switch (selectedType) {
					case 0:
						selectedType = position;
						if (!PrefsHelper.getBoolean(prefs, "contacts_perm_shown", false)) {
							checkContactPermission();
						}
						remoteTabEnabled = true;
						dataRefreshLayout.setEnabled(true);
						screenName = "All contacts";
						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						emptyText.setText(R.string.no_contacts_server_message);
						emptyButton.setVisibility(View.VISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(true);
						}
						hideSortOptions();
						updateContactList(new ArrayList<Contact>(residentialContacts), true);
						break;
					case 2:
						selectedType = position;
						remoteTabEnabled = true;
						dataRefreshLayout.setEnabled(true);
						updateContactList(new ArrayList<Contact>(savedContacts), true);
						screenName = "My Contacts";

						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						emptyText.setText(R.string.no_contacts_server_message);
						emptyButton.setVisibility(View.VISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(true);
						}
						hideSortOptions();
						break;
					case 1: {
						selectedType = position;
						checkContactPermission();
						// The phone tab in chat mode turns off remote mode and pull-to-refresh. It
						// then shows the settings link when READ_CONTACTS is missing, otherwise
						// the phone empty message.
						remoteTabEnabled = false;
						dataRefreshLayout.setEnabled(false);
						updateContactList(new ArrayList<Contact>(phoneContacts), false);
						screenName = "Phone";

						Logger.info("ContactFragment", "Setting screen name: " + screenName + " Contacts");
						if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
							showContactsPermissionLink();
						} else {
							emptyText.setText(R.string.no_contacts_phone_message);
						}

						emptyButton.setVisibility(View.INVISIBLE);
						updateVisibility();
						if (addContactItem != null) {
							addContactItem.setVisible(false);
						}
						hideSortOptions();
					}
						break;
					default:
						break;
				}
			}
			updateScrollPosition();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	/**
	 * Opens the system details screen for this package, where the user can grant READ_CONTACTS.
	 * Failures are only logged.
	 */
	private void openAppSettings() {
		try {
			Intent permissionPageIntent = new Intent();
			permissionPageIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			permissionPageIntent.setData(Uri.fromParts("package", ((LinphoneActivity)getActivity()).getPackageName(), null));
			((LinphoneActivity)getActivity()).startActivity(permissionPageIntent);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
