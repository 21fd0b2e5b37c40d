/*
 * Holds one task: a title, a progress value, an optional text note and media file paths, an
 * optional reminder, geofence and contact, and a category number. The title-only constructor
 * starts a task with id -1, progress PROGRESS_DEFAULT, category -1 and every optional part null,
 * and the has methods test those parts for null. TaskHelper's comparators order lists of these
 * tasks. The whole object, nested parts included, travels as a Parcelable.
 */
package il.cydetro.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

public final class Task2 implements Parcelable {
    public int id;
    public String title;
    public int progress;
    public String textNote;
    public String imageNotePath;
    public String videoNotePath;
    public String audioNotePath;
    public Recurrence reminder;
    public Geofence2 geofence;
    public ContactRef contact;
    public int category;

    public Task2(int id, String title, int progress, String textNote,
               String imageNotePath, String videoNotePath, String audioNotePath,
               Recurrence reminder, Geofence2 geofence, ContactRef contact,
               int category) {
        this.id = id;
        this.title = title;
        this.progress = progress;
        this.textNote = textNote;
        this.imageNotePath = imageNotePath;
        this.videoNotePath = videoNotePath;
        this.audioNotePath = audioNotePath;
        this.reminder = reminder;
        this.geofence = geofence;
        this.contact = contact;
        this.category = category;
    }

    public Task2(String title) {
        this.id = -1;
        this.title = title;
        this.progress = PROGRESS_DEFAULT;
        this.textNote = null;
        this.imageNotePath = null;
        this.videoNotePath = null;
        this.audioNotePath = null;
        this.reminder = null;
        this.geofence = null;
        this.contact = null;
        this.category = -1;
    }

    public final boolean hasReminder() {
        return reminder != null;
    }

    public final boolean hasGeofence() {
        return geofence != null;
    }

    public final boolean hasContact() {
        return contact != null;
    }

    /**
     * Complete means progress equals exactly the max_progress integer resource, so any other
     * value, higher or lower, counts as not complete.
     */
    final public boolean isComplete(Resources res) {
        return progress == res.getInteger(R.integer.max_progress);
    }

    /**
     * Starting progress for tasks made by the title-only constructor.
     */
    public final static int PROGRESS_DEFAULT = 20;
    /**
     * The repeat count that means forever, for Recurrence.count and Geofence2.limit alike: the top
     * of the times picker, which that picker labels "forever".
     */
    public final static int TIMES_FOREVER = 26;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Each nested Recurrence, Geofence2 and ContactRef is written with writeParcelable, which
        // also records a null part, so a task with no reminder reads back with reminder null. The
        // order must match the private constructor.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(progress);
        dest.writeString(textNote);
        dest.writeString(imageNotePath);
        dest.writeString(videoNotePath);
        dest.writeString(audioNotePath);
        dest.writeParcelable(reminder, 0);
        dest.writeParcelable(geofence, 0);
        dest.writeParcelable(contact, 0);
        dest.writeInt(category);
    }

    public static final Parcelable.Creator<Task2> CREATOR
            = new Parcelable.Creator<Task2>() {
        public Task2 createFromParcel(Parcel in) {
            return new Task2(in);
        }

        public Task2[] newArray(int size) {
            return new Task2[size];
        }
    };

    private Task2(Parcel in) {
        id = in.readInt();
        title = in.readString();
        progress = in.readInt();
        textNote = in.readString();
        imageNotePath = in.readString();
        videoNotePath = in.readString();
        audioNotePath = in.readString();
        // Each nested read uses its own class's loader so that the Parcel can rebuild that type.
        reminder = in.readParcelable(Recurrence.class.getClassLoader());
        geofence = in.readParcelable(Geofence2.class.getClassLoader());
        contact = in.readParcelable(ContactRef.class.getClassLoader());
        category = in.readInt();
    }
}
