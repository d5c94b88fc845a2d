/*
 * Feeds a RecyclerView chat thread from a list of SmsMessage objects and draws each message in one
 * of five row layouts: own text, received text, own media, received media, or a group status line.
 * getItemViewType sorts each message by whether it carries media and whether the current session
 * sent it. onCreateViewHolder inflates the matching holder, and onBindViewHolder passes each row
 * to one binder per kind. Binders group runs of messages from one sender using two per-position
 * caches, plus isGroupEnd, which is worked out at bind time from timestamps and senders. Methods
 * that insert, remove or replace messages rebuild or extend those caches. Media rows also read two
 * maps and a transfer registry to choose a load source and status text, and they start a
 * background file download for https media URLs.
 */
package app.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.lanralin.snapmobileandroid.fragments.MMSFullscreenView;
import com.redcloud.mobile.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.linphone.LinphoneActivity;

import app.auth.ContactLookup;
import app.auth.ImageLoader;
import app.auth.NumberFormatter;
import app.calls.AccountInfo;
import app.calls.Contact;
import app.calls.ServerContact;
import app.calls.UserSession;
import app.data.convert.QuitListener;
import app.data.convert.SmsMessage;
import app.data.convert.TransferRegistry;
import app.data.convert.UriListener;
import app.data.convert.VoidListener;
import org.apache.http.util.ByteArrayBuffer;
import logging.DisplayUtils;
import logging.Logger;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. The two
     * must agree, because each binder casts the holder to the class created for its id.
     */
    private static final int itemChatMessageSent = 0;
    private static final int itemChatMessageReceived = 1;
    private static final int mmsPictureViewSent = 2;
    private static final int mmsPictureViewReceived = 3;
    private static final int groupChatStatusUpdate = 4;

    /**
     * Used to inflate layouts, read resources and start activities. Click, copy and link handlers
     * cast it to LinphoneActivity to show snackbars and contact sheets, so the host activity must
     * be that class.
     */
    private final Activity activity;
    /**
     * Called when the last row is bound, or its photo finishes loading, while scrollToEndPending
     * is set.
     */
    private final VoidListener scrollListener;
    /**
     * Notified each time addMessage appends a message, after the adapter has been told to rebind.
     */
    private final QuitListener dataChangeListener;
    /**
     * Receives a sent media message's URI when its picture is tapped while the transfer registry
     * still holds a transfer for that URI.
     */
    private final UriListener mediaActionListener;
    /**
     * When true, received rows at the end of a group show the sender's escaped name in bold before
     * the relative time.
     */
    private final boolean showContactName;
    /**
     * Chooses the background drawable of own text bubbles: the green variant when true, the orange
     * one otherwise.
     */
    private final boolean outgoingGreen;

    /**
     * The constructor replaces this with the caller's list itself, so adapter and caller share one
     * list object. replaceMessages refills that same object rather than swapping it.
     */
    private ArrayList<SmsMessage> messages = new ArrayList<>();
    /**
     * Static, so one flag is shared by every instance of this adapter. addMessage sets it and
     * prependMessage clears it. The first binder that handles the last position while it is set
     * clears it and calls scrollListener, so at most one scroll fires per append.
     */
    private static boolean scrollToEndPending = false;
    /**
     * Maps a message id to whether its media counts as ready. Each id is seeded once from isPhoto
     * or isImage, and the value is copied into the sent picture holder's mediaDownloaded field.
     * Later binds keep the first value.
     */
    private HashMap<String, Boolean> downloadedByMessageId = new HashMap<>();
    /**
     * Keyed by the message object. True makes the own media row show a spinner and a dark filter,
     * load from the local URI and show transfer status text. False loads the remote URL and shows
     * the time. Seeded from isMediaSent on first bind; resetSentFlag and updateMediaSentStatus
     * overwrite it.
     */
    private HashMap<SmsMessage, Boolean> mediaSentByMessage = new HashMap<>();

    // Per-position flags: group start (avatar shown) and extra top padding
    private final HashMap<Integer, Boolean> groupStartCache = new HashMap<>();
    /**
     * Both caches are keyed by adapter position, so any insertion or removal before the end shifts
     * their meaning and they must be rebuilt. Binders unbox these values, so every position that
     * gets bound needs an entry.
     */
    private final HashMap<Integer, Boolean> topPaddingCache = new HashMap<>();

    /**
     * Holds the views of an own text row, looked up once per inflated view so that binding only
     * sets content.
     */
    public static class SentTextViewHolder extends RecyclerView.ViewHolder {
        TextView bodyText;
        TextView timeText;
        ConstraintLayout bubbleLayout;

        public SentTextViewHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            bubbleLayout = itemView.findViewById(R.id.chat_sent_bubble_layout);
        }
    }

    // Define the view holder
    public static class ReceivedTextViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views of a received text row: body, time line, avatar with an initials overlay, and the
         * availability decorations (two dots and two border circles) that bindReceivedText toggles
         * on each bind.
         */
        TextView bodyText;
        TextView timeText;
        CircleImageView chatAvatar;
        RelativeLayout textParentLayout;
        RelativeLayout receivedAvatarLayout;
        RelativeLayout receivedBubbleLayout;
        TextView avatarInitialsText;
        CircleImageView leftBorderCircle;
        CircleImageView borderCircle;
        ImageView chatAvailabilityDot;
        ImageView callAvailabilityDot;

        ReceivedTextViewHolder(View itemView) {
            super(itemView);
            bodyText = itemView.findViewById(R.id.text_message_body);
            timeText = itemView.findViewById(R.id.text_message_time);
            chatAvatar = itemView.findViewById(R.id.chat_gravatar);
            textParentLayout = itemView.findViewById(R.id.text_parent_layout);
            receivedAvatarLayout = itemView.findViewById(R.id.chat_received_gravatar);
            receivedBubbleLayout = itemView.findViewById(R.id.chat_received_bubble_layout);
            avatarInitialsText = itemView.findViewById(R.id.chat_image_initials);
            leftBorderCircle = itemView.findViewById(R.id.left_border_circle);
            borderCircle = itemView.findViewById(R.id.border_circle);
            chatAvailabilityDot = itemView.findViewById(R.id.message_chat_availability);
            callAvailabilityDot = itemView.findViewById(R.id.message_call_availability);
        }
    }

    // Define the view holder
    public static class SentPictureViewHolder extends RecyclerView.ViewHolder {
        /**
         * The picture shows the media thumbnail. The spinner and the status line reflect the send
         * state held in mediaSentByMessage, and the play circle marks non-photo media.
         */
        ImageView pictureView;
        TextView pictureStatusText;
        ImageView playCircle;
        ProgressBar progressSpinner;
        /**
         * Public fields. mediaUri is filled from the first message bound while it is null.
         * mediaDownloaded is overwritten on every bind from downloadedByMessageId.
         */
        public Uri mediaUri;
        public boolean mediaDownloaded;

        public SentPictureViewHolder(View itemView) {
            super(itemView);
            pictureView = itemView.findViewById(R.id.chat_picture_view);
            pictureStatusText = itemView.findViewById(R.id.send_picture_status);
            playCircle = itemView.findViewById(R.id.play_circle);
            progressSpinner = itemView.findViewById(R.id.mms_progress_spinner);
        }
    }

    // Define the view holder
    public static class ReceivedPictureViewHolder extends RecyclerView.ViewHolder {
        /**
         * The same avatar and availability views as the received text holder, plus the picture,
         * the play overlay and the status line. receivedBubbleLayout is the parent that takes the
         * top padding.
         */
        ImageView chatPictureView;
        TextView pictureStatusText;
        ImageView playCircle;
        CircleImageView receivedAvatar;
        RelativeLayout receivedAvatarLayout;
        LinearLayout receivedBubbleLayout;
        TextView avatarInitialsText;
        CircleImageView leftBorderCircle;
        CircleImageView borderCircle;
        ImageView chatAvailabilityDot;
        ImageView callAvailabilityDot;

        public ReceivedPictureViewHolder(View itemView) {
            super(itemView);
            chatPictureView = itemView.findViewById(R.id.chat_picture_view);
            receivedAvatar = itemView.findViewById(R.id.gravatar_received);
            pictureStatusText = itemView.findViewById(R.id.send_picture_status);
            playCircle = itemView.findViewById(R.id.play_circle);
            receivedAvatarLayout = itemView.findViewById(R.id.received_gravatar_layout);
            receivedBubbleLayout = itemView.findViewById(R.id.mms_received_parent_view);
            avatarInitialsText = itemView.findViewById(R.id.chat_image_initials);
            chatAvailabilityDot = itemView.findViewById(R.id.message_chat_availability);
            callAvailabilityDot = itemView.findViewById(R.id.message_call_availability);
            leftBorderCircle = itemView.findViewById(R.id.left_border_circle);
            borderCircle = itemView.findViewById(R.id.border_circle);
        }
    }

    public static class StatusViewHolder extends RecyclerView.ViewHolder {
        /**
         * Single line showing a rendered group change, such as a rename or an added or removed
         * participant.
         */
        TextView statusText;

        public StatusViewHolder(View itemView) {
            super(itemView);
            statusText = itemView.findViewById(R.id.group_chat_update);
        }
    }

    /**
     * Decides whether a row is the last of a visual group, which controls whether its time or
     * status line shows. A row ends a group when it is the final message, when the next message is
     * not under a minute later or cannot be parsed, or when the next message has a different
     * sender. Positions past the end return false.
     */
    private boolean isGroupEnd(int position) {
        if (messages == null || messages.isEmpty()) return false;
        if (position < messages.size()) {
            if (position == messages.size() - 1) return true;
            if (isNextNotification(position)) return true;
            if (!isWithinMinuteOfNext(position)) return true;

            String uid = messages.get(position).getFromUid();
            String chat = messages.get(position).getFromNumber();

            // Sender identity is the uid when it is non-empty, and the number only otherwise.
            // Example: this row's uid "u1" with a next row whose uid is null gives
            // !"u1".equals(null) = true, so the group ends.
            if (uid != null && !uid.equals("")) {
                return !uid.equals(messages.get(position + 1).getFromUid());
            } else {
                // Reached only for rows without a uid, so the number must be non-null for the
                // comparison to run.
                return !chat.equals(messages.get(position + 1).getFromNumber());
            }
        } else {
            return false;
        }
    }

    /**
     * Decides whether a row starts a group, which shows the avatar and the tailed bubble on
     * received rows. Position 0 always starts one. A row right after one whose uid contains the
     * session user id also starts one, so a received reply to an own message shows its avatar.
     * Timestamps play no part here.
     */
    private boolean isGroupStart(int position, String uid, String chat) {
        if (position == 0) return true;

        SmsMessage previous = messages.get(position - 1);
        // A previous message may have only a number, so its uid is checked for null first.
        if (previous.getFromUid() != null && previous.getFromUid().contains(UserSession.getUserId())) return true;

        // A status line or participant notification before a row breaks the run, so the row after
        // it starts a fresh group.
        if (isParticipantNotification(previous) || isStatusUpdate(previous)) return true;

        // Same sender rule as isGroupEnd: compare uids when this row has one, compare numbers
        // otherwise.
        if (uid != null && !uid.equals("")) {
            return !uid.equals(previous.getFromUid());
        } else {
            return !chat.equals(previous.getFromNumber());
        }
    }

    /**
     * Returns true when senderNumber equals the number of any SMS account in the session. A null
     * or empty account list gives false. The match is exact string equality, so two spellings of
     * one number, such as with and without a leading plus, count as different.
     */
    private boolean isOwnSmsNumber(String senderNumber) {
        List<AccountInfo> accountsInfoList = null;

        if (UserSession.instance.getAllSmsNumbers() != null) {
            if (!UserSession.instance.getAllSmsNumbers().isEmpty()) {
                accountsInfoList = UserSession.instance.getAllSmsNumbers();
            }
        }

        if (accountsInfoList != null) {
            for (AccountInfo accountInfo: accountsInfoList) {
                if (accountInfo.getNumber().equals(senderNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A message is own when its uid matches the session address ignoring case. A message without a
     * uid falls back to matching its number against the session's SMS accounts. This result splits
     * rows into sent and received layouts.
     */
    private boolean isOwnMessage(SmsMessage message) {
        if (message.getFromUid() != null && !message.getFromUid().equals("")) {
            return message.getFromUid().equalsIgnoreCase(UserSession.getUserAddress());
        } else {
            return isOwnSmsNumber(message.getFromNumber());
        }
    }

    /**
     * Group change events that render as a status line. getType must be non-null, since equals is
     * called on it.
     */
    private boolean isStatusUpdate(SmsMessage message) {
        return message.getType().equals("chat-name-change") ||
                message.getType().equals("chat-participant-remove") ||
                message.getType().equals("chat-participant-add") ||
                message.getType().equals("chat-participant-leave");
    }

    /**
     * Participant notifications are treated like status updates for grouping, but bindStatusUpdate
     * draws nothing for them.
     */
    private boolean isParticipantNotification(SmsMessage message) {
        return message.getType().equals("chat-participant-remove-notification") ||
               message.getType().equals("chat-participant-add-notification");
    }

    /**
     * Tests the same two types as isParticipantNotification; bindStatusUpdate uses it to skip
     * rendering.
     */
    private boolean isHiddenNotification(SmsMessage message) {
        return message.getType().equals("chat-participant-remove-notification") ||
               message.getType().equals("chat-participant-add-notification");
    }

    /**
     * Reads position + 1, so callers must rule out the last position first, as isGroupEnd does.
     */
    private boolean isNextNotification(int position) {
        SmsMessage nextMessage = messages.get(position + 1);
        return !isMediaMessage(nextMessage) && !isPlainText(nextMessage);
    }

    /**
     * Drives the top padding: true when this row's sender differs from the previous row's.
     * Position 0, and rows after a status line or participant notification, return false and get
     * the small padding unless another rule adds it.
     */
    private boolean isSenderSwitch(int position, String uid, String chat) {
        if (position == 0) return false;

        SmsMessage previous = messages.get(position - 1);
        if (isParticipantNotification(previous) || isStatusUpdate(previous)) return false;

        if (uid != null && !uid.equals("")) {
            return !uid.equals(previous.getFromUid());
        } else {
            return !chat.equals(previous.getFromNumber());
        }
    }

    /**
     * Media is detected by either flag or by any non-null media URL, so a message with a media URL
     * set counts as media whatever its flags say.
     */
    private boolean isMediaMessage(SmsMessage message) {
        return (message.isPhoto() || message.isVideo() || message.getMediaUrl() != null);
    }

    private boolean hasRemoteMediaUrl(SmsMessage message) {
        return message.getMediaUrl() != null && message.getMediaUrl().contains("https://");
    }

    /**
     * Defined as the opposite of isMediaMessage, so every message is exactly one of the two.
     */
    private boolean isPlainText(SmsMessage message) {
        return !isMediaMessage(message);
    }

    /**
     * Parses both timestamps as "yyyy-MM-dd HH:mm:ss" in GMT and returns true when the next one is
     * under 60000 ms later. Example: 10:00:05 then 10:00:59 differ by 54000 ms, true. 10:00:05
     * then 10:01:05 differ by exactly 60000, false. A next timestamp earlier than this one gives a
     * negative difference and so true. The last position and any parse failure give false.
     */
    private boolean isWithinMinuteOfNext(int position) {
        if (position == messages.size() - 1) return false;

        // A new formatter is made on each call. SimpleDateFormat is not thread-safe, so a shared
        // instance would need guarding.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        TimeZone timeZone = TimeZone.getTimeZone("GMT");
        simpleDateFormat.setTimeZone(timeZone);

        String nextItemTimestamp = messages.get(position + 1).getTimestamp();
        String currentItemTimestamp = messages.get(position).getTimestamp();

        try {
            Date nextItemDate = simpleDateFormat.parse(nextItemTimestamp);
            Date currentItemDate = simpleDateFormat.parse(currentItemTimestamp);

            long difference = nextItemDate.getTime() - currentItemDate.getTime();

            return difference < 60000;

        } catch (Exception e) {
            // A null or malformed timestamp lands here and counts as a gap, which ends the group
            // at this row.
            e.printStackTrace();
            return false;
        }
    }

    public MessageAdapter(ArrayList<SmsMessage> chatMessages,
                          Activity activity,
                          VoidListener scrollListener,
                          QuitListener dataChangeListener,
                          UriListener mediaActionListener,
                          boolean showContactName,
                          boolean outgoingGreen) {
        // Keeps the caller's list rather than a copy. Later changes the caller makes to it show in
        // getItemCount, but the caches are not updated for them.
        messages = chatMessages;
        this.activity = activity;
        this.scrollListener = scrollListener;
        this.dataChangeListener = dataChangeListener;
        this.mediaActionListener = mediaActionListener;
        this.showContactName = showContactName;
        this.outgoingGreen = outgoingGreen;

        // Compute caches once — binders read O(1)
        groupStartCache.clear();
        topPaddingCache.clear();
        // Builds one entry per index, so every initial position has both flags before the first
        // bind.
        for (int i = 0; i < chatMessages.size(); i++) {
            SmsMessage m = chatMessages.get(i);
            groupStartCache.put(i, isGroupStart(i, m.getFromUid(), m.getFromNumber()));
            // In the constructor, top padding is large when the sender changes or when the next
            // message is not within a minute; this includes the last row, since
            // isWithinMinuteOfNext returns false there. Example: three rows from one sender a few
            // seconds apart get small, small, then large padding.
            topPaddingCache.put(i, isSenderSwitch(i, m.getFromUid(), m.getFromNumber()) || !isWithinMinuteOfNext(i));
        }
    }

    /**
     * Writes false for the message at position only when position is the last index. Any other
     * position, including one out of range, is ignored. Example: with 5 messages, only position 4
     * is changed.
     */
    public void resetSentFlag(int position) {
        if (position >= (messages.size() - 1) && position < messages.size()) {
            mediaSentByMessage.put(messages.get(position), false);
        }
    }

    // Method to add a new message to the list and notify the adapter
    public void addMessage(SmsMessage message) {
        // Set before notifying, so the binder of the new last row sees it and scrolls once.
        scrollToEndPending = true;
        messages.add(message);
        notifyItemRangeInserted(messages.size() - 1, 1);

        // Only compute for the new tail message
        int newIndex = messages.size() - 1;
        // Only the new tail's entries are computed. Appending shifts no positions, so earlier
        // entries stay valid. Top padding here comes from the sender switch alone.
        groupStartCache.put(newIndex, isGroupStart(newIndex, messages.get(newIndex).getFromUid(), messages.get(newIndex).getFromNumber()));
        topPaddingCache.put(newIndex, isSenderSwitch(newIndex, messages.get(newIndex).getFromUid(), messages.get(newIndex).getFromNumber()));
        // A full rebind after the range insert also refreshes the previous tail, whose group end
        // and time line can change once a follower exists.
        notifyDataSetChanged();
        // Fires after the list and caches are updated, so the listener sees the appended message
        // in place.
        if (dataChangeListener != null) dataChangeListener.onQuit();
    }

    public void prependMessage(SmsMessage message) {
        // Cancels any pending scroll to the end, since older history goes in at the top.
        scrollToEndPending = false;
        messages.add(0, message);
        notifyItemRangeInserted(0, 1);

        // Recompute caches for all positions (items shifted)
        groupStartCache.clear();
        topPaddingCache.clear();
        for (int i = 0; i < messages.size(); i++) {
            SmsMessage m = messages.get(i);
            groupStartCache.put(i, isGroupStart(i, m.getFromUid(), m.getFromNumber()));
            topPaddingCache.put(i, isSenderSwitch(i, m.getFromUid(), m.getFromNumber()));
        }
    }

    public void clearMessages() {
        // Size is read before clearing so the removal range covers every old row. Both media maps
        // are dropped too, so media state is seeded again from the messages on their next bind.
        int size = messages.size();
        messages.clear();
        topPaddingCache.clear();
        groupStartCache.clear();
        downloadedByMessageId.clear();
        mediaSentByMessage.clear();
        notifyItemRangeRemoved(0, size);
    }

    public SmsMessage getMessage(int position) {
        SmsMessage message = null;

        // Returns null rather than throwing for a negative or too large position, or for a null or
        // empty list.
        if (messages != null && !messages.isEmpty() && position >= 0) {
            if (position < messages.size()) message = messages.get(position);
        }

        return message;
    }

    @Override
    public int getItemViewType(int position) {
        SmsMessage message = messages.get(position);
        int messageType;

        // A null element maps to -1, which onCreateViewHolder handles in its default branch.
        if (message == null) {
            messageType = -1;
        } else if (isPlainText(message) && isOwnMessage(message) && !isStatusUpdate(message) && !isParticipantNotification(message)) {
            Logger.log("getItemViewType", "0");
            messageType = itemChatMessageSent;
        } else if (isPlainText(message) && !isOwnMessage(message) && !isStatusUpdate(message) && !isParticipantNotification(message)) {
            Logger.log("getItemViewType", "1");
            messageType = itemChatMessageReceived;
        } else if (isMediaMessage(message) && isOwnMessage(message)) {
            Logger.log("getItemViewType", "2");
            messageType = mmsPictureViewSent;
        } else if (isMediaMessage(message) && !isOwnMessage(message)) {
            Logger.log("getItemViewType", "4");
            messageType = mmsPictureViewReceived;
        } else {
            messageType = groupChatStatusUpdate;
        }

        return messageType;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // Each id inflates its own layout without attaching it to parent; RecyclerView attaches
        // the view itself.
        switch (viewType) {
            case itemChatMessageSent:
                view = LayoutInflater.from(activity).inflate(R.layout.item_chat_message_sent, parent, false);
                return new SentTextViewHolder(view);
            case itemChatMessageReceived:
                view = LayoutInflater.from(activity).inflate(R.layout.item_chat_message_received, parent, false);
                return new ReceivedTextViewHolder(view);
            case mmsPictureViewSent:
                view = LayoutInflater.from(activity).inflate(R.layout.mms_picture_view, parent, false);
                return new SentPictureViewHolder(view);
            case mmsPictureViewReceived:
                view = LayoutInflater.from(activity).inflate(R.layout.mms_picture_view_received, parent, false);
                return new ReceivedPictureViewHolder(view);
            case groupChatStatusUpdate:
                view = LayoutInflater.from(activity).inflate(R.layout.group_chat_status_update, parent, false);
                return new StatusViewHolder(view);
            default:
                return new SentTextViewHolder(null);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Logger.log("onBindViewHolder", "true");
        SmsMessage message = messages.get(position);

        // getItemViewType is worked out again here and must give the same id that chose this
        // holder's class, or the cast inside the chosen binder fails.
        if (getItemViewType(position) == itemChatMessageSent) {
            bindSentText(holder, position, message);
        } else if (getItemViewType(position) == itemChatMessageReceived) {
            bindReceivedText(holder, position, message);
        } else if (getItemViewType(position) == mmsPictureViewSent) {
            bindSentPicture(holder, position, message);
        } else if (getItemViewType(position) == mmsPictureViewReceived) {
            bindReceivedPicture(holder, position, message);
        } else {
            bindStatusUpdate(holder, position, message);
        }
    }

    /**
     * Binds a received text row: availability decoration, linked body, time line at group end,
     * then padding and avatar from the caches, a pending scroll, and copy-on-long-press handlers.
     */
    private void bindReceivedText(RecyclerView.ViewHolder holder, int position, SmsMessage message) {
        String log = message.getDebugInfo();
        Logger.log("Message Received Debug", log);

        String gravitar = getAvatarUrlFor(message.getFromUid());
        Logger.log("Message received", message.getText().toCharArray().toString());

        String finalName;
        String userName = message.getFromUid();
        // Drops everything from the first "@", so an address-style uid such as "u1@host" is looked
        // up as "u1". A null or empty result falls back to the sender number.
        if (userName != null && userName.contains("@")) {
            userName = userName.substring(0, userName.indexOf("@"));
        }

        if (userName == null || (userName != null && userName.equals(""))) {
            finalName = message.getFromNumber();
        } else {
            finalName = userName;
        }

        Contact contact = ContactLookup.find(finalName);

        // Decorations show only for server contacts whose status is not -1. Status codes 0, 1 and
        // 2 each set a fixed fill colour on the border circle, and the flagged state adds the left
        // circle and the chat dot.
        if (contact instanceof ServerContact && ((ServerContact) contact).getStatus() != -1) {
            ReceivedTextViewHolder textHolder = (ReceivedTextViewHolder) holder;
            textHolder.callAvailabilityDot.setVisibility(View.VISIBLE);
            textHolder.borderCircle.setVisibility(View.VISIBLE);
            if (contact.isFlagged()) {
                textHolder.leftBorderCircle.setVisibility(View.VISIBLE);
                textHolder.chatAvailabilityDot.setVisibility(View.VISIBLE);
            } else {
                textHolder.leftBorderCircle.setVisibility(View.GONE);
                textHolder.chatAvailabilityDot.setVisibility(View.GONE);
            }

            switch (((ServerContact) contact).getStatus()) {
                case 0:
                    textHolder.borderCircle.setImageDrawable(new ColorDrawable(0xFF00AA00));
                    break;
                case 1:
                    textHolder.borderCircle.setImageDrawable(new ColorDrawable(0xFF999999));
                    break;
                case 2:
                    textHolder.borderCircle.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;
            }
        } else {
            ReceivedTextViewHolder textHolder = (ReceivedTextViewHolder) holder;
            textHolder.chatAvailabilityDot.setVisibility(View.GONE);
            textHolder.leftBorderCircle.setVisibility(View.GONE);
            textHolder.borderCircle.setVisibility(View.GONE);
            textHolder.callAvailabilityDot.setVisibility(View.GONE);
        }

        // The trimmed body goes through linkify. LinkMovementMethod is needed so the clickable
        // spans receive taps. Any exception here, for example from a null body, is only printed.
        try {
            ((ReceivedTextViewHolder) holder).bodyText.setText(linkify(message.getText().trim()));
            ((ReceivedTextViewHolder) holder).bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only the last row of a group shows the time line. With showContactName, the sender's
        // name is escaped and bolded before a middle dot and the relative time.
        if (isGroupEnd(position)) {
            ReceivedTextViewHolder textHolder = (ReceivedTextViewHolder) holder;
            textHolder.timeText.setVisibility(View.VISIBLE);
            if (showContactName) {
                Spanned timeData = Html.fromHtml("<b>" + htmlText(getSenderDisplayName(message.getFromUid(), message.getFromNumber())) + "</b> · " + DisplayUtils.formatRelativeTime(message.getTimestamp(), activity));
                textHolder.timeText.setText(timeData);
            } else {
                textHolder.timeText.setText(DisplayUtils.formatRelativeTime(message.getTimestamp(), activity));
            }
        } else {
            ((ReceivedTextViewHolder) holder).timeText.setVisibility(View.GONE);
        }

        ((ReceivedTextViewHolder) holder).chatAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The captured contact may be null when the lookup missed; showContactSheet
                // receives it as it is.
                if (activity != null) {
                    ((LinphoneActivity) activity).showContactSheet(contact);
                }
            }
        });

        // The cache returns null for a position with no entry.
        // Unboxing that null throws.
        if (topPaddingCache.get(position)) {
            ((ReceivedTextViewHolder) holder).textParentLayout.setPaddingRelative(0, 100, 0, 0);
        } else {
            ((ReceivedTextViewHolder) holder).textParentLayout.setPaddingRelative(0, 6, 0, 0);
        }

        // Group starts show the avatar and the tailed white bubble. Other rows hide the avatar
        // with INVISIBLE rather than GONE, so the bubble keeps the same left offset. The padding
        // values above are raw pixels, unlike the 12 dp body padding converted through dpToPx.
        if (groupStartCache.get(position)) {
            ((ReceivedTextViewHolder) holder).receivedAvatarLayout.setVisibility(View.VISIBLE);
            ((ReceivedTextViewHolder) holder).receivedBubbleLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.chat_rounded_rect_tail_white));
            ((ReceivedTextViewHolder) holder).bodyText.setPadding((int) dpToPx(12), 0, 0, 0);

            // The avatar URL is loaded only when it is non-empty and the avatar setting allows it.
            // Otherwise the contact's initials are shown when present, else the default image.
            if (gravitar != null && !gravitar.equals("") && ImageLoader.isGravitarEnabled(activity)) {
                ((ReceivedTextViewHolder) holder).avatarInitialsText.setVisibility(View.GONE);

                String initials = "";
                if (contact != null) initials = contact.getInitials();
                // Copied into an effectively final local so the anonymous listener can capture it.
                String finalInitials = initials;

                ImageLoader.Builder requestBuilder = new ImageLoader.Builder(activity)
                        .setUrl(gravitar)
                        .setDrawableListener(
                                new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                        // Returning false lets the image library put the loaded
                                        // drawable on the view itself.
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                        // On failure, a grey fill with the initials brought on top
                                        // replaces the avatar when initials exist; otherwise the
                                        // default image is used. Returning false lets the library
                                        // go on with its own failure handling.
                                        if (finalInitials != null && !finalInitials.equals("")) {
                                            ((ReceivedTextViewHolder) holder).chatAvatar.setImageResource(R.color.grey_icon_background);
                                            ((ReceivedTextViewHolder) holder).avatarInitialsText.setVisibility(View.VISIBLE);
                                            ((ReceivedTextViewHolder) holder).avatarInitialsText.setText(finalInitials);
                                            ((ReceivedTextViewHolder) holder).avatarInitialsText.bringToFront();
                                        } else {
                                            ((ReceivedTextViewHolder) holder).chatAvatar.setImageResource(R.drawable.gravitar_default);
                                        }
                                        return false;
                                    }
                                }
                        )
                        .setImageView(((ReceivedTextViewHolder) holder).chatAvatar);
                ImageLoader.load(requestBuilder);
            } else if (contact != null && contact.getInitials() != null && !contact.getInitials().equals("")) {
                ((ReceivedTextViewHolder) holder).avatarInitialsText.setVisibility(View.VISIBLE);
                ((ReceivedTextViewHolder) holder).avatarInitialsText.setText(contact.getInitials());
            } else {
                ((ReceivedTextViewHolder) holder).avatarInitialsText.setVisibility(View.GONE);
                ((ReceivedTextViewHolder) holder).chatAvatar.setImageResource(R.drawable.gravitar_default);
            }
        } else {
            ((ReceivedTextViewHolder) holder).receivedBubbleLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.chat_rounded_rectangle_grey));
            ((ReceivedTextViewHolder) holder).receivedAvatarLayout.setVisibility(View.INVISIBLE);
            ((ReceivedTextViewHolder) holder).bodyText.setPadding((int) dpToPx(12), 0, 0, 0);
        }

        // Scrolls only when binding the last row while an append is pending. The flag is cleared
        // first, so no other binder scrolls again for the same append.
        if (position == messages.size() - 1 && scrollToEndPending) {
            scrollToEndPending = false;
            scrollListener.onTrigger();
        }

        ((ReceivedTextViewHolder) holder).receivedBubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String name;
                // The clipboard label names the sender by uid when present, else by number. The
                // copied text is the untrimmed message body, not the trimmed text shown.
                if (message.getFromUid() != null && !message.getFromUid().equals("")) {
                    name = message.getFromUid();
                } else {
                    name = message.getFromNumber();
                }

                String label = activity.getString(R.string.message_from) + " " + name;
                copyToClipboard(label, message.getText());
                return true;
            }
        });

        ((ReceivedTextViewHolder) holder).bodyText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The same handler sits on the body text, so a long press on the text or on the
                // bubble around it copies.
                String name;
                if (message.getFromUid() != null && !message.getFromUid().equals("")) {
                    name = message.getFromUid();
                } else {
                    name = message.getFromNumber();
                }

                String label = activity.getString(R.string.message_from) + " " + name;
                copyToClipboard(label, message.getText());
                return true;
            }
        });
    }

    /**
     * Binds an own text row. It has no avatar and reads neither cache; only isGroupEnd decides the
     * time line.
     */
    private void bindSentText(RecyclerView.ViewHolder holder, int position, SmsMessage message) {
        Logger.log("Message sent", message.getText().toCharArray().toString());

        try {
            ((SentTextViewHolder) holder).bodyText.setText(linkify(message.getText().trim()));
            ((SentTextViewHolder) holder).bodyText.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isGroupEnd(position)) {
            ((SentTextViewHolder) holder).timeText.setVisibility(View.VISIBLE);
            ((SentTextViewHolder) holder).timeText.setText(DisplayUtils.formatRelativeTime(message.getTimestamp(), activity));
        } else {
            ((SentTextViewHolder) holder).timeText.setVisibility(View.GONE);
        }

        if (position == messages.size() - 1 && scrollToEndPending) {
            scrollToEndPending = false;
            scrollListener.onTrigger();
        }

        if (outgoingGreen) {
            ((SentTextViewHolder) holder).bubbleLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.chat_rounded_rectangle_green));
        } else {
            ((SentTextViewHolder) holder).bubbleLayout.setBackground(ContextCompat.getDrawable(activity, R.drawable.chat_rounded_rectangle_orange));
        }

        ((SentTextViewHolder) holder).bubbleLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Own messages are labelled with the session user id rather than any uid stored on
                // the message.
                String name = UserSession.getUserId();

                String label = activity.getString(R.string.message_from) + " " + name;
                copyToClipboard(label, message.getText());
                return true;
            }
        });

        ((SentTextViewHolder) holder).bodyText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String name = UserSession.getUserId();

                String label = activity.getString(R.string.message_from) + " " + name;
                copyToClipboard(label, message.getText());
                return true;
            }
        });
    }

    public void updateMediaSentStatus(android.net.Uri uri, boolean isSent) {
        // A null uri does nothing. Every message whose URI equals uri is marked, but only in
        // mediaSentByMessage, so the caller must notify the adapter for rows to redraw.
        if (uri == null) return;
        for (SmsMessage msg : messages) {
            if (msg.getUri() != null && msg.getUri().equals(uri)) {
                mediaSentByMessage.put(msg, isSent);
            }
        }
    }

    /**
     * Binds an own media row. It seeds the two media maps, rounds the picture corners, and chooses
     * the local URI or the remote URL as load source from mediaSentByMessage. It shows a play
     * overlay for non-photos, starts a file download for https URLs, and sets the status line and
     * the tap action.
     */
    private void bindSentPicture(RecyclerView.ViewHolder holder, int position, SmsMessage message) {
        // Seeded only the first time an id is seen, so later changes to isPhoto or isImage are not
        // picked up.
        if (!downloadedByMessageId.containsKey(message.getId())) {
            boolean mediaReady = message.isPhoto() || message.isImage();
            downloadedByMessageId.put(message.getId(), mediaReady);
        }

        if (!mediaSentByMessage.containsKey(message)) {
            mediaSentByMessage.put(message, message.isMediaSent());
        }

        ((SentPictureViewHolder) holder).mediaDownloaded = downloadedByMessageId.get(message.getId());

        ViewOutlineProvider vol = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, @NonNull Outline outline) {
                // The 24 radius is in pixels. setClipToOutline below crops the picture to this
                // rounded shape.
                int cornerRadius = 24;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        };

        ((SentPictureViewHolder) holder).pictureView.setOutlineProvider(vol);
        ((SentPictureViewHolder) holder).pictureView.setClipToOutline(true);

        // The dark filter and spinner mark media still in the sending flow.
        if (mediaSentByMessage.get(message)) {
            ((SentPictureViewHolder) holder).progressSpinner.setVisibility(View.VISIBLE);
            ((SentPictureViewHolder) holder).pictureView.setColorFilter(0x7f000000, android.graphics.PorterDuff.Mode.DARKEN);
        } else {
            ((SentPictureViewHolder) holder).progressSpinner.setVisibility(View.INVISIBLE);
            ((SentPictureViewHolder) holder).pictureView.setColorFilter(null);
        }

        int width;
        // A stored dimension of zero falls back to the view's current size, which is also 0 before
        // the first layout.
        if (message.getWidth() == 0) {
            width = ((SentPictureViewHolder) holder).pictureView.getWidth();
        } else {
            width = message.getWidth();
        }

        int height;
        if (message.getHeight() == 0) {
            height = ((SentPictureViewHolder) holder).pictureView.getHeight();
        } else {
            height = message.getHeight();
        }

        Logger.log("Media Sent isPhoto", "Position: " + position + ", " + (message.isPhoto() || message.isImage()));

        if (message.isPhoto()) {
            Logger.log("Is downloaded", (message.getMediaUrl() != null && message.getMediaUrl().contains("http")) + "");
            ((SentPictureViewHolder) holder).playCircle.setVisibility(View.INVISIBLE);

            // The filter is cleared again when the message is not in the sending flow and the
            // registry holds no transfer for its URI.
            if (!mediaSentByMessage.get(message) && !TransferRegistry.getInstance().hasTransfer(message.getUri())) {
                ((SentPictureViewHolder) holder).pictureView.setColorFilter(null);
            }

            ImageLoader.Builder requestBuilder = new ImageLoader.Builder(activity)
                    .setDrawableListener(
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                    // For own photo rows this load callback is the only place a
                                    // pending scroll fires; own video rows never trigger it.
                                    if (position == messages.size() - 1 && scrollToEndPending) {
                                        scrollToEndPending = false;
                                        scrollListener.onTrigger();
                                    }

                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }
                    )
                    .setOptions(new RequestOptions().override(width, height))
                    .setImageView(((SentPictureViewHolder) holder).pictureView);

            // In the sending flow the image comes from the local URI; otherwise it comes from the
            // remote media URL.
            if (!mediaSentByMessage.get(message)) {
                requestBuilder = requestBuilder.setUrl(message.getMediaUrl());
            } else {
                requestBuilder = requestBuilder.setUri(message.getUri());
            }

            ImageLoader.load(requestBuilder);
        } else {
            ((SentPictureViewHolder) holder).pictureView.setColorFilter(0x7f000000, android.graphics.PorterDuff.Mode.DARKEN);
            ((SentPictureViewHolder) holder).playCircle.setVisibility(View.VISIBLE);

            ImageLoader.Builder requestBuilder = new ImageLoader.Builder(activity)
                    .setOptions(new RequestOptions().override(width, height))
                    .setImageView(((SentPictureViewHolder) holder).pictureView);

            // Same source choice as for photos, but without a load listener, so finishing this
            // load triggers no scroll.
            if (!mediaSentByMessage.get(message)) {
                requestBuilder = requestBuilder.setUrl(message.getMediaUrl());
            } else {
                requestBuilder = requestBuilder.setUri(message.getUri());
            }

            ImageLoader.load(requestBuilder);
        }

        Logger.log("Message URL", message.getMediaUrl());

        if (hasRemoteMediaUrl(message)) {
            // The download runs on every bind of a row with an https URL and writes to the same
            // path each time. The local path is set on the message at once, before the download
            // has finished.
            downloadMedia(message.getMediaUrl(), message.getTimestamp(), message.getMime());
            ((SentPictureViewHolder) holder).pictureView.setClickable(true);
            String mediaPath = getMediaFilePath(message.getTimestamp(), message.getMime());
            message.setLocalPath(mediaPath);
        } else {
            ((SentPictureViewHolder) holder).pictureView.setClickable(true);
        }

        if (isGroupEnd(position)) {
            ((SentPictureViewHolder) holder).pictureStatusText.setVisibility(View.VISIBLE);

            // Status text, in order: not in the sending flow shows the time; an active transfer
            // shows the compressing string; no transfer at all shows the sending string; a
            // transfer that exists but is not active shows the failure string in red.
            if (!mediaSentByMessage.get(message)) {
                ((SentPictureViewHolder) holder).pictureStatusText.setTextColor(ContextCompat.getColor(activity, R.color.grey_color));
                ((SentPictureViewHolder) holder).pictureStatusText.setText(DisplayUtils.formatRelativeTime(message.getTimestamp(), activity));
            } else if (TransferRegistry.getInstance().isActive(message.getUri())) {
                ((SentPictureViewHolder) holder).pictureStatusText.setTextColor(ContextCompat.getColor(activity, R.color.grey_color));
                ((SentPictureViewHolder) holder).pictureStatusText.setText(activity.getString(R.string.compressing_video));
            } else if (!TransferRegistry.getInstance().hasTransfer(message.getUri())) {
                ((SentPictureViewHolder) holder).pictureStatusText.setTextColor(ContextCompat.getColor(activity, R.color.grey_color));
                ((SentPictureViewHolder) holder).pictureStatusText.setText(activity.getString(R.string.sending));
            } else {
                ((SentPictureViewHolder) holder).pictureStatusText.setTextColor(ContextCompat.getColor(activity, R.color.red));
                ((SentPictureViewHolder) holder).pictureStatusText.setText(activity.getString(R.string.failed_to_send_mms));
            }
        } else {
            ((SentPictureViewHolder) holder).pictureStatusText.setVisibility(View.GONE);
        }

        if (((SentPictureViewHolder) holder).mediaUri == null) {
            ((SentPictureViewHolder) holder).mediaUri = message.getUri();
        }

        ((SentPictureViewHolder) holder).pictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap while a transfer exists hands the URI to mediaActionListener. Otherwise
                // the fullscreen viewer opens with the URL, timestamp, photo flag, mime and, when
                // present, the local URI.
                boolean showToast = TransferRegistry.getInstance().hasTransfer(message.getUri());

                if (showToast) {
                    if (mediaActionListener != null) {
                        mediaActionListener.onUriReceived(message.getUri());
                    }
                } else {
                    Intent fullScreenView = new Intent(activity, MMSFullscreenView.class);
                    fullScreenView.putExtra("url", message.getMediaUrl());
                    fullScreenView.putExtra("timestamp", message.getTimestamp());
                    fullScreenView.putExtra("isPhoto", message.isPhoto());
                    fullScreenView.putExtra("mime", message.getMime());
                    if (message.getUri() != null) {
                        fullScreenView.putExtra("uri", message.getUri().toString());
                    }
                    // Passes the message's own isMediaSent value, not the adapter's map value.
                    fullScreenView.putExtra("mediaSent", message.isMediaSent());
                    activity.startActivity(fullScreenView);
                }
            }
        });
    }

    /**
     * Binds a received media row: availability decoration as in bindReceivedText, cached padding
     * and avatar, a rounded picture loaded from the remote URL, a status line at group end, and a
     * download for https URLs.
     */
    private void bindReceivedPicture(final RecyclerView.ViewHolder holder, final int position, final SmsMessage message) {
        String gravitar = getAvatarUrlFor(message.getFromUid());

        String finalName;
        String userName = message.getFromUid();
        if (userName != null && userName.contains("@")) {
            userName = userName.substring(0, userName.indexOf("@"));
        }

        if (userName == null || (userName != null && userName.equals(""))) {
            finalName = message.getFromNumber();
        } else {
            finalName = userName;
        }

        final Contact contact = ContactLookup.find(finalName);

        if (contact instanceof ServerContact && ((ServerContact) contact).getStatus() != -1) {
            ((ReceivedPictureViewHolder) holder).callAvailabilityDot.setVisibility(View.VISIBLE);
            ((ReceivedPictureViewHolder) holder).borderCircle.setVisibility(View.VISIBLE);
            if (contact.isFlagged()) {
                ((ReceivedPictureViewHolder) holder).leftBorderCircle.setVisibility(View.VISIBLE);
                ((ReceivedPictureViewHolder) holder).chatAvailabilityDot.setVisibility(View.VISIBLE);
            } else {
                ((ReceivedPictureViewHolder) holder).leftBorderCircle.setVisibility(View.GONE);
                ((ReceivedPictureViewHolder) holder).chatAvailabilityDot.setVisibility(View.GONE);
            }

            switch (((ServerContact) contact).getStatus()) {
                case 0:
                    ((ReceivedPictureViewHolder) holder).borderCircle.setImageDrawable(new ColorDrawable(0xFF00AA00));
                    break;
                case 1:
                    ((ReceivedPictureViewHolder) holder).borderCircle.setImageDrawable(new ColorDrawable(0xFF999999));
                    break;
                case 2:
                    ((ReceivedPictureViewHolder) holder).borderCircle.setImageDrawable(new ColorDrawable(0xFFAA0000));
                    break;
            }
        } else {
            ((ReceivedPictureViewHolder) holder).chatAvailabilityDot.setVisibility(View.GONE);
            ((ReceivedPictureViewHolder) holder).leftBorderCircle.setVisibility(View.GONE);
            ((ReceivedPictureViewHolder) holder).borderCircle.setVisibility(View.GONE);
            ((ReceivedPictureViewHolder) holder).callAvailabilityDot.setVisibility(View.GONE);
        }

        // Same seeding rule as for own media; the received holder has no field to copy the value
        // into.
        if (!downloadedByMessageId.containsKey(message.getId())) {
            downloadedByMessageId.put(message.getId(), message.isPhoto() || message.isImage());
        }

        // Padding goes on the bubble parent here, not on the text parent used by text rows.
        if (topPaddingCache.get(position)) {
            ((ReceivedPictureViewHolder) holder).receivedBubbleLayout.setPaddingRelative(0, 100, 0, 0);
        } else {
            ((ReceivedPictureViewHolder) holder).receivedBubbleLayout.setPaddingRelative(0, 6, 0, 0);
        }

        // Group starts show the avatar. Other rows hide it with INVISIBLE, keeping the bubble
        // aligned with rows that show one.
        if (groupStartCache.get(position)) {
            ((ReceivedPictureViewHolder) holder).receivedAvatarLayout.setVisibility(View.VISIBLE);

            if (gravitar != null && !gravitar.equals("") && ImageLoader.isGravitarEnabled(activity)) {
                ((ReceivedPictureViewHolder) holder).avatarInitialsText.setVisibility(View.GONE);

                String initials = "";
                if (contact != null) initials = contact.getInitials();
                String finalInitials = initials;

                ImageLoader.Builder requestBuilder = new ImageLoader.Builder(activity)
                        .setUrl(gravitar)
                        .setDrawableListener(
                                new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                        if (finalInitials != null && !finalInitials.equals("")) {
                                            ((ReceivedPictureViewHolder) holder).receivedAvatar.setImageResource(R.color.grey_icon_background);
                                            ((ReceivedPictureViewHolder) holder).avatarInitialsText.setVisibility(View.VISIBLE);
                                            ((ReceivedPictureViewHolder) holder).avatarInitialsText.setText(finalInitials);
                                            ((ReceivedPictureViewHolder) holder).avatarInitialsText.bringToFront();
                                        } else {
                                            ((ReceivedPictureViewHolder) holder).receivedAvatar.setImageResource(R.drawable.gravitar_default);
                                        }
                                        return false;
                                    }
                                }
                        )
                        .setImageView(((ReceivedPictureViewHolder) holder).receivedAvatar);
                ImageLoader.load(requestBuilder);
            } else if (contact != null && contact.getInitials() != null && !contact.getInitials().equals("")) {
                ((ReceivedPictureViewHolder) holder).avatarInitialsText.setVisibility(View.VISIBLE);
                ((ReceivedPictureViewHolder) holder).avatarInitialsText.setText(contact.getInitials());
            } else {
                ((ReceivedPictureViewHolder) holder).avatarInitialsText.setVisibility(View.GONE);
                ((ReceivedPictureViewHolder) holder).receivedAvatar.setImageResource(R.drawable.gravitar_default);
            }
        } else {
            ((ReceivedPictureViewHolder) holder).receivedAvatarLayout.setVisibility(View.INVISIBLE);
        }

        ViewOutlineProvider vol = new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, @NonNull Outline outline) {
                int cornerRadius = 24;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        };

        ((ReceivedPictureViewHolder) holder).chatPictureView.setOutlineProvider(vol);
        ((ReceivedPictureViewHolder) holder).chatPictureView.setClipToOutline(true);

        int width;
        if (message.getWidth() == 0) {
            width = ((ReceivedPictureViewHolder) holder).chatPictureView.getWidth();
        } else {
            width = message.getWidth();
        }

        int height;
        if (message.getHeight() == 0) {
            height = ((ReceivedPictureViewHolder) holder).chatPictureView.getHeight();
        } else {
            height = message.getHeight();
        }

        if (message.isPhoto()) {
            // This log line calls a method on the media URL, so a received photo must carry one.
            Logger.log("Is downloaded", message.getMediaUrl().contains("http") + "");
            ((ReceivedPictureViewHolder) holder).chatPictureView.setColorFilter(null);
            ((ReceivedPictureViewHolder) holder).playCircle.setVisibility(View.INVISIBLE);

            ImageLoader.Builder requestBuilder = new ImageLoader.Builder(activity)
                    .setUrl(message.getMediaUrl())
                    .setOptions(new RequestOptions().override(width, height))
                    .setDrawableListener(
                            new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model, Target<Drawable> target, @NonNull DataSource dataSource, boolean isFirstResource) {
                                    // For received photos, the pending scroll fires only from this
                                    // load callback; received videos have no scroll check.
                                    if (position == messages.size() - 1 && scrollToEndPending) {
                                        scrollToEndPending = false;
                                        scrollListener.onTrigger();
                                    }

                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, @NonNull Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            }
                    )
                    .setImageView(((ReceivedPictureViewHolder) holder).chatPictureView);
            ImageLoader.load(requestBuilder);
        } else {
            ((ReceivedPictureViewHolder) holder).chatPictureView.setColorFilter(0x7f000000, android.graphics.PorterDuff.Mode.DARKEN);
            ((ReceivedPictureViewHolder) holder).playCircle.setVisibility(View.VISIBLE);

            ImageLoader.Builder requestBuilder = new ImageLoader.Builder(activity)
                    .setUrl(message.getMediaUrl())
                    .setOptions(new RequestOptions().override(width, height))
                    .setImageView(((ReceivedPictureViewHolder) holder).chatPictureView);
            ImageLoader.load(requestBuilder);
        }

        if (isGroupEnd(position)) {
            ((ReceivedPictureViewHolder) holder).pictureStatusText.setVisibility(View.VISIBLE);

            if (showContactName) {
                // Same name-and-time line as received text, built from escaped HTML so markup in a
                // name shows as text.
                Spanned timeData = Html.fromHtml("<b>" + htmlText(getSenderDisplayName(message.getFromUid(), message.getFromNumber())) + "</b> · " + DisplayUtils.formatRelativeTime(message.getTimestamp(), activity));
                ((ReceivedPictureViewHolder) holder).pictureStatusText.setText(timeData);
            } else {
                ((ReceivedPictureViewHolder) holder).pictureStatusText.setText(DisplayUtils.formatRelativeTime(message.getTimestamp(), activity));
            }
        } else {
            ((ReceivedPictureViewHolder) holder).pictureStatusText.setVisibility(View.GONE);
        }

        ((ReceivedPictureViewHolder) holder).receivedAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (activity != null) {
                    ((LinphoneActivity) activity).showContactSheet(contact);
                }
            }
        });

        ((ReceivedPictureViewHolder) holder).chatPictureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike own media, the received viewer gets no URI and no sent flag, only the
                // remote URL, timestamp, photo flag and mime.
                Intent fullScreenView = new Intent(activity, MMSFullscreenView.class);
                fullScreenView.putExtra("url", message.getMediaUrl());
                fullScreenView.putExtra("timestamp", message.getTimestamp());
                fullScreenView.putExtra("isPhoto", message.isPhoto());
                fullScreenView.putExtra("mime", message.getMime());
                activity.startActivity(fullScreenView);
            }
        });

        Logger.log("Message URL", message.getMediaUrl());

        if (hasRemoteMediaUrl(message)) {
            // As with own media, each bind with an https URL downloads again and records the
            // expected local path before the file exists.
            downloadMedia(message.getMediaUrl(), message.getTimestamp(), message.getMime());
            ((ReceivedPictureViewHolder) holder).chatPictureView.setClickable(true);
            String mediaPath = getMediaFilePath(message.getTimestamp(), message.getMime());
            message.setLocalPath(mediaPath);
        } else {
            ((ReceivedPictureViewHolder) holder).chatPictureView.setClickable(true);
        }
    }

    private float dpToPx(float dp) {
        // Converts dp to pixels using densityDpi over the 160 dpi baseline. Example: 12 dp at 480
        // dpi is 12 × 3.0 = 36 px, which the caller truncates to an int.
        float density = activity.getResources().getDisplayMetrics().densityDpi / 160f;
        return dp * density;
    }

    /**
     * Renders a status line for group changes. The actor name comes from the sender uid and the
     * subject name from the message text. Participant notifications are skipped, and the holder's
     * text is left as it was.
     */
    private void bindStatusUpdate(RecyclerView.ViewHolder holder, int position, SmsMessage message) {
        if (!isHiddenNotification(message)) {
            String addedBy;
            String userName = message.getFromUid();
            String addedTo = message.getTarget();

            // The uid must be non-null here. Its part before "@" is the lookup key.
            if (userName.contains("@")) {
                userName = userName.substring(0, userName.indexOf("@"));
            }

            Contact c = ContactLookup.find(userName);

            // When the contact exists and the key contains the session user id, the actor reads as
            // "you" from resources, or the literal "You" without an activity. When no contact
            // matches, the message text stands in for the actor.
            if (c != null) {
                if (userName.contains(UserSession.getUserId())) {
                    if (activity != null) {
                        addedBy = activity.getResources().getString(R.string.you);
                    } else {
                        addedBy = "You";
                    }
                } else {
                    addedBy = c.getDisplayName();
                }
            } else {
                addedBy = message.getText();
            }

            // The text field names the affected participant for add, remove and leave events, and
            // resolveDisplayName turns it into a contact name where possible.
            String retrievedName = resolveDisplayName(message.getText());
            Spanned statusLine = buildStatusHtml(message, addedBy, addedTo, retrievedName);

            ((StatusViewHolder) holder).statusText.setText(statusLine);

            // Status lines can also be the last row, so they fire the pending scroll too.
            if (position == messages.size() - 1 && scrollToEndPending) {
                scrollToEndPending = false;
                scrollListener.onTrigger();
            }
        } else {
            Logger.log("Unwanted empty message", "returned");
        }
    }

    private static String htmlText(String value) {
        // String.valueOf turns null into the text "null" before escaping, so a null name shows
        // literally instead of throwing.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    private Spanned buildStatusHtml(SmsMessage message, String addedBy, String addedTo, String retrievedName) {
        // All three names are escaped before they are wrapped in bold tags. Example: type
        // "chat-participant-add", actor "You", subject "u2" gives a bold "You", the added string,
        // a bold "u2" and the to-the-group string. A rename shows the target as the new name.
        // Unknown types give an empty line.
        addedBy = htmlText(addedBy);
        addedTo = htmlText(addedTo);
        retrievedName = htmlText(retrievedName);
        Spanned statusLine;
        switch (message.getType()) {
            case "chat-name-change":
                statusLine = Html.fromHtml("<b>" + addedBy + "</b>" + (activity != null ? " " + activity.getString(R.string.named_the_group) + " " : " named the group ") + "<b>" + addedTo + "</b>", Html.FROM_HTML_MODE_LEGACY);
                break;
            case "chat-participant-remove":
                statusLine = Html.fromHtml("<b>" + addedBy + "</b>" + (activity != null ? " " + activity.getString(R.string.removed) + " " : " removed ") + "<b>" + retrievedName + "</b>" + (activity != null ? " " + activity.getString(R.string.from_the_group) : " from the group"), Html.FROM_HTML_MODE_LEGACY);
                break;
            case "chat-participant-add":
                statusLine = Html.fromHtml("<b>" + addedBy + "</b>" + (activity != null ? " " + activity.getString(R.string.added) + " " : " added ") + "<b>" + retrievedName + "</b>" + (activity != null ? " " + activity.getString(R.string.to_the_group) : " to the group"), Html.FROM_HTML_MODE_LEGACY);
                break;
            case "chat-participant-leave":
                statusLine = Html.fromHtml("<b>" + retrievedName + "</b>" + (activity != null ? " " + activity.getString(R.string.has_left_the_group) : " has left the group"), Html.FROM_HTML_MODE_LEGACY);
                break;
            default:
                statusLine = Html.fromHtml("", Html.FROM_HTML_MODE_LEGACY);
        }
        return statusLine;
    }

    /**
     * Strips any "@" suffix and tries a contact lookup, then tries again without the first
     * character, so a key like "+100" can match a contact stored as "100". With no match, the
     * stripped input is returned. An empty input skips the second lookup.
     */
    private String resolveDisplayName(String input) {
        Logger.log("Get name input", input);
        String retrievedName;

        if (input.contains("@")) {
            input = input.substring(0, input.indexOf("@"));
        }

        if (ContactLookup.find(input) != null) {
            retrievedName = ContactLookup.find(input).getDisplayName();
        } else if (input.length() > 0 && ContactLookup.find(input.substring(1)) != null) {
            retrievedName = ContactLookup.find(input.substring(1)).getDisplayName();
        } else {
            Logger.log("Get name", "no contact");
            retrievedName = input;
        }

        return retrievedName;
    }

    /**
     * Two rendering paths. With URLs, the raw text keeps its line breaks in a
     * SpannableStringBuilder and each match gets a ClickableSpan. Without URLs, the text is
     * HTML-escaped and newlines become <br> tags, because Html.fromHtml otherwise collapses them.
     */
    private Spanned linkify(String body) {
        final String[] urls = extractUrls(body);
        Spanned content;

        if (urls.length > 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder(body);

            for (int i = 0; i < urls.length; i++) {
                final String url = urls[i];
                // indexOf finds the first occurrence of the match text, so each span sits on that
                // occurrence.
                int startIndex = body.indexOf(url);
                int endIndex = startIndex + url.length();
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View view) {
                        if (activity != null) {
                            try {
                                String httpUrl = url;
                                if (!url.contains("http"))
                                    httpUrl = "http://" + url;
                                // Any failure to start the viewer, such as no app handling the
                                // intent, shows a short snackbar instead.
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse(httpUrl));
                                activity.startActivity(browserIntent);
                            } catch (Exception e) {
                                ((LinphoneActivity) activity).showMessage(activity.getString(R.string.link_unpacking_failed), Snackbar.LENGTH_SHORT);
                                e.printStackTrace();
                            }
                        }
                    }
                };
                sb.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            content = sb;
        } else {
            content = Html.fromHtml(htmlText(body).replace("\n", "<br>"));
        }

        return content;
    }

    /**
     * Collects every WEB_URL match in order of appearance. An input with none gives an empty
     * array, which sends linkify down the escaped HTML path.
     */
    private String[] extractUrls(String input) {
        List<String> result = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(input);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Copies text under the given label, vibrates for 500 ms only when the app holds the VIBRATE
     * permission, and confirms with a short snackbar. Does nothing without an activity.
     */
    private void copyToClipboard(String tag, String text) {
        if (activity != null) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText(tag, text);
            clipboard.setPrimaryClip(clip);
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
                Vibrator v = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }

            ((LinphoneActivity) activity).showMessage(activity.getString(R.string.copied_to_clipboard), Snackbar.LENGTH_SHORT);
        }
    }

    /**
     * Static helper that gives a sender's display name. The uid's part before "@" is tried first,
     * then the chat number, then the number without its first character. With no contact match,
     * the uid is formatted when non-empty, else the chat number. A null uid returns an empty
     * string. chatId must be non-null once the uid lookup misses.
     */
    public static String getSenderDisplayName(String userId, String chatId) {
        String senderName = "";

        if (userId != null) {
            if (userId.contains("@")) {
                userId = userId.substring(0, userId.indexOf("@"));
            }

            if (ContactLookup.find(userId) != null) {
                senderName = ContactLookup.find(userId).getDisplayName();
            } else if (chatId.length() > 0 && ContactLookup.find(chatId) != null) {
                senderName = ContactLookup.find(chatId).getDisplayName();
            } else if (chatId.length() > 0 && ContactLookup.find(chatId.substring(1)) != null) {
                senderName = ContactLookup.find(chatId.substring(1)).getDisplayName();
            } else {
                if (userId.equals("")) {
                    senderName = NumberFormatter.format(chatId);
                } else {
                    senderName = NumberFormatter.format(userId);
                }
            }
        }

        return senderName;
    }

    private String getAvatarUrlFor(String userId) {
        String avatarUrl = "";

        // Returns an empty string when no server contact matches. Otherwise it returns the
        // contact's avatar URL, which may itself be null, so callers check for both null and
        // empty.
        Contact contact = ServerContact.findByName(userId);
        if (contact == null) {
            return avatarUrl;
        }

        avatarUrl = contact.getAvatarUrl();

        return avatarUrl;
    }

    /**
     * The file name is the message timestamp plus the mime string used as an extension. It must
     * stay in step with downloadMedia, which writes the same path, and with MessageSync, which
     * looks for saved media there.
     */
    private String getMediaFilePath(String filename, String extension) {
        // Only builds the path; it neither creates the directory nor checks that the file exists.
        File mediaDirectory = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Harbor Talk/Media");
        File file = new File(mediaDirectory, filename + "." + extension);

        return file.getAbsolutePath();
    }

    /**
     * Submits the download to LinphoneActivity.executor and returns true at once, so the result
     * does not reflect success. Failures are only logged. A failed read writes nothing, because
     * the bytes are buffered in full before the file is opened.
     */
    private boolean downloadMedia(final String fileURL, final String filename, final String mimeType) {
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File pictureDirectory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    File mediaDirectory = new File(pictureDirectory.getAbsolutePath() + "/Harbor Talk/Media");

                    // mkdirs creates the nested folders on first use.
                    if (!mediaDirectory.exists()) {
                        mediaDirectory.mkdirs();
                    }

                    URL url = new URL(fileURL);

                    File file = new File(mediaDirectory, filename + "." + mimeType);

                    long startTime = System.currentTimeMillis();
                    Logger.log("DownloadManager", "download url:" + fileURL);
                    Logger.log("DownloadManager", "download file name:" + filename + "." + mimeType);

                    // The connection is wrapped by Firebase Performance instrumentation, which
                    // records the request.
                    InputStream stream = ((URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection())).getInputStream();

                    BufferedInputStream bufferedStream = new BufferedInputStream(stream);

                    ByteArrayBuffer byteBuffer = new ByteArrayBuffer(5000);
                    int current = 0;

                    // Reads one byte at a time through the buffered stream into a growable buffer
                    // that starts at 5000 bytes, so the whole file is held in memory before
                    // writing.
                    while ((current = bufferedStream.read()) != -1) {
                        byteBuffer.append((byte) current);
                    }

                    // Overwrites any existing file with the same name.
                    FileOutputStream outputStream = new FileOutputStream(file);
                    outputStream.write(byteBuffer.toByteArray());
                    outputStream.flush();
                    outputStream.close();

                    // Elapsed time is in whole seconds, so downloads under one second log 0.
                    Logger.log("DownloadManager", "download ready in"
                            + ((System.currentTimeMillis() - startTime) / 1000) + "sec");
                } catch (Exception e) {
                    Logger.log("DownloadManager", "Error:" + e);
                }
            }
        });
        return true;
    }

    @Override
    public int getItemCount() {
        // Counts the shared list directly, so it reflects changes made through the caller's
        // reference.
        return messages.size();
    }

    /**
     * Both getters return the live maps, so changes a caller makes affect the next bind.
     */
    public HashMap<String, Boolean> getDownloadedByMessageId() { return downloadedByMessageId; }
    public HashMap<SmsMessage, Boolean> getMediaSentByMessage() { return mediaSentByMessage; }

    /**
     * Replaces the map object; the adapter then reads and seeds the map it was given.
     */
    public void setDownloadedByMessageId(HashMap<String, Boolean> downloadedByMessageId) {
        this.downloadedByMessageId = downloadedByMessageId;
    }

    public void setMediaSentByMessage(HashMap<SmsMessage, Boolean> mediaSentByMessage) {
        this.mediaSentByMessage = mediaSentByMessage;
    }

    /**
     * When the message is absent, nothing changes. The caches are rebuilt after a removal, so
     * later positions read their own entries.
     */
    public void removeMessage(SmsMessage message) {
        // indexOf and remove(Object) both use equals and act on the first equal element, so the
        // notified position matches the row removed.
        int messagePosition = this.messages.indexOf(message);
        if (messagePosition < 0) return;
        this.messages.remove(message);
        notifyItemRemoved(messagePosition);

        // After removal every later index moves down, so both caches are rebuilt. Padding here
        // uses only the sender switch.
        groupStartCache.clear();
        topPaddingCache.clear();
        for (int i = 0; i < this.messages.size(); i++) {
            SmsMessage m = this.messages.get(i);
            groupStartCache.put(i, isGroupStart(i, m.getFromUid(), m.getFromNumber()));
            topPaddingCache.put(i, isSenderSwitch(i, m.getFromUid(), m.getFromNumber()));
        }
    }

    /**
     * Copies the new items into the existing list object, which the constructor's caller shares.
     * With notify false, the caller must notify the adapter itself; the caches are rebuilt either
     * way.
     */
    public void replaceMessages(ArrayList<SmsMessage> messages, boolean notify) {
        int size = this.messages.size();

        this.messages.clear();
        this.messages.addAll(messages);

        if (notify) {
            // The remove-then-insert pair uses the old size read before clearing, so every
            // previous row is reported gone before the new ones arrive.
            notifyItemRangeRemoved(0, size);
            notifyItemRangeInserted(0, messages.size());
        }

        // Recompute caches
        groupStartCache.clear();
        topPaddingCache.clear();
        for (int i = 0; i < this.messages.size(); i++) {
            SmsMessage m = this.messages.get(i);
            groupStartCache.put(i, isGroupStart(i, m.getFromUid(), m.getFromNumber()));
            topPaddingCache.put(i, isSenderSwitch(i, m.getFromUid(), m.getFromNumber()));
        }
    }
}
