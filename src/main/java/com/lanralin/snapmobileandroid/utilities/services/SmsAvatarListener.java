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

    SmsAvatarListener(String s, String n, String t, String sId, String mId, Context ctx, String tstamp, Map d) {
        suffix = s;
        name = n;
        text = t;
        sessionId = sId;
        messageId = mId;
        context = ctx;
        timestamp = tstamp;
        data = d;
    }

    @Override
    public boolean onLoadFailed(
            GlideException e,
            Object model,
            Target<Bitmap> target,
            boolean isFirstResource
    ) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new SmsAvatarTask(SmsAvatarListener.this));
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
