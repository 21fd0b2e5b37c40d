/*
 * Static helpers used around tasks: a launch counter and a map type kept in default shared
 * preferences, localized text for counts and time units, sorting of Task2 lists, contact lookups
 * through the Contacts provider, and turning a RelativeTime into a Recurrence. The sort key stored
 * in preferences picks one of five comparators, and insertionIndex expects a list already sorted
 * by that same comparator. applyMapType and cycleMapType share the "parking_map_type" preference,
 * so a type chosen by cycling is restored on the next apply.
 */
package il.cydetro.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.google.android.gms.maps.GoogleMap;

import il.cydetro.shared.AppUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

public final class TaskHelper {
    public static boolean isSupported() {
        return false;
    }

    /**
     * Reads the counter that incrementLaunchCounter bumps, which is 0 before the first increment.
     * Both methods use the key "g", so their counts agree only when the caller passes the default
     * shared preferences to the increment.
     */
    public static int getLaunchCount(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt("g", 0);
    }

    public static void incrementLaunchCounter(SharedPreferences prefs) {
        int launchCount = prefs.getInt("g", 0);
        // The pre-increment writes the new value. apply saves asynchronously, so the change is
        // visible in memory at once but may reach disk later.
        prefs.edit().putInt("g", ++launchCount).apply();
    }

    /**
     * Appends ".fileprovider" to the running app's package name, so com.example.app gives
     * com.example.app.fileprovider.
     */
    public static String getFileProviderAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Midnight at the start of today in the default time zone, as epoch milliseconds.
     */
    public static long getTodayStartMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getTimesText(Resources res, int times) {
        return String.format(res.getString(R.string.times_format),
                             AppUtils.formatNumber(res, times));
    }

    /**
     * Only a count of exactly 1 takes the singular format. Zero and negative counts, which
     * Geofence2 can pass as 1 - completed, use the plural one.
     */
    public static String getRemainingText(Resources res, int count) {
        if (count == 1)
            return String.format(res.getString(R.string.remaining_format),
                                 AppUtils.formatNumber(res, count));
        else
            return String.format(res.getString(R.string.remainings_format),
                                 AppUtils.formatNumber(res, count));
    }

    /**
     * Maps a Calendar field constant to its localized unit name, choosing the singular only for
     * count 1 and lowercasing the result in the default locale; for example, Calendar.MINUTE with
     * 10 gives the lowercased minutes string. A field not listed, such as Calendar.DAY_OF_MONTH,
     * gives null.
     */
    public static String getUnitName(Resources res, int unit, int count) {
        int name;
        if (count == 1) {
            switch (unit) {
            case Calendar.SECOND:
                name = R.string.second;
                break;
            case Calendar.MINUTE:
                name = R.string.minute;
                break;
            case Calendar.HOUR_OF_DAY:
                name = R.string.hour;
                break;
            case Calendar.DAY_OF_YEAR:
                name = R.string.day;
                break;
            case Calendar.WEEK_OF_YEAR:
                name = R.string.week;
                break;
            case Calendar.MONTH:
                name = R.string.month;
                break;
            case Calendar.YEAR:
                name = R.string.year;
                break;
            default:
                name = -1;
            }
        } else {
            switch (unit) {
            case Calendar.SECOND:
                name = R.string.seconds;
                break;
            case Calendar.MINUTE:
                name = R.string.minutes;
                break;
            case Calendar.HOUR_OF_DAY:
                name = R.string.hours;
                break;
            case Calendar.DAY_OF_YEAR:
                name = R.string.days;
                break;
            case Calendar.WEEK_OF_YEAR:
                name = R.string.weeks;
                break;
            case Calendar.MONTH:
                name = R.string.months;
                break;
            case Calendar.YEAR:
                name = R.string.years;
                break;
            default:
                name = -1;
            }
        }
        if (name != -1)
            return res.getString(name).toLowerCase();
        else
            return null;
    }

    /**
     * Restores the map type saved under "parking_map_type". If nothing is saved, the map is null,
     * or the value matches none of the three resource strings, the map is left as it is.
     */
    public static void applyMapType(GoogleMap map, Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String mapType = prefs.getString("parking_map_type", null);
        if (mapType == null || map == null)
            return;
        if (mapType.equals(context.getString(R.string.normal_value)))
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        else if (mapType.equals(context.getString(R.string.satellite_value)))
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        else if (mapType.equals(context.getString(R.string.hybrid_value)))
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Steps from normal to satellite to hybrid and back to normal, saving each new choice with the
     * same resource value that applyMapType compares against. A map in any other type, such as
     * terrain, is left unchanged and nothing is saved.
     */
    public static void cycleMapType(GoogleMap map, Context context) {
        if (map == null)
            return;
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        // If normal view, switch to satellite view
        if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            prefs.edit().putString("parking_map_type",
                                   context.getString(R.string.satellite_value)).apply();
        }
        // If satellite view, switch to hybrid view
        else if (map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            prefs.edit().putString("parking_map_type",
                                   context.getString(R.string.hybrid_value)).apply();
        }
        // If hybrid view, switch to normal view
        else if (map.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            prefs.edit().putString("parking_map_type",
                                   context.getString(R.string.normal_value)).apply();
        }
    }

