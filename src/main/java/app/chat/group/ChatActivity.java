package app.chat.group;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.genio.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.chat.ChatNotifier;
import app.chat.ChatSync;
import app.chat.ChatSyncListener;
import app.data.ChatDatabase;
import app.message.Message;
import app.message.MessageDatabase;
import app.sync.AuthManager;

/**
 * The chat room page of MainChatActivity's pager: the room's stored messages (MessageAdapter), a
 * text box and a send button. A sent message is stored at once (not yet stamped by the server) and
 * written with ChatSync.sendMessage; while the room is on screen the messages of others are marked
 * read (re/&lt;me&gt; = 3).
 */
public class ChatActivity extends BaseFragment implements ChatSyncListener {
    /** The room shown; "" when none. */
    private String chatUserId = "";
    private final ArrayList<Message> messages = new ArrayList<>();
    private RecyclerView recyclerView;
    private EditText messageText;
    private MessageAdapter adapter;

    public String getChatUserId() {
        return chatUserId;
    }

    /** Shows the room; pendingText (text shared into the chat) goes into the text box. */
    public void updateChatTarget(String chatId, String pendingText) {
        chatUserId = chatId;
        if (pendingText != null && !pendingText.equals("")) {
            setFilter(pendingText);
        }
        reloadMessages();
    }

    @Override
    public void setFilter(String text) {
        if (messageText != null) {
            messageText.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_fragment_room, container, false);
        recyclerView = view.findViewById(R.id.recycleListMessage);
        messageText = view.findViewById(R.id.editWriteMessage);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        Bitmap defaultAvatar = BitmapFactory.decodeResource(getResources(), R.drawable.vacio);
        adapter = new MessageAdapter(getContext(), messages, new HashMap<String, Bitmap>(), defaultAvatar, recyclerView);
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ChatNotifier.setCurrentUserId(chatUserId);
        MainChatActivity activity = (MainChatActivity) getActivity();
        activity.setToolbarTitle(ChatDatabase.getInstance(activity).getDisplayName(chatUserId));
        activity.setHomeAsUpEnabled(true);
        reloadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        ChatNotifier.setCurrentUserId(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ChatNotifier notifier = getContext() != null ? ChatNotifier.getActiveInstance(getContext()) : null;
        if (notifier != null) notifier.removeListener(this);
    }

    private void reloadMessages() {
        ChatNotifier notifier = getContext() != null ? ChatNotifier.getActiveInstance(getContext()) : null;
        if (notifier == null) return;
        notifier.addListener(this, chatUserId);
        ArrayList<Message> stored = MessageDatabase.getInstance(getContext()).getRoomMessages(getContext(), chatUserId).get(chatUserId);
        messages.clear();
        if (stored != null) messages.addAll(stored);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            recyclerView.scrollToPosition(messages.size() - 1);
        }
        if (isResumed()) markRead();
    }

    /** Marks the others' unread messages of the room read, in one write. */
    private void markRead() {
        String me = AuthManager.getUserEmail();
        Map<String, Object> values = new HashMap<>();
        for (Message message : messages) {
            if (!message.idSender.equals(me) && message.getStateReader(me) != Message.STATE_RECEIVED_READ) {
                ChatSync.addReaderEntry(values, chatUserId, message.idMsg, me);
            }
        }
        if (values.size() > 0) ChatSync.uploadValues(values, null);
    }

    private void sendMessage() {
        String text = messageText.getText().toString().trim();
        if (text.equals("") || chatUserId.equals("")) return;
        Message message = new Message(chatUserId, ChatSync.getCurrentUserId(), AuthManager.getUserEmail(), text,
                System.currentTimeMillis(), new HashMap<String, Integer>(), new String[]{}, 0);
        ChatNotifier notifier = ChatNotifier.getActiveInstance(getContext());
        if (notifier != null) notifier.storeMessage(getContext(), message, false);
        ChatSync.sendMessage(message, null);
        messageText.setText("");
        reloadMessages();
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onRoomChanged(String roomId) {
        reloadMessages();
    }

    @Override
    public void onCleared() {
        reloadMessages();
    }
}
