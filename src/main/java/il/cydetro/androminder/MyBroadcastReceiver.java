/*
 * Handles every broadcast the app receives in one onReceive. It first watches phone-state changes
 * to spot missed calls. It then dispatches on the intent action to these cases: time-reminder and
 * snooze alarms, the notification dismiss, delete and snooze buttons, the laziness prompt,
 * shutdown, boot and app upgrade. Missed-call detection keeps its state in static fields because
 * each broadcast reaches a fresh receiver instance, so the ringing, off-hook and idle events are
 * matched up within one process. The time-reminder and snooze-alarm paths load the task from
 * AndroMinderDatabase, record a notification id, show the notification through ReminderManager and
 * then broadcast update_single_task with the task id.
 */
package il.cydetro.androminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;

import il.cydetro.model.ContactRef;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import java.lang.reflect.Method;

public class MyBroadcastReceiver extends BroadcastReceiver
{
    /**
     * Set on RINGING and cleared on IDLE; together with offHook it tells an unanswered call from
     * an answered one across separate broadcasts.
     */
    private static boolean ringing = false;
    private static boolean offHook = false;
    /**
     * Captured at RINGING so the caller is still known when the later IDLE broadcast arrives.
     */
    private static String incomingNumber = null;


    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Note: This method (onReceive) is called from the main thread (!).

        context = AppUtils.applyLanguage(context, context.getString(R.string.preference_language_key));

        ReminderManager.initCrashlytics(context);

        // A null intent stops here after only language and Crashlytics setup, so no preference or
        // database work happens.
        if (null == intent)
            return;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        AndroMinderDatabase db = AndroMinderDatabase.getInstance(context.getApplicationContext());

