package app.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.advanced.AdvancedOtherParentOptions;

import java.util.ArrayList;

import app.chat.PhotoCache;

/**
 * Rows of the other-parents screen: the parent's photo (the count icon until PhotoCache has it),
 * name and admin label.
 */
public class OtherParentAdapter extends ArrayAdapter<AdvancedOtherParentOptions> {

    public OtherParentAdapter(Context context, ArrayList<AdvancedOtherParentOptions> options) {
        super(context, 0, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdvancedOtherParentOptions option = getItem(position);
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_otherparent, parent, false);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.imgLogo);
        Drawable photo = PhotoCache.getDrawable(getContext(), option.getTitle(), true, false);
        if (photo != null) {
            icon.setImageDrawable(photo);
        } else {
            icon.setImageResource(option.getCount());
        }
        ((TextView) row.findViewById(R.id.txtOpc2)).setText(option.getSubtitle());
        TextView detail = (TextView) row.findViewById(R.id.txtDetail);
        detail.setText(option.getDetail());
        detail.setVisibility(option.getDetail().isEmpty() ? View.GONE : View.VISIBLE);
        return row;
    }
}
