/*
 * An EditText whose input connection accepts rich content committed by the keyboard and hands each
 * item to an ActionListener. onCreateInputConnection wraps the default connection, and the
 * wrapper's commit listener forwards the content to the callback set by setCallback.
 */
package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.os.BuildCompat;
import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.data.convert.ActionListener;

/**
 * An EditText that is enhanced for retrieving Rich Text.
 */
public class RichContentEditText extends AppCompatEditText {
    private ActionListener callback;

    public RichContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        // An empty MIME type list is advertised to the keyboard.
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{});

        return InputConnectionCompat.createWrapper(
                ic, editorInfo, new InputConnectionCompat.OnCommitContentListener() {
                    @Override
                    public boolean onCommitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
                        // flag 1: read permission on the content URI was granted
                        if (BuildCompat.isAtLeastNMR1() && (flags & 1) != 0) {
                            try {
                                if (callback != null){
                                    callback.onAction(inputContentInfo);
                                }

                            } catch (Exception e) {
                                return false;  // return false if failed
                            }
                        } else {
                            if (callback != null){
                                callback.onAction(inputContentInfo);
                            }
                        }

                        // The content is reported as consumed even when no callback is set.
                        return true;  // return true if succeeded
                    }
                });
    }

    /**
     * May be null, in which case committed content is accepted and dropped.
     */
    public void setCallback(ActionListener callback) {
        this.callback = callback;
    }
}
