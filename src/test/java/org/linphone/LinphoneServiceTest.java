package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.ProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import android.os.Bundle;

import app.calls.UserSession;
import messaging.CallManager;

@RunWith(RobolectricTestRunner.class)
public class LinphoneServiceTest {

    @Test
    public void theSignedInDeviceRegistersWhenTheMainScreenStartsAndSignOutUnregistersIt() {
        // the device data sign-in leaves: the device's aor and its authentication key
        UserSession.instance.sipUsername = "1001m";
        UserSession.instance.aorDomain = "acme.example";
        UserSession.instance.authenticationKey = "device-key";
        ActivityController<LinphoneActivity> main = Robolectric.buildActivity(LinphoneActivity.class).create(new Bundle());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LinphoneService.class.getName(), started.getComponent().getClassName());
        ServiceController<LinphoneService> service = Robolectric.buildService(LinphoneService.class, started).create();

        Core core = CallManager.getCore();
        ProxyConfig config = core.getDefaultProxyConfig();
        assertEquals("sip:1001m@acme.example", config.getIdentityAddress().asStringUriOnly());
        assertTrue(config.registerEnabled());
        AuthInfo auth = core.getAuthInfoList()[0];
        assertEquals("1001m", auth.getUsername());
        assertEquals("device-key", auth.getPassword());
        assertEquals("acme.example", auth.getDomain());

        UserSession.instance.logout(RuntimeEnvironment.getApplication(), false);
        assertFalse(config.registerEnabled());
        assertNull(core.getDefaultProxyConfig());
        assertEquals(0, core.getAuthInfoList().length);
        service.destroy();
        main.destroy();
    }
}
