/*
 * Describes a place-based trigger for a task: a point and radius, whether it fires on entering
 * (0), leaving (1) or staying (2) for stayDuration minutes, and how many times it may fire.
 * completed counts firings so far. With hasLimit the bound is limit, and Task2.TIMES_FOREVER means
 * no bound; without hasLimit the bound is one firing. remainingCount, limitText and progressText
 * all derive from those fields, and triggerText and describe turn the trigger into localized text
 * through TaskHelper and AppUtils. The object travels between components as a Parcelable.
 */
package il.cydetro.model;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import il.cydetro.shared.AppUtils;

import java.util.Calendar;

public class Geofence2 implements Parcelable {
    public int id;
    public String label;
    public LatLng location;
    public int radius;
    public int trigger;
    public int stayDuration;
    /**
     * Final, so a geofence's repeatable setting is fixed when it is built.
     */
    public final boolean repeatable;
    public int completed;
    public boolean hasLimit;
    public int limit;

    /**
     * hasLimit is a boxed Boolean that is unboxed on assignment, so passing null throws
     * NullPointerException.
     */
    public Geofence2(int id, LatLng location, int radius, int trigger,
                     int stayDuration, boolean repeatable, int completed,
                     Boolean hasLimit, int limit, String label) {
        this.id = id;
        this.label = label;
        this.location = location;
        this.radius = radius;
        this.trigger = trigger;
        this.stayDuration = stayDuration;
        this.repeatable = repeatable;
        this.completed = completed;
        this.hasLimit = hasLimit;
        this.limit = limit;
    }

    public Geofence2(LatLng location, int radius, int trigger,
                     int stayDuration, boolean repeatable, int completed,
                     Boolean hasLimit, int limit, String label) {
        this.id = -1;
        this.label = label;
        this.location = location;
        this.radius = radius;
        this.trigger = trigger;
        this.stayDuration = stayDuration;
        this.repeatable = repeatable;
        this.completed = completed;
        this.hasLimit = hasLimit;
        this.limit = limit;
    }

    /**
     * Short form for a new geofence: radius 150, a 10-minute stay, nothing completed and no limit.
     * limit keeps Java's default 0, which the limit methods ignore while hasLimit is false.
     */
    public Geofence2(LatLng location, int trigger, boolean repeatable,
                     String label) {
        this.id = -1;
        this.label = label;
        this.location = location;
        this.radius = 150;
        this.trigger = trigger;
        this.stayDuration = 10;
        this.repeatable = repeatable;
        this.completed = 0;
        this.hasLimit = false;
    }

    public Geofence2(Geofence2 geofence) {
        this.id = geofence.id;
        this.label = geofence.label;
        // A fresh LatLng is built from the coordinates instead of sharing the source's reference,
        // and a null location stays null.
        if (geofence.location != null) {
            this.location = new LatLng(geofence.location.latitude,
                                       geofence.location.longitude);
        } else {
            this.location = null;
        }
        this.radius = geofence.radius;
        this.trigger = geofence.trigger;
        this.stayDuration = geofence.stayDuration;
        this.repeatable = geofence.repeatable;
        this.completed = geofence.completed;
        this.hasLimit = geofence.hasLimit;
        this.limit = geofence.limit;
    }

    /**
     * A limit equal to Task2.TIMES_FOREVER means no bound and is returned unchanged. Otherwise this
     * is limit - completed; for example, limit 5 with 2 completed gives 3. Without a limit it is 1
     * - completed, so 0 once fired. The result goes negative if completed passes the limit.
     */
    public final int remainingCount() {
        if (hasLimit) {
            if (limit == Task2.TIMES_FOREVER) {
                return Task2.TIMES_FOREVER;
            } else {
                return limit - completed;
            }
        } else {
            return 1 - completed;
        }
    }

    /**
     * With a numeric limit the text gives the total times followed by the remaining count in
     * parentheses; for example, limit 5 with 2 completed pairs the texts for 5 and 3.
     * TIMES_FOREVER gives the forever string alone. Without hasLimit only the remaining count 1 -
     * completed appears, in parentheses.
     */
    final public String limitText(Resources res) {
        String str;
        if (hasLimit) {
            if (limit == Task2.TIMES_FOREVER) {
                str = res.getString(R.string.forever);
            } else {
                str = String.format("%s (%s)",
                                    TaskHelper.getTimesText(res, limit),
                                    TaskHelper.getRemainingText(res, limit-completed));
            }
        } else {
            str = String.format("(%s)",
                                TaskHelper.getRemainingText(res, 1-completed));
        }
        return str;
    }

