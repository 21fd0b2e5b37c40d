/*
 * Drives the missed-call path end to end under Robolectric. Each test broadcasts phone-state
 * changes carrying a fixed incoming number and idles the main looper so the receiver runs. It then
 * checks the notifications, started activities, alarms and database rows that follow. A fake
 * contacts provider answers every lookup with one row, so the caller name and contact id are known
 * in advance. Notification actions and the popup dialog both lead into TransparentActivity, which
 * the tests build from the started intent. setUp must run first: it resets the database, registers
 * the provider and grants contact access.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.ReminderTest.alarm;
import static il.cydetro.androminder.ReminderTest.halfHour;
import static il.cydetro.androminder.ReminderTest.intentOf;
import static il.cydetro.androminder.ReminderTest.pick;
import static il.cydetro.androminder.ReminderTest.send;
import static il.cydetro.androminder.ReminderTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The missed-call monitor: PHONE_STATE broadcasts to MyBroadcastReceiver, then its answers. */
@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    /**
     * Sent as EXTRA_INCOMING_NUMBER in every broadcast; the call-now test expects the same digits
     * back in the tel: URI it dials.
     */
    private static final String NUMBER = "0501234567";
    private Application app;
    private AndroMinderDatabase db;
    /**
     * Shadow of the system NotificationManager, used to count what is shown and to confirm that
     * actions cancel it.
     */
    private ShadowNotificationManager notifications;

    /** The phone book: every number belongs to Alice. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the uri, selection and sort order and returns one row shaped like the
         * projection, so any number resolves to the same contact. The display-name column gets the
         * fixed name, the _ID column "42" (the call-back task's contact id is checked against it),
         * and any other column a fixed key string. The projection must be non-null, since its
         * length sizes the row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i]) ? "Alice"
                        : ContactsContract.PhoneLookup._ID.equals(projection[i]) ? "42" : "alice-key";
            }
            c.addRow(row);
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = ReminderTest.freshDatabase();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Registered under ContactsContract.AUTHORITY so that PhoneLookup queries made through the
        // app's resolver reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Granted by default so calls get reported; one test denies it to check the receiver stays
        // silent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }


    /**
     * Sends each state as its own broadcast and idles after each, so the receiver handles them
     * strictly in the given order. RINGING then IDLE counts as missed; an OFFHOOK in between
     * counts as answered.
     */
    private void phone(String... states) {
        for (String state : states) {
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                    .putExtra(TelephonyManager.EXTRA_STATE, state)
                    .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, NUMBER));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Notification missedCall() {
        // Ringing followed straight by idle is a missed call; exactly one notification must
        // result.
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        List<Notification> shown = notifications.getAllNotifications();
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void missedCallNotificationCallLaterMakesCallBackTask() throws Exception {
        Notification n = missedCall();
        assertEquals(app.getString(R.string.missed_call), title(n));
        assertEquals(String.format(app.getString(R.string.missed_call_from_format), "Alice"),
                n.extras.getString(Notification.EXTRA_TEXT));
        // The action order is fixed (0 dismiss, 1 call now, 2 call later), and the sends below
        // index into it.
        assertEquals(app.getString(R.string.dismiss), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.call_now), n.actions[1].title.toString());
        assertEquals(app.getString(R.string.call_later), n.actions[2].title.toString());
        // One notification id is stored under key -1 for the missed call.
        assertEquals(1, db.getNotificationIds(-1).size());

        send(n.actions[2].actionIntent);
        // Call later does not act in place; it starts an activity whose intent carries the caller
        // name that becomes the task title.
        Intent later = shadowOf(app).getNextStartedActivity();
        assertEquals("Alice", later.getStringExtra("CALLER_NAME"));
        TransparentActivity picker = Robolectric.buildActivity(TransparentActivity.class, later).setup().get();
        // The missed-call notification is already cancelled once the picker activity is set up.
        assertEquals(0, notifications.size());
        // Picking the 30-minute offset creates the call-back task and closes the picker.
        pick(dialog(picker, "ListPicker"), halfHour(db));

        // Looked up by the caller name because the new task's id is not known in advance.
        Task2 task = db.searchTasks(null, "Alice").get(0);
        assertEquals(String.format(app.getString(R.string.call_back_format), "Alice"), task.title);
        // The contact id is copied from the provider's _ID column.
        assertEquals("42", task.contact.contactId);
        assertEquals(task.id, intentOf(alarm(".time_reminder_triggered").operation).getIntExtra("TASK_ID", -1));
        // The last broadcast tells the list that a single task was added.
        Intent added = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".add_single_task", added.getAction());
        assertEquals(task.id, added.getIntExtra("TASK_ID", -1));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void callNowDialsAfterAskingForThePermissionAndFinishes() throws Exception {
        send(missedCall().actions[1].actionIntent);
        Intent now = shadowOf(app).getNextStartedActivity();
        // Built before CALL_PHONE is granted, the activity requests the permission instead of
        // dialling.
        TransparentActivity asking = Robolectric.buildActivity(TransparentActivity.class, now).setup().get();
        assertEquals(0, notifications.size());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(asking).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // After the grant, a second activity built from the same intent dials at once.
        TransparentActivity calling = Robolectric.buildActivity(TransparentActivity.class, now).setup().get();
        Intent call = shadowOf(calling).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + NUMBER, call.getData().toString());
        assertTrue(calling.isFinishing());
    }

    @Test
    public void onlyUnansweredCallsWithContactsPermissionAndMonitorOnAreReported() {
        // OFFHOOK between ringing and idle marks the call as answered, so nothing is reported.
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0, notifications.size());
        // With the monitor preference off, even a missed call shows nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_missed_calls_monitor_key), false).commit();
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0, notifications.size());
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_missed_calls_monitor_key), true).commit();
        // The monitor is back on, but without READ_CONTACTS the call still goes unreported.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0, notifications.size());
    }

    /**
     * Enables popup mode, simulates a missed call and returns the activity intent the receiver
     * started for it.
     */
    private Intent popup() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_show_notification_in_popup_key), true).commit();
        phone(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        return shadowOf(app).getNextStartedActivity();
    }

    // Turned while the call-later picker is open: no second notification id is kept.
    @Test
    public void popupCallLaterOutlastsRotation() {
        ActivityController<TransparentActivity> popup = Robolectric.buildActivity(TransparentActivity.class, popup()).setup();
        click(dialog(popup.get(), "AlertDialog"), AlertDialog.BUTTON_POSITIVE); // call later
        // Baseline count taken before the activity is recreated.
        int ids = db.getNotificationIds(-1).size();
        // recreate() simulates a configuration change; the picker must be shown again by the new
        // instance, and the pick is made there.
        pick(dialog(popup.recreate().get(), "ListPicker"), halfHour(db));
        assertTrue(popup.get().isFinishing());
        assertEquals(0, notifications.size());
        assertEquals(ids, db.getNotificationIds(-1).size());
    }

    @Test
    public void popupModeShowsMissedCallDialogWhoseCallNowDials() {
        // Granted up front so call now dials directly instead of asking for the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent start = popup();
        assertEquals(app.getPackageName() + ".missed_call_triggered", start.getAction());
        TransparentActivity popup = Robolectric.buildActivity(TransparentActivity.class, start).setup().get();
        assertEquals(1, notifications.size()); // the icon-only one

        AlertDialog d = dialog(popup, "AlertDialog");
        assertEquals(String.format(app.getString(R.string.missed_call_from_format), "Alice"),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        // In the popup the positive button is call later and the negative one is call now.
        assertEquals(app.getString(R.string.call_later), d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        click(d, AlertDialog.BUTTON_NEGATIVE); // call now
        assertEquals(Intent.ACTION_CALL, shadowOf(popup).getNextStartedActivity().getAction());
        assertEquals(0, notifications.size());
        assertTrue(popup.isFinishing());
        // The lookup finds no AlertDialog after call now, so the dialog is dismissed along with
        // the activity.
        assertNull(dialog(popup, "AlertDialog"));
    }
}
