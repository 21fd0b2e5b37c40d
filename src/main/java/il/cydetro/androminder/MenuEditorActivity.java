/*
 * Lets the user edit one of four quick-pick menus: time offsets, locations, contacts or
 * categories. The launching intent's REQ_CODE extra picks the menu, and the edited list is written
 * back to the database only when approve is pressed. A MenuItemAdapter holds the working list and
 * a mode from 0 to 3. Add and edit actions start a chain of dialogs or child activities; each step
 * carries an integer request code, and each callback uses it to open the next step, until the item
 * is appended or replaces the selected row. The fields timeOffset and category carry the item
 * being built between those callbacks and are saved with the list in onSaveInstanceState. On
 * resume the last known location, when permitted, is passed to banner and interstitial ad loading.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract.Contacts;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import il.cydetro.model.Category;
import il.cydetro.model.ContactRef;
import il.cydetro.model.Geofence2;
import il.cydetro.model.Recurrence;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AlertDialogFragment;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.ColorPickerDialog;
import il.cydetro.shared.EditTextDialog;
import il.cydetro.shared.ListPickerDialog;
import il.cydetro.shared.NumberPickerDialogFragment;
import il.cydetro.shared.TimePickerDialogFragment;
import il.cydetro.shared.ViewBounds;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MenuEditorActivity extends android.support.v7.app.AppCompatActivity implements AlertDialogFragment.AlertDialogFragmentListener,
        ColorPickerDialog.ColorPickerDialogListener, EditTextDialog.EditTextDialogListener, ListPickerDialog.ListPickerDialogListener,
        NumberPickerDialogFragment.NumberPickerDialogListener, TimePickerDialogFragment.TimePickerDialogListener
{
    /**
     * Working list of menu rows plus the mode that says which of the four menus is open; every
     * add, replace, delete and reset acts only on this in-memory list until the approve handler
     * writes it out.
     */
    private MenuItemAdapter menuAdapter;
    /**
     * Shared database instance, used to load the list in onCreate, to save it on approve and to
     * supply defaults on reset.
     */
    private AndroMinderDatabase database;
    /**
     * Time offset under construction across the number picker, unit picker, specific-hour alert
     * and time picker; request code 32 along that chain means it will be appended as a new row, 33
     * means it replaces the row at selectedPosition.
     */
    private RelativeTime timeOffset;
    /**
     * Category under construction across the name dialog and two color pickers; codes 43, 39 and
     * 40 lead to a new row, while codes 44, 41 and 42 lead to replacing the selected row.
     */
    private Category category;
    private FusedLocationProviderClient locationClient;
    private InterstitialAd interstitialAd;
    /**
     * Shows the interstitial as soon as a load finishes, so the ad appears right after
     * loadInterstitialAd triggers a successful load.
     */
    private final AdListener adListener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            if(interstitialAd.isLoaded())
                interstitialAd.show();
        }
    };
    private ImageView addItemImageView;
    /**
     * Passed to AppUtils.setupAds for the banner area, so tapping it opens the store page of the
     * premium package.
     */
    private final OnClickListener premiumClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            AppUtils.openAppStore("il.cydetro.androminder.premium", MenuEditorActivity.this, TaskHelper.isSupported());
        }
    };
    /**
     * Row callbacks from the adapter. Time offsets and categories take the item at the given
     * position, while location and contact edits act on selectedPosition instead.
     */
    private final MenuItemActionListener itemActionListener = new MenuItemActionListener()
    {
        @Override
        public void onEdit(int position)
        {
            if(menuAdapter.mode == 0)
            {
                // The dialogs change this new RelativeTime; the list entry changes only when
                // replaceItem runs at the end of the chain, so abandoning a dialog leaves the row
                // as it was.
                timeOffset = new RelativeTime(((RelativeTime)menuAdapter.getParcelable(position)));
                // Range 0 to 45, starting at the row's current amount; code 33 sends the result to
                // the edit branch of onNumberSet.
                NumberPickerDialogFragment.newInstance(getString(R.string.in), getString(R.string.ok), getString(R.string.cancel), 0, 45, timeOffset.amount, null, 33).show(getSupportFragmentManager(), "NumberPicker");
            }
            else if(menuAdapter.mode == 1)
            {//REQ_CODE
                // 19 marks an edit; onActivityResult replaces the row at selectedPosition with the
                // geofence the editor returns.
                int requestCode = 19;
                Intent intent = new Intent(getApplicationContext(), GeofenceEditorActivity.class);
                intent.putExtra("REQ_CODE", requestCode);
                // Hands the selected geofence to the editor so it opens with that row's data.
                if(requestCode == 19 && menuAdapter.isValidPosition(menuAdapter.selectedPosition))  {
                    intent.putExtra("LOCATION_REMINDER", menuAdapter.getParcelable(menuAdapter.selectedPosition));
                }//if
                startActivityForResult(intent, requestCode);
            }
            else if(menuAdapter.mode == 2)
            {
                // System contact picker; result code 6 makes onActivityResult replace the selected
                // row with the picked contact.
                Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                startActivityForResult(intent, 6);
            }
            else if(menuAdapter.mode == 3)
            {
                // The name and color dialogs work on this new Category, which is put back only
                // through replaceItem in onColorSelected.
                category = new Category((Category)menuAdapter.getParcelable(position));
                // Name dialog prefilled with the current name; code 44 continues in onTextEntered,
                // then through color pickers 41 and 42.
                EditTextDialog.newInstance(getString(R.string.name), category.name, getString(R.string.ok), getString(R.string.cancel), 44).show(getSupportFragmentManager(), "Name");
            }
        }//onEdit

        @Override
        public void onDelete(int position)
        {
            // Out-of-range positions are ignored; the removal stays in memory, and the database
            // row is dropped only on approve by the deleteXExcept call.
            if(menuAdapter.isValidPosition(position))
            {
                menuAdapter.items.remove(position);
                menuAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Theme theme = ThemeManager.getTheme(getApplicationContext());
        // Applied before setContentView so the inflated layout picks up the theme's attributes.
        getTheme().applyStyle(theme.styleRes, true);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppUtils.getColorCompat(this, theme.primaryColor)));
        }

        setContentView(R.layout.activity_menu_editor);
        // Sets right-to-left or left-to-right layout from the language preference.
        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));

        // Init the fields and member variables. Restore the active category.
        int lastSelectedPosition = -1;
        // Non-null only when the activity is being recreated; then the saved list is used instead
        // of reloading from the database, so unsaved edits survive.
        final List receivedItems;
        if(savedInstanceState != null)  {
            lastSelectedPosition = savedInstanceState.getInt("INDEX", -1);
            category = (Category)savedInstanceState.getSerializable("CATEGORY");
            timeOffset = (RelativeTime)savedInstanceState.getSerializable("TIME_OFFSET");
            ArrayList savedItems = savedInstanceState.getParcelableArrayList("LIST");
            // The restored items go into a new LinkedList, which the adapter then edits.
            receivedItems = new LinkedList<>();
            receivedItems.addAll(savedItems);
        }//if
        else
            receivedItems = null;

        // Premium users get no ad area at all.
        if(ReminderManager.isPremium()) {
            findViewById(R.id.ad_view_layout).setVisibility(View.GONE);
        }//if

        // Used in onResume to fetch the last location for ad requests.
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        database = AndroMinderDatabase.getInstance(this);

        final ListView menuItemsView = findViewById(R.id.menu_list_view);
        // Tapping a row only marks it selected; the location and contact edit actions and all
        // replace steps target that selection.
        menuItemsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
            {
                menuAdapter.setSelectedPosition(position);
            }
        });
        Intent intent = getIntent();
        if(intent != null) {
            // Mapping from request code to mode: 15, 24 or 25 give time offsets (0), 16 gives
            // locations (1), 22 gives contacts (2), and 17 or 69 give categories (3).
            int requestCode = intent.getIntExtra("REQ_CODE", 0);
            if(requestCode == 15 || requestCode == 25 || requestCode == 24)
            {
                List tmpList;
                if(receivedItems != null) {
                    tmpList = receivedItems;
                }
                else {
                    tmpList = database.getTimeOffsets();
                }
                menuAdapter = new MenuItemAdapter(getBaseContext(), tmpList, itemActionListener, 0);
            }//if(time offsets menu)
            else if(requestCode == 16)
            {
                List tmpList;
                if(receivedItems != null)   {
                    tmpList = receivedItems;
                }
                else    {
                    tmpList = database.getLocations();
                }
                menuAdapter = new MenuItemAdapter(getBaseContext(), tmpList, itemActionListener, 1);
            }//if(locations menu)
            else if(requestCode == 22) {
                List tmpList;
                if(receivedItems != null)   {
                    tmpList = receivedItems;
                }
                else    {
                    tmpList = database.getContacts();
                    // Applied only to a fresh load from the database, not to a restored list.
                    ReminderManager.removeQuickContacts(this, database, tmpList);
                }
                menuAdapter = new MenuItemAdapter(getBaseContext(), tmpList, itemActionListener, 2);
            }//if
            else if((requestCode == 17) || (requestCode == 69))  {
                List tmpList;
                if(receivedItems != null)   {
                    tmpList = receivedItems;
                }
                else    {
                    tmpList = database.getCategories();
                }
                menuAdapter = new MenuItemAdapter(getBaseContext(), tmpList, itemActionListener, 3);
            }//if
        }//if

        menuItemsView.setAdapter(menuAdapter);

        // Restores the selection after recreation; otherwise the first row starts selected.
        if(lastSelectedPosition != -1)
            menuAdapter.setSelectedPosition(lastSelectedPosition);   //Restore last selected menu item.
        else
            menuAdapter.setSelectedPosition(0);
        // Add button: starts the add chain that fits the current mode.
        addItemImageView = findViewById(R.id.add_item_image_view);
        addItemImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(menuAdapter.mode == 0)   {
                    // A new offset starts the number picker at 1; code 32 makes onNumberSet create
                    // a fresh RelativeTime.
                    NumberPickerDialogFragment.newInstance(getString(R.string.in), getString(R.string.ok), getString(R.string.cancel), 0, 45, 1, null, 32).show(getSupportFragmentManager(), "NumberPicker");
                }//if
                else if(menuAdapter.mode == 1)
                {//REQ_CODE
                    // 18 marks an add; onActivityResult appends the returned geofence.
                    int requestCode = 18;
                    Intent intent = new Intent(getApplicationContext(), GeofenceEditorActivity.class);
                    intent.putExtra("REQ_CODE", requestCode);
                    if(requestCode == 19 && menuAdapter.isValidPosition(menuAdapter.selectedPosition)) {
                        intent.putExtra("LOCATION_REMINDER", menuAdapter.getParcelable(menuAdapter.selectedPosition));
                    }//if
                    startActivityForResult(intent, requestCode);
                }//else if(location menu)
                else if(menuAdapter.mode == 2)
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
                    // Code 5 makes onActivityResult append the picked contact.
                    startActivityForResult(intent, 5);
                }//else if(quick contacts menu)
                else if(menuAdapter.mode == 3)  {
                    // Empty name dialog; code 43 makes onTextEntered create a new Category, then
                    // color pickers 39 and 40 finish it.
                    EditTextDialog.newInstance(getString(R.string.name), null, getString(R.string.ok), getString(R.string.cancel), 43).show(getSupportFragmentManager(), "Name");
                }//else if(categories menu)
            }//onClick
        });

        ImageView resetDefaultImageView = findViewById(R.id.reset_menu_to_default_image_view);
        resetDefaultImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Asks first; a yes arrives in onPositiveClick with code 64, which loads defaults
                // for the current mode.
                AlertDialogFragment.newInstance(getString(R.string.preference_reset_title), getString(R.string.reset_menu_to_default_question), getString(R.string.yes), getString(R.string.no), null, R.drawable.reset_default, false, 64).show(getSupportFragmentManager(), "AlertDialog");
            }//onClick
        });
        ImageView deleteMenuImageView = findViewById(R.id.delete_menu_image_view);
        deleteMenuImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A yes arrives in onPositiveClick with code 65, which empties the whole list.
                AlertDialogFragment.newInstance(getString(R.string.delete), getString(R.string.delete_menu_question), getString(R.string.yes), getString(R.string.no), null, R.drawable.delete_all, false, 65).show(getSupportFragmentManager(), "AlertDialog");
            }//onClick
        });
        ImageView approveImageView = findViewById(R.id.approve_image_view);
        approveImageView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Rows missing from the list are deleted first. Items whose id is still -1
                // have never been stored and are inserted; the rest are updated by key. Nothing
                // reaches the database unless approve is pressed; cancel just finishes.
                if(menuAdapter.mode == 0)   {
                    // Unchecked cast: in mode 0 the adapter list holds RelativeTime items only.
                    List<RelativeTime> tmpList = (List) menuAdapter.items;
                    database.deleteTimeOffsetsExcept(tmpList);
                    for(int i=0; i<tmpList.size(); i++)    {
                        if(tmpList.get(i).id == -1)   { database.insertTimeOffset(tmpList.get(i)); }
                        else
                        {
                            RelativeTime item = tmpList.get(i);
                            if(item.id != -1) {
                                SQLiteDatabase db = database.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                AndroMinderDatabase.fillTimeOffsetValues(values, item);
                                // Updated by primary key, with the item's id appended to the where
                                // clause.
                                db.update("table_quick_time_offsets", values, "time_offset_id=" + item.id, null);
                            }//if
                        }//else
                    }//for
                }//if
                else if(menuAdapter.mode == 1)
                {
                    List<Geofence2> tmpList = (List) menuAdapter.items;
                    database.deleteLocationsExcept(tmpList);
                    for(int i=0; i<tmpList.size(); i++)    {
                        if(tmpList.get(i).id == -1)   { database.insertLocation(tmpList.get(i)); }
                        else                            { database.updateLocation(tmpList.get(i)); }
                    }//for
                }//else if
                else if(menuAdapter.mode == 2)
                {
                    List<ContactRef> tmpList = (List) menuAdapter.items;
                    database.deleteContactsExcept(tmpList);
                    for(int i=0; i<tmpList.size(); i++)    {
                        // Contacts are keyed by rowId rather than id; new rows are inserted here
                        // directly, and a contact without a contactId is not stored.
                        if(tmpList.get(i).rowId == -1)
                        {
                            ContactRef item = tmpList.get(i);
                            if(item.contactId != null) {
                                SQLiteDatabase db = database.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                AndroMinderDatabase.fillContactValues(values, item);
                                // SQLiteDatabase.insert returns the new row id, or -1 on failure;
                                // it is stored back on the item as an int.
                                item.rowId = (int)db.insert("table_quick_contacts", null, values);
                            }//if
                        }
                        else
                        {
                            ContactRef item = tmpList.get(i);
                            if(item.rowId != -1) {
                                SQLiteDatabase db = database.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                AndroMinderDatabase.fillContactValues(values, item);
                                db.update("table_quick_contacts", values, "contact_id=" + item.rowId, null);
                            }//if
                        }//else
                    }//for
                }//else if
                else if(menuAdapter.mode == 3)
                {
                    List<Category> tmpList = (List) menuAdapter.items;
                    database.deleteCategoriesExcept(tmpList);
                    for(int i=0; i<tmpList.size(); i++)    {
                        if(tmpList.get(i).id == -1)   { database.insertCategory(tmpList.get(i)); }
                        else
                        {
                            Category item = tmpList.get(i);
                            if(item.id != -1) {
                                SQLiteDatabase db = database.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                AndroMinderDatabase.fillCategoryValues(values, item);
                                db.update("table_tasks_cetegories", values, "task_categeory_id=" + item.id, null);
                            }//if
                        }//else
                    }//for
                }//else if

                // RESULT_OK tells the caller the menu may have changed; the cancel button finishes
                // without setting a result, so the caller sees RESULT_CANCELED.
                setResult(Activity.RESULT_OK);
                finish();
            }//onClick
        });
        ImageView cancelImageView = findViewById(R.id.cancel_image_view);
        cancelImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Apply theme to selected views.
        addItemImageView.setImageResource(ThemeManager.getTheme(this).addIconRes);
    }//onCreate

    // This is called before onCreate.
    @Override
    protected void attachBaseContext(Context newBase)   {
        // Wraps the incoming context with the configured language so every resource lookup of this
        // activity uses that locale.
        super.attachBaseContext(AppUtils.applyLanguage(newBase, newBase.getString(R.string.preference_language_key)));
    }//attachBaseContext

    @Override
    public void onResume()  {
        super.onResume();

        AppUtils.updateActionBarTitle(this);
        // Either location permission is enough; a null last location is passed on exactly like a
        // failed lookup.
        if(AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) || AppUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location result) {
                    refreshAds(result);
                }//onSuccess
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception exc) {
                    refreshAds(null);
                }//onFailure
            });
        }//if
        else    {
            refreshAds(null);
        }//else
    }//onResume

    /**
     * Both only call through to super.
     */
    @Override
    public void onPause()   { super.onPause(); }
    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // Saves the selection, the in-progress category and offset, and the whole working list,
        // under the same keys onCreate reads back, so unsaved edits and a half-finished dialog
        // chain survive recreation.
        outState.putInt("INDEX", menuAdapter.selectedPosition);
        outState.putSerializable("CATEGORY", category);
        outState.putSerializable("TIME_OFFSET", timeOffset);
        // putParcelableArrayList needs an ArrayList, so the adapter's list is copied into one.
        final ArrayList<Parcelable> parcelItems = new ArrayList<>(menuAdapter.items);
        outState.putParcelableArrayList("LIST", parcelItems);
        super.onSaveInstanceState(outState);
    }//onSaveInstanceState

    /**
     * Both ad kinds get the same location, which may be null.
     */
    private void refreshAds(Location coords)  {
        loadBannerAd(coords);
        loadInterstitialAd(coords);
    }//refreshAds

    private void loadBannerAd(Location coords)
    {
        AppUtils.setupAds(this, findViewById(R.id.ad_view), coords, findViewById(R.id.self_ad_banner_layout), getString(R.string.app_name_premium), getString(R.string.without_ads), premiumClickListener, ReminderManager.getDeviceConfig());
    }//loadBannerAd

    private void loadInterstitialAd(Location coords)   {
        // Created on the first resume and reused on later ones; adListener shows it when a load
        // completes.
        if(interstitialAd == null)
        {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.menu_editor_activity_interstitial_ad_unit_id));
            interstitialAd.setAdListener(adListener);
        }//if

        // Whether an interstitial is requested is left to showInterstitialIfAllowed, which gets
        // the launch count and device config.
        AppUtils.showInterstitialIfAllowed(this, TaskHelper.getLaunchCount(this), interstitialAd, coords, ReminderManager.getDeviceConfig());
    }//loadInterstitialAd

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Non-OK results are ignored, so a cancelled child activity leaves the list unchanged.
        // Codes: 18 appends a geofence, 19 replaces the selected one, 5 appends a contact, 6
        // replaces the selected contact.
        if(resultCode == RESULT_OK)
        {
            if(requestCode == 18)   {
                Geofence2 proximityReminder = data.getParcelableExtra("LOCATION_REMINDER");
                if(proximityReminder != null) {
                    menuAdapter.addItem(proximityReminder);
                }//if
            }//if
            else if(requestCode == 19)
            {
                Geofence2 geofence = data.getParcelableExtra("LOCATION_REMINDER");
                if(geofence != null && menuAdapter.isValidPosition(menuAdapter.selectedPosition)) {
                    menuAdapter.replaceItem(menuAdapter.selectedPosition, geofence);
                }//if
            }//else if

            else if (requestCode == 5) {
                if (data == null) {
                    return;
                }//if
                final Uri uri = data.getData();
                if(uri != null) {
                    // Reads the picked contact's id and lookup key; only the first row of the
                    // cursor is used.
                    final Cursor cursor = getContentResolver().query(uri, new String[]{Contacts._ID, Contacts.LOOKUP_KEY}, null, null, null);
                    if((cursor != null) && cursor.moveToFirst()) {
                        // A row with no id adds nothing, but the cursor is still closed.
                        if(cursor.getString(cursor.getColumnIndex(Contacts._ID)) != null) {
                            ContactRef contact = new ContactRef(cursor.getString(cursor.getColumnIndex(Contacts._ID)), cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY)));
                            menuAdapter.addItem(contact);
                        }//if
                        cursor.close();
                    }//if
                }//if
            }//else if
            else if(requestCode == 6) {
                if (data == null) {
                    return;
                }//if
                final Uri uri = data.getData();
                if(uri != null) {
                    final Cursor cursor = getContentResolver().query(uri, new String[]{Contacts._ID, Contacts.LOOKUP_KEY}, null, null, null);
                    if((cursor != null) && cursor.moveToFirst()) {
                        if(cursor.getString(cursor.getColumnIndex(Contacts._ID)) != null) {
                            ContactRef contact = new ContactRef(cursor.getString(cursor.getColumnIndex(Contacts._ID)), cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY)));
                            if(menuAdapter.isValidPosition(menuAdapter.selectedPosition))   {
                                menuAdapter.replaceItem(menuAdapter.selectedPosition, contact);
                            }
                        }//if
                        cursor.close();
                    }//if
                }//if
            }//else if

        }//if
    }//onActivityResult

    /**
     * Chooses the word forms for the unit list: an amount of 1 shows singular names, e.g. "1 day";
     * 3 shows plural ones. The request code passes through to onItemSelected.
     */
    private void showTimeUnitPicker(int requestCode, int amount)  {
        String[] items;
        if(amount == 1) items = getResources().getStringArray(R.array.time_units_singular_names);
        else items = getResources().getStringArray(R.array.time_units_plural_names);
        ListPickerDialog.newInstance(null, null, items, requestCode).show(getSupportFragmentManager(), "ListPicker");
    }//showTimeUnitPicker

    @Override
    public void onItemSelected(android.support.v4.app.DialogFragment dialog, int position, int requestCode)
    {
        // Code 32 finishes a new offset. After the unit is set, a coarse unit asks whether to
        // attach a time of day, reusing code 32 for the alert; any other unit appends the offset
        // right away.
        if(requestCode == 32)   {
            // The list position is turned into a unit through Recurrence.positionToCalendarField. The
            // debuggable flag is passed on, so debug builds may map positions differently.
            timeOffset.unit = Recurrence.positionToCalendarField(position, AppUtils.isDebuggable(getApplicationInfo()));

            if(timeOffset.isCoarse()) {
                AlertDialogFragment.newInstance(getString(R.string.optional), getString(R.string.at_specific_hour_question), getString(R.string.yes), getString(R.string.no), null, 0, false, 32).show(getSupportFragmentManager(), "AlertDialog");
            }//if
            else    {
                if(timeOffset != null)
                    menuAdapter.addItem(timeOffset);
            }//else
        }//id's of time picker
        else if(requestCode == 33)  {
            // Code 33 handles an edited offset in the same way, but its alert carries 33 so the
            // answers replace the selected row.
            timeOffset.unit = Recurrence.positionToCalendarField(position, AppUtils.isDebuggable(getApplicationInfo()));
            if(timeOffset.isCoarse())    {
                AlertDialogFragment.newInstance(getString(R.string.optional), getString(R.string.at_specific_hour_question), getString(R.string.yes), getString(R.string.no), null, 0, false, 33).show(getSupportFragmentManager(), "AlertDialog");
            }//if
            else    {
                // -1 drops any time of day the row had before, since a fine unit takes none;
                // onNegativeClick does the same for a "no" answer.
                timeOffset.minuteOfDay = -1;
                if(menuAdapter.isValidPosition(menuAdapter.selectedPosition)) {
                    menuAdapter.replaceItem(menuAdapter.selectedPosition, timeOffset);
                }//if
            }//else
        }

    }//onItemSelected

    /**
     * New offsets (32) open the time picker at the current time; edits (33) open it at the stored
     * time when the offset has one.
     */
    private void showTimePicker(int requestCode) {
        if(requestCode == 32)  {
            Calendar now = Calendar.getInstance();
            TimePickerDialogFragment picker = TimePickerDialogFragment.newInstance(getString(R.string.ok), getString(R.string.cancel), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), AppUtils.is24HourFormat(this, getString(R.string.preference_time_format_key)), requestCode);
            picker.show(getSupportFragmentManager(), "TimePicker");
        }//if
        else if(requestCode == 33)  {
            TimePickerDialogFragment picker;
            if(timeOffset.hasTime()) {
                // minuteOfDay is split into hour and minute, e.g. 570 gives 570/60 = 9 and 570%60
                // = 30, so 9:30.
                picker = TimePickerDialogFragment.newInstance(getString(R.string.ok), getString(R.string.cancel), timeOffset.minuteOfDay/60, timeOffset.minuteOfDay%60, AppUtils.is24HourFormat(this, getString(R.string.preference_time_format_key)), requestCode);
            }//if
            else    {
                Calendar now = Calendar.getInstance();
                picker = TimePickerDialogFragment.newInstance(getString(R.string.ok), getString(R.string.cancel), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), AppUtils.is24HourFormat(this, getString(R.string.preference_time_format_key)), 33);
            }//else
            picker.show(getSupportFragmentManager(), "TimePicker");
        }//else if
    }//showTimePicker

    @Override
    public void onTimePickerDismissed(int requestCode)
    {}

    @Override
    public void onTimeSet(int hourOfDay, int minute, int requestCode)   {
        // The picked time is stored as minutes of the day, e.g. 14:15 becomes 855 if toMinutes
        // counts hour*60+minute; code 32 then appends the row and 33 replaces the selected one.
        timeOffset.minuteOfDay = RelativeTime.toMinutes(hourOfDay, minute);
        if(requestCode == 32)   {
            menuAdapter.addItem(timeOffset);
        }//if
        else if(requestCode == 33)  {
            if(menuAdapter.isValidPosition(menuAdapter.selectedPosition)) {
                menuAdapter.replaceItem(menuAdapter.selectedPosition, timeOffset);
            }//if
        }//else if
    }//onTimeSet

    @Override
    public void onTextEntered(String value, int requestCode)   {
        // Code 43 starts a new category with the entered name and asks for its background color
        // with code 39; code 44 renames the working category and continues with code 41.
        if(requestCode == 43) {
            category = new Category(value);
            ColorPickerDialog.newInstance(getString(R.string.background_color), getString(R.string.cancel), getResources().getIntArray(R.array.colors), category.backgroundColor, 39).show(getSupportFragmentManager(), "ColorPick");
        }//if
        else if(requestCode == 44)    {
            category.name = value;
            ColorPickerDialog.newInstance(getString(R.string.background_color), getString(R.string.cancel), getResources().getIntArray(R.array.colors), category.backgroundColor, 41).show(getSupportFragmentManager(), "ColorPick");
        }//else if
    }//onTextEntered

    @Override
    public boolean onCreateOptionsMenu(Menu menu)   {
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }//onCreateOptionsMenu

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings opens with its own request code 21; help builds a list of tip targets for the
        // help overlay.
        int id = item.getItemId();
        if(id == R.id.action_settings)
        {
            Intent settingsIntent = new Intent(this, SettingsActivity.class);
            settingsIntent.putExtra("REQ_CODE", 21);
            startActivityForResult(settingsIntent, 21);
            return true;
        }//if
        else if(id == R.id.action_help)
        {
            int statusBarHeight = AppUtils.getStatusBarHeight(this);
            boolean isRTL = AppUtils.isRtlLayout(this, getString(R.string.preference_language_key));
            Intent helpIntent = new Intent(this, HelpActivity.class);
            // Each ViewBounds points a tip text at a view, offset by the status bar height; the
            // add-button tip flips side for right-to-left layouts.
            ArrayList<ViewBounds> tipList = new ArrayList<>();
            tipList.add(new ViewBounds(findViewById(R.id.menu_list_view), statusBarHeight, getString(R.string.tip_menu_editor_list), 1, false));
            tipList.add(new ViewBounds(findViewById(R.id.add_item_image_view), statusBarHeight, 0, getString(R.string.tip_menu_editor_add_menu_item), (isRTL? 1 : -1), 0, false));
            // The action-bar tip gets different placement arguments in portrait and landscape, and
            // in landscape it also flips for right-to-left layouts.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)    {
                tipList.add(new ViewBounds(findViewById(R.id.menu_card_view), statusBarHeight, 2, getString(R.string.tip_menu_editor_action_bar), 0, -1, false));
            }
            else {
                tipList.add(new ViewBounds(findViewById(R.id.menu_card_view), statusBarHeight, 2, getString(R.string.tip_menu_editor_action_bar), (isRTL? 1 : -1), 0, false));
            }
            helpIntent.putExtra("TIP_LIST", tipList);
            startActivity(helpIntent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }//onOptionsItemSelected

    /**
     * "No" to the specific-hour question: code 32 appends the offset without a time of day, while
     * code 33 clears the stored time and replaces the selected row.
     */
    @Override
    public void onNegativeClick(android.support.v4.app.DialogFragment dialog, int requestCode)  {
        if(requestCode == 32)   {
            menuAdapter.addItem(timeOffset);
        }//if
        else if(requestCode == 33)  {
            timeOffset.minuteOfDay = -1;
            if(menuAdapter.isValidPosition(menuAdapter.selectedPosition)) {
                menuAdapter.replaceItem(menuAdapter.selectedPosition, timeOffset);
            }//if
        }//else if
    }//onNegativeClick

    @Override
    public void onPositiveClick(android.support.v4.app.DialogFragment dialog, int requestCode)
    {
        // Code 64 resets the current menu, 65 empties it, and 32 or 33 ("yes" to a time of day)
        // open the time picker for the new or edited offset.
        if(requestCode == 64)
        {
            if(menuAdapter.mode == 0)
                menuAdapter.setItems((List) AndroMinderDatabase.defaultTimeOffsets(getBaseContext()));
            else if(menuAdapter.mode == 1)
                menuAdapter.setItems((List) AndroMinderDatabase.defaultLocations(getBaseContext()));
            else if(menuAdapter.mode == 2)
                menuAdapter.clearItems();
            else if(menuAdapter.mode == 3)
                menuAdapter.setItems((List) AndroMinderDatabase.defaultCategories(getBaseContext()));
        }//if
        else if(requestCode == 65)  {
            menuAdapter.clearItems();
        }//else if
        else if(requestCode == 32)   {
            showTimePicker(32);
        }//if
        else if(requestCode == 33)  {
            showTimePicker(33);
        }//else if
    }//onPositiveClick

    @Override
    public void onNumberSet(int numberVal, int requestCode)   {
        // Code 32 builds a fresh RelativeTime from the picked number, replacing any earlier
        // in-progress offset; code 33 changes only the amount of the offset being edited. Both
        // then show the unit list in singular or plural form.
        if(requestCode == 32)   {
            timeOffset = new RelativeTime(6, numberVal);
            showTimeUnitPicker(32, numberVal);
        }//if
        else if(requestCode == 33)  {
            timeOffset.amount = numberVal;
            showTimeUnitPicker(33, numberVal);
        }//else if
    }//onNumberSet

    /**
     * The category's background and text colours are each also passed as the preselected colour
     * of its picker.
     */
    @Override
    public void onColorSelected(int colorVal, int requestCode)   {
        // Codes 39 then 40 set background and text color and append the new category; codes 41
        // then 42 do the same for the edited category and replace the selected row.
        if(requestCode == 39) {
            category.backgroundColor = colorVal;
            ColorPickerDialog.newInstance(getString(R.string.text_color), getString(R.string.cancel), getResources().getIntArray(R.array.colors), category.textColor, 40).show(getSupportFragmentManager(), "ColorPick");
        }//if
        else if(requestCode == 40) {
            category.textColor = colorVal;
            menuAdapter.addItem(category);
        }//else if
        else if(requestCode == 41) {
            category.backgroundColor = colorVal;
            ColorPickerDialog.newInstance(getString(R.string.text_color), getString(R.string.cancel), getResources().getIntArray(R.array.colors), category.textColor, 42).show(getSupportFragmentManager(), "ColorPick");
        }//else if
        else if(requestCode == 42)   {
            category.textColor = colorVal;
            if(menuAdapter.isValidPosition(menuAdapter.selectedPosition)) {
                menuAdapter.replaceItem(menuAdapter.selectedPosition, category);
            }//if
        }//else if

    }//onColorSelected

    /**
     * These callbacks do nothing; dismissing or cancelling any dialog just ends the chain, leaving
     * the list unchanged and timeOffset or category as they were.
     */
    @Override
    public void onDialogDismissed(int requestCode)
    {}

    @Override
    public void onAlertDialogDismissed(int requestCode)
    {}

    @Override
    public void onPositiveClick(int requestCode)
    {}

    @Override
    public void onDialogCancelled()
    {}

    @Override
    public void onDismissed()
    {}

    @Override
    public void onListPickerBackPressed()
    {}

    @Override
    public void onNeutralClick(int requestCode)
    {}
}//MenuEditorActivity
