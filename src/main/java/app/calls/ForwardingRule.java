/*
 * Builds the display form of one call-answering rule. It picks up to six icon ids from the
 * condition flags, copies the explicit targets and keeps one description per icon slot.
 * Do-not-disturb shows alone. Otherwise screening may come before either a single forward icon or
 * the conditional icons for when active, busy, unanswered, offline and simultaneous ring. The
 * simultaneous-ring text is assembled here from expl_summaries[0], while the others are requested
 * from AnsweringRuleHelper and written into descriptions when each callback delivers them.
 */
package app.calls;

import android.content.Context;

import com.redcloud.mobile.R;

import java.io.Serializable;
import java.util.ArrayList;

import org.linphone.LinphoneActivity;

import app.answering2.AnsweringRuleHelper;

public class ForwardingRule implements Serializable {
	public String name;
	public int type;
	public int baseType;
	public boolean enabled;
	public boolean active;
	/**
	 * Six slots filled from the front; activeCount counts the used ones, and unused slots stay 0.
	 */
	public int[] iconIds;
	public int activeCount = 0;
	public String summary;
	/**
	 * Seven slots, filled from index 0 with expl_targets.
	 */
	public String[] targets;
	/**
	 * Parallel to iconIds: descriptions[i] explains the icon in slot i.
	 */
	public String[] descriptions;
	public ArrayList<String> pendingNames = new ArrayList<String>();

	public ForwardingRule(String name, int type, boolean enabled, boolean active, boolean simring, boolean offline, boolean no_answer, boolean busy, boolean forwarded, boolean screening, boolean dnd, String[] expl_summaries, String[] expl_targets, boolean when_active, Context context)
	{
		this.name = name;
		this.type = type;
		this.baseType = type;
		this.enabled = enabled;
		this.active = active;
		this.iconIds = new int[6];
		for (int i = 0; i< iconIds.length; i++)
			iconIds[i]=0;
		// Do-not-disturb suppresses every other icon.
		if (dnd) iconIds[activeCount++] = R.drawable.ic_ns_rule_dnd;
		else {
			if (screening) iconIds[activeCount++] = R.drawable.ic_ns_rule_screen;
			if (forwarded) iconIds[activeCount++] = R.drawable.ic_ns_rule_forward;
			else {
				if (when_active) iconIds[activeCount++] = R.drawable.ic_ns_rule_on_active;
				if (busy) iconIds[activeCount++] = R.drawable.ic_ns_rule_busy;
				if (no_answer) iconIds[activeCount++] = R.drawable.ic_ns_rule_unanswered;
				if (offline) iconIds[activeCount++] = R.drawable.ic_ns_rule_offline;
				// Simultaneous ring shows only when busy is not set.
				if (!busy && simring) iconIds[activeCount++] = R.drawable.ic_ns_rule_simring;
			}
		}
		this.targets = new String[7];
		for (int i = 0; i< expl_targets.length; i++){
			targets[i] = expl_targets[i];
		}
		this.descriptions = new String[6];
		summary = "";
		// Slots still holding 0 match no case and keep a null description.
		for (int i = 0; i< iconIds.length; i++) {
			switch (iconIds[i]) {
				case R.drawable.ic_ns_rule_simring:
					// Each space-separated token starts from the user id. "<OwnDevices>" replaces
					// the text with the all-devices label, a "confirm_" prefix is stripped, and
					// tokens containing ";" go to summary instead. For example, "confirm_1001
					// <OwnDevices>" ends as the label.
					String[] target_split = expl_summaries[0].split(" ");
					descriptions[i] = UserSession.getUserId();
					for (int j = 0; j<target_split.length;j++) {
						if (target_split[j].equals("<OwnDevices>")) {
							try{
								descriptions[i] = LinphoneActivity.appContext().getString(R.string.all_my_devices);
							} catch (Exception e) {
								e.printStackTrace();
								descriptions[i] = "All My Devices";
							}
						} else if (target_split[j].length()>8&&target_split[j].substring(0,8).equals("confirm_")){
							if (target_split[j].contains(";")) summary = summary.concat(", "+ target_split[j].substring(8));
							else descriptions[i] = descriptions[i] += ", "+ target_split[j].substring(8);
						} else {
							if (target_split[j].contains(";")) summary = summary.concat(", "+ target_split[j]);
							else descriptions[i] = descriptions[i] += ", "+ target_split[j];
						}
					}
					break;
				case R.drawable.ic_ns_rule_offline:
					// expl_summaries indexes 1 to 5 match offline, unanswered, busy, forward and
					// when-active.
					AnsweringRuleHelper.getInstance(context).readDialRule(expl_summaries[1], createCallback(i,this));
					break;
				case R.drawable.ic_ns_rule_unanswered:
					AnsweringRuleHelper.getInstance(context).readDialRule(expl_summaries[2], createCallback(i,this));
					break;
				case R.drawable.ic_ns_rule_busy:
					AnsweringRuleHelper.getInstance(context).readDialRule(expl_summaries[3], createCallback(i,this));
					break;
				case R.drawable.ic_ns_rule_forward:
					AnsweringRuleHelper.getInstance(context).readDialRule(expl_summaries[4], createCallback(i,this));
					break;
				case R.drawable.ic_ns_rule_on_active:
					AnsweringRuleHelper.getInstance(context).readDialRule(expl_summaries[5], createCallback(i,this));
			}
		}
	}
	/**
	 * Binds the slot index so that each delivered description lands in the slot of its own icon.
	 */
	public AnsweringRuleHelper.PlanDescriptionCallback createCallback(final int i, final ForwardingRule forwardingRule) {
		return new AnsweringRuleHelper.PlanDescriptionCallback() {
			@Override
			public void onPlanDescriptionReady(String desc) {
				forwardingRule.descriptions[i] = desc;
			}
		};
	}

	public int getBaseType() {
		return baseType;
	}

	public String getName() {
		return name;
	}
}
