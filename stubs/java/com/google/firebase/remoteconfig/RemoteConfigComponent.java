package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's RemoteConfigComponent (firebase-config is not served
 * here): the performance library only holds it, lazily.
 */
public class RemoteConfigComponent {
}
