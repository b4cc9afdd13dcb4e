/*
 * Binds DataCall records to list rows, choosing between two row layouts by an integer mode set in
 * the constructor or through setMode. Mode 0 shows a call-log row with a direction icon, the
 * contact name or number, a date-time string cut from fixed positions of getFecha and getHora, and
 * a duration converted from seconds into hours, minutes and seconds. Any other mode shows a list
 * row with the name above the number, or the number alone and centred, plus a check state taken
 * from getAccion. Each icon's drawable id is also stored as a view tag under R.id.help_show_item.
 */
package app.calls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.genio.R;
import com.pelrelio.parent.calls.DataCall;

import java.util.ArrayList;

public class CallLogAdapter extends ArrayAdapter<DataCall> {
    private final int typeSeven = 7;
    private final int typeEight = 8;
    private final int typeTwo = 2;
    private final int typeThree = 3;
    private final int typeFour = 4;
    private final int typeFive = 5;
    private final int typeSix = 6;
    private final int typeOne = 1;
    private final int typeZero = 0;
    final int primaryTimeout = 60;
    final int secondaryTimeout = 60;

    /**
     * Layout selector read on every getView call: 0 selects the call-log layout and any other
     * value selects the list layout.
     */
    private int mode=0;


    /**
     * Passes 0 as the layout resource because getView inflates its own layouts and never uses
     * ArrayAdapter's default view.
     */
    public CallLogAdapter(Context context,ArrayList<DataCall> dataList, int mode) {

        super(context, 0, dataList);
        setMode(mode);
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only stores the value and makes no notifyDataSetChanged call, so rows already on screen keep
     * their layout until the list binds them again.
     */
    public void setMode(int mode){
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        final DataCall data = getItem(position);
        int vt=this.getMode();

        if (vt==0){
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_llamadas, parent, false);
            }

            // Lookup view for data population

            CheckedTextView txtAuxNum = (CheckedTextView) convertView.findViewById(R.id.txtAuxNum);
            TextView txtFecha = (TextView) convertView.findViewById(R.id.txtFecha);
            TextView txtHora = (TextView) convertView.findViewById(R.id.txtHora);
            ImageView imgLogo=(ImageView)convertView.findViewById(R.id.imgLogo);

            // Call type 1 maps to the received icon, 2 to dialed, 3 to missed and 5 to blocked,
            // and every other value, including 0 and 4, falls back to the received icon. The same
            // drawable id is stored as a tag so it can be read back from the view.
            if (data.getTipoLlam() == typeOne) {
                imgLogo.setImageResource(R.drawable.received_call);
                imgLogo.setTag(R.id.help_show_item,R.drawable.received_call);
            }

            else if (data.getTipoLlam() == typeTwo) {
                imgLogo.setImageResource(R.drawable.dialed_call);
                imgLogo.setTag(R.id.help_show_item,R.drawable.dialed_call);

            }
            else if (data.getTipoLlam() == typeThree) {
                imgLogo.setImageResource(R.drawable.missed_call);
                imgLogo.setTag(R.id.help_show_item,R.drawable.missed_call);

            }
            else if (data.getTipoLlam() == typeFive) {
                imgLogo.setImageResource(R.drawable.callblocked);
                imgLogo.setTag(R.id.help_show_item,R.drawable.callblocked);

            }
            else{
                imgLogo.setImageResource(R.drawable.received_call);
                imgLogo.setTag(R.id.help_show_item,R.drawable.received_call);

            }
            // The name is shown when it is not null; the date and duration formatting is the same
            // in both branches.
            if (data.getNombre()!=null){
                txtAuxNum.setText(data.getNombre());
                // Takes characters 0-1, 3-4 and 6-9 of getFecha and 0-1, 3-4 and 6-7 of getHora,
                // skipping whatever sits at positions 2 and 5, and joins them with slashes and
                // colons. A getFecha value shorter than 10 characters or a getHora value shorter
                // than 8 throws StringIndexOutOfBoundsException.
                txtFecha.setText(String.format("%s/%s/%s - %s:%s:%s",data.getFecha().substring(0,2),data.getFecha().substring(3,5),data.getFecha().substring(6,10),data.getHora().substring(0,2),data.getHora().substring(3,5),data.getHora().substring(6,8)));
                String txtDur;
                if (data.getDuracion()!=null){
                    long segundos;
                    long minutos;
                    long horas;
                    // getDuracion is a count of seconds held as text, and a non-numeric value
                    // throws NumberFormatException. Example: "3725" gives 5 s and 62 min, which
                    // splits into 1 h and 2 min and is shown as "1 h 2 min 5 s"; "125" has no
                    // hours and shows "2 min 5 s".
                    segundos=Integer.parseInt(data.getDuracion())%60;
                    minutos=Integer.parseInt(data.getDuracion())/60;
                    horas=minutos/60;
                    minutos=minutos%60;
                    if (horas>0){
                        txtDur=String.format("%s h %s min %s s",horas,minutos,segundos);
                    }
                    else {
                        txtDur=String.format("%s min %s s",minutos,segundos);
                    }
                }
                else{
                    // Reached only when getDuracion is null, so the duration view is given null
                    // text.
                    txtDur=data.getDuracion();
                }
                txtHora.setText(txtDur);
            }
            else {
                // Without a name, the number takes the name's place.
                txtAuxNum.setText(data.getNumero());
                txtFecha.setText(String.format("%s/%s/%s - %s:%s:%s",data.getFecha().substring(0,2),data.getFecha().substring(3,5),data.getFecha().substring(6,10),data.getHora().substring(0,2),data.getHora().substring(3,5),data.getHora().substring(6,8)));
                String txtDur;
                if (data.getDuracion()!=null){
                    long segundos;
                    long minutos;
                    long horas;
                    segundos=Integer.parseInt(data.getDuracion())%60;
                    minutos=Integer.parseInt(data.getDuracion())/60;
                    horas=minutos/60;
                    minutos=minutos%60;
                    if (horas>0){
                        txtDur=String.format("%s h %s min %s s",horas,minutos,segundos);
                    }
                    else {
                        txtDur=String.format("%s min %s s",minutos,segundos);
                    }
                }
                else{
                    txtDur=data.getDuracion();
                }
                txtHora.setText(txtDur);
            }
        }
        else{
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // Views are looked up by id on every call, because no holder is kept in the row
                // tag.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.listamenu_llamadas_listas, parent, false);
            }

