package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/** Represents one option row with three texts and two numbers. */
public class AdvancedOtherParentOptions implements Comparable<AdvancedOtherParentOptions>, Parcelable
{
  /**
   * Only title, subtitle, detail, count and level go through the Parcel.
   */
  @Expose private String title;
  @Expose private String subtitle;
  @Expose private Drawable icon;
  @Expose private String detail;
  @Expose private int count;
  @Expose private int level;
  public int type;
  public int section;
  public int selected;

  /**
   * Restores only title, subtitle, detail, count and level. Icon stays null, and type, section and
   * selected are 0.
   */
  protected AdvancedOtherParentOptions (Parcel in)
  {
    super ();
    title = in.readString();
    subtitle = in.readString();
    detail = in.readString();
    count = in.readInt();
    level = in.readInt();
  }

  /**
   * New rows start with section 0 and selected -1.
   */
  public AdvancedOtherParentOptions(String Title, String Subtitle, String Detail, int Count, int Level, int Type)
  {
    super();
    setTitle(Title);
    setSubtitle(Subtitle);
    setDetail(Detail);
    setCount(Count);
    setLevel(Level);
    type = Type;
    section = 0;
    selected = -1;
  }

  /** Stores the numeric level of the option. */
  public void setLevel(int level)
  {
    this.level = level;
  }

  /** Stores the numeric count of the option. */
  public void setCount(int count)
  {
    this.count = count;
  }

  /** Stores the detail text of the option. */
  public void setDetail(String detail)
  {
    this.detail = detail;
  }

  /** Stores the secondary text of the option. */
  public void setSubtitle(String subtitle)
  {
    this.subtitle = subtitle;
  }

  /** Stores the user-visible text for the item. */
  public void setTitle(String title)
  {
    this.title = title;
  }

  @Override
  public int compareTo(final AdvancedOtherParentOptions sec)
  {
    // Orders by title, ignoring case. Throws NullPointerException if either title is null.
    return getTitle().compareToIgnoreCase(sec.getTitle());
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public int getLevel()
  {
    return level;
  }

  public int getCount()
  {
    return count;
  }

  /** Returns the detail text of the option. */
  public String getDetail()
  {
    return this.detail;
  }

  /** Returns the drawable associated with the option. */
  public Drawable getIcon()
  {
    return icon;
  }

  /** Returns the secondary text of the option. */
  public String getSubtitle()
  {
    return this.subtitle;
  }

  /** Returns the user-visible text for the item. */
  public String getTitle()
  {
    return title;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order here must match the read order in the Parcel constructor: title, subtitle,
    // detail, count, level.
    dest.writeString(getTitle());
    dest.writeString(getSubtitle());
    dest.writeString(getDetail());
    dest.writeInt(getCount());
    dest.writeInt(getLevel());
  }

  public static final Creator<AdvancedOtherParentOptions> CREATOR = new Creator<AdvancedOtherParentOptions>()
  {
    @Override
    public AdvancedOtherParentOptions createFromParcel(Parcel in)
    {
      return new AdvancedOtherParentOptions(in);
    }

    @Override
    public AdvancedOtherParentOptions[] newArray(int size)
    {
      return new AdvancedOtherParentOptions[size];
    }
  };
}
