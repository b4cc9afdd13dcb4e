/*
 * Shows the user's friends as a vertical list read from ChatDatabase, one row per friend id, with
 * avatar, display name and a thicker avatar border for favorites. onAttach keeps the hosting
 * MainChatActivity, onCreateView loads the ids and installs a FriendAdapter, and the adapter binds
 * each row as it scrolls into view. Tapping a row asks the activity to open a chat room.
 * Long-pressing a row shows a confirmation dialog. The static appContext is set in onCreate and
 * cleared in onDestroy, and is shared by every instance of the fragment.
 */
package app.chat.group;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.familychat.MainChatActivity;
import com.pelrelio.genio.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import app.chat.PhotoCache;
import app.data.ChatDatabase;
import app.menu.MenuHelper;

public class FriendsFragment extends BaseFragment {
    public static int requestCode = 1;
    /**
     * Static and shared across instances: set to the hosting activity in onCreate and reset in
     * onDestroy only if it still refers to this fragment's activity, so destroying an older
     * fragment does not wipe a value set by a newer one.
     */
    public static Context appContext;
    /**
     * Null until onCreateView runs; replaced by an empty list there if the database returns null,
     * so the adapter is never given null.
     */
    private ArrayList<String> friendIds = null;
    private RecyclerView recyclerView;
    /**
     * Static, so every constructor call replaces the shared instance with a fresh no-op listener.
     */
    public static NoOpClickListener clickListener;
    private FriendAdapter friendsAdapter;
    private MenuHelper helper;
    /**
     * Set in onAttach only when the host is a MainChatActivity; otherwise it stays null, and a row
     * tap raises an exception that the click handler's catch absorbs, so no room opens.
     */
    private MainChatActivity chatActivity;

