/*
 * Tells whether a Bluetooth headset is connected and whether call audio goes to it, and moves
 * audio to it over SCO. One shared instance is made on first use. Audio state is read from the
 * system audio service, which is reached through the CallManager's context, so every audio query
 * answers false, and routing does nothing, while there is no CallManager. isBluetoothAvailable is
 * the gate the other checks use, so a connected headset also rules out the USB-only answer.
 */
package org.linphone.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import messaging.CallManager;

/**
 * Bluetooth headsets for call and voicemail audio: whether one is connected, whether audio goes
 * to it, and sending audio there (over SCO).
 */
public class BluetoothManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static BluetoothManager instance;

    public static BluetoothManager getInstance() {
        if (instance == null) {
            instance = new BluetoothManager();
        }
        return instance;
    }

    /** A watch or other wearable does not carry call audio. */
    public static boolean isWearable(BluetoothClass bluetoothClass) {
        return bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.WEARABLE;
    }

    private AudioManager getAudioManager() {
        CallManager manager = CallManager.getInstance();
        // Null when no CallManager exists yet; every caller checks for it and then returns false
        // or does nothing.
        return manager == null ? null : (AudioManager) manager.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** A Bluetooth headset (hands-free profile) is connected. */
    @SuppressWarnings("MissingPermission")
    public boolean isBluetoothAvailable() {
        // Needs the adapter to exist, be switched on, and have the headset profile connected;
        // missing any of the three gives false.
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            // Without the Bluetooth permission the adapter calls throw, and this is treated the
            // same as no headset.
            return false;
        }
    }

    public boolean isBluetoothHeadsetAvailable() {
        return isBluetoothAvailable();
    }

    /** A USB headset is plugged in and no Bluetooth headset is connected. */
    public boolean hasOnlyUsbHeadset() {
        AudioManager audioManager = getAudioManager();
        // A connected Bluetooth headset gives false here even when a USB headset is also plugged
        // in.
        if (audioManager == null || isBluetoothAvailable()) return false;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (device.getType() == AudioDeviceInfo.TYPE_USB_HEADSET) return true;
        }
        return false;
    }

    public boolean isUsingBluetoothRoute() {
        AudioManager audioManager = getAudioManager();
        // Reports only whether SCO is on in the audio service, not whether a headset is connected.
        return audioManager != null && audioManager.isBluetoothScoOn();
    }

    public boolean isUsingBluetoothAudioRoute() {
        return isUsingBluetoothRoute();
    }

    public void routeAudioToBluetooth() {
        AudioManager audioManager = getAudioManager();
        // Does nothing when no headset is connected, so the speaker setting is left alone in that
        // case.
        if (audioManager == null || !isBluetoothAvailable()) return;
        // The speaker is switched off first so that audio does not stay on it once SCO starts.
        audioManager.setSpeakerphoneOn(false);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }
}
