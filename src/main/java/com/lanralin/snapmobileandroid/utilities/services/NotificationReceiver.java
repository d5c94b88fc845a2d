/*
 * Turns a notification's inline reply into a message-create API call. onReceive checks the reply
 * and builds a form-encoded parameter string from the intent extras and the current UserSession.
 * It then hands the request to the background executor and uses goAsync to keep the broadcast
 * alive until the request returns and the notification is cancelled.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.calls.UserSession;
import logging.Logger;

/**
 * The inline reply of a chat or SMS notification ("notification_reply"): sends the typed text to
 * the conversation the notification came from, then removes the notification. An SMS (one with
 * the number that was texted, "dialed") is answered from that number. A group's reply goes to its
 * participants, as the conversation sends; otherwise an SMS goes to the sender's number, a chat to
 * the sender.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!"notification_reply".equals(intent.getAction())) return;
        Bundle input = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = input != null ? input.getCharSequence("key_text_reply") : null;
        // An empty or absent reply sends nothing and leaves the notification in place.
        if (reply == null || reply.length() == 0) return;

        String dialed = intent.getStringExtra("notification_dialed");
        String participants = intent.getStringExtra("notification_participants");
        // The literal text "null" counts as absent, and so does an empty string.
        boolean isSms = dialed != null && !dialed.isEmpty() && !dialed.equals("null");
        boolean isGroup = participants != null && !participants.isEmpty() && !participants.equals("null");
        // A missing destination extra becomes the text "null" through String.valueOf below.
        String destination = isGroup ? participants
                : isSms ? intent.getStringExtra("notification_from_num") : intent.getStringExtra("notification_from_uid");
        final String params;
        try {
            // The user, domain and session id are added as they are; only the from number,
            // destination and text are URL-encoded.
            params = "user=" + UserSession.getUserId() + "&domain=" + UserSession.getDomain()
                    + "&session_id=" + intent.getStringExtra("notification_session_id")
                    + "&type=" + (isSms ? "sms" : "chat")
                    + (isSms ? "&from_num=" + URLEncoder.encode(dialed, "UTF-8") : "")
                    + "&destination=" + URLEncoder.encode(String.valueOf(destination), "UTF-8")
                    + "&text=" + URLEncoder.encode(reply.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this return is not expected to run.
            return;
        }
        // Defaults to 1 when the extra is missing.
        final int notificationId = intent.getIntExtra("notification_id", 1);
        // goAsync lets the receiver return while the request runs, and the pending result must be
        // finished or the broadcast stays open.
        final PendingResult pending = goAsync();
        MyFirebaseMessagingService.backgroundExecutor.submit(new Runnable() {
            @Override
            public void run() {
                Logger.debug("NotificationReceiver", "Sending the reply to the notification " + notificationId);
                ApiManager.requestObjectWithRetry("message", "create", params, AuthManager.buildUserAgent(context));
                // The notification is cancelled once the request call returns, without checking
                // its result.
                NotificationManagerCompat.from(context).cancel(notificationId);
                pending.finish();
            }
        });
    }
}
