/*
 * Binds Elementos items to single-layout menu rows that show an icon from getCode and the item
 * name, and greys out and disables rows whose level is 11. Font, colour and enabled state are set
 * on every bind, so a recycled row does not keep a previous item's look.
 */
package app.calls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;

import java.util.ArrayList;

public class MenuItemAdapter extends ArrayAdapter<Elementos> {

    /**
     * Passes resource 0 because getView inflates R.layout.listamenu_call itself.
     */
    public   MenuItemAdapter(Context context, ArrayList<Elementos> elementsList) {
        super(context, 0, elementsList);
    }




    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final Elementos elemento = getItem(position);
        SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_call, parent, false);
        }
        ImageView imgLogo=convertView.findViewById(R.id.imgLogo);
        imgLogo.setImageResource(elemento.getCode());
        imgLogo.setTag(R.id.help_show_item,elemento.getCode());
        // Lookup view for data population
        TextView txtOpc = convertView.findViewById(R.id.txtOpc2);
        txtOpc.setText(elemento.getName());
        // The regular font and black text are reapplied on every bind because level-11 rows switch
        // them to italic and grey.
        txtOpc.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(), R.font.barlow_regular),Typeface.NORMAL));
        txtOpc.setTextColor(parent.getContext().getResources().getColor(R.color.black));
        if (elemento.getLevel()==11){
            // The icon tag is updated along with the image, so the tag matches the disabled icon
            // that is actually shown.
            imgLogo.setImageResource(R.drawable.ic_contact_phonedisabled_black_24dp);
            imgLogo.setTag(R.id.help_show_item,R.drawable.ic_contact_phonedisabled_black_24dp);
            txtOpc.setTextColor(parent.getContext().getApplicationContext().getResources().getColor(R.color.grey_700));
            txtOpc.setTypeface(Typeface.create(ResourcesCompat.getFont(getContext(),R.font.barlow_regular),Typeface.ITALIC));
            // The row is made non-focusable, disabled and not activated.
            convertView.setFocusable(false);
            convertView.setFocusableInTouchMode(false);
            convertView.setEnabled(false);
            convertView.setActivated(false);
        } else {
            // Re-enables a row that may have been disabled as a level-11 item before it was
            // recycled.
            convertView.setEnabled(true);
        }
        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * A single view type matches the one layout inflated in getView, so any recycled row has that
     * layout.
     */
    @Override
    public int getViewTypeCount() {
        // menu type count
        return 1;
    }



}
