/*
 * Caches the text, time, avatar and delivery-tick views of one row for a message the user sent, so
 * MessageAdapter can fill them on each bind without searching the layout again.
 */
package app.chat.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelrelio.genio.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class SentMessageHolder extends RecyclerView.ViewHolder {

    public TextView contentView;
    public TextView timeView;
    public CircleImageView avatarView;
    public ImageView tickView;

    public SentMessageHolder(View view) {
        super(view);

        contentView = (TextView) view.findViewById(R.id.textContentUser);
        timeView = (TextView) view.findViewById(R.id.txtTime2);
        avatarView = (CircleImageView)view.findViewById(R.id.imageView2);
        tickView = (ImageView)view.findViewById(R.id.imgTick);
    }
}
