package com.pelrelio.parent.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/** Parcelable image entry with a title, a url and a position. */
public class Imagen implements Parcelable, Serializable
{
  @Expose private Drawable image = null;
  @Expose private String title;
  @Expose private String url;
  @Expose private int position = 0;

  /**
   * Reads in the same order writeToParcel writes: title, url, bitmap, position.
   */
  protected Imagen (Parcel in)
  {
    super ();
    title = in.readString();
    url = in.readString();
    Bitmap imageIcon = in.readParcelable( getClass().getClassLoader() );
    // The image is rebuilt from the bitmap, so after unparceling getImage returns a
    // BitmapDrawable.
    image = new BitmapDrawable(imageIcon);
    position = in.readInt();
  }

  /** Returns the position of the image. */
  public int getPosition()
  {
    return this.position;
  }

  /** Returns the url of the image. */
  public String getUrl()
  {
    return this.url;
  }

  /** Returns the drawable holding the image. */
  public Drawable getImage()
  {
    return this.image;
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  /** Returns the title of the image. */
  public String getTitle()
  {
    return this.title;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    dest.writeString(getTitle());
    dest.writeString(getUrl());
    // Needs image to be a non-null BitmapDrawable. With any other value the cast or getBitmap
    // throws.
    dest.writeParcelable( ((BitmapDrawable)getImage()).getBitmap(), flags );
    dest.writeInt(getPosition());
  }

  public static final Creator<Imagen> CREATOR = new Creator<Imagen>()
  {
    @Override
    public Imagen createFromParcel(Parcel in)
    {
      return new Imagen(in);
    }

    @Override
    public Imagen[] newArray(int size)
    {
      return new Imagen[size];
    }
  };
}
