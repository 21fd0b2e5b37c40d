/*
 * Robolectric tests of the task editor, grouped by user journey: create, edit, read-only view,
 * guided tour, category, time, location, contact, notes and settings. Each test starts
 * TaskEditorActivity with a REQ_CODE extra (1 for a new task, 2 to edit, 23 to view, or the tour
 * intent). It then acts on views and on dialog fragments found by tag, and answers started
 * activities and permission requests through the Robolectric shadows. After approve, the result
 * intent's TASK_ID is read back from the database. The activity field holds the editor started
 * last, and every helper acts on it, so calling start again moves the helpers to the new instance.
 * idle() after each action runs queued main-looper work, so dialogs and results are in place
 * before the next check.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.VideoView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import il.cydetro.model.Category;
import il.cydetro.model.ContactRef;
import il.cydetro.model.Geofence2;
import il.cydetro.model.Recurrence;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskEditorActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened in setUp; tests store tasks, categories, offsets and locations through it and read
     * saved tasks back.
     */
    private AndroMinderDatabase db;
    /**
     * The editor most recently started; view, click, dialog, permission and result helpers all act
     * on this instance.
     */
    private TaskEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
        db = AndroMinderDatabase.getInstance(app);
        // As on a device, the public directories lie in the external storage that the
        // FileProvider's external-path roots name.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }


    // ---- helpers: start the editor as the app does, and act on its views and dialogs ----

    private TaskEditorActivity start(int reqCode, int taskId) {
        // A taskId of -1 means that no TASK_ID extra is added, which is how a new task is started.
        Intent intent = new Intent(app, TaskEditorActivity.class).putExtra("REQ_CODE", reqCode);
        if (taskId != -1) intent.putExtra("TASK_ID", taskId);
        return start(intent);
    }

    private TaskEditorActivity start(Intent intent) {
        // setup() brings the editor up to a visible, resumed state; idle() then runs the work it
        // posted while starting.
        activity = Robolectric.buildActivity(TaskEditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /**
     * The caller's variable type fixes the view type, so a wrong id or type fails with a
     * ClassCastException at the call site.
     */
    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails the test here instead of doing nothing.
        assertTrue(view(id).performClick());
        idle();
    }

    /**
     * The switch is held pressed only for the click and then released, as a finger would do.
     * Unlike click, this does not check that a listener ran; the checked state is asserted
     * afterwards where it matters.
     */
    private void toggle(int id) {
        Switch s = view(id);
        s.setPressed(true);
        s.performClick();
        s.setPressed(false);
        idle();
    }

    /**
     * Idles first so that a pending fragment transaction is committed; it fails with the tag in
     * the message if no fragment has that tag, and the fragment's dialog must be an AlertDialog.
     */
    private AlertDialog dialog(String tag) {
        idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", f);
        return (AlertDialog) f.getDialog();
    }

    /**
     * The button is one of the DialogInterface constants, such as BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private void press(String tag, int button) {
        dialog(tag).getButton(button).performClick();
        idle();
    }

    /**
     * Clicks the list row at the given position, using the position as the row id as well and
     * passing no row view.
     */
    private void pick(String tag, int item) {
        ListView list = dialog(tag).getListView();
        list.performItemClick(null, item, item);
        idle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void approve() {
        click(R.id.approve_image_view);
    }

    /**
     * Removes the next activity started for a result from the shadow's queue, so the next call
     * sees the launch after it; the peek calls elsewhere leave it in the queue.
     */
    private ShadowActivity.IntentForResult nextForResult() {
        ShadowActivity.IntentForResult r = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(r);
        return r;
    }

    private void answer(ShadowActivity.IntentForResult r, int result, Intent data) {
        // Delivers the result to the editor as if the started activity had finished; idle() then
        // runs the handler's follow-up work.
        shadowOf(activity).receiveResult(r.intent, result, data);
        idle();
    }

    /**
     * Checks that the editor's last request asked for this permission first and with this code,
     * grants the permission in the shadow so later permission checks pass, and calls
     * onRequestPermissionsResult directly. The 300 ms of main-looper time let work that was posted
     * with a short delay run as well.
     */
    private void grant(int requestCode, String permission) {
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Requires RESULT_OK and looks up the task by the TASK_ID in the result intent; if the extra
     * is missing, the lookup uses -1.
     */
    private Task2 savedTask() {
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return db.getTaskById(result.getIntExtra("TASK_ID", -1));
    }

    private Task2 insertTask(String title) {
        Task2 task = new Task2(title);
        db.insertTask(task);
        return task;
    }

    /**
     * Today's date plus the given number of days, at the current time of day; with a positive
     * value it is always in the future.
     */
    private static Date inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, days);
        return c.getTime();
    }

    // ---- J1: create ----

    @Test
    public void createInsertsSchedulesBroadcastsAndReturnsTheId() {
        // A single one-hour offset, so entry 0 of the quick time menu sets a reminder one hour
        // ahead.
        db.insertTimeOffset(new RelativeTime(Calendar.HOUR_OF_DAY, 1));
        start(1, -1);
        ((SeekBar) view(R.id.progress_seek_bar)).setProgress(40);
        // The quick time menu is opened with the seek bar already at 40, so the saved task must
        // keep both the progress and the reminder.
        click(R.id.open_quick_time_reminder_menu_text_view);
        pick("ListPicker", 0);
        approve();

        assertTrue(activity.isFinishing());
        Task2 task = savedTask();
        // No title was typed, so the task is saved under the default title.
        assertEquals("Untitled", task.title);
        assertEquals(40, task.progress);
        assertNotNull(task.reminder);
        // Type 0 is the alarm table entry for a time reminder; exactly one row must exist for the
        // new task.
        assertEquals(1, db.getAlarmsByTaskAndType(task.id, 0).size());
        assertNotNull(shadowOf(activity.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm());
        // Only the last broadcast sent is inspected; it must announce the added task together with
        // its id.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".add_single_task", broadcast.getAction());
        assertEquals(task.id, broadcast.getIntExtra("TASK_ID", -1));
    }

    @Test
    public void cancelSavesNothing() {
        start(1, -1);
        ((EditText) view(R.id.title_edit_text)).setText("Buy milk");
        // The typed title is discarded: cancel finishes with RESULT_CANCELED and leaves the task
        // table empty.
        click(R.id.cancel_image_view);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(db.searchTasks(null, null).isEmpty());
    }

    // ---- J2: edit ----

    @Test
    public void editUpdatesCancelsTheRemovedReminderAndTheNotification() {
        Task2 task = new Task2("Old");
        task.reminder = new Recurrence(inDays(2));
        db.insertTask(task);
        // An alarm is scheduled first, so that the edit has a real time alarm to cancel.
        ReminderManager.scheduleTimeReminder(app, db, task, false);
        assertEquals(1, db.getAlarmsByTaskAndType(task.id, 0).size());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A channel is created because Notification.Builder here takes a channel id; the
        // notification id 77 is the one passed as NOTIF_ID.
        nm.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        nm.notify(77, new Notification.Builder(app, "c").setSmallIcon(R.drawable.reset_default).build());

        start(new Intent(app, TaskEditorActivity.class).putExtra("REQ_CODE", 2).putExtra("TASK_ID", task.id).putExtra("NOTIF_ID", 77));
        // Opening the editor with NOTIF_ID must cancel that notification at once, before anything
        // is edited.
        assertNull(shadowOf(nm).getNotification(77));
        assertEquals("Old", text(R.id.title_edit_text));
        assertEquals("Edit task", activity.getTitle().toString());
        ((EditText) view(R.id.title_edit_text)).setText("New");
        // Switching the time reminder off is the edit that must clear the reminder and delete its
        // alarm row on approve.
        toggle(R.id.time_reminder_switch);
        approve();

        Task2 saved = savedTask();
        assertEquals(task.id, saved.id);
        assertEquals("New", saved.title);
        assertNull(saved.reminder);
        assertTrue(db.getAlarmsByTaskAndType(task.id, 0).isEmpty());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // An edit announces itself with the update action rather than the add action.
        assertEquals(app.getPackageName() + ".update_single_task", broadcasts.get(broadcasts.size() - 1).getAction());
    }

    // ---- J3: read-only view ----

    @Test
    public void viewModeDisablesControlsHidesEmptyCardsAndSavesNothing() {
        Task2 task = new Task2("Look");
        task.textNote = "a note";
        db.insertTask(task);
        // REQ_CODE 23 opens the task read-only.
        start(23, task.id);

        assertEquals("Show task", activity.getTitle().toString());
        assertEquals(View.GONE, view(R.id.menu_card_view).getVisibility());
        // Only the notes card has content, so the category, time, location and contact cards are
        // hidden and the notes card stays visible.
        for (int id : new int[]{R.id.category_card_view, R.id.time_reminder_card_view, R.id.location_reminder_card_view, R.id.contact_card_view}) {
            assertEquals(View.GONE, view(id).getVisibility());
        }
        assertEquals(View.VISIBLE, view(R.id.notes_card_view).getVisibility());
        assertFalse(view(R.id.title_edit_text).isEnabled());
        EditText note = view(R.id.text_note_edit_text);
        assertEquals("a note", note.getText().toString());
        assertFalse(note.isEnabled());
        assertEquals(View.GONE, view(R.id.delete_note_image_view).getVisibility());
        // Back finishes the read-only view; the stored title is unchanged, so nothing was written.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals("Look", db.getTaskById(task.id).title);
    }

    // ---- J5: guided tour (8 -> 29 in portrait, 8 -> 29 -> 53 in landscape) ----

    @Test
    public void tourChainsTheTipsAndRemovesTheExampleCategory() {
        start(1, -1);
        // The help menu item does not start a tip itself; it starts a new editor intent with
        // REQ_CODE 54, which is reused for both orientations.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_help));
        Intent tour = shadowOf(activity).getNextStartedActivity();
        assertEquals(54, tour.getIntExtra("REQ_CODE", 0));
        for (String qualifiers : new String[]{"port", "land"}) {
            // The "+" adds the orientation to the current qualifiers instead of replacing them,
            // and each run starts a fresh editor from the same tour intent.
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
            start(tour);
            // The database starts with no categories, so the tour adds exactly one example
            // category while it runs; the previous run removed it again.
            assertEquals(1, db.getCategories().size());
            // Landscape has one more tip step than portrait, with request code 53.
            int[] steps = qualifiers.equals("port") ? new int[]{8, 29} : new int[]{8, 29, 53};
            for (int step : steps) {
                ShadowActivity.IntentForResult help = nextForResult();
                assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
                assertEquals(step, help.requestCode);
                assertFalse(((List<?>) help.intent.getSerializableExtra("TIP_LIST")).isEmpty());
                // Answering each tip with RESULT_OK starts the next step; after the last step, the
                // editor finishes and the example category is gone.
                answer(help, Activity.RESULT_OK, null);
            }
            assertTrue(activity.isFinishing());
            assertTrue(db.getCategories().isEmpty());
        }
    }

    // ---- J6: category ----

    @Test
    public void categoryPickerSetsTheTappedCategoryAndEditsTheMenu() {
        // Twelve categories whose background colours differ only in the last byte, so Cat0 is
        // 0xff00ff00, Cat1 is 0xff00ff01 and Cat9 is 0xff00ff09.
        for (int i = 0; i < 12; i++) db.insertCategory(new Category("Cat" + i, 0xff00ff00 + i, 0xff000000));
        start(1, -1);
        toggle(R.id.category_switch);
        AlertDialog picker = dialog("CategoryPicker");
        ListView list = picker.findViewById(R.id.list_view);
        // Each row's chip keeps its own colour.
        TextView first = chip(list, 0), second = chip(list, 1);
        assertEquals(0xff00ff00, chipColor(first));
        assertEquals(0xff00ff01, chipColor(second));
        // A row the list recycles for another position reports the category now shown in it.
        View recycled = list.getAdapter().getView(0, null, list);
        // The row is built for position 0 and then rebound to position 9, so the tap must select
        // Cat9 rather than the category the row was first made for.
        list.getAdapter().getView(9, recycled, list).performClick();
        idle();
        assertFalse(picker.isShowing());
        assertEquals("Cat9", text(R.id.category_desc_value_text_view));
        assertTrue(((Switch) view(R.id.category_switch)).isChecked());

        // Tapping the chosen category opens the picker again, and its positive button opens the
        // menu editor with request code 69.
        click(R.id.category_desc_value_text_view);
        press("CategoryPicker", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult editor = nextForResult();
        assertEquals(MenuEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(69, editor.requestCode);
        assertEquals(69, editor.intent.getIntExtra("REQ_CODE", 0));
        answer(editor, Activity.RESULT_OK, null);
        // After the menu editor's result, the picker is shown again only after a short delay,
        // hence the 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(dialog("CategoryPicker").isShowing());
        press("CategoryPicker", DialogInterface.BUTTON_POSITIVE); // just closes it again
        // Removes the second menu editor launch from the queue.
        nextForResult();

        // Switching the category off before approve saves the task with no category, stored as -1.
        toggle(R.id.category_switch);
        approve();
        assertEquals(-1, savedTask().category);
    }

    /**
     * Builds a fresh row for the position, with no view to recycle, and returns its category chip.
     */
    private static TextView chip(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.category_text_view);
    }

    private static int chipColor(TextView chip) {
        // The chip's background must be a GradientDrawable; its fill colour is read as the default
        // colour of its ColorStateList.
        return ((android.graphics.drawable.GradientDrawable) chip.getBackground()).getColor().getDefaultColor();
    }

    // ---- J8: time reminder ----

    @Test
    public void timeSwitchOpensDateThenTimePickerAndSavesTheReminder() {
        // The value "2" equals Calendar.MONDAY, so the date picker must start its weeks on Monday.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preference_first_weekday", "2").commit();
        start(1, -1);
        toggle(R.id.time_reminder_switch);
        DatePicker date = dialog("DatePicker").findViewById(R.id.date_picker);
        assertEquals(Calendar.MONDAY, date.getFirstDayOfWeek());
        Calendar when = Calendar.getInstance();
        // One year ahead, so that 20 May at 9:30 is in the future whatever today's date is.
        when.add(Calendar.YEAR, 1);
        // Months are zero-based, so 4 is May.
        date.updateDate(when.get(Calendar.YEAR), 4, 20);
        press("DatePicker", DialogInterface.BUTTON_POSITIVE);
        // Accepting the date opens the time picker dialog next, under its own tag.
        TimePicker time = dialog("TimePicker").findViewById(R.id.time_picker);
        time.setHour(9);
        time.setMinute(30);
        press("TimePicker", DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, view(R.id.time_reminder_time_value_text_view).getVisibility());
        approve();

        Calendar saved = Calendar.getInstance();
        saved.setTime(savedTask().reminder.start);
        assertEquals(when.get(Calendar.YEAR), saved.get(Calendar.YEAR));
        assertEquals(4, saved.get(Calendar.MONTH));
        assertEquals(20, saved.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, saved.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, saved.get(Calendar.MINUTE));
    }

    @Test
    public void repeatEveryUnitAndTimesAreSaved() {
        // The task already has a reminder, so the repeat switch is turned on without going through
        // the date and time pickers.
        Task2 task = new Task2("Repeat");
        task.reminder = new Recurrence(inDays(1));
        db.insertTask(task);
        start(2, task.id);
        toggle(R.id.time_reminder_repeat_switch);
        assertEquals(View.VISIBLE, view(R.id.time_reminder_repeat_every_value_text_view).getVisibility());

        click(R.id.time_reminder_repeat_every_value_text_view);
        ((NumberPicker) dialog("NumberPicker").findViewById(R.id.number_picker)).setValue(3);
        // With an interval of 3, the unit list shows plural names.
        press("NumberPicker", DialogInterface.BUTTON_POSITIVE);
        // The plural list for 3; its last entry is years, which keeps its own unit.
        assertEquals("Years", dialog("ListPicker").getListView().getAdapter().getItem(5).toString());
        // Picking entry 5 is saved as unit 6, as the assertion below expects, together with the
        // interval of 3.
        pick("ListPicker", 5);
        assertEquals("3 years", text(R.id.time_reminder_repeat_every_value_text_view));

        click(R.id.time_reminder_repeat_times_value_text_view);
        ((NumberPicker) dialog("NumberPicker").findViewById(R.id.number_picker)).setValue(26);
        // A count of 26 is shown as "Forever" but is saved as the number 26.
        press("NumberPicker", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Forever", text(R.id.time_reminder_repeat_times_value_text_view));
        approve();

        Recurrence saved = savedTask().reminder;
        assertEquals(6, saved.unit);
        assertEquals(3, saved.interval);
        assertEquals(26, saved.count);
    }

    @Test
    public void aTimeInThePastTurnsRedAndAsksToPickAgain() {
        start(1, -1);
        toggle(R.id.time_reminder_switch);
        ((DatePicker) dialog("DatePicker").findViewById(R.id.date_picker)).updateDate(2001, 0, 1);
        // The date 1 January 2001 is always in the past, so accepting the time unchanged leaves a
        // past reminder.
        press("DatePicker", DialogInterface.BUTTON_POSITIVE);
        press("TimePicker", DialogInterface.BUTTON_POSITIVE);
        // The past time is shown in red, and a confirmation dialog asks whether to pick again.
        assertEquals(app.getColor(R.color.Red), ((TextView) view(R.id.time_reminder_time_value_text_view)).getCurrentTextColor());
        assertEquals(activity.getString(R.string.time_reminder_is_set_to_the_past_question),
                ((TextView) dialog("AlertDialog").findViewById(android.R.id.message)).getText().toString());
        press("AlertDialog", DialogInterface.BUTTON_POSITIVE);
        // Answering yes reopens the date picker, and its arguments carry request code 47.
        assertEquals(47, activity.getSupportFragmentManager().findFragmentByTag("DatePicker").getArguments().getInt("REQ_CODE"));
    }

    @Test
    public void quickTimeMenuListsTheOffsetsAndItsEditorReopensIt() {
        // The offset is one day ahead at 9:00, given as minutes from midnight.
        db.insertTimeOffset(new RelativeTime(Calendar.DAY_OF_YEAR, 1, RelativeTime.toMinutes(9, 0)));
        start(1, -1);
        click(R.id.open_quick_time_reminder_menu_text_view);
        // The positive button of the quick time menu opens the offset editor with request code 15.
        press("ListPicker", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult editor = nextForResult();
        assertEquals(15, editor.requestCode);
        assertEquals(15, editor.intent.getIntExtra("REQ_CODE", 0));
        answer(editor, Activity.RESULT_OK, null);
        // After the editor's result, the menu is reopened after a short delay, hence the 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        pick("ListPicker", 0);
        approve();
        Calendar saved = Calendar.getInstance();
        saved.setTime(savedTask().reminder.start);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The saved reminder must fall on tomorrow's day of the year at hour 9.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), saved.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, saved.get(Calendar.HOUR_OF_DAY));
    }

    // ---- J9: location reminder ----

    private void gps(boolean feature, boolean on) {
        // Sets both whether the device has GPS hardware and whether the GPS provider is switched
        // on.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, feature);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    @Test
    public void locationSwitchChecksTheGpsFeatureAndTheGpsSetting() {
        gps(false, false);
        start(1, -1);
        Switch locationSwitch = view(R.id.location_reminder_switch);
        toggle(R.id.location_reminder_switch);
        // Without the GPS feature, the switch only shows a toast and stays off.
        assertEquals("Not supported by this device", ShadowToast.getTextOfLatestToast());
        assertFalse(locationSwitch.isChecked());

        gps(true, false);
        toggle(R.id.location_reminder_switch);
        assertEquals("Location is off. Turn it on?", ((TextView) dialog("AlertDialog").findViewById(android.R.id.message)).getText().toString());
        // With GPS present but off, the editor asks first; declining leaves the switch off.
        press("AlertDialog", DialogInterface.BUTTON_NEGATIVE);
        assertFalse(locationSwitch.isChecked());
        toggle(R.id.location_reminder_switch);
        press("AlertDialog", DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the system location settings, but the switch still stays off until
        // location is on.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(locationSwitch.isChecked());
    }

    @Test
    public void locationSwitchAsksPermissionOpensTheGeofenceEditorAndSavesItsGeofence() {
        gps(true, true);
        start(1, -1);
        toggle(R.id.location_reminder_switch);
        // Fine location is requested under code 18; once it is granted, the geofence editor opens
        // under the same code, which is also in its REQ_CODE extra.
        grant(18, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowActivity.IntentForResult editor = nextForResult();
        assertEquals(GeofenceEditorActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(18, editor.requestCode);
        assertEquals(18, editor.intent.getIntExtra("REQ_CODE", 0));
        Geofence2 home = new Geofence2(new LatLng(32, 35), 0, true, "Home");
        answer(editor, Activity.RESULT_OK, new Intent().putExtra("LOCATION_REMINDER", home));
        // The geofence returned by the editor is shown through its own describe text.
        assertEquals(home.describe(activity.getResources()), text(R.id.location_reminder_desc_value_text_view));

        toggle(R.id.location_reminder_repeat_switch);
        click(R.id.location_reminder_repeat_times_value_text_view);
        ((NumberPicker) dialog("NumberPicker").findViewById(R.id.number_picker)).setValue(26);
        // The repeat count of 26 is shown as "Forever", but the saved geofence keeps hasLimit set
        // and a limit of 26.
        press("NumberPicker", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Forever", text(R.id.location_reminder_repeat_times_value_text_view));
        approve();
        Geofence2 saved = savedTask().geofence;
        assertEquals(32, saved.location.latitude, 1e-9);
        assertEquals("Home", saved.label);
        assertTrue(saved.hasLimit);
        assertEquals(26, saved.limit);
        assertEquals("Location reminder set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void quickLocationMenuDefinesAnEntryOffersTheCurrentLocationAndEditsTheMenu() {
        gps(true, true);
        // The permission is granted in advance, so the quick menu makes no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A stored entry named "Gym" with no location yet, which the menu treats as an entry still
        // to be defined.
        db.insertLocation(new Geofence2(null, 0, true, "Gym"));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(10);
        here.setLongitude(20);
        // The simulated current position is latitude 10, longitude 20; the last pick below saves
        // exactly these coordinates.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(here);
        start(1, -1);

        click(R.id.open_quick_location_reminder_menu_text_view);
        // The menu has three entries here: the stored "Gym" at index 0 and the current location at
        // index 2.
        assertEquals(3, dialog("ListPicker").getListView().getAdapter().getCount());
        pick("ListPicker", 0);
        // Picking an entry with no location asks whether to define it now, and the message names
        // the entry.
        assertTrue(((TextView) dialog("AlertDialog").findViewById(android.R.id.message)).getText().toString().contains("Gym"));
        press("AlertDialog", DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the geofence editor with request code 20 and hands it the stored entry.
        ShadowActivity.IntentForResult editor = nextForResult();
        assertEquals(20, editor.requestCode);
        Geofence2 gym = editor.intent.getParcelableExtra("LOCATION_REMINDER");
        assertEquals("Gym", gym.label);
        gym.location = new LatLng(1, 2);
        gym.hasLimit = true;
        gym.limit = 5;
        answer(editor, Activity.RESULT_OK, new Intent().putExtra("LOCATION_REMINDER", gym));
        // The edited entry is written back to the stored locations, so its latitude is now 1.
        assertEquals(1, db.getLocations().get(0).location.latitude, 1e-9);
        assertEquals(gym.describe(activity.getResources()), text(R.id.location_reminder_desc_value_text_view));
        assertTrue(((Switch) view(R.id.location_reminder_repeat_switch)).isChecked());
        // The limit of 5 returned by the editor switches the repeat on and shows "5 times",
        // compared in lower case.
        assertEquals("5 times", text(R.id.location_reminder_repeat_times_value_text_view).toLowerCase());

        click(R.id.open_quick_location_reminder_menu_text_view);
        pick("ListPicker", 2); // leave the current location
        click(R.id.open_quick_location_reminder_menu_text_view);
        // The positive button of the quick location menu opens the location menu editor with
        // request code 16.
        press("ListPicker", DialogInterface.BUTTON_POSITIVE);
        assertEquals(16, nextForResult().requestCode);
        approve();
        Geofence2 saved = savedTask().geofence;
        // The last choice, the current location, decides the saved geofence: trigger 1 and the
        // simulated coordinates 10 and 20.
        assertEquals(1, saved.trigger);
        assertEquals(10, saved.location.latitude, 1e-9);
        assertEquals(20, saved.location.longitude, 1e-9);
    }

    // ---- J10: contact ----

    /** The phone book: contact n is named "Name n" with lookup key "key n". */
    public static final class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Ignores the projection, selection and sort, and answers every query with one row built
         * from the Uri's last segment, with no photo; the insert, delete and update methods below
         * change nothing.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String id = uri.getLastPathSegment();
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "lookup", "display_name", "photo_id"});
            cursor.addRow(new Object[]{id, "key" + id, "Name " + id, null});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registers the fake provider under the contacts authority, and an activity that handles
     * ACTION_PICK on the contacts Uri, so the editor finds a contact picker to start.
     */
    private void phoneBook() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY;
        Robolectric.buildContentProvider(Contacts.class).create(info);
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.android.contacts";
        picker.activityInfo.name = "Picker";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), picker);
    }

    /**
     * Takes the next launch for a result, which must be a pick, and answers it with the contacts
     * Uri for the given id, whose row comes from the fake provider.
     */
    private Uri pickContact(int id) {
        ShadowActivity.IntentForResult pick = nextForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(id));
        answer(pick, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    @Test
    public void contactSwitchAsksPermissionPicksAContactAndShowsItsBadge() {
        phoneBook();
        start(1, -1);
        toggle(R.id.contact_switch);
        // READ_CONTACTS is requested under code 5, and once it is granted the contact picker
        // starts under the same code.
        grant(5, Manifest.permission.READ_CONTACTS);
        // Peek leaves the picker launch in the queue, so that pickContact can take and answer it.
        assertEquals(5, shadowOf(activity).peekNextStartedActivityForResult().requestCode);
        Uri picked = pickContact(7);
        assertEquals("Name 7", text(R.id.contact_name_value_text_view));
        assertEquals(View.VISIBLE, view(R.id.contact_badge_value_quick_contact_badge).getVisibility());
        // The badge keeps its target in the private field mContactUri, which is read by
        // reflection; it must be the picked Uri.
        assertEquals(picked, ReflectionHelpers.getField(view(R.id.contact_badge_value_quick_contact_badge), "mContactUri"));
        approve();
        ContactRef saved = savedTask().contact;
        // The saved reference takes its id and lookup key from the provider's row: "7" and "key7".
        assertEquals("7", saved.contactId);
        assertEquals("key7", saved.lookupKey);
    }

    @Test
    public void quickContactMenuSetsTheStoredContactAndItsBadge() {
        phoneBook();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContentValues row = new ContentValues();
        row.put("contact_pb_id", "8");
        row.put("contact_pb_lookup_key", "key8");
        // The quick contact is written straight into the database table, with phone book id 8 and
        // lookup key "key8".
        db.getWritableDatabase().insert("table_quick_contacts", null, row);
        start(1, -1);
        // The permission is already granted, so tapping the contact name starts the picker without
        // a permission request.
        click(R.id.contact_name_value_text_view);
        pickContact(7);

        click(R.id.open_quick_contact_menu_text_view);
        // The menu names its entry by querying the fake provider, which gives "Name 8".
        assertEquals("Name 8", dialog("ListPicker").getListView().getAdapter().getItem(0).toString());
        pick("ListPicker", 0);
        assertEquals("Name 8", text(R.id.contact_name_value_text_view));
        // The badge now points at the lookup Uri built from id 8 and key "key8", not at the
        // contact picked before.
        assertEquals(ContactsContract.Contacts.getLookupUri(8, "key8"),
                ReflectionHelpers.getField(view(R.id.contact_badge_value_quick_contact_badge), "mContactUri"));
        click(R.id.open_quick_contact_menu_text_view);
        // The positive button of the quick contact menu opens the contact menu editor with request
        // code 22.
        press("ListPicker", DialogInterface.BUTTON_POSITIVE);
        assertEquals(22, nextForResult().requestCode);
        approve();
        assertEquals("8", savedTask().contact.contactId);
    }

    @Test
    public void callBackTaskCallsTheNumberAfterCallPhoneIsGranted() {
        // A title in the form "Call back: <number>" is enough for the editor to show the number as
        // the contact and to show the call button.
        Task2 task = insertTask("Call back: 5551234");
        start(2, task.id);
        assertEquals("5551234", text(R.id.contact_name_value_text_view));
        assertEquals(View.VISIBLE, view(R.id.call_contact_image_view).getVisibility());
        click(R.id.call_contact_image_view);
        // The call starts only after CALL_PHONE is granted under code 13, and it dials the number
        // taken from the title.
        grant(13, Manifest.permission.CALL_PHONE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    // ---- J11: notes ----

    /** Shows the notes tab at page: 0 text, 1 image, 2 video, 3 audio. */
    private void notesPage(int page) {
        ((TabLayout) view(R.id.tab_layout)).getTabAt(page).select();
        // Runs the main looper so the selected page is in place before its views are used.
        idle();
    }

    /** A camera app for the capture action, the system chooser, and the public directory. */
    private void device(String captureAction, String directory) {
        // The camera feature is turned on, and the capture action and the chooser are each given a
        // handler, so both intents resolve; the public directory is created so files can be
        // written into it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String action : new String[]{captureAction, Intent.ACTION_CHOOSER}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.camera";
            info.activityInfo.name = "App";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        Environment.getExternalStoragePublicDirectory(directory).mkdirs();
    }

    /** The chooser started under requestCode: the gallery of type plus one camera intent. */
    private Uri chooser(int requestCode, String type, String captureAction) {
        // Peek keeps the chooser in the queue, so the test answers it later through nextForResult.
        ShadowActivity.IntentForResult r = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        Intent gallery = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals(type, gallery.getType());
        Parcelable[] cameras = r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        assertEquals(captureAction, ((Intent) cameras[0]).getAction());
        Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is given an output Uri from the app's FileProvider, not a file Uri.
        assertEquals("il.cydetro.androminder.fileprovider", output.getAuthority());
        return output;
    }

    private static File dcimFile(Uri output) {
        // Maps the output Uri to its file in DCIM/AndroMinder, using the Uri's last segment as the
        // file name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AndroMinder/" + output.getLastPathSegment());
    }

    @Test
    public void textNoteIsSavedOnApproveAndDeleteClearsIt() {
        start(1, -1);
        ((EditText) view(R.id.text_note_edit_text)).setText("Milk");
        // A note typed on the text page is saved with the new task.
        approve();
        assertEquals("Milk", savedTask().textNote);

        Task2 task = new Task2("With note");
        task.textNote = "Old";
        db.insertTask(task);
        start(2, task.id);
        assertEquals("Old", text(R.id.text_note_edit_text));
        // Deleting the note empties the field, and the task is then saved with no text note
        // (null).
        click(R.id.delete_note_image_view);
        assertEquals("", text(R.id.text_note_edit_text));
        approve();
        assertNull(savedTask().textNote);
    }

    @Test
    public void imageNoteFromTheCameraShowsTheRotatedPhotoAndFromTheGalleryKeepsItsPath() throws Exception {
        device(MediaStore.ACTION_IMAGE_CAPTURE, Environment.DIRECTORY_DCIM);
        start(1, -1);
        notesPage(1);
        click(R.id.add_image_note_image_view);
        // The add button asks for storage permission under code 10 before the chooser with code 3
        // starts.
        grant(10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri output = chooser(3, "image/*", MediaStore.ACTION_IMAGE_CAPTURE);
        assertTrue(output.getLastPathSegment().matches("AndroMinderImage_.*\\.jpg"));
        // The camera app writes a 40x20 photo taken sideways.
        File photo = dcimFile(output);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // No data in the result means the photo is taken from the camera output file.
        answer(nextForResult(), Activity.RESULT_OK, null);

        Bitmap preview = ((BitmapDrawable) ((ImageView) view(R.id.note_image_view)).getDrawable()).getBitmap();
        // The stored photo is 40 by 20 with a 90-degree EXIF rotation, so the preview must be 20
        // wide and 40 high.
        assertEquals(20, preview.getWidth());
        assertEquals(40, preview.getHeight());
        assertEquals(View.GONE, view(R.id.add_image_note_image_view).getVisibility());
        click(R.id.delete_image_note_image_view);
        assertEquals(View.VISIBLE, view(R.id.add_image_note_image_view).getVisibility());
        // After the delete, the add button is back and the image view holds no bitmap.
        assertNull(((BitmapDrawable) ((ImageView) view(R.id.note_image_view)).getDrawable()).getBitmap());
        // A camera app may answer with an empty intent; the photo is still kept.
        click(R.id.add_image_note_image_view);
        output = chooser(3, "image/*", MediaStore.ACTION_IMAGE_CAPTURE);
        // An empty result intent has no data Uri, so the editor falls back to the camera output
        // file.
        answer(nextForResult(), Activity.RESULT_OK, new Intent());
        assertEquals(dcimFile(output).getAbsolutePath(), activity.getTask().imageNotePath);

        click(R.id.add_image_note_image_view);
        chooser(3, "image/*", MediaStore.ACTION_IMAGE_CAPTURE);
        // A result with a data Uri is treated as a gallery pick, so the path of that file is the
        // one saved.
        answer(nextForResult(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        approve();
        assertEquals(photo.getAbsolutePath(), savedTask().imageNotePath);
    }

    @Test
    public void videoNoteFromTheCameraIsPreviewedPlaysOnTouchAndIsDeleted() {
        device(MediaStore.ACTION_VIDEO_CAPTURE, Environment.DIRECTORY_DCIM);
        // Storage permission is granted in advance, so the chooser with code 4 starts directly.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(1, -1);
        notesPage(2);
        click(R.id.add_video_note_image_view);
        Uri output = chooser(4, "video/*", MediaStore.ACTION_VIDEO_CAPTURE);
        assertTrue(output.getLastPathSegment().matches("AndroMinderVideo_.*\\.mp4"));
        // The video is taken from the camera output file, because the result carries no data.
        answer(nextForResult(), Activity.RESULT_OK, null);

        VideoView video = view(R.id.note_video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        // A touch down on the preview starts playback.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) Shadow.extract(video)).getCurrentVideoState());
        assertEquals(dcimFile(output).getAbsolutePath(), activity.getTask().videoNotePath);
        click(R.id.delete_video_note_image_view);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.add_video_note_image_view).getVisibility());
        // A camera app may answer with an empty intent; the recording is still kept.
        click(R.id.add_video_note_image_view);
        output = chooser(4, "video/*", MediaStore.ACTION_VIDEO_CAPTURE);
        answer(nextForResult(), Activity.RESULT_OK, new Intent());
        assertEquals(dcimFile(output).getAbsolutePath(), activity.getTask().videoNotePath);
        // Deleting the second recording before approve saves the task with no video path.
        click(R.id.delete_video_note_image_view);
        approve();
        assertNull(savedTask().videoNotePath);
    }

    private AudioNoteFragment audioPage() {
        // Returns the first attached AudioNoteFragment, and fails the test if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioNoteFragment) return (AudioNoteFragment) f;
        }
        throw new AssertionError("no audio page");
    }

    @Test
    public void audioNoteRecordsAfterBothPermissionsStopsByButtonOrAtTheLimitAndIsDeleted() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        // The recordings go into the public Podcasts directory, which is created here.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).mkdirs();
        start(1, -1);
        notesPage(3);
        click(R.id.record_note_image_view);
        // Recording asks for RECORD_AUDIO under code 11 and then for storage under code 10; it
        // starts only after both are granted.
        grant(11, Manifest.permission.RECORD_AUDIO);
        grant(10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Recording…", ShadowToast.getTextOfLatestToast());
        MediaRecorder recorder = ReflectionHelpers.getField(audioPage(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        // The recorder is limited to 60000 ms, which is 60 seconds.
        assertEquals(60000, shadow.getMaxDuration());
        String first = shadow.getOutputPath();
        assertTrue(first.matches(".*/Podcasts/AndroMinder/AndroMinderAudio_.*\\.3gp"));
        // A second tap stops the recording and stores its path on the task, and the play button
        // appears.
        click(R.id.record_note_image_view);
        assertEquals(first, activity.getTask().audioNotePath);
        assertEquals(View.VISIBLE, view(R.id.play_note_image_view).getVisibility());

        click(R.id.delete_audio_note_image_view);
        // Deleting clears the path and hides the play button.
        assertNull(activity.getTask().audioNotePath);
        assertEquals(View.GONE, view(R.id.play_note_image_view).getVisibility());

        click(R.id.record_note_image_view);
        recorder = ReflectionHelpers.getField(audioPage(), "recorder");
        // The maximum-duration event from the recorder stops the recording just as the button
        // does, and its file is the one saved.
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        String second = shadowOf(recorder).getOutputPath();
        assertNotNull(second);
        approve();
        assertEquals(second, savedTask().audioNotePath);
    }

    @Test
    public void audioNotePlaysWithItsControllerUntilTheEnd() {
        Task2 task = new Task2("Listen");
        task.audioNotePath = "/sdcard/Podcasts/AndroMinder/a.3gp";
        // The player is given this path with a length of 2000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(task.audioNotePath), new ShadowMediaPlayer.MediaInfo(2000, 0));
        db.insertTask(task);
        start(2, task.id);
        notesPage(3);
        AudioNoteFragment page = audioPage();
        click(R.id.play_note_image_view);
        // Paused from the controller and played again: the first player is released.
        MediaPlayer paused = ReflectionHelpers.getField(page, "player");
        page.pause();
        click(R.id.play_note_image_view);
        // Playing again after a pause must release the paused player first, which leaves it in the
        // END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());
        assertTrue(page.isPlaying());
        assertTrue(page.mediaController.isShowing());
        // 2500 ms is more than the 2000 ms length, so playback completes and the controller is
        // hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(page.isPlaying());
        assertFalse(page.mediaController.isShowing());
    }

    // ---- J12: settings from the menu ----

    @Test
    public void settingsOpenFromTheMenu() {
        start(1, -1);
        // The settings menu item opens the settings screen for a result, with request code 21
        // passed in its REQ_CODE extra as well.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        ShadowActivity.IntentForResult settings = nextForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(21, settings.requestCode);
        assertEquals(21, settings.intent.getIntExtra("REQ_CODE", 0));
    }
}
