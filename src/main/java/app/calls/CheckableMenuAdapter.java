/*
 * Binds Elementos items to checkable menu rows, each with an icon, a label and a check mark whose
 * drawable and checked state are chosen from getLevel. Each row caches its label view, original
 * background and original typeface in a ViewHolder kept as the row tag. This lets a recycled row
 * be restored after a level-11 item has greyed it out. The icon comes from getCode and is replaced
 * by getIcon when that is not null, and getCode is also stored as a tag under R.id.help_show_item.
 */
package app.calls;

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
import androidx.core.view.ViewCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class CheckableMenuAdapter extends ArrayAdapter<Elementos> {
    /**
     * Fixed set of drawable ids, filled once in the constructor and checked against each item's
     * getCode.
     */
    private ArrayList<Integer> checkIcons;
    /**
     * Level values compared with getLevel in getView; level 11 is compared as a literal.
     */
    private final int typeThree = 3;
    private final int typeFour = 4;
    private final int typeFive = 5;
    private final int typeSix = 6;
    private final int typeOne = 1;
    private final int typeZero = 0;

    /**
     * Passes layout resource 0 because getView inflates R.layout.listamenu_calls itself.
     */
    public CheckableMenuAdapter(Context context, ArrayList<Elementos> elementsList) {
        super(context, 0, elementsList);
        // Drawable ids that getView compares with elemento.getCode().
        checkIcons = new ArrayList<>();
        checkIcons.add(R.drawable.ic_check_circle_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_insert_invitation_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_not_interested2_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_camera_alt_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_shop_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_settings_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_bluetooth_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_flight_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_brightness_disabled_4_black_24dp);
        checkIcons.add(R.drawable.baseline_perm_data_disabled_setting_black_24);
        checkIcons.add(R.drawable.ic_sd_storage_disabled_black_24dp);
        checkIcons.add(R.drawable.ic_usb_disabled_black_24dp);

        checkIcons.add(R.drawable.received_call);
        checkIcons.add(R.drawable.black_list);
        checkIcons.add(R.drawable.white_list);
        checkIcons.add(R.drawable.word_list);
        checkIcons.add(R.drawable.url_list);
        checkIcons.add(R.drawable.no_call);
        checkIcons.add(R.drawable.dialed_call);
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Elementos elemento = getItem(position);
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder;
        View result;
        if (convertView == null) {
            result = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_calls, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (CheckedTextView) result.findViewById(R.id.txtOpc2);
            // Captures the row background and the label typeface as inflated, before any item
            // changes them, so the final else branch of getView can put them back.
            viewHolder.background = result.getBackground();
            viewHolder.typeface = viewHolder.label.getTypeface();
            result.setTag(viewHolder);
        } else {
            // A recycled row already carries the holder that was set when the row was first
            // inflated.
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }
        ImageView imgLogo=(ImageView) result.findViewById(R.id.imgLogo);
        // The tag keeps getCode even when getIcon replaces the image below.
        imgLogo.setImageResource(elemento.getCode());
        imgLogo.setTag(R.id.help_show_item,elemento.getCode());
        if (elemento.getIcon()!= null){
            imgLogo.setImageDrawable(elemento.getIcon());
        }

        boolean isSubGroupItem = checkIcons.contains(elemento.getCode());

        viewHolder.label.setText(elemento.getName());
        // The text colour is reset on every bind because level-11 rows set it to grey.
        viewHolder.label.setTextColor(parent.getContext().getResources().getColor(R.color.black));


        // Levels 5 and 6 give a filled or an empty checkbox, and levels 4 and 3 give a closed or
        // an open lock. A level that matches none of the branches, such as 2, keeps whatever check
        // mark and state the recycled row already had.
        if (elemento.getLevel()==typeFive){
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
            viewHolder.label.setChecked(true);
        }
        else if (elemento.getLevel()==typeSix){
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
            viewHolder.label.setChecked(false);
        }
        if (elemento.getLevel()==typeFour) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
            viewHolder.label.setChecked(false);
        }
        else if (elemento.getLevel()==typeThree) {
            viewHolder.label.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
            viewHolder.label.setChecked(true);
        }
        if (elemento.getLevel()==typeOne){
            // Names are compared with localized strings from the context, so the seven listed
            // entries are recognised only when getName holds exactly the current locale's text. At
            // level 1 these entries get the checked-box drawable with the state set to unchecked,
            // and any other name gets the activated drawable, checked.
            if (elemento.getName().equals(getContext().getString(R.string.permitirentrantes))|| elemento.getName().equals(getContext().getString(R.string.permitirsalientes))||elemento.getName().equals(getContext().getString(R.string.permitirtodoent))||elemento.getName().equals(getContext().getString(R.string.bloquewhitelistent))|| elemento.getName().equals(getContext().getString(R.string.bloqueoblacklistent)) || elemento.getName().equals(getContext().getString(R.string.horario))  || elemento.getName().equals(getContext().getString(R.string.contestame))){
                viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.label.setChecked(false);
            }
            else{
                viewHolder.label.setChecked(true);
                viewHolder.label.setCheckMarkDrawable(R.drawable.activated);
            }

        }
        else if (elemento.getLevel()==typeZero) {
            // Level 0 mirrors level 1: the listed names get the empty-box drawable while checked,
            // and other names get the desactivated drawable, unchecked.
            if (elemento.getName().equals(getContext().getString(R.string.permitirentrantes)) || elemento.getName().equals(getContext().getString(R.string.permitirsalientes)) || elemento.getName().equals(getContext().getString(R.string.permitirtodoent)) || elemento.getName().equals(getContext().getString(R.string.bloquewhitelistent)) || elemento.getName().equals(getContext().getString(R.string.bloqueoblacklistent)) || elemento.getName().equals(getContext().getString(R.string.horario))|| elemento.getName().equals(getContext().getString(R.string.contestame))) {
                viewHolder.label.setCheckMarkDrawable(R.drawable.ic_checkbox);
                viewHolder.label.setChecked(true);
            }
            else {
                viewHolder.label.setChecked(false);
                viewHolder.label.setCheckMarkDrawable(R.drawable.desactivated);
            }
        }

        // Level 11 greys the row out with a disabled background, an empty icon and grey italic
        // text. For every other level, the background and typeface saved at inflation are
        // restored.
        if (elemento.getLevel()==11){
            result.setBackgroundResource(R.drawable.layerlist_disabled);
            imgLogo.setImageResource(R.drawable.vacio);
            imgLogo.setTag(R.id.help_show_item,R.drawable.vacio);
            viewHolder.label.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            viewHolder.label.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular),Typeface.ITALIC));
        }
        else {
            ViewCompat.setBackground(result, viewHolder.background);
            viewHolder.label.setTypeface(viewHolder.typeface);
        }

        // Return the completed view to render on screen
        return result;
    }

    /**
     * Per-row cache stored as the row view's tag; background and typeface hold the values from
     * inflation, not the current ones.
     */
    private static class ViewHolder {
        CheckedTextView label;
        Drawable background;
        Typeface typeface;
    }

    @Override
    public int getViewTypeCount() {
        // menu type count
        return 2;
    }

}
