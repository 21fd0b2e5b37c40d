/*
 * Schedules, cancels and restores a task app's time alarms, location geofences, snoozes and a
 * periodic laziness check, and shows the notifications or popups they lead to, all through static
 * methods. Each scheduled alarm, snooze and shown notification is stored as a row in
 * AndroMinderDatabase. The row ids are also used as PendingIntent request codes, so the cancel and
 * restore paths can rebuild matching intents from the rows. Every show method writes the current
 * time under preference "k", and restoreAllReminders reads it back to find reminders missed since
 * then. initOnLaunch fills the shared DeviceConfig that getDeviceConfig returns; the class also
 * handles backups, content URI paths, widget refreshes and preference summaries.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.FirebaseApp;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.Serializable;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import il.cydetro.model.Stamp;
import il.cydetro.model.Category;
import il.cydetro.model.Geofence2;
import il.cydetro.model.ContactRef;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.TaskHelper;
import il.cydetro.model.Task2;
import il.cydetro.model.Recurrence;
import il.cydetro.shared.DeviceConfig;
import il.cydetro.shared.AppUtils;

/**
 * All members are static, so the fields below are shared by every caller in the process and keep
 * their values until the process ends.
 */
final class ReminderManager {
    /**
     * Read as a wait of 0 ms followed by alternating on and off spans of 300 ms each, which gives
     * four 300 ms pulses. The same array feeds the API 26 channel and every applySoundAndVibration
     * call.
     */
    private static final long[] vibrationPattern = {0, 300, 300, 300, 300, 300, 300, 300, 300};
    /**
     * A red light at alpha 200, shared by the notification channel and by applySoundAndVibration.
     */
    private static final int lightColor = Color.argb(200, 255, 0, 0);
    /**
     * Guards initOnLaunch so its setup runs once per process; it is only set to true at the end of
     * that method.
     */
    private static boolean appLaunched;
    /**
     * Lazily created by isPremium on its first call and then reused.
     */
    private static AtomicBoolean premium;
    /**
     * Lazily created by isTestBuild under the class lock and then reused.
     */
    private static AtomicBoolean testBuild;
    /**
     * A single mutable instance whose fields are overwritten by initOnLaunch and handed out
     * unchanged by getDeviceConfig.
     */
    private static final DeviceConfig deviceConfig = new DeviceConfig();

    /**
     * The flag is computed on the first call and cached, so later calls only read the
     * AtomicBoolean.
     */
    public static boolean isPremium() {
        if (premium == null) {
            // Both tests run on the fixed literal "regular", which neither starts with "premium"
            // nor contains "Premium", so the cached value is false.
            premium = new AtomicBoolean("regular".startsWith("premium") || "regular".contains("Premium"));
        }
        return premium.get();
    }

    /**
     * Fills in a default for each listed key only when the key is absent, so values the user
     * already chose survive. All edits are batched in one editor and written asynchronously by
     * apply at the end.
     */
    public static void setDefaultPreferences(final SharedPreferences pref, final Context context) {
        final SharedPreferences.Editor editor = pref.edit();
        String key;
        String value;
        // Unlike the other keys, "k" is always overwritten with the current time. Because
        // restoreAllReminders counts reminders from "k" onward, a call here starts that
        // missed-reminder window from now.
        editor.putLong("k", System.currentTimeMillis());

        // Each block below follows the same rule: read the key from resources, then write the
        // value only if the preference file does not hold that key yet.
        if (!pref.contains("f")) {
            editor.putBoolean("f", false);
        }

        key = context.getString(R.string.preference_language_key);
        value = context.getString(R.string.system_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_keyboard_popup_key);
        if (!pref.contains(key)) {
            editor.putBoolean(key, true);
        }

        key = context.getString(R.string.preference_show_welcome_screen_key);
        if (!pref.contains(key)) {
            editor.putBoolean(key, true);
        }

        key = context.getString(R.string.preference_sort_tasks_key);
        value = context.getString(R.string.creation_time_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_date_format_key);
        value = context.getString(R.string.system_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_time_format_key);
        value = context.getString(R.string.system_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_first_weekday_key);
        value = context.getString(R.string.system_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_show_notification_in_popup_key);
        if (!pref.contains(key)) {
            editor.putBoolean(key, false);
        }

        key = context.getString(R.string.preference_sound_mode_key);
        value = context.getString(R.string.system_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_vibration_mode_key);
        value = context.getString(R.string.system_value);
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_laziness_monitor_key);
        // Stored as a string because scheduleLazinessAlarm reads it with getString and parses it
        // with Integer.parseInt as a number of days.
        value = "5";
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        key = context.getString(R.string.preference_missed_calls_monitor_key);
        if (!pref.contains(key)) {
            editor.putBoolean(key, false);
        }

        key = context.getString(R.string.preference_backup_tasks_periodicity_key);
        // Also kept as a string, which autoBackup parses as the number of days a backup may age
        // before it is replaced.
        value = "5";
        if (!pref.contains(key)) {
            editor.putString(key, value);
        }

