/*
 * Process-wide list of linphone Call objects in the order they were added, plus a paused flag,
 * reached through a lazily created singleton.
 */
package app.data.convert;

import java.util.ArrayList;

import org.linphone.core.Call;

public class CallManager {

    private static CallManager instance;
    private final ArrayList<Call> calls = new ArrayList<>();
    private boolean paused = false;

    public void addCall(Call call) {
        // Duplicates are ignored, so a call keeps its first position, and the first and last calls
        // are the oldest and newest added.
        if (!calls.contains(call)) {
            calls.add(call);
        }
    }

    public static CallManager getInstance() {
        if (instance == null) {
            instance = new CallManager();
        }
        return instance;
    }

    public Call getLastCall() {
        // Both ends return null for an empty list instead of throwing.
        if (calls.isEmpty()) return null;
        return calls.get(calls.size() - 1);
    }

    public Call getFirstCall() {
        if (calls.isEmpty()) return null;
        return calls.get(0);
    }

    public boolean isPaused() {
        return paused;
    }

    public void clearCalls() {
        this.calls.clear();
    }

    /**
     * The paused flag is separate from the list; clearCalls and removeCall leave it unchanged.
     */
    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }

    public void removeCall(Call call) {
        calls.remove(call);
    }
}
