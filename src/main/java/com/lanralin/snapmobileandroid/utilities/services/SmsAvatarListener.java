/*
 * Glide request listener that handleSmsPush attaches to the avatar load of an SMS sender, holding
 * every value needed to post that notification. If the avatar fails to load it queues an
 * SmsAvatarTask on the shared background executor, so the message is still shown with the default
 * avatar. On success it only returns false, which lets Glide deliver the bitmap to SmsMediaTarget,
 * the target set on the same request.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

import java.util.Map;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

class SmsAvatarListener implements RequestListener<Bitmap> {

    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final Context context;
    final String timestamp;
    final Map data;

    SmsAvatarListener(String suffix, String name, String text, String sessionId, String messageId, Context context, String timestamp, Map data) {
        this.suffix = suffix;
        this.name = name;
        this.text = text;
        this.sessionId = sessionId;
        this.messageId = messageId;
        this.context = context;
        this.timestamp = timestamp;
        this.data = data;
    }

    @Override
    public boolean onLoadFailed(
            GlideException e,
            Object model,
            Target<Bitmap> target,
            boolean isFirstResource
    ) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new SmsAvatarTask(SmsAvatarListener.this));
        // Returning false lets Glide also pass the failure to the target; SmsMediaTarget does not
        // override that callback, so the queued task is what posts the notification.
        return false;
    }

    @Override
    public boolean onResourceReady(
            Bitmap originalResource,
            Object model,
            Target<Bitmap> target,
            DataSource dataSource,
            boolean isFirstResource
    ) {
        return false;
    }

}
