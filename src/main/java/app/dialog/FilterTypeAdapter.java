package app.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

/**
 * Rows for FilterListFragment: a type icon plus checkable text. State 5 shows the row checked.
 */
public class FilterTypeAdapter extends ArrayAdapter<Elementos> {

	private ArrayList<Integer> iconIds = new ArrayList<>();

	public FilterTypeAdapter(Context context, ArrayList<Elementos> opciones) {

		super(context, 0, opciones);

		// id de las imagenes de cada lista (blanca, negra, palabras, url, categorias, marcada)
		iconIds.add(R.drawable.white_list);
		iconIds.add(R.drawable.black_list);
		iconIds.add(R.drawable.word_list);
		iconIds.add(R.drawable.url_list);
		iconIds.add(R.drawable.category_list);
		// Order must match type codes 0–4 so that the index equals dialogType; index 5 is the
		// marked icon.
		iconIds.add(R.drawable.white_marked);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Elementos elemento = getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.listamenu_filterlist, parent, false);
		}

		// Obtener imagen
		ImageView iconView = (ImageView) convertView.findViewById(R.id.imgIntFilter);
		CheckedTextView label = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);

		int pos = elemento.getCode();
		// When getCode() is already one of these ids, it is shown as the image directly.
		boolean isIcon = iconIds.contains(pos);

		// Si no es un id de imagen, es el indice de la lista
		if (!isIcon) {
			// A value outside 0–5 throws here.
			iconView.setImageResource(iconIds.get(pos));
			iconView.setTag(R.id.help_show_item, elemento.getCode());
		} else {
			iconView.setImageResource(pos);
			iconView.setTag(R.id.help_show_item, pos);
		}

		String item = elemento.getName();

		// Si comienza con # sacarlo
		if (item.startsWith("#"))
			label.setText(item.substring(1));
		else {
			// Si comienza con | es un elemento marcado
			// Sacar "|" y agregar el icono
			if (item.startsWith("|")) {
				item = item.substring(1);
				// The marked icon replaces the type icon; the "|" was stripped before display.
				iconView.setImageResource(iconIds.get(5));
				iconView.setTag(R.id.help_show_item, iconIds.get(5));
			}
			else {
				// Si contiene | limpiar el texto
				if (item.contains("|"))
					item = BlacklistDialogs.toNewlineSeparated(item);
			}
			label.setText(item);
		}

		label.setChecked((elemento.getLevel() == 5));

		return convertView;

	}
}