    /**
     * Orders tasks by ascending id, and the other comparators fall back on id when their own key
     * is equal.
     */
    private static final Comparator<Task2> creationOrder =
            new Comparator<Task2>() {
        @Override
        public int compare(Task2 task1, Task2 task2) {
            return task1.id - task2.id;
        }
    };

    /**
     * Tasks with a reminder come before tasks without one. Two reminders sort by the epoch time of
     * nextOccurrence(), earliest first, and equal times or two tasks without reminders fall back
     * to id. For example, a task due in an hour precedes one due tomorrow, which precedes any task
     * with no reminder.
     */
    private static Comparator<Task2> reminderOrder =
            new Comparator<Task2>() {
        @Override
        public int compare(Task2 task1, Task2 task2) {
            if (task1.hasReminder()) {
                if (task2.hasReminder()) {
                    long time1 = task1.reminder.nextOccurrence().getTime();
                    long time2 = task2.reminder.nextOccurrence().getTime();
                    if (time1 != time2)
                        return time1 < time2 ? -1 : 1;
                } else {
                    return -1;
                }
            } else if (task2.hasReminder()) {
                return 1;
            }
            return task1.id - task2.id;
        }
    };

    /**
     * Exactly equal titles fall back to id; otherwise the case-insensitive comparison decides, so
     * "apple" sorts before "Banana".
     */
    private static Comparator<Task2> titleOrder =
            new Comparator<Task2>() {
        @Override
        public int compare(Task2 task1, Task2 task2) {
            if (task1.title.equals(task2.title))
                return task1.id - task2.id;
            else
                return task1.title.compareToIgnoreCase(task2.title);
        }
    };

    /**
     * Lower progress comes first, so 20 sorts before 60, and equal progress is ordered by id.
     */
    private static Comparator<Task2> progressOrder =
            new Comparator<Task2>() {
        @Override
        public int compare(Task2 task1, Task2 task2) {
            if (task1.progress == task2.progress)
                return task1.id - task2.id;
            else
                return task1.progress - task2.progress;
        }
    };

    /**
     * Orders by the category number, so category -1, as set by the title-only constructor, comes
     * before category 0 and up. Equal categories go by id.
     */
    private static Comparator<Task2> categoryOrder =
            new Comparator<Task2>() {
        @Override
        public int compare(Task2 task1, Task2 task2) {
            if (task1.category == task2.category)
                return task1.id - task2.id;
            else
                return task1.category - task2.category;
        }
    };

    /**
     * Reads the sort key from default preferences, under the key named by the
     * preference_sort_tasks_key resource; an unset key yields creation order.
     */
    public static Comparator<Task2> getTaskComparator(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        String listOrder = prefs.getString(
                                context.getString(R.string.preference_sort_tasks_key),
                                null);
        return comparatorForKey(context, listOrder);
    }

    /**
     * Compares the key with the five value resources in turn, and null or any other string gives
     * creationOrder. The returned comparators are shared statics without fields, so one instance
     * can serve many sorts.
     */
    public static Comparator<Task2> comparatorForKey(Context context,
                                                     String listOrder) {
        Comparator<Task2> comparator;

        if (listOrder != null) {
            if (listOrder.equals(context.getString(R.string.creation_time_value)))
                comparator = creationOrder;
            else if (listOrder.equals(context.getString(R.string.time_reminder_value)))
                comparator = reminderOrder;
            else if (listOrder.equals(context.getString(R.string.title_value)))
                comparator = titleOrder;
            else if (listOrder.equals(context.getString(R.string.progress_value)))
                comparator = progressOrder;
            else if (listOrder.equals(context.getString(R.string.category_value)))
                comparator = categoryOrder;
            else
                comparator = creationOrder;
        } else {
            comparator = creationOrder;
        }

        return comparator;
    }

