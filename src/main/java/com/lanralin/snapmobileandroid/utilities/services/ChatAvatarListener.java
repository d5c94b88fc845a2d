package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;

import d2.a_2;

import f2.q_2;

import java.util.Map;

import v2.e_2;

import w2.h_2;

class ChatAvatarListener implements e_2<Bitmap> {

    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final Context context;
    final String timestamp;
    final Map data;

    ChatAvatarListener(String s, String n, String t, String sId, String mId, Context ctx, String tstamp, Map d) {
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
    public boolean a(
            q_2 e,
            Object model,
            h_2<Bitmap> target,
            boolean isFirstResource
    ) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new ChatAvatarTask(ChatAvatarListener.this));
        return false;
    }

    @Override
    public boolean b(
            Bitmap originalResource,
            Object model,
            h_2<Bitmap> target,
            a_2 dataSource,
            boolean isFirstResource
    ) {
        return false;
    }

}
