/*
 * Holds one app entry for a child's device: label, package, version, a category, a priority, a
 * list of category ids and the modified and visible flags. Gson can include the fields marked
 * @Expose when exposure filtering is on, so locked and pending stay local; the Parcel form also
 * leaves those two out. Category ids are kept as an int array but exchanged as a comma string.
 * update, copyFrom and differsFrom compare or rebuild that string through getCategoriesString.
 * Items sort by name, ignoring case.
 */
package com.pelrelio.parent.apps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class AppItem implements Comparable<AppItem>, Parcelable {
    @Expose
    private String name;
    @Expose
    private String packageName;
    @Expose
    private int version;
    @Expose
    private int category;
    @Expose
    private int priority;
    @Expose
    private boolean modified;
    @Expose
    private boolean visible;
    @Expose
    private int[] categories;
    /**
     * Not exposed and not parceled, so it is false after a Parcel round trip or a clone.
     */
    private boolean locked;

    /**
     * Local flag that both constructors and clone set to false.
     */
    private boolean pending = false;

    /**
     * Categories go through setCategories, so later changes to the caller's array do not reach
     * this item.
     */
    public AppItem(String _name, String _package, int _category, int _priority, int _version, int[] _categories, boolean _modified, boolean _visible) {
        setName(_name);
        setPackageName(_package);
        setCategory(_category);
        setPriority(_priority);
        setVersion(_version);
        setCategories(_categories);
        setModified(_modified);
        setVisible(_visible);
        pending = false;
        locked = false;
    }

    // The category argument is stored by this constructor
    public AppItem(String label, String packageName, int category, int priority, String version, String categories, boolean modified, boolean visible) {
        setName(label);
        setPackageName(packageName);
        setCategory(category);
        setPriority(priority);
        // The version string must be a decimal integer; otherwise Integer.parseInt throws
        // NumberFormatException and no item is built.
        setVersion(Integer.parseInt(version));
        // categories is a comma list such as "3,7"; see parseCategories.
        parseCategories(categories);
        setModified(modified);
        setVisible(visible);
        pending = false;
        locked = false;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * A version of 0 counts as no version.
     */
    public boolean hasVersion() {
        return version != 0;
    }

    public int getCategory() {
        return category;
    }

    public boolean isPending() {
        return pending;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * First listed category id, or 0 when the list is empty; it is read from categories, not from
     * the single category field.
     */
    public int getPrimaryCategory() {
        return categories.length > 0 ? categories[0] : 0;
    }

    public int getVersion() {
        return version;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Stores a copy, not the caller's array; a null array throws.
     */
    public void setCategories(int[] categories) {
        this.categories = new int[categories.length];
        for (int i = 0; i < categories.length; i++) {
            this.categories[i] = categories[i];
        }

    }

    /**
     * Splits on commas, trims each piece and drops empty ones before parsing, so " 3, ,7" gives
     * {3, 7} and an empty string gives an empty array. A piece that is not an integer throws
     * NumberFormatException before setCategories runs, leaving the old categories in place.
     */
    public void parseCategories(String cats) {
        List<String> categoryList = new ArrayList<>();
        for (String category : cats.split(",")) {
            category = category.trim();
            if (!category.equals(""))
                categoryList.add(category);
        }
        int[] currentCategories = new int[categoryList.size()];
        for (int i = 0; i < currentCategories.length; i++) {
            currentCategories[i] = Integer.parseInt(categoryList.get(i));
        }
        setCategories(currentCategories);
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Takes name, package, category, priority and version from src, and rebuilds categories
     * through their string form so the arrays are not shared. modified, visible, locked and
     * pending keep this item's values.
     */
    public void copyFrom(AppItem src) {
        this.name = src.name;
        this.packageName = src.packageName;
        this.category = src.category;
        this.priority = src.priority;
        this.version = src.version;
        this.parseCategories(src.getCategoriesString());
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    /**
     * Reads fields in the order writeToParcel writes them; the array length comes first so
     * readIntArray gets an array of matching size.
     */
    protected AppItem(Parcel in) {
        name = in.readString();
        packageName = in.readString();
        category = in.readInt();
        priority = in.readInt();
        version = in.readInt();
        categories = new int[in.readInt()];
        in.readIntArray(categories);
        modified = in.readByte() != 0;
        visible = in.readByte() != 0;
        pending = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.getName());
        dest.writeString(this.getPackageName());
        dest.writeInt(this.getCategory());
        dest.writeInt(this.getPriority());
        dest.writeInt(this.getVersion());
        dest.writeInt(this.getCategories().length);
        dest.writeIntArray(this.getCategories());
        dest.writeByte((byte) (this.isModified() ? 1 : 0));
        dest.writeByte((byte) (this.isVisible() ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppItem> CREATOR = new Creator<AppItem>() {
        @Override
        public AppItem createFromParcel(Parcel in) {
            return new AppItem(in);
        }

        @Override
        public AppItem[] newArray(int size) {
            return new AppItem[size];
        }
    };

    /**
     * Applies new values from a listing and reports whether anything changed. The package compares
     * ignoring case, the name exactly, the version after parsing, and categories as raw text
     * against getCategoriesString. So "3, 7" against stored {3, 7}, which reads "3,7", counts as a
     * change even though parsing gives the same ids. category and priority are not touched, and
     * modified is only set here, never cleared.
     */
    public boolean update(String label, String packageName, String version, String categories, boolean visible) {
        boolean modified = false;
        if (!this.packageName.equalsIgnoreCase(packageName)) {
            this.packageName = packageName;
            modified = true;
        }
        if (!this.name.equals(label)) {
            name = label;
            modified = true;
        }

        int m_version = Integer.parseInt(version);
        if (m_version != this.version) {
            this.version = m_version;
            modified = true;
        }

        if (!categories.equals(this.getCategoriesString())) {
            parseCategories(categories);
            modified = true;
        }

        if (this.visible != visible) {
            this.visible = visible;
            modified = true;
        }

        if (modified)
            this.modified = true;
        return modified;
    }

    /**
     * Goes through the array constructor, so categories are copied and pending and locked start
     * false.
     */
    @Override
    public AppItem clone() {
        return new AppItem(name, packageName, category, priority, version, categories, modified, visible);
    }

    @Override
    public int compareTo(AppItem cmp) {
        return getName().compareToIgnoreCase(cmp.getName());
    }


    /**
     * Compares name, package and category text ignoring case, plus category, priority and version;
     * visible, modified, locked and pending play no part.
     */
    public boolean differsFrom(AppItem next) {
        String first = this.getCategoriesString();
        String second = next.getCategoriesString();
        return (!name.equalsIgnoreCase(next.name) ||
                !packageName.equalsIgnoreCase(next.packageName) ||
                category != next.category ||
                priority != next.priority ||
                version != next.version ||
                !first.equalsIgnoreCase(second)
        );
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Returns the internal array itself, so writes to it change this item.
     */
    public int[] getCategories() {
        return categories;
    }

    /**
     * Joins ids with commas and no spaces: {3, 7} gives "3,7" and an empty array gives the empty
     * string, both of which parseCategories reads back to the same array.
     */
    public String getCategoriesString() {
        String result = "";
        if (categories.length > 0) {
            result = result + categories[0];
            for (int i = 1; i < categories.length; i++)
                result += ("," + categories[i]);
        }
        return result;
    }
}
