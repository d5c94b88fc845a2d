package org.linphone.utils;

import androidx.appcompat.app.AppCompatActivity;

/** The base of the call screens (incoming and outgoing call, the call itself). */
public abstract class LinphoneGenericActivity extends AppCompatActivity {
}
