/*
 * Shows a list of forwarding rules in a RecyclerView, one row per rule with its name, a summary of
 * when it applies, up to four icons and a status image. The adapter keeps the list it was given
 * and reads it on every bind. replaceRules empties and refills that same list object, so the
 * caller's list changes too. Tapping a row's info area sends the rule in a Bundle to the running
 * LinphoneActivity, which shows its details.
 */
package app.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.answering.AnsweringRuleInfoFragment;
import app.calls.ForwardingRule;

import com.redcloud.mobile.R;

import java.util.ArrayList;

import org.linphone.LinphoneActivity;

public class AnsweringRuleAdapter extends RecyclerView.Adapter<AnsweringRuleAdapter.AnsweringRuleViewHolder> {
    private final ArrayList<ForwardingRule> rules;
    /**
     * Layout ids of the four icon slots in fill order, so a rule's first icon lands in the icon3
     * view and its fourth in icon0.
     */
    private static final int[] iconIds = {R.id.icon3, R.id.icon2, R.id.icon1, R.id.icon0};

    public static class AnsweringRuleViewHolder extends RecyclerView.ViewHolder {
        /**
         * Not set by the constructor. Each bind points it at the icon slots in turn, so it holds
         * the last slot filled by any bind.
         */
        private ImageView iconView;
        private final ImageButton gripButton;
        private final TextView timeView;
        private final TextView titleView;
        private final LinearLayout infoLayout;
        private final ImageView statusImage;

        public AnsweringRuleViewHolder(View view) {
            super(view);
            this.titleView = view.findViewById(R.id.answeringRuleTitle);
            this.infoLayout = view.findViewById(R.id.answeringRuleInfo);
            this.gripButton = view.findViewById(R.id.answeringRuleGrip);
            this.timeView = view.findViewById(R.id.answeringRuleTimeDescription);
            this.statusImage = view.findViewById(R.id.answering_rule_item_status_image);
            this.iconView = null;
        }
    }

    /**
     * Keeps the list by reference, so later changes to it show only after a notify call.
     */
    public AnsweringRuleAdapter(ArrayList<ForwardingRule> rules) {
        this.rules = rules;
    }

    @Override
    public void onBindViewHolder(AnsweringRuleViewHolder holder, int position) {
        final ForwardingRule rule = rules.get(position);
        holder.titleView.setText(rules.get(position).getName());
        // The tags carry the bind-time position and go stale if rows shift without a rebind.
        holder.infoLayout.setTag(Integer.valueOf(position));
        holder.gripButton.setTag(Integer.valueOf(position));
        String[] targets = rule.targets;
        int length = targets.length;
        int index = 0;
        boolean targetFound = false;
        // Stops at the first target that is neither null nor empty, because only whether one
        // exists matters; targets {null, "5551"} sets targetFound at index 1.
        while (true) {
            if (index >= length) {
                break;
            }
            String target = targets[index];
            if (target != null && !target.contentEquals("")) {
                targetFound = true;
                break;
            }
            index++;
        }
        // No pending names and no target gives the always text. A target only gives days and
        // times. Pending names only gives specific dates. Both together give days and specific
        // dates.
        if (rule.pendingNames.isEmpty() && !targetFound) {
            holder.timeView.setText(R.string.answering_rules_always);
        } else if (rule.pendingNames.isEmpty()) {
            holder.timeView.setText(R.string.answering_rules_days_and_times);
        } else if (!targetFound) {
            holder.timeView.setText(R.string.answering_rules_specific_dates);
        } else {
            holder.timeView.setText(R.string.answering_rules_days_and_specific_dates);
        }
        int iconIndex = 0;
        while (true) {
            int[] ruleIcons = rule.iconIds;
            // Icons stop at the first zero id or when either array runs out, so at most four are
            // shown. Slots past that are hidden once the loop ends.
            if (iconIndex < ruleIcons.length && iconIndex < iconIds.length && ruleIcons[iconIndex] != 0) {
                holder.iconView = holder.itemView.findViewById(iconIds[iconIndex]);
                holder.iconView.setImageResource(rule.iconIds[iconIndex]);
                holder.iconView.setVisibility(View.VISIBLE);
                iconIndex++;
            } else {
                for (int slot = iconIndex; slot < iconIds.length; slot++) {
                    holder.itemView.findViewById(iconIds[slot]).setVisibility(View.GONE);
                }
                // Active wins over enabled. A rule that is enabled but not active gets the
                // ic_ns_rule_disabled_16dp drawable, and a rule that is neither keeps the image's
                // space but shows nothing.
                if (rule.active) {
                    holder.statusImage.setImageResource(R.drawable.ic_ns_rule_active_16dp);
                    holder.statusImage.setVisibility(View.VISIBLE);
                } else if (rule.enabled) {
                    holder.statusImage.setImageResource(R.drawable.ic_ns_rule_disabled_16dp);
                    holder.statusImage.setVisibility(View.VISIBLE);
                } else {
                    holder.statusImage.setVisibility(View.INVISIBLE);
                }
                // A fresh listener is set on every bind, replacing the one from the holder's
                // previous rule, so a tap opens the rule bound last.
                holder.infoLayout.setOnClickListener(new View.OnClickListener() { 
                    @Override
                    public void onClick(View view) {
                        // Taps are ignored while no LinphoneActivity instance exists; otherwise
                        // the rule travels under the key answering_rule.
                        if (LinphoneActivity.isInstantiated()) {
                            AnsweringRuleInfoFragment answeringRuleInfoFragment = new AnsweringRuleInfoFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("answering_rule", rule);
                            answeringRuleInfoFragment.setArguments(bundle);
                            LinphoneActivity.instance().showAnsweringRule(bundle);
                        }
                    }
                });
                // This return is the loop's only exit, reached once the icons are placed and the
                // other slots hidden.
                return;
            }
        }
    }

    @Override
    public AnsweringRuleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new AnsweringRuleViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_answering_rule, viewGroup, false));
    }

    public void replaceRules(ArrayList<ForwardingRule> newRules) {
        this.rules.clear();
        this.rules.addAll(newRules);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.rules.size();
    }
}
