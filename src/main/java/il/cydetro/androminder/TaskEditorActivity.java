/*
 * Lets the user create, edit or just view one reminder task. A task has a title, category,
 * progress, time reminder, location reminder, contact and notes. The mode comes from the REQ_CODE
 * extra: 1 adds, 2 edits, 23 shows read-only, and 54 runs a guided help tour on an example task.
 * Every section has an update method that fills its views from the shared task field, and each of
 * these detaches the section's switch listener while it sets the switch. Pickers and dialogs
 * report back through the listener callbacks below, told apart by the integer code each was
 * created with. On approve, the task is written to AndroMinderDatabase, its reminders and geofence
 * are scheduled or cancelled, a broadcast goes out, and the activity finishes with the task id.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.QuickContactBadge;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import il.cydetro.model.Category;
import il.cydetro.model.ContactRef;
import il.cydetro.model.Geofence2;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AlertDialogFragment;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.DatePickerDialog;
import il.cydetro.shared.ListPickerDialog;
import il.cydetro.shared.NumberPickerDialogFragment;
import il.cydetro.shared.TimePickerDialogFragment;
import il.cydetro.shared.ViewBounds;

/**
 * Serves as the listener for every dialog it opens, so each callback tells its dialog apart only
 * by the request code passed to newInstance. A new dialog must use a code that none of these
 * callbacks already handles.
 */