    // Binary search for the index at which task belongs in the sorted list
    public static int insertionIndex(List<Task2> list, Task2 task,
                                     Comparator<Task2> comparator) {
        // list must already be sorted by the same comparator. On a match this returns that index.
        // Otherwise low ends at the first element greater than task. Example: ids [2, 5, 9] with
        // task id 7 gives 2, and an empty list gives 0.
        int low = 0;
        int high = list.size() - 1;
        while (low <= high) {
            // The unsigned shift still gives the midpoint even if low + high overflows int.
            int index = (low + high) >>> 1;
            // task is the first argument to compare, so a positive result means task belongs after
            // the probed element and the search moves right.
            int cmp = comparator.compare(task, list.get(index));
            if (cmp > 0)
                low = index + 1;
            else if (cmp < 0)
                high = index - 1;
            else
                return index;
        }
        return low;
    }

    /**
     * Looks up phoneNumber among phone contacts. Returns the first match's display name or
     * null. contactRef is filled only when that match has an _ID; otherwise it is left as passed
     * in.
     */
    public static String lookupContactName(Context context,
                                           String phoneNumber,
                                           ContactRef contactRef) {
        String contactName = null;
        ContentResolver cr = context.getContentResolver();
        // The number is URI-encoded and appended to the phone lookup filter URI, which the
        // provider matches against stored numbers.
        Uri uri = Uri.withAppendedPath(
                     ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                     Uri.encode(phoneNumber));
        Cursor cursor = cr.query(
                uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.LOOKUP_KEY},
                null,
                null,
                null);
        // A null cursor returns null before contactRef is touched.
        if (cursor == null)
            return null;
        // When several contacts share the number, only the first matching row is used.
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(
                                     ContactsContract.PhoneLookup.DISPLAY_NAME));
            if (cursor.getString(cursor.getColumnIndex(
                                     ContactsContract.PhoneLookup._ID)) != null) {
                contactRef.contactId = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
                contactRef.lookupKey = cursor.getString(
                    cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
            }
        }
        if (!cursor.isClosed())
            cursor.close();
        return contactName;
    }

    /**
     * Builds the contact's lookup URI from contactId, parsed as a long, and lookupKey, then reads
     * the display name from the first row. Long.valueOf throws NumberFormatException if contactId
     * is not numeric. A null URI, a null cursor or an empty result gives null, and the cursor is
     * closed on each path that opened one.
     */
    public static String getContactDisplayName(Context context,
                                               ContactRef contactRef) {
        Uri uri = ContactsContract.Contacts.getLookupUri(
                      Long.valueOf(contactRef.contactId),
                      contactRef.lookupKey);
        if (uri == null)
            return null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                null,
                null,
                null);
        if (cursor != null && cursor.moveToFirst()) {
            String contactName = cursor.getString(
                cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            cursor.close();
            return contactName;
        }
        if (cursor != null)
            cursor.close();
        return null;
    }

    /**
     * Checks PHOTO_ID on the given uri, then reads the photo for contactId from the Contacts
     * table, so uri and contactId must name the same contact. A null uri, no row or a null
     * PHOTO_ID returns null without opening a stream.
     */
    public static Bitmap loadContactPhoto(Context context,
                                          Uri uri, String contactId) {
        if (uri == null)
            return null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(
                uri,
                new String[]{ContactsContract.Contacts.PHOTO_ID},
                null,
                null,
                null);
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null)
                cursor.close();
            return null;
        }
        // The cursor is closed before the stream opens, because only the hasPhoto flag is needed
        // afterwards.
        boolean hasPhoto = cursor.getString(
                               cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID)) != null;
        cursor.close();
        if (hasPhoto) {
            // Any exception while opening, decoding or closing the stream leaves the result null,
            // and decodeStream itself returns null for data it cannot decode.
            try {
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(
                                    context.getContentResolver(),
                                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                               Long.valueOf(contactId)));
                Bitmap photo = BitmapFactory.decodeStream(new BufferedInputStream(is));
                is.close();
                return photo;
            } catch (Exception e) {
                // Photo unavailable, fall through to no photo
            }
        }
        return null;
    }

    /**
     * Moves the current time forward by relTime.amount of the Calendar field relTime.unit. When
     * relTime has a time of day, it then sets hour and minute from minuteOfDay; for example, 570
     * gives 570/60 = 9 and 570%60 = 30, so 09:30 on the target day.
     */
    public static Recurrence buildReminderTime(RelativeTime relTime) {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(relTime.unit, relTime.amount);
        if (relTime.hasTime()) {
            calendar.set(Calendar.HOUR_OF_DAY, relTime.minuteOfDay/60);
            calendar.set(Calendar.MINUTE, relTime.minuteOfDay%60);
        }
        return new Recurrence(calendar.getTime());
    }
}
