/*
 * Binds a list of MainOption items to rows in one of two layouts chosen once at construction: a
 * list row with a CheckedTextView, or a grid tile with an AdjustTextView and a state icon. getView
 * inflates a layout or reuses a recycled one through a ViewHolder kept in the view tag, then sets
 * icon, title and description. In list mode it resets the row to its saved default look and then
 * runs a fixed chain of rules. The rules are keyed on the badge count and on the item name
 * compared with localized strings, and read states from SettingsStore; a later rule overrides what
 * an earlier one set. In grid mode only the unread count drives the state icon.
 */
package app.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.MainOption;
import com.pelrelio.parent.component.AdjustTextView;

import java.util.ArrayList;

import app.sync.PhoneList;

// View modes (grid/list)
public class MainOptionAdapter extends ArrayAdapter<MainOption> {
    /**
     * Compared with the SettingsStore state getters below: stateOn shows a checked row with the
     * empty mark, stateOff an unchecked row with the don't-save mark.
     */
    private final int stateOn = 7;
    private final int stateOff = 8;
    /**
     * Codes compared with getBadgeCount(): 6 and 5 select an empty or filled checkbox, 4 and 3 a
     * https or open-lock mark, 1 and 0 an enabled or disabled mark, and 11, tested literally in
     * getView, a greyed row.
     */
    private final int iconUnchecked = 6;
    private final int iconChecked = 5;
    private final int iconHttps = 4;
    private final int iconLockOpen = 3;
    private final int typeEnabled = 1;
    private final int typeDisabled = 0;
    /**
     * 0 selects the list layout; any other value selects the grid layout for every row of this
     * adapter.
     */
    private final int viewMode;

    /**
     * Declares two view types, one per layout this adapter can inflate.
     */
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own layouts; the given list
     * backs getItem.
     */
    public MainOptionAdapter(Context context, int viewType, ArrayList<MainOption> Opciones) {
        super(context, 0, Opciones);
        viewMode = viewType;
    }

