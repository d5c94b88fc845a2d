/*
 * Holds the inbox's conversations in one LiveData that the activity's screens share.
 */
package viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

import app.data.convert.Conversation;

/**
 * The inbox's conversations, shared by the activity's screens.
 */
public class ConversationViewModel extends ViewModel {

    /**
     * Starts with an empty list instead of null, so observers get a list at once.
     */
    private final MutableLiveData<ArrayList<Conversation>> conversations = new MutableLiveData<>(new ArrayList<Conversation>());

    public LiveData<ArrayList<Conversation>> getConversations() {
        return conversations;
    }

    public void setConversations(ArrayList<Conversation> list) {
        // Replaces the whole list with the one given; it must be called on the main thread.
        conversations.setValue(list);
    }
}
