/*
 * Holds one filter history entry: a URL, a valbloq value, an IP, start and end timestamps stored
 * as yyyyMMddHHmmss text read in UTC, a duration, and integer type, logo and action codes. Entries
 * travel between components as Parcelables, and every field is marked @Expose for Gson. The
 * three-string constructor derives the duration from the two timestamps and fills the rest with
 * fixed defaults. compareTo sorts entries oldest first, while getShowDuration and getShowStartDate
 * turn stored values into display text.
 */
package com.pelrelio.parent.audit;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DataFilterHistory implements Comparable<DataFilterHistory>, Parcelable {

    /**
     * Rebuilds each entry through the Parcel constructor; newArray only allocates an empty array
     * of the requested size.
     */
    public static final Creator<DataFilterHistory> CREATOR = new Creator<DataFilterHistory>() {
        @Override
        public DataFilterHistory createFromParcel(Parcel in) {
            return new DataFilterHistory(in);
        }

        @Override
        public DataFilterHistory[] newArray(int size) {
            return new DataFilterHistory[size];
        }
    };

    @Expose
    private int tipoFiltro;
    @Expose
    private String url;
    @Expose
    private String valbloq;
    @Expose
    private String fechaInicio;
    @Expose
    private String fechaFin;
    @Expose
    private String ip;
    /**
     * Read as seconds by getShowDuration; the three-string constructor fills it from a millisecond
     * gap divided by 1000.
     */
    @Expose
    private long duracion;
    @Expose
    private int imgLogo;
    @Expose
    private int accion;

    /**
     * Constructor con parametros
     *
     * @param tipoFiltro
     * @param url
     * @param valbloq
     * @param fechaInicio
     * @param fechaFin
     * @param ip
     * @param duracion
     * @param imgLogo
     * @param accion
     */
    public DataFilterHistory(int tipoFiltro,String url, String valbloq, String fechaInicio, String fechaFin, String ip, int duracion, int imgLogo, int accion) {
        this.setTipoFiltro(tipoFiltro);
        this.setUrl(url);
        this.setValbloq(valbloq);
        this.setFechaInicio(fechaInicio);
        this.setFechaFin(fechaFin);
        this.setIp(ip);
        this.setDuracion(duracion);
        this.setImgLogo(imgLogo);
        this.setAccion(accion);
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them (one int, five strings, one
     * long, two ints), so a change to either method has to be mirrored in the other.
     */
    protected DataFilterHistory(Parcel in) {
        tipoFiltro = in.readInt();
        url = in.readString();
        valbloq = in.readString();
        fechaInicio = in.readString();
        fechaFin = in.readString();
        ip = in.readString();
        duracion = in.readLong();
        imgLogo = in.readInt();
        accion = in.readInt();
    }


    /**
     * Constructor con parametros, sin tipo, valbloq, duracion
     * @param fechaInicio
     * @param fechaFin
     * @param url
     */
    public DataFilterHistory(String fechaInicio, String fechaFin, String url) {
        // Entries built from two timestamps and a URL get tipoFiltro 0, accion 2, and empty
        // valbloq and ip; only the duration is computed.
        this.setTipoFiltro(0);
        this.setUrl(url);
        this.setValbloq("");
        this.setFechaInicio(fechaInicio);
        this.setFechaFin(fechaFin);
        this.setIp("");

        Date iniDate = parseDate(fechaInicio);
        Date finDate = parseDate(fechaFin);

        // The duration is the millisecond gap between the parsed timestamps: start and end 90
        // seconds apart give 90000, which is stored as 90. When the start does not parse, the
        // duration stays 0.
        long duracion = 0;

        if (iniDate != null) {
            duracion = finDate.getTime() - iniDate.getTime();
        }

        // Integer division drops partial seconds, so a gap of 1999 ms stores 1.
        this.setDuracion((int) (duracion/1000));
        this.setImgLogo(0);
        this.setAccion(2);

    }


    /**
     * Devuelve una fecha tipo Date desde una cadena de texto string
     *
     * @param s
     * @return
     */
    private Date parseDate(String s) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads. The UTC zone makes results independent of the device time zone, and unparseable
        // text returns null instead of the current date first assigned to pd.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date pd = new Date();
        try {
            pd = df.parse(s);
        }
        catch (ParseException ex) {
            return null;
        }

        return pd;
    }

    /**
     * Ordena por Fecha Ascendente
     * @param o
     * @return
     */
    @Override
    public int compareTo(DataFilterHistory o) {
        String date1 = "";
        String date2 = "";

        // Falls back to fechaFin when fechaInicio is empty. Because both are fixed-width digit
        // strings with the most significant part first, plain string comparison gives
        // chronological, ascending order.
        date1 = this.fechaInicio.equals("")? this.fechaFin:this.fechaInicio;
        date2 = o.fechaInicio.equals("")? o.fechaFin:o.fechaInicio;

        return date1.compareTo(date2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getTipoFiltro());
        dest.writeString(getUrl());
        dest.writeString(getValbloq());
        dest.writeString(getFechaInicio());
        dest.writeString(getFechaFin());
        dest.writeString(getIp());
        dest.writeLong(getDuracion());
        dest.writeInt(getImgLogo());
        dest.writeInt(getAccion());
    }

    public int getAccion() {
        return accion;
    }

    /**
     * Reports the end timestamp text, not the start.
     */
    public String getDateAsString() {
        return this.getFechaFin();
    }

    public long getDuracion() {
        return this.duracion;
    }

    public String getFechaFin() {
        return fechaFin;
    }

    public String getFechaInicio() {
        return fechaInicio;
    }

    public int getImgLogo() {
        return imgLogo;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Splits the seconds into hours, minutes and seconds and drops leading zero units. For
     * example, 3725 gives 5 s and 62 minutes, which becomes 1 h 2 min, so the result is "1 h 2 min
     * 5 s"; 125 gives "2 min 5 s" and 0 gives "0 s".
     */
    public String getShowDuration() {

        String retorno = "0";

        if (this.duracion != 0) {
            int duracion = (int) this.duracion;

            int segundos = duracion % 60;
            duracion = duracion / 60;
            int minutos = duracion % 60;
            int horas = duracion / 60;

            if (horas>0) {//mas de una hora
                retorno = String.format("%s h %s min %s s", horas, minutos, segundos);
            }
            else {

                if (minutos>0) {
                    retorno = String.format("%s min %s s", minutos, segundos);
                }
                else {
                    retorno = String.format("%s s", segundos);
                }

            }
        }
        else {
            retorno = String.format("%s s", this.duracion);
        }


        return retorno;
    }


    public String getShowStartDate(Context context) {

        // Uses the start timestamp, or the end one when the start is empty, and formats it
        // relative to the current time with minute resolution.
        String date0 = this.fechaInicio.equals("")? this.fechaFin:this.fechaInicio;

        CharSequence timeAgo = DateUtils.getRelativeTimeSpanString(
                parseDate(date0).getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);

        return timeAgo.toString();
    }

    public int getTipoFiltro() {
        return tipoFiltro;
    }

    public String getUrl() {
        return url;
    }

    public String getValbloq() {
        return valbloq;
    }

    public void setAccion(int accion) {
        this.accion = accion;
    }

    public void setDuracion(long duracion) {
        this.duracion = duracion;
    }

    public void setFechaFin(String fechaFin) {
        this.fechaFin = fechaFin;
    }

    public void setFechaInicio(String fechaInicio) {
        this.fechaInicio = fechaInicio;
    }

    public void setImgLogo(int imgLogo) {
        this.imgLogo = imgLogo;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setTipoFiltro(int tipoFiltro) {
        this.tipoFiltro = tipoFiltro;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setValbloq(String valbloq) {
        this.valbloq = valbloq;
    }
}
