// Stand-in for org.linphone.mediastream.video.capture.hwconf.Hacks of the SIP stack's media
// library (no registry serves it): device quirks that the audio code checks.
package org.linphone.mediastream.video.capture.hwconf;

import android.os.Build;

public final class Hacks {
    private Hacks() {
    }

    /** The first Samsung Galaxy S models (GT-I9000 family) need their audio mode reset. */
    public static boolean needGalaxySAudioHack() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL != null
                && Build.MODEL.startsWith("GT-I9000");
    }
}
