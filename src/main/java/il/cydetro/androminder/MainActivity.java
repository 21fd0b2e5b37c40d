/*
 * Hosts the app's main screen: a navigation drawer beside a fragment container that normally shows
 * a MyTasksFragment, plus start-up prompts and shared-content intake. onCreate applies the theme,
 * restores the dialog flag and the tagged fragment, starts a Remote Config fetch, may show one
 * rate or widget prompt, turns a share or note intent into a stored task, and tints the drawer
 * header. The showedStartUpDialog flag is shared by the synchronous prompts and the fetch
 * callback, so at most one start-up dialog appears per launch. Dialog and picker callbacks arrive
 * at the activity and are handed to the current MyTasksFragment; they are dropped when another
 * fragment type is shown. Returning from settings restarts the activity, carrying that flag and
 * the fragment's filter state in the intent.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import il.cydetro.model.ProgressDialogFragment;
import il.cydetro.model.Category;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AlertDialogFragment;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.ListPickerDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the listener for the fragment's dialogs as well as its own, so each callback first
 * checks that the current fragment is a MyTasksFragment before forwarding.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, ProgressDialogFragment.ProgressDialogListener, CategoryPickerDialogFragment.CategoryPickerDialogFragmentListener, AlertDialogFragment.AlertDialogFragmentListener, ListPickerDialog.ListPickerDialogListener {
    /**
     * Assigned only when onCreate runs without saved state; only the fetch callback reads it.
     */
    FirebaseRemoteConfig firebaseConfig;
    /**
     * Set once any start-up dialog is shown; it survives recreation through the saved bundle and
     * survives a restart through the intent extra of the same name.
     */
    boolean showedStartUpDialog = false;
    /**
     * Tracks the fragment in R.id.fragment_container, which is always added under the tag "FRAG"
     * so it can be found again after recreation.
     */
    private Fragment currentFragment = null;
    private NavigationView navigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be applied before setContentView, because views inflated earlier would
        // keep the old theme attributes.
        Theme theme = ThemeManager.getTheme(this);
        this.getTheme().applyStyle(theme.styleRes, true);

        setContentView(R.layout.activity_main);

        String language = this.getString(R.string.preference_language_key);
        AppUtils.applyLayoutDirection(this, language);

        // After a configuration change the framework has already re-added the fragment, so it is
        // looked up by tag instead of being created again.
        if (savedInstanceState != null) {
            this.showedStartUpDialog = savedInstanceState.getBoolean("SHOWED_STARTUP_DIALOG", false);
            this.currentFragment = getSupportFragmentManager().findFragmentByTag("FRAG");
        }

        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            Bundle extras = this.getIntent().getExtras();
            // The extra can only turn the flag on: if the saved bundle already set it, the extra
            // is ignored.
            if (this.getIntent().hasExtra("SHOWED_STARTUP_DIALOG") && !this.showedStartUpDialog) {
                this.showedStartUpDialog = extras.getBoolean("SHOWED_STARTUP_DIALOG", false);
            }
        }

        // The fetch and its dialog run only on a fresh start, so rotating the screen doesn't fetch
        // again or show the update prompt twice.
        if (savedInstanceState == null) {
            this.firebaseConfig = FirebaseRemoteConfig.getInstance();

            // Developer mode follows whether the installed build is debuggable.
            FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(AppUtils.isDebuggable(this.getApplicationInfo()))
                    .build();
            this.firebaseConfig.setConfigSettings(settings);
            this.firebaseConfig.setDefaults(this.buildConfigDefaults());

            // Seven days is 604800 seconds; cached values younger than that are reused instead of
            // a network fetch.
            long cacheExpiration = TimeUnit.DAYS.toSeconds(7);
            // Passing the activity scopes the listener to its lifecycle. The callback reads the
            // values whether or not the fetch succeeded, falling back to the last activated values
            // or the defaults.
            this.firebaseConfig.fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(Task<Void> task) {
                    if (task.isSuccessful()) {
                        // After config data is successfully fetched, it must be activated before newly fetched
                        // values are returned.
                        MainActivity.this.firebaseConfig.activateFetched();
                    }

                    // With no fetched value, the default is the installed version itself, so for
                    // an installed code of 40 the test 40 < 40 fails and no prompt appears; a
                    // fetched value of 42 makes it pass.
                    int latestVersionCode = (int) MainActivity.this.firebaseConfig.getLong("latest_version_code");
                    String latestVersionName = MainActivity.this.firebaseConfig.getString("latest_version_name");
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                    int launchCount = prefs.getInt("g", 0);

                    // The update dialog needs the launch count to be a multiple of 3 (0, 3, 6, …), no start-up
                    // dialog already shown, and a non-test build. The callback runs later on the
                    // main thread, after the rest of onCreate, so a rate or widget dialog opened
                    // there blocks this one.
                    if (!MainActivity.this.showedStartUpDialog && !ReminderManager.isTestBuild() && launchCount % 3 == 0) {
                        try {
                            if (MainActivity.this.getPackageManager().getPackageInfo(MainActivity.this.getPackageName(), 0).versionCode < latestVersionCode) {
                                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(MainActivity.this.getString(R.string.new_feature), String.format(MainActivity.this.getString(R.string.version_format), latestVersionName), MainActivity.this.getString(R.string.lets_go), MainActivity.this.getString(R.string.not_now), null, R.mipmap.ic_androminder, false, 72);
                                alertDialog.show(MainActivity.this.getSupportFragmentManager(), "AlertDialog");

                                // Setting the flag here also stops a later restart from this
                                // activity from showing a second start-up dialog.
                                MainActivity.this.showedStartUpDialog = true;
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }
            });
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Each back-stack change refreshes the action bar title from the current tasks fragment.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                MainActivity.this.refreshFragment();
            }
        });

        // Creates the tasks fragment only when none was restored; the transaction is committed,
        // not run at once, so the fragment attaches after onCreate returns.
        if (this.currentFragment == null) {
            this.currentFragment = MyTasksFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.currentFragment, "FRAG").commit();
        }

        // "g" defaults to 0, so with no stored count the value 0 passes the % 10 == 0 test and the
        // rate prompt shows unless "f" is already true.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int launchCount = prefs.getInt("g", 0);

        // The rate dialog (73) appears when the launch count % 10 == 0, until "f" is set. The
        // widget dialog (74) appears when it % 10 == 5, until "ad" is set. For example, 10 gives
        // rate, 15 gives widget, and 30 gives rate, which also blocks the update dialog even though 30
        // % 3 == 0.
        if (!this.showedStartUpDialog && !ReminderManager.isTestBuild()) {
            boolean rateAnswered = prefs.getBoolean("f", false);
            boolean widgetAnswered = prefs.getBoolean("ad", false);

            // The rate prompt wins over the widget prompt, but the two can't both match since a
            // count has only one remainder mod 10.
            if (launchCount % 10 == 0 && !rateAnswered) {
                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(this.getString(R.string.rate_us), this.getString(R.string.rate_us_moto), this.getString(R.string.lets_go), this.getString(R.string.not_now), null, R.mipmap.ic_androminder, false, 73);
                alertDialog.show(getSupportFragmentManager(), "AlertDialog");

                this.showedStartUpDialog = true;
            }
            else if (launchCount % 10 == 5 && !widgetAnswered) {
                AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(this.getString(R.string.new_feature), this.getString(R.string.widget), this.getString(R.string.lets_go), this.getString(R.string.not_now), null, R.drawable.androminder_mini_ori_portrait, true, 74);
                alertDialog.show(getSupportFragmentManager(), "AlertDialog");

                this.showedStartUpDialog = true;
            }
        }

        // Figure out what to do based on the intent type
        Intent intent = getIntent();
        // A recreated activity keeps its intent, whose shared content is already a task.
        String action = savedInstanceState == null ? intent.getAction() : null;
        // The MIME type is read from the intent whether or not the action was cleared; with a null
        // action none of the branches below runs.
        String type = intent.getType();

        // Shared content is written straight to the database here, before any fragment reads it.
        AndroMinderDatabase database = AndroMinderDatabase.getInstance(getApplicationContext());

        // A send without a MIME type is ignored. Text types other than text/plain match none of
        // the branches and add nothing.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // A text share becomes a task whose title is the whole shared text; a missing
            // EXTRA_TEXT adds nothing.
            if ("text/plain".equals(type)) {
                String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (text != null) {
                    database.insertTask(new Task2(text));
                }
            } else if (type.startsWith("image/")) {
                // For each media type the task title is a fixed localized word and the resolved
                // file path goes into the matching note field; a missing stream Uri adds nothing.
                Uri media = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (media != null) {
                    Task2 task = new Task2(getString(R.string.image));
                    task.imageNotePath = ReminderManager.getPathFromUri(this, media);
                    database.insertTask(task);
                }
            } else if (type.startsWith("video/")) {
                Uri media = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (media != null) {
                    Task2 task = new Task2(getString(R.string.video));
                    task.videoNotePath = ReminderManager.getPathFromUri(this, media);
                    database.insertTask(task);
                }
            } else if (type.startsWith("audio/")) {
                Uri media = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (media != null) {
                    Task2 task = new Task2(getString(R.string.audio));
                    task.audioNotePath = ReminderManager.getPathFromUri(this, media);
                    database.insertTask(task);
                }
            }
        }
        else if ("com.google.android.gms.actions.CREATE_NOTE".equals(action)) {
            String taskName = intent.getStringExtra("com.google.android.gms.actions.extra.NAME");
            if (taskName != null) {
                Task2 task = new Task2(taskName);
                task.textNote = intent.getStringExtra("com.google.android.gms.actions.extra.TEXT");
                database.insertTask(task);
            }
        }

        // Header index 0 is the first header view of the navigation drawer; the tint is skipped
        // when it has none.
        View headerView = navigationView.getHeaderView(0);
        if (headerView != null) {
            Bitmap bitmap = AppUtils.decodeScaledBitmap(getResources(), theme.droidRes);
            ImageView imageView = headerView.findViewById(R.id.nav_header_image_view);
            imageView.setImageBitmap(bitmap);

            View headerLayout = headerView.findViewById(R.id.nav_header_layout);
            // The header layout's background must be a GradientDrawable, or this cast throws.
            GradientDrawable gradientDrawable = (GradientDrawable)headerLayout.getBackground();
            int headerColor = AppUtils.getColorCompat(this, theme.primaryColor);
            float[] hsv = new float[3];
            Color.colorToHSV(headerColor, hsv);
            // Halving the HSV value darkens the theme's primary color without changing its hue: a
            // value of 0.8 becomes 0.4.
            hsv[2] /= 2.0f;
            headerColor = Color.HSVToColor(hsv);
            gradientDrawable.setColor(headerColor);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The language is applied to the base context before the superclass stores it, so
        // resources the activity loads come from the returned context.
        String language = newBase.getString(R.string.preference_language_key);
        newBase = AppUtils.applyLanguage(newBase, language);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the title on each resume, since a filter or category may have changed while
        // another screen was in front.
        this.refreshFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saved here so a recreated activity does not repeat the rate, widget or update prompt.
        savedInstanceState.putBoolean("SHOWED_STARTUP_DIALOG", this.showedStartUpDialog);

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        // Back closes an open drawer first; only a second press reaches the default back handling.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_my_tasks_all) {
            // An existing MyTasksFragment is reused for every filter; only a fragment of another
            // type is replaced. View filters are 0 all, 1 overdue, 2 today, 3 this week.
            if (!(this.currentFragment instanceof MyTasksFragment)) {
                this.currentFragment = MyTasksFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.currentFragment, "FRAG").commit();
            }
            ((MyTasksFragment)this.currentFragment).setViewFilter(0);
        } else if (id == R.id.nav_my_tasks_overdue) {
            if (!(this.currentFragment instanceof MyTasksFragment)) {
                this.currentFragment = MyTasksFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.currentFragment, "FRAG").commit();
            }
            ((MyTasksFragment)this.currentFragment).setViewFilter(1);
        }
        else if (id == R.id.nav_my_tasks_today) {
            if (!(this.currentFragment instanceof MyTasksFragment)) {
                this.currentFragment = MyTasksFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.currentFragment, "FRAG").commit();
            }
            ((MyTasksFragment)this.currentFragment).setViewFilter(2);
        }
        else if (id == R.id.nav_my_tasks_this_week) {
            if (!(this.currentFragment instanceof MyTasksFragment)) {
                this.currentFragment = MyTasksFragment.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, this.currentFragment, "FRAG").commit();
            }
            ((MyTasksFragment)this.currentFragment).setViewFilter(3);
        } else if (id == R.id.nav_settings) {
            // Settings is started with request code 21, which onActivityResult treats as a signal
            // to restart this activity.
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("REQ_CODE", 21);

            startActivityForResult(intent, 21);
        } else if (id == R.id.nav_remove_ads) {
            // The store page for the premium package opens only when the user is not already
            // premium.
            if (!ReminderManager.isPremium()) {
                AppUtils.openAppStore("il.cydetro.androminder.premium", this, TaskHelper.isSupported());
            }
        } else if (id == R.id.nav_rate_us) {
            String packageName = this.getPackageName();
            AppUtils.openAppStore(packageName, this, TaskHelper.isSupported());
        } else if (id == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            this.startActivity(intent);
        } else if (id == R.id.nav_help) {
            // Help opens the activity's options menu, which the current fragment may fill.
            this.openOptionsMenu();
        }

        // The drawer closes for every item, including ones that did nothing, and returning true
        // marks the item as selected.
        DrawerLayout drawer = this.findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void refreshFragment() {
        // Only a MyTasksFragment knows how to title the action bar; other fragments leave the
        // title as it is.
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            ActionBar actionBar = this.getSupportActionBar();
            MyTasksFragment myTasksFragment = (MyTasksFragment)this.currentFragment;
            myTasksFragment.updateActionBarTitle(actionBar);
        }
    }

    public final void checkNavigationItem(int id) {
        // The drawer highlight is changed only while the tasks list is shown, so other screens
        // don't move it.
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            this.navigationView.setCheckedItem(id);
        }
    }

    private void recreateWithState() {
        // Reuses the launch intent, so the new instance starts with the same extras plus the ones
        // added here.
        Intent intent = this.getIntent();
        intent.putExtra("SHOWED_STARTUP_DIALOG", this.showedStartUpDialog);
        intent.setAction(null); /* Shared content was saved on the first start */
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment myTasksFragment = (MyTasksFragment)this.currentFragment;
            // The tasks fragment's categories, search query and selected index go into the extras
            // so a new instance can restore them.
            intent.putExtra("SELECTED_TASK_CATEGORIES", myTasksFragment.selectedCategories);
            intent.putExtra("SEARCH_QUERY", myTasksFragment.searchQuery);
            intent.putExtra("INDEX", myTasksFragment.adapter.selectedIndex);
        }
        // The activity is finished before the new one starts; the new instance reads the dialog
        // flag through the extras branch in onCreate.
        this.finish();
        this.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 21 restarts the activity in both branches, whatever the result code, so theme or
        // language changes made in settings take effect.
        if (resultCode == RESULT_OK) {
            if (requestCode == 21) {
                this.recreateWithState();
            }
        }
        else if (requestCode == 21) {
            this.recreateWithState();
        }

        // Every result is still passed to the current fragment, even after a restart was started
        // above.
        if (this.currentFragment != null) {
            this.currentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onPositive(DialogFragment dialog, int dialogID, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onPositive(dialog, dialogID, requestCode);
        }
    }

    @Override
    public final void onNeutral(DialogFragment dialog, int dialogID, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onNeutral(dialog, dialogID, requestCode);
        }
    }

    @Override
    public final void onCategoryChecked(DialogFragment dialog, Category item, boolean isChecked, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onCategoryChecked(dialog, item, isChecked, requestCode);
        }
    }

    /**
     * The dismiss, cancel and back callbacks need no action here, so their bodies are empty.
     */
    @Override
    public final void onAlertDialogDismissed(int requestCode) {
    }

    @Override
    public final void onPositiveClick(int requestCode) {
    }

    @Override
    public final void onDismissed() {
    }

    @Override
    public final void onListPickerBackPressed() {
    }

    @Override
    public final void onDialogCancelled() {
    }

    @Override
    public final void onCategoryPickerDismissed() {
    }

    @Override
    public final void onPositiveClicked(DialogFragment dialog, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onPositiveClicked(dialog, requestCode);
        }
    }

    @Override
    public final void onNegativeClicked(DialogFragment dialog, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onNegativeClicked(dialog, requestCode);
        }
    }

    @Override
    public final void onPositiveClick(DialogFragment dialog, int requestCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Accepting 73 opens the store page and sets "f", so the rate prompt stops. Accepting 74
        // goes to the home screen and sets "ad"; accepting 72 opens the store page. All are forwarded.
        if (requestCode == 73) {
            AppUtils.openAppStore(this.getPackageName(), this, TaskHelper.isSupported());
            prefs.edit().putBoolean("f", true).apply();
        }
        else if (requestCode == 72) {
            AppUtils.openAppStore(this.getPackageName(), this, TaskHelper.isSupported());
        }
        else if (requestCode == 74) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);

            prefs.edit().putBoolean("ad", true).apply();
        }

        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onPositiveClick(dialog, requestCode);
        }
    }

    @Override
    public final void onNegativeClick(DialogFragment dialog, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onNegativeClick(dialog, requestCode);
        }
    }

    @Override
    public final void onNeutralClick(int requestCode) {
        // Request codes 73 and 74 set the same flags as accepting does, so this choice also stops
        // that prompt on later launches; nothing is forwarded to the fragment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (requestCode == 73) {
            prefs.edit().putBoolean("f", true).apply();
        }
        else if (requestCode == 74) {
            prefs.edit().putBoolean("ad", true).apply();
        }
    }

    @Override
    public final void onItemSelected(DialogFragment dialog, int dialogID, int requestCode) {
        if (this.currentFragment != null && this.currentFragment instanceof MyTasksFragment) {
            MyTasksFragment fragment = (MyTasksFragment)this.currentFragment;
            fragment.onItemSelected(dialog, dialogID, requestCode);
        }
    }

    /**
     * Defaults come from the installed package. If the lookup fails, the map is empty or partial,
     * and an empty map makes setDefaults clear the stored defaults.
     */
    private Map<String, Object> buildConfigDefaults() {
        // Keys match the ones the fetch callback reads: latest_version_code and
        // latest_version_name.
        Map<String, Object> defaults = new HashMap<>();
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // versionCode is boxed as an Integer, which setDefaults stores as decimal text.
            defaults.put("latest_version_code", packageInfo.versionCode);
            defaults.put("latest_version_name", packageInfo.versionName);
        } catch (Exception e) {
        }
        return defaults;
    }
}
