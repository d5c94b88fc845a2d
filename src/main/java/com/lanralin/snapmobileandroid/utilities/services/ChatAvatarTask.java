/*
 * Runs on the background executor after a chat avatar failed to load and posts the chat
 * notification with the default avatar cut to a circle, taking every message value from the
 * listener it was given.
 */
package com.lanralin.snapmobileandroid.utilities.services;

class ChatAvatarTask implements Runnable {

    final ChatAvatarListener target;

    ChatAvatarTask(ChatAvatarListener target) {
        this.target = target;
    }

    @Override
    public void run() {
        // The suffix is " @ " plus the session or remote names; if the push had neither, it is
        // exactly " @ " and only the sender name N is used, otherwise the title reads "N @ S".
        String finalName = (target.suffix.equals(" @ ")) ? target.name : target.name + target.suffix;
        MyFirebaseMessagingService.showChatNotification(
                finalName,
                target.text,
                target.sessionId,
                target.messageId,
                MyFirebaseMessagingService.circleCrop(MyFirebaseMessagingService.loadDefaultAvatar(target.context)),
                target.timestamp,
                target.data,
                target.context
        );
    }

}