    /**
     * Runs for every new fragment, including the ones the system recreates, each time overwriting
     * the static clickListener.
     */
    public FriendsFragment() {
        clickListener = new NoOpClickListener();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The instanceof test keeps the cast from failing when the fragment sits in some other
            // activity.
            if (context instanceof MainChatActivity) {
                this.chatActivity = (MainChatActivity) context;
            }
        } catch (Exception ee) {

        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework would not route options-menu callbacks to this fragment.
        setHasOptionsMenu(true);
        // onAttach has already run by this point, so getActivity() returns the host rather than
        // null.
        appContext=getActivity();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.chat_fragment_friends, container, false);
        // Any failure below is swallowed, so the fragment still returns its inflated layout, just
        // with no adapter and therefore an empty list.
        try {

            ChatDatabase chatDatabase = ChatDatabase.getInstance(getContext());
            // The list returned here becomes the adapter's data directly, so the rows follow this
            // list's order and size.
            this.friendIds = chatDatabase.getFriendIds();
            LinearLayoutManager llm = new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false);
            recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleListFriend);
            recyclerView.setLayoutManager(llm);
            helper = new MenuHelper(this.getContext());
            if (this.friendIds == null)
                this.friendIds = new ArrayList<String>();
            // The adapter holds the same list reference and the fragment as owner, and reads the
            // database again on every bind.
            this.friendsAdapter = new FriendAdapter(this.getContext(), this.friendIds, this);
            recyclerView.setAdapter(friendsAdapter);
        } catch (Exception ee) {

        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Identity comparison: a different activity stored by another instance is left alone.
        if (appContext == getActivity())
            appContext = null;
        super.onDestroy();
    }

    /**
     * Listener whose onClick does nothing; it gives the static clickListener a non-null value.
     */
    public static class NoOpClickListener implements View.OnClickListener {

        public NoOpClickListener() {

        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Holds the views of one chat_rc_item_friend row. messageView is only touched when a tap
     * resets its typeface, and timeView is looked up but never filled here.
     */
    class FriendViewHolder extends RecyclerView.ViewHolder {

        public CircleImageView avatar;
        public TextView messageView;
        public TextView nameView;
        public TextView timeView;
        private Context context;

        FriendViewHolder(Context context, View message) {
            super(message);
            avatar = (CircleImageView) message.findViewById(R.id.icon_avata);
            nameView = (TextView) message.findViewById(R.id.txtName);
            timeView = (TextView) message.findViewById(R.id.txtTime);
            messageView = (TextView) message.findViewById(R.id.txtMessage);
            this.context = context;
        }
    }

    /**
     * Every selection goes straight to the superclass; the fragment adds no handling of its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Inner adapter, so its click handlers can reach the enclosing fragment's chatActivity; each
     * position maps to one friend id in friends.
     */
    class FriendAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        MenuHelper helper;
        private ArrayList<String> friends;
        private Context context;
        private FriendsFragment owner;


        public FriendAdapter(Context context, ArrayList<String> friends, FriendsFragment owner) {
            try {
                this.friends = friends;
                this.context = context;
                this.owner = owner;
                this.helper = new MenuHelper(context);
            } catch (Exception ee) {
            }
        }

        @Override
        public int getItemCount() {
            // A null list gives a count of 0, so the RecyclerView shows no rows instead of
            // throwing.
            int total = 0;
            try {
                if (friends != null) {
                    total = friends.size();
                }
            } catch (Exception ee) {

            }
            return total;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with the adapter's own context, and attachToRoot is false because
            // RecyclerView adds the row itself.
            View message = LayoutInflater.from(context)
                    .inflate(R.layout.chat_rc_item_friend, parent, false);
            return new FriendViewHolder(context, message);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            try {

                ChatDatabase chatDatabase = ChatDatabase.getInstance(context);
                // An index outside the list throws here and is caught at the end of the method,
                // leaving the recycled row showing its old contents.
                String friendId = friends.get(position);
                String label = chatDatabase.getDisplayName(friendId);
                // The room id depends on the friend's visible state. A state of 0 uses the friend
                // id itself as the room id, and any other value such as 1 passes an empty string
                // to openChatRoom.
                String roomId = chatDatabase.getVisibleState(friendId) == 0 ? friendId : "";

                ((FriendViewHolder) holder).avatar.setImageDrawable(PhotoCache.getDrawable(context, friendId, true, true));
                ((FriendViewHolder) holder).nameView.setText(label);

                // The clickable row is three levels above the name view
                ((View) (((FriendViewHolder) holder).nameView.getParent().getParent().getParent())).setOnClickListener(new View.OnClickListener() {
                                                                                                                            @Override
                                                                                                                            public void onClick(View view) {
                                                                                                                                // Both texts are set back to the normal typeface
                                                                                                                                // before the room opens, and this happens before the
                                                                                                                                // call that may fail.
                                                                                                                                try {
                                                                                                                                    ((FriendViewHolder) holder).messageView.setTypeface(Typeface.DEFAULT);
                                                                                                                                    ((FriendViewHolder) holder).nameView.setTypeface(Typeface.DEFAULT);

                                                                                                                                    // roomId is captured from this bind, so a recycled
                                                                                                                                    // row gets a new listener with its own value each
                                                                                                                                    // time it is bound.
                                                                                                                                    chatActivity.openChatRoom(roomId, "");
                                                                                                                                } catch (Exception ee) {
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                );
                ((View) (((FriendViewHolder) holder).nameView.getParent().getParent().getParent())).setOnLongClickListener(new View.OnLongClickListener() {
                                                                                                                                @Override
                                                                                                                                public boolean onLongClick(View view) {
                                                                                                                                    try {
                                                                                                                                        // The name is read back from the view, so the dialog
                                                                                                                                        // shows exactly the label bound above.
                                                                                                                                        String nombreUsuario = (String) ((FriendViewHolder) holder).nameView.getText();
                                                                                                                                        // Built with the adapter's context. Both the OK and
                                                                                                                                        // the Cancel handler only dismiss the dialog.
                                                                                                                                        new AlertDialog.Builder(context)
                                                                                                                                                .setTitle("Delete Friend")
                                                                                                                                                .setMessage("Are you sure want to delete " + nombreUsuario + "?")
                                                                                                                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onClick(DialogInterface dialogInterface, int i)
                                                                                                                                                    {
                                                                                                                                                        dialogInterface.dismiss();
                                                                                                                                                    }
                                                                                                                                                })
                                                                                                                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                                                                                                                    @Override
                                                                                                                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                                                                                                                        dialogInterface.dismiss();
                                                                                                                                                    }
                                                                                                                                                }).show();

                                                                                                                                    } catch (Exception ee) {
                                                                                                                                    }

                                                                                                                                    // Returning true consumes the long press, so the tap
                                                                                                                                    // listener does not also fire when the finger lifts.
                                                                                                                                    return true;
                                                                                                                                }
                                                                                                                            }
                );
                // Both branches set a width because holders are reused; with only the favorite
                // branch, a recycled row would keep a previous friend's 10-pixel border.
                boolean isFavorite = chatDatabase.isFavorite(friendId);
                if (isFavorite)
                    ((FriendViewHolder) holder).avatar.setBorderWidth(10);
                else
                    ((FriendViewHolder) holder).avatar.setBorderWidth(0);

            } catch (Exception e) {
            }
        }
    }
}
