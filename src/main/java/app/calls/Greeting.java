/*
 * Loads the user's audio greetings from the API into a static list sorted by index, and records
 * and plays back a local greeting. fetchGreetings sends a read request through AuthManager, with
 * this object handling success, errors and responses. handleSuccess clears the static list, parses
 * the JSON into new entries, sorts them and tells GreetingsFragment.currentInstance to refresh.
 * Recording and playback use the AudioRecorder created by initRecorder, which must run before
 * startRecording, stopRecording, getPlayer or resetPlayer. One shared instance is kept, set either
 * by getInstance or by the first entry built with the two-argument constructor.
 */
package app.calls;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.redcloud.mobile.R;

import app.answering.GreetingsFragment;
import app.api.ApiManager;
import app.auth.AuthManager;
import json.JsonException;
import json.JsonResponse;
import logging.AudioRecorder;
import logging.Logger;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

public class Greeting implements Comparable<Greeting>, AuthManager.SuccessHandler, AuthManager.ErrorHandler, AuthManager.ResponseInterceptor {

    private static Greeting instance;

    String fileName;
    int index;
    boolean isDefault;
    String duration;
    String remotePath;

    /**
     * Static list shared by all instances; handleSuccess clears it before each parse, so it holds
     * only the last response.
     */
    public static ArrayList<Greeting> greetings = new ArrayList<>();
    /**
     * Holds the highest index seen in the last successful parse, not the number of entries;
     * indexes 1 and 3 give 3.
     */
    public static int greetingCount = 0;

    /**
     * Wall-clock start time set by startRecording; stopRecording uses it to compute the duration.
     */
    long recordStartTime;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;

    AudioRecorder audioRecorder = null;


    public Greeting() {

    }

    public static Greeting getInstance() {
        if (instance == null) {
            instance = new Greeting();
        }
        return instance;
    }

