package com.pelrelio.parent.adapters;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/** List item with a name, a code, a level and an enabled state; sortable by name and parcelable. */
public class Elementos implements Comparable<Elementos>, Parcelable
{
  /**
   * Only name, code and level go through the Parcel; the other columns are not written or read
   * there.
   */
  @Expose private String name;
  @Expose private Drawable icon;
  @Expose private int code;
  @Expose private int level;
  @Expose public int mode;
  @Expose public int index;
  @Expose public boolean enabled;
  @Expose public int flags;

  /**
   * New items start with mode 0, index -1 and flags 0, and are enabled unless a constructor takes
   * Enabled.
   */
  public Elementos(String Name, int Code, int Level)
  {
    super();
    setName(Name);
    setCode(Code);
    setLevel(Level);
    mode = 0;
    index = -1;
    enabled = true;
    flags = 0;
  }

  public Elementos(String Name, int Code, int Level, boolean Enabled)
  {
    super();
    setName(Name);
    setCode(Code);
    setLevel(Level);
    mode = 0;
    index = -1;
    enabled = Enabled;
    flags = 0;
  }

  public Elementos(String Name, int Code, int Level, int Mode)
  {
    super();
    setName(Name);
    setCode(Code);
    setLevel(Level);
    mode = Mode;
    index = -1;
    setEnabled(true);
    flags = 0;
  }

  public Elementos(String Name, int Code, int Level, int Mode, boolean Enabled)
  {
    super();
    setName(Name);
    setCode(Code);
    setLevel(Level);
    mode = Mode;
    index = -1;
    setEnabled(Enabled);
    flags = 0;
  }

  /**
   * Restores only name, code and level. Icon stays null, mode, index and flags are 0, and enabled
   * is false, unlike the public constructors.
   */
  protected Elementos(Parcel in)
  {
    super();
    name = in.readString();
    code = in.readInt();
    level = in.readInt();
  }

  /** Stores whether the entry is active. */
  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  /** Stores the numeric code of the item. */
  public void setCode(int code)
  {
    this.code = code;
  }

  /** Stores the user-visible text for the item. */
  public void setName(String name)
  {
    this.name = name;
  }

  /** Orders items by name, ignoring case. */
  @Override
  public int compareTo(Elementos arg0)
  {
    // Throws NullPointerException if either name is null.
    return getName().compareToIgnoreCase(arg0.getName());
  }

  @Override
  public int describeContents()
  {
    // 0 because no file descriptors are written.
    return 0;
  }

  public int getLevel()
  {
    return level;
  }

  /** Returns the drawable associated with the item. */
  public Drawable getIcon()
  {
    return icon;
  }

  /** Returns whether the entry is active. */
  public boolean isEnabled()
  {
    return this.enabled;
  }

  /** Returns the numeric code of the item. */
  public int getCode()
  {
    return this.code;
  }

  /** Returns the user-visible text for the item. */
  public String getName()
  {
    return this.name;
  }

  /** Stores the numeric level of the item. */
  public void setLevel(int level)
  {
    this.level = level;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // The write order here must match the read order in Elementos(Parcel): name, code, level.
    dest.writeString(getName());
    dest.writeInt(getCode());
    dest.writeInt(getLevel());
  }

  public static final Creator<Elementos> CREATOR = new Creator<Elementos>()
  {
    @Override
    public Elementos createFromParcel(Parcel in)
    {
      return new Elementos(in);
    }

    @Override
    public Elementos[] newArray(int size)
    {
      return new Elementos[size];
    }
  };
}
