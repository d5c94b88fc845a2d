/*
 * Mutable bag of flags, numbers and two strings describing a call screen: video, audio, ringing,
 * direction, mute, speaker, hold, recording, visibility, a progress value with min and max, and a
 * title and subtitle. Each field has a plain getter and setter with no checks, so progress is not
 * held between minValue and maxValue. A second set of getters reads the same fields under
 * contact-row names, so one object serves either screen but not both at once.
 */
package app.data.convert;

public class UiState {

    private boolean video=false;
    private boolean audio=false;
    private boolean ringing=false;
    private boolean outgoing=false;

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeaker() {
        return speaker;
    }

    public boolean isRecording() {
        return recording;
    }

    private boolean muted=false;
    private boolean speaker=false;
    private boolean hold=false;
    private boolean recording=false;
    /**
     * visible starts true while every other flag starts false; progress, minValue and maxValue
     * start at 0 and both strings at null.
     */
    private boolean visible=true;
    private int progress=0;
    private int minValue;
    private int maxValue;
    private String subtitle;
    private String title;
    private boolean connected=false;

    public boolean isConnected() {
        return connected;
    }

    public boolean isAudio() {
        return audio;
    }

    public boolean isRinging() {
        return ringing;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public int getProgress() {
        return progress;
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isHold() {
        return hold;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Stored as given, even when it falls outside minValue..maxValue.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public void setAudio(boolean audio) {
        this.audio = audio;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVideo() {
        return video;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    public void setSpeaker(boolean enabled) {
        this.speaker = enabled;
    }

    public void setHold(boolean hold) {
        this.hold = hold;
    }

    // The names the presence bindings read: a contact detail row drawn from these values.
    public String getAlias() { return title; }
    /**
     * Each alias shares its field with a call-state getter, so setMuted(true) also makes
     * isAvatarVisible true and setProgress changes the action type. The icon resource and presence
     * state start at 0 until setMinValue and setMaxValue run.
     */
    public int getIconResource() { return minValue; }
    public int getActionType() { return progress; }
    public int getPresenceState() { return maxValue; }
    public boolean isClickable() { return connected; }
    public boolean isTopIconVisible() { return ringing; }
    public boolean isBottomIconVisible() { return outgoing; }
    public boolean isIconVisible() { return audio; }
    public boolean isVideoVisible() { return video; }
    /**
     * This is the only alias that starts true, because visible defaults to true.
     */
    public boolean isActionVisible() { return visible; }
    public boolean isPresenceVisible() { return recording; }
    public boolean isAvatarVisible() { return muted; }
    public boolean isLeftIconVisible() { return hold; }
    public boolean isRightIconVisible() { return speaker; }
}
