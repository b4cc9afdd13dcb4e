package app.chat.group;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.genio.R;

/**
 * One row of the room list (chat_rc_item_group): the card, the room's initial or avatar, its name,
 * its members, the unread badge and the (hidden) delete and leave buttons.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder {
    public View cardView;
    public View rowView;
    public TextView avatarView;
    public TextView nameView;
    public TextView membersView;
    public TextView countView;
    public View deleteButton;
    public View leaveButton;
    public boolean useDefaultAvatar = true;

    public GroupViewHolder(View view) {
        super(view);
        cardView = view;
        rowView = view.findViewById(R.id.rowGroup);
        avatarView = view.findViewById(R.id.txtAvatarGroup);
        nameView = view.findViewById(R.id.txtGroupName);
        membersView = view.findViewById(R.id.txtGroupMembers);
        countView = view.findViewById(R.id.txtUnreadGroup);
        deleteButton = view.findViewById(R.id.btnDeleteGroup);
        leaveButton = view.findViewById(R.id.btnLeaveGroup);
    }
}
