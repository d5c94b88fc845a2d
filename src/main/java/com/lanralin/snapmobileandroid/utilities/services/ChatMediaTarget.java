/*
 * Glide target that receives the avatar bitmap of a chat sender loaded in handleChatPush. When the
 * bitmap is ready it passes the bitmap and the copied message values to a ChatMediaTask on the
 * shared background executor. The crop and the notification work then run there and not in the
 * Glide callback. Load failures are handled by ChatAvatarListener, which is set on the same
 * request.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.Map;

import com.bumptech.glide.request.target.CustomTarget;

import com.bumptech.glide.request.transition.Transition;

class ChatMediaTarget extends CustomTarget<Bitmap> {

    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final String timestamp;
    final Map data;
    final Context context;

    ChatMediaTarget(String suffix, String name, String text, String sessionId, String messageId, String timestamp, Map data, Context context) {
        this.suffix = suffix;
        this.name = name;
        this.text = text;
        this.sessionId = sessionId;
        this.messageId = messageId;
        this.timestamp = timestamp;
        this.data = data;
        this.context = context;
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {
        //doing nothing here
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        // The executor has one thread, so these tasks run one at a time in submission order.
        MyFirebaseMessagingService.backgroundExecutor.submit(new ChatMediaTask(ChatMediaTarget.this, resource));
    }

}
