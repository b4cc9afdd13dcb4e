/*
 * Holds one filter entry as title, description, date, time, status, value, type and order, with
 * every field marked for Gson through @Expose. The entry can pass between Android components as a
 * Parcelable: writeToParcel and the Parcel constructor use the same field order, and CREATOR calls
 * that constructor. compareTo orders entries by their date and time strings.
 */
package com.pelrelio.parent.navigator;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataFilter implements Parcelable, Comparable<DataFilter> {

    @Expose
    private String title;
    @Expose
    private String description;
    @Expose
    private String date;
    @Expose
    private String time;
    @Expose
    private int status;
    @Expose
    private String value;
    @Expose
    private int type;
    @Expose
    private int order;

    /**
     * The fields are read in exactly the order writeToParcel writes them; changing one side
     * without the other shifts every later field.
     */
    protected DataFilter(Parcel in) {
        title = in.readString();
        description = in.readString();
        date = in.readString();
        time = in.readString();
        status = in.readInt();
        value = in.readString();
        type = in.readInt();
        order = in.readInt();
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Parses each entry's date and time as "dd-MM-yyyy - HH:mm:ss" and reformats it as
     * yyyyMMddHHmmss, in which string order matches time order. A string that fails to parse,
     * including a null date that becomes "null - ...", falls back to the current time, so that
     * entry sorts as "now".
     */
    @Override
    public int compareTo(DataFilter otherFilter) {

        //Contra el primero,
        DateFormat formater = new SimpleDateFormat("dd-MM-yyyy - HH:mm:ss");
        String dt1 = this.getDate() + " - " + this.getTime();
        Date d1 = new Date();
        try {
            d1 = formater.parse(dt1);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat format1 = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateFormat1 = format1.format(d1);

        //Contra el segundo
        String dt2 = otherFilter.getDate() + " - " + otherFilter.getTime();
        Date d2 = new Date();
        try {
            d2 = formater.parse(dt2);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        SimpleDateFormat format2 = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateFormat2 = format2.format(d2);

        //Comparar ambas fechas como strings en formato yyyyMMddHHmmss
        return dateFormat1.compareTo(dateFormat2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getOrder() {
        return order;
    }

    public String getValue() {
        return value;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }


    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * This write order is the order the Parcel constructor reads in.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getTitle());
        dest.writeString(getDescription());
        dest.writeString(getDate());
        dest.writeString(getTime());
        dest.writeInt(getStatus());
        dest.writeString(getValue());
        dest.writeInt(getType());
        dest.writeInt(getOrder());
    }

    public static final Creator<DataFilter> CREATOR = new Creator<DataFilter>() {
        @Override
        public DataFilter createFromParcel(Parcel in) {
            return new DataFilter(in);
        }

        @Override
        public DataFilter[] newArray(int size) {
            return new DataFilter[size];
        }
    };
}
