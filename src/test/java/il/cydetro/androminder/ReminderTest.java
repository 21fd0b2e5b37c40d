/*
 * Tests scheduling and delivery of time, snooze, laziness and location reminders under
 * Robolectric, and holds static helpers that MissedCallTest reuses. Time is not advanced. Instead
 * elapse moves a stored task's start back, and the captured ShadowAlarmManager alarm is then fired
 * by hand. Alarms are found by the package name plus an action suffix and, optionally, a TASK_ID
 * extra. Most checks compare three things: the armed alarm, the alarm rows kept per task and type,
 * and the notifications the shadow manager shows. Further tests cover the shutdown, boot and
 * package-replaced broadcasts, geofence entries and task deletion.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.google.android.gms.location.LocationServices;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import il.cydetro.model.Recurrence;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.Stamp;
import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Time reminders, snoozes and dismissals: alarms fired through ShadowAlarmManager. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private Application app;
    private AndroMinderDatabase db;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = freshDatabase();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }


    /** A new database with what the list inserts on first run: quick offsets, locations, labels. */
    static AndroMinderDatabase freshDatabase() throws Exception {
        AppProcess.start();
        // Later code that calls getInstance (elapse, remindNow) works on this same instance.
        AndroMinderDatabase db = AndroMinderDatabase.getInstance(RuntimeEnvironment.getApplication());
        // Seeds the quick offsets and saved locations that halfHour and the location picker's item
        // index depend on.
        db.insertExamples(RuntimeEnvironment.getApplication());
        return db;
    }


    /**
     * Clicks the row at position item and then idles so the click's work completes. The view
     * passed is the child at that same index, which matches the row only while the list shows from
     * its top.
     */
    static void pick(AlertDialog d, int item) {
        ListView list = d.getListView();
        list.performItemClick(list.getChildAt(item), item, list.getItemIdAtPosition(item));
        idle();
    }

    /** Position of "in 30 minutes" in the quick-offset pickers (their order follows the clock). */
    static int halfHour(AndroMinderDatabase db) {
        List<RelativeTime> offsets = db.getTimeOffsets();
        // The loop has no bound. If no 30-minute offset exists, get(i) throws once i reaches the
        // list size, so the test fails rather than getting a wrong index.
        for (int i = 0; ; i++) {
            if (offsets.get(i).unit == Calendar.MINUTE && offsets.get(i).amount == 30) return i;
        }
    }

    /** Moves a stored task's reminder back by ms, as if that much time had passed. */
    static Task2 elapse(int taskId, long ms) {
        AndroMinderDatabase db = AndroMinderDatabase.getInstance(RuntimeEnvironment.getApplication());
        Task2 t = db.getTaskById(taskId);
        // Moving the start earlier makes the stored occurrence overdue. For example, a start one
        // hour ahead moved back 3601000 ms lands one second in the past.
        t.reminder.start = new Date(t.reminder.start.getTime() - ms);
        db.updateTask(t);
        return t;
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        alarms().fireAlarm(alarm);
        idle();
    }

    /** The one scheduled alarm whose intent has this action suffix. */
    static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        // A task id of -1 matches alarms for any task.
        return alarm(action, -1);
    }

    static ShadowAlarmManager.ScheduledAlarm alarm(String action, int taskId) {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            Intent i = intentOf(a.operation);
            // Compares against the full action, the package name followed by the suffix.
            if ((RuntimeEnvironment.getApplication().getPackageName() + action).equals(i.getAction())
                    && (taskId == -1 || i.getIntExtra("TASK_ID", -1) == taskId)) {
                // A second match fails the test, so the result is unique. With no match it returns
                // null, which tests use to assert that nothing is armed.
                assertNull(found);
                found = a;
            }
        }
        return found;
    }

    static Intent intentOf(PendingIntent pi) {
        // The shadow keeps the intent the PendingIntent was created with, which carries its action
        // and extras.
        return shadowOf(pi).getSavedIntent();
    }

    /** A saved task repeating daily count times, whose first occurrence has fallen due and fired. */
    static Task2 remindNow(String title, int count) {
        Application app = RuntimeEnvironment.getApplication();
        AndroMinderDatabase db = AndroMinderDatabase.getInstance(app);
        Task2 t = new Task2(title);
        // Starts one hour ahead, so scheduling arms a future alarm that is captured before elapse
        // makes it one second overdue.
        t.reminder = new Recurrence(new Date(System.currentTimeMillis() + 3600000L), 3, 1, count);
        db.insertTask(t);
        ReminderManager.scheduleTimeReminder(app, db, t, false);
        // Looked up by task id so alarms left by other tasks in the same test do not match.
        ShadowAlarmManager.ScheduledAlarm a = alarm(".time_reminder_triggered", t.id);
        elapse(t.id, 3601000L);
        fire(a);
        // Re-read so the caller sees the stored state after the firing.
        return db.getTaskById(t.id);
    }

    static void send(PendingIntent pi) throws Exception {
        // Idles after sending so the receiver, or any activity it starts, finishes its work before
        // assertions.
        pi.send();
        idle();
    }

    static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void approvingRepeatingReminderArmsAlarmWhichShowsNotificationAndReArms() {
        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                new Intent(app, TaskEditorActivity.class).putExtra("REQ_CODE", 1)).setup().get();
        ((EditText) editor.findViewById(R.id.title_edit_text)).setText("Water plants");
        editor.findViewById(R.id.open_quick_time_reminder_menu_text_view).performClick();
        pick(dialog(editor, "ListPicker"), halfHour(db));
        editor.findViewById(R.id.time_reminder_repeat_switch).performClick(); // every day, 2 times
        // Approving saves the task and arms its first alarm.
        editor.findViewById(R.id.approve_image_view).performClick();

        Task2 task = db.searchTasks(null, "Water plants").get(0);
        assertEquals(2, task.reminder.count);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(".time_reminder_triggered");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(task.reminder.nextOccurrence().getTime(), alarm.getTriggerAtMs());
        // Type 0 rows record time-reminder alarms. The single row's time must equal the armed
        // trigger.
        List<Stamp> rows = db.getAlarmsByTaskAndType(task.id, 0);
        assertEquals(1, rows.size());
        assertEquals(alarm.getTriggerAtMs(), rows.get(0).timeMillis);

        // Half an hour later the alarm fires.
        task = elapse(task.id, alarm.getTriggerAtMs() - System.currentTimeMillis() + 1000);
        // The alarm captured earlier is fired now. elapse moved the start back by trigger minus
        // now plus 1000 ms, so the occurrence is one second overdue. A trigger 30 minutes ahead
        // means a shift of about 1801000 ms.
        fire(alarm);

        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("Water plants", n.extras.getString(Notification.EXTRA_TITLE));
        // The text begins with the occurrence number over the repeat count, followed by a space.
        assertEquals("(1/2) ", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(app.getString(R.string.dismiss), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.snooze), n.actions[1].title.toString());
        assertEquals(app.getString(R.string.edit), n.actions[2].title.toString());
        // Swiping the notification away sends delete_notif, which the dismiss test relies on.
        assertEquals(app.getPackageName() + ".delete_notif", intentOf(n.deleteIntent).getAction());
        // The tap opens the read-only view, Edit the editor: two PendingIntents, not one.
        Intent tap = shadowOf(n.contentIntent).getSavedIntents()[shadowOf(n.contentIntent).getSavedIntents().length - 1];
        // The last saved intent of the content intent is the one checked: request code 23 for the
        // tap, against 2 on the Edit action.
        assertEquals(23, tap.getIntExtra("REQ_CODE", -1));
        assertEquals(2, intentOf(n.actions[2].actionIntent).getIntExtra("REQ_CODE", -1));
        // The next occurrence, tomorrow, is armed; the fired row is gone.
        rows = db.getAlarmsByTaskAndType(task.id, 0);
        assertEquals(1, rows.size());
        // After firing, exactly one type 0 row remains and it holds the next occurrence.
        assertEquals(task.reminder.nextOccurrence().getTime(), rows.get(0).timeMillis);
        assertEquals(rows.get(0).timeMillis, alarm(".time_reminder_triggered").getTriggerAtMs());
        // The list is told.
        Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The last broadcast asks the list to refresh this one task.
        assertEquals(app.getPackageName() + ".update_single_task", told.getAction());
        assertEquals(task.id, told.getIntExtra("TASK_ID", -1));
    }

    @Test
    public void snoozeActionOffersOffsetsAndTheSnoozeShowsTheReminderAgain() throws Exception {
        Task2 t = remindNow("Call mum", 2);
        // actions[1] is snooze; sending it cancels the notification and starts the picker.
        send(notifications.getAllNotifications().get(0).actions[1].actionIntent);
        assertEquals(0, notifications.size());
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".select_snooze", start.getAction());

        TransparentActivity picker = Robolectric.buildActivity(TransparentActivity.class, start).setup().get();
        // The picker's positive button opens the menu editor for a result, with request code 24.
        click(dialog(picker, "ListPicker"), AlertDialog.BUTTON_POSITIVE); // edit menu
        Intent menu = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MenuEditorActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(24, menu.getIntExtra("REQ_CODE", -1));
        shadowOf(picker).receiveResult(menu, Activity.RESULT_OK, null);
        // Delivering RESULT_OK and then running the next 300 ms of delayed main-looper work lets
        // the picker be shown again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        pick(dialog(picker, "ListPicker"), halfHour(db)); // the picker came back
        assertTrue(picker.isFinishing());
        assertEquals(app.getString(R.string.snooze_activated), ShadowToast.getTextOfLatestToast());

        // Type 1 rows hold time snoozes; there must be exactly one, matching the armed snooze
        // trigger.
        List<Stamp> rows = db.getAlarmsByTaskAndType(t.id, 1);
        assertEquals(1, rows.size());
        ShadowAlarmManager.ScheduledAlarm snooze = alarm(".snooze_triggered");
        assertEquals(rows.get(0).timeMillis, snooze.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, snooze.getType());
        fire(snooze);
        Notification n = notifications.getAllNotifications().get(0);
        // The snoozed marker is appended in brackets, and the occurrence text is unchanged.
        assertEquals("Call mum [" + app.getString(R.string.snoozed) + "]", title(n));
        assertEquals("(1/2) ", n.extras.getString(Notification.EXTRA_TEXT));
        // The snooze row is removed once its alarm fires.
        assertTrue(db.getAlarmsByTaskAndType(t.id, 1).isEmpty());
    }

    @Test
    public void dismissCancelsNotificationAndSwipeDropsItsRow() throws Exception {
        Task2 rent = remindNow("Pay rent", 1);
        assertNull(alarm(".time_reminder_triggered")); // the last repetition is not re-armed
        // The first notification id stored for the task is the one shown.
        int id = db.getNotificationIds(rent.id).get(0);
        send(notifications.getNotification(id).actions[0].actionIntent);
        assertNull(notifications.getNotification(id));
        assertTrue(db.getNotificationIds(rent.id).isEmpty());

        Task2 milk = remindNow("Buy milk", 2);
        int id2 = db.getNotificationIds(milk.id).get(0);
        // deleteIntent stands for the user swiping the notification; only the stored row is
        // dropped.
        send(notifications.getNotification(id2).deleteIntent);
        assertTrue(db.getNotificationIds(milk.id).isEmpty());
    }

    @Test
    public void shutdownStoresTheTime() {
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        idle();
        // Shutdown stores the current time under the preference "k". It must lie between the
        // moments just before and just after the broadcast.
        long k = PreferenceManager.getDefaultSharedPreferences(app).getLong("k", 0);
        assertTrue(k >= before && k <= System.currentTimeMillis());
    }

    @Test
    public void bootReschedulesAndShowsWhatFellDueWhileOff() {
        long now = System.currentTimeMillis(), day = 86400000L;
        Task2 t = new Task2("Take pills"); // daily since 3 days, 1 hour ago, 5 times
        // Daily times fall 3d1h, 2d1h, 1d1h and 1h ago, with a fifth one ahead. The "k" set below
        // is 2.5 days ago, so only the last three past times come after it, and boot shows a
        // single notification for them.
        t.reminder = new Recurrence(new Date(now - 3 * day - 3600000L), 3, 1, 5);
        db.insertTask(t);
        Task2 u = new Task2("Stretch");
        db.insertTask(u);
        // Adds a type 1 snooze row one hour ahead with no armed alarm, so boot must arm it from
        // the table.
        db.insertAlarmId(u.id, 1, now + 3600000L, 1); // a snooze still ahead
        // "k" holds the last shutdown time, the same key the shutdown test checks.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("k", now - 5 * day / 2).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // 2 days, 1 day and 1 hour ago fell inside the time the device was off
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Take pills", title(shown.get(0)));
        assertEquals("(3/5) ", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(t.reminder.nextOccurrence().getTime(), alarm(".time_reminder_triggered").getTriggerAtMs());
        assertEquals(now + 3600000L, alarm(".snooze_triggered").getTriggerAtMs());
        assertEquals(1, db.getAlarmsByTaskAndType(u.id, 1).size());
        // Boot also arms the laziness alarm, since open tasks exist.
        assertNotNull(alarm(".laziness_triggered"));
    }

    @Test
    public void packageReplacedWritesDefaultsAndReschedulesWithoutShowing() {
        Task2 t = new Task2("Renew passport");
        t.reminder = new Recurrence(new Date(System.currentTimeMillis() + 7200000L));
        db.insertTask(t);
        ReminderManager.scheduleTimeReminder(app, db, t, false);
        // The old row id is kept to show that rescheduling replaces the row rather than keeping
        // it.
        int oldRow = db.getAlarmsByTaskAndType(t.id, 0).get(0).id;

        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        idle();

        // The package update writes default preferences, such as the welcome-screen key.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains(app.getString(R.string.preference_show_welcome_screen_key)));
        List<Stamp> rows = db.getAlarmsByTaskAndType(t.id, 0);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0).id != oldRow);
        ShadowAlarmManager.ScheduledAlarm a = alarm(".time_reminder_triggered");
        assertEquals(t.reminder.start.getTime(), a.getTriggerAtMs());
        // The alarm's ALARM_ID extra points at the new row.
        assertEquals(rows.get(0).id, intentOf(a.operation).getIntExtra("ALARM_ID", -1));
        // The start is two hours ahead, so rescheduling shows nothing.
        assertEquals(0, notifications.size());
    }

    @Test
    public void lazinessAlarmFollowsOpenTasksAndShowsNotification() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        String key = app.getString(R.string.preference_laziness_monitor_key);
        // With the never value, even an open task arms no laziness alarm.
        pref.edit().putString(key, app.getString(R.string.never_value)).commit();
        db.insertTask(new Task2("Tidy up"));
        assertNull(alarm(".laziness_triggered"));

        // "3" is the interval in days and "ac" is minutes after midnight: 10*60+15 = 615, which is
        // 10:15.
        pref.edit().putString(key, "3").putInt("ac", 10 * 60 + 15).commit();
        Task2 t = new Task2("Sort photos");
        // Inserting the task alone arms the alarm, with no explicit schedule call.
        db.insertTask(t);
        ShadowAlarmManager.ScheduledAlarm a = alarm(".laziness_triggered");
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(a.getTriggerAtMs());
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        // Three days in milliseconds: 3 * 86400000 = 259200000.
        assertEquals(3 * 86400000L, a.getIntervalMs());
        assertEquals(AlarmManager.RTC_WAKEUP, a.getType());

        fire(a);
        // The laziness notification uses id 0.
        Notification n = notifications.getNotification(0);
        assertEquals(app.getString(R.string.laziness_monitor), title(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntents()[shadowOf(n.contentIntent).getSavedIntents().length - 1];
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Once every task is done, the monitor stops.
        for (Task2 open2 : db.searchTasks(null, null)) {
            // Setting progress to max_progress marks the task done.
            open2.progress = app.getResources().getInteger(R.integer.max_progress);
            db.updateTask(open2);
        }
        assertNull(alarm(".laziness_triggered"));
    }

    /**
     * Incremented on each fix, so no two simulated fixes share a timestamp.
     */
    private static long fixTime = 1;

    private static void moveTo(ShadowLocationManager gps, double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis() + fixTime++);
        gps.simulateLocation(l);
        idle();
    }

    /** Runs the geofence service the stand-in started for this task, if any. */
    private boolean runGeofenceService(int taskId) {
        // Drains the queue of started services and runs only the geofence service for taskId.
        // Other intents are consumed and discarded, and it returns false when none matches.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (GeofenceIntentService.class.getName().equals(i.getComponent().getClassName())
                    && i.getIntExtra("TASK_ID", -1) == taskId) {
                // Calls onHandleIntent directly on a created service, so the intent is handled
                // synchronously on the test thread.
                Robolectric.buildIntentService(GeofenceIntentService.class, i).create().get().onHandleIntent(i);
                idle();
                return true;
            }
        }
        return false;
    }

    @Test
    public void approvingLocationReminderRegistersGeofenceThatNotifiesOnEachEntryUntilSpent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The GPS feature, permission and enabled provider together let the editor read a current
        // location.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This first fix becomes the center of the geofence picked below.
        moveTo(gps, 32.0853, 34.7818);

        TaskEditorActivity editor = Robolectric.buildActivity(TaskEditorActivity.class,
                new Intent(app, TaskEditorActivity.class).putExtra("REQ_CODE", 1)).setup().get();
        ((EditText) editor.findViewById(R.id.title_edit_text)).setText("Buy bread");
        editor.findViewById(R.id.open_quick_location_reminder_menu_text_view).performClick();
        // The index db.getLocations().size() points just past the saved locations.
        pick(dialog(editor, "ListPicker"), db.getLocations().size()); // current location, on entering
        editor.findViewById(R.id.location_reminder_repeat_switch).performClick(); // 2 times
        // Leaving before saving means registration starts no service, which the assertFalse below
        // confirms.
        moveTo(gps, 32.2, 34.9); // walk away before saving
        editor.findViewById(R.id.approve_image_view).performClick();
        int id = db.searchTasks(null, "Buy bread").get(0).id;
        assertFalse(runGeofenceService(id));

        // The repeat count is 2; each entry raises geofence.completed by one and shows the
        // matching text.
        for (int n = 1; n <= 2; n++) {
            moveTo(gps, 32.0853, 34.7818); // enter
            assertTrue(runGeofenceService(id));
            assertEquals(n, db.getTaskById(id).geofence.completed);
            List<Integer> ids = db.getNotificationIds(id);
            Notification shown = notifications.getNotification(ids.get(ids.size() - 1));
            assertEquals("Buy bread", title(shown));
            assertEquals("(" + n + "/2) ", shown.extras.getString(Notification.EXTRA_TEXT));
            if (n == 1) { // snoozed: a type-2 alarm that brings the location notification back
                send(shown.actions[1].actionIntent);
                TransparentActivity picker = Robolectric.buildActivity(TransparentActivity.class,
                        shadowOf(app).getNextStartedActivity()).setup().get();
                pick(dialog(picker, "ListPicker"), halfHour(db));
                // A location snooze is stored as type 2, not type 1.
                assertEquals(1, db.getAlarmsByTaskAndType(id, 2).size());
                fire(alarm(".snooze_triggered"));
                assertEquals("Buy bread [" + app.getString(R.string.snoozed) + "]",
                        title(notifications.getNotification(db.getNotificationIds(id).get(0))));
                assertTrue(db.getAlarmsByTaskAndType(id, 2).isEmpty());
            }
            moveTo(gps, 32.2, 34.9); // leave
            // Leaving does not run the service.
            assertFalse(runGeofenceService(id));
        }
        moveTo(gps, 32.0853, 34.7818); // no repetition left: the geofence is gone
        assertFalse(runGeofenceService(id));
    }

    @Test
    public void deletingTasksWithdrawsTheirAlarmsSnoozesAndNotifications() {
        Task2 t = remindNow("Call bank", 3);
        // Adds a snooze ten minutes (600000 ms) ahead for the task about to be deleted.
        ReminderManager.scheduleSnooze(app, db, t.id, System.currentTimeMillis() + 600000L, true, 1, false);
        Task2 done = remindNow("Fix bike", 3);
        ReminderManager.deleteTask(app, t, db, LocationServices.getGeofencingClient(app)); // MyTasksFragment's delete
        assertNull(db.getTaskById(t.id));
        assertTrue(db.getAlarmsByTaskAndType(t.id, 0).isEmpty() && db.getAlarmsByTaskAndType(t.id, 1).isEmpty());
        assertNull(alarm(".snooze_triggered"));
        // Only the other task's notification is left after the delete.
        assertEquals(1, notifications.size());
        assertEquals(done.id, intentOf(alarm(".time_reminder_triggered").operation).getIntExtra("TASK_ID", -1));

        done.progress = app.getResources().getInteger(R.integer.max_progress);
        db.updateTask(done);
        // Purging with true removes the completed task, its alarm and its notification.
        ReminderManager.purgeTasks(app, db, LocationServices.getGeofencingClient(app), true); // "delete completed"
        assertNull(db.getTaskById(done.id));
        assertNull(alarm(".time_reminder_triggered"));
        assertEquals(0, notifications.size());
        // One task is left, which neither delete touched.
        assertEquals(1, db.searchTasks(null, null).size());
    }
}
