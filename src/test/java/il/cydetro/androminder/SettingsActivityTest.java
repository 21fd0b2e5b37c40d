/*
 * Robolectric tests that change one preference at a time on the settings screen, through the
 * AppProcess helpers, and then check its effect elsewhere in the app. The effects checked are the
 * language and layout direction of newly started screens and the widget service, the time text in
 * the task editor, sound and vibration on the laziness notification, the laziness alarm's repeat
 * interval, and the editor's soft keyboard state. Before each test, setUp starts the app process
 * and writes the default preferences, so every test starts from the defaults. In each test the
 * preference is changed first, and only then is a new activity, service or broadcast created, so
 * that it reads the new value.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.idle;
import static il.cydetro.androminder.AppProcess.openSettings;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The application from the Robolectric runtime, used as the Context for intents, preferences,
     * the database and system services.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
        // What the launch does (SplashActivity -> ReminderManager.initOnLaunch).
        ReminderManager.setDefaultPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
    }


    /**
     * The unchecked cast is needed because the activity class is loaded by name from the intent's
     * component, so the intent must name its component explicitly. setup() drives the new activity
     * through its lifecycle until it is visible, and the instance is returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /**
     * Looks up the preference by the string behind the key resource and returns its summary text;
     * the preference must exist and must have a summary.
     */
    private String summary(SettingsActivity activity, int keyRes) {
        return activity.findPreference(activity.getString(keyRes)).getSummary().toString();
    }

    /**
     * Stores a new task with only a title, so the laziness monitor has an open task to count.
     */
    private static Task2 insertTask(Context context, String title) {
        Task2 task = new Task2(title);
        AndroMinderDatabase.getInstance(context).insertTask(task);
        return task;
    }

    // A device in Arabic lays the screens out right to left; choosing English gives English
    // resources and left to right to the screens and the widget list.
    @Test
    @Config(qualifiers = "ar")
    public void languageSetsTheResourcesAndLayoutDirection() throws Exception {
        MainActivity main = start(new Intent(context, MainActivity.class));
        // The qualifier "ar" alone makes the main screen lay out right to left, before any
        // preference has been touched.
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());

        SettingsActivity settings = openSettings();
        assertEquals(View.LAYOUT_DIRECTION_RTL, settings.getWindow().getDecorView().getLayoutDirection());
        // Choosing the language value "en" updates the preference's summary at once, with the
        // chosen entry in brackets.
        click(settings, R.string.preference_language_key, "en");
        assertEquals("The language of the app [English]", summary(settings, R.string.preference_language_key));

        // A fresh MainActivity is started because it is the one that reads the new language; the
        // earlier instance is not checked again.
        main = start(new Intent(context, MainActivity.class));
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.getWindow().getDecorView().getLayoutDirection());
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The widget's list service is also created only after the change, and it must report
        // English resources as well.
        MyWidgetRemoteViewsService service = Robolectric.setupService(MyWidgetRemoteViewsService.class);
        assertEquals("en", service.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    // Date and time formats as the editor shows them.
    @Test
    public void dateAndTimeFormatsReachTheEditor() throws Exception {
        SettingsActivity settings = openSettings();
        // The date and time formats are set before the task is stored, so the editor builds its
        // text from both of them.
        click(settings, R.string.preference_date_format_key, "yyyy-MM-dd");
        click(settings, R.string.preference_time_format_key, "24");
        assertEquals("How times are shown [24-hour (13:30)]", summary(settings, R.string.preference_time_format_key));

        Calendar calendar = Calendar.getInstance();
        // The reminder is 2 January 2030 at 13:30 local time, so with yyyy-MM-dd and the 24-hour
        // format the text begins "2030-01-02 13:30"; startsWith leaves room for any text after it,
        // and the assertion message shows the actual text when it fails.
        calendar.set(2030, Calendar.JANUARY, 2, 13, 30);
        Task2 task = new Task2("meeting");
        task.reminder = new Recurrence(calendar.getTime());
        AndroMinderDatabase.getInstance(context).insertTask(task);

        // REQ_CODE 2 together with the TASK_ID extra opens the stored task in the editor.
        AppCompatActivity editor = start(new Intent(context, TaskEditorActivity.class).putExtra("REQ_CODE", 2).putExtra("TASK_ID", task.id));
        TextView time = editor.findViewById(R.id.time_reminder_time_value_text_view);
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("2030-01-02 13:30"));
    }

    /**
     * Clears all notifications first, so that getNotification(0) can only return the one posted
     * for this broadcast. The explicit broadcast carries the laziness action, and idle() runs the
     * main looper so the receiver has posted its notification before it is read.
     */
    private Notification lazinessNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        context.sendBroadcast(new Intent(context, MyBroadcastReceiver.class).setAction(context.getPackageName() + ".laziness_triggered"));
        idle();
        return shadowOf(manager).getNotification(0);
    }

    // Sound and vibration modes, seen on the laziness reminder.
    @Test
    public void soundAndVibrationModesShapeTheReminder() throws Exception {
        Notification notification = lazinessNotification();
        // Only the sound and vibrate bits of defaults are compared, so other default bits do not
        // affect the check; in the default modes both bits must be set.
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        SettingsActivity settings = openSettings();
        click(settings, R.string.preference_sound_mode_key, context.getString(R.string.sound_mode_chosen_value));
        click(settings, R.string.preference_vibration_mode_key, context.getString(R.string.vibration_mode_on_value));
        // A click with no value on the sound preference must open the system ringtone picker for a
        // result.
        click(settings, R.string.preference_notification_sound_key, null);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        // The picked ringtone is returned to the settings screen as the picker would return it,
        // and the next laziness notification must use exactly that Uri.
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        notification = lazinessNotification();
        assertEquals(sound, notification.sound);
        assertNotNull(notification.vibrate);
        // With a chosen sound and vibration set on, the notification carries its own sound and
        // vibration pattern, so both default bits are cleared.
        assertEquals(0, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        click(settings, R.string.preference_sound_mode_key, context.getString(R.string.sound_mode_silent_value));
        click(settings, R.string.preference_vibration_mode_key, context.getString(R.string.vibration_mode_off_value));
        notification = lazinessNotification();
        assertNull(notification.sound);
        assertNull(notification.vibrate);
    }

    /**
     * Returns the interval of the first repeating alarm found, since one-shot alarms have an
     * interval of 0; a result of 0 means that no repeating alarm is scheduled.
     */
    private long lazinessInterval() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval > 0) return alarm.interval;
        }
        return 0;
    }

    // A changed laziness period reschedules the alarm; the summary shows the period and check time.
    @Test
    public void lazinessMonitorIsRescheduledOnChange() throws Exception {
        // The monitor is expected to be scheduled once an open task exists, with the default
        // period of 5 days.
        insertTask(context, "open task");
        assertEquals(TimeUnit.DAYS.toMillis(5), lazinessInterval());

        SettingsActivity settings = openSettings();
        assertEquals("A reminder of open tasks [Every 5 days, at 10:00 AM]", summary(settings, R.string.preference_laziness_monitor_key));
        click(settings, R.string.preference_laziness_monitor_key, "1");
        assertEquals(TimeUnit.DAYS.toMillis(1), lazinessInterval());
        // The time format also changes the laziness summary, from "10:00 AM" to "10:00", and the
        // period text changes from "5 days" to "day".
        click(settings, R.string.preference_time_format_key, "24");
        assertEquals("A reminder of open tasks [Every day, at 10:00]", summary(settings, R.string.preference_laziness_monitor_key));
        // The "never" value must leave no repeating alarm at all, which lazinessInterval reports
        // as 0.
        click(settings, R.string.preference_laziness_monitor_key, context.getString(R.string.never_value));
        assertEquals(0, lazinessInterval());
    }

    /**
     * Starts the editor for a new task (REQ_CODE 1) and keeps only the state bits of
     * softInputMode, dropping the adjust bits.
     */
    private int keyboardState() throws Exception {
        AppCompatActivity editor = start(new Intent(context, TaskEditorActivity.class).putExtra("REQ_CODE", 1));
        return editor.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
    }

    @Test
    public void keyboardPreferenceOpensTheKeyboardForANewTask() throws Exception {
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE, keyboardState());
        // One click with no value on the keyboard preference is enough to turn the editor's
        // requested keyboard state from visible to hidden.
        click(openSettings(), R.string.preference_keyboard_popup_key, null);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, keyboardState());
    }
}
