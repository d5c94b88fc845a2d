/*
 * Mutable holder for one chat or SMS message: timestamp, type, text, sender, session, participants
 * and read, delivered, starred and archived flags, set through the constructor and setters.
 * Identity rests on the message id alone, so equals and hashCode make two objects with the same id
 * count as one in hash-based collections. Participants are parsed from a bracketed,
 * comma-separated string. A second set of accessors reads several of the same fields under media
 * and notice names, so writing a field through one name changes what the other returns.
 */
package app.data.convert;

import android.net.Uri;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SmsMessage {
    private boolean starred=false;
    private boolean archived=false;
    private String type;
    private String timestamp;
    private ArrayList<String> participants;
    private String sessionId;
    private String fromUid;
    private String fromNumber;
    private String text;
    private String messageId;
    private String smsAni;

    /**
     * Arguments are stored without checks; participants, contact name and the media fields stay
     * unset until their setters run.
     */
    public SmsMessage(String timestamp, String type, String text, String uid, String number, String sid, String _subject, String messageID) {
        this.timestamp = timestamp;
        this.type = type;
        this.text = text;
        this.fromUid = uid;
        this.fromNumber = number;
        this.sessionId = sid;
        this.subject = _subject;
        this.messageId = messageID;
    }

    public void setStarred(boolean value) {
        starred = value;
    }

    public void setSmsAni(String value) {
        smsAni = value;
    }

    public String getFromNumber() {
        return fromNumber;
    }

    public String getFromUid() {
        return fromUid;
    }

    public String getContactName() {
        return contactName;
    }

    public int getSequence() {
        return sequence;
    }

    private String contactName;
    private String subject;
    private int sequence;

    public String getMessageId() {
        return messageId;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Returns the stored list itself, or null before setParticipants, so a caller's changes affect
     * this message.
     */
    public ArrayList<String> getParticipants() {
        return participants;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getText() {
        return text;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getType() {
        return type;
    }

    public void setContactName(String value) {
        contactName = value;
    }

    private Uri attachment;
    private String rawBody;
    private boolean read;
    private boolean delivered;
    private int attachmentCount;

    public void setAttachment(Uri uri) {
        attachment = uri;
    }

    public void setRawBody(String b) {
        rawBody = b;
    }

    public Uri getAttachment() {
        return attachment;
    }

    public String getRawBody() {
        return rawBody;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public boolean isStarred() {
        return starred;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }


    /**
     * Changing the id changes equals and hashCode, so a message must not be re-keyed while it sits
     * in a hash-based set or map.
     */
    public void setMessageId(String value) {
        messageId = value;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setParticipants(String parsable) {
        this.participants = parseParticipants(parsable);
    }

    /**
     * Strips backslashes and square brackets, then splits on commas. StringTokenizer drops empty
     * tokens but keeps spaces, so "[a, b,,c]" yields "a", " b", "c". A null source throws
     * NullPointerException at the first replaceAll.
     */
    private ArrayList<String> parseParticipants(String source) {
        final ArrayList<String> participants = new ArrayList<>();
        source=source.replaceAll("\\\\","").replaceAll("","").replaceAll("\\[","").replaceAll("\\]","");
        StringTokenizer st = new StringTokenizer(source,",");
        while (st.hasMoreTokens()) {
            participants.add(st.nextToken());
        }
        return participants;
    }

    /**
     * Multi-line text dump returned by getDebugInfo; a participant list that was never set prints
     * as "empty".
     */
    public String toString2() {
        return "Timestamp: " +
                timestamp +
                ",\n" +
                "Type: " +
                type +
                ",\n" +
                "Text: " +
                text +
                ",\n" +
                "From UID: " +
                fromUid +
                ",\n" +
                "From number: " +
                fromNumber +
                ",\n" +
                "Session ID: " +
                sessionId +
                ",\n" +
                "Message ID: " +
                messageId +
                ",\n" +
                "Participants: " +
                (participants == null ? "empty" : participants.toString()) +
                ",\n" +
                "Smsani: "+
                smsAni;
    }

    /** The same message from the server (one id): MessageSync keeps one copy of each. */
    @Override
    public boolean equals(Object o) {
        // Both ids must be non-null, so a message whose id is null equals no object, itself
        // included.
        return o instanceof SmsMessage && messageId != null && messageId.equals(((SmsMessage) o).messageId);
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, which stays consistent with equals because such messages never
        // compare equal.
        return messageId != null ? messageId.hashCode() : 0;
    }

    // The names the chat screens read. MessageSync keeps a media message's kind in the flags
    // (starred: image, read: GIF, archived: video), its URL or saved file in rawBody, its MIME
    // subtype in subject and the sent file's URI in attachment; the text of a group notice names
    // the participant or the new name.
    public String getId() { return messageId; }
    public String getDebugInfo() { return toString2(); }
    public String getMediaUrl() { return rawBody; }
    /**
     * Overwrites rawBody, so getRawBody and getMediaUrl then return the local path instead of the
     * received value.
     */
    public void setLocalPath(String path) { rawBody = path; }
    public Uri getUri() { return attachment; }
    public String getMime() { return subject; }
    /**
     * These share fields with isStarred, isRead, isArchived and isDelivered, so setRead(true) on a
     * media message also makes isImage true.
     */
    public boolean isPhoto() { return starred; }
    public boolean isImage() { return read; }
    public boolean isVideo() { return archived; }
    public boolean isMediaSent() { return delivered; }
    public int getWidth() { return attachmentCount; }
    public int getHeight() { return sequence; }
    public String getTarget() { return text; }
}
