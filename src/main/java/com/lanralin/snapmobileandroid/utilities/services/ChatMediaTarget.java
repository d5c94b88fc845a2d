package com.lanralin.snapmobileandroid.utilities.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.Map;

import w2.c_2;

import x2.b_2;

class ChatMediaTarget extends c_2<Bitmap> {

    final String suffix;
    final String name;
    final String text;
    final String sessionId;
    final String messageId;
    final String timestamp;
    final Map data;
    final Context context;

    ChatMediaTarget(String s, String n, String t, String sId, String mId, String tStamp, Map cData, Context ctx) {
        suffix = s;
        name = n;
        text = t;
        sessionId = sId;
        messageId = mId;
        timestamp = tStamp;
        data = cData;
        context = ctx;
    }

    @Override
    public void j(Drawable placeholder) {
        //doing nothing here
    }

    @Override
    public void k(Bitmap resource, b_2<? super Bitmap> transition) {
        MyFirebaseMessagingService.backgroundExecutor.submit(new ChatMediaTask(ChatMediaTarget.this, resource));
    }

}
