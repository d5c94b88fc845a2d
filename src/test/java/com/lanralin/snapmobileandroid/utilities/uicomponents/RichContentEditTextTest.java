/*
 * Checks that content committed through RichContentEditText's input connection, such as a keyboard
 * GIF, is passed to the callback set with setCallback.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichContentEditTextTest {
    @Test
    public void contentCommittedByTheKeyboardReachesTheCallback() {
        RichContentEditText text = new RichContentEditText(RuntimeEnvironment.getApplication(), null);
        List<InputContentInfoCompat> received = new ArrayList<>();
        text.setCallback(received::add);
        // Content has to go through the connection from onCreateInputConnection, the way a
        // keyboard sends it, for the callback to receive it.
        InputConnection connection = text.onCreateInputConnection(new EditorInfo());
        Uri gif = Uri.parse("content://keyboard/sticker.gif");

        // commitContent returning true means the content was handled. The read-permission flag is
        // passed as a keyboard would pass it.
        assertTrue(connection.commitContent(new InputContentInfo(gif, new ClipDescription("sticker", new String[]{"image/gif"})),
                InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION, null));

        assertEquals(1, received.size());
        // The callback receives the same content URI the keyboard committed.
        assertEquals(gif, received.get(0).getContentUri());
    }
}
