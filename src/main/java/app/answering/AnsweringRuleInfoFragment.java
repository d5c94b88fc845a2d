/*
 * Shows one call forwarding rule as a full-height bottom sheet and lets the user flip its enable
 * flag. onCreate reads the rule from the fragment arguments. onCreateView builds a status header,
 * one row per rule action, and one row per weekday or specific-date schedule entry from that
 * rule's parallel arrays and lists. A toolbar menu item toggles the rule's flag on the UI thread
 * and sends the matching "answerrule" update request on LinphoneActivity.executor. While the view
 * exists, window focus changes are passed to LinphoneService; onPause, onDismiss and onDestroy
 * unregister that listener, and onDismiss also reports the focus as lost.
 */
package app.answering;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.redcloud.mobile.R;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.calls.ForwardingRule;
import app.calls.UserSession;
import logging.Logger;

/**
 * Expects a ForwardingRule under the argument key "answering_rule"; every view built here reads
 * that one rule object, and the toggle changes it in place.
 */
public class AnsweringRuleInfoFragment extends BottomSheetDialogFragment {
	private ForwardingRule rule;
	private View rootView;
	/**
	 * Shared by the initial menu setup and the click listener, which both replace these with a new
	 * icon span and title.
	 */
	private ImageSpan statusIcon;
	private SpannableString toggleTitle;

	/**
	 * Kept in a field so that the same instance added in onCreateView can be removed in onPause,
	 * onDismiss and onDestroy.
	 */
	private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = new ViewTreeObserver.OnWindowFocusChangeListener() {
		@Override
		public void onWindowFocusChanged(boolean hasFocus) {
			Logger.log("AnsweringRuleInfoFragment", "hasFocus: " + hasFocus);
			LinphoneService.setWindowFocused(hasFocus);
		}
	};

