/*
 * Each tap runs in a fixed order: check the guard, cancel the notification, drop the call's
 * pending and stored ids, then decline. The notification is removed even when neither a Telecom
 * connection nor a ringing core call is found. The notification id comes from the call id through
 * HashUtility, so it has to match the id the notification was posted under.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.Reason;

import app.auth.HashUtility;
import app.data.convert.CallConnection;
import logging.Logger;

/**
 * The Reject button of the incoming call notification (extras callId, number): declines the call
 * through its Telecom connection, or on the SIP core, and removes the notification. A second tap
 * while the call is being rejected does nothing; a new incoming call notification clears the flag.
 */
public class RejectCallReceiver extends BroadcastReceiver {

    /**
     * Static, so it holds across broadcasts. onReceive sets it and never clears it, so only
     * setRejectingCall(false) lets a later reject run.
     */
    private static boolean rejectingCall = false;

    public static void setRejectingCall(boolean rejecting) {
        rejectingCall = rejecting;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (rejectingCall) return;
        rejectingCall = true;
        String callId = intent.getStringExtra("callId");
        String number = intent.getStringExtra("number");
        Logger.debug("RejectCallReceiver", "Rejecting call " + callId + " from " + number);

        NotificationManagerCompat.from(context).cancel(HashUtility.notificationId(callId));
        if (number != null) CallConnection.pendingCallIds.remove(number);
        MyFirebaseMessagingService.updateStoredCallIds(callId, context, true);

        // When a Telecom connection is found, its onReject does the declining and the core is not
        // touched.
        CallConnection connection = MyConnectionService.findConnection(callId, number);
        if (connection != null) {
            connection.onReject();
            return;
        }
        Core core = messaging.CallManager.getCoreOrNull();
        if (core != null) {
            // Only calls with the same call id that are still ringing (IncomingReceived or
            // IncomingEarlyMedia) are declined. A null callId matches nothing, so without a
            // connection no call is declined.
            for (Call call : core.getCalls()) {
                if (call.getCallLog() != null && callId != null && callId.equals(call.getCallLog().getCallId())
                        && (call.getState() == Call.State.IncomingReceived || call.getState() == Call.State.IncomingEarlyMedia)) {
                    call.decline(Reason.Declined);
                }
            }
        }
    }
}
