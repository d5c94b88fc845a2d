/*
 * On each connectivity broadcast, records the network state in a static flag and reports it to the
 * main activity if that activity exists. When the network is lost it also declines any active
 * incoming-call screen.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import logging.NetworkUtils;

import org.linphone.LinphoneActivity;
import org.linphone.call.CallIncomingActivity;

public class NetworkChangeReceiver extends BroadcastReceiver {
    
    /**
     * Starts true and keeps the last reported state until the next broadcast.
     */
    public static boolean connected = true;
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        connected = NetworkUtils.isNetworkConnected(context);
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.getInstance().onNetworkChanged(connected);
        }
        if (!connected) {
            if (CallIncomingActivity.isInstanceActive()) {
                CallIncomingActivity.getInstance().declineCall();
            }
        }
    }
}
