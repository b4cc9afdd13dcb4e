/*
 * Shows stored GeoItem points as list rows with latitude, longitude and description, and lets the
 * user open a point on a web map or get directions to it. getView binds each row and records the
 * bound item in selectedItem. The row's location button sets that field to its own item and opens
 * showMapDialog, whose option list reads selectedItem to build the URL. A row's background is
 * highlighted when the item's address field is "1".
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
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.component.AdjustTextView;
import com.pelrelio.parent.geo.GeoItem;

import java.util.ArrayList;

public class GeoItemAdapter extends ArrayAdapter<GeoItem>  {


    /**
     * Shared between getView and showMapDialog: the dialog's click handler reads it when an option
     * is tapped, so it must hold the target item before the dialog opens.
     */
    private GeoItem selectedItem;

    public GeoItemAdapter(Context context, ArrayList<GeoItem> values) {
        super(context, 0, values);
    }
    /**
     * Builds a dialog with a two-entry list whose tapped position picks the URL; both intents use
     * ACTION_VIEW, so the system picks the app that opens the link.
     */
    private void showMapDialog() {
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
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                Uri gmmIntentUri = null;
                if (position == 0) {
                    // The "@" part repeats the point and ends in "z". For example, lat
                    // 4.6 and long -74.1 give .../place/4.6,-74.1/@4.6,-74.1z.
                    gmmIntentUri = Uri.parse("https://www.google.com/maps/place/" +selectedItem.getLatitude() + "," + selectedItem.getLongitude() +
                            "/@"+selectedItem.getLatitude()+"," +selectedItem.getLongitude() +"z");
                    intent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                }else if (position == 1) {
                    // The segment between the two slashes is left empty. For example, lat 4.6 and
                    // long -74.1 give .../dir//4.6,-74.1.
                    gmmIntentUri = Uri.parse("https://www.google.com/maps/dir//" +selectedItem.getLatitude() + "," + selectedItem.getLongitude());
                    intent=new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                } else {
                    // Any other position returns without starting an activity or dismissing the
                    // dialog.
                    return;
                }

                getContext().startActivity(intent);

                // Runs after startActivity, so an exception thrown there leaves the dialog open.
                dialog.dismiss();
            }
        });

        dialog.show();

    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        GeoItem user = getItem(position);
        // Only a null convertView is inflated; recycled rows are rebound in full below, including
        // a new click listener.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_geo, parent, false);
        }

        ImageButton imgLogo = (ImageButton) convertView.findViewById(R.id.imgLogo);
        // Each bind overwrites the shared field with the row drawn last; the listener below sets
        // it again before the dialog opens.
        selectedItem = user;
        imgLogo.setImageResource(R.drawable.ic_gps_fixed_black_24dp);
        imgLogo.setTag(R.id.help_show_item, R.drawable.ic_gps_fixed_black_24dp);
        imgLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // el diálogo usa el elemento de esta fila, no el último dibujado
                selectedItem = user;
                showMapDialog();
            }
        });
        AdjustTextView tv_opc2 =  convertView.findViewById(R.id.txtOpc2);
        AdjustTextView tv_opc3 =  convertView.findViewById(R.id.txtOpc3);
        AdjustTextView txtIp =  convertView.findViewById(R.id.txtIp);
        AdjustTextView txtFecha =  convertView.findViewById(R.id.txtFecha);

        tv_opc2.setText(String.format("Lat: %s", user.getLatitude()));
        tv_opc3.setText(String.format("Long: %s", user.getLongitude()));

        // Both typefaces come from the same font resource and are loaded on every bind; the style
        // passed to Typeface.create makes them normal or italic.
        Typeface plainFont = ResourcesCompat.getFont(getContext(), R.font.barlow_regular);
        Typeface boldItalicFont = ResourcesCompat.getFont(getContext(), R.font.barlow_regular);

        tv_opc2.setTypeface(Typeface.create(plainFont, Typeface.NORMAL));
        tv_opc3.setTypeface(Typeface.create(plainFont, Typeface.NORMAL));
        txtIp.setTypeface(Typeface.create(boldItalicFont, Typeface.ITALIC));
        txtFecha.setTypeface(Typeface.create(plainFont, Typeface.NORMAL));
        // Compared with "1" ignoring case; the background is set on every bind because a recycled
        // row would otherwise keep its previous one.
        if (user.getAddress().equalsIgnoreCase("1")) {
            convertView.setBackgroundResource(R.drawable.layerlist_pressed);
        } else {
            convertView.setBackgroundResource(R.drawable.layerlist);
        }
        txtFecha.setText(user.getDescription());

        return convertView;
    }
}