    /**
     * Builds the query that reads the current user's greeting audio in the session domain, with
     * JSON output.
     */
    private HashMap<String, String> buildParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("object", "audio");
        params.put("action", "read");
        params.put("format", "json");
        params.put("domain", UserSession.getDomain());
        params.put("user", UserSession.getUserId());
        params.put("type", "greeting");
        return params;
    }

    /**
     * Each top-level key of the response is one greeting, and an empty moh_script falls back to
     * filename as the name. A JsonException ends the loop, prints a message, and leaves
     * greetingCount at 0 with any entries already added. Sorting and the fragment callback still
     * run, so fragment must not be null.
     */
    private static void parseGreetings(String responseString, GreetingsFragment fragment) {

        JsonResponse response, item;
        String moh_script, filename, index, length, remotepath;
        int new_index;

        int parsedCount = 0;
        try {
            greetingCount = 0;
            response = new JsonResponse(responseString);
            Iterator<String> iter = response.keys();
            while (iter.hasNext()) {
                item = response.getObject(iter.next());
                moh_script = item.getString("moh_script");
                filename = item.getString("filename");
                index = item.getString("index");
                length = item.getString("length");
                item.getString("filedate");
                remotepath = item.getString("remotepath");
                new_index = Integer.parseInt(index);
                if (new_index > parsedCount) {
                    parsedCount = new_index;
                }

                if (moh_script == null || moh_script.length() == 0) {
                    moh_script = filename;
                }

                Greeting greeting = new Greeting(moh_script, new_index);
                greeting.setDuration(length);
                greeting.setRemotePath(remotepath);
                // A greeting whose index equals ApiManager.defaultGreetingIndex is marked as the default.
                if (new_index == ApiManager.defaultGreetingIndex) {
                    greeting.setDefault(true);
                }
                greetings.add(greeting);
            }

            greetingCount = parsedCount;

        } catch (JsonException e) {
            System.err.println(fragment != null && fragment.getContext() != null ? fragment.getContext().getString(R.string.general_exception_pe_get_answering_rules) : "Exception in answering rules");
        }

        Collections.sort(greetings);

        fragment.onDataUpdated();
    }

    /**
     * Records the start time, then starts the AudioRecorder; initRecorder must have run first.
     */
    public void startRecording() throws IllegalStateException, IOException {
        recordStartTime = System.currentTimeMillis();
        audioRecorder.start();

    }

    public void stopRecording() {
        long dt = System.currentTimeMillis() - recordStartTime;
        // Formats the elapsed time as mm:ss, with minutes taken modulo 60; 75,500 ms gives
        // "01:15".
        this.duration = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(dt) % TimeUnit.HOURS.toMinutes(1), TimeUnit.MILLISECONDS.toSeconds(dt) % TimeUnit.MINUTES.toSeconds(1));
        audioRecorder.stop();

    }


    /**
     * Needs GreetingsFragment.currentInstance to be set, because its context sends the request and
     * parsing later calls back into it.
     */
    public void fetchGreetings() {

        AuthManager.sendRequest(GreetingsFragment.currentInstance.getContext(), UserSession.instance.getApiBaseUrl(), buildParams(), this, this, this);
    }


    /**
     * Only logs, and only when the error carries a network response; the greeting list stays as it
     * was.
     */
    @Override
    public void handleError(VolleyError error, int key, Object tag) {
        if (error == null) {
            return;
        }

        if (error.networkResponse == null) {
            return;
        }

        if (error.networkResponse.headers != null) {
            Logger.error("Volley Error Greetings", error.getMessage() + " " + error.networkResponse.headers.toString());
        } else if (error.getMessage() != null) {
            Logger.error("Volley error greetings", error.getMessage());
        }

    }

    @Override
    public void handleSuccess(String s, int key, Object tag) {
        if (s != null) {
            Logger.debug("Volley Response Greetings", s);
            Greeting.greetings.clear();
            Greeting.parseGreetings(s, GreetingsFragment.currentInstance);
        }
    }

    // Creates and starts the player on first use, otherwise resumes it if paused; null when the
    // recording cannot be prepared
    public MediaPlayer getPlayer() {
        if (player == null) {
            player = new MediaPlayer();
            try {
                player.setDataSource(audioRecorder.getFilePath());
                player.prepare();
                player.start();
            } catch (IOException e) {
                System.err.println("prepare() failed in playback recording");
                // On failure the partly set-up player is released and cleared, so the next call
                // starts over.
                player.release();
                player = null;
            }
        } else if (!player.isPlaying()) {
            player.start();
        }

        return player;
    }

    /**
     * Frees both media objects and clears them, so getPlayer builds a new player next time; the
     * AudioRecorder is not released here.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }

        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Returns the player to a prepared, paused state on the same file, so a later getPlayer call
     * plays from the start; on failure the player is dropped.
     */
    public void resetPlayer() {
        if (player != null) {
            player.pause();
            player.reset();

            try {
                player.setDataSource(audioRecorder.getFilePath());
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                player = null;
            }
        }
    }


    public Greeting(String fileName, int index) {
        this.fileName = fileName;
        this.index = index;
        isDefault = false;
        // An entry becomes the shared instance returned by getInstance() only if none exists yet.
        if (instance == null) {
            instance = this;
        }
    }

    /**
     * Orders by index only; equal indexes compare as 0.
     */
    @Override
    public int compareTo(Greeting other) {

        if (this.index > other.index) {
            return 1;
        } else if (this.index == other.index) {
            return 0;
        } else {
            return -1;
        }
    }

    public int getIndex() {
        return index;
    }


    /**
     * Logs the status code and headers of each response without changing anything.
     */
    @Override
    public void intercept(NetworkResponse r, int respCode, Object tag) {

        if (r != null) {

            Logger.debug("Volley response code", r.statusCode + r.headers.toString());
        }
    }

    //Getters and Setters


    public String getDuration() {
        return duration;
    }

    public String getFileName() {
        return fileName;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public boolean isDefaultGreeting() {
        return isDefault;
    }

    public void setDefault(boolean newDefault) {
        this.isDefault = newDefault;
    }


    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setRemotePath(String remotePath) {
        // Removes every "amp;" so that a value like "&amp;" becomes a plain "&". Null input
        // throws.
        this.remotePath = remotePath.replace("amp;", "");
    }

    /**
     * Replaces the recorder on each call; this must run before any recording or playback.
     */
    public void initRecorder(Context context) {
        audioRecorder = new AudioRecorder(context);
    }
}
