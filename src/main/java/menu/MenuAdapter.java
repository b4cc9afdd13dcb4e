/*
 * Binds a list of Elementos items to list rows, picking one of many row layouts by a single
 * adapter-wide mode number that is set in the constructor or through setViewType. getView reads
 * that mode on every call and inflates the matching layout only when no recycled row is passed in.
 * It then fills the icon, label and check or activation state from the item's code, name, level,
 * icon, flags and enabled values. The final catch-all mode also matches row names against string
 * resources and reads per-feature values from SettingsStore, comparing them with stateChecked and
 * stateUnchecked to choose each row's checked state and check-mark drawable. Two small holder
 * classes cache child views for the caso and catch-all modes.
 */
package menu;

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
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

import app.sync.PhoneList;
import app.common.SettingsStore;

public class MenuAdapter extends ArrayAdapter<Elementos> {
    /**
     * Mode numbers that getView compares with viewType. typeCheck has no branch of its own, so
     * mode 2 falls through to the final checklist branch. Modes 9 to 14 appear only as literals in
     * getView.
     */
    private final int typePlain = 0;
    private final int typeSwitch = 1;
    private final int typeCheck = 2;
    private final int typeCaso = 3;
    private final int typeModo = 4;
    private final int typeModoMain = 5;
    private final int typeCheckNoStyle = 6;
    /**
     * These two values serve twice. As modes, 7 selects the listamenu_check layout and 8 selects
     * the listamenu_sexo layout. As states, they are the checked and unchecked values compared
     * with SettingsStore results, and 7 is also the item level that turns on the switch in switch
     * mode.
     */
    private final int stateChecked = 7;
    private final int stateUnchecked = 8;
    /**
     * Adapter-wide layout mode, not a per-row type. Every row goes through the same getView
     * branch, so all rows of one list share a layout.
     */
    private int viewType = 0;
    /**
     * Drawable resource ids of nineteen icons, filled once in the constructor and never changed
     * afterwards.
     */
    private ArrayList<Integer> iconIds;

    public int getViewType() {
        return viewType;
    }

