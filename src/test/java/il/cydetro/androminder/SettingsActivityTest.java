package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
        // What the launch does (SplashActivity -> ReminderManager.initOnLaunch).
        ReminderManager.setDefaultPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
    }


    @SuppressWarnings("unchecked")
    private static <T extends Activity> T start(Intent intent) throws Exception {
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    private SettingsActivity openSettings() throws Exception {
        return start(new Intent(context, SettingsActivity.class).putExtra("REQ_CODE", 21));
    }

    // Clicks the preference in the settings list; for a list preference, then picks the entry of value.
    private static Preference click(SettingsActivity activity, int keyRes, String value) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        Preference preference = activity.findPreference(activity.getString(keyRes));
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) screen.onItemClick(activity.getListView(), null, i, 0);
        if (value != null) {
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, ((ListPreference) preference).findIndexOfValue(value), 0);
            dialog.dismiss(); // the dialog posts its dismissal to its (unattached) window
        }
        idle();
        return preference;
    }

    private String summary(SettingsActivity activity, int keyRes) {
        return activity.findPreference(activity.getString(keyRes)).getSummary().toString();
    }

    private static Task2 insertTask(Context context, String title) {
        Task2 task = new Task2(title);
        AndroMinderDatabase.getInstance(context).insertTask(task);
        return task;
    }

    private static List<String> titles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        for (Task2 task : ((MyTasksFragment) main.getSupportFragmentManager().findFragmentByTag("FRAG")).adapter.tasks)
            titles.add(task.title);
        return titles;
    }

    // Main screen -> drawer "Settings" -> choose a sort order -> back: MainActivity recreates
    // itself with the list in the new order; the summary shows the chosen entry.
    @Test
    public void leavingSettingsRecreatesMainActivityWithTheNewSortOrder() throws Exception {
        insertTask(context, "zz last");
        insertTask(context, "aa first");
        MainActivity main = start(new Intent(context, MainActivity.class));
        List<String> before = titles(main);
        List<String> sorted = new ArrayList<>(before);
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        assertNotEquals(sorted, before);

        Intent settingsIntent = openFromDrawer(main, R.id.nav_settings);
        assertEquals(21, settingsIntent.getIntExtra("REQ_CODE", 0));
        assertEquals(21, shadowOf(main).getNextStartedActivityForResult().requestCode);

        SettingsActivity settings = start(settingsIntent);
        click(settings, R.string.preference_sort_tasks_key, context.getString(R.string.title_value));
        assertEquals("The order of the task list [Title]", summary(settings, R.string.preference_sort_tasks_key));
        settings.finish();
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);

        assertTrue(main.isFinishing());
        MainActivity recreated = start(shadowOf(main).getNextStartedActivity());
        assertEquals(sorted, titles(recreated));
    }

    private static Intent openFromDrawer(MainActivity main, int itemId) {
        ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return shadowOf(main).peekNextStartedActivity();
    }

    // A device in Arabic lays the screens out right to left; choosing English gives English
    // resources and left to right to the screens and the widget list.
    @Test
    @Config(qualifiers = "ar")
    public void languageSetsTheResourcesAndLayoutDirection() throws Exception {
        MainActivity main = start(new Intent(context, MainActivity.class));
        assertEquals(View.LAYOUT_DIRECTION_RTL, main.getWindow().getDecorView().getLayoutDirection());

        SettingsActivity settings = openSettings();
        assertEquals(View.LAYOUT_DIRECTION_RTL, settings.getWindow().getDecorView().getLayoutDirection());
        click(settings, R.string.preference_language_key, "en");
        assertEquals("The language of the app [English]", summary(settings, R.string.preference_language_key));

        main = start(new Intent(context, MainActivity.class));
        assertEquals(View.LAYOUT_DIRECTION_LTR, main.getWindow().getDecorView().getLayoutDirection());
        assertEquals("en", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        MyWidgetRemoteViewsService service = Robolectric.setupService(MyWidgetRemoteViewsService.class);
        assertEquals("en", service.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    // Date and time formats and the first weekday as the editor and its date picker show them.
    @Test
    public void dateTimeFormatsAndFirstWeekdayReachTheEditor() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, R.string.preference_date_format_key, "yyyy-MM-dd");
        click(settings, R.string.preference_time_format_key, "24");
        click(settings, R.string.preference_first_weekday_key, "7");
        assertEquals("How times are shown [24-hour (13:30)]", summary(settings, R.string.preference_time_format_key));

        Calendar calendar = Calendar.getInstance();
        calendar.set(2030, Calendar.JANUARY, 2, 13, 30);
        Task2 task = new Task2("meeting");
        task.reminder = new Recurrence(calendar.getTime());
        AndroMinderDatabase.getInstance(context).insertTask(task);

        AppCompatActivity editor = start(new Intent(context, TaskEditorActivity.class).putExtra("REQ_CODE", 2).putExtra("TASK_ID", task.id));
        TextView time = editor.findViewById(R.id.time_reminder_time_value_text_view);
        assertTrue(time.getText().toString(), time.getText().toString().startsWith("2030-01-02 13:30"));

        time.performClick();
        idle();
        DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("DatePicker");
        DatePicker datePicker = findView(picker.getDialog().getWindow().getDecorView(), DatePicker.class);
        assertEquals(Calendar.SATURDAY, datePicker.getFirstDayOfWeek());
    }

    @SuppressWarnings("unchecked")
    private static <V extends View> V findView(View view, Class<V> type) {
        if (type.isInstance(view)) return (V) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                V found = findView(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    private Notification lazinessNotification() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        context.sendBroadcast(new Intent(context, MyBroadcastReceiver.class).setAction(context.getPackageName() + ".laziness_triggered"));
        idle();
        return shadowOf(manager).getNotification(0);
    }

    // Sound, vibration and popup modes, seen on the laziness reminder.
    @Test
    public void soundVibrationAndPopupModesShapeTheReminder() throws Exception {
        Notification notification = lazinessNotification();
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));
        assertTrue((notification.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        SettingsActivity settings = openSettings();
        click(settings, R.string.preference_sound_mode_key, context.getString(R.string.sound_mode_chosen_value));
        click(settings, R.string.preference_vibration_mode_key, context.getString(R.string.vibration_mode_on_value));
        click(settings, R.string.preference_notification_sound_key, null);
        Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        notification = lazinessNotification();
        assertEquals(sound, notification.sound);
        assertNotNull(notification.vibrate);
        assertEquals(0, notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE));

        click(settings, R.string.preference_sound_mode_key, context.getString(R.string.sound_mode_silent_value));
        click(settings, R.string.preference_vibration_mode_key, context.getString(R.string.vibration_mode_off_value));
        notification = lazinessNotification();
        assertNull(notification.sound);
        assertNull(notification.vibrate);

        click(settings, R.string.preference_show_notification_in_popup_key, null);
        assertNull(lazinessNotification());
        Intent popup = shadowOf(context).getNextStartedActivity();
        assertEquals(TransparentActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(context.getPackageName() + ".laziness_triggered", popup.getAction());
    }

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
        insertTask(context, "open task");
        assertEquals(TimeUnit.DAYS.toMillis(5), lazinessInterval());

        SettingsActivity settings = openSettings();
        assertEquals("A reminder of open tasks [Every 5 days, at 10:00 AM]", summary(settings, R.string.preference_laziness_monitor_key));
        click(settings, R.string.preference_laziness_monitor_key, "1");
        assertEquals(TimeUnit.DAYS.toMillis(1), lazinessInterval());
        click(settings, R.string.preference_time_format_key, "24");
        assertEquals("A reminder of open tasks [Every day, at 10:00]", summary(settings, R.string.preference_laziness_monitor_key));
        click(settings, R.string.preference_laziness_monitor_key, context.getString(R.string.never_value));
        assertEquals(0, lazinessInterval());
    }

    private void missedCall() {
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE})
            context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setClass(context, MyBroadcastReceiver.class)
                    .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "0501234567"));
        idle();
    }

    @Test
    public void missedCallsMonitorSwitchesTheMissedCallNotification() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_CONTACTS);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        missedCall();
        assertEquals(0, shadowOf(manager).size());

        click(openSettings(), R.string.preference_missed_calls_monitor_key, null);
        missedCall();
        assertEquals(1, shadowOf(manager).size());
        assertTrue(shadowOf(shadowOf(manager).getAllNotifications().get(0)).getContentText().toString().contains("0501234567"));
    }

    private int keyboardState() throws Exception {
        AppCompatActivity editor = start(new Intent(context, TaskEditorActivity.class).putExtra("REQ_CODE", 1));
        return editor.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
    }

    @Test
    public void keyboardPreferenceOpensTheKeyboardForANewTask() throws Exception {
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE, keyboardState());
        click(openSettings(), R.string.preference_keyboard_popup_key, null);
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN, keyboardState());
    }

    // Settings -> Theme -> a theme -> approve: the widgets and the screens take the new theme.
    @Test
    public void themeChosenInSettingsReachesScreensAndWidgets() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(MyWidgetMiniProvider.class, R.layout.widget_mini);

        SettingsActivity settings = openSettings();
        click(settings, R.string.preference_theme_key, null);
        Intent themeIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity themeEditor = start(themeIntent);
        RecyclerView list = themeEditor.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        themeEditor.findViewById(R.id.approve_image_view).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(themeEditor).getResultCode());
        shadowOf(settings).receiveResult(themeIntent, Activity.RESULT_OK, null);

        Theme chosen = ThemeManager.THEMES[0];
        assertSame(chosen, ThemeManager.getTheme(context));
        Bitmap shown = ((BitmapDrawable) ((ImageView) widgets.getViewFor(widgetId).findViewById(R.id.add_task_image_view)).getDrawable()).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(context.getResources(), chosen.addTaskImageResId)));

        MainActivity main = start(new Intent(context, MainActivity.class));
        TypedValue primary = new TypedValue();
        main.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(context.getColor(chosen.primaryColorRes), primary.data);
    }
}
