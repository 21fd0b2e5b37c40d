package il.cydetro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * selected is final, so changing the selection means building a new instance with the full
 * constructor.
 */
public final class Category implements Parcelable, Serializable {
    public int id;
    public String name;
    public int count;
    public int position;
    public final boolean selected;

    public Category(int id, String name, int count,
                    int position, boolean selected) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.position = position;
        this.selected = selected;
    }

    /**
     * Categories made here start selected. The name-only constructor starts them unselected, with
     * count and position 0.
     */
    public Category(String name, int count, int position) {
        this.id = -1;
        this.name = name;
        this.count = count;
        this.position = position;
        this.selected = true;
    }

    public Category(String name) {
        this.id = -1;
        this.name = name;
        this.count = 0;
        this.position = 0;
        this.selected = false;
    }

    public Category(Category category) {
        this.id = category.id;
        this.name = category.name;
        this.count = category.count;
        this.position = category.position;
        this.selected = category.selected;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(count);
        dest.writeInt(position);
        // The boolean is stored as one byte, and the Parcel constructor treats any nonzero byte as
        // true.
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
        count = in.readInt();
        position = in.readInt();
        selected = in.readByte() != 0;
    }
}
