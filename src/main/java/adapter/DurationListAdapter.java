package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

/**
 * Rows of a duration choice, one per Elementos name. In confirm mode the chosen row (level 10) is
 * checked and the others (level 9) are not; otherwise a tap applies at once and no check is shown.
 */
public class DurationListAdapter extends ArrayAdapter<Elementos> {

    private final boolean confirmMode;

    public DurationListAdapter(Context context, ArrayList<Elementos> items, boolean confirmMode) {
        super(context, 0, items);
        this.confirmMode = confirmMode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_escuchame, parent, false);
        }
        CheckedTextView text = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
        Elementos item = getItem(position);
        text.setText(item.getName());
        if (!confirmMode) {
            text.setCheckMarkDrawable(null);
        }
        text.setChecked(confirmMode && item.getLevel() == 10);
        return convertView;
    }
}
