/*
 * Tests the backup and restore of tasks from the settings screen, the automatic backup kept at
 * launch, and the reset of the quick menus. Each test starts from a fresh process and then takes
 * the database singleton. Tasks are written straight to the database, and the settings preferences
 * are clicked through AppProcess. Helpers read back task titles, the one-shot alarms scheduled on
 * the shadow AlarmManager, and the backup file's place under the app's files directory.
 */
package il.cydetro.androminder;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.openSettings;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private AndroMinderDatabase db;

    /**
     * AppProcess.start closes the database singleton and clears it, so the instance must be taken
     * after it; taken before, db would be a closed database left by an earlier test.
     */
    @Before
    public void setUp() throws Exception {
        AppProcess.start();
        db = AndroMinderDatabase.getInstance(context);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        // The cast picks one overload of searchTasks. With both filters null, the test uses the
        // result as the titles of all tasks.
        for (Task2 task : db.searchTasks((List<Integer>) null, null)) titles.add(task.title);
        return titles;
    }

    private List<Long> alarmTimes() {
        List<Long> times = new ArrayList<>();
        // Repeating alarms (interval other than 0) are left out, so the list holds only one-shot
        // alarms such as a task's time reminder.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
            if (alarm.interval == 0) times.add(alarm.triggerAtTime);
        return times;
    }

    // Back up now, change the tasks, restore: the backed-up tasks come back with their reminder
    // scheduled, and the backup's date is shown.
    @Test
    public void backupNowAndRestoreBringBackTheTasksAndTheirReminders() {
        Task2 kept = new Task2("kept");
        // The reminder is three hours ahead, so it is still in the future when it is scheduled
        // again after the restore.
        long when = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3);
        kept.reminder = new Recurrence(new Date(when));
        db.insertTask(kept);
        // The alarm is scheduled here so that the task has a live reminder before the backup is
        // taken.
        ReminderManager.scheduleTimeReminder(context, db, kept, false);

        SettingsActivity settings = openSettings();
        Preference restore = settings.findPreference(settings.getString(R.string.preference_restore_backup_key));
        // Before any backup, the restore preference's summary says there is none; after the backup
        // it names the backup's date.
        assertEquals("No backup yet", restore.getSummary());
        click(settings, R.string.preference_backup_now_key, null);
        assertEquals("Backup created", ShadowToast.getTextOfLatestToast());
        assertTrue(restore.getSummary().toString().startsWith("Backup of "));

        // Deleting the task also cancels its alarm, as the empty alarm list below shows, so any
        // alarm found later was made by the restore.
        ReminderManager.deleteTask(context, kept, db, LocationServices.getGeofencingClient(context));
        // A task added after the backup, which the restore must drop.
        db.insertTask(new Task2("added later"));
        assertEquals(Collections.emptyList(), alarmTimes());

        click(settings, R.string.preference_restore_backup_key, null);
        assertEquals("Tasks restored", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("kept"), titles());
        // Both times are cut to whole seconds, so a reminder scheduled again within the same
        // second still matches.
        assertEquals(Collections.singletonList(when / 1000), Collections.singletonList(alarmTimes().get(0) / 1000));
    }

    private File backup() {
        return new File(new File(context.getFilesDir(), "AndroMinder"), "AndroMinderBackupDb.db");
    }

    private void launch() {
        // Each launch starts the splash screen, which runs the launch work that includes the
        // automatic backup.
        Robolectric.buildActivity(SplashActivity.class).setup();
    }

    // At launch the backup is made, refreshed once older than the period, and deleted for "never".
    @Test
    public void launchKeepsTheAutomaticBackup() {
        db.insertTask(new Task2("a task"));
        launch();
        assertTrue(backup().exists());

        long fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
        // A four-day-old backup is kept unchanged, so the default period is longer than four days;
        // a six-day-old one is written anew, so the period is at most six days.
        backup().setLastModified(fourDaysAgo);
        launch();
        assertEquals(fourDaysAgo, backup().lastModified());

        long sixDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6);
        backup().setLastModified(sixDaysAgo);
        launch();
        assertNotEquals(sixDaysAgo, backup().lastModified()); // written anew (the file system's clock is not Robolectric's)

        // Setting the periodicity to the "never" value makes the next launch delete the backup
        // file.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.preference_backup_tasks_periodicity_key), context.getString(R.string.never_value)).commit();
        launch();
        assertFalse(backup().exists());
    }

    @Test
    public void resetPutsBackTheDefaultQuickMenus() {
        db.insertExamples(context);
        // The counts after the examples are inserted are the defaults the reset must bring back.
        int offsets = db.getTimeOffsets().size(), locations = db.getLocations().size(), categories = db.getCategories().size();
        // Empty keep-lists delete every time offset, location and category.
        db.deleteTimeOffsetsExcept(new ArrayList<>());
        db.deleteLocationsExcept(new ArrayList<>());
        db.deleteCategoriesExcept(new ArrayList<>());

        click(openSettings(), R.string.preference_reset_key, null);
        assertEquals("The quick menus are back to their defaults", ShadowToast.getTextOfLatestToast());
        assertEquals(offsets, db.getTimeOffsets().size());
        assertEquals(locations, db.getLocations().size());
        assertEquals(categories, db.getCategories().size());
    }
}
