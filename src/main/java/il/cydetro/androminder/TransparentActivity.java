/*
 * Hosts short, dialog-only flows on a transparent screen, chosen by the launching intent's action:
 * snooze and call-back pickers, calling a missed caller, reminder, missed-call and laziness
 * alerts, and adding a task from the widget. Alert and picker callbacks dispatch on request codes.
 * actionTaken and pickerBackPressed decide whether a dismissal finishes the activity, and notifId
 * names the popup notification to cancel; all three are kept in the saved bundle. On recreation,
 * dialogs are restored by the fragment manager rather than shown again. Picker rows come from the
 * database's time offsets, and editing them in MenuEditorActivity re-shows the picker afterward.
 */
package il.cydetro.androminder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;

import java.text.DateFormat;
import java.util.List;

import il.cydetro.model.ContactRef;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AlertDialogFragment;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.EditTextDialog;
import il.cydetro.shared.ListPickerDialog;

import static android.Manifest.permission.CALL_PHONE;
import static android.Manifest.permission.READ_CONTACTS;

public class TransparentActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.AlertDialogFragmentListener,
        EditTextDialog.EditTextDialogListener, ListPickerDialog.ListPickerDialogListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        final Theme selectedTheme = ThemeManager.getTheme(getApplicationContext());
        // Unlike most setup, the theme style is applied before super.onCreate and setContentView.
        getTheme().applyStyle(selectedTheme.styleRes, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transparent);

        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));

        // One database handle serves notification ids, task lookups, snooze offsets and task
        // inserts.
        taskDatabase = AndroMinderDatabase.getInstance(getBaseContext());
        // The flags and the shown notification's id are restored from the bundle. Snooze options
        // are not saved, so they are re-read because picker callbacks index into them.
        if (savedInstanceState != null) {
            actionTaken = savedInstanceState.getBoolean("KEY_BOOL_FLAG1",
                    false);
            pickerBackPressed = savedInstanceState.getBoolean("KEY_BOOL_FLAG2",
                    false);
            notifId = savedInstanceState.getInt("KEY_NOTIF_ID", -1);
            snoozeOptions = taskDatabase.getTimeOffsets();
        }
        timeFormat = AppUtils.getTimeFormat(this,
                getString(R.string.preference_time_format_key));

        Intent intent = getIntent();
        if (intent != null) {
            // Each action is the package name plus a fixed suffix, and each branch reads only its
            // own extras.
            if ((getPackageName() + ".select_snooze").equals(intent.getAction())) {
                taskId = intent.getIntExtra("TASK_ID", -1);
                isTimeNotif = intent.getBooleanExtra("NOTIF_TYPE", true);
                // Defaults to 1 here but to 0 in the reminder_triggered branch.
                timesTriggered = intent.getIntExtra("NUM_TIMES_TRIGGERED", 1);

                // A missing task id (-1) shows no picker and finishes at once. After recreation the
                // fragment manager restores the shown picker.
                if (taskId != -1) {
                    if (savedInstanceState == null) showListPicker(REQ_CODE_SNOOZE);
                } else
                    finish();
            } else if ((getPackageName() + ".call_now").equals(intent.getAction())) {
                notifId = intent.getIntExtra("NOTIF_ID", -1);
                callerNumber = intent.getStringExtra("CALLER_NUMBER");

                // When CALL_PHONE is held the call starts and the activity finishes. The
                // notification cancel below still runs, because finish does not return early.
                // Otherwise a permission request goes out and case 13 of
                // onRequestPermissionsResult finishes.
                if (makeCall()) finish();

                if (savedInstanceState == null && notifId != -1)
                    ReminderManager.cancelNotification(this, taskDatabase, notifId);
            } else if ((getPackageName() + ".call_later").equals(intent.getAction())) {
                notifId = intent.getIntExtra("NOTIF_ID", -1);
                callerNumber = intent.getStringExtra("CALLER_NUMBER");
                callerName = intent.getStringExtra("CALLER_NAME");
                // The contact travels as a Serializable extra and is attached to any call-back
                // task built in onItemSelected.
                contact = (ContactRef) intent.getSerializableExtra("CONTACT");

                if (savedInstanceState == null) showListPicker(REQ_CODE_CALLBACK);

                if (savedInstanceState == null && notifId != -1)
                    ReminderManager.cancelNotification(this, taskDatabase, notifId);
            } else if ((getPackageName() + ".reminder_triggered").equals(intent.getAction())) {
                taskId = intent.getIntExtra("TASK_ID", -1);
                isSnooze = intent.getBooleanExtra("IS_SNOOZE", false);
                isTimeNotif = intent.getBooleanExtra("NOTIF_TYPE", true);
                timesTriggered = intent.getIntExtra("NUM_TIMES_TRIGGERED", 0);

                // The notification and the dialog are made only on first creation. After
                // recreation the saved id stays and the fragment manager restores the dialog.
                if (savedInstanceState == null) {
                    if (isTimeNotif) {
                        // The second argument is 0 for time reminders, 1 for location reminders
                        // and 2 for missed calls across this file; the returned id is what
                        // dismissal later cancels.
                        notifId = taskDatabase.insertNotificationId(taskId, 0); // get a notif id
                        ReminderManager.showPopupNotification(this, notifId,
                                R.drawable.notif_icon_time_white);
                    } else {
                        notifId = taskDatabase.insertNotificationId(taskId, 1); // get a notif id
                        ReminderManager.showPopupNotification(this, notifId,
                                R.drawable.notif_icon_location_white);
                    }

                    actionTaken = false;

                    Theme theme = ThemeManager.getTheme(this);
                    Task2 task = taskDatabase.getTaskById(taskId);
                    // A snoozed reminder is titled by the "%s [%s]" format, filled with the task
                    // title and the snoozed string.
                    String title = isSnooze ?
                            String.format("%s [%s]", task.title, getString(R.string.snoozed)) : task.title;
                    // Stays null for a non-repeating time reminder or an unlimited geofence, so
                    // the alert shows only the title.
                    String text = null;
                    if (isTimeNotif) {
                        if (task.reminder.isRepeating())
                            text = task.reminder.formatProgress(getResources(), timesTriggered);
                    } else if (task.geofence.hasLimit) {
                        text = task.geofence.progressText(getResources(), timesTriggered);
                    }
                    // Edit, snooze and dismiss map to onPositiveClick, onNegativeClick and
                    // onNeutralClick, which handle REQ_CODE_REMINDER as edit, snooze and dismiss
                    // in turn.
                    AlertDialogFragment.newInstance(title, text, getString(R.string.edit),
                            getString(R.string.snooze), getString(R.string.dismiss),
                            theme.droidRes, false,
                            REQ_CODE_REMINDER).show(getSupportFragmentManager(), "AlertDialog");
                }
            } else if ((getPackageName() + ".missed_call_triggered").equals(intent.getAction())) {
                callerNumber = intent.getStringExtra("CALLER_NUMBER");
                callerName = intent.getStringExtra("CALLER_NAME");
                contact = (ContactRef) intent.getSerializableExtra("CONTACT");

                // A recreation keeps the saved id.
                if (savedInstanceState == null) {
                    // -1 as the task id, because a missed call has no task.
                    notifId = taskDatabase.insertNotificationId(-1, 2); // get a notif id
                    ReminderManager.showPopupNotification(this, notifId,
                            R.drawable.notif_icon_call_white);
                    showMissedCallDialog();
                }
            } else if ((getPackageName() + ".laziness_triggered").equals(intent.getAction())) {
                // The laziness notification always uses id 0, the same id sent as NOTIF_ID to
                // MainActivity in onPositiveClick.
                notifId = 0;

                if (savedInstanceState == null) {
                    ReminderManager.showPopupNotification(this, notifId, R.drawable.notif_icon_time_white);

                    actionTaken = false;
                    Theme theme = ThemeManager.getTheme(this);
                    // A null negative label leaves only lets-go and dismiss; onNegativeClick has
                    // no laziness branch.
                    AlertDialogFragment.newInstance(getString(R.string.laziness_monitor),
                            getString(R.string.laziness_notif_string), getString(R.string.lets_go),
                            null, getString(R.string.dismiss), theme.droidRes, false,
                            REQ_CODE_LAZINESS).show(getSupportFragmentManager(), "AlertDialog");
                }
            } else if ((getPackageName() + ".add_task_widget").equals(intent.getAction())) {
                // After recreation the fragment manager restores the shown dialog.
                if (savedInstanceState == null) EditTextDialog.newInstance(getString(R.string.title), null,
                        getString(R.string.ok), getString(R.string.cancel), REQ_CODE_WIDGET)
                        .show(getSupportFragmentManager(), "Title");

                // Runs only on first creation, like the dialog above it.
                if (savedInstanceState == null)
                    ReminderManager.initOnLaunch(this);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(AppUtils.applyLanguage(base,
                base.getString(R.string.preference_language_key)));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flags decide whether dismissal finishes the activity, and the id which notification
        // dismissal cancels, so they must survive recreation.
        outState.putBoolean("KEY_BOOL_FLAG1", actionTaken);
        outState.putBoolean("KEY_BOOL_FLAG2", pickerBackPressed);
        outState.putInt("KEY_NOTIF_ID", notifId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Resets actionTaken so this alert's dismissal does not finish the activity until a button
     * sets it. The caller's name is shown when known, otherwise the number.
     */
    private void showMissedCallDialog() {
        actionTaken = false;
        Theme theme = ThemeManager.getTheme(this);
        AlertDialogFragment.newInstance(getString(R.string.missed_call), String.format(getString(R.string.missed_call_from_format),
                callerName != null ? callerName : callerNumber), getString(R.string.call_later), getString(R.string.call_now),
                getString(R.string.dismiss), theme.droidRes, false, REQ_CODE_MISSED_CALL).show(getSupportFragmentManager(), "AlertDialog");
    }

    @Override
    public void onPositiveClick(DialogFragment dialog, int requestCode)
    {
        if (requestCode == REQ_CODE_REMINDER) {
            // Setting the flag makes the coming dismissal finish this activity while the editor
            // opens with the notification id, task id and REQ_CODE 2.
            actionTaken = true;
            Intent editTaskIntent = new Intent(this, TaskEditorActivity.class);
            editTaskIntent.putExtra("NOTIF_ID", notifId);
            editTaskIntent.putExtra("REQ_CODE", 2);
            editTaskIntent.putExtra("TASK_ID", taskId);
            startActivity(editTaskIntent);
        } else if (requestCode == REQ_CODE_MISSED_CALL) {
            // actionTaken stays false, so dismissing the alert keeps the activity alive for the
            // call-back picker.
            showListPicker(REQ_CODE_CALLBACK);
        } else if (requestCode == REQ_CODE_LAZINESS) {
            Intent letsGoIntent = new Intent(this, MainActivity.class);
            letsGoIntent.putExtra("NOTIF_ID", 0);
            startActivity(letsGoIntent);
            // Finishes directly; the later dismissal also cancels notification 0.
            finish();
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog, int requestCode)
    {
        if (requestCode == REQ_CODE_REMINDER) {
            // The flag stays false, so the alert's dismissal leaves the snooze picker in charge of
            // finishing.
            showListPicker(REQ_CODE_SNOOZE);
        } else if (requestCode == REQ_CODE_MISSED_CALL) {
            // The flag is set only when the call started; otherwise the permission result handler
            // finishes the activity.
            if (makeCall())
                actionTaken = true;
        }
    }

    @Override
    public void onNeutralClick(int requestCode)
    {
        // Dismiss needs no further work, so every alert type just marks the action as taken.
        if (requestCode == REQ_CODE_REMINDER) {
            actionTaken = true;
        } else if (requestCode == REQ_CODE_MISSED_CALL) {
            actionTaken = true;
        } else if (requestCode == REQ_CODE_LAZINESS) {
            actionTaken = true;
        }
    }

    @Override
    public void onAlertDialogDismissed(int requestCode)
    {
        // Cancels the popup notification whichever button closed the alert, except when notifId is
        // still -1.
        if ((requestCode == REQ_CODE_REMINDER || requestCode == REQ_CODE_MISSED_CALL || requestCode == REQ_CODE_LAZINESS) && notifId != -1)
            ReminderManager.cancelNotification(this,
                    taskDatabase, notifId);

        // False means a picker or permission flow is still running and will finish the activity
        // itself.
        if (actionTaken)
            finish();
    }

    @Override
    public void onDialogCancelled()
    {
        // A cancelled alert counts as handled, so a later onAlertDialogDismissed finishes the
        // activity.
        actionTaken = true;
    }

    private void showListPicker(int requestCode)
    {
        // Clears any earlier back press so this picker's dismissal does not finish too early.
        pickerBackPressed = false;
        // Re-read on every show so edits from MenuEditorActivity appear. Row i describes
        // snoozeOptions[i], which onItemSelected relies on.
        snoozeOptions = taskDatabase.getTimeOffsets();
        String[] list = new String[snoozeOptions.size()];
        for (int i = 0; i < snoozeOptions.size(); i++)
            list[i] = snoozeOptions.get(i).describe(timeFormat, this);
        ListPickerDialog.newInstance(null, getString(R.string.edit_menu), list,
                requestCode).show(getSupportFragmentManager(), "ListPicker");
    }

    @Override
    public void onPositiveClick(int requestCode)
    {
        // Request codes 24 and 25 come back through onActivityResult, which reopens the matching
        // picker.
        if (requestCode == REQ_CODE_SNOOZE) {
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 24);
            startActivityForResult(intent, 24);
        } else if (requestCode == REQ_CODE_CALLBACK) {
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 25);
            startActivityForResult(intent, 25);
        }
    }

    @Override
    public void onItemSelected(DialogFragment dialog, int which, int requestCode)
    {
        if (requestCode == REQ_CODE_SNOOZE) {
            // Snooze for the selected duration
            long alarmTime = System.currentTimeMillis() + snoozeOptions.get(which).offsetFrom(System.currentTimeMillis());
            ReminderManager.scheduleSnooze(this, taskDatabase, taskId, alarmTime, isTimeNotif, timesTriggered, true);
            finish();
        } else if (requestCode == REQ_CODE_CALLBACK) {
            RelativeTime offset = snoozeOptions.get(which);
            AndroMinderDatabase db = AndroMinderDatabase.getInstance(getApplicationContext());
            // The chosen offset becomes the new task's reminder time.
            Recurrence recurrence = TaskHelper.buildReminderTime(offset);
            // The title is call_back_format filled with the caller's name, or the number when no
            // name is known.
            String callerDesc = String.format(getString(R.string.call_back_format), callerName != null ? callerName : callerNumber);
            Task2 task = new Task2(callerDesc);
            task.contact = contact;
            task.reminder = recurrence;
            // Inserted before scheduling; task.id is read for the broadcast only after the insert.
            db.insertTask(task);
            ReminderManager.scheduleTimeReminder(this, db, task, true);
            Intent addIntent = new Intent();
            addIntent.setAction(getPackageName() + ".add_single_task");
            addIntent.putExtra("TASK_ID", task.id);
            // The add_single_task broadcast carries only the new task's id.
            sendBroadcast(addIntent);
            finish();
        }
    }

    @Override
    public void onDismissed()
    {
        // pickerBackPressed is set only by back. Item picks finish on their own, and the edit path
        // must keep the activity alive for onActivityResult.
        if (pickerBackPressed)
            finish();
    }

    @Override
    public void onListPickerBackPressed()
    {
        pickerBackPressed = true;
    }

    @SuppressLint("MissingPermission")
    private boolean makeCall()
    {
        // Returns true only when the call was started. Otherwise CALL_PHONE is requested under
        // code 13, whose result comes back in onRequestPermissionsResult.
        if (AppUtils.hasPermission(this, CALL_PHONE)) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            // The number is sent as a tel: URI with ACTION_CALL, which dials at once rather than
            // opening the dialer.
            intent.setData(Uri.parse("tel:" + callerNumber));
            startActivity(intent);
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{CALL_PHONE}, 13);
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode) {
            case 13: {
                // The call is retried only when granted, but the activity finishes in both cases.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    makeCall();
                }
                finish();
                break;
            }
            case 12: {
                // A denied or empty result finishes at once.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    finish();
                    break;
                }

                boolean showDialog = false;
                // With READ_CONTACTS held, the caller's name is looked up and the missed-call
                // alert shown. Otherwise the request goes out again under 12 and, with showDialog
                // still false, the activity finishes.
                if (AppUtils.hasPermission(this, READ_CONTACTS)) {
                    callerName = TaskHelper.lookupContactName(this, callerNumber, contact);
                    showDialog = true;
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{READ_CONTACTS}, 12);
                }

                if (showDialog)
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            showMissedCallDialog();
                        }
                    }, 250);
                else
                    finish();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result code is ignored; after the menu editor closes, the picker reopens 250 ms
        // later with freshly read offsets.
        if (requestCode == 24) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    showListPicker(REQ_CODE_SNOOZE);
                }
            }, 250);
        } else if (requestCode == 25) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    showListPicker(REQ_CODE_CALLBACK);
                }
            }, 250);
        }
    }

    @Override
    public void onTextEntered(String title, int requestCode)
    {
        if (requestCode == REQ_CODE_WIDGET) {
            // An empty title adds nothing, but the dialog's flow still finishes the activity.
            if (!title.isEmpty()) {
                Task2 task = new Task2(title);
                taskDatabase.insertTask(task);
                Intent intent = new Intent();
                intent.setAction(getPackageName() + ".add_single_task");
                intent.putExtra("TASK_ID", task.id);
                sendBroadcast(intent);
                AppUtils.showToast(getApplicationContext(), getString(R.string.task_added_successfully));
            }
            finish();
        }
    }

    @Override
    public void onDialogDismissed(int requestCode)
    {
        // Only the widget text dialog finishes here; other flows finish through their own
        // callbacks.
        if (requestCode == REQ_CODE_WIDGET)
            finish();
    }

    /**
     * Codes for this activity's dialogs; the literals 24 and 25 for activity results and 12 and 13
     * for permissions are kept separate from these.
     */
    private static final int REQ_CODE_CALLBACK = 30, REQ_CODE_WIDGET = 31, REQ_CODE_SNOOZE = 50,
            REQ_CODE_MISSED_CALL = 66, REQ_CODE_LAZINESS = 70, REQ_CODE_REMINDER = 71;

    /**
     * actionTaken makes an alert's dismissal finish; pickerBackPressed makes a picker's dismissal
     * finish.
     */
    private boolean actionTaken, pickerBackPressed;
    private AndroMinderDatabase taskDatabase;
    /**
     * -1 means no notification or task; dismissal skips the cancel while notifId is -1.
     */
    private int notifId = -1, taskId = -1;
    private boolean isTimeNotif = true, isSnooze = true;
    private List<RelativeTime> snoozeOptions;
    /**
     * Passed to scheduleSnooze and used for the reminder's progress text.
     */
    private int timesTriggered = 0;
    private ContactRef contact;
    private DateFormat timeFormat;
    private String callerName, callerNumber;
}
