/*
 * Exposes the server's answering rules to the screen and sends reorders back. It keeps no state of
 * its own; every call goes to the shared helper.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.ArrayList;

import app.answering2.AnsweringRuleHelper;
import app.calls.ForwardingRule;

/**
 * The answering rules screen's rules, as AnsweringRuleHelper reads them from the server; a new
 * order is sent back through the helper.
 */
public class AnsweringRuleViewModel extends AndroidViewModel {

    public AnsweringRuleViewModel(@NonNull Application application) {
        super(application);
    }

    public LiveData<ArrayList<ForwardingRule>> getRules() {
        // Returns the helper's LiveData, so every observer sees the same rules.
        return AnsweringRuleHelper.getInstance(getApplication()).getRules();
    }

    public void updateRules(ArrayList<ForwardingRule> rules) {
        AnsweringRuleHelper.getInstance(getApplication()).reorderAnsweringRules(rules);
    }
}
