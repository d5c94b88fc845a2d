package com.lanralin.snapmobileandroid.utilities.uicomponents;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.k_2;

import c0.a_2;
import c0.c_2;
import c0.d_2;

import app.data.convert.ActionListener;

/**
 * An EditText that is enhanced for retrieving Rich Text.
 */
public class RichContentEditText extends k_2 {
    private ActionListener callback;

    public RichContentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);
        a_2.c(editorInfo, new String[]{});

        return c_2.d(
                ic, editorInfo, new c_2.b_2() {
                    @Override
                    public boolean a(d_2 inputContentInfo, int flags, Bundle opts) {
                        // flag 1: read permission on the content URI was granted
                        if (androidx.core.os.a_2.a() && (flags & 1) != 0) {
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

                        return true;  // return true if succeeded
                    }
                });
    }

    public void setCallback(ActionListener callback) {
        this.callback = callback;
    }
}
