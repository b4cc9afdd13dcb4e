/*
 * Binds Elementos to rows from listamenu_filter_state. Each row shows the name and the drawable
 * whose id is getCode(). isEnabled() enables or disables the image, label and row. Only level 10
 * leaves a row activated; every other level ends up not activated.
 */
package app.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class FilterMenuAdapter extends ArrayAdapter<Elementos> {

	private static class FilterMenuViewHolder {
		View row;
		TextView label;
	}

	public FilterMenuAdapter(Context context, ArrayList<Elementos> elementos) {
		super(context, 0, elementos);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Elementos elemento = (Elementos) getItem(position);
		SparseBooleanArray chequeado = new SparseBooleanArray();
		FilterMenuViewHolder viewHolder;

		if (convertView == null) {

			viewHolder = new FilterMenuViewHolder();
			LayoutInflater inflater = LayoutInflater.from(getContext());
			viewHolder.row = inflater.inflate(R.layout.listamenu_filter_state, parent, false);
			viewHolder.label = (TextView) viewHolder.row.findViewById(R.id.txtOpc);
			viewHolder.row.setTag(viewHolder);

		} else {

			viewHolder = (FilterMenuViewHolder) convertView.getTag();

		}


		String opc = elemento.getName();

		viewHolder.label.setText(opc);

		ImageView img = (ImageView) viewHolder.row.findViewById(R.id.imgLogo3);

		// getCode() must be a drawable resource id. It is resolved through the application
		// context.
		Drawable draw1 = parent.getContext().getApplicationContext().getResources().getDrawable(elemento.getCode());

		if (chequeado.get(position)) {
			viewHolder.row.setActivated(true);
		}
		else
			viewHolder.row.setActivated(false);

		// Activation is set on every bind, so a reused row stays activated only when its item is
		// at level 10.
		if (elemento.getLevel() == 10)
			viewHolder.row.setActivated(true);
		else if (elemento.getLevel() == 9)
			viewHolder.row.setActivated(false);

		img.setImageDrawable(draw1);
		img.setEnabled(elemento.isEnabled());

		viewHolder.label.setEnabled(elemento.isEnabled());
		viewHolder.row.setEnabled(elemento.isEnabled());

		return viewHolder.row;
	}
}
