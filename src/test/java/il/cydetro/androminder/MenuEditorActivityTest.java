/*
 * Robolectric tests for the list editor that edits time offsets, places, contacts or categories,
 * depending on the REQ_CODE extra it is started with. Each test seeds the database, drives the
 * editor's dialogs by tag through AppProcess.dialog and click, then approves or cancels and reads
 * the database back. This checks when edits reach storage. List rows are reached by forcing a
 * layout of the list view. A small ContentProvider answers contact lookups so the editor can tell
 * existing contacts from vanished ones.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import il.cydetro.model.Category;
import il.cydetro.model.ContactRef;
import il.cydetro.model.Geofence2;
import il.cydetro.model.RelativeTime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuEditorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AndroMinderDatabase db;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
        // Taken after AppProcess.start() in each test, so every test gets the database of the
        // process it just started.
        db = AndroMinderDatabase.getInstance(app);
    }


    private static MenuEditorActivity start(int reqCode) {
        // REQ_CODE is the only extra. The tests show the editor's list, dialogs and result codes
        // depending on it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MenuEditorActivity.class).putExtra("REQ_CODE", reqCode);
        MenuEditorActivity activity = Robolectric.buildActivity(MenuEditorActivity.class, intent).setup().get();
        // Lets queued main-thread work finish so the list is filled before rows are read.
        idle();
        return activity;
    }

    private static View row(MenuEditorActivity activity, int position) {
        ListView list = activity.findViewById(R.id.menu_list_view);
        // A ListView only creates child rows after measure and layout, so one is forced at
        // 480x2000 px. That is tall enough for every seeded row to be a child, and position then
        // equals child index.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    private static List<String> rowTitles(MenuEditorActivity activity) {
        ListView list = activity.findViewById(R.id.menu_list_view);
        // Called only for its layout side effect, so that getChildCount below counts every row.
        row(activity, 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_text_view)).getText().toString());
        return titles;
    }

    private static void approve(MenuEditorActivity activity) {
        activity.findViewById(R.id.approve_image_view).performClick();
        // Approving must finish with RESULT_OK. Tests approve before reading the database, because
        // most edits reach it only then.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Finds an offset by id so the test does not depend on the order getTimeOffsets returns.
     * Returns null when no id matches.
     */
    private static RelativeTime bySlot(List<RelativeTime> offsets, int slot) {
        for (RelativeTime offset : offsets)
            if (offset.id == slot)
                return offset;
        return null;
    }

    @Test
    public void timeOffsets_addInThreeDaysAtNineThirty() {
        MenuEditorActivity activity = start(15);
        // The add flow is a number picker (3), then a unit list where index 2 is checked against
        // the days string, then a yes/no on a specific hour, then a time picker (9:30).
        activity.findViewById(R.id.add_item_image_view).performClick();
        AlertDialog in = dialog(activity, "NumberPicker");
        ((NumberPicker) in.findViewById(R.id.number_picker)).setValue(3);
        click(in, AlertDialog.BUTTON_POSITIVE);
        AlertDialog units = dialog(activity, "ListPicker");
        assertEquals(app.getString(R.string.days), units.getListView().getAdapter().getItem(2));
        units.getListView().performItemClick(null, 2, 2);
        AlertDialog atHour = dialog(activity, "AlertDialog");
        assertEquals(app.getString(R.string.at_specific_hour_question), ((TextView) atHour.findViewById(android.R.id.message)).getText().toString());
        click(atHour, AlertDialog.BUTTON_POSITIVE);
        AlertDialog time = dialog(activity, "TimePicker");
        TimePicker picker = time.findViewById(R.id.time_picker);
        picker.setHour(9);
        picker.setMinute(30);
        click(time, AlertDialog.BUTTON_POSITIVE);
        approve(activity);

        List<RelativeTime> saved = db.getTimeOffsets();
        RelativeTime added = saved.get(saved.size() - 1);
        assertEquals(Calendar.DAY_OF_YEAR, added.unit);
        assertEquals(3, added.amount);
        // minuteOfDay counts minutes from midnight: 9*60+30 = 570.
        assertEquals(9 * 60 + 30, added.minuteOfDay);
    }

    @Test
    public void timeOffsets_editAnsweringNo_orToHours_dropsTheTimeOfDay() {
        // The third argument is a minute of day: 540 and 600 here.
        RelativeTime tomorrow = new RelativeTime(Calendar.DAY_OF_YEAR, 1, 9 * 60);
        RelativeTime twoDays = new RelativeTime(Calendar.DAY_OF_YEAR, 2, 10 * 60);
        db.insertTimeOffset(tomorrow);
        db.insertTimeOffset(twoDays);
        MenuEditorActivity activity = start(24);

        row(activity, 0).findViewById(R.id.edit_menu_item_image_view).performClick();
        AlertDialog in = dialog(activity, "NumberPicker");
        // Editing opens the number picker prefilled with the offset's current amount.
        assertEquals(1, ((NumberPicker) in.findViewById(R.id.number_picker)).getValue());
        click(in, AlertDialog.BUTTON_POSITIVE);
        dialog(activity, "ListPicker").getListView().performItemClick(null, 2, 2); // days
        // Answering no to the specific-hour question after choosing days must clear the time of
        // day, which is saved as -1.
        click(dialog(activity, "AlertDialog"), AlertDialog.BUTTON_NEGATIVE);

        ((ListView) activity.findViewById(R.id.menu_list_view)).performItemClick(null, 1, 1);
        row(activity, 1).findViewById(R.id.edit_menu_item_image_view).performClick();
        click(dialog(activity, "NumberPicker"), AlertDialog.BUTTON_POSITIVE);
        // Switching to hours keeps the amount 2. No hour question follows, since approve comes
        // next, and minuteOfDay is still expected to be -1.
        dialog(activity, "ListPicker").getListView().performItemClick(null, 1, 1); // hours
        approve(activity);

        List<RelativeTime> saved = db.getTimeOffsets();
        RelativeTime first = bySlot(saved, tomorrow.id), second = bySlot(saved, twoDays.id);
        assertEquals(Calendar.DAY_OF_YEAR, first.unit);
        assertEquals(-1, first.minuteOfDay);
        assertEquals(Calendar.HOUR_OF_DAY, second.unit);
        assertEquals(2, second.amount);
        assertEquals(-1, second.minuteOfDay);
    }

    @Test
    public void places_deleteOne_addOneThroughThePlaceEditor() {
        // The seeded place labelled Old is deleted below, so only the new place may remain after
        // approval.
        db.insertLocation(new Geofence2(new com.google.android.gms.maps.model.LatLng(1, 1), 0, false, "Old"));
        MenuEditorActivity activity = start(16);
        row(activity, 0).findViewById(R.id.delete_menu_item_image_view).performClick();
        activity.findViewById(R.id.add_item_image_view).performClick();
        // Adding starts the place editor for result with request 18, also passed as REQ_CODE.
        // Editing an existing place uses 19 below.
        ShadowActivity.IntentForResult add = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(18, add.requestCode);
        assertEquals(18, add.intent.getIntExtra("REQ_CODE", 0));

        // The place editor is driven directly with the forwarded intent. Its result code and
        // intent are then fed back through receiveResult, completing the round trip the framework
        // would perform.
        GeofenceEditorActivity editor = Robolectric.buildActivity(GeofenceEditorActivity.class, add.intent).setup().get();
        idle();
        View map = editor.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        long t = android.os.SystemClock.uptimeMillis();
        // A touch-up event on the map view at 10,10, stamped with the current uptime, picks a spot
        // before the place is named and approved.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        ((EditText) editor.findViewById(R.id.name_edit_text)).setText("New");
        editor.findViewById(R.id.approve_image_view).performClick();
        shadowOf(activity).receiveResult(add.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // The added place is selected: editing it hands it to the place editor.
        row(activity, 0).findViewById(R.id.edit_menu_item_image_view).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(19, edit.requestCode);
        // The selected place travels to the editor as the LOCATION_REMINDER parcelable.
        assertEquals("New", ((Geofence2) edit.intent.getParcelableExtra("LOCATION_REMINDER")).label);
        approve(activity);

        List<Geofence2> saved = db.getLocations();
        // Exactly one place: the deletion of Old and the addition of New are both written on
        // approve.
        assertEquals(1, saved.size());
        assertEquals("New", saved.get(0).label);
    }

    /** Contacts 1 (Alice) and 3 (Carol) exist; any other id does not. */
    public static final class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contact id is taken from the last path segment of the queried URI.
            String id = uri.getLastPathSegment();
            String name = "1".equals(id) ? "Alice" : "3".equals(id) ? "Carol" : null;
            // Columns follow the caller's projection: _ID gets the id, LOOKUP_KEY gets "key" plus
            // the id, and any other column gets the name. Any unknown id yields an empty cursor
            // with the same columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (name != null) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    values[i] = projection[i].equals(ContactsContract.Contacts._ID) ? id
                            : projection[i].equals(ContactsContract.Contacts.LOOKUP_KEY) ? "key" + id : name;
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private void insertQuickContact(String id) {
        ContentValues values = new ContentValues();
        // The row is built with fillContactValues and inserted straight into table_quick_contacts,
        // so the editor finds it as already stored data.
        AndroMinderDatabase.fillContactValues(values, new ContactRef(id, "key" + id));
        db.getWritableDatabase().insert("table_quick_contacts", null, values);
    }

    @Test
    public void contacts_vanishedOnesDropped_pickedOneAdded() {
        // Registers Contacts under the contacts authority so the editor's contact queries reach
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        insertQuickContact("1");
        insertQuickContact("2"); // no longer in the phone book
        MenuEditorActivity activity = start(22);
        // Contact 2 has no row in the provider, so it is dropped on load. The database already
        // holds 1 contact before anything is approved, so that removal is written at once.
        assertEquals(java.util.Arrays.asList("Alice"), rowTitles(activity));
        assertEquals(1, db.getContacts().size());

        activity.findViewById(R.id.add_item_image_view).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        // The pick result is a contacts URI ending in 3. The provider resolves it to id 3 and
        // lookup key "key3", which is what gets saved.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "3")));
        approve(activity);

        List<ContactRef> saved = db.getContacts();
        assertEquals(2, saved.size());
        // Saved order is the surviving contact first, then the picked one.
        assertEquals("1", saved.get(0).contactId);
        assertEquals("3", saved.get(1).contactId);
        assertEquals("key3", saved.get(1).lookupKey);
    }

    @Test
    public void categories_editOne_addOne_withNameAndColours() {
        int[] colors = app.getResources().getIntArray(R.array.colors);
        Category home = new Category("Home", colors[0], colors[1]);
        db.insertCategory(home);
        MenuEditorActivity activity = start(17);

        row(activity, 0).findViewById(R.id.edit_menu_item_image_view).performClick();
        // The edit flow is a Name dialog prefilled with the current name, then two ColorPick grid
        // dialogs. The assertions show that the first pick sets the background and the second sets
        // the text colour.
        AlertDialog name = dialog(activity, "Name");
        EditText text = name.findViewById(R.id.edit_text);
        assertEquals("Home", text.getText().toString());
        text.setText("House");
        click(name, AlertDialog.BUTTON_POSITIVE);
        ((GridView) dialog(activity, "ColorPick").findViewById(R.id.grid_view)).performItemClick(null, 4, 4);
        ((GridView) dialog(activity, "ColorPick").findViewById(R.id.grid_view)).performItemClick(null, 2, 2);

        activity.findViewById(R.id.add_item_image_view).performClick();
        name = dialog(activity, "Name");
        ((EditText) name.findViewById(R.id.edit_text)).setText("Sport");
        click(name, AlertDialog.BUTTON_POSITIVE);
        ((GridView) dialog(activity, "ColorPick").findViewById(R.id.grid_view)).performItemClick(null, 3, 3);
        ((GridView) dialog(activity, "ColorPick").findViewById(R.id.grid_view)).performItemClick(null, 1, 1);
        approve(activity);

        List<Category> saved = db.getCategories();
        assertEquals(2, saved.size());
        // Order is not assumed. Matching on the seeded id shows the edit updated the row in place
        // instead of adding a new one.
        Category house = saved.get(0).id == home.id ? saved.get(0) : saved.get(1);
        Category sport = saved.get(0).id == home.id ? saved.get(1) : saved.get(0);
        assertEquals("House", house.name);
        assertEquals(colors[4], house.backgroundColor);
        assertEquals(colors[2], house.textColor);
        assertEquals("Sport", sport.name);
        assertEquals(colors[3], sport.backgroundColor);
        assertEquals(colors[1], sport.textColor);
    }

    @Test
    public void deleteAll_thenCancelKeepsTheDatabase_resetToDefaultsSaves() {
        db.insertCategory(new Category("Home", 0, 0));
        db.insertCategory(new Category("Work", 0, 0));
        MenuEditorActivity activity = start(69);
        activity.findViewById(R.id.delete_menu_image_view).performClick();
        AlertDialog deleteAll = dialog(activity, "AlertDialog");
        assertEquals(app.getString(R.string.delete_menu_question), ((TextView) deleteAll.findViewById(android.R.id.message)).getText().toString());
        click(deleteAll, AlertDialog.BUTTON_POSITIVE);
        // Delete-all empties only the editor's adapter. Cancel then returns RESULT_CANCELED and
        // leaves both database rows.
        assertEquals(0, ((ListView) activity.findViewById(R.id.menu_list_view)).getAdapter().getCount());
        activity.findViewById(R.id.cancel_image_view).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(2, db.getCategories().size());

        activity = start(69);
        // Reset asks for confirmation. Approving then writes the default categories in place of
        // the seeded ones, matching defaultCategories in size and first name.
        activity.findViewById(R.id.reset_menu_to_default_image_view).performClick();
        click(dialog(activity, "AlertDialog"), AlertDialog.BUTTON_POSITIVE);
        approve(activity);
        List<Category> defaults = AndroMinderDatabase.defaultCategories(app);
        List<Category> saved = db.getCategories();
        assertEquals(defaults.size(), saved.size());
        assertEquals(defaults.get(0).name, saved.get(0).name);
    }

    @Test
    public void optionsMenu_settingsAndHelpTour() {
        MenuEditorActivity activity = start(15);
        // Checked before any menu click, so a toast seen later could not come from opening the
        // editor.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings is started for result with 21, the same code the main screen uses. Help is
        // expected to pass a three-item TIP_LIST.
        assertEquals(21, settings.requestCode);
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(3, ((ArrayList<?>) help.getSerializableExtra("TIP_LIST")).size());
    }
}