    /**
     * Formats the caller's progress value, not completed, against the bound, with a trailing space
     * so the result can serve as a prefix. Progress 3 with limit 5 gives "(3/5) ", TIMES_FOREVER
     * gives "(3/∞) ", and no limit gives "(3/1) ", with digits as AppUtils.formatNumber renders
     * them.
     */
    final public String progressText(Resources res, int progress) {
        String text;
        if (hasLimit) {
            if (limit != Task2.TIMES_FOREVER) {
                text = String.format("(%s/%s) ",
                                     AppUtils.formatNumber(res, progress),
                                     AppUtils.formatNumber(res, limit));
            } else {
                text = String.format("(%s/\u221E) ",
                                     AppUtils.formatNumber(res, progress));
            }
        } else {
            text = String.format("(%s/1) ",
                                 AppUtils.formatNumber(res, progress));
        }
        return text;
    }

    final public String triggerText(Resources res) {
        String triggerText = null;
        // Any trigger other than 0, 1 or 2 leaves the text null.
        switch (trigger) {
            case 0: // enter
                triggerText = res.getString(R.string.when_i_enter);
                break;
            case 1: // leave
                triggerText = res.getString(R.string.when_i_leave);
                break;
            case 2: // stay
                // The stay text fills the format with the duration and its minute unit, which is
                // singular only for a duration of 1 and plural for any other value, such as 10.
                triggerText = String.format(
                    res.getString(R.string.when_i_stay_format),
                    AppUtils.formatNumber(res, stayDuration),
                    TaskHelper.getUnitName(res, Calendar.MINUTE,
                                           stayDuration));
                break;
        }
        return triggerText;
    }

    final public String describe(Resources res) {
        String text = null;
        String placeString;
        // The place falls back from the label to the coordinates rounded to two decimals in the
        // resources' locale, so (10.126, 20.5) becomes "(10.13, 20.50)" with that locale's decimal
        // mark. When neither label nor location is set, the place is an empty string.
        if (label == null) {
            if (location != null) {
                placeString = String.format(
                                    AppUtils.getLocale(res.getConfiguration()),
                                    "(%.2f, %.2f)",
                                    location.latitude,
                                    location.longitude);
            } else {
                placeString = "";
            }
        } else {
            placeString = label;
        }

        // As in triggerText, an unknown trigger returns null.
        switch (trigger) {
            case 0: // enter
                text = String.format(res.getString(R.string.when_i_enter_name_format),
                                     placeString);
                break;
            case 1: // leave
                text = String.format(res.getString(R.string.when_i_leave_name_format),
                                     placeString);
                break;
            case 2: // stay
                text = String.format(res.getString(R.string.when_i_stay_name_format),
                                     placeString,
                                     AppUtils.formatNumber(res, stayDuration),
                                     TaskHelper.getUnitName(res, Calendar.MINUTE,
                                                            stayDuration));
                break;
        }
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in this exact order and read back in the same order by the private constructor;
        // id goes last here although it comes first in the constructors. The booleans travel as
        // int 1 or 0.
        dest.writeParcelable(location, flags);
        dest.writeInt(radius);
        dest.writeInt(trigger);
        dest.writeInt(stayDuration);
        dest.writeInt(repeatable ? 1 : 0);
        dest.writeInt(completed);
        dest.writeInt(hasLimit ? 1 : 0);
        dest.writeInt(limit);
        dest.writeString(label);
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<Geofence2> CREATOR =
            new Parcelable.Creator<Geofence2>() {
		public Geofence2 createFromParcel(Parcel in) {
            return new Geofence2(in);
		}

		public Geofence2[] newArray(int size) {
			return new Geofence2[size];
		}
	};

    private Geofence2(Parcel in) {
        location = in.readParcelable(LatLng.class.getClassLoader());
        radius = in.readInt();
        trigger = in.readInt();
        stayDuration = in.readInt();
        // Any nonzero int reads back as true.
        repeatable = in.readInt() == 0 ? false : true;
        completed = in.readInt();
        hasLimit = in.readInt() == 0 ? false : true;
        limit = in.readInt();
        label = in.readString();
        id = in.readInt();
    }
}
