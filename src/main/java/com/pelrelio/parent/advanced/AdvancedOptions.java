package com.pelrelio.parent.advanced;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/** Represents one selectable option inside the advanced menu. */
public class AdvancedOptions implements Comparable<AdvancedOptions>, Parcelable
{
  /**
   * Only title, iconRes and kind go through the Parcel.
   */
  @Expose private String title;
  @Expose private int iconRes;
  @Expose private Drawable icon;
  @Expose private int kind;
  public int action;
  public int group;
  public int selected;

  /**
   * New options start with group 0 and selected -1. Action is the value onItemClick switches on.
   */
  public AdvancedOptions(String Title, int IconRes, int Kind, int Action)
  {
    super();
    setTitle(Title);
    setIconRes(IconRes);
    setKind(Kind);
    action = Action;
    group = 0;
    selected = -1;
  }

  /**
   * Restores only title, iconRes and kind. Icon stays null, and action, group and selected are 0.
   */
  protected AdvancedOptions(Parcel in)
  {
    super();
    title = in.readString();
    iconRes = in.readInt();
    kind = in.readInt();
  }

  /** Stores the user-visible text for the item. */
  public void setTitle(String Title)
  {
    title = Title;
  }

  /** Orders options by title, ignoring case. */
  @Override
  public int compareTo(final AdvancedOptions sec)
  {
    // Throws NullPointerException if either title is null.
    return getTitle().compareToIgnoreCase(sec.getTitle());
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  public int getKind()
  {
    return kind;
  }

  /** Returns the drawable associated with the option. */
  public Drawable getIcon()
  {
    return icon;
  }

  public int getIconRes()
  {
    return iconRes;
  }

  /** Returns the user-visible text for the item. */
  public String getTitle()
  {
    return title;
  }

  /** Stores the numeric kind of the option. */
  public void setKind(int Kind)
  {
    kind = Kind;
  }

  /** Stores the icon resource id of the option. */
  public void setIconRes(int IconRes)
  {
    iconRes = IconRes;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order here must match the read order in AdvancedOptions(Parcel): title, iconRes,
    // kind.
    dest.writeString(getTitle());
    dest.writeInt(getIconRes());
    dest.writeInt(getKind());
  }

  public static final Creator<AdvancedOptions> CREATOR = new Creator<AdvancedOptions>()
  {
    @Override
    public AdvancedOptions createFromParcel(Parcel in)
    {
      return new AdvancedOptions(in);
    }

    @Override
    public AdvancedOptions[] newArray(int size)
    {
      return new AdvancedOptions[size];
    }
  };
}
