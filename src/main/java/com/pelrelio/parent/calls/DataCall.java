/*
 * Holds one call record (name, number, date, time, call type, duration, logo and action), with
 * every field marked @Expose for Gson. Records travel in a Parcel in a fixed field order and sort
 * by their date and time, which are kept as text. compareTo parses that text, while
 * getDateAsString cuts it at fixed positions.
 */
package com.pelrelio.parent.calls;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataCall implements Parcelable, Comparable<DataCall> {
    @Expose private String nombre;
    @Expose private String numero;
    @Expose private String fecha;
    @Expose private String hora;
    @Expose private int tipoLlam;
    @Expose private String duracion;
    @Expose private int imgLogo;
    @Expose private int accion;

    /**
     * Each value goes through its setter; there is no validation, so null or badly formatted date
     * text is accepted.
     */
    public DataCall(String strNombre, String strNumero, String strFecha, String strHora,
                    int inttipoLlam, String strDuracion, int intImgLogo, int intAccion)
    {
        setNombre(strNombre);
        setNumero(strNumero);
        setFecha(strFecha);
        setHora(strHora);
        setTipoLlam(inttipoLlam);
        setDuracion(strDuracion);
        setImgLogo(intImgLogo);
        setAccion(intAccion);
    }

    @Override
    public int compareTo(DataCall SecondIn) {

        String FechaHoraFirst= getFecha()+" - "+getHora();
        DateFormat format1= new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        DateFormat format2=new SimpleDateFormat("yyyyMMddHHmmss");
        Date date1 = new Date();
        try {
            date1 = format1.parse(FechaHoraFirst);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String datetime1 = format2.format(date1);

        String FechaHoraSecond= SecondIn.getFecha()+" - "+SecondIn.getHora();
        Date date2 = new Date();
        try {
            date2 = format1.parse(FechaHoraSecond);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String datetime2 = format2.format(date2);

        return datetime1.compareTo(datetime2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor field for field.
        dest.writeString(getNombre());
        dest.writeString(getNumero());
        dest.writeString(getFecha());
        dest.writeString(getHora());
        dest.writeInt(getTipoLlam());
        dest.writeString(getDuracion());
        dest.writeInt(getImgLogo());
        dest.writeInt(getAccion());
    }

    public int getAccion() {
        return accion;
    }

    public String getDateAsString()
    {
        // Cuts fixed positions instead of parsing: characters 6–10 of fecha give the year, 3–5 the
        // month and 0–2 the day; hora gives 0–2, 3–5 and 6–8. This needs fecha in the dd-MM-yyyy
        // layout and hora in the HH:mm:ss layout, otherwise substring throws. The result uses the
        // same 14-digit layout as the compareTo key.
        String dateString = String.format("%s%s%s%s%s%s",
                getFecha().substring(6, 10),
                getFecha().substring(3, 5),
                getFecha().substring(0, 2),
                getHora().substring(0, 2),
                getHora().substring(3, 5),
                getHora().substring(6, 8));
        return dateString;
    }

    public String getDuracion() {
        return duracion;
    }

    public String getFecha() {
        return fecha;
    }

    public String getHora() {
        return hora;
    }

    public int getImgLogo() {
        return imgLogo;
    }

    public String getNombre() {
        return nombre;
    }

    public String getNumero() {
        return numero;
    }

    public int getTipoLlam() {
        return tipoLlam;
    }

    public void setAccion(int intAccion)
    {
        accion = intAccion;
    }

    public void setDuracion(String strDuracion)
    {
        duracion = strDuracion;
    }

    public void setFecha(String strFecha)
    {
        fecha = strFecha;
    }

    public void setHora(String strHora)
    {
        hora = strHora;
    }

    public void setImgLogo(int intImgLogo)
    {
        imgLogo = intImgLogo;
    }

    public void setNombre(String strNombre)
    {
        nombre = strNombre;
    }

    public void setNumero(String strNumero)
    {
        numero = strNumero;
    }

    public void setTipoLlam(int inttipoLlam)
    {
        tipoLlam = inttipoLlam;
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them.
     */
    protected DataCall(Parcel in) {
        nombre = in.readString();
        numero = in.readString();
        fecha = in.readString();
        hora = in.readString();
        tipoLlam = in.readInt();
        duracion = in.readString();
        imgLogo = in.readInt();
        accion = in.readInt();
    }

    /**
     * Parcelable requires this field so the framework can rebuild records and arrays of records.
     */
    public static final Creator<DataCall> CREATOR = new Creator<DataCall>() {
        @Override
        public DataCall createFromParcel(Parcel in) {
            return new DataCall(in);
        }

        @Override
        public DataCall[] newArray(int size) {
            return new DataCall[size];
        }
    };
}
