/*
 * Tests TransparentActivity's dialogs: the reminder and laziness popups, and the title prompt
 * behind the widget's add-task button. setUp gives each test a fresh database and the notification
 * manager's shadow, and turns on the preference that shows notifications in a popup. popup() takes
 * the activity the app started last, checks that its action is the package name plus the given
 * suffix and builds TransparentActivity from that intent, so it must be called after the reminder
 * or alarm fires. Helpers from ReminderTest and AppProcess fire alarms, find a dialog by a name
 * and click its buttons.
 */
package il.cydetro.androminder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.ReminderTest.alarm;
import static il.cydetro.androminder.ReminderTest.fire;
import static il.cydetro.androminder.ReminderTest.halfHour;
import static il.cydetro.androminder.ReminderTest.pick;
import static il.cydetro.androminder.ReminderTest.remindNow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Popup mode and the widget's "add task": TransparentActivity's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class TransparentActivityTest {
    private Application app;
    private AndroMinderDatabase db;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = ReminderTest.freshDatabase();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // commit() writes synchronously, so the popup preference is set before anything in the
        // test reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_show_notification_in_popup_key), true).commit();
    }


    private ActivityController<TransparentActivity> popup(String action) {
        // Takes and consumes the oldest unread activity start; the action check fails if the
        // trigger started nothing or something else.
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + action, start.getAction());
        return Robolectric.buildActivity(TransparentActivity.class, start).setup();
    }

    @Test
    public void reminderPopupEditOpensEditorAndClearsNotification() {
        Task2 t = remindNow("Water plants", 2);
        TransparentActivity popup = popup(".reminder_triggered").get();
        // While the popup is up, exactly one notification is posted.
        assertEquals(1, notifications.size()); // the icon-only one
        AlertDialog d = dialog(popup, "AlertDialog");
        assertEquals("Water plants", ((TextView) d.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("(1/2) ", ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.snooze), d.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.dismiss), d.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());

        // Edit opens TaskEditorActivity for this task, removes the notification and finishes the
        // popup.
        click(d, AlertDialog.BUTTON_POSITIVE); // edit
        Intent edit = shadowOf(popup).getNextStartedActivity();
        assertEquals(TaskEditorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("REQ_CODE", -1));
        assertEquals(t.id, edit.getIntExtra("TASK_ID", -1));
        assertEquals(0, notifications.size());
        assertTrue(popup.isFinishing());
    }

    // Turned while the snooze picker is open: no second notification.
    @Test
    public void reminderPopupSnoozeOutlastsRotation() {
        remindNow("Water plants", 1);
        ActivityController<TransparentActivity> popup = popup(".reminder_triggered");
        click(dialog(popup.get(), "AlertDialog"), AlertDialog.BUTTON_NEGATIVE); // snooze
        // recreate() rebuilds the activity as a rotation would, so the snooze picker is looked up
        // on the new instance. Picking half an hour there must still finish the popup and leave no
        // notification.
        pick(dialog(popup.recreate().get(), "ListPicker"), halfHour(db));
        assertTrue(popup.get().isFinishing());
        assertEquals(0, notifications.size());
    }

    @Test
    public void lazinessPopupLetsGoOpensMainScreen() {
        db.insertTask(new Task2("Tidy up"));
        // Fires the laziness alarm with one task in the database; the popup's message is the
        // laziness notification text.
        fire(alarm(".laziness_triggered"));
        TransparentActivity popup = popup(".laziness_triggered").get();
        AlertDialog d = dialog(popup, "AlertDialog");
        assertEquals(app.getString(R.string.laziness_notif_string), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE); // let's go
        Intent main = shadowOf(popup).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The -1 fallback makes the check fail when the NOTIF_ID extra is missing, as well as when
        // it is not 0.
        assertEquals(0, main.getIntExtra("NOTIF_ID", -1));
        assertTrue(popup.isFinishing());
        assertEquals(0, notifications.size());
    }

    @Test
    public void widgetAddTaskInsertsTitledTaskAndRunsLaunchInit() throws Exception {
        // Clearing ReminderManager's static flag means opening from the widget has to run the
        // launch setup again; the notification channel check below shows that it did.
        ReflectionHelpers.setStaticField(ReminderManager.class, "appLaunched", false);
        // INDEX 7 and IS_MINI_WIDGET true are the extras that the widget buttons put on their
        // intents, as WidgetTest checks.
        Intent start = new Intent(app, TransparentActivity.class).setAction(app.getPackageName() + ".add_task_widget")
                .putExtra("INDEX", 7).putExtra("IS_MINI_WIDGET", true);
        TransparentActivity widget = Robolectric.buildActivity(TransparentActivity.class, start).setup().get();
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("NOTIF_CHANNEL_ID"));

        AlertDialog d = dialog(widget, "Title");
        ((EditText) d.findViewById(R.id.edit_text)).setText("Buy stamps");
        click(d, AlertDialog.BUTTON_POSITIVE);
        // The typed title becomes a stored task; the broadcast sent last must be
        // ".add_single_task" carrying that task's id.
        Task2 t = db.searchTasks(null, "Buy stamps").get(0);
        Intent added = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(app.getPackageName() + ".add_single_task", added.getAction());
        assertEquals(t.id, added.getIntExtra("TASK_ID", -1));
        assertEquals(app.getString(R.string.task_added_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(widget.isFinishing());
    }
}
