/*
 * Drives one conversation screen. onCreate settles the session key from the arguments.
 * onCreateView builds the message list, media grid and input, then asks MessageSync for the first
 * page, which returns through onMessagesReceived; older pages return one message at a time through
 * onMessageAdded. The static instance, sessionKey and messageOffset are public and shared, so the
 * last screen created sets them for every reader. Sending posts a create request on the background
 * executor, then refetches from offset 0 on the main thread, and the fragment also serves as
 * listener for the adapters, participant dialogs and keyboard input.
 */
package app.chat;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanralin.snapmobileandroid.data.MmsItemDatabase;
import com.lanralin.snapmobileandroid.fragments.tabs.ChatAndSMSFragment;
import com.lanralin.snapmobileandroid.utilities.uicomponents.RichContentEditText;
import com.redcloud.mobile.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.linphone.LinphoneActivity;

import app.api.ApiManager;
import app.auth.AuthManager;
import app.auth.PrefsHelper;
import app.calls.MediaItem;
import app.calls.UserSession;
import app.chat.participants.AddParticipantsFragment;
import app.chat.participants.ViewParticipantsFragment;
import app.contacts.MessageAdapter;
import app.contacts.MmsAdapter;
import app.contacts.SelectionListener;
import app.dao.MmsItemDao;
import app.data.convert.ActionCallback;
import app.data.convert.ActionListener;
import app.data.convert.Conversation;
import app.data.convert.MessageSync;
import app.data.convert.QuitListener;
import app.data.convert.SmsMessage;
import app.data.convert.UriListener;
import app.data.convert.VoidListener;

/**
 * The conversation screen. It shows one session's messages through MessageAdapter as MessageSync
 * fetches them, newest last, and pages older ones in when the list is scrolled to its top. A group
 * opens its participant list from here, the device's media is offered through MmsAdapter, and
 * content from the keyboard arrives through RichContentEditText.
 */
