/*
 * Binds Elementos entries to list rows. Each row shows the entry's image beside its name in black
 * text. The image comes from the entry's code used as a drawable resource, or from the entry's own
 * icon when it has one. getView inflates the row layout once, keeps the label view in a ViewHolder
 * stored as the row's tag, and reads that holder back when the list recycles the row.
 */
package geo.ui;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class ElementosAdapter extends ArrayAdapter<Elementos> {

    private final int indexZero = 0;
    private final int indexOne = 1;
    private final int indexTwo = 2;
    private final int indexThree = 3;
    private final int indexFour = 4;
    private final int indexFive = 5;
    private final int indexSix = 6;
    private final int indexSeven = 7;
    private final int indexEight = 8;
    private final int indexNine = 9;
    private final int indexTen = 10;

    public ElementosAdapter(Context context, ArrayList<Elementos> values) {
        // Passes 0 as the layout resource because getView inflates its own row layout.
        super(context, 0, values);
    }

    private static class ViewHolder {
        CheckedTextView label;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Elementos user = getItem(position);
        SparseBooleanArray checkedItems = new SparseBooleanArray();


        ViewHolder holder = null;
        if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_check_geo, parent, false);
                holder = new ViewHolder();

                holder.label = convertView.findViewById(R.id.txtOpc2);

                convertView.setTag(holder);

        } else {

                // Recycled rows already carry the holder set at inflation, so the label lookup is
                // skipped.
                holder = (ViewHolder) convertView.getTag();
        }

        ImageView imgLogo = (ImageView) convertView.findViewById(R.id.imgLogo);
        imgLogo.setImageResource(user.getCode());
        imgLogo.setTag(R.id.help_show_item, user.getCode());
        // A non-null icon replaces the image set from the code, but the view's tag still holds the
        // code.
        if (user.getIcon()!=null) {
                imgLogo.setImageDrawable(user.getIcon());
        }
        holder.label.setText(user.getName());
        holder.label.setTextColor(parent.getContext().getResources().getColor( R.color.black ));

        return convertView;

    }
}
