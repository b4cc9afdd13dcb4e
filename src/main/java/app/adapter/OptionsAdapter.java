package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.advanced.AdvancedOptions;

import java.util.ArrayList;

/** Rows of the advanced settings screens: icon and title. The item id is the position. */
public class OptionsAdapter extends ArrayAdapter<AdvancedOptions> {

    public OptionsAdapter(Context context, ArrayList<AdvancedOptions> options) {
        super(context, 0, options);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdvancedOptions option = getItem(position);
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.listamenu, parent, false);
        }
        ImageView icon = (ImageView) row.findViewById(R.id.imgLogo);
        icon.setImageResource(option.getIconRes());
        icon.setTag(R.id.help_show_item, option.getIconRes());
        ((TextView) row.findViewById(R.id.txtOpc2)).setText(option.getTitle());
        return row;
    }
}
