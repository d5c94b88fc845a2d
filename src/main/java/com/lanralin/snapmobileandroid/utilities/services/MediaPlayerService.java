/*
 * Gives headset media buttons control over calls by holding a media session that claims media
 * button and transport control events. onCreate builds the session and onStartCommand hands each
 * media-button intent to it through MediaButtonReceiver, which reaches the session callback. The
 * callback hangs up a connected call or handles a ringing one. onDestroy releases the session. The
 * session sits in a static field shared by every instance of the service.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import java.util.List;

import messaging.CallManager;

import org.linphone.LinphoneActivity;
import org.linphone.core.Call;
import org.linphone.core.Core;

/**
 * To control the hardware buttons on headsets
 */

public class MediaPlayerService extends MediaBrowserServiceCompat {

    /**
     * Set only by initMediaSession; it stays null if building the session throws, because that
     * exception is caught.
     */
    private static MediaSessionCompat mediaSession;

    private void initMediaSession()
    {
        try {
            // Advertising these actions in a paused state at position 0 and speed 1.0 lets the
            // system send the matching button events to this session.
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE
                            | PlaybackStateCompat.ACTION_PAUSE
                            | PlaybackStateCompat.ACTION_PLAY
                            | PlaybackStateCompat.ACTION_REWIND
                            | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                            | PlaybackStateCompat.ACTION_FAST_FORWARD).setState(PlaybackStateCompat.STATE_PAUSED, 0L, 1.0f).build();

            mediaSession = new MediaSessionCompat(getApplicationContext(), MediaPlayerService.class.getSimpleName());
            // Without these flags the session would not be given media button or transport control
            // events.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setPlaybackState(state);
            // Publishes the session to media browser clients of this service.
            setSessionToken(mediaSession.getSessionToken());

            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // The core can be null when no call engine is running, so nothing is acted on
                    // then.
                    final Core core = CallManager.getCore();

                    // Only the first call in the core's list is examined, even with several calls.
                    if (core != null && core.getCallsNb() > 0) {
                        // A call that is connected or already streaming media is hung up by the
                        // button press.
                        if (core.getCalls()[0].getState() == Call.State.Connected || core.getCalls()[0].getState() == Call.State.StreamsRunning) {
                            if (core.getCalls()[0] != null) {
                                core.getCalls()[0].terminate();
                            } else if (core.isInConference()) {
                                core.terminateConference();
                            } else {
                                core.terminateAllCalls();
                            }
                        } else if (core.getCalls()[0].getState() == Call.State.IncomingEarlyMedia || core.getCalls()[0].getState() == Call.State.IncomingReceived) {
                            // A ringing incoming call, with or without early media, is passed to
                            // ignoreCall, its ringtone is stopped and the main activity is sent to
                            // its call screen.
                            CallManager.getCallIncomingActivity().ignoreCall(core.getCalls()[0]);
                            CallManager.getCallIncomingActivity().stopRinging();
                            LinphoneActivity.getInstance().goToCallScreen();
                        }
                    }

                    // The event still goes to the default handling whether or not a call was acted
                    // on.
                    return super.onMediaButtonEvent(mediaButtonEvent);

                }

                @Override
                public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                    super.onCommand(command, extras, cb);
                }

            });
        } catch (RuntimeException e) {
            // Runtime failures are only printed, so the service is still created without a working
            // session.
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initMediaSession();
    }

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system receives a null intent, which is skipped here.
        if(intent != null)
            MediaButtonReceiver.handleIntent(mediaSession, intent);

        // Asks the system to recreate the service after it is killed, so button handling resumes.
        return START_STICKY;
    }

    @Override
    public MediaBrowserServiceCompat.BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Returning null refuses every media browser connection; the service only serves button
        // events.
        return null;
    }

    @Override
    public void onLoadChildren(String parentId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
    }
}
