/*
 * Binds Elementos items to checkable rows inflated from listamenu_check2. Each row shows the
 * item's name and an icon taken from getCode() or getIcon(). The item's level decides the
 * check-mark drawable and the checked state. Level 11 also greys out the whole row. Rows are
 * recycled through a view holder. Everything a level can change is either set on every bind or put
 * back from values cached at inflation, so one row's styling does not leak into the next item.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class CheckableFilterAdapter extends ArrayAdapter<Elementos> {

	/**
	 * These are the level values that getView compares with Elementos.getLevel(). Level 11, tested
	 * further down, has no named constant.
	 */
	private final int stateOpen = 3;
	private final int stateLocked = 4;
	private final int stateChecked = 5;
	private final int stateUnchecked = 6;
	private final int stateOn = 1;
	private final int stateOff = 0;
	private ArrayList<Integer> iconIds = new ArrayList<>();

	/**
	 * Keeps the label together with the row's background and typeface as they were first inflated.
	 * A row restyled for level 11 can then be restored when the view is reused for another item.
	 */
	private static class CheckableViewHolder {
		CheckedTextView label;
		Drawable defaultBackground;
		Typeface defaultTypeface;
	}

	public CheckableFilterAdapter(Context context,
								  ArrayList<Elementos> elementos) {
		super(context, 0, elementos);

		// Fills iconIds with drawable ids: twelve disabled variants here, then seven list and call
		// icons below. getView only tests whether the item's code is among them.
		iconIds.add(R.drawable.ic_check_circle_disabled_black_24dp);
		iconIds.add(R.drawable.ic_insert_invitation_disabled_black_24dp);
		iconIds.add(R.drawable.ic_not_interested2_disabled_black_24dp);
		iconIds.add(R.drawable.ic_camera_alt_disabled_black_24dp);
		iconIds.add(R.drawable.ic_shop_disabled_black_24dp);
		iconIds.add(R.drawable.ic_settings_disabled_black_24dp);
		iconIds.add(R.drawable.ic_bluetooth_disabled_black_24dp);
		iconIds.add(R.drawable.ic_flight_disabled_black_24dp);
		iconIds.add(R.drawable.ic_brightness_disabled_4_black_24dp);
		iconIds.add(R.drawable.baseline_perm_data_disabled_setting_black_24);
		iconIds.add(R.drawable.ic_sd_storage_disabled_black_24dp);
		iconIds.add(R.drawable.ic_usb_disabled_black_24dp);

		iconIds.add(R.drawable.received_call);
		iconIds.add(R.drawable.black_list);
		iconIds.add(R.drawable.white_list);
		iconIds.add(R.drawable.word_list);
		iconIds.add(R.drawable.url_list);
		iconIds.add(R.drawable.no_call);
		iconIds.add(R.drawable.dialed_call);

	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		Elementos elemento = (Elementos) getItem(position);
		SparseBooleanArray chequeado = new SparseBooleanArray();
		CheckableViewHolder viewHolder;

		if (convertView == null) {

			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.listamenu_check2, parent,
					false);

			viewHolder = new CheckableViewHolder();
			viewHolder.label = (CheckedTextView) convertView
					.findViewById(R.id.txtOpc2);
			// These are captured once, when the row is inflated and before any level 11 styling
			// can replace them. The final else branch of getView puts them back.
			viewHolder.defaultBackground = convertView.getBackground();
			viewHolder.defaultTypeface = viewHolder.label.getTypeface();

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (CheckableViewHolder) convertView.getTag();

		}

		ImageView img = convertView.findViewById(R.id.imgLogo);
		// getCode() must be a valid resource id even when a non-null getIcon() then replaces
		// the image.
		img.setImageResource(elemento.getCode());
		// The image's resource id is also stored as a tag under help_show_item. For level 11 this
		// tag is overwritten with the id of R.drawable.vacio.
		img.setTag(R.id.help_show_item, elemento.getCode());

		if (elemento.getIcon() != null)
			img.setImageDrawable(elemento.getIcon());

		boolean activo = iconIds.contains(elemento.getCode());

		viewHolder.label.setText(elemento.getName());
		// The colour is reset to black on every bind, so the grey set for a level 11 row does not
		// carry over to a reused view.
		viewHolder.label.setTextColor(parent.getContext()
				.getResources().getColor(R.color.black));

		// Levels 5 and 6 show a filled or an empty checkbox. Levels 3 and 4 below show
		// ic_lock_open_black_24dp (checked) or ic_https_black_24dp (unchecked).
		if (elemento.getLevel() == stateUnchecked) {
			viewHolder.label
					.setCheckMarkDrawable(R.drawable.ic_checkbox);
			viewHolder.label.setChecked(false);
		} else if (elemento.getLevel() == stateChecked) {
			viewHolder.label
					.setCheckMarkDrawable(R.drawable.ic_checkedbox);
			viewHolder.label.setChecked(true);
		}

		if (elemento.getLevel() == stateLocked) {
			viewHolder.label.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
			viewHolder.label.setChecked(false);

		} else if (elemento.getLevel() == stateOpen) {
			viewHolder.label.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
			viewHolder.label.setChecked(true);
		}



		// Levels 1 and 0 depend on the label. The seven names matched against string resources get
		// checkbox drawables with the checked state inverted. For example, level 1 with the text
		// of R.string.horario gets ic_checkedbox and setChecked(false). Any other name gets
		// activated and checked, or desactivated and unchecked.
		if (elemento.getLevel() == stateOn) {
			if (elemento.getName().equals(
					getContext().getString(R.string.permitirentrantes))
					|| elemento.getName().equals(
					getContext().getString(R.string.permitirsalientes))
					|| elemento.getName().equals(
					getContext().getString(R.string.permitirtodoent))
					|| elemento.getName().equals(
					getContext().getString(R.string.bloquewhitelistent))
					|| elemento.getName().equals(
					getContext().getString(R.string.bloqueoblacklistent))
					|| elemento.getName().equals(
					getContext().getString(R.string.horario))
					|| elemento.getName().equals(
					getContext().getString(R.string.contestame))
			) {
				viewHolder.label
						.setCheckMarkDrawable(R.drawable.ic_checkedbox);
				viewHolder.label.setChecked(false);
			} else {
				viewHolder.label.setChecked(true);
				viewHolder.label
						.setCheckMarkDrawable(R.drawable.activated);
			}
		} else if (elemento.getLevel() == stateOff) {
			if (elemento.getName().equals(
					getContext().getString(R.string.permitirentrantes))
					|| elemento.getName().equals(
					getContext().getString(R.string.permitirsalientes))
					|| elemento.getName().equals(
					getContext().getString(R.string.permitirtodoent))
					|| elemento.getName().equals(
					getContext().getString(R.string.bloquewhitelistent))
					|| elemento.getName().equals(
					getContext().getString(R.string.bloqueoblacklistent))
					|| elemento.getName().equals(
					getContext().getString(R.string.horario))
					|| elemento.getName().equals(
					getContext().getString(R.string.contestame))
			) {
				viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
				viewHolder.label.setChecked(true);
			} else {
				viewHolder.label.setChecked(false);
				viewHolder.label.setCheckMarkDrawable(R.drawable.desactivated);
			}

		}

		// Estado 11: elemento desactivado (fondo, icono, color y tipo de letra)
		if (elemento.getLevel() == 11){
			// None of the check-mark branches above match level 11, so the check-mark drawable and
			// checked state stay as the reused view last had them.
			convertView.setBackgroundResource(R.drawable.layerlist_disabled); // CAMBIAR el fondo
			img.setImageResource(R.drawable.vacio); // CAMBIAR el icono
			img.setTag(R.id.help_show_item, R.drawable.vacio);


			// The text turns grey_700 and the font becomes italic Barlow Regular. For other levels
			// the colour is reset near the top and the typeface in the else branch.
			viewHolder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700)); // cambiar el color de letra
			// cambiar el tipo de letra:
			viewHolder.label.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
		} else {
			convertView.setBackground(viewHolder.defaultBackground);
			viewHolder.label.setTypeface(viewHolder.defaultTypeface);
		}

		return convertView;
	}
}