            // Lookup view for data population
            ImageView imgLogo3 = (ImageView) convertView.findViewById(R.id.imgLogo3);
            CheckedTextView txtNumNom2 = (CheckedTextView) convertView.findViewById(R.id.txtNumNom2);


            // In this mode, type 0 and unknown values show the received icon, 2 shows the dialed
            // icon, and both 1 and 3 show the blocked icon, which is a different mapping from the
            // mode-0 branch.
            int tipo = data.getTipoLlam();
            switch (tipo) {
                case typeZero:
                    imgLogo3.setImageResource(R.drawable.received_call);
                    imgLogo3.setTag(R.id.help_show_item,R.drawable.received_call);

                    break;
                case typeOne:
                    imgLogo3.setImageResource(R.drawable.callblocked);
                    imgLogo3.setTag(R.id.help_show_item,R.drawable.callblocked);

                    break;
                case typeTwo:
                    imgLogo3.setImageResource(R.drawable.dialed_call);
                    imgLogo3.setTag(R.id.help_show_item,R.drawable.dialed_call);

                    break;
                case typeThree:
                    imgLogo3.setImageResource(R.drawable.callblocked);
                    imgLogo3.setTag(R.id.help_show_item,R.drawable.callblocked);

                    break;
                default:
                    imgLogo3.setImageResource(R.drawable.received_call);
                    imgLogo3.setTag(R.id.help_show_item,R.drawable.received_call);

            }
            CheckedTextView txtNumNom = (CheckedTextView) convertView.findViewById(R.id.txtNumNom);
            String str;
            // A null name becomes an empty string, so a single equals check covers both the null
            // and the empty case.
            if (data.getNombre()!=null){
                str = data.getNombre();
            }
            else{
                str = "";
            }
            if (!str.equals("")) {
                txtNumNom.setText(data.getNombre());
                // 0x50 is Gravity.BOTTOM and 0x30 is Gravity.TOP, so the name sits at the bottom
                // of its view and the number at the top of the second view. With no name, 0x11
                // (Gravity.CENTER) centres the number and GONE removes the second view from the
                // layout.
                txtNumNom.setGravity(0x50);
                txtNumNom2.setText(data.getNumero());
                txtNumNom2.setGravity(0x30);
                txtNumNom2.setVisibility(View.VISIBLE);
            } else {
                txtNumNom.setText(data.getNumero());
                txtNumNom.setGravity(0x11);
                txtNumNom2.setVisibility(View.GONE);
            }
            // getAccion 6 clears the check and 5 sets it; any other value leaves whatever check
            // state a recycled view already had.
            if (data.getAccion() == typeSix) {
                txtNumNom.setChecked(false);
            } else if (data.getAccion() == typeFive) {
                txtNumNom.setChecked(true);
            }
        }
        // Return the completed view to render on screen
        return convertView;
    }


    }
