/*
 * Holds one category, with an id, a name, background and text colour ints and a selected flag, and
 * carries it between components through Android's Parcel or Java serialization. Two of the
 * constructors set id to -1, and the copy constructor repeats every field of its source. Only
 * selected is final, so it is fixed at construction while the other public fields stay writable.
 */
package il.cydetro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public final class Category implements Parcelable, Serializable {
    public int id;
    public String name;
    public int backgroundColor;
    public int textColor;
    /**
     * Final, so a category's selection can only change by building a new instance, for example
     * through the full constructor.
     */
    public final boolean selected;

    public Category(int id, String name, int backgroundColor,
                    int textColor, boolean selected) {
        this.id = id;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.selected = selected;
    }

    /**
     * Categories made here start selected. The name-only constructor starts them unselected, with
     * both colours 0.
     */
    public Category(String name, int backgroundColor, int textColor) {
        this.id = -1;
        this.name = name;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.selected = true;
    }

    public Category(String name) {
        this.id = -1;
        this.name = name;
        this.backgroundColor = 0;
        this.textColor = 0;
        this.selected = false;
    }

    public Category(Category category) {
        this.id = category.id;
        this.name = category.name;
        this.backgroundColor = category.backgroundColor;
        this.textColor = category.textColor;
        this.selected = category.selected;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the private Parcel constructor below, and selected travels as a
     * single byte, 1 or 0.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(backgroundColor);
        dest.writeInt(textColor);
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    public static final Parcelable.Creator<Category> CREATOR =
            new Parcelable.Creator<Category>() {
		public Category createFromParcel(Parcel in) {
            return new Category(in);
		}

		public Category[] newArray(int size) {
			return new Category[size];
		}
	};

    private Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        backgroundColor = in.readInt();
        textColor = in.readInt();
        selected = in.readByte() != 0;
    }
}
