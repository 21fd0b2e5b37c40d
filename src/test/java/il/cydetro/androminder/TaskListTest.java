/*
 * Robolectric tests that drive the task list fragment of the main activity through its UI, and
 * check the adapter's list, the stored tasks and the intents the activity starts. Taps on rows and
 * their buttons, dialog buttons, menu items, broadcasts and looper time are the inputs. setUp
 * resets the app process and takes the database before anything else. Each test seeds the database
 * or preferences first and only then calls start(), because launching the activity is what loads
 * and sorts the list. The row and tap helpers idle the main looper so the RecyclerView has
 * laid-out holders to click.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import il.cydetro.model.Category;
import il.cydetro.model.Task2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.AppProcess.idle;
import static il.cydetro.androminder.MainActivityTest.ctx;
import static il.cydetro.androminder.MainActivityTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    /**
     * These four fields are all filled by start(), so they stay null in a test until it calls
     * start().
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private MyTasksFragment list;
    private AndroMinderDatabase db;

    @Before
    public void setUp() throws Exception {
        // Runs before the database handle is taken. Tests insert through db before launch and read
        // UI changes back through it, so it must be the same database the screen uses.
        AppProcess.start();
        db = AndroMinderDatabase.getInstance(ctx());
    }

    private void start() {
        // The fragment is looked up by the tag "FRAG". The cast yields null if no fragment carries
        // that tag, and later calls through list would then fail.
        controller = MainActivityTest.launch();
        main = controller.get();
        list = (MyTasksFragment) main.getSupportFragmentManager().findFragmentByTag("FRAG");
    }

    /** The laid-out row view of adapter position i. */
    private View row(int i) {
        // Idling 20 ms lets pending layout run first. findViewHolderForAdapterPosition returns
        // null for a position that is not laid out, and holder.itemView would then throw.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        RecyclerView.ViewHolder holder = ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(i);
        return holder.itemView;
    }

    private void tap(int row, int id) {
        row(row).findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the adapter's in-memory list, so it shows display order after sorting and filtering;
     * stored() shows what reached the database instead.
     */
    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Task2 task : list.adapter.tasks) titles.add(task.title);
        return titles;
    }

    private List<Task2> stored() {
        // An empty category list and a null query act as an unfiltered search here; the delete
        // tests expect it to count every stored task.
        return db.searchTasks(new ArrayList<Integer>(), null);
    }

    /**
     * Callers read task.id after the insert, for example to find the row through indexOfTaskId.
     */
    private Task2 insert(String title, int category) {
        Task2 task = new Task2(title);
        task.category = category;
        db.insertTask(task);
        return task;
    }

    @Test
    public void tapSelectsRowAndTapAgainCollapsesIt() {
        start();
        // The first row is selected at launch. Clicking another row moves the selection, and only
        // the selected row carries the edit control. Clicking the selected row again leaves no row
        // selected (-1).
        assertEquals(0, list.adapter.selectedIndex);
        row(1).performClick();
        assertEquals(1, list.adapter.selectedIndex);
        assertNotNull(row(1).findViewById(R.id.edit_task_image_view));
        assertNull(row(0).findViewById(R.id.edit_task_image_view));
        row(1).performClick();
        assertEquals(-1, list.adapter.selectedIndex);
        assertNull(row(1).findViewById(R.id.edit_task_image_view));
    }

    @Test
    public void expandedRowEditsSharesAndShowsTask() {
        start();
        Task2 task = list.adapter.tasks.get(0);
        tap(0, R.id.edit_task_image_view);
        ShadowActivity.IntentForResult edit = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TaskEditorActivity.class.getName(), edit.intent.getComponent().getClassName());
        // The edit request uses code 2 and the show request uses 23. Each is also echoed in the
        // REQ_CODE extra, beside the task id.
        assertEquals(2, edit.requestCode);
        assertEquals(2, edit.intent.getIntExtra("REQ_CODE", 0));
        assertEquals(task.id, edit.intent.getIntExtra("TASK_ID", -1));
        tap(0, R.id.show_task_image_view);
        ShadowActivity.IntentForResult show = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(23, show.requestCode);
        assertEquals(23, show.intent.getIntExtra("REQ_CODE", 0));
        assertEquals(task.id, show.intent.getIntExtra("TASK_ID", -1));
        tap(0, R.id.share_task_image_view);
        // Sharing is not started directly: a chooser intent wraps the send intent, whose subject
        // and text are built from the task title.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("AndroMinder Task: Welcome to AndroMinder", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("AndroMinder Task\n[Title] Welcome to AndroMinder", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteButtonDeletesSelectedTaskAfterConfirm() {
        start();
        tap(0, R.id.delete_task_image_view);
        // The delete button only acts after the positive button of the confirmation dialog; one of
        // the two default tasks remains.
        click(dialog(main, "AlertDialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored().size());
        assertEquals("Install AndroMinder", stored().get(0).title);
        assertEquals(1, list.adapter.tasks.size());
    }

    @Test
    public void progressDialogSavesValueOrCompletedAndResorts() {
        Task2 third = new Task2("third");
        third.progress = 30;
        db.insertTask(third);
        // The sort preference is written before start(), so the first load is already ordered by
        // progress. Trace: the first default task leads, third (30) comes next, and the other
        // default task is last.
        prefs().edit().putString(ctx().getString(R.string.preference_sort_tasks_key), ctx().getString(R.string.progress_value)).commit();
        start();
        assertEquals("Welcome to AndroMinder", titles().get(0));
        tap(0, R.id.progress_bar);
        AlertDialog progress = dialog(main, "ProgressDialog");
        ((SeekBar) progress.findViewById(R.id.seek_bar)).setProgress(60);
        click(progress, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Welcome to AndroMinder", titles().get(1));
        assertEquals(60, db.searchTasks(new ArrayList<Integer>(), "Welcome").get(0).progress);
        tap(0, R.id.progress_bar);
        click(dialog(main, "ProgressDialog"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(100, db.getTaskById(third.id).progress);
        assertEquals("third", titles().get(1));
    }

    /** The row view of the shown category picker at position i. */
    private View pickerRow(int i) {
        ListView rows = (ListView) dialog(main, "CategoryPicker").findViewById(R.id.list_view);
        // Builds a fresh row from the picker's adapter (no convertView) rather than taking an
        // on-screen child; clicking it still reaches the adapter's click handling.
        return rows.getAdapter().getView(i, null, rows);
    }

    @Test
    public void categoryChipAssignsCategoryAndEditMenuComesBackToPicker() {
        db.insertExamples(ctx());
        // Sets the boolean preference "j" before launch, as the filter test also does.
        prefs().edit().putBoolean("j", true).commit();
        List<Category> categories = db.getCategories();
        Task2 task = insert("chip", categories.get(0).id);
        start();
        // The row is located by id because where the new task lands depends on the sort order.
        tap(list.adapter.indexOfTaskId(task.id), R.id.category_text_view);
        pickerRow(1).performClick();
        idle();
        assertEquals(categories.get(1).id, db.getTaskById(task.id).category);
        // Picking a row saves the category and closes the picker.
        assertNull(dialog(main, "CategoryPicker"));
        tap(list.adapter.indexOfTaskId(task.id), R.id.category_text_view);
        click(dialog(main, "CategoryPicker"), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult menu = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MenuEditorActivity.class.getName(), menu.intent.getComponent().getClassName());
        // The positive button of the picker opens the menu editor with code 69. A RESULT_OK result
        // brings the picker back after a delay, so the looper is idled for 250 ms before the
        // check.
        assertEquals(69, menu.requestCode);
        assertEquals(69, menu.intent.getIntExtra("REQ_CODE", 0));
        shadowOf(main).receiveResult(menu.intent, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(250, TimeUnit.MILLISECONDS);
        assertTrue(dialog(main, "CategoryPicker").isShowing());
    }

    @Test
    public void chipsOfRowsKeepTheirOwnCategoryColour() {
        List<Category> categories = AndroMinderDatabase.defaultCategories(ctx());
        // Category ids 1 and 2 are paired with default categories 0 and 1. Each chip's
        // GradientDrawable must show its own category's background colour, so two different
        // colours have to coexist.
        insert("a", 1);
        insert("b", 2);
        start();
        for (int i = 0; i < 2; i++) {
            GradientDrawable chip = (GradientDrawable) row(i).findViewById(R.id.category_text_view).getBackground();
            assertEquals(categories.get(i).backgroundColor, chip.getColor().getDefaultColor());
        }
    }

    @Test
    public void categoryFilterShowsCheckedCategoriesUntilRemoved() {
        db.insertExamples(ctx());
        prefs().edit().putBoolean("j", true).commit();
        Category work = db.getCategories().get(0);
        insert("filed", work.id);
        start();
        shadowOf(main).clickMenuItem(R.id.action_filter_tasks);
        // Checking the first category and confirming leaves only the task filed under it. The
        // filter icon then shows; tapping it reopens the picker, and its negative button clears
        // the filter. That brings back all three tasks (two defaults plus "filed") and hides the
        // icon.
        pickerRow(0).performClick();
        click(dialog(main, "CategoryPicker"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[filed]", titles().toString());
        View filter = main.findViewById(R.id.filter_tasks_image_view);
        assertEquals(View.VISIBLE, filter.getVisibility());
        filter.performClick();
        click(dialog(main, "CategoryPicker"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, titles().size());
        assertEquals(View.GONE, filter.getVisibility());
    }

    @Test
    public void categoryFilterRowsShowTheSelectionAfterScrolling() { // 16 categories, 4 rows shown
        // The twelve added categories make the 16 the picker lists, more than fit on screen.
        // Scrolling to the end and back forces rows to be rebound, so the check catches state
        // taken from recycled views.
        for (int i = 0; i < 12; i++)
            db.insertCategory(new Category("c" + i, 0xFF000080, 0xFFFFFFFF));
        start();
        shadowOf(main).clickMenuItem(R.id.action_filter_tasks);
        ListView rows = (ListView) dialog(main, "CategoryPicker").findViewById(R.id.list_view);
        rows.getChildAt(0).performClick();
        rows.setSelection(rows.getCount() - 1);
        idle();
        rows.setSelection(0);
        idle();
        for (int i = 0; i < rows.getChildCount(); i++)
            assertEquals(i == 0, ((CheckBox) rows.getChildAt(i).findViewById(R.id.category_check_box)).isChecked());
        // After the scroll only the first row is checked, and the fragment's selection holds just
        // that category's id.
        assertEquals("[" + db.getCategories().get(0).id + "]", list.selectedCategories.toString());
    }

    @Test
    public void quickAddByDoneOrAddButton() {
        start();
        EditText quick = (EditText) main.findViewById(R.id.quick_task_edit_text);
        quick.setText("by done");
        // The Done editor action and the add button both insert the typed text. The last added
        // task ends up selected at index 3, and the field is cleared after each add.
        quick.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
        quick.setText("by button");
        main.findViewById(R.id.add_task_image_view).performClick();
        idle();
        assertEquals("[Welcome to AndroMinder, Install AndroMinder, by done, by button]", titles().toString());
        assertEquals(4, stored().size());
        assertEquals(3, list.adapter.selectedIndex);
        assertEquals("", quick.getText().toString());
    }

    @Test
    public void addButtonWithEmptyFieldOpensEditorAndMenuOpensSettings() {
        start();
        // With the field empty, the add button opens the editor with request code 1 instead of
        // inserting.
        main.findViewById(R.id.add_task_image_view).performClick();
        ShadowActivity.IntentForResult add = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TaskEditorActivity.class.getName(), add.intent.getComponent().getClassName());
        assertEquals(1, add.requestCode);
        assertEquals(1, add.intent.getIntExtra("REQ_CODE", 0));
        // Settings uses request code 21.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(21, settings.requestCode);
    }

    @Test
    public void searchViewInToolbarFiltersList() {
        start();
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        SearchView search = null;
        // The SearchView is found by its menu title "Search". If no item matches, search stays
        // null and setQuery throws.
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            if ("Search".equals(String.valueOf(toolbar.getMenu().getItem(i).getTitle()))) {
                search = (SearchView) toolbar.getMenu().getItem(i).getActionView();
            }
        }
        // Passing true submits the query, which filters the adapter to matching titles.
        search.setQuery("Install", true);
        idle();
        assertEquals("[Install AndroMinder]", titles().toString());
        // The first row's selection does not pass to the task that now stands there.
        assertNull(list.adapter.getSelectedTask());
    }

    @Test
    public void sortPickerStoresChoiceAndResorts() {
        start();
        shadowOf(main).clickMenuItem(R.id.action_sort_tasks);
        AlertDialog sort = dialog(main, "ListPicker");
        ListView items = sort.getListView();
        // Clicking item 2 saves the title sort value under the sort key and reorders the two
        // default tasks alphabetically.
        items.performItemClick(items.getAdapter().getView(2, null, items), 2, 2);
        idle();
        assertEquals(ctx().getString(R.string.title_value), prefs().getString(ctx().getString(R.string.preference_sort_tasks_key), null));
        assertEquals("[Install AndroMinder, Welcome to AndroMinder]", titles().toString());
    }

    @Test
    public void deleteCompletedThenDeleteAll() {
        start();
        shadowOf(main).clickMenuItem(R.id.action_delete_tasks);
        // Pressing negative on the first dialog and then confirming deletes only part of the list,
        // leaving the one task. Positive on both dialogs afterwards empties both the list and the
        // database.
        click(dialog(main, "AlertDialog"), DialogInterface.BUTTON_NEGATIVE);
        click(dialog(main, "AlertDialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[Welcome to AndroMinder]", titles().toString());
        assertEquals(1, stored().size());
        shadowOf(main).clickMenuItem(R.id.action_delete_tasks);
        click(dialog(main, "AlertDialog"), DialogInterface.BUTTON_POSITIVE);
        click(dialog(main, "AlertDialog"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, titles().size());
        assertEquals(0, stored().size());
    }

    @Test
    public void helpTourShowsTipsOnExampleAndRemovesItAfter() {
        start();
        // The help tour inserts an "Example" task at the top and selects it. After 20 ms it starts
        // the help screen with code 8 and eight tips.
        shadowOf(main).clickMenuItem(R.id.action_help);
        assertEquals("Example", titles().get(0));
        assertEquals(0, list.adapter.selectedIndex);
        // The example's category id is kept so the test can check afterwards that the category was
        // removed too.
        int category = list.adapter.tasks.get(0).category;
        shadowOf(android.os.Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        ShadowActivity.IntentForResult help = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(HelpActivity.class.getName(), help.intent.getComponent().getClassName());
        assertEquals(8, help.requestCode);
        assertEquals(8, ((ArrayList<?>) help.intent.getSerializableExtra("TIP_LIST")).size());
        // A cancelled result ends the tour: the example task and its category are removed, and the
        // two default tasks remain.
        shadowOf(main).receiveResult(help.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[Welcome to AndroMinder, Install AndroMinder]", titles().toString());
        assertNull(db.getCategoryById(category));
    }

    @Test
    public void addAndUpdateBroadcastsUpdateList() {
        start();
        Task2 added = insert("added elsewhere", -1);
        // Broadcast actions are prefixed with the package name and carry TASK_ID. The add
        // broadcast loads the task into the list and selects it; the update broadcast refreshes
        // its row from the database.
        ctx().sendBroadcast(new Intent(ctx().getPackageName() + ".add_single_task").putExtra("TASK_ID", added.id));
        idle();
        assertEquals(added.id, list.adapter.getSelectedTask().id);
        added.title = "renamed";
        db.updateTask(added);
        ctx().sendBroadcast(new Intent(ctx().getPackageName() + ".update_single_task").putExtra("TASK_ID", added.id));
        idle();
        assertEquals("[Welcome to AndroMinder, Install AndroMinder, renamed]", titles().toString());
    }

    @Test
    public void rowsAreReboundEveryMinute() {
        start();
        final int[] changes = {0};
        // Counts full-dataset change notifications, so row rebinds can be seen without inspecting
        // views.
        list.adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // 61 s gives one change, and 60 s more gives a second, so the list is rebound once per
        // minute.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
        assertEquals(1, changes[0]);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
        assertEquals(2, changes[0]);
    }

    @Test
    public void selfAdBannerShowsAndOpensPremiumStoreButIsHiddenForPremium() throws Exception {
        start();
        LinearLayout banner = (LinearLayout) main.findViewById(R.id.self_ad_banner_layout);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner shows while premium is off, and clicking it starts a store view intent for
        // the premium package.
        assertEquals("AndroMinder Premium - The same app, without ads", ((TextView) banner.getChildAt(0)).getText().toString());
        banner.performClick();
        assertEquals("market://details?id=il.cydetro.androminder.premium", shadowOf(main).getNextStartedActivity().getDataString());
        // Replaces the static premium flag with true; the recreated activity then hides the ad
        // layout.
        ReflectionHelpers.setStaticField(ReminderManager.class, "premium", new AtomicBoolean(true));
        controller.recreate();
        assertEquals(View.GONE, controller.get().findViewById(R.id.ad_view_layout).getVisibility());
    }

    @Test
    public void recreationKeepsFilterSearchAndSelection() {
        start();
        // Filter, search text and a selection on row 1 are set before recreation. The new fragment
        // instance found by the same tag must report all three unchanged.
        list.selectedCategories.add(1);
        list.searchQuery = "AndroMinder";
        row(1).performClick();
        controller.recreate();
        idle();
        MyTasksFragment again = (MyTasksFragment) controller.get().getSupportFragmentManager().findFragmentByTag("FRAG");
        assertEquals("[1]", again.selectedCategories.toString());
        assertEquals("AndroMinder", again.searchQuery);
        assertEquals(1, again.adapter.selectedIndex);
    }
}
