/*
 * Lists PlaceItem entries in one of two row styles chosen by mode, and tracks per-position checked
 * marks that decide each row's highlighted background. Mode 0 uses a row with separate latitude,
 * longitude and name fields and a location button. Mode 1 uses a layer-list row showing name,
 * latitude and longitude with a city button. Each row's button opens a dialog for that row's item,
 * offering to open the point on a web map or get directions. Checked marks are set, read and
 * cleared through setChecked, isChecked and clearChecked.
 */
package geo.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.component.AdjustTextView;
import com.pelrelio.parent.geo.PlaceItem;

import java.util.ArrayList;
import java.util.HashMap;

import app.common.AppUtils;

public class PlaceItemAdapter extends ArrayAdapter<PlaceItem>  {

    /**
     * Maps a list position to its checked flag, and a position with no entry reads as unchecked.
     * Marks are tied to positions, so they stay put when the data is reordered or changed.
     */
    private HashMap<Integer,Boolean> checkedStates = new HashMap<>();

    /**
     * Selects the row layout in getView: 0 or 1, while any other value makes getView return null.
     */
    private int mode;

    public PlaceItemAdapter(Context context, ArrayList<PlaceItem> values, int mode) {
        super(context, 0, values);
        // Set before any row is bound, since getView switches on it.
        setMode(mode);
    }

    /**
     * Option 0 opens the place URL and option 1 a directions URL, both built from the given item's
     * coordinates; any other position returns with the dialog still open.
     */
    private void showGeoDialog(PlaceItem placeItem) {
        final Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_geo_list2);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        adapter.add(getContext().getString(R.string.abrirenmapa));
        adapter.add(getContext().getString(R.string.comollegar));

