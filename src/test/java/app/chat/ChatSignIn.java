package app.chat;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.linphone.LinphoneActivity;

import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.IdHolder;
import app.data.convert.Conversation;
import testsupport.StandInApp;

/** Chat test support: the shared sign-in, from a process without an earlier test's chat state. */
public final class ChatSignIn {

    public static LinphoneActivity as(String user, String password) throws Exception {
        // a new process: no request queue, chat tab or inbox yet
        clear(AuthManager.class, "requestQueue");
        clear(ChatAndSMSFragment.class, "instance");
        ChatAndSMSFragment.resetState();
        Conversation.conversations.clear();
        return StandInApp.signIn(user, password);
    }

    private static void clear(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** What the server holds now: a read of the object as user 1001. */
    public static String read(String object, String params) {
        try {
            return ApiManager.requestApi(ApiManager.baseUrl + "/ns-api/", "object=" + object + "&action=read&format=json"
                    + "&user=1001&domain=acme.example" + params, new IdHolder(-1), 5000, 5000, true, "test");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void until(String what, BooleanSupplier condition) {
        StandInApp.until(what, condition);
    }
}