	private int getScreenHeight() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		return displayMetrics.heightPixels;
	}

	/**
	 * Makes the sheet as tall as the display and opens it fully. Without this, BottomSheetDialog
	 * shows the sheet at its default peek height.
	 */
	private void expandBottomSheet(BottomSheetDialog dialog) {
		// design_bottom_sheet is the Material library's container for the sheet content. If it is
		// not found, the dialog keeps its default size.
		FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
		if (bottomSheet != null) {
			BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
			ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();
			int windowHeight = getScreenHeight();
			if (layoutParams != null) {
				// Height is in pixels, taken from the display metrics, so the sheet fills the
				// whole screen height.
				layoutParams.height = windowHeight;
			}
			bottomSheet.setLayoutParams(layoutParams);
			behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Runs at show time because the sheet container and its layout params only exist
				// once the dialog has been laid out.
				expandBottomSheet((BottomSheetDialog) dialog);
			}
		});
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws if the fragment was created without arguments; a missing key leaves rule null,
		// which fails later in onCreateView.
		this.rule = (ForwardingRule) getArguments().getSerializable("answering_rule");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		this.rootView = inflater.inflate(R.layout.fragment_answering_rule_info, container, false);
		// Indexed by the same position as rule.targets below, so the array must have at least as
		// many entries as targets.
		String[] days = getResources().getStringArray(R.array.days_of_the_week);

		/* Move focus to the root view */
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();

		/* Initializing objects and setting text values for static views */
		final LinearLayout AnsweringRuleInfoLayout = rootView.findViewById(R.id.ActiveSettingLayout);
		final LinearLayout AnsweringRuleInfoScheduleLayout = rootView.findViewById(R.id.ScheduleLayout);
		final CardView status_cv = rootView.findViewById(R.id.answering_rule_info_status_cardview);
		final TextView title = rootView.findViewById(R.id.answering_rule_info_title);
		final TextView times = rootView.findViewById(R.id.answering_rule_info_times);

		/* Setting status header layout */
		if (rule.active) {
			/* Rule is active, show active status */
			final TextView status_text = rootView.findViewById(R.id.answering_rule_info_status_text);
			status_text.setText(R.string.active);
			final ImageView status_icon = rootView.findViewById(R.id.answering_rule_info_status_image);
			status_icon.setImageResource(R.drawable.ic_ns_rule_active_16dp);
		} else if (rule.enabled) {
			/* Rule is disabled, show disabled status */
			final TextView status_text = rootView.findViewById(R.id.answering_rule_info_status_text);
			status_text.setText(R.string.disabled);
			final ImageView status_icon = rootView.findViewById(R.id.answering_rule_info_status_image);
			status_icon.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
		} else {
			status_cv.setVisibility(rootView.GONE);
		}

		/* Adding rule title */
		title.setText(rule.getName());

		/* Adding times text to header */
		boolean rule_specific_schedule = false;
		// A weekday entry counts as scheduled only when it is non-null and non-empty; one such
		// entry is enough to stop the scan.
		for (String specificDateTime : rule.targets) {
			/* Check if any weekday schedule is set */
			if ((specificDateTime != null) && !specificDateTime.contentEquals("")) {
				rule_specific_schedule = true;
				break;
			}
		}

		/* If there is no schedule set, show always */
		if (rule.pendingNames.isEmpty() && !rule_specific_schedule) {
			times.setText(R.string.answering_rules_always);
		} else if (rule.pendingNames.isEmpty()) { /* If there are weekday times but no specific dates, show days and times */
			times.setText(R.string.answering_rules_days_and_times);
		} else if (!rule_specific_schedule) { /* If there are specific dates but no weekday times, show specific dates */
			times.setText(R.string.answering_rules_specific_dates);
		} else { /* If both are present, show days and specific dates */
			times.setText(R.string.answering_rules_days_and_specific_dates);
		}

		/* Setting rule info */
		for (int i = 0; i < rule.iconIds.length; i++) {
			/* Check if rule exists */
			if (rule.iconIds[i] == 0) {
				/* Stop at the first empty slot */
				break;
			}
			View AnsweringRuleInfoView = inflater.inflate(R.layout.item_answering_rule_info, container, false);
			TextView AnsweringRuleInfoTitle = AnsweringRuleInfoView.findViewById(R.id.TitleTextView);
			TextView AnsweringRuleInfoSubTitle = AnsweringRuleInfoView.findViewById(R.id.SubTitleTextView);
			ImageView AnsweringRuleInfoImage = AnsweringRuleInfoView.findViewById(R.id.AnsweringRuleImageView);

			AnsweringRuleInfoTitle.setVisibility(rootView.VISIBLE);
			AnsweringRuleInfoImage.setVisibility(rootView.VISIBLE);

			// One bucket per delay from 5 to 45 seconds in steps of 5. Targets are grouped here so
			// the summary lists them in delay order, whatever order rule.summary has them in.
			String[] ring_list = {"", "", "", "", "", "", "", "", ""};
			String[] ring_summary = {""};
			/* Splitting the sim ring targets */
			String[] sim_ring_targets = rule.summary.split(", ");
			/* Separating targets by their delay in seconds for the ring summary */
			for (int m = 0; m < sim_ring_targets.length; m++) {
				// The delay is the text after the first '='. A value outside the nine cases
				// matches no branch, so that target is left out of the summary.
				String seconds = sim_ring_targets[m].substring(sim_ring_targets[m].indexOf("=") + 1, sim_ring_targets[m].length());
				switch (seconds) {
					case "5":
						// Keeps the text up to one character before the first ';' and appends ",
						// ". A matched target with no ';' gives a negative end index, so substring
						// throws.
						ring_list[0] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "10":
						ring_list[1] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "15":
						ring_list[2] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "20":
						ring_list[3] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "25":
						ring_list[4] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "30":
						ring_list[5] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "35":
						ring_list[6] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "40":
						ring_list[7] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
					case "45":
						ring_list[8] += sim_ring_targets[m].substring(0, sim_ring_targets[m].indexOf(";") - 1) + ", ";
						break;
				}
			}
			/* Making ring summary from ring_list, skipping an index if there are no targets present */
			if (ring_list[0].length() > 0) {
				ring_summary[0] += "\nAfter 5 seconds ring " + ring_list[0].substring(0, ring_list[0].length() - 2);
			}
			if (ring_list[1].length() > 0) {
				ring_summary[0] += "\nAfter 10 seconds ring " + ring_list[1].substring(0, ring_list[1].length() - 2);
			}
			if (ring_list[2].length() > 0) {
				ring_summary[0] += "\nAfter 15 seconds ring " + ring_list[2].substring(0, ring_list[2].length() - 2);
			}
			if (ring_list[3].length() > 0) {
				ring_summary[0] += "\nAfter 20 seconds ring " + ring_list[3].substring(0, ring_list[3].length() - 2);
			}
			if (ring_list[4].length() > 0) {
				ring_summary[0] += "\nAfter 25 seconds ring " + ring_list[4].substring(0, ring_list[4].length() - 2);
			}
			if (ring_list[5].length() > 0) {
				ring_summary[0] += "\nAfter 30 seconds ring " + ring_list[5].substring(0, ring_list[5].length() - 2);
			}
			if (ring_list[6].length() > 0) {
				ring_summary[0] += "\nAfter 35 seconds ring " + ring_list[6].substring(0, ring_list[6].length() - 2);
			}
			if (ring_list[7].length() > 0) {
				ring_summary[0] += "\nAfter 40 seconds ring " + ring_list[7].substring(0, ring_list[7].length() - 2);
			}
			if (ring_list[8].length() > 0) {
				ring_summary[0] += "\nAfter 45 seconds ring " + ring_list[8].substring(0, ring_list[8].length() - 2);
			}

			// Only the sim ring case uses ring_summary. The other forwarding cases show the
			// destination from descriptions[i] after a shared prefix.
			switch (rule.iconIds[i]) {
				case R.drawable.ic_ns_rule_screen:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_screen);
					break;
				case R.drawable.ic_ns_rule_forward:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_forward_always);
					AnsweringRuleInfoSubTitle.setVisibility(rootView.VISIBLE);
					AnsweringRuleInfoSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + rule.descriptions[i]);
					break;
				case R.drawable.ic_ns_rule_dnd:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_do_not_disturb);
					break;
				case R.drawable.ic_ns_rule_busy:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_forward_busy);
					AnsweringRuleInfoSubTitle.setVisibility(rootView.VISIBLE);
					AnsweringRuleInfoSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + rule.descriptions[i]);
					break;
				case R.drawable.ic_ns_rule_offline:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_forward_offline);
					AnsweringRuleInfoSubTitle.setVisibility(rootView.VISIBLE);
					AnsweringRuleInfoSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + rule.descriptions[i]);
					break;
				case R.drawable.ic_ns_rule_unanswered:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_forward_unanswered);
					AnsweringRuleInfoSubTitle.setVisibility(rootView.VISIBLE);
					AnsweringRuleInfoSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + rule.descriptions[i]);
					break;
				case R.drawable.ic_ns_rule_on_active:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_forward_on_active);
					AnsweringRuleInfoSubTitle.setVisibility(rootView.VISIBLE);
					AnsweringRuleInfoSubTitle.setText(getString(R.string.answering_rules_forward_calls_to) + " " + rule.descriptions[i]);
					break;
				case R.drawable.ic_ns_rule_simring:
					AnsweringRuleInfoTitle.setText(R.string.answering_rules_sim_ring);
					AnsweringRuleInfoSubTitle.setVisibility(rootView.VISIBLE);
					AnsweringRuleInfoSubTitle.setText(rule.descriptions[i] + ring_summary[0]);
					break;
				default:
					// An icon id with no matching case still gets a row with its image and an
					// empty title.
					AnsweringRuleInfoTitle.setText("");
			}

			AnsweringRuleInfoImage.setImageResource(rule.iconIds[i]);

			// Rows are added in array order, so the action list mirrors iconIds.
			AnsweringRuleInfoLayout.addView(AnsweringRuleInfoView);
		}

		// Shared by both schedule loops so that only the first schedule row, weekday or date,
		// shows the calendar icon.
		boolean has_image_been_set = false;

		/* Setting weekday schedule times */
		for (int j = 0; j < rule.targets.length; j++) {
			// Only null weekdays are skipped, so an empty-string entry still produces a row with a
			// day name and empty text.
			if (rule.targets[j] != null) {
				View AnsweringRuleScheduleView = inflater.inflate(R.layout.item_answering_rule_info, container, false);
				TextView AnsweringRuleScheduleTitle = AnsweringRuleScheduleView.findViewById(R.id.TitleTextView);
				TextView AnsweringRuleScheduleInfo = AnsweringRuleScheduleView.findViewById(R.id.SubTitleTextView);
				ImageView AnsweringRuleScheduleImage = AnsweringRuleScheduleView.findViewById(R.id.AnsweringRuleImageView);

				AnsweringRuleScheduleImage.setImageResource(R.drawable.ic_ns_calendar);
				/* If this is the first object added to the schedule layout, show image */
				if (!has_image_been_set) {
					has_image_been_set = true;
					AnsweringRuleScheduleImage.setVisibility(rootView.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the icon's space, so the text of later rows
					// lines up with the first row.
					AnsweringRuleScheduleImage.setVisibility(rootView.INVISIBLE);
				}
				AnsweringRuleScheduleTitle.setVisibility(rootView.VISIBLE);
				AnsweringRuleScheduleTitle.setTextSize(14);
				AnsweringRuleScheduleTitle.setTextColor(getContext().getColor(R.color.dialer_address_text_color));
				AnsweringRuleScheduleInfo.setVisibility(rootView.VISIBLE);
				AnsweringRuleScheduleInfo.setTextSize(12);
				AnsweringRuleScheduleInfo.setTextColor(getContext().getColor(R.color.grey_text_color));

				// Index j links the schedule slot to its day name; it assumes targets[0] matches
				// the first entry of days_of_the_week.
				AnsweringRuleScheduleTitle.setText(days[j]);
				AnsweringRuleScheduleInfo.setText(rule.targets[j]);

				AnsweringRuleInfoScheduleLayout.addView(AnsweringRuleScheduleView);
			}
		}

		/* For all specific schedule dates */
		for (int j = 0; j < rule.pendingNames.size(); j++) {
			if (rule.pendingNames.get(j) != null) {
				View AnsweringRuleScheduleView = inflater.inflate(R.layout.item_answering_rule_info, container, false);
				TextView AnsweringRuleScheduleTitle = AnsweringRuleScheduleView.findViewById(R.id.TitleTextView);
				// Date rows use InfoTextView instead of SubTitleTextView and then hide it, so each
				// date row shows only its title.
				TextView AnsweringRuleScheduleInfo = AnsweringRuleScheduleView.findViewById(R.id.InfoTextView);
				ImageView AnsweringRuleScheduleImage = AnsweringRuleScheduleView.findViewById(R.id.AnsweringRuleImageView);

				AnsweringRuleScheduleImage.setImageResource(R.drawable.ic_ns_calendar);
				/* If this is the first date and no image was shown yet, show the image */
				if ((j == 0) && !has_image_been_set) {
					AnsweringRuleScheduleImage.setVisibility(rootView.VISIBLE);
					has_image_been_set = true;
				} else {
					AnsweringRuleScheduleImage.setVisibility(rootView.INVISIBLE);
				}
				AnsweringRuleScheduleTitle.setVisibility(rootView.VISIBLE);
				AnsweringRuleScheduleTitle.setTextSize(14);
				AnsweringRuleScheduleTitle.setTextColor(getContext().getColor(R.color.dialer_address_text_color));
				/* Set the info text field to not visible */
				AnsweringRuleScheduleInfo.setVisibility(rootView.GONE);

				AnsweringRuleScheduleTitle.setText(rule.pendingNames.get(j));

				AnsweringRuleInfoScheduleLayout.addView(AnsweringRuleScheduleView);
			}
		}

		/* Set margin to rule schedule item */
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) AnsweringRuleInfoScheduleLayout.getLayoutParams();
		// setMargins takes raw pixels, so this gap is 22 px on every screen density. The cast
		// needs the schedule layout's parent to be a LinearLayout.
		params.setMargins(0, 22, 0, 0);
		AnsweringRuleInfoScheduleLayout.setLayoutParams(params);

		/* Setting menu on toolbar */
		final Toolbar toolbar = rootView.findViewById(R.id.toolbar);

		toolbar.setNavigationIcon(R.drawable.baseline_close_24);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Only the disable item is handled below; any other item id returns false, so the click is
		// not consumed.
		toolbar.inflateMenu(R.menu.answering_rules_info);
		toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int id = item.getItemId();
				if (id == R.id.action_bar_disable) {
					/* Toggle disable action on rule */
					if (rule.enabled) {
						/* Rule is disabled, enable rule and reverse icon */
						statusIcon = new ImageSpan(getContext(), R.drawable.ic_clear_black_24dp);
						toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_disable));
						// The span covers index 0, so the first of the four leading spaces is
						// drawn as the icon.
						toggleTitle.setSpan(statusIcon, 0, 1, 0);
						item.setTitle(toggleTitle);
						try {
							/* Rule is active, show active status */
							final TextView status_text = rootView.findViewById(R.id.answering_rule_info_status_text);
							status_text.setText(R.string.active);
							final ImageView status_icon = rootView.findViewById(R.id.answering_rule_info_status_image);
							status_icon.setImageResource(R.drawable.ic_ns_rule_active_16dp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						/* Rule is enabled, disable rule and reverse icon */
						statusIcon = new ImageSpan(getContext(), R.drawable.ic_check_black_24dp);
						toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_enable));
						toggleTitle.setSpan(statusIcon, 0, 1, 0);
						item.setTitle(toggleTitle);
						try {
							/* Rule is disabled, show disabled status */
							final TextView status_text = rootView.findViewById(R.id.answering_rule_info_status_text);
							status_text.setText(R.string.disabled);
							final ImageView status_icon = rootView.findViewById(R.id.answering_rule_info_status_image);
							status_icon.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					/* Toggle the rule's disabled flag before the request */
					final boolean sendEnable = rule.enabled;
					// The flag is flipped on the UI thread before the request is queued, so a
					// second tap is handled as the opposite action even if the first request has
					// not finished.
					rule.enabled = !rule.enabled;

					// The network call runs off the UI thread. Its result is not read, so the view
					// keeps the new state whether or not the request succeeds.
					LinphoneActivity.executor.submit(new Runnable() {
						@Override
						public void run() {
							// A rule named "Default" is sent with the time frame "*"; any other
							// rule is sent under its own name.
							String time_frame = rule.name;
							if (rule.name.equals("Default")) {
								time_frame = "*";
							}
							String options;

							// enable is chosen from the flag as it was before the toggle. The flag
							// is flipped on the UI thread before the request is submitted, so a
							// rule that is disabled sends enable=yes.
							if (sendEnable) {
								options = "user=" + UserSession.getUserId() + "&domain=" + UserSession.getDomain() + "&time_frame=" + time_frame + "&enable=yes";
							} else {
								options = "user=" + UserSession.getUserId() + "&domain=" + UserSession.getDomain() + "&time_frame=" + time_frame + "&enable=no";
							}

							// Only spaces are percent-encoded; every other character in the user
							// id, domain or rule name goes into the query unchanged.
							options = options.replaceAll(" ", "%20");

							ApiManager.sendRequest("answerrule", "update", options, AuthManager.buildUserAgent(getContext()));
						}
					});
					return true;
				}
				return false;
			}
		});

		// Sets the starting label and icon from the current flag, using the same pairing as the
		// click listener: enabled true gives the enable label with the check icon.
		Menu menu = toolbar.getMenu();
		/* Divide icon and text with three spaces */
		if (rule.enabled) {
			statusIcon = new ImageSpan(getContext(), R.drawable.ic_check_black_24dp);
			toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_enable));
		} else {
			statusIcon = new ImageSpan(getContext(), R.drawable.ic_clear_black_24dp);
			toggleTitle = new SpannableString("    " + getString(R.string.answering_rules_disable));
		}
		toggleTitle.setSpan(statusIcon, 0, 1, 0);
		menu.findItem(R.id.action_bar_disable).setTitle(toggleTitle);

		/* Forward window focus changes to the service */
		rootView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);

		return rootView;
	}

	/**
	 * The try block also covers a null rootView, for example when the view was never created; any
	 * exception is printed and ignored.
	 */
	@Override
	public void onDestroy() {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * The listener is removed and focus is reported as lost before the dialog goes away, so the
	 * service does not keep a stale focused state.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		LinphoneService.setWindowFocused(false);
		super.onDismiss(dialog);
		// Passes the dismissal on to the hosting activity only if that activity implements
		// OnDismissListener; otherwise nothing else is told.
		FragmentActivity parent = getActivity();
		if (parent instanceof DialogInterface.OnDismissListener) {
			((DialogInterface.OnDismissListener) parent).onDismiss(dialog);
		}
	}

	/**
	 * Removing the listener on pause stops focus reports while the fragment is not in the
	 * foreground.
	 */
	@Override
	public void onPause() {
		try {
			rootView.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onPause();
	}
}
