/*
 * Runs the Android telecom service for this app's self-managed VoIP calls. For each incoming or
 * outgoing request it builds a CallConnection from the request extras, sets its display,
 * capability and audio settings, then moves it to ringing or dialing. Each connection is then
 * registered in the shared ConnectionRegistry singleton. The telecom framework receives the result
 * of a registry lookup rather than the new object itself. A static instance is set when a
 * connection is created and cleared on unbind, and the static helpers read the registry for the
 * rest of the app.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import logging.Logger;

import app.data.convert.CallConnection;
import app.data.convert.ConnectionRegistry;

public class MyConnectionService extends ConnectionService {

	/**
	 * Registry keyed by call id and address; every connection made here is added to it.
	 */
	public static final ConnectionRegistry connectionManager = ConnectionRegistry.getInstance();
	/**
	 * Null until the first connection request and again after onUnbind.
	 */
	private static MyConnectionService instance;

	/**
	 * Destroys every connection telecom holds for this service, including any the registry no
	 * longer tracks.
	 */
	private void destroyConnections() {
		for (Connection connection : getAllConnections()) {
			if (connection != null) {
				Logger.log("MyConnectionService" + "destroyConnections", "Destroying connection: " + connection.getAddress());
				connection.destroy();
			}
		}
	}

	/**
	 * Example: a null handle and a null request give "Handle - nullnull". Non-null values give
	 * "Handle - " plus the handle, then "Request: " plus the request, with no separator between
	 * them.
	 */
	private static String describeRequest(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
		String s = "Handle - ";
		s += phoneAccountHandle == null?"null":phoneAccountHandle.toString();
		s += request != null?"Request: " + request.toString():"null";
		return s;
	}

	@Override
	@SuppressLint("MissingPermission")
	public Connection onCreateIncomingConnection(final PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request) {
		String tag = "MyConnectionService";

		// Destroy leftover connections when none are tracked
		if (connectionManager.size() == 0) {
			destroyConnections();
		}

		instance = this;

		// The request must carry extras, because a null bundle makes the next lines throw.
		Bundle extras = request.getExtras();
		// The extras number and call id serve both as CallConnection arguments and as registry
		// keys.
		String address = extras.getString("EXTRA_CALLER_NUMBER");
		String callId = extras.getString("EXTRAS_CALL_ID");

		Logger.log(tag, "onCreateIncomingConnection"
				+ ", Display name: " + extras.getString("EXTRA_CALLER_NAME")
				+ ", Call ID: " + extras.getString("EXTRAS_CALL_ID"));


		final CallConnection conn =
				new CallConnection(
						getApplicationContext(),
						address,
						extras.getString("EXTRAS_PUSH_CALLERNAME"),
						callId);

		// The shown address comes from the request itself, not from the extras number used as the
		// key.
		conn.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
		conn.setCallerDisplayName(request.getExtras().getString("EXTRA_CALLER_NAME"), TelecomManager.PRESENTATION_ALLOWED);
		conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		conn.setConnectionCapabilities(Connection.CAPABILITY_MUTE |
				Connection.CAPABILITY_SUPPORT_HOLD |
				Connection.CAPABILITY_HOLD);

		conn.setVideoState(request.getVideoState());
		// Marks the call as VoIP so the framework routes its audio that way.
		conn.setAudioModeIsVoip(true);


		// Caller number verification status is available on API 30+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Logger.log(tag, "Setting incoming connection verification status to passed");
			conn.setCallerNumberVerificationStatus(Connection.VERIFICATION_STATUS_PASSED);

		}

		// The connection is marked initialized before it is put into the ringing state.
		conn.setInitialized();
		conn.setRinging();

		// Push calls are registered without a call id, so only the address identifies them, yet
		// the lookup below still passes the call id. What telecom gets therefore depends on how
		// the registry matches that pair.
		connectionManager.addConnection(extras.getBoolean("PUSH_CALL") ? null : callId, address, conn);
		return connectionManager.findConnection(callId, address);
	}

	@Override
	@SuppressLint("MissingPermission")
	public Connection onCreateOutgoingConnection(final PhoneAccountHandle connectionManagerPhoneAccount, final ConnectionRequest request) {
		String tag = "MyConnectionService";

		// Destroy leftover connections when none are tracked
		if (connectionManager.size() == 0) {
			destroyConnections();
		}

		instance = this;

		Bundle extras = request.getExtras();
		String address = extras.getString("EXTRA_CALLER_NUMBER");
		String callId = extras.getString("EXTRAS_CALL_ID");

		// Unlike the incoming path, this logs the whole extras bundle and the request address.
		Logger.log(tag, "onCreateOutgoingConnection full extras: " + extras.toString() + ", address " + request.getAddress());

		final CallConnection conn =
				new CallConnection(
						getApplicationContext(),
						address,
						extras.getString("EXTRAS_PUSH_CALLERNAME"),
						callId);

		conn.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
		conn.setCallerDisplayName(request.getExtras().getString("EXTRA_CALLER_NAME"), TelecomManager.PRESENTATION_ALLOWED);
		conn.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
		conn.setConnectionCapabilities(Connection.CAPABILITY_MUTE |
				Connection.CAPABILITY_SUPPORT_HOLD |
				Connection.CAPABILITY_HOLD);

		conn.setVideoState(request.getVideoState());
		conn.setAudioModeIsVoip(true);

		// Caller number verification status is available on API 30+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			Logger.log(tag, "Setting outgoing connection verification status to passed");
			conn.setCallerNumberVerificationStatus(Connection.VERIFICATION_STATUS_PASSED);
		}

		conn.setInitialized();
		// Outgoing calls start in the dialing state instead of ringing.
		conn.setDialing();

		// Outgoing connections are always registered under their call id.
		connectionManager.addConnection(callId, address, conn);
		return connectionManager.findConnection(callId, address);
	}

	@Override
	public void onCreateIncomingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
		// Failures are only logged and leave the registry unchanged.
		Logger.log("MyConnectionService -- onCreateIncomingConnectionFailed", describeRequest(phoneAccountHandle, request));
	}

	@Override
	public void onCreateOutgoingConnectionFailed(PhoneAccountHandle phoneAccountHandle, ConnectionRequest request) {
		Logger.log("MyConnectionService -- onCreateOutgoingConnectionFailed", describeRequest(phoneAccountHandle, request));
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.log("MyConnectionService", "onUnbind, intent: " + (intent != null?intent.toString():"null"));
		// All telecom connections are destroyed on unbind, but the registry is not cleared here.
		destroyConnections();
		instance = null;
		return super.onUnbind(intent);
	}

	public static CallConnection getActiveConnection() {
		// Returns whichever connection the registry treats as first.
		return connectionManager.getFirstConnection();
	}

	public static CallConnection findConnection(String callId, String address) {
		return connectionManager.findConnection(callId, address);
	}

	public static MyConnectionService getInstance() {
		return instance;
	}

	public static boolean hasConnections() {
		// True when the registry tracks at least one connection.
		return connectionManager != null && connectionManager.size() > 0;
	}

	@Override
	public void onConnectionServiceFocusGained() {
		// Focus changes are only logged and do not hold or resume calls.
		Logger.log("MyConnectionService", "onConnectionServiceFocusGained");
	}

	@Override
	public void onConnectionServiceFocusLost() {
		Logger.log("MyConnectionService", "onConnectionServiceFocusLost");
	}
}
