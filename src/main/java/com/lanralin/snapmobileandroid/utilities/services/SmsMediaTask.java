/*
 * Posts the SMS notification on the background executor with the loaded avatar cut to a 100 by 100
 * circle, using the same title rule as SmsAvatarTask.
 */
package com.lanralin.snapmobileandroid.utilities.services;

import android.graphics.Bitmap;

class SmsMediaTask implements Runnable {

    final SmsMediaTarget target;
    final Bitmap bitmap;

    SmsMediaTask(SmsMediaTarget target, Bitmap bitmap) {
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // A suffix of only " @ " carries no session name, so just the sender name is shown.
        String finalName = (target.suffix.equals(" @ ")) ? target.name : target.name + target.suffix;
        MyFirebaseMessagingService.showChatNotification(
            finalName,
            target.text,
            target.sessionId,
            target.messageId,
            MyFirebaseMessagingService.circleCrop(bitmap),
            target.timestamp,
            target.data,
            target.context
        );
    }

}
