/*
 * Caches the text, sender name, time and avatar views of one received-message row, so
 * MessageAdapter can fill them on each bind without searching the layout again.
 */
package app.chat.group;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.genio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ReceivedMessageHolder extends RecyclerView.ViewHolder {

    public TextView contentView;
    public TextView usernameView;
    public TextView timeView;
    public CircleImageView avatarView;

    public ReceivedMessageHolder(View view) {
        super(view);

        this.contentView = (TextView) view.findViewById(R.id.textContentFriend);
        this.usernameView = (TextView) view.findViewById(R.id.txtUsername);
        this.timeView = (TextView) view.findViewById(R.id.txtTime);
        this.avatarView = (CircleImageView)view.findViewById(R.id.imageView3);
    }
}
