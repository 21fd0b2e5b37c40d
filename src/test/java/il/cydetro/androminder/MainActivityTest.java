/*
 * Robolectric tests for the main screen. Each test starts from AppProcess.start() and usually
 * launches the way the launcher does, through SplashActivity into the MainActivity it starts.
 * Helpers fire drawer items by menu id and turn the next started intent into a short string, so
 * assertions can compare the class, or the action and data, the screen moved to. State carries
 * across launches in the default SharedPreferences and the database singleton. Several tests seed
 * these before launching to steer which prompt appears or which tasks the list holds.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Every helper resolves preferences and the database against this application context, so
     * writes made in a test are visible to the activities it builds.
     */
    static Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(ctx());
    }

    /** The launcher's intent: SplashActivity, then the MainActivity it starts. */
    static ActivityController<MainActivity> launch() {
        Intent intent = ctx().getPackageManager().getLaunchIntentForPackage(ctx().getPackageName());
        // The splash is paused before MainActivity is built, and only stopped and destroyed after
        // MainActivity is set up. This follows the platform order, where the outgoing activity
        // stops once the new one is visible.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().pause();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        splash.stop().destroy();
        // Runs idle() after both lifecycles so queued main-thread work can run before the caller
        // asserts.
        idle();
        return main;
    }

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    @Test
    public void launchCounterCountsEachStartIntoForegroundOnce() {
        ActivityController<MainActivity> main = launch();
        assertEquals(1, prefs().getInt("g", 0));
        // Pausing, stopping, and letting a second pass before restarting acts like leaving and
        // returning to the app. The int under "g" must go from 1 to 2, one count per entry into
        // the foreground rather than one per lifecycle callback.
        main.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        main.start().resume();
        assertEquals(2, prefs().getInt("g", 0));
    }

    static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are reported by short class name, such as ".AboutActivity", implicit
        // ones as action plus data string, and null when nothing was started. Each call consumes
        // one intent from the shadow's queue, so a second call sees only later starts.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void launchShowsTaskListWithExamplesInsertedOnce() {
        MainActivity main = launch().get();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("FRAG") instanceof MyTasksFragment);
        assertEquals("My tasks - All", main.getSupportActionBar().getTitle());
        // A fresh install is expected to hold two example tasks with the "j" flag set. A second
        // MainActivity built afterwards must leave the count at 2.
        assertEquals(2, AndroMinderDatabase.getInstance(ctx()).searchTasks(new ArrayList<Integer>(), null).size());
        assertTrue(prefs().getBoolean("j", false));
        // the language preference is applied to the layout, not shown as a toast
        assertEquals(0, ShadowToast.shownToastCount());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, AndroMinderDatabase.getInstance(ctx()).searchTasks(new ArrayList<Integer>(), null).size());
    }

    @Test
    public void drawerFiltersListAndTitleAndKeepsChoice() {
        AndroMinderDatabase db = AndroMinderDatabase.getInstance(ctx());
        Task2 overdue = new Task2("overdue");
        // Two days before now is in the past. Three days after the start of today is not today,
        // and the test expects it under This week, so each filter below selects at most one of the
        // two added tasks.
        overdue.reminder = new Recurrence(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
        db.insertTask(overdue);
        Task2 later = new Task2("later");
        later.reminder = new Recurrence(new Date(TaskHelper.getTodayStartMillis() + TimeUnit.DAYS.toMillis(3)));
        db.insertTask(later);
        MainActivity main = launch().get();
        MyTasksFragment list = (MyTasksFragment) main.getSupportFragmentManager().findFragmentByTag("FRAG");
        // 4 = the two inserted tasks plus the two examples added on first launch.
        assertEquals(4, list.adapter.tasks.size());
        drawer(main, R.id.nav_my_tasks_overdue);
        assertEquals("overdue", list.adapter.tasks.get(0).title);
        assertEquals(1, list.adapter.tasks.size());
        assertEquals("My tasks - Overdue", main.getSupportActionBar().getTitle());
        drawer(main, R.id.nav_my_tasks_today);
        assertEquals(0, list.adapter.tasks.size());
        assertEquals("My tasks - Today", main.getSupportActionBar().getTitle());
        drawer(main, R.id.nav_my_tasks_this_week);
        assertEquals("later", list.adapter.tasks.get(0).title);
        assertEquals(1, list.adapter.tasks.size());
        // The chosen filter is kept under "ae", with 3 the value expected after This week. The
        // next MainActivity restores both the title and the checked drawer item from it.
        assertEquals(3, prefs().getInt("ae", 0));
        // the next start shows the kept filter
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("My tasks - This week", again.getSupportActionBar().getTitle());
        assertTrue(((NavigationView) again.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_my_tasks_this_week).isChecked());
        drawer(again, R.id.nav_my_tasks_all);
        assertEquals(4, ((MyTasksFragment) again.getSupportFragmentManager().findFragmentByTag("FRAG")).adapter.tasks.size());
    }

    @Test
    public void backClosesOpenDrawerFirst() {
        MainActivity main = launch().get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation. Closing it via back animates, though, so the slide
        // has to be stepped below.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Advancing the looper 16 ms and calling computeScroll 60 times (about 1 s) runs the
        // closing slide to its end, so isDrawerOpen turns false. Back must close the drawer and
        // not finish the activity.
        for (int frame = 0; frame < 60; frame++) { // the frames of the closing slide
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
    }

    @Test
    public void settingsResultRecreatesMainScreen() {
        MainActivity main = launch().get();
        drawer(main, R.id.nav_settings);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(21, request.requestCode);
        assertEquals(21, request.intent.getIntExtra("REQ_CODE", 0));
        // Even a canceled result for request 21 must finish MainActivity and start a new one, so
        // the screen is rebuilt whatever settings returns.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertEquals(".MainActivity", started(main));
    }

    @Test
    public void removeAdsOpensPremiumStoreOnlyWhenNotPremium() throws Exception {
        MainActivity main = launch().get();
        drawer(main, R.id.nav_remove_ads);
        assertEquals("android.intent.action.VIEW market://details?id=il.cydetro.androminder.premium", started(main));
        // Swaps the static premium flag on ReminderManager for a true AtomicBoolean through
        // reflection. After that the same drawer item must start nothing.
        ReflectionHelpers.setStaticField(ReminderManager.class, "premium", new AtomicBoolean(true));
        drawer(main, R.id.nav_remove_ads);
        assertNull(started(main));
    }

    @Test
    public void rateAboutAndHelpItems() {
        MainActivity main = launch().get();
        drawer(main, R.id.nav_rate_us);
        assertEquals("android.intent.action.VIEW market://details?id=il.cydetro.androminder", started(main));
        drawer(main, R.id.nav_about);
        assertEquals(".AboutActivity", started(main));
        drawer(main, R.id.nav_help);
        // The help item is expected to open the toolbar's overflow menu instead of starting an
        // activity.
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).isOverflowMenuShowing());
    }

    @Test
    public void ratePromptOnEveryTenthLaunchUntilRated() {
        // With "g" at 9 the launch brings it to 10 and shows the rate prompt. Accepting opens a
        // store VIEW intent and sets "f". A later MainActivity with "g" set to 20 is expected to
        // show no dialog.
        prefs().edit().putInt("g", 9).commit();
        MainActivity main = launch().get();
        AlertDialog rate = dialog(main, "AlertDialog");
        assertEquals("Enjoying AndroMinder? Please take a moment to rate it.", ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        click(rate, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.intent.action.VIEW market://details?id=il.cydetro.androminder", started(main));
        assertTrue(prefs().getBoolean("f", false));
        prefs().edit().putInt("g", 20).commit();
        assertNull(dialog(Robolectric.buildActivity(MainActivity.class).setup().get(), "AlertDialog"));
    }

    @Test
    public void widgetPromptOnFifthLaunchGoesHome() {
        // A value of 4 becomes 5 on launch, when the widget prompt is expected. Accepting starts a
        // HOME-category intent and sets "ad".
        prefs().edit().putInt("g", 4).commit();
        MainActivity main = launch().get();
        click(dialog(main, "AlertDialog"), DialogInterface.BUTTON_POSITIVE);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(prefs().getBoolean("ad", false));
    }

    @Test
    public void publishedNewerVersionShowsUpdateDialogThatOpensStore() throws Exception {
        // Starting from 2 keeps this launch off the fifth- and tenth-launch prompts, so the only
        // dialog expected is the update offer. The test expects the launch to read
        // latest_version_code 7 and name 2.5 from the written properties file.
        prefs().edit().putInt("g", 2).commit();
        try (FileWriter out = new FileWriter(new File(ctx().getFilesDir(), "firebase_remote_config.properties"))) {
            out.write("latest_version_code=7\nlatest_version_name=2.5\n");
        }
        MainActivity main = launch().get();
        AlertDialog update = dialog(main, "AlertDialog");
        assertEquals("Version 2.5 is available. Update now?", ((TextView) update.findViewById(android.R.id.message)).getText().toString());
        click(update, DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.intent.action.VIEW market://details?id=il.cydetro.androminder", started(main));
    }

    @Test
    public void sharedContentBecomesTasks() throws Exception {
        // One intent per kind of shared content: plain text, image, video and audio streams, plus
        // a create-note action carrying name and text extras.
        Intent[] shares = {
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared text"),
                new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.png")),
                new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/b.mp4")),
                new Intent(Intent.ACTION_SEND).setType("audio/mp3").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/c.mp3")),
                new Intent("com.google.android.gms.actions.CREATE_NOTE").setType("text/plain")
                        .putExtra("com.google.android.gms.actions.extra.NAME", "note title").putExtra("com.google.android.gms.actions.extra.TEXT", "note text")};
        for (Intent share : shares) {
            // resolveActivity proves that the manifest routes each intent to MainActivity, before
            // the test skips resolution by setting an explicit component.
            assertEquals(MainActivity.class.getName(), ctx().getPackageManager().resolveActivity(share.setPackage(ctx().getPackageName()), 0).activityInfo.name);
            share.setComponent(new ComponentName(ctx(), MainActivity.class));
            ActivityController<MainActivity> shared = Robolectric.buildActivity(MainActivity.class, share).setup();
            // A rotation and the restart after settings keep the intent but add no second task.
            shared.recreate();
            // Calls onActivityResult directly with request 21, the settings restart path, and then
            // builds the MainActivity it starts. Across the three creations the same share intent
            // is delivered each time.
            shared.get().onActivityResult(21, Activity.RESULT_CANCELED, null);
            Robolectric.buildActivity(MainActivity.class, shadowOf(shared.get()).getNextStartedActivity()).setup();
        }
        AndroMinderDatabase db = AndroMinderDatabase.getInstance(ctx());
        List<Task2> tasks = db.searchTasks(new ArrayList<Integer>(), null);
        Map<String, Task2> byTitle = new HashMap<>();
        for (Task2 task : tasks) byTitle.put(task.title, task);
        // A duplicate title would collapse in the map, so equal sizes show that each share
        // produced exactly one task despite the recreate and restart.
        assertEquals(tasks.size(), byTitle.size());
        assertTrue(byTitle.containsKey("shared text"));
        // file URIs are expected to be stored as their bare path, without the scheme.
        assertEquals("/sdcard/a.png", byTitle.get("Image").imageNotePath);
        assertEquals("/sdcard/b.mp4", byTitle.get("Video").videoNotePath);
        assertEquals("/sdcard/c.mp3", byTitle.get("Audio").audioNotePath);
        assertEquals("note text", byTitle.get("note title").textNote);
    }
}
