/*
 * Points at one address-book contact through its contact id and lookup key, plus a local row id
 * that the two-argument constructor sets to -1. TaskHelper.lookupContactName fills contactId and
 * lookupKey from a phone number lookup, and TaskHelper.getContactDisplayName reads them back to
 * fetch a name.
 */
package il.cydetro.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class ContactRef implements Parcelable, Serializable {
    public int rowId;
    public String contactId;
    public String lookupKey;

    public ContactRef(int rowId, String contactId, String lookupKey) {
        this.rowId = rowId;
        this.contactId = contactId;
        this.lookupKey = lookupKey;
    }

    public ContactRef(String contactId, String lookupKey) {
        this.rowId = -1;
        this.contactId = contactId;
        this.lookupKey = lookupKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The three values are written in the order the private constructor reads them, so
        // changing one side alone shifts every later field.
        dest.writeInt(rowId);
        dest.writeString(contactId);
        dest.writeString(lookupKey);
    }

    public static final Parcelable.Creator<ContactRef> CREATOR =
            new Parcelable.Creator<ContactRef>() {
		public ContactRef createFromParcel(Parcel in) {
            return new ContactRef(in);
		}

		public ContactRef[] newArray(int size) {
			return new ContactRef[size];
		}
	};

    private ContactRef(Parcel in) {
        rowId = in.readInt();
        contactId = in.readString();
        lookupKey = in.readString();
    }
}