    /**
     * Returns the row for position, reusing convertView when the list passes one; the item's
     * getters are called without null checks, so items must be non-null.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final MainOption Opcion = getItem(position);
        SparseBooleanArray bView = new SparseBooleanArray();
        ViewHolder viewHolder; // view lookup cache stored in tag
        // Only a fresh row needs inflating and child lookups; the holder caches the child views so
        // recycled rows skip findViewById.
        if (convertView == null) {
            // 0 = list mode, otherwise grid mode
            if(this.viewMode == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mainoption_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.checkbox = (CheckedTextView) convertView.findViewById(R.id.txtOpc2);
                viewHolder.description = (TextView) convertView.findViewById(R.id.txtOpcDescription);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgMain);
                viewHolder.root = convertView;
                // Background and typeface are saved once so every later bind can restore them. The
                // rules below change both, and a recycled row would otherwise keep the previous
                // item's look.
                viewHolder.defaultBackground = convertView.getBackground();
                viewHolder.defaultTypeface = viewHolder.checkbox.getTypeface();
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mainoption_griditem, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.gridTitle = (AdjustTextView) convertView.findViewById(R.id.txtOpc2);
                viewHolder.description = (TextView) convertView.findViewById(R.id.txtOpcDescription);
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.imgMain);
                // In grid mode root holds the inner border view rather than the whole tile.
                viewHolder.root = convertView.findViewById(R.id.borderMainItem);
                viewHolder.stateIcon = (ImageView) convertView.findViewById(R.id.imgState);
            }
            // Cache the viewHolder object inside the fantastic item view
            convertView.setTag(viewHolder);
        }
        else{
            // viewMode never changes, so a recycled row always carries the holder filled for the
            // current layout.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The resource id goes on the icon tag even when a drawable replaces the image below, so
        // help tips read the id rather than the image.
        viewHolder.icon.setImageResource(Opcion.getIconRes());
        // Help mode: keep the icon resource in the tag
        viewHolder.icon.setTag(R.id.help_show_item,Opcion.getIconRes());

        if(Opcion.getIcon()!=null){
            viewHolder.icon.setImageDrawable(Opcion.getIcon());
        }
        // Only one of checkbox and gridTitle is non-null, depending on the layout, so exactly one
        // of these two lines applies.
        if(viewHolder.checkbox != null)
            viewHolder.checkbox.setText(Opcion.getName());
        if(viewHolder.gridTitle != null)
            viewHolder.gridTitle.setText(Opcion.getName());

        // If description empty, or same as title, hide it
        String opcDescription = Opcion.getDescription();
        // equals is called on the description, so getDescription must not return null.
        if (opcDescription.equals("") || opcDescription.equals(Opcion.getName())) {
            viewHolder.description.setVisibility(View.GONE);
        } else {
            viewHolder.description.setText(opcDescription);
            // VISIBLE must be set again because a recycled row may still be GONE from an item
            // without a description.
            viewHolder.description.setVisibility(View.VISIBLE);
        }
        // Everything inside runs only in list mode. Colour, background and typeface are reset
        // first so each bind starts from the defaults captured at inflate time.
        if(viewHolder.checkbox != null) {
            viewHolder.checkbox.setTextColor(parent.getContext().getResources().getColor(R.color.black));
            convertView.setBackground(viewHolder.defaultBackground);
            viewHolder.checkbox.setTypeface(viewHolder.defaultTypeface);
            // The next pair of tests is independent of this pair, but since the four codes differ,
            // at most one of the four branches applies.
            if (Opcion.getBadgeCount() == iconUnchecked) {
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_checkbox);
                viewHolder.checkbox.setChecked(false);
            } else if (Opcion.getBadgeCount() == iconChecked) {
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                viewHolder.checkbox.setChecked(true);
            }
            if (Opcion.getBadgeCount() == iconHttps) {
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_https_black_24dp);
                viewHolder.checkbox.setChecked(false);
            } else if (Opcion.getBadgeCount() == iconLockOpen) {
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_lock_open_black_24dp);
                viewHolder.checkbox.setChecked(true);
            }
            // Name rules compare the displayed name with a localized string. A name matching none
            // of them keeps only the badge-based mark. Matching rows get the highlight background
            // and the regular font, and the stored state decides the check flag and mark.
            if (Opcion.getName().equals(getContext().getString(R.string.llamadas))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                // SettingsStore is fetched again for each comparison; when the getter returns
                // neither stateOn nor stateOff, the flag and mark set earlier stay.
                if (SettingsStore.getInstance(getContext()).getLlamadasCheckServer() == stateOn){
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }
                else if (SettingsStore.getInstance(getContext()).getLlamadasCheckServer() == stateOff){
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // Same on/off pattern as the calls row, driven by getConfigCheckServer.
            if (Opcion.getName().equals(getContext().getString(R.string.configuracion))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getConfigCheckServer() == stateOn){
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }
                else if (SettingsStore.getInstance(getContext()).getConfigCheckServer() == stateOff){
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // Same pattern, driven by getInternetFilterCheck.
            if (Opcion.getName().equals(getContext().getString(R.string.filtroint))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getInternetFilterCheck() == stateOn){
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }
                else if (SettingsStore.getInstance(getContext()).getInternetFilterCheck() == stateOff){
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // This name and the next two always get the greyed look: layered background, a
            // disabled icon, grey text and italic font, with no change to the check state. The
            // help tag is rewritten so tips show the greyed icon.
            if (Opcion.getName().equals(getContext().getString(R.string.filtrodeinternet)))
            {
                convertView.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.ic_securitydisabled_black_24dp);
                // Replace tag image icon for help tips
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.ic_securitydisabled_black_24dp);
                viewHolder.checkbox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }
            if (Opcion.getName().equals(getContext().getString(R.string.historialinternet)))
            {
                convertView.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.ic_httpdisabled_black_24dp);
                // Replace tag image icon for help tips
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.ic_httpdisabled_black_24dp);
                viewHolder.checkbox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }
            if (Opcion.getName().equals(getContext().getString(R.string.analisis)))
            {
                convertView.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.ic_insert_chartdisabled_black_24dp);
                // Replace tag image icon for help tips
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.ic_insert_chartdisabled_black_24dp);
                viewHolder.checkbox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));
            }
            // Always unchecked with the empty mark, whatever the stored settings; listentome,
            // mensajes, monitorizacion and geoschool below do the same.
            if (Opcion.getName().equals(getContext().getString(R.string.apps))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkbox.setChecked(false);
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
            }
            // Same on/off pattern, driven by getSosCheck.
            if (Opcion.getName().equals(getContext().getString(R.string.sos))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getSosCheck() == stateOn) {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getSosCheck() == stateOff) {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            if (Opcion.getName().equals(getContext().getString(R.string.listentome))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkbox.setChecked(false);
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
            }
            // Same on/off pattern, driven by getModoSusoCheck.
            if (Opcion.getName().equals(getContext().getString(R.string.modesofuse))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getModoSusoCheck() == stateOn){
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }
                else if (SettingsStore.getInstance(getContext()).getModoSusoCheck() == stateOff){
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            if (Opcion.getName().equals(getContext().getString(R.string.mensajes))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkbox.setChecked(false);
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
            }
            if (Opcion.getName().equals(getContext().getString(R.string.monitorizacion))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkbox.setChecked(false);
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
            }
            // Driven by getAjustesAvanCheck, which horario and ajustesbloqueo below also read, so
            // all three rows show the same stored state.
            if (Opcion.getName().equals(getContext().getString(R.string.ajustesavanzados))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateOn){
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }
                else if (SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateOff){
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // The state read here can still be replaced by the badge rule further down, because
            // horario is one of the names listed there.
            if (Opcion.getName().equals(getContext().getString(R.string.horario))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                if (SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateOn) {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getAjustesAvanCheck() == stateOff) {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // Unlike the rows above, this one keeps the default background and typeface restored
            // earlier.
            if(Opcion.getName().equals(getContext().getString(R.string.ajustesbloqueo))){
                if(SettingsStore.getInstance(getContext()).getAjustesAvanCheck()==stateOn){
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }else if(SettingsStore.getInstance(getContext()).getAjustesAvanCheck()==stateOff){
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            if (Opcion.getName().equals(getContext().getString(R.string.geoschool))) {
                convertView.setBackgroundResource(R.drawable.change_color_item_menu);
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.NORMAL));
                viewHolder.checkbox.setChecked(false);
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
            }
            // Reads the geo state for PhoneList.SELECTED. On and off both use the empty mark, so
            // only the check flag tells them apart.
            if (Opcion.getName().equals(getContext().getString(R.string.sigueme)))
            {
                if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateOn)
                {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getGeoCheck(PhoneList.SELECTED) == stateOff)
                {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                }
            }
            // Keeps the default background and font and takes its state from getGestSitiosCheck.
            if (Opcion.getName().equals(getContext().getString(R.string.gestionarsitios)))
            {
                if (SettingsStore.getInstance(getContext()).getGestSitiosCheck() == stateOn)
                {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getGestSitiosCheck() == stateOff)
                {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // This name and the next read the same getZonasSegurasCheck state, so the two rows
            // always agree.
            if (Opcion.getName().equals(getContext().getString(R.string.gestionarzonas))) {
                if (SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateOn) {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateOff) {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            if (Opcion.getName().equals(getContext().getString(R.string.zonasseguras))) {
                if (SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateOn) {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getZonasSegurasCheck() == stateOff) {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // Same pattern, driven by getBrujulaCheck.
            if (Opcion.getName().equals(getContext().getString(R.string.brujula))) {
                if (SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateOn) {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.vacio);
                } else if (SettingsStore.getInstance(getContext()).getBrujulaCheck() == stateOff) {
                    viewHolder.checkbox.setChecked(false);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_dontsavemenu_black_24dp);
                }
            }
            // The badge rule runs after all name rules, so it overrides their mark and check flag.
            // For the seven listed names, badge 1 gives the filled checkbox unchecked and badge 0
            // the empty checkbox checked. Every other name gets the activated mark checked or the
            // desactivated mark unchecked.
            if (Opcion.getBadgeCount() == typeEnabled)
            {
                // Example: horario with badge 1 ends with the filled checkbox, whatever
                // getAjustesAvanCheck returned above.
                if(Opcion.getName().equals(getContext().getString(R.string.permitirentrantes))||Opcion.getName().equals(getContext().getString(R.string.permitirsalientes))
                        || Opcion.getName().equals(getContext().getString(R.string.permitirtodoent))
                        ||Opcion.getName().equals(getContext().getString(R.string.bloquewhitelistent))||Opcion.getName().equals(getContext().getString(R.string.bloqueoblacklistent))
                        ||Opcion.getName().equals(getContext().getString(R.string.horario))||Opcion.getName().equals(getContext().getString(R.string.contestame))){
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_checkedbox);
                    viewHolder.checkbox.setChecked(false);
                }else {
                    viewHolder.checkbox.setChecked(true);
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.activated);
                }
            }
            else if (Opcion.getBadgeCount() == typeDisabled)
            {
                if(Opcion.getName().equals(getContext().getString(R.string.permitirentrantes))||Opcion.getName().equals(getContext().getString(R.string.permitirsalientes))
                        || Opcion.getName().equals(getContext().getString(R.string.permitirtodoent))
                        ||Opcion.getName().equals(getContext().getString(R.string.bloquewhitelistent))||Opcion.getName().equals(getContext().getString(R.string.bloqueoblacklistent))
                        ||Opcion.getName().equals(getContext().getString(R.string.horario))||Opcion.getName().equals(getContext().getString(R.string.contestame))){
                    viewHolder.checkbox.setCheckMarkDrawable(R.drawable.ic_checkbox);
                    viewHolder.checkbox.setChecked(true);
                }else{
                viewHolder.checkbox.setChecked(false);
                viewHolder.checkbox.setCheckMarkDrawable(R.drawable.desactivated);
                }
            }
            // Badge 11 is tested last, so its greyed look with an empty icon overrides every
            // earlier rule; the help tag is changed to match.
            if(Opcion.getBadgeCount()==11)
            {
                convertView.setBackgroundResource(R.drawable.layerlist_disabled);
                viewHolder.icon.setImageResource(R.drawable.vacio);
                // Replace tag image icon for help tips
                viewHolder.icon.setTag(R.id.help_show_item, R.drawable.vacio);
                viewHolder.checkbox.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
                viewHolder.checkbox.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular), Typeface.ITALIC));}
        }

        //Support for state icon
        if (viewHolder.stateIcon != null) {
            switch (Opcion.getUnreadCount()) {
                case 0:
                    viewHolder.stateIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    final int tintColor = getContext().getResources().getColor(R.color.deviceBarSelectedAndConnected);
                    final Drawable rawDrawable = getContext().getDrawable(R.drawable.ic_swipe_indicator2_white_18dp);
                    // wrap returns a drawable that DrawableCompat can tint on all API levels.
                    // Bounds are set to the intrinsic size, and SRC_ATOP draws the tint only over
                    // the icon's own pixels, keeping its shape.
                    final Drawable wrapProgress = androidx.core.graphics.drawable.DrawableCompat.wrap(rawDrawable);
                    wrapProgress.setBounds(0, 0, wrapProgress.getIntrinsicWidth(), wrapProgress.getIntrinsicHeight());
                    androidx.core.graphics.drawable.DrawableCompat.setTint(wrapProgress, tintColor);
                    androidx.core.graphics.drawable.DrawableCompat.setTintMode(wrapProgress, PorterDuff.Mode.SRC_ATOP);
                    viewHolder.stateIcon.setImageDrawable(wrapProgress);
                    viewHolder.stateIcon.setVisibility(View.VISIBLE);
                    break;
            }
        }
        // Return the completed view to render on screen
        return convertView;
    } //end-getView()

    /**
     * Caches the child views of one row. Fields the current layout lacks stay null, and getView
     * uses that to tell the modes apart.
     */
    private static class ViewHolder {
        CheckedTextView checkbox = null;
        View root = null;
        AdjustTextView gridTitle = null;
        TextView description = null;
        ImageView icon = null;
        ImageView stateIcon = null;
        /**
         * Filled only in list mode, where the checkbox exists to use them.
         */
        Drawable defaultBackground = null;
        Typeface defaultTypeface = null;
    }
}
