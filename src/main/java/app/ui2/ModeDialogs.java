package app.ui2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.adapters.Elementos;
import com.pelrelio.parent.apps.AppItem;

import java.util.ArrayList;

import menu.MenuAdapter;

public class ModeDialogs {

    /**
     * Passes the package names of apps, in list order, as the permitions array.
     */
    public static void showAppPicker (final Activity a, final String pckName, final ArrayList<AppItem>  apps, final int curMode, final OptionSelectListener listener){

        String []permitions=new String[apps.size()];

        for (int i=0;i<apps.size();i++){
            permitions[i]=apps.get(i).getPackageName();

        }

        ModeDialogs.showModeDialog(a,pckName,permitions,curMode,listener);


    }
    /**
     * Offers modes 1 and 3 to 8 except curMode, two per row; the listener is called at most once
     * per dialog.
     */
    public static void showModeDialog( final Activity a, final String pckName, final String []permitions, int curMode, final OptionSelectListener listener){

        // Any failure while building the dialog means nothing is shown and the listener is never
        // called.
        try {
            final Dialog s = new Dialog(a);
            s.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Window features must be requested before setContentView, as Android requires.
            s.requestWindowFeature( Window.FEATURE_NO_TITLE);
            final ArrayList<Elementos> lista = new ArrayList<Elementos>();

            s.setContentView(R.layout.dialog_grid);
            final GridView grid=(GridView)s.findViewById(R.id.listaOpc);
            // Tag 1 means no option was picked yet
            grid.setTag(1);
            try {
                TextView c=(TextView) s.findViewById(R.id.titleGrid);
                if (c!=null)
                c.setVisibility(View.GONE);

            }catch (Exception ex){

            }

            // Mode 2 is never offered, so any curMode from 3 to 8 (or 1) leaves six entries and
            // any other value leaves seven.
            if (curMode!=1) {
                Elementos item = new Elementos(a.getString(R.string.modefeatured),  R.drawable.destacadas,10);
                item.index = 1;
                lista.add(item);
            }



            if (curMode!=3) {
                Elementos item = new Elementos(a.getString(R.string.modoestudio),  R.drawable.estudio,10);
                item.index = 3;
                lista.add(item);
            }


            if (curMode!=4) {
                Elementos item = new Elementos(a.getString(R.string.modegames),  R.drawable.juegoonline,10);
                item.index = 4;
                lista.add(item);
            }



            if (curMode!=5) {
                Elementos item = new Elementos(a.getString(R.string.modeebook),  R.drawable.ebook,10);
                item.index = 5;
                lista.add(item);
            }


            if (curMode!=6) {
                Elementos item = new Elementos(a.getString(R.string.modemedialplayer),  R.drawable.musica,10);
                item.index = 6;
                lista.add(item);
            }




            if (curMode!=7) {
                Elementos item = new Elementos(a.getString(R.string.modecamera),  R.drawable.camara,10);
                item.index = 7;
                lista.add(item);
            }



            if (curMode!=8) {
                Elementos item = new Elementos(a.getString(R.string.modesocialnetworks),  R.drawable.snapchat,10);
                item.index = 8;
                lista.add(item);
            }

            MenuAdapter adapter = new MenuAdapter(a, lista,14);

            grid.setNumColumns(2);
            grid.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Clearing the listener and setting tag 0 first blocks a second tap and
                        // keeps onDismiss from reporting an empty pick.
                        grid.setOnItemClickListener(null);
                        grid.setTag(0);
                        Elementos e=   lista.get(position);
                        // The listener's return value is ignored; the dialog closes unless this
                        // call throws.
                        listener.onOptionSelected(s,pckName,permitions,""+e.index);
                        s.dismiss();

                    }catch (Exception e){

                    }
                }
            } );
            grid.setAdapter(adapter);
            final DialogInterface.OnDismissListener temp = new DialogInterface.OnDismissListener(){
                public void onDismiss(final DialogInterface arg0) {
                    // A tag still at 1 means the dialog closed without a pick, so the listener
                    // gets an empty option.
                    if ( (int)(grid.getTag()) == 1) {
                        listener.onOptionSelected(s,  pckName, permitions, "");
                    }

                }
            };
            s.setOnDismissListener(temp);
            s.show();



        }catch (Exception ex){

        }
    }
}