        // Apply edits
        editor.apply();
    }

    /**
     * Builds a Crashlytics kit whose core is explicitly not disabled, so crash reporting stays on,
     * and registers it with Fabric for this context.
     */
    public static void initCrashlytics(final Context context) {
        final Crashlytics crashlytics =
                new Crashlytics.Builder().core(
                        new CrashlyticsCore.Builder().disabled(false).build()
                ).build();

        // Initialize Fabric with the Crashlytics kit.
        Fabric.with(context, crashlytics);
    }

    /**
     * Runs the one-time startup work only while appLaunched is false: the notification channel,
     * Firebase and ads, the DeviceConfig fields, Crashlytics, and the default preferences.
     */
    public static void initOnLaunch(final Context context) {
        if (!appLaunched) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            // Set up notification channel for new devices (API 26+)
            if (Build.VERSION.SDK_INT >= 26) {
                // createNotificationChannels takes a list, so the single channel is wrapped in
                // one.
                final List<NotificationChannel> notifChannels = new LinkedList<>();
                final NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    // The id "NOTIF_CHANNEL_ID" must match the id that every
                    // NotificationCompat.Builder below uses on API 26 and later, or those
                    // notifications have no channel to post to.
                    final NotificationChannel notifChannel = new NotificationChannel(
                            "NOTIF_CHANNEL_ID",
                            context.getString(R.string.preference_notifications_title),
                            NotificationManager.IMPORTANCE_HIGH);
                    notifChannel.setDescription(context.getString(R.string.preference_notifications_title));
                    notifChannel.enableLights(true);
                    notifChannel.setLightColor(lightColor);
                    notifChannel.enableVibration(true);
                    notifChannel.setVibrationPattern(vibrationPattern);
                    notifChannels.add(notifChannel);
                    notificationManager.createNotificationChannels(notifChannels);
                }
            }

            // Initialize Firebase and the Google Mobile Ads Plugin
            FirebaseApp.initializeApp(context);
            // The application context is passed so that the ads SDK does not hold on to an
            // activity.
            MobileAds.initialize(context.getApplicationContext(), context.getString(R.string.admob_app_id));

            // Other config steps: screens narrower than 320dp get the small scale
            final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            // This converts the screen width to dp. For example, 720 px at an xdpi of 320 gives
            // 720 * 160 / 320 = 360 dp, so scaleIndex is 0; 480 px at 320 xdpi gives 240 dp, which
            // is under 320, so scaleIndex is 1.
            if (displayMetrics.widthPixels * 160 / displayMetrics.xdpi < 320.0F) {
                deviceConfig.scaleIndex = 1;
            } else {
                deviceConfig.scaleIndex = 0;
            }
            // The three flags pick the build type and ads level. A premium result or a debuggable
            // test build gives 0/0, any other debuggable build gives 1/1, and a non-debuggable,
            // non-premium build gives 2/3.
            final boolean premiumVersion = isPremium();
            final boolean debuggable = AppUtils.isDebuggable(context.getApplicationInfo());
            final boolean testVersion = isTestBuild();
            if (premiumVersion) {
                deviceConfig.buildType = 0;
                deviceConfig.adsLevel = 0;
            } else if (debuggable) {
                if (testVersion) {
                    deviceConfig.buildType = 0;
                    deviceConfig.adsLevel = 0;
                } else {
                    deviceConfig.buildType = 1;
                    deviceConfig.adsLevel = 1;
                }
            } else {
                deviceConfig.buildType = 2;
                deviceConfig.adsLevel = 3;
            }

            // init analytics
            initCrashlytics(context);

            // set default pref values
            if (!pref.getBoolean("af", false)) {
                setDefaultPreferences(pref, context);
                // The "af" flag is set right after the defaults are written, so on later launches
                // setDefaultPreferences is skipped and "k" is not reset to the launch time.
                pref.edit().putBoolean("af", true).apply();
            }

            // The guard is set last, so if any step above throws, the next call repeats the whole
            // setup.
            appLaunched = true;
        }
    }

    /**
     * Reads a boolean resource, so the answer depends on which resource qualifiers match the
     * current device configuration.
     */
    public static boolean isTablet(final Resources res) {
        return res.getBoolean(R.bool.isTablet);
    }

    /**
     * It is synchronized so that concurrent first calls run the class lookup only once and share
     * one cached result.
     */
    public static synchronized boolean isTestBuild() {
        if (testBuild == null) {
            boolean trueTestBuild = false;
            try {
                // A test build is detected only by whether this class can be loaded; the class is
                // never used beyond the lookup.
                Class.forName("il.cydetro.androminder.MyTestUtils");
                trueTestBuild = true;
            } catch (final ClassNotFoundException ignored) {
            }
            testBuild = new AtomicBoolean(trueTestBuild);
        }

        return testBuild.get();
    }

    /**
     * Returns false if prepare or start throws. In that case the recorder is left configured but
     * not started, and the caller still owns it and must release it.
     */
    public static boolean startRecording(final MediaRecorder recorder, final String outputPath,
                                         final MediaRecorder.OnInfoListener infoListener) {
        // MediaRecorder needs this order: the audio source before the output format, and the
        // format before the output file and the encoder. Reordering these setters throws
        // IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(outputPath);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        // Recording stops after 60,000 ms, one minute; infoListener is called when that limit is
        // reached.
        recorder.setMaxDuration(1000 * 60);
        recorder.setOnInfoListener(infoListener);

        try {
            recorder.prepare();
            recorder.start();
            return true;
        } catch (final Exception e) {
            // The exception is only logged, and the caller sees nothing but the false result.
            Crashlytics.logException(e);
            return false;
        }
    }

    /**
     * A null recorder is ignored. Errors from stop are only logged, and the recorder is released
     * even when stop throws.
     */
    public static void stopRecording(final MediaRecorder recorder) {
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (final Exception e) {
                Crashlytics.logException(e);
            } finally {
                recorder.release();
            }
        }
    }

    /**
     * Inserts the given item into the given sorted list at a position such that the list
     * remains sorted by the time until now, assuming it was sorted before the insertion.
     *
     * @param list   The list the item should be added into
     * @param offset The item to add
     */
    public static void insertSortedByTime(final List<RelativeTime> list,
                                          final RelativeTime offset) {
        // The time is taken once, so every offsetFrom call in the loop measures against the same
        // instant and the comparisons stay consistent.
        final long now = System.currentTimeMillis();

        // add the new item before the first item in the list
        // with a larger time until now (the one that comes after the item being added)
        boolean inserted = false;
        for (int i = 0; i < list.size(); i++) {
            // The comparison is strict, so an item equal to an existing one goes after it. For
            // example, with offsets of 5, 10 and 20 minutes, a new 10-minute item is inserted at
            // index 2, after the existing 10.
            if (list.get(i).offsetFrom(now) > offset.offsetFrom(now)) {
                list.add(i, offset);
                inserted = true;
                break;
            }
        }

        // if not inserted, add the new item at the end of the list
        if (!inserted) {
            // This handles an empty list, and a new item that is not earlier than every existing
            // one.
            list.add(offset);
        }
    }

    /**
     * Cancels alarms, geofence snoozes and notifications while the task object still holds its
     * reminder data, then deletes the task row and refreshes the laziness alarm and widgets.
     */
    public static void deleteTask(final Context context, final Task2 task, final AndroMinderDatabase db,
                                  final GeofencingClient geofencingClient) {
        // Passing true removes the alarm rows of type 0 and 1 and, in the next call, of type 2, so
        // no stale rows are left for restoreAllReminders to reschedule.
        ReminderManager.cancelTimeReminder(context, db, task, true, false);
        ReminderManager.cancelGeofence(context, db, task, geofencingClient, true, null);
        ReminderManager.cancelTaskNotifications(context, db, task);

        // update the db
        final int rowId = task.id;
        final SQLiteDatabase dbObj = db.getWritableDatabase();
        // The task row is matched by its integer id, passed as a string argument.
        dbObj.delete("table_tasks",
                "id = ?",
                new String[]{String.valueOf(rowId)});
        // Called after the delete so that the count of open tasks and the widget contents reflect
        // the removal.
        db.updateLazinessAlarmAndWidgets();
    }

    /**
     * Cancels the system alarms and geofences of every task but passes false, so the alarm rows
     * stay in the database; restoreBackup relies on this before it overwrites the database file.
     */
    public static void cancelAllReminders(final Context context, final AndroMinderDatabase db,
                                      final GeofencingClient geofencingClient) {
        for (final Task2 task : db.searchTasks(null, null)) {
            ReminderManager.cancelTimeReminder(context, db, task, false, false);
            ReminderManager.cancelGeofence(context, db, task, geofencingClient, false, null);
        }
    }

    /**
     * When onlyCompleted is false, every task is cancelled and the whole task table is cleared.
     * When it is true, only tasks whose isComplete check passes are cancelled, and only rows whose
     * status equals max_progress are deleted.
     */
    public static void purgeTasks(final Context context, final AndroMinderDatabase db,
                                  final GeofencingClient geofencingClient, final boolean onlyCompleted) {
        for (final Task2 task : db.searchTasks(null, null)) {
            // The cancel steps run per task before any row is removed, because the delete below
            // works on the whole table at once.
            if (!onlyCompleted || task.isComplete(context.getResources())) {
                ReminderManager.cancelTimeReminder(context, db, task, true, false);
                ReminderManager.cancelGeofence(context, db, task, geofencingClient, true, null);
                ReminderManager.cancelTaskNotifications(context, db, task);
            }
        }

        // update the db
        if (onlyCompleted) {
            final SQLiteDatabase dbObj = db.getWritableDatabase();
            // A completed task is one whose status column equals the max_progress integer
            // resource, the same value that scheduleLazinessAlarm uses to exclude finished tasks.
            dbObj.delete("table_tasks",
                    "status = ?",
                    new String[]{String.valueOf(db.context.getResources().getInteger(R.integer.max_progress))});
            db.updateLazinessAlarmAndWidgets();
        } else {
            db.clearTable("table_tasks");
            db.updateLazinessAlarmAndWidgets();
        }
    }

    /**
     * Builds a sample task with a time reminder, a location reminder, progress 60 and a category.
     * Only the category is written to the database; the task is returned without being stored.
     */
    public static Task2 createExampleTask(final Context context, final AndroMinderDatabase db) {
        Task2 task;

        task = new Task2(context.getString(R.string.example));
        final Category category = new Category(
                context.getResources().getString(R.string.work),
                Color.rgb(0, 0, 130), Color.rgb(255, 255, 255));

        // Example Time Reminder
        task.reminder =
                TaskHelper.buildReminderTime(new RelativeTime(11, 2));

        // Example Location Reminder
        task.geofence =
                new Geofence2(new LatLng(30.0, 30.0), 0, false, context.getString(R.string.office));

        // Example Estimated Time
        task.progress = 60;

        // Example label
        db.insertCategory(category);
        // category.id is read after insertCategory, so the task links to whatever id that insert
        // assigned.
        task.category = category.id;

        return task;
    }

    /**
     * Rebuilds the same broadcast PendingIntent that scheduleLazinessAlarm registers (same
     * receiver, action and request code 0), cancels that token, and removes it from AlarmManager.
     */
    static void cancelLazinessAlarm(final Context context) {
        final AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final Intent i = new Intent(context, MyBroadcastReceiver.class);
        i.setAction(context.getPackageName() + ".laziness_triggered");
        // Matching ignores extras, and this intent carries none, so the component, action and
        // request code 0 are enough to find the existing one.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        pi.cancel();
        if (am != null) {
            am.cancel(pi);
        }
    }

    /**
     * Makes the laziness alarm exist only while the setting is not "never" and at least one task
     * is unfinished. An alarm that is already registered is left unchanged, so a new period takes
     * effect only after the alarm has been cancelled.
     */
    public static void scheduleLazinessAlarm(final Context context, final AndroMinderDatabase db) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        final String periodicity = pref.getString(context.getString(R.string.preference_laziness_monitor_key), "5");

        final Intent i = new Intent(context, MyBroadcastReceiver.class);
        i.setAction(context.getPackageName() + ".laziness_triggered");
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // means the alarm is currently registered.
        final PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);
        final boolean isAlarmScheduled = pi != null;

        // With the setting at "never", the only action is to cancel an existing alarm.
        if (context.getString(R.string.never_value).equals(periodicity)) {
            if (isAlarmScheduled) {
                cancelLazinessAlarm(context);
            }
        } else {
            // Check if there are any open tasks
            boolean hasTasks;
            // Select All Query
            final String selectQuery = "SELECT * from table_tasks WHERE status!=" +
                    db.context.getResources().getInteger(R.integer.max_progress);

            // The query selects unfinished tasks, those whose status differs from max_progress,
            // and only the row count is used.
            final SQLiteDatabase dbObj = db.getReadableDatabase();
            final Cursor cursor = dbObj.rawQuery(selectQuery, null);

            if (cursor != null) {
                cursor.moveToFirst();
                // A result with zero rows means every task is complete, which leads to the cancel
                // branch below.
                hasTasks = cursor.getCount() > 0;
                cursor.close();
            } else {
                hasTasks = false;
            }

            if (hasTasks) {
                if (!isAlarmScheduled) {
                    final AlarmManager am =
                            (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                    // Set the alarm to start the next day at the time of check
                    final int checkTime = pref.getInt("ac", 10 * 60);
                    // The check time is stored in minutes after midnight. The default of 600 gives
                    // hour 600 / 60 = 10 and minute 600 % 60 = 0, that is 10:00.
                    final int hour = checkTime / 60;
                    final int minute = checkTime % 60;
                    final Calendar calendar = Calendar.getInstance();
                    // The first run is tomorrow at the check time. Seconds and milliseconds keep
                    // their current values, because only the hour and minute are set.
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.set(Calendar.HOUR_OF_DAY, hour);
                    calendar.set(Calendar.MINUTE, minute);

                    // Every x days
                    final String periodStr = pref.getString(context.getString(R.string.preference_laziness_monitor_key), "5");
                    int period;
                    try {
                        // The setting was already known not to be "never"; a value that is not a
                        // number falls back to 5 days, and the bad string is logged.
                        period = Integer.parseInt(periodStr);
                    } catch (final NumberFormatException e) {
                        period = 5;
                        Crashlytics.log(periodStr);
                        Crashlytics.logException(e);
                    }

                    final Intent alarmIntent = new Intent(context, MyBroadcastReceiver.class);
                    alarmIntent.setAction(context.getPackageName() + ".laziness_triggered");
                    // FLAG_UPDATE_CURRENT with request code 0 creates the PendingIntent that the
                    // next FLAG_NO_CREATE probe will find.
                    final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    if (am != null) {
                        // Repeats every period days. For example, "5" gives 5 * 86,400,000 =
                        // 432,000,000 ms between alarms, and RTC_WAKEUP wakes the device for each
                        // one.
                        am.setRepeating(AlarmManager.RTC_WAKEUP,
                                calendar.getTimeInMillis(),
                                TimeUnit.DAYS.toMillis(period),
                                alarmPendingIntent);
                    }
                }
            } else {
                if (isAlarmScheduled) {
                    cancelLazinessAlarm(context);
                }
            }
        }
    }

    // Reschedules all reminders and snoozes, optionally showing the ones missed since the last reminder
    public static void restoreAllReminders(final Context context, final AndroMinderDatabase db,
                                           final GeofencingClient geofencingClient,
                                           final boolean showNotifications) {
        // Time alarms are rescheduled from each task's reminder. Stored snoozes are either
        // rescheduled, if they are still in the future, or shown as missed. With showNotifications
        // set, time reminders that fell between the stored "k" time and now are shown once, with
        // their count.
        final long now = System.currentTimeMillis();

        // get all tasks
        final List<Task2> tasks = db.searchTasks(null, null);
        // The default of 0 applies when "k" was never written, which makes the missed window start
        // at the epoch.
        final long lastReminderTime =
                PreferenceManager.getDefaultSharedPreferences(context).
                        getLong("k", 0);

        // clear the stored Time Reminder alarms, they are rescheduled below
        db.deleteAlarmsByType(0);
        // The type-0 rows were deleted just before this loop, so scheduleTimeReminder below
        // inserts fresh rows with new ids, and those ids become the new request codes.
        for (final Task2 task : tasks) {
            if (showNotifications && task.hasReminder()) {
                // check if should show notification about passed reminders
                final Recurrence timeReminder = task.reminder;

                // -1 means no occurrence fell inside the window; only a positive count shows a
                // notification.
                int timesTriggered = -1;
                // If "k" is later than now, for example after the clock moved back, the window is
                // empty and nothing is counted.
                if (lastReminderTime <= now) {
                    if (timeReminder.isRepeating()) {
                        final Calendar calendar = Calendar.getInstance();
                        final int field = Recurrence.unitToCalendarField(timeReminder.unit);
                        calendar.setTime(timeReminder.start);

                        int numRepetitions = timeReminder.count;
                        // A stored count of Task2.TIMES_FOREVER is walked as 512 steps;
                        // occurrences after the last step are not counted.
                        if (numRepetitions == Task2.TIMES_FOREVER) {
                            numRepetitions = 512;
                        }

                        // Walks the occurrences from start. For example, with start 9:00, an
                        // hourly interval, count 5, "k" at 10:30 and now 12:15, the steps are 9,
                        // 10, 11, 12 and 13, and only 11 and 12 fall in the window, so
                        // timesTriggered is 2.
                        for (int i = 0; i < numRepetitions; i++) {
                            if (lastReminderTime <= calendar.getTime().getTime() && calendar.getTime().getTime() <= now) {
                                if (timesTriggered == -1) {
                                    timesTriggered = 1;
                                } else {
                                    timesTriggered++;
                                }
                            }
                            // Adding the interval to the Calendar field that the unit maps to
                            // keeps calendar rules, such as month lengths, that a fixed
                            // millisecond step would miss.
                            calendar.add(field, timeReminder.interval);
                        }
                    } else {
                        // A reminder that does not repeat counts once, and only if its start lies
                        // inside the window; both ends of the window are inclusive.
                        if (lastReminderTime <= timeReminder.start.getTime() &&
                                timeReminder.start.getTime() <= now) {
                            // a single repetition
                            timesTriggered = 1;
                        }
                    }
                }

                // show notification
                if (timesTriggered > 0) {
                    // A new notification row of type 0 is created first, so that its id can act as
                    // both the notification id and the request code of its actions.
                    final int notifId = db.insertNotificationId(task.id, 0);
                    showReminderNotification(task, context, notifId,
                            R.drawable.notif_icon_time_white, timesTriggered,
                            true, false);
                }
            }
            // Called for every task. Tasks without a reminder or geofence, without an id, or with
            // no occurrences left are filtered out inside these methods.
            scheduleTimeReminder(context, db, task, false);
            addGeofence(context, task, geofencingClient, null);
        }

        // Both values are read again because showReminderNotification above writes the current
        // time under "k". After any missed-reminder notification, only snoozes later than that
        // moment count as new.
        final long nowAfterTasks = System.currentTimeMillis();
        final long lastReminderTimeAfterTasks =
                PreferenceManager.getDefaultSharedPreferences(context).
                        getLong("k", 0);

        // update Time Reminder snoozes
        final List<Stamp> timeReminderSnoozes = db.getAlarmsByType(1);
        // Old snooze rows are deleted after being read, and scheduleSnooze inserts new rows for
        // the ones it keeps, so each surviving snooze gets a new id.
        db.deleteAlarmsByType(1);
        Task2 snoozedTask;

        for (final Stamp snooze : timeReminderSnoozes) {
            // plan Time Reminder snoozes that happen in the future
            if (snooze.timeMillis < 0) {
                // Time snoozes with a negative time are dropped: their rows were deleted above and
                // they are neither shown nor rescheduled.
                continue;
            }

            snoozedTask = db.getTaskById(snooze.taskId);

            if (snoozedTask != null) {
                // Past snoozes are never rescheduled. They are shown only when showNotifications
                // is set and their time is strictly after lastReminderTimeAfterTasks.
                if (snooze.timeMillis < nowAfterTasks) {
                    // check if this snooze was generated between the last app start and now
                    if (showNotifications && snooze.timeMillis > lastReminderTimeAfterTasks) {
                        showReminderNotification(snoozedTask, context, db.insertNotificationId(snooze.taskId, 0),
                                R.drawable.notif_icon_time_white,
                                snooze.extra, true, true);
                    }
                    continue;
                }
                // The count stored in the snooze's extra field is passed on, so the snooze shows
                // the same trigger count it was created with.
                scheduleSnooze(context, db, snoozedTask.id, snooze.timeMillis, true, snooze.extra, false);
            }
        }

        // update Location Reminder snoozes
        final List<Stamp> locationReminderSnoozes = db.getAlarmsByType(2);
        // Location snoozes go through the same read, delete and reschedule cycle as the time
        // snoozes above, but with type 2 and without the negative-time check.
        db.deleteAlarmsByType(2);

        // A snooze whose task no longer exists is neither shown nor rescheduled; since its row was
        // already deleted, it is gone for good.
        for (final Stamp snooze : locationReminderSnoozes) {
            snoozedTask = db.getTaskById(snooze.taskId);
            if (snoozedTask != null) {
                if (snooze.timeMillis < nowAfterTasks) {
                    // check if this snooze was generated between the last app start and now
                    if (showNotifications && snooze.timeMillis > lastReminderTimeAfterTasks) {
                        showReminderNotification(snoozedTask, context, db.insertNotificationId(snooze.taskId, 1),
                                R.drawable.notif_icon_location_white,
                                snooze.extra, false, true);
                    }
                    continue;
                }
                scheduleSnooze(context, db, snoozedTask.id, snooze.timeMillis, false, snooze.extra, false);
            }
        }

        // Runs last so that the open-task check sees the database as it is after all the steps
        // above.
        scheduleLazinessAlarm(context, db);
    }

    // Geofence Stuffs
    private static String geofenceId(final int taskId) {
        // Builds the request id of the single geofence registered for a task, so each task has its
        // own id.
        return "GeoFenceForTask" + taskId;
    }

    private static GeofencingRequest buildGeofencingRequest(final List<Geofence> geofenceListToActivate) {
        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // With both initial triggers set, a device that is already inside the region when the
        // geofence is added gets an enter alert at once, and a dwell alert after the loitering
        // delay.
        builder.setInitialTrigger(
                GeofencingRequest.INITIAL_TRIGGER_DWELL |
                        GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(geofenceListToActivate);
        return builder.build();
    }

    /**
     * Registers one geofence per task, and only when the task has an id, has a geofence with
     * repetitions left, and the app holds fine location permission; if any of these fails, the
     * method returns without doing anything.
     */
    public static void addGeofence(final Context context, final Task2 task,
                                   final GeofencingClient geofencingClient, final OnSuccessListener<Void> listener) {
        if (task.id == -1 || !task.hasGeofence()) {
            return;
        }

        // When no repetitions are left, nothing is registered; cancelGeofence is the way to remove
        // an earlier registration.
        final int numRepetitionsLeft = task.geofence.remainingCount();
        if (numRepetitionsLeft > 0) {
            // Without ACCESS_FINE_LOCATION nothing is registered and nothing is reported to the
            // caller, and the listener is not called.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // Build a single geofence for the task because we need the task ID on enter
                final List<Geofence> geofenceListToActivate = new LinkedList<>();

                // Create the service for geofence alerts
                final Intent i = new Intent(context, GeofenceIntentService.class);
                i.putExtra("TASK_ID", task.id);
                // The task id is the request code, so each task gets its own PendingIntent, and
                // cancelGeofence can rebuild the same one from the id alone.
                final PendingIntent pi = PendingIntent.getService(context, task.id, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                final int transitionType;
                // Trigger 1 maps to exit, 2 to dwell, and any other value to enter. stayDuration
                // is given in minutes and becomes the loitering delay; for example, 5 gives
                // 300,000 ms, which only matters for a dwell transition.
                switch (task.geofence.trigger) {
                    case 1:
                        transitionType = Geofence.GEOFENCE_TRANSITION_EXIT;
                        break;
                    case 2:
                        transitionType = Geofence.GEOFENCE_TRANSITION_DWELL;
                        break;
                    default:
                        transitionType = Geofence.GEOFENCE_TRANSITION_ENTER;
                        break;
                }

                // Create a geofence for the task's Location Reminder
                geofenceListToActivate.add(new Geofence.Builder()
                                .setRequestId(geofenceId(task.id))
                                .setCircularRegion(task.geofence.location.latitude,
                                        task.geofence.location.longitude, task.geofence.radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setLoiteringDelay((int) TimeUnit.MINUTES.toMillis(task.geofence.stayDuration))
                                .setTransitionTypes(transitionType)
                                .build()
                );

                // Note the Service that matches the PendingIntent is called with the same extra
                // because the above PendingIntent is created with PendingIntent.FLAG_UPDATE_CURRENT!
                if (listener != null) {
                    // The listener is attached only to the add task's success callback; failures
                    // are not reported to the caller.
                    geofencingClient.addGeofences(buildGeofencingRequest(geofenceListToActivate), pi)
                            .addOnSuccessListener(listener);
                } else {
                    geofencingClient.addGeofences(buildGeofencingRequest(geofenceListToActivate), pi);
                }
            }
        }
    }

    /**
     * Removes the task's geofence by rebuilding its PendingIntent and cancels every type-2 snooze
     * alarm recorded for the task. The snooze rows are deleted only when deleteAlarmsFromDb is
     * true.
     */
    public static void cancelGeofence(final Context context, final AndroMinderDatabase db, final Task2 task,
                                      final GeofencingClient geofencingClient, final boolean deleteAlarmsFromDb,
                                      final OnSuccessListener<Void> listener) {
        if (task.id == -1 || !task.hasGeofence()) {
            return;
        }

        // Create the service for geofence alerts
        final Intent i = new Intent(context, GeofenceIntentService.class);
        i.putExtra("TASK_ID", task.id);
        // Same service, same request code and same intent filter as in addGeofence, so this finds
        // the PendingIntent that the geofence was registered with.
        final PendingIntent pi = PendingIntent.getService(context, task.id, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        pi.cancel();

        if (listener != null) {
            geofencingClient.removeGeofences(pi).addOnSuccessListener(listener);
        } else {
            geofencingClient.removeGeofences(pi);
        }

        // cancel the snooze
        final AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The rows must be read before any deletion below, because their ids are the request codes
        // needed to find each snooze alarm.
        final List<Stamp> locationReminderSnoozes = db.getAlarmsByTaskAndType(task.id, 2);
        final Intent snoozeIntent = new Intent(context, MyBroadcastReceiver.class);
        snoozeIntent.setAction(context.getPackageName() + ".snooze_triggered");
        for (final Stamp snooze : locationReminderSnoozes) {
            // cancel an existing alarm
            final PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, snooze.id, snoozeIntent, 0);
            snoozePendingIntent.cancel();
            if (am != null) {
                am.cancel(snoozePendingIntent);
            }
        }

        // With false, the rows stay in the database; cancelAllReminders uses this so the rows are
        // still there after the system alarms are gone.
        if (deleteAlarmsFromDb) {
            db.deleteAlarmsByTaskAndType(task.id, 2);
        }
    }

    /**
     * Returns true once an alarm row has been inserted and the next occurrence scheduled, and
     * false when the task has no id, has no reminder, or has no occurrences left.
     */
    public static boolean scheduleTimeReminder(final Context context, final AndroMinderDatabase db,
                                               final Task2 task, final boolean showMessage) {
        if (task.id == -1 || !task.hasReminder()) {
            return false;
        }

        // Schedule new alarm
        final int numRepetitionsLeft = task.reminder.countRemaining();
        // A count of zero means the reminder is used up; no row is inserted and the method returns
        // false.
        if (numRepetitionsLeft > 0) {
            final AlarmManager am =
                    (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // Only the next occurrence is scheduled. Later occurrences depend on this method being
            // called again, either by restoreAllReminders or by code outside this class.
            final long timeInMillis = task.reminder.nextOccurrence().getTime();

            // The trigger number the alarm will carry. For example, with 3 occurrences already
            // passed, this alarm is the 4th.
            final int numTimesTriggered = task.reminder.countPassed() + 1;
            // The row is inserted before the intent is built, because its id is needed both as an
            // extra and as the request code.
            final int alarmId = db.insertAlarmId(task.id, 0, timeInMillis, numTimesTriggered);

            final Intent i = new Intent(context, MyBroadcastReceiver.class);
            i.putExtra("TASK_ID", task.id);
            i.putExtra("ALARM_ID", alarmId);
            i.setAction(context.getPackageName() + ".time_reminder_triggered");
            // The request code is the unique alarm row id, so alarms for different tasks, or
            // different rows of the same task, do not replace each other.
            final PendingIntent pi = PendingIntent.getBroadcast(context, alarmId, i, PendingIntent.FLAG_UPDATE_CURRENT);
            if (am != null) {
                // On API 23 and later, setAndAllowWhileIdle lets the alarm fire in Doze; set is
                // used on older releases.
                if (Build.VERSION.SDK_INT >= 23) {
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
                } else {
                    am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
                }
            }

            // The toast text adds the lower-cased relative description of the reminder to the
            // "activated" message.
            if (showMessage) {
                AppUtils.showToast(context.getApplicationContext(),
                        context.getString(R.string.time_reminder_activated) +
                                " " + task.reminder.formatRelativePrecise(context.getResources()).toLowerCase());
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Cancels all type-0 alarms and type-1 snoozes recorded for the task. It returns false without
     * touching anything when the task has no id or no reminder, so time snoozes of such a task are
     * not cancelled here.
     */
    public static boolean cancelTimeReminder(final Context context, final AndroMinderDatabase db, final Task2 task,
                                             final boolean deleteAlarmsFromDb, final boolean showMessage) {
        if (task.id == -1 || !task.hasReminder()) {
            return false;
        }

        final AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // The rows are read before any deletion, because their ids are the request codes needed to
        // find the alarms.
        List<Stamp> alarms = db.getAlarmsByTaskAndType(task.id, 0);
        final Intent i = new Intent(context, MyBroadcastReceiver.class);
        i.setAction(context.getPackageName() + ".time_reminder_triggered");
        for (final Stamp alarm : alarms) {
            // cancel an existing alarm
            // PendingIntent matching ignores extras. Component, action and the alarm id as request
            // code are enough to find the PendingIntent made in scheduleTimeReminder.
            final PendingIntent pi = PendingIntent.getBroadcast(context, alarm.id, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            pi.cancel();
            if (am != null) {
                am.cancel(pi);
            }
        }

        // This deletion runs after the loop, so every row was used for cancellation before it is
        // dropped.
        if (deleteAlarmsFromDb) {
            db.deleteAlarmsByTaskAndType(task.id, 0);
        }

        // cancel the snooze
        alarms = db.getAlarmsByTaskAndType(task.id, 1);
        // The same Intent object is reused with its action switched, which matches the snooze
        // PendingIntents that scheduleSnooze built.
        i.setAction(context.getPackageName() + ".snooze_triggered");
        for (final Stamp alarm : alarms) {
            final PendingIntent snoozePendingIntent = PendingIntent.getBroadcast(context, alarm.id, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            snoozePendingIntent.cancel();
            if (am != null) {
                am.cancel(snoozePendingIntent);
            }
        }

        if (deleteAlarmsFromDb) {
            db.deleteAlarmsByTaskAndType(task.id, 1);
        }

        if (showMessage) {
            AppUtils.showToast(context.getApplicationContext(),
                    context.getString(R.string.time_reminder_deactivated));
        }

        // Returns true even when the task had no rows, since nothing was left to cancel.
        return true;
    }

    /**
     * isTimeReminder true records a type-1 row (Time Reminder snooze) and false a type-2 row
     * (Location Reminder snooze); restoreAllReminders and the cancel methods read these types
     * back. The row id is the request code, so each snooze has its own alarm.
     */
    public static void scheduleSnooze(final Context context, final AndroMinderDatabase db,
                                      final int taskId, final long timeInMillis, final boolean isTimeReminder,
                                      final int numTimesTriggered, final boolean showMessage) {
        // A null AlarmManager still leaves the database row inserted; only the system alarm is
        // skipped.
        final AlarmManager am =
                (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        final Intent i = new Intent(context, MyBroadcastReceiver.class);
        i.putExtra("TASK_ID", taskId);
        i.putExtra("NOTIF_TYPE", isTimeReminder);
        i.putExtra("NUM_TIMES_TRIGGERED", numTimesTriggered);
        i.setAction(context.getPackageName() + ".snooze_triggered");

        PendingIntent pi;
        int alarmId;

        // schedule the snooze
        if (isTimeReminder) {
            // The row is inserted before the PendingIntent is built, because its id is put into
            // the intent and used as the request code.
            alarmId = db.insertAlarmId(taskId, 1, timeInMillis, numTimesTriggered);
            i.putExtra("ALARM_ID", alarmId);
        } else {
            alarmId = db.insertAlarmId(taskId, 2, timeInMillis, numTimesTriggered);
            i.putExtra("ALARM_ID", alarmId);
        }

        // Each snooze has its own row id and therefore its own PendingIntent, so snoozes for the
        // same task do not overwrite each other.
        pi = PendingIntent.getBroadcast(context, alarmId, i, PendingIntent.FLAG_UPDATE_CURRENT);
        if (am != null) {
            if (Build.VERSION.SDK_INT >= 23) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
            } else {
                am.set(AlarmManager.RTC_WAKEUP, timeInMillis, pi);
            }
        }
        if (showMessage) {
            AppUtils.showToast(context.getApplicationContext(),
                    context.getString(R.string.snooze_activated));
        }
    }

    /**
     * External backups go to an AndroMinder folder inside the public DCIM directory; internal ones
     * go to an AndroMinder folder in the app's private files directory.
     */
    private static File backupDirectory(final Context context, final boolean external) {
        File directory;

        // get the current backup directory
        if (external) {
            directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "AndroMinder");
        } else {
            directory = new File(context.getFilesDir(), "AndroMinder");
        }

        return directory;
    }

    // returns 0 if a backup does not exist
    public static long getBackupLastModified(final Context context, final boolean external) {
        // Every backup method uses the same file name inside the chosen directory, so there is one
        // backup per location.
        final File directory = backupDirectory(context, external);
        final File dbBackup = new File(directory, "AndroMinderBackupDb.db");

        if (dbBackup.exists()) {
            return dbBackup.lastModified();
        }

        return 0;
    }

    /**
     * The current reminders are cancelled before the database file is overwritten, because
     * afterwards their alarm rows are gone. Then the reminders are restored from whichever
     * database ends up in place, without showing missed notifications.
     */
    public static boolean restoreBackup(final Context context, final AndroMinderDatabase db,
                                        final GeofencingClient geofencingClient,
                                        final boolean external) {
        final File directory = backupDirectory(context, external);

        final File dbBackup = new File(directory, "AndroMinderBackupDb.db");
        if (dbBackup.exists()) {
            // Now cancel all Time Reminders and Location Reminders of current database
            cancelAllReminders(context, db, geofencingClient);
            // Now copy the portable database to replace the real one
            final boolean success = db.copyDatabase(dbBackup, db.getDatabaseFile());
            // On success, the laziness alarm and widgets are refreshed before the reminders, so
            // they reflect the restored tasks.
            if (success) {
                // Ensure the new database is ready to go
                db.updateLazinessAlarmAndWidgets();
                // Rebuilds every alarm, geofence and snooze from the restored database. Passing
                // false means no missed-reminder notifications are shown.
                restoreAllReminders(context, db, geofencingClient, false);
                return true;
            } else {
                // Reschedule the reminders of the current database
                restoreAllReminders(context, db, geofencingClient, false);
            }
        }
        // Returns false both when there is no backup file and when the copy failed.
        return false;
    }

    /**
     * Returns the result of File.delete, which is false when the file did not exist or could not
     * be removed.
     */
    public static boolean deleteBackup(final Context context, final boolean external) {
        final File directory = backupDirectory(context, external);
        final File dbBackup = new File(directory, "AndroMinderBackupDb.db");
        return dbBackup.delete();
    }

    /**
     * Copies the live database file into the chosen backup directory, creating the directory first
     * if needed.
     */
    public static boolean createBackup(final Context context, final boolean external) {
        final AndroMinderDatabase db = AndroMinderDatabase.getInstance(context);
        final File directory = backupDirectory(context, external);
        if (!directory.exists()) {
            // mkdir creates only the last path component, so the parent (DCIM or the files
            // directory) must already exist.
            if (!directory.mkdir()) {
                return false;
            }
        }
        final File dbBackup = new File(directory, "AndroMinderBackupDb.db");
        return db.copyDatabase(db.getDatabaseFile(), dbBackup);
    }

    /*
       Backs up the task data according to the user preferences and the date of the last backup
     */
    public static void autoBackup(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // get the backup details
        final String periodicity = pref.getString(context.getString(R.string.preference_backup_tasks_periodicity_key), "5");
        // Automatic backups always use internal storage, with external set to false.
        final long backupLastModified = getBackupLastModified(context, false);
        // Setting the period to "never" deletes an existing backup; if the delete fails, the
        // method returns early.
        if (context.getString(R.string.never_value).equals(periodicity)) {
            if (backupLastModified != 0) {
                if (!deleteBackup(context, false)) {
                    // Deletion did not complete, abort
                    return;
                }
            } else {
                // Nothing to do
                return;
            }
        } else {
            if (backupLastModified != 0) {
                // a backup exists, check if need to be replaced
                final int period = Integer.parseInt(periodicity);
                final long currTime = System.currentTimeMillis();
                // A backup is replaced only when it is older than the period. For example, with a
                // period of 5 and a backup 6 days old, 6 days is more than 5 days, so createBackup
                // runs; at 4 days nothing happens.
                if (currTime - backupLastModified > TimeUnit.DAYS.toMillis(period)) {
                    // replace backup
                    createBackup(context, false);
                }
            } else {
                // Backup does not exist, create it
                createBackup(context, false);
            }
        }
    }

    /**
     * Returns the DATA column of the first matching row, or null when there is no row or any
     * exception occurs; the cursor is closed in every case.
     */
    private static String queryDataColumn(final Context context, final Uri uri,
                                          final String selection, final String[] selectionArgs) {
        final String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column},
                    selection, selectionArgs, null);
            // moveToFirst returns false for an empty cursor, and in that case the method falls
            // through to return null.
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } catch (final Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Maps a URI to a file system path. Document URIs from the external storage, downloads and
     * media providers each have their own branch; plain content URIs go through the DATA column,
     * file URIs use their path, and anything else gives null.
     */
    public static String getPathFromUri(final Context context, final Uri uri) {
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // The document id has the form "volume:relative path". For example,
                // "primary:Music/a.mp3" becomes the external storage directory plus
                // "/Music/a.mp3". A non-primary volume falls through to null.
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(
                    uri.getAuthority())) {
                // A downloads document id is parsed as a long and appended to the public downloads
                // content URI, then looked up through the DATA column.
                final String id = DocumentsContract.getDocumentId(uri);
                return queryDataColumn(context,
                        ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                Long.valueOf(id)),
                        null, null);
            } else if ("com.android.providers.media.documents".equals(
                    uri.getAuthority())) {
                Uri contentUri;
                // A media document id such as "image:42" is split into its type, which picks the
                // media table, and its row id, which is matched against _id.
                final String[] split = DocumentsContract.getDocumentId(uri).split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = null;
                }

                // The row id from the document id is passed as a selection argument instead of
                // being inserted into the selection string.
                return queryDataColumn(context, contentUri,
                        BaseColumns._ID + "=?", new String[]{split[1]});
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content URI that is not a document is queried directly for its DATA column.
            return queryDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file URI already holds the path, so it is returned without any query.
            return uri.getPath();
        }

        return null;
    }

    /**
     * Rebuilds the full RemoteViews for every placed instance of the mini widget; with no
     * instances placed, the loop does nothing.
     */
    public static void updateMiniWidgets(final Context context) {
        final ComponentName thisWidget = new ComponentName(context, MyWidgetMiniProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (final int appWidgetId : appWidgetIds) {
            final RemoteViews rv = MyWidgetMiniProvider.createRemoteViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Does the same for the main widget, replacing each instance's views with newly built ones.
     */
    public static void updateWidgets(final Context context) {
        final ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (final int appWidgetId : appWidgetIds) {
            final RemoteViews rv = MyWidgetProvider.createRemoteViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, rv);
        }
    }

    /**
     * Only tells the main widget's list view that its data changed, which makes the collection
     * reload its items without rebuilding the rest of the layout.
     */
    public static void refreshWidgetList(final Context context) {
        final ComponentName thisWidget = new ComponentName(context, MyWidgetProvider.class);
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_list_view);
    }

    public static void removeQuickContacts(final Context context, final AndroMinderDatabase db,
                                           final List<ContactRef> quickContacts) {
        // Contacts are first collected here and removed from the list after the loop, because
        // removing them while iterating over quickContacts would break the iteration. The caller's
        // list is changed in place.
        final List<ContactRef> contactsToDelete = new LinkedList<>();
        for (final ContactRef quickContact : quickContacts) {
            final String name = TaskHelper.getContactDisplayName(context, quickContact);
            // A contact whose display name can no longer be found is treated as gone; its row is
            // deleted and it is queued for removal from the list.
            if (name == null) {
                contactsToDelete.add(quickContact);
                final int contactId = quickContact.rowId;
                final SQLiteDatabase dbObj = db.getWritableDatabase();
                final int rows = dbObj.delete("table_quick_contacts",
                        "contact_id = ?",
                        new String[]{String.valueOf(contactId)});
                if (rows <= 0) {
                }
            }
        }

        // Remove the non-existent contactsToDelete from the list
        quickContacts.removeAll(contactsToDelete);
    }

    private static String formatLazinessSummary(final Context context, final ListPreference preference) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        final DateFormat timeFormat =
                AppUtils.getTimeFormat(context, context.getString(R.string.preference_time_format_key));

        final String periodicity = preference.getValue();
        final String summary = preference.getEntry().toString();

        if (!context.getString(R.string.never_value).equals(periodicity)) {
            // extract time
            final int hour;
            final int minute;
            // Uses the same "ac" preference and 600-minute default as scheduleLazinessAlarm, so
            // the summary shows the time the alarm is scheduled for.
            final int checkTimeMinutes = pref.getInt("ac", 10 * 60);
            hour = checkTimeMinutes / 60;
            minute = checkTimeMinutes % 60;

            // format time
            final boolean is24Hour =
                    AppUtils.is24HourFormat(context, context.getString(R.string.preference_time_format_key));
            final Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);

            // at_hour_format is used for one o'clock, meaning hour 1, or hour 13 on a 12-hour
            // clock, and at_hours_format for every other hour. For example, "ac" = 780 gives hour
            // 13 and, on a 12-hour clock, picks at_hour_format.
            return ((hour == 1 || (!is24Hour && hour == 13))) ?
                    String.format("%s, %s",
                            summary,
                            String.format(context.getString(R.string.at_hour_format),
                                    AppUtils.formatTime(timeFormat,
                                            calendar.getTime()))
                    ) :
                    String.format("%s, %s",
                            summary,
                            String.format(context.getString(R.string.at_hours_format),
                                    AppUtils.formatTime(timeFormat,
                                            calendar.getTime()))
                    );
        } else {
            // With "never" selected, the entry text is returned without a time.
            return summary;
        }
    }

    /**
     * Walks the preference tree depth first, updating every leaf preference and descending into
     * every group.
     */
    public static void updateSummaries(final Context context, final Preference preference) {
        if (preference instanceof PreferenceGroup) {
            final PreferenceGroup preferenceGroup = (PreferenceGroup) preference;
            for (int i = 0; i < preferenceGroup.getPreferenceCount(); i++) {
                updateSummaries(context, preferenceGroup.getPreference(i));
            }
        } else {
            updateSummary(context, preference);
        }
    }

    /**
     * Rewrites a preference's summary as its base text plus the chosen list entry in brackets.
     * Preferences whose summary is null are skipped.
     */
    public static void updateSummary(final Context context, final Preference preference) {
        if (preference != null && preference.getSummary() != null) {
            String summary = preference.getSummary().toString();
            // A trailing bracketed part added by an earlier call is stripped first, so repeated
            // calls do not stack. For example, "Sort tasks [Creation time]" becomes "Sort tasks"
            // before the current entry is added back.
            if (summary.endsWith("]")) {
                final int index = summary.lastIndexOf("[");
                if (index != -1) {
                    summary = summary.substring(0, index).trim();
                }
            }
            // Only list preferences with a selected entry get a bracketed value; other preferences
            // keep just the stripped base text.
            if (preference instanceof ListPreference) {
                final ListPreference listPreference = (ListPreference) preference;
                if (listPreference.getEntry() != null) {
                    // The laziness list shows its period together with the check time, built by
                    // formatLazinessSummary.
                    if (listPreference.getKey().equals(
                            context.getString(R.string.preference_laziness_monitor_key))) {
                        summary += " [" + formatLazinessSummary(context, listPreference) + "]";
                    } else {
                        summary += " [" + listPreference.getEntry() + "]";
                    }
                }
            }
            preference.setSummary(summary);
        }
    }

    /**
     * Removes the notification from the status bar and deletes its row, so the stored notification
     * ids match what is shown.
     */
    public static void cancelNotification(final Context context, final AndroMinderDatabase db, final int notifId) {
        final NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifManager != null) {
            notifManager.cancel(notifId);
        }

        // delete the notification from the database
        db.deleteNotificationId(notifId);
    }

    /**
     * -1 is the default returned when the intent has no NOTIF_ID extra; such intents are ignored.
     */
    public static void cancelNotificationFromIntent(final Context context, final Intent intent) {
        // cancel notification
        final int notifId = intent.getIntExtra("NOTIF_ID", -1);
        if (notifId != -1) {
            cancelNotification(context, AndroMinderDatabase.getInstance(context), notifId);
        }
    }

    /**
     * Cancels every notification row recorded for the task, using the ids stored when the
     * notifications were shown.
     */
    private static void cancelTaskNotifications(final Context context, final AndroMinderDatabase db,
                                                Task2 task) {
        for (final int notifId : db.getNotificationIds(task.id)) {
            cancelNotification(context, db, notifId);
        }
    }

    /**
     * Depending on the popup preference, this either opens TransparentActivity with the caller
     * details or posts a notification with dismiss, call-now and call-later actions. The current
     * time is stored under "k" in both cases.
     */
    public static void showMissedCallNotification(final Context context,
                                                  final int notifId, final String callerNumber,
                                                  final String callerName, final ContactRef quickContact) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The popup path starts an activity from the given context, which is why it sets
        // FLAG_ACTIVITY_NEW_TASK.
        if (pref.getBoolean(context.getString(R.string.preference_show_notification_in_popup_key), false)) {
            final Intent intent = new Intent(context, TransparentActivity.class);
            intent.setAction(context.getPackageName() + ".missed_call_triggered");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra("CALLER_NUMBER", callerNumber);
            intent.putExtra("CALLER_NAME", callerName);
            // The cast to Serializable selects the Serializable overload of putExtra, so the
            // contact object is passed whole.
            intent.putExtra("CONTACT", (Serializable) quickContact);
            context.startActivity(intent);
        } else {
            final Theme theme = ThemeManager.getTheme(context);
            final String title = context.getString(R.string.missed_call);
            final String message = String.format(context.getString(R.string.missed_call_from_format),
                    callerName == null ? callerNumber : callerName);

            // delete intent - update database when dismissed
            Intent intent = new Intent(context, MyBroadcastReceiver.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.setAction(context.getPackageName() + ".delete_notif");
            // All four PendingIntents share notifId as request code. The two broadcasts differ by
            // action, delete_notif and dismiss_notif, and so do the two activities, call_now and
            // call_later, so none of them replaces another.
            final PendingIntent deletePendingIntent =
                    PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // dismiss intent
            intent = new Intent(context, MyBroadcastReceiver.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.setAction(context.getPackageName() + ".dismiss_notif");
            final PendingIntent dismissPendingIntent =
                    PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // call now intent
            intent = new Intent(context, TransparentActivity.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.putExtra("CALLER_NUMBER", callerNumber);
            intent.setAction(context.getPackageName() + ".call_now");
            final PendingIntent callNowPendingIntent =
                    PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // call later intent
            intent = new Intent(context, TransparentActivity.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.putExtra("CALLER_NUMBER", callerNumber);
            intent.putExtra("CALLER_NAME", callerName);
            intent.putExtra("CONTACT", (Serializable) quickContact);
            intent.setAction(context.getPackageName() + ".call_later");
            final PendingIntent callLaterPendingIntent =
                    PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new NotificationCompat.Builder(context, "NOTIF_CHANNEL_ID");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            // Each action is added only if its PendingIntent is non-null.
            if (dismissPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.dismiss), dismissPendingIntent);
            }
            if (callNowPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.call_now), callNowPendingIntent);
            }
            if (callLaterPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.call_later), callLaterPendingIntent);
            }

            builder.setDeleteIntent(deletePendingIntent);
            builder.setSmallIcon(R.drawable.notif_icon_call_white);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            // The large icon comes from the current theme's droid resource, decoded at a scaled
            // size.
            builder.setLargeIcon(AppUtils.decodeScaledBitmap(context.getResources(), theme.droidRes));
            builder.setTicker(title);
            if (Build.VERSION.SDK_INT >= 16) {
                // On API 26 and later the channel's IMPORTANCE_HIGH takes its place.
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                builder.setCategory(Notification.CATEGORY_REMINDER);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("NOTIF_CHANNEL_ID");
            }
            // The background for wearable devices is decoded at full size from the wear_bg
            // drawable.
            final NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_bg));
            builder.extend(extender);
            final Notification notification = builder.build();

            // handle sound and vibration modes
            AppUtils.applySoundAndVibration(context, notification, context.getString(R.string.preference_sound_mode_key),
                    context.getString(R.string.preference_notification_sound_key),
                    context.getString(R.string.preference_vibration_mode_key), vibrationPattern, lightColor);

            // Posting with notifId lets cancelNotification remove exactly this notification later.
            final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.notify(notifId, notification);
        }

        // save the time of last reminder
        pref.edit().putLong("k", System.currentTimeMillis()).apply();
    }

    /**
     * isTimeReminder true means a Time Reminder, so task.reminder must be set; false means a
     * Location Reminder, so task.geofence must be set. isSnooze marks a snooze and tags
     * the title. The current time is stored under "k" in both display modes.
     */
    public static void showReminderNotification(final Task2 task,
                                                final Context context, final int notifId,
                                                final int smallIcon, final int numTimesTriggered,
                                                final boolean isTimeReminder, final boolean isSnooze) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // As with missed calls, the popup preference decides between starting TransparentActivity,
        // which gets the trigger details as extras, and posting a notification.
        if (pref.getBoolean(context.getString(R.string.preference_show_notification_in_popup_key), false)) {
            final Intent intent = new Intent(context, TransparentActivity.class);
            intent.setAction(context.getPackageName() + ".reminder_triggered");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.putExtra("TASK_ID", task.id);
            intent.putExtra("IS_SNOOZE", isSnooze);
            intent.putExtra("NOTIF_TYPE", isTimeReminder);
            intent.putExtra("NUM_TIMES_TRIGGERED", numTimesTriggered);
            context.startActivity(intent);
        } else {
            final Theme theme = ThemeManager.getTheme(context);
            final String title;
            final String message;
            // Snoozed reminders show the task title followed by the bracketed "snoozed" label.
            if (isSnooze) {
                title = String.format("%s [%s]", task.title,
                        context.getString(R.string.snoozed));
            } else {
                title = task.title;
            }

            // Use the Time Reminder or Location Reminder as the Task Indicator
            if (isTimeReminder) {
                // Only repeating time reminders and limited location reminders get progress text.
                // Otherwise the message stays null and no content text is set below.
                message = (task.reminder.isRepeating()) ?
                        task.reminder.formatProgress(context.getResources(), numTimesTriggered) : null;
            } else {
                message = (task.geofence.hasLimit) ?
                        task.geofence.progressText(context.getResources(), numTimesTriggered) : null;
            }

            // Tapping the notification body and the edit action both open TaskEditorActivity, but
            // with different REQ_CODE values and different intent actions.
            final Intent resultIntent = new Intent(context, TaskEditorActivity.class);
            resultIntent.putExtra("NOTIF_ID", notifId);
            resultIntent.putExtra("REQ_CODE", 23);
            resultIntent.putExtra("TASK_ID", task.id);

            // Build the back stack
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The parent stack from the manifest is added, so leaving the editor goes back up
            // through its declared parents instead of closing the app.
            stackBuilder.addParentStack(TaskEditorActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            // The stack PendingIntent uses notifId as request code, like the actions below, so
            // each notification keeps its own intents.
            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notifId, PendingIntent.FLAG_UPDATE_CURRENT);

            // delete intent - update database when dismissed
            Intent intent = new Intent(context, MyBroadcastReceiver.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.setAction(context.getPackageName() + ".delete_notif");
            final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notifId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // snooze intent
            intent = new Intent(context, MyBroadcastReceiver.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.putExtra("TASK_ID", task.id);
            intent.putExtra("NOTIF_TYPE", isTimeReminder);
            intent.putExtra("NUM_TIMES_TRIGGERED", numTimesTriggered);
            intent.setAction(context.getPackageName() + ".snooze_notif");
            // The snooze action carries the task id, the reminder type and the trigger count,
            // which scheduleSnooze needs to recreate the same reminder later.
            final PendingIntent snoozePendingIntent =
                    PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // dismiss intent
            intent = new Intent(context, MyBroadcastReceiver.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.setAction(context.getPackageName() + ".dismiss_notif");
            final PendingIntent dismissPendingIntent =
                    PendingIntent.getBroadcast(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // edit intent
            intent = new Intent(context, TaskEditorActivity.class);
            intent.putExtra("NOTIF_ID", notifId);
            intent.putExtra("REQ_CODE", 2);
            intent.putExtra("TASK_ID", task.id);
            intent.setAction(context.getPackageName() + ".edit_task");
            final PendingIntent editPendingIntent =
                    PendingIntent.getActivity(context, notifId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new NotificationCompat.Builder(context, "NOTIF_CHANNEL_ID");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            if (dismissPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.dismiss), dismissPendingIntent);
            }
            if (snoozePendingIntent != null) {
                builder.addAction(0, context.getString(R.string.snooze), snoozePendingIntent);
            }
            if (editPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.edit), editPendingIntent);
            }

            builder.setContentIntent(resultPendingIntent);
            builder.setDeleteIntent(deletePendingIntent);
            builder.setSmallIcon(smallIcon);
            builder.setContentTitle(title);
            // A null message leaves the content text unset, so only the title shows.
            if (message != null) {
                builder.setContentText(message);
            }
            builder.setAutoCancel(true);
            builder.setLargeIcon(AppUtils.decodeScaledBitmap(context.getResources(), theme.droidRes));
            builder.setTicker(title);
            if (Build.VERSION.SDK_INT >= 16) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                builder.setCategory(Notification.CATEGORY_REMINDER);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("NOTIF_CHANNEL_ID");
            }
            final NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_bg));
            builder.extend(extender);
            final Notification notification = builder.build();

            // handle sound and vibration modes
            AppUtils.applySoundAndVibration(context, notification, context.getString(R.string.preference_sound_mode_key),
                    context.getString(R.string.preference_notification_sound_key),
                    context.getString(R.string.preference_vibration_mode_key), vibrationPattern, lightColor);

            final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.notify(notifId, notification);
        }

        // save the time of last reminder
        pref.edit().putLong("k", System.currentTimeMillis()).apply();
    }

    /**
     * The laziness prompt always uses notification id 0 and request codes 0, so a new prompt
     * replaces the previous one instead of adding another.
     */
    public static void showLazinessNotification(final Context context) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if (pref.getBoolean(context.getString(R.string.preference_show_notification_in_popup_key), false)) {
            final Intent intent = new Intent(context, TransparentActivity.class);
            intent.setAction(context.getPackageName() + ".laziness_triggered");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
        } else {
            final Theme theme = ThemeManager.getTheme(context);
            final String title = context.getString(R.string.laziness_monitor);
            final String message = context.getString(R.string.laziness_notif_string);

            final Intent resultIntent = new Intent(context, MainActivity.class);
            // A NOTIF_ID of 0 lets the opened activity cancel this notification by the same fixed
            // id.
            resultIntent.putExtra("NOTIF_ID", 0);

            // Build the back stack
            final TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The back stack is built from SplashActivity's declared parents, with MainActivity on
            // top.
            stackBuilder.addParentStack(SplashActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            final PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent intent;

            // dismiss intent
            intent = new Intent(context, MyBroadcastReceiver.class);
            intent.putExtra("NOTIF_ID", 0);
            intent.setAction(context.getPackageName() + ".dismiss_notif");
            final PendingIntent dismissPendingIntent =
                    PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // let's go intent
            intent = new Intent(context, MainActivity.class);
            intent.putExtra("NOTIF_ID", 0);
            final PendingIntent letsGoPendingIntent =
                    PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                builder = new NotificationCompat.Builder(context, "NOTIF_CHANNEL_ID");
            } else {
                builder = new NotificationCompat.Builder(context);
            }

            if (dismissPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.dismiss), dismissPendingIntent);
            }
            if (letsGoPendingIntent != null) {
                builder.addAction(0, context.getString(R.string.lets_go), letsGoPendingIntent);
            }

            builder.setContentIntent(resultPendingIntent);
            builder.setSmallIcon(R.drawable.notif_icon_time_white);
            builder.setContentTitle(title);
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setLargeIcon(AppUtils.decodeScaledBitmap(context.getResources(), theme.droidRes));
            builder.setTicker(title);
            if (Build.VERSION.SDK_INT >= 16) {
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            }
            if (Build.VERSION.SDK_INT >= 23) {
                builder.setCategory(Notification.CATEGORY_REMINDER);
            }
            if (Build.VERSION.SDK_INT >= 26) {
                builder.setChannelId("NOTIF_CHANNEL_ID");
            }
            final NotificationCompat.WearableExtender extender = new NotificationCompat.WearableExtender();
            extender.setBackground(BitmapFactory.decodeResource(context.getResources(), R.drawable.wear_bg));
            builder.extend(extender);
            final Notification notification = builder.build();

            // handle sound and vibration modes
            AppUtils.applySoundAndVibration(context, notification, context.getString(R.string.preference_sound_mode_key),
                    context.getString(R.string.preference_notification_sound_key),
                    context.getString(R.string.preference_vibration_mode_key), vibrationPattern, lightColor);

            final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            // Posting under id 0 matches the NOTIF_ID extras above.
            nm.notify(0, notification);
        }

        // save the time of last reminder
        pref.edit().putLong("k", System.currentTimeMillis()).apply();
    }

    /**
     * A minimal notification with only an icon and a delete intent, shown beside a popup.
     * Dismissing it sends delete_notif with this notifId to the receiver.
     */
    public static void showPopupNotification(final Context context,
                                              final int notifId, final int smallIcon) {
        // The delete intent uses notifId as request code and the delete_notif action, the same
        // pairing as the fuller notifications, so any of them can be dismissed the same way.
        Intent intent = new Intent(context, MyBroadcastReceiver.class);
        intent.putExtra("NOTIF_ID", notifId);
        intent.setAction(context.getPackageName() + ".delete_notif");
        final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notifId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new NotificationCompat.Builder(context, "NOTIF_CHANNEL_ID");
        } else {
            builder = new NotificationCompat.Builder(context);
        }

        builder.setDeleteIntent(deletePendingIntent);
        builder.setSmallIcon(smallIcon);
        // No title, text or channel id is set; on API 26 and later the channel comes only from the
        // builder's constructor.
        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        } else {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        }
        if (Build.VERSION.SDK_INT >= 23) {
            builder.setCategory(Notification.CATEGORY_REMINDER);
        }
        final Notification notification = builder.build();

        // handle sound and vibration modes
        AppUtils.applySoundAndVibration(context, notification, context.getString(R.string.preference_sound_mode_key),
                context.getString(R.string.preference_notification_sound_key),
                context.getString(R.string.preference_vibration_mode_key), vibrationPattern, lightColor);

        final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.notify(notifId, notification);
    }

    /**
     * Returns the shared mutable instance; its fields hold only what initOnLaunch last wrote, and
     * the defaults of DeviceConfig before that.
     */
    public static DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }
}
