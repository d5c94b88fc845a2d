package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's RemoteConfigComponent (firebase-config is not served
 * here): the performance library only hands it on, lazily.
 */
public class RemoteConfigComponent {
}