public class ChatDetailsFragment extends Fragment implements VoidListener, QuitListener, UriListener,
        SelectionListener, ActionListener, ActionCallback {
    /**
     * The open conversation screen, or null when none is shown. MessageSync hands its results to it.
     */
    public static ChatDetailsFragment instance;
    /**
     * The server session id of the open conversation. It comes from the "session_id" argument or,
     * when that is missing or empty, is looked up from the number in onCreate.
     */
    public static String sessionKey;
    /**
     * The row offset of the page asked for last.
     */
    public static int messageOffset = 0;

    /**
     * The "number" argument. It is the send destination of a one-to-one conversation and the only
     * input to isSmsConversation.
     */
    private String number;
    /**
     * Arguments: "number", the number the conversation was opened with; "participants", null for a
     * one-to-one conversation; "session_id".
     */
    private volatile ArrayList<String> participants;
    private MessageAdapter messageAdapter;
    private MmsAdapter mmsAdapter;
    private RecyclerView messagesView;
    private RecyclerView mediaView;
    /**
     * True from the moment an older page is requested until MessageSync answers through
     * onMessagesReceived or onMessageAdded, so repeated scroll events at the top do not request
     * the same page twice.
     */
    private boolean loadingOlder = false;
    /**
     * Set the first time the grid opens so loadDeviceMedia runs once per view; onCreateView resets
     * it for each new view.
     */
    private boolean mediaShown = false;
    /**
     * Starts empty and is replaced by the adapter's own map in onSelectionChanged, not merged with
     * it.
     */
    private LinkedHashMap<MediaItem, Integer> selectedMedia = new LinkedHashMap<>();
    /**
     * Holds only the latest keyboard commit; a later commit replaces it.
     */
    private InputContentInfoCompat keyboardContent;

    // As in the inbox, a conversation with participants is a group.
    private boolean isGroup() {
        return participants != null && !participants.isEmpty();
    }

    // A conversation with a plain phone number of 10 or more digits is an SMS conversation.
    private boolean isSmsConversation() {
        // The length counts characters, not digits: a seven-character number is not SMS, and any
        // entry holding "@" never is.
        return number != null && !number.contains("@") && number.length() >= 10;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created with arguments, since getArguments() is dereferenced
        // without a check.
        number = getArguments().getString("number");
        participants = getArguments().getStringArrayList("participants");
        sessionKey = getArguments().getString("session_id");
        // Opened with a number alone, the conversation is the inbox session with that remote.
        if (sessionKey == null || sessionKey.equals("")) {
            sessionKey = Conversation.markReadAndGetSessionId(number);
        }
        // Set only after sessionKey is settled, so MessageSync results never reach a screen whose
        // key is still unresolved.
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_details, container, false);

        messagesView = view.findViewById(R.id.chat_details_messages);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Anchors the list to its bottom, so a short conversation sits beside the input and the
        // newest message is last.
        layoutManager.setStackFromEnd(true);
        messagesView.setLayoutManager(layoutManager);
        // Sender names are shown in groups; SMS bubbles of the user are green.
        messageAdapter = new MessageAdapter(new ArrayList<SmsMessage>(), requireActivity(), this, this, this,
                isGroup(), isSmsConversation());
        messagesView.setAdapter(messageAdapter);
        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // At the top, the next older page is asked for, one request at a time.
                if (dy < 0 && !recyclerView.canScrollVertically(-1) && MessageSync.hasMore && !loadingOlder) {
                    loadingOlder = true;
                    // The offset grows by one page per request; with a page size of 20 the
                    // requests ask for 20, then 40, then 60. It is reset to 0 whenever the first
                    // page is fetched again.
                    messageOffset += MessageSync.pageSize;
                    MessageSync.getInstance().fetchMessages(sessionKey, messageOffset, false);
                }
            }
        });

        View participantsButton = view.findViewById(R.id.chat_details_participants);
        // Visibility is decided once, when the view is built; a later participantsSent does not
        // change it.
        participantsButton.setVisibility(isGroup() ? View.VISIBLE : View.GONE);
        participantsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showParticipants();
            }
        });

        mediaView = view.findViewById(R.id.chat_details_media);
        // Four thumbnails per row.
        mediaView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mmsAdapter = new MmsAdapter(this);
        mediaView.setAdapter(mmsAdapter);
        mediaShown = false;
        view.findViewById(R.id.chat_details_attach).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The attach button toggles the grid. Only the first opening loads device media,
                // and later openings show what the table already holds.
                if (mediaView.getVisibility() == View.VISIBLE) {
                    mediaView.setVisibility(View.GONE);
                } else {
                    mediaView.setVisibility(View.VISIBLE);
                    if (!mediaShown) {
                        mediaShown = true;
                        loadDeviceMedia();
                    }
                }
            }
        });

        final RichContentEditText input = view.findViewById(R.id.chat_details_input);
        // Keyboard content commits reach onAction(InputContentInfoCompat) through this callback.
        input.setCallback(this);
        view.findViewById(R.id.chat_details_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(input);
            }
        });

        // Every new view restarts paging from the first page. The third argument is true here and
        // after a send, and false for older pages.
        messageOffset = 0;
        MessageSync.getInstance().fetchMessages(sessionKey, messageOffset, true);
        return view;
    }

    @Override
    public void onDestroy() {
        // Only the screen that still holds instance clears it, so a conversation screen created
        // since keeps its reference.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The first page has arrived in MessageSync.messages; it replaces what is shown. When the
     * fetch asked for it, the conversation is marked read in the inbox.
     */
    public void onMessagesReceived(boolean read) {
        // Cleared before the adapter check so paging can resume even if no list exists yet.
        loadingOlder = false;
        if (messageAdapter == null) {
            return;
        }
        messageAdapter.replaceMessages(MessageSync.messages, true);
        // Jumps to the last row after the replacement, so a refetch after sending shows the sent
        // message.
        onTrigger();

        if (read) {
            // The inbox entry is matched by session key. When none matches, only the inbox list is
            // refreshed.
            Conversation conversation = Conversation.findBySessionId(sessionKey);
            if (conversation != null) {
                conversation.markRead();
            }
            if (ChatAndSMSFragment.getInstance() != null) {
                ChatAndSMSFragment.getInstance().refreshList();
            }
        }
    }

    /**
     * Receives an older message of a later page, newest first, so each goes before those shown. A
     * null message means that no older messages are left.
     */
    public void onMessageAdded(SmsMessage message) {
        // Any answer to an older-page request, including the null end marker, re-enables paging;
        // MessageSync.hasMore then decides whether the next scroll to the top asks again.
        loadingOlder = false;
        if (message != null && messageAdapter != null) {
            // Each message goes to the front, so arrivals in newest-first order end up oldest on
            // top. Receiving m9 and then m8 shows m8, m9, followed by the messages already there.
            messageAdapter.prependMessage(message);
        }
    }

    /**
     * Sends the typed text to the conversation: an SMS from the session's SMS number (a new one
     * from the saved SMS number), a chat to its peer or to the group's participants. The messages
     * are fetched again once the server has it.
     */
    private void send(RichContentEditText input) {
        String text = input.getText().toString().trim();
        // Whitespace-only text returns here without clearing the field.
        if (text.isEmpty()) {
            return;
        }
        // The field is cleared at once, and nothing later puts the text back.
        input.setText("");
        Conversation conversation = Conversation.findBySessionId(sessionKey);
        // For a chat, from is empty. For SMS it is the conversation's SMS number or, failing that,
        // the entry of UserSession's SMS number list at the index saved under "Saved SMS Number"
        // (0 when none is saved): a saved index of 1 sends from the second number. The saved index
        // must lie within that list.
        String from = !isSmsConversation() ? "" : conversation != null && conversation.hasSmsAni() ? conversation.getSmsAni()
                : UserSession.instance.getAllSmsNumbers().get(PrefsHelper.getIntSafe(requireActivity().getSharedPreferences(
                        getString(R.string.user_preferences_file_key), Context.MODE_PRIVATE), "Saved SMS Number", 0)).getNumber();
        final String params;
        try {
            // Builds the form-encoded body. from_num appears only for SMS. The destination is the
            // comma-joined participants of a group, otherwise the number, so participants 555 and
            // 556 are sent as destination=555%2C556.
            params = "user=" + UserSession.getUserId() + "&domain=" + UserSession.getDomain() + "&session_id=" + sessionKey
                    + "&type=" + (isSmsConversation() ? "sms&from_num=" + URLEncoder.encode(from, "UTF-8") : "chat")
                    + "&destination=" + URLEncoder.encode(isGroup() ? TextUtils.join(",", participants) : number, "UTF-8")
                    + "&text=" + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this return is not reached in practice; by
            // then the typed text has already been cleared.
            return;
        }
        // Built on the main thread while the fragment still has a context, before the work moves
        // to the executor.
        final String userAgent = AuthManager.buildUserAgent(requireContext());
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                // The result is not inspected, so the refetch below runs as soon as this call
                // returns.
                ApiManager.requestObjectWithRetry("message", "create", params, userAgent);
                // post runs the refetch on the main thread, where the view and adapter live.
                messagesView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Back to offset 0 so the list reloads from the newest page, which now
                        // includes the sent message.
                        messageOffset = 0;
                        MessageSync.getInstance().fetchMessages(sessionKey, messageOffset, true);
                    }
                });
            }
        });
    }

    /**
     * A removal or an addition sent to the server (off the main thread): the participants are now
     * the list it holds, the user last (less the empty entry before the user once none is left).
     */
    public static void participantsSent(String list) {
        // A leading comma is stripped before splitting, so ",me" becomes [me] rather than ["",
        // me], and "a,b,me" becomes [a, b, me]. The field is replaced whole, which is why
        // participants is volatile.
        if (instance != null) instance.participants = new ArrayList<>(Arrays.asList(list.replaceFirst("^,", "").split(",")));
    }

    private void showParticipants() {
        ViewParticipantsFragment participantsFragment = new ViewParticipantsFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("participants", participants);
        args.putString("id", sessionKey);
        // This flag carries the SMS test, not the group test.
        args.putBoolean("SMS Group", isSmsConversation());
        participantsFragment.setArguments(args);
        // This is how the dialog's add button reaches onAction().
        participantsFragment.setAddListener(this);
        // onAction finds the dialog again by this tag.
        participantsFragment.show(getParentFragmentManager(), "ViewParticipantsFragment");
    }

    /**
     * The participant list's add button opens the screen that adds participants, with the list as
     * it stands (after any removal).
     */
    @Override
    public void onAction() {
        AddParticipantsFragment addFragment = new AddParticipantsFragment();
        Bundle args = new Bundle();
        // The standing numbers come from the participant dialog found by its tag, so this needs
        // that dialog to still be in the fragment manager.
        ArrayList<String> standing = ((ViewParticipantsFragment) getParentFragmentManager()
                .findFragmentByTag("ViewParticipantsFragment")).getParticipantNumbers();
        args.putString("id", sessionKey);
        // "participants" gets its own copy, while "already in convo" gets the dialog's list
        // itself.
        args.putStringArrayList("participants", new ArrayList<>(standing));
        args.putStringArrayList("already in convo", standing);
        addFragment.setArguments(args);
        addFragment.show(getParentFragmentManager(), "AddParticipantsFragment");
    }

    /**
     * Shows the device's pictures and videos, newest first: the media table is filled from the
     * media store in the background and the grid follows it.
     */
    private void loadDeviceMedia() {
        final ContentResolver resolver = requireContext().getContentResolver();
        final MmsItemDao dao = MmsItemDatabase.getInstance(requireContext()).mmsItemDao();
        // Tied to the view's lifecycle, so observation ends with the view. Each change the inserts
        // below make to the table delivers a new list to the grid.
        dao.getAll().observe(getViewLifecycleOwner(), new Observer<List<MediaItem>>() {
            @Override
            public void onChanged(List<MediaItem> items) {
                // The grid gets its own copy rather than the list the observer received.
                mmsAdapter.setItems(new ArrayList<>(items));
            }
        });
        LinphoneActivity.executor.submit(new Runnable() {
            @Override
            public void run() {
                // The order of these columns fixes the cursor indexes read below: 0 id, 1 date
                // modified, 2 relative path, 3 media type, 4 display name, 5 duration, 6 size.
                String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATE_MODIFIED,
                        MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Files.FileColumns.MEDIA_TYPE,
                        MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE};
                // Keeps only image and video rows, with the two type values passed as arguments
                // rather than written into the query text.
                String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
                String[] selectionArgs = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
                try (Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), projection,
                        selection, selectionArgs, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")) {
                    while (cursor != null && cursor.moveToNext()) {
                        boolean video = cursor.getInt(3) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                        // The content URI is rebuilt from the row id under the video or image
                        // collection: image row 42 becomes the images collection URI followed by
                        // /42.
                        Uri uri = ContentUris.withAppendedId(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                        dao.insert(new MediaItem(uri, cursor.getLong(1), cursor.getString(2), video,
                                cursor.getString(4), cursor.getInt(5), cursor.getInt(6)));
                    }
                } catch (RuntimeException e) {
                    // Without permission to read media, or where the media store lacks a column,
                    // the grid keeps what the table holds.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The media picked in the grid, in the order it was picked.
     */
    @Override
    public void onSelectionChanged(LinkedHashMap<MediaItem, Integer> items) {
        // Keeps the adapter's map itself, not a copy.
        selectedMedia = items;
    }

    /**
     * Content committed by the keyboard, such as an image or a GIF.
     */
    @Override
    public void onAction(InputContentInfoCompat content) {
        keyboardContent = content;
    }

    // Scrolls to the newest message.
    @Override
    public void onTrigger() {
        // The count check avoids scrolling to position -1 on an empty list.
        if (messagesView != null && messageAdapter.getItemCount() > 0) {
            messagesView.scrollToPosition(messageAdapter.getItemCount() - 1);
        }
    }

    // A message was added at the end.
    @Override
    public void onQuit() {
        onTrigger();
    }

    // A tap on media that is still being sent.
    @Override
    public void onUriReceived(Uri uri) {
        Toast.makeText(getContext(), R.string.sending, Toast.LENGTH_SHORT).show();
    }
}