        ListView listView = dialog.findViewById(R.id.lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                Intent intent = null;
                Uri gmmIntentUri = null;
                if (position == 0) {
                    // Same URL shape as GeoItemAdapter: the "@" part repeats the point and the URL
                    // ends in "z".
                    gmmIntentUri = Uri.parse("https://www.google.com/maps/place/" +placeItem.getLatitude() + "," + placeItem.getLongitude() +
                            "/@"+placeItem.getLatitude()+"," +placeItem.getLongitude() +"z");
                    intent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                }else if (position == 1) {
                    // The segment between the two slashes is left empty, so only the item's point
                    // follows.
                    gmmIntentUri = Uri.parse("https://www.google.com/maps/dir//" +placeItem.getLatitude() + "," + placeItem.getLongitude());
                    intent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                } else {
                    return;
                }
                getContext().startActivity(intent);

                dialog.dismiss();
            }
        });

        dialog.show();

    }
    /**
     * Works the same way as showGeoDialog, with the same layout, options and URLs; mode 1 rows
     * call this one and mode 0 rows call showGeoDialog.
     */
    private void showPlaceDialog(PlaceItem placeItem) {
        final Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_geo_list2);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1);
        adapter.add(getContext().getString(R.string.abrirenmapa));
        adapter.add(getContext().getString(R.string.comollegar));

        ListView listView = dialog.findViewById(R.id.lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
                Intent intent = null;
                Uri gmmIntentUri = null;
                if (position == 0) {
                    gmmIntentUri = Uri.parse("https://www.google.com/maps/place/" +placeItem.getLatitude() + "," + placeItem.getLongitude() +
                            "/@"+placeItem.getLatitude()+"," +placeItem.getLongitude() +"z");
                    intent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                }else if (position == 1) {
                    gmmIntentUri = Uri.parse("https://www.google.com/maps/dir//" +placeItem.getLatitude() + "," + placeItem.getLongitude());
                    intent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                } else {
                    return;
                }
                getContext().startActivity(intent);

                dialog.dismiss();
            }
        });

        dialog.show();

    }
    /**
     * Empties the map so every position reads as unchecked; visible rows change only when they are
     * next bound.
     */
    public void clearChecked() {
        checkedStates.clear();
    }
    /**
     * Checks containsKey before get, so an absent position returns false without unboxing a
     * missing value.
     */
    public boolean isChecked(int position) {
        if (checkedStates.containsKey(position)) {
            return checkedStates.get(position);
        } else {
            return false;
        }
    }
    /**
     * Takes effect when rows are next bound.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    /**
     * Stores the flag, false included; the row's background shows it on the row's next bind.
     */
    public void setChecked(int position, boolean isChecked) {
        checkedStates.put(position, isChecked);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlaceItem user = getItem(position);
        // Each branch inflates its own layout only when convertView is null, then binds and
        // returns the row.
        switch (mode) {
            case 0:
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_geo, parent, false);
                }

                ImageButton imgLogo = (ImageButton) convertView.findViewById(R.id.imgLogo);
                imgLogo.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_gps_fixed_black_24dp);
                // The listener captures this row's item, so the dialog acts on the row that was
                // tapped.
                imgLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showGeoDialog(user);
                    }
                });

                AdjustTextView tv_opc2 =  convertView.findViewById(R.id.txtOpc2);
                AdjustTextView tv_opc3 =  convertView.findViewById(R.id.txtOpc3);
                AdjustTextView txtIp =  convertView.findViewById(R.id.txtIp);
                AdjustTextView txtFecha =  convertView.findViewById(R.id.txtFecha);

                tv_opc2.setText(String.format("Lat: %s", user.getLatitude()));
                tv_opc3.setText(String.format("Long: %s", user.getLongitude()));

                // Applies the font from AppUtils.getBarlowBoldFont with a normal style, or italic
                // for txtIp; txtIp gets no text here.
                tv_opc2.setTypeface(AppUtils.getBarlowBoldFont(convertView.getContext()), Typeface.NORMAL);
                tv_opc3.setTypeface(AppUtils.getBarlowBoldFont(convertView.getContext()), Typeface.NORMAL);
                txtIp.setTypeface(AppUtils.getBarlowBoldFont(convertView.getContext()), Typeface.ITALIC);
                txtFecha.setTypeface(AppUtils.getBarlowBoldFont(convertView.getContext()), Typeface.NORMAL);
                // The background is set on every bind, checked or not, so a recycled row never
                // keeps another position's highlight.
                if (isChecked(position)) {
                    convertView.setBackgroundResource(R.drawable.layerlist_pressed);
                } else {
                    convertView.setBackgroundResource(R.drawable.layerlist);
                }
                // In mode 0 the item's name goes in txtFecha.
                txtFecha.setText(user.getName());

                return convertView;
            case 1:
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_geo_layerlist, parent, false);
                }

                imgLogo = (ImageButton) convertView.findViewById(R.id.imgLogo);
                imgLogo.setImageResource(R.drawable.ic_location_city_black_24dp);
                imgLogo.setTag(R.id.help_show_item, R.drawable.ic_location_city_black_24dp);
                imgLogo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showPlaceDialog(user);
                    }
                });

                TextView txtOpc2 =  convertView.findViewById(R.id.txtOpc2);
                // In this layout txtOpc3 is a CheckedTextView showing latitude, txtFecha shows
                // longitude, and txtOpc2 takes the name.
                CheckedTextView txtOpc3 =  convertView.findViewById(R.id.txtOpc3);
                TextView txtFecha23 =  convertView.findViewById(R.id.txtFecha);

                txtOpc3.setText(String.format("Lat: %s", user.getLatitude()));
                txtFecha23.setText(String.format("Long: %s", user.getLongitude()));
                txtOpc2.setText(user.getName());

                // Same checked-state background rule as mode 0.
                if (isChecked(position)) {
                    convertView.setBackgroundResource(R.drawable.layerlist_pressed);
                } else {
                    convertView.setBackgroundResource(R.drawable.layerlist);
                }

                return convertView;
        }
        // Reached only for a mode other than 0 or 1.
        return null;
    }
}