    /**
     * getView reads this value on every call, so a new mode applies to rows bound from then on.
     * Recycled rows are reused without checking which layout they came from, so the caso and
     * catch-all branches cast the row tag to the holder type of their own mode.
     */
    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Passes 0 as the layout resource because getView inflates every layout itself and never
     * relies on ArrayAdapter's default row.
     */
    public MenuAdapter(Context context, ArrayList<Elementos> elementosData, int viewType) {
        super(context, 0, elementosData);

        setViewType(viewType);

        iconIds = new ArrayList<Integer>();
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

    /**
     * Caches the label and row of a listamenu_hazme_caso row in the row's tag, so a recycled row
     * skips the lookup for the label.
     */
    private static class ViewHolderText {
        TextView label;
        View row;
    }

    /**
     * Caches the check text view of a listamenu_check2 row, together with the row background and
     * text typeface as they were right after inflation. Each bind restores these two so overrides
     * made for one item don't carry over to the next item shown in the same view.
     */
    private static class ViewHolderCheck {
        CheckedTextView checkBox;
        Drawable background;
        Typeface typeface;
    }

    /**
     * With getItemViewType left at BaseAdapter's default of 0, every row lands in the same
     * recycling pool. The count of 2 therefore only sets how many pools ListView prepares.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item at this position in the list passed to the constructor. All fields used below
        // come from it.
        Elementos elementos = getItem(position);

        // Created empty on every call, so a lookup in it returns the SparseBooleanArray default of
        // false for any position.
        SparseBooleanArray checkedItems = new SparseBooleanArray();

        // Plain mode: an icon and a regular-weight label. Level 11 turns the row into a greyed,
        // disabled entry.
        if (getViewType() == typePlain) {

            View row = convertView;

            // Inflates without attaching to parent, because the list attaches the returned row
            // itself.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu, parent, false);
            }

            // Stores the shown drawable id on the image under the help_show_item key, so any
            // reader of that tag gets the id of the image actually displayed.
            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo);
            imgLogo.setImageResource(elementos.getCode());
            imgLogo.setTag(R.id.help_show_item, elementos.getCode());

            TextView txtOpc2 = (TextView) row.findViewById(R.id.txtOpc2);
            txtOpc2.setText(elementos.getName());
            // The normal typeface and black color are set on every bind, which undoes the italic
            // grey styling that level 11 may have left on a recycled row.
            txtOpc2.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
            txtOpc2.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            // Level 11 swaps in a fixed disabled contact icon, whatever the item's code is, and
            // greys out and italicises the label.
            if (elementos.getLevel() == 11) {
                imgLogo.setImageResource(R.drawable.ic_contact_phonedisabled_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_contact_phonedisabled_black_24dp);

                txtOpc2.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                txtOpc2.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));

                row.setFocusable(false);
                row.setFocusableInTouchMode(false);
                row.setEnabled(false);
                row.setActivated(false);

            } else {
                // Re-enables a recycled row that a level-11 item may have disabled earlier.
                row.setEnabled(true);
            }

            return row;
        } else if (getViewType() == typeSwitch) {
            // Switch mode: the label text goes on the Switch itself. The switch is on only when
            // the level equals stateChecked (7). Any other level, 8 included, turns it off.
            View row = convertView;

            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_switch, parent, false);
            }

            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo);
            imgLogo.setImageResource(elementos.getCode());
            imgLogo.setTag(R.id.help_show_item, elementos.getCode());

            Switch switchLay = (Switch) row.findViewById(R.id.switchLay);
            switchLay.setText(elementos.getName());
            switchLay.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            if (elementos.getLevel() == stateChecked) {
                switchLay.setChecked(true);
            } else {
                switchLay.setChecked(false);
            }

            return row;
        } else if (getViewType() == typeCaso) {
            // Caso mode: the only branch in the first group that uses a view holder. The holder is
            // created with the inflated row and read back from the tag when the row is recycled.
            ViewHolderText holder = null;
            View row = convertView;
            if (row == null) {
                holder = new ViewHolderText();

                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_hazme_caso, parent, false);

                holder.row = row;
                holder.label = (TextView) row.findViewById(R.id.txtOpc);

                row.setTag(holder);
            } else {
                holder = (ViewHolderText) row.getTag();
            }

            String numOpcion = elementos.getName();

            holder.label.setText(numOpcion);

            // The image is not held in the holder, so it is looked up on every bind.
            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo3);
            // Resolves the drawable from the item's code through the application context's
            // resources. It is applied only after the activation steps below.
            Drawable res =  parent.getContext().getApplicationContext().getResources().getDrawable(elementos.getCode());

            // Because checkedItems is always empty here, this test sets activated to false. The
            // level check below can then override it.
            if (checkedItems.get(position)) {
                row.setActivated(true);
            } else {
                row.setActivated(false);
            }

            // Level 10 activates the row and level 9 deactivates it. Any other level keeps the
            // false set just above.
            if (elementos.getLevel() == 10) {
                row.setActivated(true);
            } else if (elementos.getLevel() == 9) {
                row.setActivated(false);
            }

            imgLogo.setImageDrawable(res);

            // The item's enabled flag is applied separately to the image, the label and the row,
            // so all three render the same enabled state.
            imgLogo.setEnabled(elementos.isEnabled());
            holder.label.setEnabled(elementos.isEnabled());

            holder.row.setEnabled(elementos.isEnabled());

            return row;
        } else if (getViewType() == typeModo) {
            // Modes-of-use layout: an icon, a black label and activation from the level.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_modosuso, parent, false);
            }

            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo3);
            imgLogo.setImageResource(elementos.getCode());
            imgLogo.setTag(R.id.help_show_item, elementos.getCode());

            TextView txtOpc = (TextView) row.findViewById(R.id.txtOpc);
            txtOpc.setText(elementos.getName());
            txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            // Level 10 activates and level 9 deactivates. Any other level leaves the row's
            // activation as the recycled view had it.
            if (elementos.getLevel() == 10) {
                row.setActivated(true);
            } else if (elementos.getLevel() == 9) {
                row.setActivated(false);
            }

            // Setting enabled from the item on every bind keeps recycled rows from showing an
            // earlier item's enabled state.
            txtOpc.setEnabled(elementos.isEnabled());
            imgLogo.setEnabled(elementos.isEnabled());
            row.setEnabled(elementos.isEnabled());
            return row;
        } else if (getViewType() == typeModoMain) {
            // Same binding as the modes-of-use branch but with the listamenu_modosuso_main layout.
            // Only the order of the enabled calls differs.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_modosuso_main, parent, false);
            }

            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo3);
            imgLogo.setImageResource(elementos.getCode());
            imgLogo.setTag(R.id.help_show_item, elementos.getCode());

            TextView txtOpc = (TextView) row.findViewById(R.id.txtOpc);
            txtOpc.setText(elementos.getName());
            txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            if (elementos.getLevel() == 10) {
                row.setActivated(true);
            } else if (elementos.getLevel() == 9) {
                row.setActivated(false);
            }

            imgLogo.setEnabled(elementos.isEnabled());
            txtOpc.setEnabled(elementos.isEnabled());
            row.setEnabled(elementos.isEnabled());
            return row;
        } else if (getViewType() == typeCheckNoStyle) {
            // Checklist without an icon. The check state comes from the level, with no styling
            // changes.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(R.layout.listamenu_check_nostyle, parent, false);
            }

            CheckedTextView txtOpc = row.findViewById(R.id.txtOpc2);
            txtOpc.setText(elementos.getName());
            txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            // Level 6 means unchecked and level 5 means checked. Other levels keep the check state
            // of the recycled view.
            if (elementos.getLevel() == 6) {
                txtOpc.setChecked(false);
            } else if (elementos.getLevel() == 5) {
                txtOpc.setChecked(true);
            }
            return row;
        } else if (getViewType() == stateChecked) {
            // Mode 7: checklist with an icon. The item's own icon, when present, replaces the
            // drawable taken from the code.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(R.layout.listamenu_check, parent, false);
            }

            ImageView imgIntFilter = (ImageView) row.findViewById(R.id.imgIntFilter);
            imgIntFilter.setImageResource(elementos.getCode());
            imgIntFilter.setTag(R.id.help_show_item, elementos.getCode());

            iconIds.contains(elementos.getCode());

            // The tag keeps the code id even when the icon drawable is the one shown.
            if (elementos.getIcon() != null) {
                imgIntFilter.setImageDrawable(elementos.getIcon());
            }

            CheckedTextView txtOpc2 = row.findViewById(R.id.txtOpc2);
            txtOpc2.setText(elementos.getName());

            // Same 6-unchecked and 5-checked convention as the unstyled checklist.
            if (elementos.getLevel() == 6) {
                txtOpc2.setChecked(false);
            } else if (elementos.getLevel() == 5) {
                txtOpc2.setChecked(true);
            }
            return row;
        } else if (getViewType() == stateUnchecked) {
            // Mode 8: icon only, with no label set. Activation follows the 10 and 9 level
            // convention.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(R.layout.listamenu_sexo, parent, false);
            }

            ImageView imgLogo3 = (ImageView) row.findViewById(R.id.imgLogo3);
            imgLogo3.setImageResource(elementos.getCode());
            imgLogo3.setTag(R.id.help_show_item, elementos.getCode());

            if (elementos.getLevel() == 10) {
                row.setActivated(true);
            } else if (elementos.getLevel() == 9) {
                row.setActivated(false);
            }

            return row;
        } else if (getViewType() == 9) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(R.layout.listamenu_avatar, parent, false);
            }

            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo);
            // The icon takes precedence over code. The tag holds the code id whichever image is
            // shown.
            if (elementos.getIcon() != null) {
                imgLogo.setImageDrawable(elementos.getIcon());
                imgLogo.setTag(R.id.help_show_item, elementos.getCode());
            } else {
                imgLogo.setImageResource(elementos.getCode());
                imgLogo.setTag(R.id.help_show_item, elementos.getCode());
            }

            // Only the name is bound here. The check state of this CheckedTextView is never set,
            // so it stays as the layout or a recycled row left it.
            CheckedTextView txtOpc2 = row.findViewById(R.id.txtOpc2);
            txtOpc2.setText(elementos.getName());

            return row;
        } else if (getViewType() == 10) {
            // Mode 10: settings-style row whose activation follows level 0 or 1. The flags field
            // decides which of the two means active.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(R.layout.listamenu_config, parent, false);
            }

            ImageView imgLogo3 = (ImageView) row.findViewById(R.id.imgLogo3);
            imgLogo3.setImageResource(elementos.getCode());
            imgLogo3.setTag(R.id.help_show_item, elementos.getCode());

            iconIds.contains(elementos.getCode());

            TextView txtOpc = row.findViewById(R.id.txtOpc);
            txtOpc.setText(elementos.getName());

            txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            // A non-zero flag inverts which level counts as active
            if (elementos.flags != 0) {
                // Example: with flags 1, level 0 activates and level 1 deactivates. With flags 0,
                // level 1 activates and level 0 deactivates. Any other level leaves activation
                // unchanged.
                if (elementos.getLevel() == 0) {
                    row.setActivated(true);
                } else if (elementos.getLevel() == 1) {
                    row.setActivated(false);
                }

            } else {
                if (elementos.getLevel() == 1) {
                    row.setActivated(true);
                } else if (elementos.getLevel() == 0) {
                    row.setActivated(false);
                }
            }

            return row;
        } else if (getViewType() == 11) {
            // Mode 11: label only, on the listamenu_escuchame layout.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_escuchame, parent, false);
            }
            CheckedTextView txtOpc = row.findViewById(R.id.txtOpc2);
            txtOpc.setText(elementos.getName());

            return row;
        } else if (getViewType() == 12) {
            // Mode 12: a two-state row whose look is set entirely in code.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_conf_call, parent, false);
            }
            CheckedTextView txtOpc = row.findViewById(R.id.txtOpc2);
            txtOpc.setText(elementos.getName());

            // Level 1 gives the activated, blue pressed background with white text. Level 0 gives
            // the plain background with black text. Other levels keep whatever the recycled row
            // showed.
            if (elementos.getLevel() == 1) {
                row.setActivated(true);
                row.setBackgroundResource(R.drawable.layerlist_pressed_blue);
                txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.white));
            } else if (elementos.getLevel() == 0){
                row.setActivated(false);
                row.setBackgroundResource(R.drawable.layerlist);
                txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.black));
            }

            return row;
        } else if (getViewType() == 13) {
            // Mode 13: checklist with the check on the left, where the background follows the
            // check state.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_check_left, parent, false);
            }
            CheckedTextView txtOpc = row.findViewById(R.id.txtOpc2);
            txtOpc.setText(elementos.getName());

            // Example: level 6 gives unchecked with the plain layerlist background. Level 5 gives
            // checked with layerlist_pressed.
            if ( elementos.getLevel() == 6) {
                txtOpc.setChecked(false);
                row.setBackgroundResource(R.drawable.layerlist);

            } else if (elementos.getLevel() == 5) {
                txtOpc.setChecked(true);
                row.setBackgroundResource(R.drawable.layerlist_pressed);
            }

            return row;
        } else if (getViewType() == 14) {
            // Mode 14 reuses the modes-of-use layout with its own binding.
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(R.layout.listamenu_modosuso, parent, false);
            }

            ImageView imgLogo3 = row.findViewById(R.id.imgLogo3);
            imgLogo3.setImageResource(elementos.getCode());
            imgLogo3.setTag(R.id.help_show_item, elementos.getCode());

            TextView txtOpc2 = row.findViewById(R.id.txtOpc);
            txtOpc2.setText(elementos.getName());

            txtOpc2.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            // Levels 10 and 9 both set activated to false, so in this mode a row keeps activation
            // only from a recycled view whose level was neither.
            if (elementos.getLevel() == 10) {
                row.setActivated(false);
            } else if (elementos.getLevel() == 9) {
                row.setActivated(false);
            }

            return row;

        } else {
            // Catch-all mode, used for every viewType not matched above, typeCheck included. It
            // binds the main menu checklist: first a base state from the level, then overrides by
            // row name, then overrides by level. Later steps win because they run in that order.
            View row = convertView;
            ViewHolderCheck holder = null;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(R.layout.listamenu_check2, parent, false);

                holder = new ViewHolderCheck();
                holder.checkBox = (CheckedTextView) row.findViewById(R.id.txtOpc2);
                // Captures the background and typeface before any per-item change, so they serve
                // as the defaults restored on each bind.
                holder.background = row.getBackground();
                holder.typeface = holder.checkBox.getTypeface();

                row.setTag(holder);
            } else {
                holder = (ViewHolderCheck) row.getTag();
            }

            // Looked up on every bind because the holder does not cache it. The code sets its
            // image, and a set icon replaces that image.
            ImageView imgLogo = (ImageView) row.findViewById(R.id.imgLogo);
            imgLogo.setImageResource(elementos.getCode());
            imgLogo.setTag(R.id.help_show_item, elementos.getCode());

            if (elementos.getIcon() != null) {
                imgLogo.setImageDrawable(elementos.getIcon());
            }

            iconIds.contains(elementos.getCode());

            // Restores the cached background and typeface and resets the text to black. Name and
            // level cases below may override each of these again. The checked state and check mark
            // are not reset, so an item matched by no case below keeps those from the recycled
            // view.
            holder.checkBox.setText(elementos.getName());
            row.setBackground(holder.background);
            holder.checkBox.setTypeface(holder.typeface);
            holder.checkBox.setTextColor(parent.getContext().getResources().getColor(R.color.black));

            // Levels 6 and 5 draw an empty or ticked box. Levels 4 and 3 draw a closed or open
            // lock. Each sets the checked state to match.
            if (elementos.getLevel() == 6) {
                holder.checkBox.setCheckMarkDrawable(R.drawable.ic_checkbox);
                holder.checkBox.setChecked(false);
            } else if (elementos.getLevel() == 5) {
                holder.checkBox.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                holder.checkBox.setChecked(true);
            }


            if (elementos.getLevel() == 4) {
                holder.checkBox.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
                holder.checkBox.setChecked(false);
            } else if (elementos.getLevel() == 3) {
                holder.checkBox.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
                holder.checkBox.setChecked(true);
            }

            // From here on, rows are identified by comparing the displayed name with localized
            // string resources, so a match depends on the name text equalling the resource in the
            // current locale. Each feature row gets the change_color_item_menu background and a
            // regular typeface.
            if (elementos.getName().equals(getContext().getString(R.string.llamadas))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                // Shared pattern: a stored value equal to stateChecked gives a checked row with
                // the vacio mark. stateUnchecked gives an unchecked row with the dontsavemenu
                // mark. Any other value leaves both as set earlier.
                if (SettingsStore.getInstance(getContext()).getLlamadasCheckServer() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getLlamadasCheckServer() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // Same pattern as the calls row, driven by getConfigCheckServer.
            if (elementos.getName().equals(getContext().getString(R.string.configuracion))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getConfigCheckServer() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getConfigCheckServer() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Same pattern, driven by getInternetFilterCheck.
            if (elementos.getName().equals(getContext().getString(R.string.filtroint))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getInternetFilterCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getInternetFilterCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Rows with these three names get a disabled look: the layerlist_disabled background,
            // a fixed greyed icon, grey text and italics. Their checked state is not changed.
            if (elementos.getName().equals(getContext().getString(R.string.filtrodeinternet))){
                row.setBackgroundResource(R.drawable.layerlist_disabled);

                imgLogo.setImageResource(R.drawable.ic_securitydisabled_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_securitydisabled_black_24dp);

                holder.checkBox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }
            if (elementos.getName().equals(getContext().getString(R.string.historialinternet))){
                row.setBackgroundResource(R.drawable.layerlist_disabled);

                imgLogo.setImageResource(R.drawable.ic_httpdisabled_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_httpdisabled_black_24dp);

                holder.checkBox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }
            if (elementos.getName().equals(getContext().getString(R.string.analisis))){
                row.setBackgroundResource(R.drawable.layerlist_disabled);

                imgLogo.setImageResource(R.drawable.ic_insert_chartdisabled_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_insert_chartdisabled_black_24dp);

                holder.checkBox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }

            // The apps row always shows unchecked with the vacio mark, whatever is stored.
            if (elementos.getName().equals(getContext().getString(R.string.apps))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                holder.checkBox.setChecked(false);
                holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Same stored-value pattern, driven by getSosCheck.
            if (elementos.getName().equals(getContext().getString(R.string.sos))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getSosCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getSosCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Fixed unchecked state with the vacio mark, as for the apps row.
            if (elementos.getName().equals(getContext().getString(R.string.listentome))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                holder.checkBox.setChecked(false);
                holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Same stored-value pattern, driven by getModoSusoCheck.
            if (elementos.getName().equals(getContext().getString(R.string.modesofuse))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getModoSusoCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getModoSusoCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }

            // Fixed unchecked state with the vacio mark.
            if (elementos.getName().equals(getContext().getString(R.string.mensajes))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                holder.checkBox.setChecked(false);
                holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Fixed unchecked state with the vacio mark.
            if (elementos.getName().equals(getContext().getString(R.string.monitorizacion))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                holder.checkBox.setChecked(false);
                holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
            }

            // Same stored-value pattern, driven by getAjustesAvanCheck.
            if (elementos.getName().equals(getContext().getString(R.string.ajustesavanzados))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }

            }


            // Reads getAjustesAvanCheck, the same flag as the ajustesavanzados row, so both rows
            // show the same check state. Unlike that row, it sets no background or typeface, so
            // those keep the layout's defaults.
            if (elementos.getName().equals(getContext().getString(R.string.ajustesbloqueo))){
                if (SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }

            }


            // Combines three stored values: the geo value for PhoneList.SELECTED, the compass
            // value and the safe-zones value.
            if (elementos.getName().equals(getContext().getString(R.string.geoschool))){
                row.setBackgroundResource(R.drawable.change_color_item_menu);
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                // Traced cases: geo 7, compass 7, zones 7 gives checked with vacio. Geo 8 with
                // both others 7 gives unchecked with vacio. Geo 7 with compass or zones 8 gives
                // unchecked with the dontsavemenu mark. Geo 8 with either of the others 8 gives
                // unchecked with vacio. Any other combination, for example a value that is neither
                // 7 nor 8, leaves the row unchanged.
                if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateChecked && SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateChecked &&
                        SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateUnchecked && SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateChecked &&
                        SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateChecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateChecked && (SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateUnchecked || SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateUnchecked)){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }else if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateUnchecked  && (SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateUnchecked || SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateUnchecked)){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }

            }
            // Both stored states use the vacio mark, so only the checked flag differs between
            // them.
            if (elementos.getName().equals(getContext().getString(R.string.sigueme))){
                if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }
            }
            // Same stored-value pattern, driven by getGestSitiosCheck.
            if (elementos.getName().equals(getContext().getString(R.string.gestionarsitios))){
                if (SettingsStore.getInstance(getContext()).getGestSitiosCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getGestSitiosCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // The manage-zones row and the safe-zones row below both read getZonasSegurasCheck, so
            // they always show the same state.
            if (elementos.getName().equals(getContext().getString(R.string.gestionarzonas))){
                if (SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            if (elementos.getName().equals(getContext().getString(R.string.zonasseguras))){
                if (SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // Same stored-value pattern, driven by getBrujulaCheck.
            if (elementos.getName().equals(getContext().getString(R.string.brujula))){
                if (SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateChecked){
                    holder.checkBox.setChecked(true);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateUnchecked){
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }


            /*Sub* menu llamadas*/
            if (elementos.getLevel() == 1){
                // The call sub-menu rows use levels 1 and 0. This runs after the name checks, so
                // for these levels it replaces any check state or mark set above. The seven listed
                // names use box marks, and every other name uses the activated or desactivated
                // marks.
                if (elementos.getName().equals(getContext().getString(R.string.permitirentrantes))||
                        elementos.getName().equals(getContext().getString(R.string.permitirsalientes))||
                        elementos.getName().equals(getContext().getString(R.string.permitirtodoent))||
                        elementos.getName().equals(getContext().getString(R.string.bloquewhitelistent))||
                        elementos.getName().equals(getContext().getString(R.string.bloqueoblacklistent))||
                        elementos.getName().equals(getContext().getString(R.string.horario) )||
                        elementos.getName().equals(getContext().getString(R.string.contestame) )){
                    // For the seven listed names the mark and the checked flag go opposite ways.
                    // Level 1 draws the ticked box but leaves the view unchecked, and level 0
                    // below draws the empty box but checks it.
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                    holder.checkBox.setChecked(false);
                }else {
                    holder.checkBox.setChecked(true);
                    // Names outside the list follow the level directly. Level 1 is checked with
                    // the activated mark, and level 0 is unchecked with the desactivated mark.
                    holder.checkBox.setCheckMarkDrawable(R.drawable.activated);
                }
            }else if (elementos.getLevel()==0){
                if (elementos.getName().equals(getContext().getString(R.string.permitirentrantes))||
                        elementos.getName().equals(getContext().getString(R.string.permitirsalientes))||
                        elementos.getName().equals(getContext().getString(R.string.permitirtodoent))||
                        elementos.getName().equals(getContext().getString(R.string.bloquewhitelistent))||
                        elementos.getName().equals(getContext().getString(R.string.bloqueoblacklistent))||
                        elementos.getName().equals(getContext().getString(R.string.horario) )||
                        elementos.getName().equals(getContext().getString(R.string.contestame) )){
                    holder.checkBox.setCheckMarkDrawable(R.drawable.ic_checkbox);
                    holder.checkBox.setChecked(true);
                }else {
                    holder.checkBox.setChecked(false);
                    holder.checkBox.setCheckMarkDrawable(R.drawable.desactivated);
                }
            }

            // Runs last, so level 11 overrides every earlier background, icon, text color and
            // typeface with the disabled look and blanks the icon to vacio. The checked state is
            // left as set above.
            if (elementos.getLevel() == 11){
                row.setBackgroundResource(R.drawable.layerlist_disabled);

                imgLogo.setImageResource(R.drawable.vacio);
                imgLogo.setTag(R.id.help_show_item, R.drawable.vacio);

                holder.checkBox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                holder.checkBox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }

            return row;
        }
    }
}
