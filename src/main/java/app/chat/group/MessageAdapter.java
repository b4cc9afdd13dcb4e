/*
 * Renders a conversation's messages in a RecyclerView using two row layouts: one for messages sent
 * by the signed-in user and one for messages received from others. getItemViewType compares each
 * message's sender with AuthManager's email and returns 0 or 1. onCreateViewHolder inflates the
 * matching holder, and onBindViewHolder fills in text, time and avatar, plus a delivery tick on
 * sent rows computed from the room's members in ChatDatabase. Long-pressing a message's text hands
 * it to openLink, which either opens it as a web link or copies it, vibrating briefly in both
 * cases.
 */
package app.chat.group;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.genio.R;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import app.chat.PhotoCache;
import app.chat.ChatNotifier;
import app.data.ChatDatabase;
import app.message.Message;
import app.sync.AuthManager;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * Held by reference, so the rows shown always reflect whatever list the caller passed in.
     */
    private ArrayList<Message> messages;
    private HashMap<String, com.google.firebase.database.DatabaseReference> users;
    private HashMap<String, Bitmap> avatars;
    private Bitmap defaultAvatar;

    public MessageAdapter(Context context, ArrayList<Message> messages,HashMap<String,Bitmap> images,Bitmap defaultAvatar,RecyclerView recyclerView) {
        this.context = context;
        this.messages = messages;
        this.avatars = images;
        this.defaultAvatar = defaultAvatar;
        this.users = new HashMap<>();

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        }
    }

    // Opens web links in a browser; any other text is copied to the clipboard
    private void openLink(String texto)
    {
        // A null text throws at toLowerCase and is swallowed here, so nothing happens and there is
        // no vibration.
        try {
            final String lower = texto.toLowerCase();
            if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
                copyToClipboard(texto);

                vibrate();
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(texto));
            // NEW_TASK is required because the activity is started from the application context,
            // which is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            vibrate();

            try {
                context.getApplicationContext().startActivity(intent);
            } catch (Exception e) {
                // Retry without a target package
                intent.setPackage(null);
                context.getApplicationContext().startActivity(intent);
            }
        } catch (Exception ee) {

        }
    }
    private void copyToClipboard(String texto) {
        final ClipboardManager cm = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip's label is the app-name string resource; only the text itself is the clipboard
        // content.
        final ClipData clip = ClipData.newPlainText(this.context.getResources().getString(R.string.app_name), texto);
        cm.setPrimaryClip(clip);
    }
    /**
     * Returns the message at i, or a fresh empty Message when i is out of range, for example -1 or
     * messages.size(). Callers therefore always get an object, though its fields may be null or
     * zero.
     */
    private Message getMessage(int i) {
        try {
            if (i >= 0 && i < messages.size()) {
                return messages.get(i);
            }
            return new Message();
        } catch (Exception ee) {
            return new Message();
        }
    }

    /**
     * Buzzes for 100 ms. API 26 and above uses VibrationEffect with the default amplitude; older
     * versions use the plain duration overload.
     */
    private void vibrate() {
        final Vibrator vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(100);
        }
    }
    @Override
    public int getItemCount() {
        // A null list throws here and falls through to 0, so an adapter built without messages
        // shows nothing.
        try {
            return messages.size();
        } catch (Exception ee) {

        }
        return 0;
    }

    // 0: sent by the current user, 1: received
    @Override
    public int getItemViewType(int position) {
        // A null sender, a sender differing from the user's email, or any exception all yield 1,
        // so messages count as received unless they positively match.
        try {

            String myEmail= AuthManager.getUserEmail();
            String senderEmail = getMessage(position).idSender;
            if (senderEmail != null && senderEmail.equals(myEmail)) {
                return 0;
            }
        } catch (Exception ee) {

        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {

            // The database is looked up through the row's context on each bind, not through the
            // adapter's stored context.
            ChatDatabase chatDatabase = ChatDatabase.getInstance(holder.itemView.getContext());

            final Bitmap avatar;
            if (holder instanceof ReceivedMessageHolder) {
                    final ReceivedMessageHolder ufh = (ReceivedMessageHolder) holder;
                    final Message message = getMessage(position);

                    ufh.contentView.setText(message.text);
                    ufh.contentView.setText(message.text);
                    // The text is stored as the tag so the long-press listener reads it back from
                    // the view it is attached to, which stays correct after the holder is rebound
                    // to another message.
                    ufh.contentView.setTag(message.text);
                    ufh.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    ufh.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                                                       @Override
                                                       public boolean onLongClick(View view) {
                                                           String palabra = (String)view.getTag();
                                                           openLink(palabra);
                                                           // Returning false leaves the long press unconsumed,
                                                           // so other long-press handling on the view can still
                                                           // run after openLink.
                                                           return false;
                                                       }
                                                   }
                    );

                    final String displayName = chatDatabase.getDisplayName(message.idSender);
                    ufh.usernameView.setText(displayName);

                    // message.timestamp is taken as epoch milliseconds by java.sql.Timestamp
                    // before ChatNotifier formats it.
                    final String strTime= ChatNotifier.formatTime(new Timestamp(message.timestamp));

                    ufh.timeView.setText(strTime);



                    Drawable thumbnail= PhotoCache.getDrawable(holder.itemView.getContext(),message.idSender,true,true);
                    // Only a BitmapDrawable yields a bitmap; any other drawable type gives null,
                    // and setImageBitmap(null) then clears the avatar.
                    avatar=thumbnail instanceof BitmapDrawable ? ((BitmapDrawable)thumbnail).getBitmap() : null;
                    ufh.avatarView.setImageBitmap(avatar);

            } else if (holder instanceof SentMessageHolder) {
                    final SentMessageHolder ush = (SentMessageHolder) holder;
                    final Message message2 = getMessage(position);

                    ush.contentView.setText(message2.text);
                    ush.contentView.setTag(message2.text);
                    ush.contentView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    ush.contentView.setOnLongClickListener(new View.OnLongClickListener() {
                                                               @Override
                                                               public boolean onLongClick(View view) {
                                                                   String palabra = (String) view.getTag();
                                                                   openLink(palabra);
                                                                   return false;
                                                               }
                                                           }
                    );

                    // The read state is measured against the room's member list, so it needs the
                    // message's idRoom to be known to ChatDatabase.
                    ArrayList<String> members = chatDatabase.getMembers(message2.idRoom);
                    // State 0 shows a clock, 1 a greyed check, and 2 or 3 the same filled check.
                    // Any other value sets no icon, so a recycled row keeps whatever tick it
                    // showed before.
                    int state = message2.getStateReader(members, AuthManager.getUserEmail());
                    switch (state) {
                        case 0:
                            ((SentMessageHolder) holder).tickView.setImageResource(R.drawable.ic_watch_later2_black_24dp);
                            break;
                        case 1:
                            ((SentMessageHolder) holder).tickView.setImageResource(R.drawable.ic_check_circle3_disabled_black_24dp);
                            break;
                        case 2:
                            ((SentMessageHolder) holder).tickView.setImageResource(R.drawable.ic_check_circle3_black_24dp);
                            break;
                        case 3:
                            ((SentMessageHolder) holder).tickView.setImageResource(R.drawable.ic_check_circle3_black_24dp);
                            break;
                    }

                    final String strTime2=ChatNotifier.formatTime(new Timestamp(message2.timestamp));
                    ush.timeView.setText(strTime2);

                    Drawable thumbnail2=PhotoCache.getDrawable(holder.itemView.getContext(),message2.idSender,true,true);
                    final Bitmap avatar2=thumbnail2 instanceof BitmapDrawable ? ((BitmapDrawable)thumbnail2).getBitmap() : null;
                    ush.avatarView.setImageBitmap(avatar2);
            }
        } catch (Exception ee) {

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Type 1 (received) and 0 (sent) are the only values getItemViewType returns, so the null
        // at the end is not reached through that method.
        if (viewType == 1) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.chat_rc_item_message_friend, parent, false);
            return new ReceivedMessageHolder(view);
        } else if (viewType == 0) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.chat_rc_item_message_user, parent, false);
            return new SentMessageHolder(view);
        }
        return null;
    }


}