        // Runs for every broadcast, not only phone-state ones; intents without EXTRA_STATE pass
        // through with state null. Monitoring is on when the preference was never written.
        if (sharedPrefs.getBoolean(context.getString(R.string.preference_missed_calls_monitor_key), true))
        {

            Bundle bundle = null;

            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (null != state)
            {
                // A call that rang and went idle without going off-hook is a missed call.

                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING))
                {
                    ringing = true;
                    bundle = intent.getExtras();
                    incomingNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
                else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
                    offHook = true;
                else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE))
                {
                    // Example: RINGING then IDLE shows a missed-call notification, while RINGING,
                    // OFFHOOK, IDLE does not, because offHook is true. Nothing is shown without
                    // the contacts permission that the name lookup needs.
                    if (ringing && !offHook && (null != incomingNumber))
                    {
                        if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                        {
                            int notificationId = db.insertNotificationId(-1, 2);
                            ContactRef contactRefTemp = new ContactRef(null, null);
                            // contactRefTemp is filled as an output argument and passed on to the
                            // notification along with the name.
                            String name = TaskHelper.lookupContactName(context, incomingNumber, contactRefTemp);
                            ReminderManager.showMissedCallNotification(context, notificationId, incomingNumber, name, contactRefTemp);
                        }
                    }

                    // Reset on every IDLE, whether or not a notification was shown, so the next
                    // call starts clean.
                    ringing = false;
                    offHook = false;
                    incomingNumber = null;
                }
            }
        }

        // Actions are the package name plus a suffix. The missed-call block above doesn't return,
        // so a phone-state intent also reaches this chain, where it matches no branch.
        if ((context.getPackageName() + ".time_reminder_triggered").equals(intent.getAction()))
        {
            // Probably a time reminder triggered.

            int taskId = intent.getIntExtra("TASK_ID", -1);
            // The fired alarm's row is deleted before the task lookup, so it goes even when the
            // lookup below returns early.
            int alarmId = intent.getIntExtra("ALARM_ID", -1);

            if (-1 != alarmId)
                db.deleteAlarm(alarmId);

            if (-1 != taskId)
            {
                Task2 task = db.getTaskById(taskId);

                if (null == task)
                    return;
                // A task deleted, or stripped of its reminder, after the alarm was set ends here
                // with no notification.
                if (!task.hasReminder())
                    return;

                int notificationId = db.insertNotificationId(task.id, 0);

                // The trigger count comes from task.reminder.countPassed(), whereas the snooze
                // path uses the count carried in the intent.
                ReminderManager.showReminderNotification(task, context, notificationId, R.drawable.notif_icon_time_white, task.reminder.countPassed(), true, false);

                // Asks ReminderManager to schedule the task's time reminder again now that this
                // alarm has fired and its row is gone.
                ReminderManager.scheduleTimeReminder(context, db, task, false);

                // Lets listeners for update_single_task refresh just this task.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(context.getPackageName() + ".update_single_task");
                broadcastIntent.putExtra("TASK_ID", taskId);
                context.sendBroadcast(broadcastIntent);
            }
        }
        else if ((context.getPackageName() + ".snooze_triggered").equals(intent.getAction()))
        {
            // Most likely a snooze has expired

            int taskId = intent.getIntExtra("TASK_ID", -1);
            int alarmId = intent.getIntExtra("ALARM_ID", -1);

            if (-1 != alarmId)
                db.deleteAlarm(alarmId);
            if (-1 != taskId)
            {
                // NOTIF_TYPE true, which is also the default when the extra is missing, means a
                // time reminder; false means a geofence one. NUM_TIMES_TRIGGERED defaults to 1.
                boolean timeReminderNotGeofence = intent.getBooleanExtra("NOTIF_TYPE", true);
                int numTimesTriggered = intent.getIntExtra("NUM_TIMES_TRIGGERED", 1);

                Task2 task = db.getTaskById(taskId);

                if (timeReminderNotGeofence)
                {
                    if (null == task)
                        return;
                    if (!task.hasReminder())
                        return;

                    int notificationId = db.insertNotificationId(task.id, 0);

                    // Unlike the time-reminder alarm path, nothing is rescheduled here; the snooze
                    // only shows the notification again with the carried count.
                    ReminderManager.showReminderNotification(task, context, notificationId, R.drawable.notif_icon_time_white, numTimesTriggered, true, true);
                }
                else
                {
                    // Geofence trigger

                    if (null == task)
                        return;
                    if (!task.hasGeofence())
                        return;

                    // Geofence notifications are recorded with 1 where the time branches pass 0,
                    // and they use the location icon.
                    int notificationId = db.insertNotificationId(task.id, 1);

                    ReminderManager.showReminderNotification(task, context, notificationId, R.drawable.notif_icon_location_white, numTimesTriggered, false, true);
                }

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(context.getPackageName() + ".update_single_task");
                broadcastIntent.putExtra("TASK_ID", taskId);
                context.sendBroadcast(broadcastIntent);
            }
        }
        else if ((context.getPackageName() + ".laziness_triggered").equals(intent.getAction()))
        {
            ReminderManager.showLazinessNotification(context);
        }
        else if ((context.getPackageName() + ".dismiss_notif").equals(intent.getAction()))
        {
            int notificationId = intent.getIntExtra("NOTIF_ID", -1);

            // -1 is the default for a missing extra, so an intent without NOTIF_ID does nothing.
            if (-1 != notificationId)
                ReminderManager.cancelNotification(context, db, notificationId);
        }
        else if ((context.getPackageName() + ".delete_notif").equals(intent.getAction()))
        {
            int notificationId = intent.getIntExtra("NOTIF_ID", -1);

            // Only drops the stored id; unlike dismiss_notif, this branch doesn't call
            // cancelNotification.
            if (-1 != notificationId)
                db.deleteNotificationId(notificationId);
        }
        else if ((context.getPackageName() + ".snooze_notif").equals(intent.getAction()))
        {
            int taskId = intent.getIntExtra("TASK_ID", -1);
            boolean timeReminderNotGeofence = intent.getBooleanExtra("NOTIF_TYPE", true);
            int numTimesTriggered = intent.getIntExtra("NUM_TIMES_TRIGGERED", 1);

            int notificationId = intent.getIntExtra("NOTIF_ID", -1);

            // The notification is cancelled even when TASK_ID is missing; the picker below opens
            // only when a task id is present.
            if (-1 != notificationId)
                ReminderManager.cancelNotification(context, db, notificationId);

            if (-1 != taskId)
            {
                // Collapse the status bar panels before showing the TransparentActivity

                try
                {
                    // StatusBarManager isn't public API, so it is reached by reflection:
                    // collapsePanels from API 17 on, collapse before that. Any failure, such as a
                    // missing class or method or a refused call, is logged and the snooze picker
                    // still opens.
                    Object statusBarManager = context.getSystemService("statusbar");
                    Method collapse = null;
                    Class<?> statusBarManagerClass = Class.forName("android.app.StatusBarManager");
                    if (Build.VERSION.SDK_INT >= 17)
                        collapse = statusBarManagerClass.getMethod("collapsePanels");
                    else
                        collapse = statusBarManagerClass.getMethod("collapse");
                    collapse.setAccessible(true);
                    collapse.invoke(statusBarManager);
                }
                catch (Exception ex)
                {
                    Crashlytics.logException(ex);
                }

                // Let the user select the snooze option
                Intent i = new Intent(context, TransparentActivity.class);
                i.setAction(context.getPackageName() + ".select_snooze");
                // NEW_TASK is required to start an activity from a receiver's context; with
                // MULTIPLE_TASK a new task is made even if one already exists.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                // Task id, reminder type and trigger count are forwarded unchanged.
                i.putExtra("TASK_ID", taskId);
                i.putExtra("NOTIF_TYPE", timeReminderNotGeofence);
                i.putExtra("NUM_TIMES_TRIGGERED", numTimesTriggered);
                context.startActivity(i);
            }
        }
        else if ((Intent.ACTION_SHUTDOWN.equals(intent.getAction())) || ("android.intent.action.QUICKBOOT_POWEROFF".equals(intent.getAction())))
        {
            // Shutdown
            sharedPrefs.edit().putLong("k", System.currentTimeMillis()).apply();
        }
        else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
        {
            // Reboot

            ReminderManager.restoreAllReminders(context, db, LocationServices.getGeofencingClient(context), true);
        }
        else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction()))
        {
            // Upgrade

            ReminderManager.setDefaultPreferences(sharedPrefs, context);

            // One geofencing client serves both calls. Everything is cancelled before being
            // restored, so no registrations from before the upgrade are left behind. Boot restores
            // with true, upgrade with false.
            GeofencingClient geofencingClient = LocationServices.getGeofencingClient(context);
            ReminderManager.cancelAllReminders(context, db, geofencingClient);
            ReminderManager.restoreAllReminders(context, db, geofencingClient, false);
        }
    }
}