public class TaskEditorActivity extends android.support.v7.app.AppCompatActivity implements
        CategoryPickerDialogFragment.CategoryPickerDialogFragmentListener,
        AlertDialogFragment.AlertDialogFragmentListener,
        DatePickerDialog.DatePickerDialogListener,
        ListPickerDialog.ListPickerDialogListener,
        NumberPickerDialogFragment.NumberPickerDialogListener,
        TimePickerDialogFragment.TimePickerDialogListener {

    //UI Fields.
    ScrollView scrollView;
    /**
     * Its text becomes the task title on approve and seeds a brand-new task in ensureTask.
     */
    private EditText titleEditText;
    Switch categorySwitch;
    /**
     * Stored in a field so that updateCategory can remove it, call setChecked, and put it back
     * without firing it.
     */
    private CompoundButton.OnCheckedChangeListener categorySwitchListener;
    TextView categoryValueText;
    private ProgressBar progressBar;
    private SeekBar progressSeekBar;
    /**
     * Stored in a field so that updateProgress can detach it while it sets the bar. Otherwise
     * onProgressChanged would call updateProgress again.
     */
    private SeekBar.OnSeekBarChangeListener progressSeekBarListener;
    Switch timeReminderSwitch;
    private CompoundButton.OnCheckedChangeListener timeReminderSwitchListener;
    private TextView timeReminderTimeText;
    TextView timeReminderTimeValueText;
    private Switch timeRepeatSwitch;
    private CompoundButton.OnCheckedChangeListener timeRepeatSwitchListener;
    private TextView timeRepeatSwitchText;
    private TextView timeRepeatEveryText;
    private TextView timeRepeatEveryValueText;
    private TextView timeRepeatTimesText;
    private TextView timeRepeatTimesValueText;
    TextView quickTimeMenuText;

    private Switch locationReminderSwitch;
    private CompoundButton.OnCheckedChangeListener locationReminderSwitchListener;
    private TextView locationReminderDescText;
    private TextView locationReminderDescValueText;
    private Switch locationRepeatSwitch;
    private CompoundButton.OnCheckedChangeListener locationRepeatSwitchListener;
    private TextView locationRepeatSwitchText;
    private TextView locationRepeatTimesText;
    private TextView locationRepeatTimesValueText;
    private TextView quickLocationMenuText;
    private Switch contactSwitch;
    private CompoundButton.OnCheckedChangeListener contactSwitchListener;
    private TextView contactNameText;
    private TextView contactNameValueText;
    private TextView contactBadgeText;
    private QuickContactBadge contactBadge;
    private ImageView callContactImage;
    private TextView quickContactMenuText;
    private ViewPager viewPager;
    private NotePagerAdapter pagerAdapter;
    /**
     * Created once, on the first loadInterstitialAd call, and reused by every later onResume.
     */
    private InterstitialAd interstitialAd;

    //Logic fields.
    private DateFormat timeFormat;
    /**
     * Built from the user's date format preference; used with timeFormat in updateTimeText.
     */
    private DateFormat dateFormat;
    /**
     * Holds the date and time being picked. It starts at the reminder's start, survives recreation
     * under "DATE", and the date and time pickers both read and write it.
     */
    private Calendar calendar;
    /**
     * Screen mode from the REQ_CODE extra: 1 add, 2 edit, 23 view only, 54 help tour, and 0 when
     * the extra is missing. onActivityResult has a parameter with the same name, so it reads this
     * field as this.requestCode.
     */
    int requestCode;
    /**
     * Set true by onDateSet and onTimeSet. A dismissal for code 46 then no longer resets the time
     * reminder switch after the user has actually picked a value.
     */
    private boolean ignoreCallbacks;
    /**
     * Backs the quick contact menu. The index the list picker returns for code 58 is looked up in
     * this list, so it is reloaded right before each menu opens.
     */
    private List<ContactRef> contacts;
    /**
     * Backs the quick time menu. It is reloaded before the menu opens so that the index returned
     * for code 56 matches the shown items.
     */
    private List<RelativeTime> timePresets;
    /**
     * Saved quick-menu locations. Indices equal to its size and size + 1 stand for the two
     * current-location entries (see getLocationReminder).
     */
    List<Geofence2> locationReminders;
    /**
     * Last index picked in the quick location menu. It is kept across recreation under "INDEX" and
     * is used by requestLocationReminder(20) to pick the entry handed to the geofence editor.
     */
    private int locationIndex;
    /**
     * Last known device position, or null when it is unknown. When null, loadLocationMenuItems
     * leaves out the two current-location entries.
     */
    LatLng currentLatLng;
    /**
     * Current-location menu entries, created on first use and then only moved to the newest
     * currentLatLng.
     */
    Geofence2 enterCurrentLocationEntry, leaveCurrentLocationEntry;
    /**
     * Task being edited. It may be null after loading (for example when no TASK_ID matches), and
     * ensureTask creates it on the first change.
     */
    private Task2 task;
    /**
     * Contact lookup URI used by the badge. Code that changes the contact sets it to null so that
     * setContactVisibility rebuilds it from the task's ContactRef.
     */
    private Uri contactUri;
    private FusedLocationProviderClient locationClient;
    private GeofencingClient geofencingClient;
    /**
     * Single source for tasks, categories, presets, locations and contacts; every quick menu reads
     * it fresh.
     */
    AndroMinderDatabase repository;

    /**
     * Shows the interstitial as soon as its load completes, because loadInterstitialAd only starts
     * the load.
     */
    private final AdListener adListener = new AdListener() {
        @Override
        public final void onAdLoaded() {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    };

    /**
     * Attached to the self-promotion banner; opens the store page of the premium package.
     */
    private final View.OnClickListener premiumClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            AppUtils.openAppStore("il.cydetro.androminder.premium", TaskEditorActivity.this, TaskHelper.isSupported());
        }
    };

    /**
     * Order matters here. The theme goes on before inflation, every view is found and wired before
     * the update methods run, and the saved task is restored before the intent is read so that a
     * recreated screen keeps its unsaved edits.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme style must be applied before setContentView, or the inflated views would not
        // pick up its attributes.
        Theme theme = ThemeManager.getTheme(getApplicationContext());
        this.getTheme().applyStyle(theme.styleRes, true);
        setContentView(R.layout.activity_task_editor);
        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));
        // Premium users get no ad area, so its container is removed from layout.
        boolean isPremium = ReminderManager.isPremium();
        if (isPremium) {
            View adViewLayout = this.findViewById(R.id.ad_view_layout);
            adViewLayout.setVisibility(View.GONE);
        }
        calendar = Calendar.getInstance();
        repository = AndroMinderDatabase.getInstance(getBaseContext());
        // After recreation, the task, quick location index and picker date come from the bundle.
        // The lists behind the quick menus are not saved, so they are reloaded here for picker
        // callbacks that arrive by index.
        if (savedInstanceState != null) {
            task = savedInstanceState.getParcelable("TASK");
            locationIndex = savedInstanceState.getInt("INDEX");
            calendar.setTime((Date) savedInstanceState.getSerializable("DATE"));
            timePresets = repository.getTimeOffsets();
            locationReminders = repository.getLocations();
            contacts = repository.getContacts();
            // Runs the same removeQuickContacts step on the reloaded list that the quick contact
            // menu runs before it shows names.
            ReminderManager.removeQuickContacts(this, repository, contacts);
        }
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        geofencingClient = LocationServices.getGeofencingClient(this);
        dateFormat = AppUtils.getDateFormat(this, getString(R.string.preference_date_format_key));
        timeFormat = AppUtils.getTimeFormat(this, getString(R.string.preference_time_format_key));
        scrollView = findViewById(R.id.main_scroll_view);
        // Any touch on the scroll area takes focus away from the title. Returning false lets the
        // scroll view still handle the touch and scroll.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (titleEditText.hasFocus()) {
                    titleEditText.clearFocus();
                }
                return false;
            }
        });
        titleEditText = findViewById(R.id.title_edit_text);
        categorySwitch = findViewById(R.id.category_switch);
        // Only user presses count. When checked, it opens the category picker (43), and the switch
        // shows checked until the picker closes and onCategoryPickerDismissed re-syncs it. When
        // unchecked, it clears the category.
        categorySwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (categorySwitch.isPressed()) {
                    if (isChecked) {
                        CategoryPickerDialogFragment.newInstance(
                                getString(R.string.category),
                                getString(R.string.edit_menu),
                                null,
                                null,
                                false,
                                null,
                                43).show(getSupportFragmentManager(), "CategoryPicker");
                    } else {
                        // -1 means "no category" throughout: updateCategory hides the section for
                        // it.
                        if (task != null && task.category != -1) {
                            task.category = -1;
                            updateCategory();
                        }
                    }
                }
            }
        };
        categorySwitch.setOnCheckedChangeListener(categorySwitchListener);
        categoryValueText = findViewById(R.id.category_desc_value_text_view);
        // Same picker as the switch but with code 44. The two codes differ only in which editor
        // code (17 or 69) the picker's edit button uses, and that result reopens the matching
        // picker.
        categoryValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CategoryPickerDialogFragment.newInstance(
                        getString(R.string.category),
                        getString(R.string.edit_menu),
                        null,
                        null,
                        false,
                        null,
                        44).show(getSupportFragmentManager(), "CategoryPicker");
            }
        });
        progressBar = findViewById(R.id.progress_progress_bar);
        progressSeekBar = findViewById(R.id.progress_seek_bar);
        // Each change writes the new value into the task, creating the task if needed.
        // updateProgress then mirrors it to the read-only progress bar. Because updateProgress
        // detaches this listener, its own setProgress call never comes back here.
        progressSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ensureTask();
                task.progress = progress;
                updateProgress();
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
                //ignored
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
                //ignored
            }
        };
        progressSeekBar.setOnSeekBarChangeListener(progressSeekBarListener);
        timeReminderSwitch = findViewById(R.id.time_reminder_switch);
        // Turning it on starts the date then time picker chain with code 46. Turning it off drops
        // the reminder and refreshes both the reminder row and the repeat rows.
        timeReminderSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (timeReminderSwitch.isPressed()) {
                    if (isChecked) {
                        // The switch stays visually on while the pickers are open. If the user
                        // backs out, the code-46 dismissal callbacks call updateTimeReminder,
                        // which switches it back off.
                        showDatePicker(46);
                    } else {
                        if (task != null && task.hasReminder()) {
                            task.reminder = null;
                            updateTimeReminder();
                            updateTimeRepeat();
                        }
                    }
                }
            }
        };
        timeReminderSwitch.setOnCheckedChangeListener(timeReminderSwitchListener);
        timeReminderTimeText = findViewById(R.id.time_reminder_time_text_view);
        timeReminderTimeValueText = findViewById(R.id.time_reminder_time_value_text_view);
        timeReminderTimeValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showDatePicker(47);
            }
        });
        timeRepeatSwitchText = findViewById(R.id.time_reminder_repeat_switch_text_view);
        timeRepeatSwitch = findViewById(R.id.time_reminder_repeat_switch);
        // No isPressed check: updateTimeRepeat detaches this listener while it sets the switch, so
        // only user toggles arrive here. Turning it on writes default values of unit 3, interval 1
        // and count 2. Turning it off writes unit 0. updateTimeRepeat then reads isRepeating to
        // choose which rows to show.
        timeRepeatSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (task != null && task.hasReminder()) {
                        task.reminder.unit = 3;
                        task.reminder.interval = 1;
                        task.reminder.count = 2;
                        updateTimeRepeat();
                    }
                } else {
                    if (task != null && task.hasReminder()) {
                        task.reminder.unit = 0;
                        updateTimeRepeat();
                    }
                }
            }
        };
        timeRepeatSwitch.setOnCheckedChangeListener(timeRepeatSwitchListener);
        timeRepeatEveryText = findViewById(R.id.time_reminder_repeat_every_text_view);
        timeRepeatEveryValueText = findViewById(R.id.time_reminder_repeat_every_value_text_view);
        // Opens a number picker (code 35) from 1 to 45. It starts at the current interval when the
        // reminder repeats, or at 1 otherwise.
        timeRepeatEveryValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int interval = (task != null && task.hasReminder() & task.reminder.isRepeating()) ? task.reminder.interval : 1;
                NumberPickerDialogFragment.newInstance(
                        getString(R.string.every),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        1,
                        45,
                        interval,
                        null,
                        35)
                        .show(getSupportFragmentManager(), "NumberPicker");
            }
        });
        timeRepeatTimesText = findViewById(R.id.time_reminder_repeat_times_text_view);
        timeRepeatTimesValueText = findViewById(R.id.time_reminder_repeat_times_value_text_view);
        // Opens a number picker (code 36) from 2 up to TIMES_FOREVER. The top value is labelled
        // with the "forever" string, and the picker starts at the current count or at 2.
        timeRepeatTimesValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int count = (task != null && task.hasReminder() & task.reminder.isRepeating()) ? task.reminder.count : 2;
                NumberPickerDialogFragment.newInstance(
                        getString(R.string.times),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        2,
                        Task2.TIMES_FOREVER,
                        count,
                        getString(R.string.forever),
                        36)
                        .show(getSupportFragmentManager(), "NumberPicker");
            }
        });
        quickTimeMenuText = findViewById(R.id.open_quick_time_reminder_menu_text_view);
        // Presets are re-read on every open, so an index returned to onItemSelected with code 56
        // always refers to the list that was just shown.
        quickTimeMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                timePresets = repository.getTimeOffsets();
                String[] items = new String[timePresets.size()];
                for (int i = 0; i < timePresets.size(); i++) {
                    items[i] = timePresets.get(i).describe(timeFormat, getBaseContext());
                }
                ListPickerDialog.newInstance(null, getString(R.string.edit_menu), items, 56).show(getSupportFragmentManager(), "ListPicker");
            }
        });
        locationReminderSwitch = findViewById(R.id.location_reminder_switch);
        locationReminderSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (locationReminderSwitch.isPressed()) {
                    if (isChecked) { //When turning ON.
                        // requestLocationReminder returns false only when the device has no GPS.
                        // If it asked for permission or showed the enable-GPS dialog, it returns
                        // true and the switch stays on until onRequestPermissionsResult or
                        // onActivityResult for 18, or the closing of dialog 67, re-syncs it.
                        boolean isSuccess = requestLocationReminder(18);
                        if (!isSuccess) {
                            locationReminderSwitch.post(new Runnable() {
                                @Override
                                public void run() {
                                    locationReminderSwitch.setChecked(false);
                                }
                            });
                        }
                    } else { //When turning OFF.
                        // Switching off removes the geofence only from the in-memory task. The
                        // stored geofence is cancelled when approve compares the task with its
                        // saved copy.
                        if (task != null && task.hasGeofence()) {
                            task.geofence = null;
                            updateLocationReminder();
                            updateLocationRepeat();
                        }
                    }
                }
            }
        };
        locationReminderSwitch.setOnCheckedChangeListener(locationReminderSwitchListener);
        locationReminderDescText = findViewById(R.id.location_reminder_desc_text_view);
        locationReminderDescValueText = findViewById(R.id.location_reminder_desc_value_text_view);
        // Opens the geofence editor with code 19 so the current location reminder can be replaced.
        // Its return value is ignored because the switch is not involved.
        locationReminderDescValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                requestLocationReminder(19);
            }
        });
        locationRepeatSwitchText = findViewById(R.id.location_reminder_repeat_switch_text_view);
        locationRepeatSwitch = findViewById(R.id.location_reminder_repeat_switch);
        // Like the time repeat switch, this relies on updateLocationRepeat detaching it. Turning
        // it on sets a limit of 2 occurrences; turning it off removes the limit.
        locationRepeatSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (task != null && task.hasGeofence()) {
                        task.geofence.hasLimit = true;
                        task.geofence.limit = 2;
                        updateLocationRepeat();
                    }
                } else {
                    if (task != null && task.hasGeofence()) {
                        task.geofence.hasLimit = false;
                        updateLocationRepeat();
                    }
                }
            }
        };
        locationRepeatSwitch.setOnCheckedChangeListener(locationRepeatSwitchListener);
        locationRepeatTimesText = findViewById(R.id.location_reminder_repeat_times_text_view);
        locationRepeatTimesValueText = findViewById(R.id.location_reminder_repeat_times_value_text_view);
        // Number picker with code 37, ranging from 2 up to TIMES_FOREVER ("forever"). It starts at
        // the current limit or at 2.
        locationRepeatTimesValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                int count = (task != null && task.hasGeofence() & task.geofence.hasLimit) ? task.geofence.limit : 2;
                NumberPickerDialogFragment.newInstance(
                        getString(R.string.times),
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        2,
                        Task2.TIMES_FOREVER,
                        count,
                        getString(R.string.forever),
                        37)
                        .show(getSupportFragmentManager(), "NumberPicker");
            }
        });
        quickLocationMenuText = findViewById(R.id.open_quick_location_reminder_menu_text_view);
        // Checks run in order: the device has GPS, GPS is on, fine location is granted, then the
        // last position is fetched and the menu is built. A failed fetch still opens the menu,
        // only without the current-location entries. A missing permission is requested with 57,
        // and the grant handler repeats this whole chain. GPS being off shows the enable-GPS
        // dialog (67).
        quickLocationMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean isGpsSupported = TaskEditorActivity.this.hasGpsFeature();
                if (isGpsSupported) {
                    boolean isGpsEnabled = isGpsEnabled();
                    if (isGpsEnabled) {
                        if (AppUtils.hasPermission(TaskEditorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                            locationClient.getLastLocation()
                                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                                        @Override
                                        public final void onSuccess(Location location) {
                                            currentLatLng = AppUtils.toLatLng(location);
                                            loadLocationMenuItems();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public final void onFailure(Exception e) {
                                            currentLatLng = null;
                                            loadLocationMenuItems();
                                        }
                                    });
                        } else {
                            // The same code 57 is used for the later location list picker.
                            // onRequestPermissionsResult and onPositiveClick each handle 57 in
                            // their own way.
                            ActivityCompat.requestPermissions(TaskEditorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 57);
                        }
                    } else {
                        AlertDialogFragment.newInstance(
                                getString(R.string.location_reminder),
                                getString(R.string.enable_gps_question),
                                getString(R.string.yes),
                                getString(R.string.no),
                                null,
                                R.drawable.reset_default,
                                false,
                                67
                        ).show(getSupportFragmentManager(), "AlertDialog");
                    }
                } else {
                    AppUtils.showToast(getApplicationContext(), getString(R.string.unsupported_by_device));
                }
            }
        });
        contactSwitch = findViewById(R.id.contact_switch);
        // Only user presses count. Turning it on starts the contact pick with code 5; turning it
        // off clears the contact and hides its rows.
        contactSwitchListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (contactSwitch.isPressed()) {
                    if (isChecked) {
                        pickContact(5);
                    } else {
                        if (task != null && task.hasContact()) {
                            task.contact = null;
                            updateContact();
                        }
                    }
                }
            }
        };
        contactSwitch.setOnCheckedChangeListener(contactSwitchListener);
        contactNameText = findViewById(R.id.contact_name_text_view);
        contactNameValueText = findViewById(R.id.contact_name_value_text_view);
        // Code 6 replaces an existing contact. Unlike code 5, a denied permission for it leaves
        // the switch as it is.
        contactNameValueText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                pickContact(6);
            }
        });
        contactBadgeText = findViewById(R.id.contact_badge_text_view);
        contactBadge = findViewById(R.id.contact_badge_value_quick_contact_badge);
        callContactImage = findViewById(R.id.call_contact_image_view);
        quickContactMenuText = findViewById(R.id.open_quick_contact_menu_text_view);
        // Needs READ_CONTACTS. With it, the stored contacts are reloaded and passed through
        // removeQuickContacts, and their display names are listed under code 58. Without it,
        // permission is requested under the same code 58, and a grant reopens this menu.
        quickContactMenuText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                boolean hasPermission = AppUtils.hasPermission(TaskEditorActivity.this, Manifest.permission.READ_CONTACTS);
                if (hasPermission) {
                    contacts = repository.getContacts();
                    ReminderManager.removeQuickContacts(TaskEditorActivity.this, repository, contacts);
                    String[] items = new String[contacts.size()];
                    for (int i = 0; i < contacts.size(); i++) {
                        items[i] = TaskHelper.getContactDisplayName(TaskEditorActivity.this, contacts.get(i));
                    }
                    ListPickerDialog.newInstance(null, getString(R.string.edit_menu), items, 58).show(getSupportFragmentManager(), "ListPicker");
                } else {
                    ActivityCompat.requestPermissions(TaskEditorActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 58);
                }
            }
        });
        // Four note tabs, in pager order: text, image, video, audio. The adapter is given the tab
        // count, and two listeners keep the tabs and pager in step in both directions.
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.text)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.image)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.video)));
        tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.audio)));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewPager = findViewById(R.id.view_pager);
        pagerAdapter = new NotePagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(pagerAdapter);
        viewPager.requestTransparentRegion(viewPager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public final void onPageSelected(int position) {
                // Moving away from the text page (position 0) hides the soft keyboard, which may
                // still be open for the note or title field.
                if (position != 0) {
                    View currentFocus = getCurrentFocus();
                    if (currentFocus != null) {
                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (inputMethodManager != null) {
                            inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                        }
                    }
                }
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
            }
        });
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public final void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public final void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public final void onTabReselected(TabLayout.Tab tab) {
            }
        });
        ImageView approveImageView = findViewById(R.id.approve_image_view);
        // Collects the title and text note into the task, persists it according to the mode, and
        // returns RESULT_OK with the task id. In view (23) and help (54) modes nothing is written,
        // but the result is still set and the activity finishes.
        approveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                ensureTask();
                task.title = titleEditText.getText().toString();
                // A blank title is saved as the "untitled" string, so a stored task always has a
                // non-empty title.
                if (task.title == null || task.title.isEmpty()) {
                    task.title = getString(R.string.untitled);
                }
                // Page 0 is cast to TextNoteFragment. Its noteEditText may still be null, and that
                // case counts as no text.
                TextNoteFragment textNoteFragment = (TextNoteFragment) pagerAdapter.instantiateItem(viewPager, 0);
                String textNote;
                if (textNoteFragment.noteEditText != null) {
                    textNote = textNoteFragment.noteEditText.getText().toString();
                } else {
                    textNote = null;
                }
                // An empty note leaves task.textNote as it was; only non-empty text replaces it.
                if (textNote != null && !textNote.isEmpty()) {
                    task.textNote = textNote;
                }
                // Add mode: insert, then schedule the time reminder and register the geofence,
                // then broadcast add_single_task with the id so other parts of the app can pick up
                // the new task.
                if (requestCode == 1) {
                    repository.insertTask(task);
                    ReminderManager.scheduleTimeReminder(getBaseContext(), repository, task, true);
                    ReminderManager.addGeofence(getBaseContext(), task, geofencingClient, new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            AppUtils.showToast(getApplicationContext(), getString(R.string.location_reminder_activated));
                        }
                    });
                    Intent intent = new Intent();
                    intent.setAction(getPackageName() + ".add_single_task");
                    intent.putExtra("TASK_ID", task.id);
                    sendBroadcast(intent);
                } else if (requestCode == 2) {
                    // Edit mode: the stored copy is read before the update so the old reminder and
                    // geofence can be compared and cancelled. If no stored copy exists, the task
                    // is scheduled as if it were new.
                    Task2 existingTask = repository.getTaskById(task.id);
                    repository.updateTask(task);
                    if (existingTask == null) {
                        ReminderManager.scheduleTimeReminder(getBaseContext(), repository, task, true);
                        ReminderManager.addGeofence(getBaseContext(), task, geofencingClient, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                AppUtils.showToast(getApplicationContext(), getString(R.string.location_reminder_activated));
                            }
                        });
                    } else {
                        // The reminder is rescheduled only when it changed. If both old and new
                        // exist and differ, the old one is cancelled and the new one scheduled. If
                        // only the new one exists, it is scheduled. If only the old one exists, it
                        // is cancelled. Equal reminders are left alone.
                        if (task.hasReminder()) {
                            if (existingTask.hasReminder()) {
                                if (!task.reminder.equals(existingTask.reminder)) {
                                    ReminderManager.cancelTimeReminder(getBaseContext(), repository, existingTask, true, false);
                                    ReminderManager.scheduleTimeReminder(getBaseContext(), repository, task, true);
                                }
                            } else {
                                ReminderManager.scheduleTimeReminder(getBaseContext(), repository, task, true);
                            }
                        } else {
                            if (existingTask.hasReminder()) {
                                ReminderManager.cancelTimeReminder(getBaseContext(), repository, existingTask, true, true);
                            }
                        }
                        // Applies the same four-way comparison to the geofence. Only the plain
                        // removal case passes a success listener that shows the "deactivated"
                        // toast.
                        if (task.hasGeofence()) {
                            if (existingTask.hasGeofence()) {
                                if (!task.geofence.equals(existingTask.geofence)) {
                                    ReminderManager.cancelGeofence(getBaseContext(), repository, existingTask, geofencingClient, true, null);
                                    ReminderManager.addGeofence(getBaseContext(), task, geofencingClient, new OnSuccessListener<Void>() {
                                        @Override
                                        public void onSuccess(Void aVoid) {
                                            AppUtils.showToast(getApplicationContext(), getString(R.string.location_reminder_activated));
                                        }
                                    });
                                }
                            } else {
                                ReminderManager.addGeofence(getBaseContext(), task, geofencingClient, new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        AppUtils.showToast(getApplicationContext(), getString(R.string.location_reminder_activated));
                                    }
                                });
                            }
                        } else {
                            if (existingTask.hasGeofence()) {
                                ReminderManager.cancelGeofence(getBaseContext(), repository, existingTask, geofencingClient, true, new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        AppUtils.showToast(getApplicationContext(), getString(R.string.location_reminder_deactivated));
                                    }
                                });
                            }
                        }
                    }
                    // Edit mode announces the change with update_single_task plus the task id.
                    Intent intent = new Intent();
                    intent.setAction(getPackageName() + ".update_single_task");
                    intent.putExtra("TASK_ID", task.id);
                    sendBroadcast(intent);
                }
                // Every mode returns the task id, so the caller can find the task.
                Intent intent = new Intent();
                intent.putExtra("TASK_ID", task.id);
                TaskEditorActivity.this.setResult(RESULT_OK, intent);
                TaskEditorActivity.this.finish();
            }
        });
        ImageView cancelImageView = findViewById(R.id.cancel_image_view);
        cancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                TaskEditorActivity.this.finish();
            }
        });
        // Reads the mode, decides on the keyboard, loads the task on first creation, and handles
        // launches that come from a notification.
        Intent intent = getIntent();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        if (intent != null) {
            requestCode = intent.getIntExtra("REQ_CODE", 0);
            if (requestCode == 1) {
                // The keyboard opens by itself only when adding, only if the popup preference is
                // on, and only for a task that has no title yet. Otherwise it starts hidden.
                boolean isPopupKeyboard = sharedPreferences.getBoolean(getString(R.string.preference_keyboard_popup_key), false);
                boolean isNewTask = task == null || task.title == null;
                if (isPopupKeyboard && isNewTask) {
                    this.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    titleEditText.requestFocus();
                } else {
                    this.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            } else if (requestCode == 23) {
                // View mode hides the menu card, which holds the approve and cancel images.
                View menuCardView = findViewById(R.id.menu_card_view);
                menuCardView.setVisibility(View.GONE);
            }
            // Only a first creation loads the task; after recreation the bundle's copy wins. Help
            // mode builds an example task, while the other modes look up TASK_ID (default -1).
            if (savedInstanceState == null) {
                if (requestCode == 54) {
                    task = ReminderManager.createExampleTask(TaskEditorActivity.this, repository);
                } else {
                    task = repository.getTaskById(intent.getIntExtra("TASK_ID", -1));
                }
            }
            // Opening from a notification cancels that notification.
            int notificationId = intent.getIntExtra("NOTIF_ID", -1);
            if (notificationId != -1) {
                ReminderManager.cancelNotification(this, repository, notificationId);
            }
            // A first creation launched with NOTIF_ID or INDEX extras also runs
            // ReminderManager.initOnLaunch.
            int index = intent.getIntExtra("INDEX", -1);
            if (savedInstanceState == null) {
                if (notificationId != -1 || index != -1) {
                    ReminderManager.initOnLaunch(this);
                }
            }
        }
        if (task != null) {
            // The pickers start at the reminder's own start time rather than at the current time.
            if (task.hasReminder()) {
                Date start = task.reminder.start;
                calendar.setTime(start);
            }
            // Derives the badge URI from the stored contact id and lookup key. The task's
            // ContactRef keeps only these two strings.
            if (task.hasContact() && contactUri == null) {
                contactUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(task.contact.contactId), task.contact.lookupKey);
            }
        }
        if (task != null) {
            titleEditText.setText(task.title);
            // Places the cursor after the last character of the title.
            titleEditText.setSelection(task.title.length());
        }
        // The title is disabled in view mode, and its text is forced to black so it stays
        // readable.
        if (requestCode == 23) {
            titleEditText.setEnabled(false);
            titleEditText.setTextColor(AppUtils.getColorCompat(this, R.color.Black));
        }
        // Fills every section from the task. This must run after all views and listeners above
        // exist, because each update method reattaches its listener field.
        updateCategory();
        updateProgress();
        updateTimeReminder();
        updateTimeRepeat();
        updateLocationReminder();
        updateLocationRepeat();
        updateContact();
        if (task != null) {
            boolean hasFields = (task.textNote != null || task.imageNotePath != null || task.videoNotePath != null || task.audioNotePath != null);
            if (hasFields) {
                // Only view and edit modes open the page of the first filled field, in order
                // textNote (0), imageNotePath (1), videoNotePath (2), audioNotePath (3).
                if (requestCode == 23 || requestCode == 2) {
                    if (task.textNote != null) {
                        viewPager.setCurrentItem(0);
                    } else if (task.imageNotePath != null) {
                        viewPager.setCurrentItem(1);
                    } else if (task.videoNotePath != null) {
                        viewPager.setCurrentItem(2);
                    } else if (task.audioNotePath != null) {
                        viewPager.setCurrentItem(3);
                    }
                }
            } else {
                // In view mode, a task with no note of any kind hides the whole notes card.
                if (requestCode == 23) {
                    View notesCardView = findViewById(R.id.notes_card_view);
                    notesCardView.setVisibility(View.GONE);
                }
            }
        } else {
            if (requestCode == 23) {
                View notesCardView = findViewById(R.id.notes_card_view);
                notesCardView.setVisibility(View.GONE);
            }
        }
        // View mode offers no quick menus, since nothing can change.
        if (requestCode == 23) {
            quickTimeMenuText.setVisibility(View.GONE);
            quickLocationMenuText.setVisibility(View.GONE);
            quickContactMenuText.setVisibility(View.GONE);
        }
        // Help tour: posted so that layout is done before view bounds are read. The tour scrolls
        // to the top and lists tips for the upper cards, with more cards in portrait, then opens
        // HelpActivity with code 8, whose result continues the tour in onActivityResult.
        if (requestCode == 54) {
            scrollView.post(new Runnable() {
                @Override
                public final void run() {
                    int topOffset = AppUtils.getStatusBarHeight(TaskEditorActivity.this);
                    boolean isRtl = AppUtils.isRtlLayout(TaskEditorActivity.this, getString(R.string.preference_language_key));
                    Intent intent = new Intent(TaskEditorActivity.this, HelpActivity.class);
                    ArrayList<ViewBounds> items = new ArrayList<>();
                    scrollView.scrollTo(0, 0);
                    items.add(new ViewBounds(findViewById(R.id.title_card_view), topOffset, 2, getString(R.string.tip_task_editor_title), 0, 1, true));
                    items.add(new ViewBounds(categorySwitch, topOffset, 2, getString(R.string.tip_task_editor_add_remove_category), isRtl ? 1 : -1, 1, true));
                    items.add(new ViewBounds(categoryValueText, topOffset, 2, getString(R.string.tip_task_editor_edit_category), 0, 1, true));
                    Configuration configuration = getResources().getConfiguration();
                    if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        items.add(new ViewBounds(findViewById(R.id.progress_card_view), topOffset, 2, getString(R.string.tip_task_editor_progress), 0, 1, true));
                        items.add(new ViewBounds(timeReminderSwitch, topOffset, 2, getString(R.string.tip_task_editor_add_remove_time_reminder), 0, 1, true));
                        items.add(new ViewBounds(timeReminderTimeValueText, topOffset, 2, getString(R.string.tip_task_editor_edit_time_reminder), 0, 1, true));
                        items.add(new ViewBounds(quickTimeMenuText, topOffset, 2, getString(R.string.tip_task_editor_use_quick_menu), isRtl ? 1 : -1, 1, true));
                    } else {
                        items.add(new ViewBounds(findViewById(R.id.progress_card_view), topOffset, 2, getString(R.string.tip_task_editor_progress), 0, -1, true));
                    }
                    intent.putExtra("TIP_LIST", items);
                    startActivityForResult(intent, 8);
                }
            });
        }
        // Tints the three quick-menu backgrounds with the theme accent and the clickable value
        // texts with the primary color. The casts require those backgrounds to be GradientDrawable
        // shapes.
        Theme colorTheme = ThemeManager.getTheme(this);
        GradientDrawable quickTimeMenuBackground = (GradientDrawable) quickTimeMenuText.getBackground();
        quickTimeMenuBackground.setColor(AppUtils.getColorCompat(this, colorTheme.accentColor));
        GradientDrawable quickLocationMenuBackground = (GradientDrawable) quickLocationMenuText.getBackground();
        quickLocationMenuBackground.setColor(AppUtils.getColorCompat(this, colorTheme.accentColor));
        GradientDrawable quickContactMenuBackground = (GradientDrawable) quickContactMenuText.getBackground();
        quickContactMenuBackground.setColor(AppUtils.getColorCompat(this, colorTheme.accentColor));
        timeReminderTimeValueText.setTextColor(AppUtils.getColorCompat(this, colorTheme.primaryColor));
        timeRepeatEveryValueText.setTextColor(AppUtils.getColorCompat(this, colorTheme.primaryColor));
        timeRepeatTimesValueText.setTextColor(AppUtils.getColorCompat(this, colorTheme.primaryColor));
        locationReminderDescValueText.setTextColor(AppUtils.getColorCompat(this, colorTheme.primaryColor));
        locationRepeatTimesValueText.setTextColor(AppUtils.getColorCompat(this, colorTheme.primaryColor));
        contactNameValueText.setTextColor(AppUtils.getColorCompat(this, colorTheme.primaryColor));
    }

    /**
     * The base context is wrapped with the chosen language before super, so every resource lookup
     * in this activity, including those in onCreate, uses that language.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = AppUtils.applyLanguage(newBase, newBase.getString(R.string.preference_language_key));
        super.attachBaseContext(newBase);
    }

    /**
     * Sets the title from the mode; any other mode falls back to AppUtils.updateActionBarTitle.
     * Then it loads ads with the last location when either location permission is held. The
     * listeners are scoped to this activity, so they are dropped if it stops first.
     */
    @Override
    public void onResume() {
        super.onResume();
        switch (requestCode) {
            case 1:
                setTitle(R.string.add_task);
                break;
            case 2:
                setTitle(R.string.edit_task);
                break;
            case 23:
                setTitle(R.string.show_task);
                break;
            default:
                AppUtils.updateActionBarTitle(this);
                break;
        }
        boolean hasFineLocationPermission = AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean hasCoarseLocationPermission = AppUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasFineLocationPermission || hasCoarseLocationPermission) {
            locationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public final void onSuccess(Location location) {
                            currentLatLng = AppUtils.toLatLng(location);
                            updateLocation(location);
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public final void onFailure(Exception e) {
                            updateLocation(null);
                        }
                    });
        } else {
            updateLocation(null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Help mode removes the example category when the screen goes away. The help-completion paths
     * in onActivityResult also remove it before finish, so it can be deleted twice.
     */
    @Override
    public void onDestroy() {
        if (requestCode == 54) {
            repository.deleteCategory(task.category); //Delete example category.
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    /**
     * Settings opens with code 21. Help opens a fresh copy of this activity in mode 54, so the
     * tour never touches the task being edited here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            final Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("REQ_CODE", 21);
            startActivityForResult(intent, 21);
            return true;
        } else if (id == R.id.action_help) {
            final Intent intent = new Intent(this, TaskEditorActivity.class);
            intent.putExtra("REQ_CODE", 54);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameter requestCode is the child request code, while this.requestCode is the screen
     * mode. Results from the menu editors reopen the menu they came from after a 250 ms delay.
     * Results from the pickers and editors update the task, and the help tour moves through codes
     * 8, 29 and 53.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 15) { //Returned from editing time presets.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        timePresets = repository.getTimeOffsets();
                        String[] items = new String[timePresets.size()];
                        for (int i = 0; i < timePresets.size(); i++) {
                            items[i] = timePresets.get(i).describe(timeFormat, getBaseContext());
                        }
                        ListPickerDialog.newInstance(null, getString(R.string.edit_menu), items, 56).show(getSupportFragmentManager(), "ListPicker");
                    }
                }, 250);
            } else if (requestCode == 16) { //Returned from editing locations.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        boolean isGpsSupported = TaskEditorActivity.this.hasGpsFeature();
                        if (isGpsSupported) {
                            boolean isGpsEnabled = isGpsEnabled();
                            if (isGpsEnabled) {
                                if (AppUtils.hasPermission(TaskEditorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    locationClient.getLastLocation()
                                            .addOnSuccessListener(new OnSuccessListener<Location>() {
                                                @Override
                                                public final void onSuccess(Location location) {
                                                    currentLatLng = AppUtils.toLatLng(location);
                                                    loadLocationMenuItems();
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public final void onFailure(Exception e) {
                                                    currentLatLng = null;
                                                    loadLocationMenuItems();
                                                }
                                            });
                                } else {
                                    ActivityCompat.requestPermissions(TaskEditorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 57);
                                }
                            } else {
                                AlertDialogFragment.newInstance(
                                        getString(R.string.location_reminder),
                                        getString(R.string.enable_gps_question),
                                        getString(R.string.yes),
                                        getString(R.string.no),
                                        null,
                                        R.drawable.reset_default,
                                        false,
                                        67
                                ).show(getSupportFragmentManager(), "AlertDialog");
                            }
                        } else {
                            AppUtils.showToast(getApplicationContext(), getString(R.string.unsupported_by_device));
                        }
                    }
                }, 250);
            } else if (requestCode == 22) { //Returned from editing contacts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        boolean hasPermission = AppUtils.hasPermission(TaskEditorActivity.this, Manifest.permission.READ_CONTACTS);
                        if (hasPermission) {
                            contacts = repository.getContacts();
                            ReminderManager.removeQuickContacts(TaskEditorActivity.this, repository, contacts);
                            String[] items = new String[contacts.size()];
                            for (int i = 0; i < contacts.size(); i++) {
                                items[i] = TaskHelper.getContactDisplayName(TaskEditorActivity.this, contacts.get(i));
                            }
                            ListPickerDialog.newInstance(null, getString(R.string.edit_menu), items, 58).show(getSupportFragmentManager(), "ListPicker");
                        } else {
                            ActivityCompat.requestPermissions(TaskEditorActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 58);
                        }
                    }
                }, 250);
            } else if (requestCode == 17) { //Returned from editing categories, reopen the category picker.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        CategoryPickerDialogFragment.newInstance(
                                getString(R.string.category),
                                getString(R.string.edit_menu),
                                null,
                                null,
                                false,
                                null,
                                43).show(getSupportFragmentManager(), "CategoryPicker");
                    }
                }, 250);
            } else if (requestCode == 69) { //Returned from editing categories, reopen the category picker.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        CategoryPickerDialogFragment.newInstance(
                                getString(R.string.category),
                                getString(R.string.edit_menu),
                                null,
                                null,
                                false,
                                null,
                                44).show(getSupportFragmentManager(), "CategoryPicker");
                    }
                }, 250);
            } else if (requestCode == 20) { //Quick menu location edited.
                // Code 20 means a saved quick-menu location was defined in the editor. It is
                // written back to the store, the list is reloaded so later indices still match,
                // and the result becomes the task's geofence.
                Geofence2 reminder = data.getParcelableExtra("LOCATION_REMINDER");
                repository.updateLocation(reminder);
                locationReminders = repository.getLocations();
                task.geofence = reminder;
                updateLocationReminder();
                updateLocationRepeat();
            } else if (requestCode == 18 || requestCode == 19) { //Location reminder returned from the geofence editor.
                // Codes 18 and 19 take the editor's result as the geofence. Only the reminder row
                // is refreshed, so the repeat rows keep their earlier state until the next
                // updateLocationRepeat.
                Geofence2 reminder = data.getParcelableExtra("LOCATION_REMINDER");
                task.geofence = reminder;
                updateLocationReminder();
            } else if (requestCode == 5 || requestCode == 6) { //Contact picked.
                if (data != null) {
                    contactUri = data.getData();
                    if (contactUri != null) {
                        Cursor cursor = getContentResolver().query(contactUri, new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            if (task.contact != null) {
                                task.contact.contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                                task.contact.lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                            } else if (cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)) != null) {
                                task.contact = new ContactRef(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID)),
                                        cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                            }
                            cursor.close();
                            updateContact();
                        } else {
                            if (cursor != null)
                                cursor.close();
                            task.contact = null;
                            updateContact();
                        }
                    } else {
                        task.contact = null;
                        updateContact();
                    }
                } else {
                    task.contact = null;
                    updateContact();
                }
            } else if (requestCode == 8) {
                scrollView.post(new Runnable() {
                    @Override
                    public final void run() {
                        int topOffset = AppUtils.getStatusBarHeight(TaskEditorActivity.this);
                        boolean isRtl = AppUtils.isRtlLayout(TaskEditorActivity.this, getString(R.string.preference_language_key));
                        Intent intent = new Intent(TaskEditorActivity.this, HelpActivity.class);
                        ArrayList<ViewBounds> items = new ArrayList<>();
                        Configuration configuration = getResources().getConfiguration();
                        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                            int locationCardViewTop = findViewById(R.id.location_reminder_card_view).getTop();
                            topOffset = topOffset + locationCardViewTop;
                            scrollView.smoothScrollTo(0, locationCardViewTop);
                            items.add(new ViewBounds(locationReminderSwitch, topOffset, 2, getString(R.string.tip_task_editor_add_remove_location_reminder), 0, 1, true));
                            items.add(new ViewBounds(locationReminderDescValueText, topOffset, 2, getString(R.string.tip_task_editor_edit_location_reminder), 0, 1, true));
                            items.add(new ViewBounds(quickLocationMenuText, topOffset, 2, getString(R.string.tip_task_editor_use_quick_menu), isRtl ? 1 : -1, 1, true));
                            items.add(new ViewBounds(contactSwitch, topOffset, 2, getString(R.string.tip_task_editor_add_remove_contact), 0, 1, true));
                            items.add(new ViewBounds(contactNameValueText, topOffset, 2, getString(R.string.tip_task_editor_edit_contact), 0, 1, true));
                            items.add(new ViewBounds(quickContactMenuText, topOffset, 2, getString(R.string.tip_task_editor_use_quick_menu), isRtl ? 1 : -1, 1, true));
                            items.add(new ViewBounds(findViewById(R.id.notes_card_view), topOffset, getString(R.string.tip_task_editor_add_edit_remove_notes), -1, true));
                            items.add(new ViewBounds(findViewById(R.id.menu_card_view), topOffset - locationCardViewTop, 2, getString(R.string.tip_task_editor_action_bar), 0, -1, true));
                        } else {
                            int timeReminderCardViewTop = findViewById(R.id.time_reminder_card_view).getTop();
                            topOffset = topOffset + timeReminderCardViewTop;
                            scrollView.smoothScrollTo(0, timeReminderCardViewTop);
                            items.add(new ViewBounds(timeReminderSwitch, topOffset, 2, getString(R.string.tip_task_editor_add_remove_time_reminder), 0, 1, true));
                            items.add(new ViewBounds(timeReminderTimeValueText, topOffset, 2, getString(R.string.tip_task_editor_edit_time_reminder), 0, 1, true));
                            items.add(new ViewBounds(quickTimeMenuText, topOffset, 2, getString(R.string.tip_task_editor_use_quick_menu), isRtl ? 1 : -1, 1, true));
                            items.add(new ViewBounds(locationReminderSwitch, topOffset, 2, getString(R.string.tip_task_editor_add_remove_location_reminder), 0, -1, true));
                            items.add(new ViewBounds(locationReminderDescValueText, topOffset, 2, getString(R.string.tip_task_editor_edit_location_reminder), 0, -1, true));
                            items.add(new ViewBounds(quickLocationMenuText, topOffset, 2, getString(R.string.tip_task_editor_use_quick_menu), isRtl ? 1 : -1, -1, true));
                        }
                        intent.putExtra("TIP_LIST", items);
                        startActivityForResult(intent, 29);
                    }
                });
            } else if (requestCode == 29) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (this.requestCode == 54) {
                        repository.deleteCategory(task.category); //Delete example category.
                        finish();
                    }
                } else {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            int topOffset = AppUtils.getStatusBarHeight(TaskEditorActivity.this);
                            boolean isRtl = AppUtils.isRtlLayout(TaskEditorActivity.this, getString(R.string.preference_language_key));
                            Intent intent = new Intent(TaskEditorActivity.this, HelpActivity.class);
                            ArrayList<ViewBounds> items = new ArrayList<>();
                            int contactCardTop = findViewById(R.id.contact_card_view).getTop();
                            scrollView.smoothScrollTo(0, contactCardTop);
                            int timeReminderCardTop = findViewById(R.id.time_reminder_card_view).getTop();
                            // Offset for the tips after scrolling to the contact card, measured
                            // from the time card. For example, a status bar of 24 with the contact
                            // card at 900 and the time card at 400 gives 24 + 500 = 524.
                            int shiftedTop = topOffset + (contactCardTop - timeReminderCardTop);
                            items.add(new ViewBounds(contactSwitch, shiftedTop, 2, getString(R.string.tip_task_editor_add_remove_contact), 0, 1, true));
                            items.add(new ViewBounds(contactNameValueText, shiftedTop, 2, getString(R.string.tip_task_editor_edit_contact), 0, 1, true));
                            items.add(new ViewBounds(quickContactMenuText, shiftedTop, 2, getString(R.string.tip_task_editor_use_quick_menu), isRtl ? 1 : -1, 1, true));
                            items.add(new ViewBounds(findViewById(R.id.notes_card_view), shiftedTop, getString(R.string.tip_task_editor_add_edit_remove_notes), -1, true));
                            items.add(new ViewBounds(findViewById(R.id.menu_card_view), shiftedTop, 2, getString(R.string.tip_task_editor_action_bar), isRtl ? 1 : -1, 0, true));
                            intent.putExtra("TIP_LIST", items);
                            startActivityForResult(intent, 53);
                        }
                    });
                }
            } else if (requestCode == 53 && this.requestCode == 54) {
                repository.deleteCategory(task.category); //Delete example category.
                finish();
            }
        } else {
            // Cancelled results: code 18 puts the location switch back to match the task, and code
            // 5 does the same for the contact switch. A cancelled tour step ends the tour in help
            // mode.
            if (requestCode == 18) {
                updateLocationReminder();
            } else if (requestCode == 5) {
                updateContact();
            } else if (requestCode == 29 || requestCode == 8 || requestCode == 53) {
                if (this.requestCode == 54) {
                    repository.deleteCategory(task.category); //Delete example category.
                    finish();
                }
            }
        }
        //Forward the result to the current notes page.
        ((android.support.v4.app.Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each code that asked for a permission is retried once it is granted. Codes 5, 6, 18, 19 and
     * 20 go back to the step that asked. Codes 57 and 58 reopen the quick location and contact
     * menus after 250 ms. A denial on 5 or 18 re-syncs the switch the user turned on. The result
     * is then also forwarded to the current note page.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 13: //Permission requested to call a contact.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callContact();
                }
                break;
            case 5: //Permission requested to add a contact.
            case 6: //Permission requested to replace an existing contact.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickContact(requestCode);
                } else if (requestCode == 5) {
                    updateContact();
                }
                break;
            case 18: //Permission requested to add a location reminder.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Returning false means the device lacks GPS, so the switch the user turned on
                    // is put back off.
                    boolean isSuccess = requestLocationReminder(requestCode);
                    if (!isSuccess) {
                        updateLocationReminder();
                    }
                } else {
                    updateLocationReminder();
                }
                break;
            case 20: //Permission requested to edit a quick menu location.
            case 19: //Permission requested to replace an existing location reminder.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocationReminder(requestCode);
                }
                break;
            case 57:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            boolean isGpsSupported = TaskEditorActivity.this.hasGpsFeature();
                            if (isGpsSupported) {
                                boolean isGpsEnabled = isGpsEnabled();
                                if (isGpsEnabled) {
                                    if (AppUtils.hasPermission(TaskEditorActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                        locationClient.getLastLocation()
                                                .addOnSuccessListener(new OnSuccessListener<Location>() {
                                                    @Override
                                                    public final void onSuccess(Location location) {
                                                        currentLatLng = AppUtils.toLatLng(location);
                                                        loadLocationMenuItems();
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public final void onFailure(Exception e) {
                                                        currentLatLng = null;
                                                        loadLocationMenuItems();
                                                    }
                                                });
                                    } else {
                                        ActivityCompat.requestPermissions(TaskEditorActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 57);
                                    }
                                } else {
                                    AlertDialogFragment.newInstance(
                                            getString(R.string.location_reminder),
                                            getString(R.string.enable_gps_question),
                                            getString(R.string.yes),
                                            getString(R.string.no),
                                            null,
                                            R.drawable.reset_default,
                                            false,
                                            67
                                    ).show(getSupportFragmentManager(), "AlertDialog");
                                }
                            } else {
                                AppUtils.showToast(getApplicationContext(), getString(R.string.unsupported_by_device));
                            }
                        }
                    }, 250);
                }
                break;
            case 58:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            boolean hasPermission = AppUtils.hasPermission(TaskEditorActivity.this, Manifest.permission.READ_CONTACTS);
                            if (hasPermission) {
                                contacts = repository.getContacts();
                                ReminderManager.removeQuickContacts(TaskEditorActivity.this, repository, contacts);
                                String[] items = new String[contacts.size()];
                                for (int i = 0; i < contacts.size(); i++) {
                                    items[i] = TaskHelper.getContactDisplayName(TaskEditorActivity.this, contacts.get(i));
                                }
                                ListPickerDialog.newInstance(null, getString(R.string.edit_menu), items, 58).show(getSupportFragmentManager(), "ListPicker");
                            } else {
                                ActivityCompat.requestPermissions(TaskEditorActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 58);
                            }
                        }
                    }, 250);
                }
                break;
        }
        //Forward the result to the current notes page.
        ((android.support.v4.app.Fragment) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves the task itself, not only its id, so unsaved edits survive rotation. The quick-menu
     * lists are not saved; onCreate reloads them.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putInt("INDEX", locationIndex);
        savedInstanceState.putSerializable("DATE", calendar.getTime());
        savedInstanceState.putParcelable("TASK", task);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Mirrors task.progress onto both bars, with the seek bar's listener detached so this does not
     * recurse. View mode disables both bars. A null task leaves the bars untouched.
     */
    private void updateProgress() {
        progressSeekBar.setOnSeekBarChangeListener(null);
        if (task != null) {
            progressSeekBar.setProgress(task.progress);
            progressBar.setProgress(task.progress);
            if (requestCode == 23) {
                progressSeekBar.setEnabled(false);
                progressBar.setEnabled(false);
            }
        }
        progressSeekBar.setOnSeekBarChangeListener(progressSeekBarListener);
    }

    /**
     * The repeat switch is checked only for a repeating reminder, and only then are the "every"
     * and "times" rows shown and filled. View mode locks the switch in both cases, and locks the
     * value texts only when repeating.
     */
    private void updateTimeRepeat() {
        timeRepeatSwitch.setOnCheckedChangeListener(null);
        if (task != null && task.hasReminder() && task.reminder.isRepeating()) {
            timeRepeatSwitch.setChecked(true);
            updateRepeatingTimeReminder();
            if (requestCode == 23) {
                timeRepeatSwitch.setEnabled(false);
                timeRepeatEveryValueText.setClickable(false);
                timeRepeatTimesValueText.setClickable(false);
            }
        } else {
            timeRepeatSwitch.setChecked(false);
            updateNonRepeatingTimeReminder();
            if (requestCode == 23) {
                timeRepeatSwitch.setEnabled(false);
            }
        }
        timeRepeatSwitch.setOnCheckedChangeListener(timeRepeatSwitchListener);
    }

    /**
     * With a reminder, the switch is turned on and the time rows are shown and filled. Without
     * one, view mode hides the whole card, while the other modes turn the switch off and hide its
     * rows.
     */
    private void updateTimeReminder() {
        timeReminderSwitch.setOnCheckedChangeListener(null);
        if (task != null && task.hasReminder()) {
            timeReminderSwitch.setChecked(true);
            setTimeReminderVisibility(View.VISIBLE);
            updateTimeText();
            if (requestCode == 23) {
                timeReminderSwitch.setEnabled(false);
                timeReminderTimeValueText.setClickable(false);
            }
        } else {
            if (requestCode == 23) {
                View timeReminderCardView = findViewById(R.id.time_reminder_card_view);
                timeReminderCardView.setVisibility(View.GONE);
            } else {
                timeReminderSwitch.setChecked(false);
                setTimeReminderVisibility(View.GONE);
            }
        }
        timeReminderSwitch.setOnCheckedChangeListener(timeReminderSwitchListener);
    }

    private void updateTimeText() {
        if (task != null && task.hasReminder()) {
            // Renders two lines: the formatted date and time, then the relative description in
            // parentheses on the next line.
            timeReminderTimeValueText.setText(String.format("%s %s\n(%s)",
                    AppUtils.formatDate(dateFormat, task.reminder.start),
                    AppUtils.formatTime(timeFormat, task.reminder.start),
                    task.reminder.formatRelativePrecise(getResources())));
        }
    }

    private void updateNonRepeatingTimeReminder() {
        setRepeatingTimeReminderVisibility(View.GONE);
    }

    private void updateRepeatingTimeReminder() {
        setRepeatingTimeReminderVisibility(View.VISIBLE);
        updateRepeatEvery();
        updateRepeatTimes();
    }

    /**
     * Renders the interval together with a unit name that TaskHelper chooses from the calendar
     * field of the stored unit and from the value, so the name can follow the number's plural
     * form. Callers reach this only when a task exists.
     */
    private void updateRepeatEvery() {
        if (task.hasReminder() && task.reminder.isRepeating()) {
            int value = task.reminder.interval;
            int unit = task.reminder.unit;
            String unitString;
            unitString = TaskHelper.getUnitName(getResources(), Recurrence.unitToCalendarField(unit), value);
            timeRepeatEveryValueText.setText(String.format("%s %s", AppUtils.formatNumber(getResources(), value), unitString));
        }
    }

    /**
     * TIMES_FOREVER is shown as the "forever" string; any other count goes through
     * TaskHelper.getTimesText.
     */
    private void updateRepeatTimes() {
        if (task.hasReminder() && task.reminder.isRepeating()) {
            if (task.reminder.count == Task2.TIMES_FOREVER) {
                timeRepeatTimesValueText.setText(getString(R.string.forever));
            } else {
                timeRepeatTimesValueText.setText(TaskHelper.getTimesText(getResources(), task.reminder.count));
            }
        }
    }

    private void setRepeatingTimeReminderVisibility(int visibility) {
        timeRepeatEveryText.setVisibility(visibility);
        timeRepeatEveryValueText.setVisibility(visibility);
        timeRepeatTimesText.setVisibility(visibility);
        timeRepeatTimesValueText.setVisibility(visibility);
    }

    private void setTimeReminderVisibility(int visibility) {
        timeReminderTimeText.setVisibility(visibility);
        timeReminderTimeValueText.setVisibility(visibility);
        timeRepeatSwitch.setVisibility(visibility);
        timeRepeatSwitchText.setVisibility(visibility);
    }

    /**
     * Same pattern as updateTimeRepeat: the switch and the "times" row follow geofence.hasLimit.
     */
    private void updateLocationRepeat() {
        locationRepeatSwitch.setOnCheckedChangeListener(null);
        if (task != null && task.hasGeofence() && task.geofence.hasLimit) {
            locationRepeatSwitch.setChecked(true);
            updateRepeatingLocationReminder();
            if (requestCode == 23) {
                locationRepeatSwitch.setEnabled(false);
                locationRepeatTimesValueText.setClickable(false);
            }
        } else {
            locationRepeatSwitch.setChecked(false);
            updateNonRepeatingLocationReminder();
            if (requestCode == 23) {
                locationRepeatSwitch.setEnabled(false);
            }
        }
        locationRepeatSwitch.setOnCheckedChangeListener(locationRepeatSwitchListener);
    }

    /**
     * Same pattern as updateTimeReminder: view mode hides the location card when there is no
     * geofence.
     */
    private void updateLocationReminder() {
        locationReminderSwitch.setOnCheckedChangeListener(null);
        if (task != null && task.hasGeofence()) {
            locationReminderSwitch.setChecked(true);
            setLocationReminderVisibility(View.VISIBLE);
            updateLocationText();
            if (requestCode == 23) {
                locationReminderSwitch.setEnabled(false);
                locationReminderDescValueText.setClickable(false);
            }
        } else {
            if (requestCode == 23) {
                View locationReminderCardView = findViewById(R.id.location_reminder_card_view);
                locationReminderCardView.setVisibility(View.GONE);
            } else {
                locationReminderSwitch.setChecked(false);
                setLocationReminderVisibility(View.GONE);
            }
        }
        locationReminderSwitch.setOnCheckedChangeListener(locationReminderSwitchListener);
    }

    private void updateLocationText() {
        if (task != null && task.hasGeofence()) {
            locationReminderDescValueText.setText(task.geofence.describe(getResources()));
        }
    }

    private void updateNonRepeatingLocationReminder() {
        setRepeatingLocationReminderVisibility(View.GONE);
    }

    private void updateRepeatingLocationReminder() {
        setRepeatingLocationReminderVisibility(View.VISIBLE);
        updateLocationRepeatTimes();
    }

    private void updateLocationRepeatTimes() {
        // A limit equal to TIMES_FOREVER shows "forever"; any other limit is formatted by
        // TaskHelper.
        if (task.hasGeofence() && task.geofence.hasLimit) {
            if (task.geofence.limit == Task2.TIMES_FOREVER) {
                locationRepeatTimesValueText.setText(getString(R.string.forever));
            } else {
                locationRepeatTimesValueText.setText(TaskHelper.getTimesText(getResources(), task.geofence.limit));
            }
        }
    }

    private void setRepeatingLocationReminderVisibility(int visibility) {
        locationRepeatTimesText.setVisibility(visibility);
        locationRepeatTimesValueText.setVisibility(visibility);
    }

    private void setLocationReminderVisibility(int visibility) {
        locationReminderDescText.setVisibility(visibility);
        locationReminderDescValueText.setVisibility(visibility);
        locationRepeatSwitch.setVisibility(visibility);
        locationRepeatSwitchText.setVisibility(visibility);
    }

    /**
     * The contact section counts as filled when the task has a ContactRef or when
     * getTaskContactPhone finds something. That lets a "call back" task show its number without a
     * stored contact.
     */
    private void updateContact() {
        contactSwitch.setOnCheckedChangeListener(null);
        if (task != null && (task.hasContact() || getTaskContactPhone() != null)) {
            contactSwitch.setChecked(true);
            setContactVisibility(View.VISIBLE);
            updateContactName();
            updateContactBadge();
            if (requestCode == 23) {
                contactSwitch.setEnabled(false);
                contactNameValueText.setClickable(false);
            }
        } else {
            if (requestCode == 23) {
                View contactCardView = findViewById(R.id.contact_card_view);
                contactCardView.setVisibility(View.GONE);
            } else {
                contactSwitch.setChecked(false);
                setContactVisibility(View.GONE);
            }
        }
        contactSwitch.setOnCheckedChangeListener(contactSwitchListener);
    }

    /**
     * Reads a phone number from a call-back title: the text after the last ':' with all whitespace
     * removed, kept only if it matches an optional sign, digits and an optional decimal part. For
     * example, "… : 050 123 4567" gives "0501234567", while a number containing '-' gives null.
     * The pattern also accepts an empty remainder. Help mode returns a display string instead.
     */
    private String getTaskContactPhone() {
        // No null check on task: callers only reach this once task is non-null.
        if (hasCallBackPrefix(task.title)) {
            int index = task.title.lastIndexOf(":");
            if (index != -1) {
                String number = task.title.substring(index + 1).replaceAll("\\s+", "");
                if (number.matches("[+-]?\\d*(\\.\\d+)?")) {
                    return number;
                }
            }
        } else if (requestCode == 54) {
            return getString(R.string.mom);
        }
        return null;
    }

    /**
     * The prefix is the call_back_format string with its "%1$s" placeholder removed. A null title
     * never matches.
     */
    private boolean hasCallBackPrefix(String title) {
        String callBackString = getString(R.string.call_back_format);
        String prefix = callBackString.replace("%1$s", "");
        return title != null && title.startsWith(prefix);
    }

    /**
     * Same parsing as getTaskContactPhone but for any title and without the help-mode fallback.
     * The call icon and callContact rely on it.
     */
    private String extractPhoneNumber(String title) {
        if (hasCallBackPrefix(title)) {
            int index = title.lastIndexOf(":");
            if (index != -1) {
                String number = title.substring(index + 1).replaceAll("\\s+", "");
                if (number.matches("[+-]?\\d*(\\.\\d+)?")) {
                    return number;
                }
            }
        }
        return null;
    }

    /**
     * Shows the stored contact's display name, or else the number parsed from the title.
     */
    private void updateContactName() {
        if (task != null) {
            if (task.hasContact()) {
                contactNameValueText.setText(TaskHelper.getContactDisplayName(this, task.contact));
            } else {
                String number = getTaskContactPhone();
                if (number != null) {
                    contactNameValueText.setText(number);
                }
            }
        }
    }

    /**
     * A stored contact gets the badge URI and its photo, or the theme's droid image when it has no
     * photo. Without a contact, the call icon is wired to dial the parsed number.
     */
    private void updateContactBadge() {
        if (task != null) {
            if (task.hasContact()) {
                contactBadge.assignContactUri(contactUri);
                Bitmap bitmap = TaskHelper.loadContactPhoto(this, contactUri, task.contact.contactId);
                if (bitmap == null) {
                    Theme theme = ThemeManager.getTheme(this);
                    bitmap = AppUtils.decodeScaledBitmap(getResources(), theme.droidRes);
                }
                contactBadge.setImageBitmap(bitmap);
            } else {
                String number = extractPhoneNumber(task.title);
                if (number != null) {
                    callContactImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            callContact();
                        }
                    });
                }
            }
        }
    }

    /**
     * The badge appears only when a contact URI exists or can be built from the task's contact.
     * The call icon appears only for a number parsed from the title when there is no stored
     * contact. Both are otherwise GONE, whatever visibility was asked for.
     */
    private void setContactVisibility(int visibility) {
        contactNameText.setVisibility(visibility);
        contactNameValueText.setVisibility(visibility);
        contactBadgeText.setVisibility(visibility);
        if (task != null && task.hasContact() && contactUri == null) {
            contactUri = ContactsContract.Contacts.getLookupUri(Long.valueOf(task.contact.contactId), task.contact.lookupKey);
        }
        if (contactUri != null) {
            contactBadge.setVisibility(visibility);
        } else {
            contactBadge.setVisibility(View.GONE);
        }
        if (task != null && !task.hasContact() && extractPhoneNumber(task.title) != null) {
            callContactImage.setVisibility(visibility);
        } else {
            callContactImage.setVisibility(View.GONE);
        }
    }

    /**
     * A category id that no longer exists in the store is treated like -1. View mode then hides
     * the card, while the other modes turn the switch off.
     */
    private void updateCategory() {
        categorySwitch.setOnCheckedChangeListener(null);
        if (task != null) {
            if (task.category != -1) {
                Category category = repository.getCategoryById(task.category);
                if (category != null) {
                    categorySwitch.setChecked(true);
                    setCategoryVisibility(View.VISIBLE);
                    showCategory(category);
                    if (requestCode == 23) {
                        categorySwitch.setEnabled(false);
                        categoryValueText.setClickable(false);
                    }
                } else {
                    if (requestCode == 23) {
                        View categoryCardView = findViewById(R.id.category_card_view);
                        categoryCardView.setVisibility(View.GONE);
                    } else {
                        categorySwitch.setChecked(false);
                        setCategoryVisibility(View.GONE);
                    }
                }
            } else {
                if (requestCode == 23) {
                    View categoryCardView = findViewById(R.id.category_card_view);
                    categoryCardView.setVisibility(View.GONE);
                } else {
                    categorySwitch.setChecked(false);
                    setCategoryVisibility(View.GONE);
                }
            }
        } else {
            if (requestCode == 23) {
                View categoryCardView = findViewById(R.id.category_card_view);
                categoryCardView.setVisibility(View.GONE);
            } else {
                categorySwitch.setChecked(false);
                setCategoryVisibility(View.GONE);
            }
        }
        categorySwitch.setOnCheckedChangeListener(categorySwitchListener);
    }

    private void showCategory(Category category) {
        if (category != null) {
            // The cast requires the value text's background to be a GradientDrawable; it is filled
            // with the category's own colors.
            GradientDrawable colorDrawable = (GradientDrawable) categoryValueText.getBackground();
            colorDrawable.setColor(category.backgroundColor);
            categoryValueText.setTextColor(category.textColor);
            categoryValueText.setText(category.name);
        }
    }

    private void setCategoryVisibility(int visibility) {
        categoryValueText.setVisibility(visibility);
    }

    /**
     * A fingerprint containing "generic" also counts as having GPS.
     */
    private boolean hasGpsFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)
                || Build.FINGERPRINT.contains("generic"); //Emulator.
    }

    /**
     * Only the GPS provider is checked; network location alone counts as off.
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        boolean isGpsEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return isGpsEnabled;
    }

    /**
     * Passes the request code to GeofenceEditorActivity as REQ_CODE and also uses it for
     * startActivityForResult. Code 20 sends the quick-menu entry at locationIndex; any other code
     * sends the task's geofence when a task exists. A missing permission is requested under the
     * same code so that onRequestPermissionsResult can retry, and GPS being off shows dialog 67.
     */
    private boolean requestLocationReminder(final int requestCode) {
        boolean isGpsSupported = hasGpsFeature();
        if (isGpsSupported) {
            boolean isGpsEnabled = isGpsEnabled();
            if (isGpsEnabled) {
                boolean hasPermission = AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
                if (hasPermission) {
                    Intent intent = new Intent(getApplicationContext(), GeofenceEditorActivity.class);
                    intent.putExtra("REQ_CODE", requestCode);
                    if (requestCode == 20) {
                        intent.putExtra("LOCATION_REMINDER", getLocationReminder(locationIndex));
                    } else if (task != null) {
                        intent.putExtra("LOCATION_REMINDER", task.geofence);
                    }
                    startActivityForResult(intent, requestCode);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);
                }
            } else {
                AlertDialogFragment.newInstance(
                        getString(R.string.location_reminder),
                        getString(R.string.enable_gps_question),
                        getString(R.string.yes),
                        getString(R.string.no),
                        null,
                        R.drawable.reset_default,
                        false,
                        67).show(getSupportFragmentManager(), "AlertDialog");
            }
        } else {
            AppUtils.showToast(getApplicationContext(), getString(R.string.unsupported_by_device));
            return false;
        }
        return true;
    }

    /**
     * Dials the number parsed from the title with ACTION_CALL. Without CALL_PHONE it asks under
     * code 13, and a grant calls this again.
     */
    @SuppressLint("MissingPermission")
    private void callContact() {
        boolean hasPermission = AppUtils.hasPermission(this, Manifest.permission.CALL_PHONE);
        if (hasPermission) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + extractPhoneNumber(task.title)));
            startActivity(intent);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 13);
        }
    }

    /**
     * The same code is used both for the permission request and for the picker. That way, codes 5
     * and 6 mean "add" and "replace" in both onRequestPermissionsResult and onActivityResult.
     */
    private void pickContact(int requestCode) {
        boolean hasPermission = AppUtils.hasPermission(this, Manifest.permission.READ_CONTACTS);
        if (hasPermission) {
            // Shows a toast when no app can handle the contact picker.
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, requestCode);
            } else {
                AppUtils.showToast(getApplicationContext(), getString(R.string.unsupported_by_device));
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, requestCode);
        }
    }

    /**
     * The edit button of a quick-menu list picker opens MenuEditorActivity for that menu: 56 opens
     * time presets (15), 58 contacts (22) and 57 locations (16). A RESULT_OK return reopens that
     * menu.
     */
    @Override
    public final void onPositiveClick(int requestCode) {
        if (requestCode == 56) { //Edit time preset.
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 15);
            startActivityForResult(intent, 15);
        } else if (requestCode == 58) { //Edit contact.
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 22);
            startActivityForResult(intent, 22);
        } else if (requestCode == 57) { //Edit location.
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 16);
            startActivityForResult(intent, 16);
        }
    }

    /**
     * Code 20 opens the editor for a quick location with no coordinates. Code 68 ("reminder is in
     * the past, pick again?") reopens the date picker with 47. Code 67 opens the system location
     * settings.
     */
    @Override
    public final void onPositiveClick(android.support.v4.app.DialogFragment dialog, int requestCode) {
        if (requestCode == 20) { //Location reminder edit.
            requestLocationReminder(20);
        } else if (requestCode == 68) { //Show date picker after user had agreed to it in the alert dialog.
            showDatePicker(47);
        } else if (requestCode == 67) { //Open GPS settings.
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
        }
    }

    @Override
    public final void onNegativeClick(android.support.v4.app.DialogFragment dialog, int requestCode) {
        //Do nothing.
    }

    @Override
    public final void onNeutralClick(int requestCode) {
        //Do nothing.
    }

    /**
     * Number picker results: 36 sets the repeat count, 37 the location limit, and 35 the interval.
     * The interval is followed by the unit list (55), which uses the singular names for 1 and the
     * plural names otherwise.
     */
    @Override
    public final void onNumberSet(int number, int requestCode) {
        if (requestCode == 36) { //Time repeat times count.
            task.reminder.count = number;
            updateRepeatTimes();
        } else if (requestCode == 35) { //Repeat every count.
            task.reminder.interval = number;
            updateRepeatEvery();
            ListPickerDialog.newInstance(null, null, number == 1 ? getResources().getStringArray(R.array.time_units_singular_names) : getResources().getStringArray(R.array.time_units_plural_names), 55)
                    .show(getSupportFragmentManager(), "ListPicker");
        } else if (requestCode == 37) { //Location repeat times count
            task.geofence.limit = number;
            updateLocationRepeatTimes();
        }
    }

    /**
     * Closing the enable-GPS dialog by any button re-syncs the location switch, which may have
     * been left on by the user's press.
     */
    @Override
    public final void onAlertDialogDismissed(int requestCode) {
        if (requestCode == 67) { //GPS dialog closed: the location switch follows the task again.
            updateLocationReminder();
        }
    }

    /**
     * List picker results, by code: 55 sets the repeat unit, 56 applies a time preset, 58 a quick
     * contact and 57 a quick location. Each index refers to the list loaded just before that
     * picker opened.
     */
    @Override
    public final void onItemSelected(android.support.v4.app.DialogFragment dialogFragment, int item, int requestCode) {
        if (requestCode == 55) { //Repeat unit picked.
            // The picked list position becomes the stored unit through
            // Recurrence.positionToUnit. Its result depends on whether the app is
            // debuggable.
            task.reminder.unit = Recurrence.positionToUnit(item, AppUtils.isDebuggable(getApplicationInfo()));
            updateRepeatEvery();
        } else if (requestCode == 56) { //Time preset indexed.
            ensureTask();
            // A preset replaces the whole reminder, so any repeat settings are lost. The calendar
            // follows the new start, and the result is checked against the current time.
            task.reminder = TaskHelper.buildReminderTime(timePresets.get(item));
            calendar.setTime(task.reminder.start);
            updateTimeReminder();
            updateTimeRepeat();
            checkTimeReminderInPast();
        } else if (requestCode == 58) { //Contact preset indexed.
            ensureTask();
            task.contact = contacts.get(item);
            // contactUri is cleared so that setContactVisibility rebuilds it for the newly chosen
            // contact.
            contactUri = null;
            updateContact();
            updateContactName();
        } else if (requestCode == 57) { //Location preset indexed.
            locationIndex = item;
            ensureTask();
            Geofence2 reminder = getLocationReminder(item);
            boolean hasLatLng = false;
            if (reminder != null) {
                // The appended current-location entries come back from getLocationReminder with a
                // null label, so this applies only to a saved entry whose label equals the
                // current-location string. Such an entry is given the present position.
                if (getString(R.string.current_location).equals(reminder.label)) {
                    reminder.location = currentLatLng;
                }
                if (reminder.location != null) {
                    hasLatLng = true;
                }
            }
            // An entry without coordinates is not applied. The user is asked instead, and a yes
            // comes back to onPositiveClick as 20 to open the editor for that entry.
            if (hasLatLng) {
                task.geofence = reminder;
                updateLocationReminder();
                updateLocationRepeat();
            } else {
                AlertDialogFragment.newInstance(
                        getString(R.string.location_reminder),
                        String.format(getString(R.string.menu_item_not_defined_question), reminder.describe(getResources())),
                        getString(R.string.yes),
                        getString(R.string.no),
                        null,
                        R.drawable.reset_default,
                        false,
                        20
                ).show(getSupportFragmentManager(), "AlertDialog");
            }
        }
    }

    /**
     * Code 46 comes from the switch, so a date picker closed without a date turns that switch back
     * off. Code 47 (editing an existing time) needs no reset.
     */
    @Override
    public final void onDialogDismissed(int requestCode) {
        if (requestCode == 46) {
            if (!ignoreCallbacks) {
                updateTimeReminder();
            }
        }
    }

    /**
     * Writes the picked date into calendar and chains to the time picker with the same code. The
     * flag goes up only around the calendar writes and is lowered again, so a time picker closed
     * without a time still resets the switch.
     */
    @Override
    public final void onDateSet(int year, int month, int day, int requestCode) {
        ignoreCallbacks = true;
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        ignoreCallbacks = false;
        TimePickerDialogFragment timePickerDialogFragment = TimePickerDialogFragment.newInstance(getString(R.string.ok),
                getString(R.string.cancel),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                AppUtils.is24HourFormat(this, getString(R.string.preference_time_format_key)),
                requestCode);
        timePickerDialogFragment.show(getSupportFragmentManager(), "TimePicker");
    }

    /**
     * Applies the calendar's date and time as the reminder start, or creates a one-off Recurrence
     * when none exists. The flag stays up, so the dismissal that follows leaves the switch on.
     * Only the reminder row is refreshed; the repeat rows are not.
     */
    @Override
    public final void onTimeSet(int hour, int minute, int requestCode) {
        ignoreCallbacks = true;
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        ensureTask();
        if (task.hasReminder()) {
            task.reminder.start = calendar.getTime();
        } else {
            task.reminder = new Recurrence(calendar.getTime());
        }
        updateTimeReminder();
        checkTimeReminderInPast();
    }

    @Override
    public final void onTimePickerDismissed(int requestCode) {
        if (requestCode == 46) {
            if (!ignoreCallbacks) {
                updateTimeReminder();
            }
        }
    }

    /**
     * Clears the flag for each new picker round, then opens the picker at calendar's date using
     * the first-weekday preference.
     */
    private void showDatePicker(int requestCode) {
        ignoreCallbacks = false;
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(getString(R.string.ok),
                getString(R.string.cancel),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH),
                AppUtils.getFirstDayOfWeek(TaskEditorActivity.this, getString(R.string.preference_first_weekday_key)),
                requestCode);
        datePickerDialog.show(getSupportFragmentManager(), "DatePicker");
    }

    /**
     * Both ad kinds take the location, which may be null when it is unknown or not permitted.
     */
    private void updateLocation(Location location) {
        loadBannerAd(location);
        loadInterstitialAd(location);
    }

    private void loadBannerAd(Location location) {
        AdView adView = findViewById(R.id.ad_view);
        LinearLayout adBannerLayout = findViewById(R.id.self_ad_banner_layout);
        AppUtils.setupAds(this, adView, location, adBannerLayout, getString(R.string.app_name_premium),
                getString(R.string.without_ads), premiumClickListener, ReminderManager.getDeviceConfig());
    }

    /**
     * Each call asks showInterstitialIfAllowed to decide, from the launch count and device config,
     * whether to load. adListener shows the ad once it has loaded.
     */
    private void loadInterstitialAd(Location location) {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.task_editor_activity_interstitial_ad_unit_id));
            interstitialAd.setAdListener(adListener);
        }
        AppUtils.showInterstitialIfAllowed(this, TaskHelper.getLaunchCount(this), interstitialAd, location, ReminderManager.getDeviceConfig());
    }

    /**
     * Callers always get a task; it is created from the current title text if none exists.
     */
    public final Task2 getTask() {
        ensureTask();
        return task;
    }

    @Override
    public final void onDismissed() {
        //Do nothing.
    }

    @Override
    public final void onCategoryChecked(android.support.v4.app.DialogFragment dialogFragment, Category category, boolean isChecked, int requestCode) {
        ensureTask();
        // Every check event stores the id, whatever isChecked says, so the last category touched
        // wins. The screen is refreshed only when the picker closes (onCategoryPickerDismissed).
        task.category = category.id;
    }

    /**
     * Re-syncs the category switch and value once the picker closes, including when nothing was
     * chosen.
     */
    @Override
    public final void onCategoryPickerDismissed() {
        updateCategory();
    }

    @Override
    public final void onListPickerBackPressed() {
        //Do nothing.
    }

    @Override
    public final void onNegativeClicked(android.support.v4.app.DialogFragment dialogFragment, int requestCode) {
        //Do nothing.
    }

    /**
     * The category picker's edit button opens the category editor. Code 43 maps to 17 and 44 to
     * 69, and onActivityResult uses that code to reopen the same picker.
     */
    @Override
    public final void onPositiveClicked(android.support.v4.app.DialogFragment dialogFragment, int requestCode) {
        if (requestCode == 43) {
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 17);
            startActivityForResult(intent, 17);
        } else if (requestCode == 44) {
            Intent intent = new Intent(this, MenuEditorActivity.class);
            intent.putExtra("REQ_CODE", 69);
            startActivityForResult(intent, 69);
        }
    }

    @Override
    public final void onDialogCancelled() {
        //Do nothing.
    }

    /**
     * Lazily creates the task from the title text typed so far. updateProgress then aligns the
     * bars with the new task's progress.
     */
    private void ensureTask() {
        if (task == null) {
            task = new Task2(titleEditText.getText().toString());
            updateProgress();
        }
    }

    /**
     * Compares the reminder's next occurrence with now. An occurrence at or before now turns the
     * time text red and asks (68) whether to pick again. Otherwise the text gets the theme's
     * primary color back.
     */
    private void checkTimeReminderInPast() {
        if (task != null && task.hasReminder()) {
            Date date = task.reminder.nextOccurrence();
            if (date.getTime() <= System.currentTimeMillis()) {
                timeReminderTimeValueText.setTextColor(AppUtils.getColorCompat(this, R.color.Red));
                AlertDialogFragment.newInstance(
                        getString(R.string.time_reminder),
                        getString(R.string.time_reminder_is_set_to_the_past_question),
                        getString(R.string.yes),
                        getString(R.string.no),
                        null,
                        R.drawable.reset_default,
                        false,
                        68
                ).show(getSupportFragmentManager(), "AlertDialog");
            } else {
                Theme theme = ThemeManager.getTheme(this);
                timeReminderTimeValueText.setTextColor(AppUtils.getColorCompat(this, theme.primaryColor));
            }
        }
    }

    /**
     * Maps a quick-menu index to a reminder. With three saved locations, indices 0–2 are the saved
     * ones, 3 is the enter-current-location entry, 4 is the leave entry, and 5 or more gives null.
     * The two current-location results have their label set to null.
     */
    private Geofence2 getLocationReminder(int item) {
        Geofence2 geofence = null;
        if (item < locationReminders.size()) {
            geofence = new Geofence2(locationReminders.get(item));
        } else if (item == locationReminders.size()) {
            geofence = new Geofence2(enterCurrentLocationEntry);
            geofence.label = null;
        } else if (item == locationReminders.size() + 1) {
            geofence = new Geofence2(leaveCurrentLocationEntry);
            geofence.label = null;
        }
        return geofence;
    }

    //Shows the quick location menu; two current location entries are appended when the location is known.
    private void loadLocationMenuItems() {
        // The list is reloaded first, so a later index refers to exactly what is shown. With a
        // known position the array has two extra slots at the end, for the enter and leave
        // current-location entries, matching the indices that getLocationReminder decodes.
        locationReminders = repository.getLocations();
        String[] items;
        if (currentLatLng != null) {
            items = new String[locationReminders.size() + 2];
        } else {
            items = new String[locationReminders.size()];
        }
        for (int i = 0; i < locationReminders.size(); i++) {
            items[i] = locationReminders.get(i).describe(getResources());
        }
        if (currentLatLng != null) {
            // Each entry is built once, then only moved to the latest position on later openings.
            if (enterCurrentLocationEntry == null) {
                enterCurrentLocationEntry = new Geofence2(currentLatLng, 0, true, getString(R.string.current_location));
            } else {
                enterCurrentLocationEntry.location = currentLatLng;
            }
            items[items.length - 2] = enterCurrentLocationEntry.describe(getResources());
            if (leaveCurrentLocationEntry == null) {
                leaveCurrentLocationEntry = new Geofence2(currentLatLng, 1, true, getString(R.string.current_location));
            } else {
                leaveCurrentLocationEntry.location = currentLatLng;
            }
            items[items.length - 1] = leaveCurrentLocationEntry.describe(getResources());
        }
        // The list picker uses code 57. Its item result lands in onItemSelected, and its edit
        // button lands in onPositiveClick.
        ListPickerDialog.newInstance(null, getString(R.string.edit_menu), items, 57).show(getSupportFragmentManager(), "ListPicker");
    }
}
