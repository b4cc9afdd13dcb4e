package app.dialog;

import android.content.Context;
import android.graphics.Typeface;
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

/**
 * Checkable rows whose checkmark drawable and checked flag follow the state code: 3 open, 4
 * locked, 5 checked, 6 unchecked, 1 on, 0 off, 11 disabled.
 */
public class CheckableFilterAdapter extends ArrayAdapter<Elementos> {

	private final int stateOpen = 3;
	private final int stateLocked = 4;
	private final int stateChecked = 5;
	private final int stateUnchecked = 6;
	private final int stateOn = 1;
	private final int stateOff = 0;
	private ArrayList<Integer> iconIds = new ArrayList<>();

	private static class CheckableViewHolder {
		CheckedTextView label;
	}

	public CheckableFilterAdapter(Context context,
								  ArrayList<Elementos> elementos) {
		super(context, 0, elementos);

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

			convertView.setTag(viewHolder);

		} else {

			viewHolder = (CheckableViewHolder) convertView.getTag();

		}

		ImageView img = convertView.findViewById(R.id.imgLogo);
		// getIcon() must be a valid resource id even when a non-null getDrawable() then replaces
		// the image.
		img.setImageResource(elemento.getIcon());
		// The tag records the shown resource id under help_show_item. State 11 later overwrites
		// it.
		img.setTag(R.id.help_show_item, elemento.getIcon());

		if (elemento.getDrawable() != null)
			img.setImageDrawable(elemento.getDrawable());

		boolean activo = iconIds.contains(elemento.getIcon());

		viewHolder.label.setText(elemento.getText());
		// Black is set on every bind, so only state 11 rows end up grey.
		viewHolder.label.setTextColor(parent.getContext()
				.getResources().getColor(R.color.black));

		// States 5 and 6 show a checkbox whose checked flag follows the state.
		if (elemento.getState() == stateUnchecked) {
			viewHolder.label
					.setCheckMarkDrawable(R.drawable.ic_checkbox);
			viewHolder.label.setChecked(false);
		} else if (elemento.getState() == stateChecked) {
			viewHolder.label
					.setCheckMarkDrawable(R.drawable.ic_checkedbox);
			viewHolder.label.setChecked(true);
		}

		// Locked shows a closed lock unchecked; open shows an open lock checked.
		if (elemento.getState() == stateLocked) {
			viewHolder.label.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
			viewHolder.label.setChecked(false);

		} else if (elemento.getState() == stateOpen) {
			viewHolder.label.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
			viewHolder.label.setChecked(true);
		}



		// Listed option texts keep checkbox drawables but invert the flag: on gets the checked box
		// with false, off the empty box with true. Other items use activated or desactivated with
		// the flag matching the state. Matching uses the current locale's strings.
		if (elemento.getState() == stateOn) {
			if (elemento.getText().equals(
					getContext().getString(R.string.permitirentrantes))
					|| elemento.getText().equals(
					getContext().getString(R.string.permitirsalientes))
					|| elemento.getText().equals(
					getContext().getString(R.string.permitirtodoent))
					|| elemento.getText().equals(
					getContext().getString(R.string.bloquewhitelistent))
					|| elemento.getText().equals(
					getContext().getString(R.string.bloqueoblacklistent))
					|| elemento.getText().equals(
					getContext().getString(R.string.horario))
					|| elemento.getText().equals(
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
		} else if (elemento.getState() == stateOff) {
			if (elemento.getText().equals(
					getContext().getString(R.string.permitirentrantes))
					|| elemento.getText().equals(
					getContext().getString(R.string.permitirsalientes))
					|| elemento.getText().equals(
					getContext().getString(R.string.permitirtodoent))
					|| elemento.getText().equals(
					getContext().getString(R.string.bloquewhitelistent))
					|| elemento.getText().equals(
					getContext().getString(R.string.bloqueoblacklistent))
					|| elemento.getText().equals(
					getContext().getString(R.string.horario))
					|| elemento.getText().equals(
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
		if (elemento.getState() == 11){
			// Runs after the checkmark branches, so it changes background, icon, tag and text
			// style but leaves the checkmark as set.
			convertView.setBackgroundResource(R.drawable.layerlist_disabled); // CAMBIAR el fondo
			img.setImageResource(R.drawable.vacio); // CAMBIAR el icono
			img.setTag(R.id.help_show_item, R.drawable.vacio);


			viewHolder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700)); // cambiar el color de letra
			// cambiar el tipo de letra:
			viewHolder.label.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
		}

		return convertView;
	}
}
