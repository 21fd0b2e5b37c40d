/*
 * Stores the app's tasks, four preset tables (quick locations, time offsets, contacts, categories)
 * and notification and alarm id records in one SQLite database, built and upgraded through
 * SQLiteOpenHelper. A single process-wide instance is reached through getInstance, and every table
 * is created by createTable from a {name, type} array, so onCreate and onUpgrade share one schema
 * source. Each model type has a fill...Values method that flattens an object into ContentValues
 * and a read... method that rebuilds it from a cursor row, with -1, -360 and null standing for
 * "not set". Task writes end by calling ReminderManager for the laziness alarm and widget list.
 * Preset tables are read in full, written one row at a time, pruned by keep-lists, and rebuilt by
 * resetDefaults.
 */
package il.cydetro.androminder;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import il.cydetro.model.Category;
import il.cydetro.model.ContactRef;
import il.cydetro.model.Geofence2;
import il.cydetro.model.Recurrence;
import il.cydetro.model.RelativeTime;
import il.cydetro.model.Stamp;
import il.cydetro.model.Task2;
import il.cydetro.shared.AppUtils;

/**
 * Final singleton helper; opening the database through getWritableDatabase or getReadableDatabase
 * creates the file or upgrades it on first use, before any query runs.
 */
public final class AndroMinderDatabase extends SQLiteOpenHelper {

  /**
   * File name under the app's database directory; getDatabaseFile resolves the same name, so
   * renaming it leaves existing data behind.
   */
  private final static String DB_NAME = "andro_minder_db";
  /**
   * SQLiteOpenHelper compares this with the version stored in the file and calls onUpgrade when it
   * is higher; the upgrade branches below are keyed on 52 and 53.
   */
  private final static int DB_VERSION = 54;
  
  /**
   * Table name strings are part of the stored schema: changing any value, spelling included, makes
   * the code look for a table that existing installs do not have.
   */
  private final static String TABLE_TASKS = "table_tasks";
  private final static String TABLE_QUICK_LOCATION_REMINDERS = "table_quick_location_reminders";
  private final static String TABLE_QUICK_TIME_OFFSETS = "table_quick_time_offsets";
  private final static String TABLE_QUICK_CONTACTS = "table_quick_contacts";
  private final static String TABLE_TASKS_CATEGERIES = "table_tasks_cetegories";
  private final static String TABLE_NOTIFICATION_IDS = "table_notification_ids";
  private final static String TABLE_ALARM_IDS = "table_alarm_ids";
  
  
  /**
   * Tasks table keys
   */
  private final static String CL_ID = "id";
  private final static String CL_TITLE = "title";
  private final static String CL_TASK_STATUS = "status";
  private final static String CL_TASK_TEXT_NOTE = "text_note";
  private final static String CL_TASK_IMAGE_NOTE_PATH = "image_note_path";
  private final static String CL_TASK_VIDEO_NOTE_PATH = "video_note_path";
  private final static String CL_TASK_SOUND_NOTE_PATH = "sound_note_path";
  private final static String CL_TASK_FIRST_TRIGGER_TIME = "first_time_trigger";
  private final static String CL_TASK_REPEAT_UNIT = "time_repeat_period_unit";
  private final static String CL_TASK_REPEAT_PERIOD = "time_repeat_num_periods";
  private final static String CL_TASK_NUM_REPETITIONS = "time_repeat_num_repetitions";
  private final static String CL_TASK_TIME_REMINDER_NAME = "time_repeat_name";

  /**
   * The location columns are used both in the tasks table and in the quick location table, which
   * lets fillLocationValues and readLocation serve both.
   */
  private final static String CL_TASK_LOCATION_LAT = "location_trigger_lat";
  private final static String CL_TASK_LOCATION_LON = "location_trigger_lon";
  private final static String CL_TASK_LOCATION_RADIUS = "location_trigger_radius";
  private final static String CL_TASK_LOCATION_NAME = "location_trigger_name";
  private final static String CL_TASK_LOCATION_TRIGGER = "location_event_type";
  private final static String CL_TASK_LOCATION_STAY_DURATION = "location_loitering_delay_minutes";
  private final static String CL_TASK_LOCATION_IS_DEFAULT = "location_is_default";
  private final static String CL_TASK_LOCATION_NUM_TRIGGERED = "num_times_triggered";
  private final static String CL_TASK_LOCATION_REPEAT_IS_ON = "location_repeat_is_on";
  private final static String CL_TASK_LOCATION_REPEAT_TIMES = "location_repeat_times";

  private final static String CL_TASK_CONTACT_ID = "contact_id";
  private final static String CL_TASK_CONTACT_PB_ID = "contact_pb_id";
  private final static String CL_TASK_CONTACT_PB_LOOKUP_KEY = "contact_pb_lookup_key";

  /**
   * Package-visible; it is the categories primary key and also the column in the tasks table that
   * holds a task's category id.
   */
  final static String CL_TASK_CATEGORY_ID = "task_categeory_id";
  private final static String CL_TASK_CATEGORY_NAME = "task_categeory_name";
  private final static String CL_TASK_CATEGORY_BG_COLOR = "task_categeory_bg_color";
  private final static String CL_TASK_CATEGORY_TEXT_COLOR = "task_categeory_text_color";
  private final static String CL_TASK_CATEGORY_IS_DEFAULT = "task_categeory_is_default";
  
  private final static String CL_QL_LOCATION_ID = "location_id";
  private final static String CL_QL_TIME_OFFSET_ID = "time_offset_id";
  private final static String CL_QL_TIME_OFFSET_NAME = "time_offset_name";
  private final static String CL_QL_TIME_OFFSET_UNIT = "time_offset_unit";
  private final static String CL_QL_TIME_OFFSET_UNITS_NUM = "time_offset_num_units";
  private final static String CL_QL_TIME_OFFSET_TIME_OVERRIDE = "time_offset_time_override";
  private final static String CL_QL_TIME_OFFSET_IS_DEFAULT = "time_offset_is_default";

  private final static String CL_NOTIFICATION_ID = "notification_id";
  private final static String CL_NOTIFICATION_TYPE = "notification_type";

  private final static String CL_ALARM_ID = "alarm_id";
  private final static String CL_ALARM_TIME = "alarm_time";
  private final static String CL_ALARM_EXTRA = "alarm_extra_value";
  private final static String CL_ALARM_TYPE = "alarm_type";

  /**
   * Each row is {column name, SQL type and default}, joined in order by createTable. The defaults
   * match the sentinels the fill methods write for "not set": -1 for numbers and -360 for
   * coordinates, which readLatLng's range test turns into null.
   */
  private final static String[][] taskColumns = {
    {CL_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_TITLE, "TEXT"},
    {CL_TASK_STATUS, "INTEGER"}, 
    {CL_TASK_TEXT_NOTE, "TEXT"}, 
    {CL_TASK_IMAGE_NOTE_PATH, "TEXT"}, 
    {CL_TASK_VIDEO_NOTE_PATH, "TEXT"}, 
    {CL_TASK_SOUND_NOTE_PATH, "TEXT"}, 
    {CL_TASK_FIRST_TRIGGER_TIME, "INTEGER DEFAULT -1"}, 
    {CL_TASK_REPEAT_UNIT, "INTEGER DEFAULT 0"}, 
    {CL_TASK_REPEAT_PERIOD, "INTEGER DEFAULT -1"}, 
    {CL_TASK_NUM_REPETITIONS, "INTEGER DEFAULT -1"}, 
    {CL_TASK_TIME_REMINDER_NAME, "TEXT"}, 
    {CL_TASK_LOCATION_LAT, "REAL DEFAULT -360"}, 
    {CL_TASK_LOCATION_LON, "REAL DEFAULT -360"},
    {CL_TASK_LOCATION_RADIUS, "INTEGER DEFAULT -1"},
    {CL_TASK_LOCATION_NAME, "TEXT"}, 
    {CL_TASK_LOCATION_TRIGGER, "INTEGER DEFAULT 0"}, 
    {CL_TASK_LOCATION_STAY_DURATION, "INTEGER DEFAULT -1"},
    {CL_TASK_LOCATION_IS_DEFAULT, "INTEGER DEFAULT 0"},
    {CL_TASK_LOCATION_NUM_TRIGGERED, "INTEGER DEFAULT 0"},
    {CL_TASK_LOCATION_REPEAT_IS_ON, "INTEGER DEFAULT 0"},
    {CL_TASK_LOCATION_REPEAT_TIMES, "INTEGER"},
    {CL_TASK_CONTACT_PB_ID, "TEXT"},
    {CL_TASK_CONTACT_PB_LOOKUP_KEY, "TEXT"},
    {CL_TASK_CATEGORY_ID, "INTEGER DEFAULT -1"}
  };

  private final static String[][] timeOffsetColumns = {
    {CL_QL_TIME_OFFSET_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_QL_TIME_OFFSET_NAME, "TEXT"}, 
    {CL_QL_TIME_OFFSET_UNIT, "INTEGER DEFAULT -1"}, 
    {CL_QL_TIME_OFFSET_UNITS_NUM, "INTEGER DEFAULT -1"}, 
    {CL_QL_TIME_OFFSET_TIME_OVERRIDE, "INTEGER DEFAULT -1"}, 
    {CL_QL_TIME_OFFSET_IS_DEFAULT, "INTEGER DEFAULT 0"}, 
  };

  /**
   * Same location columns as the task table, plus its own autoincrement key, which readLocation
   * reads only when fromQuickLocation is true.
   */
  private final static String[][] locationColumns = {
    {CL_QL_LOCATION_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_TASK_LOCATION_LAT, "REAL DEFAULT -360"}, 
    {CL_TASK_LOCATION_LON, "REAL DEFAULT -360"},
    {CL_TASK_LOCATION_RADIUS, "INTEGER DEFAULT -1"},
    {CL_TASK_LOCATION_NAME, "TEXT"}, 
    {CL_TASK_LOCATION_TRIGGER, "INTEGER DEFAULT 0"}, 
    {CL_TASK_LOCATION_STAY_DURATION, "INTEGER DEFAULT -1"},
    {CL_TASK_LOCATION_IS_DEFAULT, "INTEGER DEFAULT 0"},
    {CL_TASK_LOCATION_NUM_TRIGGERED, "INTEGER DEFAULT 0"},
    {CL_TASK_LOCATION_REPEAT_IS_ON, "INTEGER DEFAULT 0"},
    {CL_TASK_LOCATION_REPEAT_TIMES, "INTEGER"}
  };
  
  /**
   * Quick contacts get their own row key; task rows store only the phone book id and lookup key.
   */
  private final static String[][] contactColumns = {
    {CL_TASK_CONTACT_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_TASK_CONTACT_PB_ID, "TEXT"}, 
    {CL_TASK_CONTACT_PB_LOOKUP_KEY, "TEXT"}, 
  };
  
  private final static String[][] categoryColumns = {
    {CL_TASK_CATEGORY_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_TASK_CATEGORY_NAME, "TEXT"}, 
    {CL_TASK_CATEGORY_BG_COLOR, "INTEGER DEFAULT 0"}, 
    {CL_TASK_CATEGORY_TEXT_COLOR, "INTEGER DEFAULT 0"}, 
    {CL_TASK_CATEGORY_IS_DEFAULT, "INTEGER DEFAULT 0"} 
  };
  
  /**
   * Each row gets a fresh autoincrement id, returned by insertNotificationId; CL_ID holds the
   * owning task's id.
   */
  private final static String[][] notificationColumns = {
    {CL_NOTIFICATION_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_ID, "INTEGER DEFAULT 0"}, 
    {CL_NOTIFICATION_TYPE, "INTEGER DEFAULT 0"}
  };
  
  /**
   * Time and extra columns were added in version 54; onUpgrade adds them with ALTER TABLE for
   * files at version 53.
   */
  private final static String[][] alarmColumns = {
    {CL_ALARM_ID, "INTEGER PRIMARY KEY AUTOINCREMENT"}, 
    {CL_ID, "INTEGER DEFAULT -1"}, 
    {CL_ALARM_TYPE, "INTEGER DEFAULT -1"},
    {CL_ALARM_TIME, "INTEGER DEFAULT -1"},
    {CL_ALARM_EXTRA, "INTEGER DEFAULT -1"}
  };
  
  /**
   * Lazily set by getInstance and kept for the life of the process.
   */
  private static AndroMinderDatabase instance = null;
  
  /**
   * Always the application context (see getInstance), used to resolve the database path and passed
   * to ReminderManager.
   */
  final Context context;
  
  /**
   * Synchronized so concurrent first calls cannot build two helpers over one file; wrapping in
   * getApplicationContext keeps the long-lived singleton from holding an Activity. Later calls
   * ignore their context argument.
   */
  public static synchronized AndroMinderDatabase getInstance(Context context) {
    if (instance == null) {
      instance = new AndroMinderDatabase(context.getApplicationContext());
    }
    return instance;

  }

  private AndroMinderDatabase(Context context) {
    // Null selects the default cursor factory.
    super(context, DB_NAME, null, DB_VERSION);
    this.context = context;
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    createTable(db, TABLE_TASKS, taskColumns);
    createTable(db, TABLE_QUICK_LOCATION_REMINDERS, locationColumns);
    createTable(db, TABLE_QUICK_TIME_OFFSETS, timeOffsetColumns);
    createTable(db, TABLE_QUICK_CONTACTS, contactColumns);
    createTable(db, TABLE_TASKS_CATEGERIES, categoryColumns);
    createTable(db, TABLE_NOTIFICATION_IDS, notificationColumns);
    createTable(db, TABLE_ALARM_IDS, alarmColumns);
  }
  
  private static void createTable(SQLiteDatabase db, String tableName, String[][] columns) {
    // Builds one statement from the column array. Example with contactColumns: "CREATE TABLE IF
    // NOT EXISTS table_quick_contacts ( contact_id INTEGER PRIMARY KEY AUTOINCREMENT,
    // contact_pb_id TEXT, contact_pb_lookup_key TEXT)". The array must be non-empty, since the
    // closing parenthesis is appended only with the last column.
    StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " ( ");
    for (int i = 0; i < columns.length; i++) {
      if (i+1 < columns.length) {
        sb.append(columns[i][0]).append(" ").append(columns[i][1]).append(", ");
      } else {
        sb.append(columns[i][0]).append(" ").append(columns[i][1]).append(")");
      }
    }

    db.execSQL(sb.toString());
  }

  /**
   * Deletes every row; the name is concatenated into SQL, so pass only the table constants. With
   * AUTOINCREMENT, SQLite keeps the highest id used, so rows inserted afterwards still get new
   * ids.
   */
  final void clearTable(String tableName) {
    SQLiteDatabase db = this.getWritableDatabase();
    db.execSQL("DELETE FROM " + tableName);
  }
  
  /**
   * Seeds two example tasks and all default presets. Nothing checks for existing rows, so each
   * call adds another full set; each insertTask also runs updateLazinessAlarmAndWidgets, so
   * seeding runs it twice.
   */
  public void insertExamples(Context context) {
    Task2 task1 = new Task2(context.getString(R.string.example_task1_title)); 
    Task2 task2 = new Task2(context.getString(R.string.example_task2_title));
    // The second example starts at the maximum progress value from resources, written to the
    // status column by fillTaskValues.
    task2.progress = context.getResources().getInteger(R.integer.max_progress);
    
    insertTask(task1);
    insertTask(task2);
    insertDefaultLocations(context);
    insertDefaultTimeOffsets(context);
    insertDefaultCategories(context);
  }
  
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    if (oldVersion <= 52 && newVersion > 52) {
      createTable(db, TABLE_NOTIFICATION_IDS, notificationColumns);
      createTable(db, TABLE_ALARM_IDS, alarmColumns);
    } else if (oldVersion <= 53 && newVersion > 53) {
      db.execSQL("ALTER TABLE " + TABLE_ALARM_IDS + " ADD COLUMN " + CL_ALARM_TIME + " INTEGER DEFAULT -1");
      db.execSQL("ALTER TABLE " + TABLE_ALARM_IDS + " ADD COLUMN " + CL_ALARM_EXTRA + " INTEGER DEFAULT -1");
    }
    
    // Creates any table still missing after the branch; it does not add new columns to tables that
    // already exist.
    onCreate(db);
  }
  
  /**
   * PREDEFINED LOCATIONS
   */
  public static List<Geofence2> defaultLocations(Context c) {
    // Returns a new list on each call: five entries, three labelled with R.string.home and two
    // with R.string.office, differing only in the second constructor argument.
    List<Geofence2> locations = new LinkedList<Geofence2>();
    
    locations.add(new Geofence2(
      null, 0, true, c.getString(R.string.home)));
    locations.add(new Geofence2(
      null, 1, true, c.getString(R.string.home)));
    locations.add(new Geofence2(
      null, 2, true, c.getString(R.string.home)));
    
    locations.add(new Geofence2(
      null, 0, true, c.getString(R.string.office)));
    locations.add(new Geofence2(
      null, 1, true, c.getString(R.string.office)));
    
    return locations;
  }
  
  private void insertDefaultLocations(Context c) {
    // Each insertLocation call writes the new row id back into the list's object.
    List<Geofence2> locations = defaultLocations(c);
    for (int i = 0; i < locations.size(); i++) { 
      insertLocation(locations.get(i));
    }
  }
  
  private static void fillLocationValues(ContentValues values, Geofence2 location) {
    // A null geofence, or one with no LatLng, writes the same sentinels as the column defaults, so
    // updating a task that lost its geofence overwrites the old values instead of leaving them.
    // The repeatable field goes into the location_is_default column, which readLocation reads back
    // as "== 1" and resetDefaults deletes by.
    if (location != null) {
      if (location.location!=null) {
        values.put(CL_TASK_LOCATION_LAT, location.location.latitude);
        values.put(CL_TASK_LOCATION_LON, location.location.longitude);  
      } else {
        values.put(CL_TASK_LOCATION_LAT, -360);
        values.put(CL_TASK_LOCATION_LON, -360);
      }
      
      values.put(CL_TASK_LOCATION_RADIUS, location.radius);
      
      values.put(CL_TASK_LOCATION_NAME, location.label);
      values.put(CL_TASK_LOCATION_TRIGGER, location.trigger);
      values.put(CL_TASK_LOCATION_STAY_DURATION, location.stayDuration);

      values.put(CL_TASK_LOCATION_IS_DEFAULT, location.repeatable);
      values.put(CL_TASK_LOCATION_NUM_TRIGGERED, location.completed);

      values.put(CL_TASK_LOCATION_REPEAT_IS_ON, location.hasLimit);
      values.put(CL_TASK_LOCATION_REPEAT_TIMES, location.limit);
    } else {
      values.put(CL_TASK_LOCATION_LAT, -360);
      values.put(CL_TASK_LOCATION_LON, -360);
      
      values.put(CL_TASK_LOCATION_RADIUS, -1);
      
      // The cast picks the put(String, String) overload; a bare null matches several overloads and
      // does not compile.
      values.put(CL_TASK_LOCATION_NAME, (String)null);
      values.put(CL_TASK_LOCATION_TRIGGER, 0);
      values.put(CL_TASK_LOCATION_STAY_DURATION, -1);

      values.put(CL_TASK_LOCATION_IS_DEFAULT, 0);
      values.put(CL_TASK_LOCATION_NUM_TRIGGERED, 0);

      values.put(CL_TASK_LOCATION_REPEAT_IS_ON, 0);
      values.put(CL_TASK_LOCATION_REPEAT_TIMES, -1);
    }
  }
  
  public void insertLocation(Geofence2 location) {
    // Stores the new row id in location.id; SQLiteDatabase.insert returns -1 on failure, which
    // updateLocation then treats as "not saved".
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    fillLocationValues(values, location);
    location.id = (int) db.insert(TABLE_QUICK_LOCATION_REMINDERS, null, values);
  }
  
  public void updateLocation(Geofence2 location) {
    // An id of -1 is skipped with no write; an id with no matching row updates nothing.
    if (location.id != -1) {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      fillLocationValues(values, location);
  
      db.update(TABLE_QUICK_LOCATION_REMINDERS, values, CL_QL_LOCATION_ID+"=" + location.id, null);
    }
  }
  
  
  private static LatLng readLatLng(Cursor cursor) {
    // Valid ranges are inclusive, -90..90 and -180..180. Example: the -360 sentinel fails the test
    // and gives null; 32.1 and 34.8 give a LatLng.
    double lat = cursor.getDouble(cursor.getColumnIndex(CL_TASK_LOCATION_LAT));
    double lon = cursor.getDouble(cursor.getColumnIndex(CL_TASK_LOCATION_LON));
    
    return (-90 <= lat && lat <= 90 && -180 <= lon && lon <= 180)?(new LatLng(lat, lon)):(null);
  }
  
  private static Geofence2 readLocation(Cursor cursor, boolean fromQuickLocation) {
    Geofence2 location = null;
    // A radius of zero or less, including the -1 default, means "no geofence" and yields null.
    // getLocations adds the result directly, so its list can hold null entries. Only quick
    // location rows have location_id; cursor.getColumnIndex returns -1 for a missing column, so
    // task rows must pass fromQuickLocation false.
    if (cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_RADIUS)) > 0) {
      if (fromQuickLocation) {
        location =  new Geofence2(
          cursor.getInt(cursor.getColumnIndex(CL_QL_LOCATION_ID)), 
          readLatLng(cursor),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_RADIUS)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_TRIGGER)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_STAY_DURATION)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_IS_DEFAULT)) == 1,
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_NUM_TRIGGERED)),
          (cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_REPEAT_IS_ON)) == 1),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_REPEAT_TIMES)),
          cursor.getString(cursor.getColumnIndex(CL_TASK_LOCATION_NAME)));
      } else {
        location =  new Geofence2(
          readLatLng(cursor),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_RADIUS)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_TRIGGER)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_STAY_DURATION)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_IS_DEFAULT)) == 1,
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_NUM_TRIGGERED)),
          (cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_REPEAT_IS_ON)) == 1),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_LOCATION_REPEAT_TIMES)),
          cursor.getString(cursor.getColumnIndex(CL_TASK_LOCATION_NAME)));
      }
    }
    return location;
  }

  public List<Geofence2> getLocations() {
    List<Geofence2> locations = new LinkedList<Geofence2>();
    
    // No ORDER BY, so the list follows whatever order SQLite returns.
    String selectQuery = "SELECT  * FROM " + TABLE_QUICK_LOCATION_REMINDERS;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    // moveToFirst is false for an empty table, which leaves the list empty.
    if (cursor != null && cursor.moveToFirst()) {
        do {
          locations.add(readLocation(cursor, true));
        } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    return locations;
  }

  public void deleteLocationsExcept(List<Geofence2> excluded) {
    // Builds a keep-list clause from the ids. Example: ids 3 and 7 give "location_id NOT IN
    // (3,7);". An id of -1 from an unsaved object matches no row. An empty list deletes every row
    // through clearTable.
    if (excluded.size() > 0) {
      SQLiteDatabase db = this.getWritableDatabase();
      String excludeClause = " NOT IN (";
      for (int i = 0; i < excluded.size(); i++) {
        if (i != excluded.size() - 1) {  
          excludeClause = excludeClause + excluded.get(i).id + ",";
        } else {
          excludeClause = excludeClause + excluded.get(i).id + ");";          
        }
      }
      db.delete(TABLE_QUICK_LOCATION_REMINDERS, CL_QL_LOCATION_ID + excludeClause, null);
    } else {
      clearTable(TABLE_QUICK_LOCATION_REMINDERS);
    }
  }
  
  /**
   * TIME REMINDERS
   */
  
  private static Recurrence readRepeatSettings(Cursor cursor) {
    // A negative first trigger time, including the -1 default, means no time reminder and returns
    // null. Otherwise the stored epoch milliseconds become the start Date.
    if (cursor.getLong(cursor.getColumnIndex(CL_TASK_FIRST_TRIGGER_TIME)) >= 0) {
      return new Recurrence(
        new Date(cursor.getLong(cursor.getColumnIndex(CL_TASK_FIRST_TRIGGER_TIME))), 
        cursor.getInt(cursor.getColumnIndex(CL_TASK_REPEAT_UNIT)), 
        cursor.getInt(cursor.getColumnIndex(CL_TASK_REPEAT_PERIOD)),
        cursor.getInt(cursor.getColumnIndex(CL_TASK_NUM_REPETITIONS)));
    }
    return null;
  }
  
  /**
   * TIME OFFSETS
   */
  public static List<RelativeTime> defaultTimeOffsets(Context c) {
    // Returns a new list on each call; debuggable builds get one extra entry at the front. Two
    // entries pass a value from RelativeTime.toMinutes as the last argument; the rest pass -1.
    List<RelativeTime> offsets = new LinkedList<RelativeTime>();

    if (AppUtils.isDebuggable(c.getApplicationInfo())) { 
      offsets.add(new RelativeTime(13, 5, -1));
    }
    offsets.add(new RelativeTime(12, 30, -1));
    offsets.add(new RelativeTime(11, 1, -1));
    offsets.add(new RelativeTime(6, 0, RelativeTime.toMinutes(16, 0)));
    offsets.add(new RelativeTime(6, 1, RelativeTime.toMinutes(9, 0)));
    offsets.add(new RelativeTime(3, 1, -1));
    offsets.add(new RelativeTime(2, 1, -1));

    return offsets;
  }
  
  private void insertDefaultTimeOffsets(Context c) {
    // Each insertTimeOffset call writes the new row id into the list's object.
    List<RelativeTime> offsets = defaultTimeOffsets(c);
    for (int i = 0; i < offsets.size(); i++) { 
      insertTimeOffset(offsets.get(i));
    }
  }
  
  static void fillTimeOffsetValues(ContentValues values, RelativeTime offset) {
    // The name column is always written as null. timeSet goes into the time_offset_is_default
    // column, which getTimeOffsets reads back as non-zero and resetDefaults deletes when it is 1.
    // A null offset writes the column defaults.
    if (offset != null) {
      values.put(CL_QL_TIME_OFFSET_NAME, (String)null);
      values.put(CL_QL_TIME_OFFSET_UNIT, offset.unit);
      values.put(CL_QL_TIME_OFFSET_UNITS_NUM, offset.amount);
      values.put(CL_QL_TIME_OFFSET_TIME_OVERRIDE, offset.minuteOfDay);
      
      values.put(CL_QL_TIME_OFFSET_IS_DEFAULT, offset.timeSet);
    } else {
      values.put(CL_QL_TIME_OFFSET_NAME, (String)null);
      values.put(CL_QL_TIME_OFFSET_UNIT, -1);
      values.put(CL_QL_TIME_OFFSET_UNITS_NUM, -1);
      values.put(CL_QL_TIME_OFFSET_TIME_OVERRIDE, -1);
      
      values.put(CL_QL_TIME_OFFSET_IS_DEFAULT, 0);
    }
  }
  
  public void insertTimeOffset(RelativeTime offset) {
    // Stores the new row id, or -1 on failure, in offset.id; that id is what
    // deleteTimeOffsetsExcept keeps.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    fillTimeOffsetValues(values, offset);
    offset.id = (int) db.insert(TABLE_QUICK_TIME_OFFSETS, null, values);
  }
  
  public List<RelativeTime> getTimeOffsets() {
    LinkedList<RelativeTime> offsets = new LinkedList<RelativeTime>();
    
    String selectQuery = "SELECT  * FROM " + TABLE_QUICK_TIME_OFFSETS;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        // The last argument reads any non-zero flag as true, unlike locations and categories,
        // which require exactly 1.
        RelativeTime offset = new RelativeTime(
          cursor.getInt(cursor.getColumnIndex(CL_QL_TIME_OFFSET_ID)), 
          cursor.getInt(cursor.getColumnIndex(CL_QL_TIME_OFFSET_UNIT)), 
          cursor.getInt(cursor.getColumnIndex(CL_QL_TIME_OFFSET_UNITS_NUM)),
          cursor.getInt(cursor.getColumnIndex(CL_QL_TIME_OFFSET_TIME_OVERRIDE)), 
          cursor.getInt(cursor.getColumnIndex(CL_QL_TIME_OFFSET_IS_DEFAULT)) != 0);
        // Rows are not appended in table order: each is placed by
        // ReminderManager.insertSortedByTime, so the returned order comes from that method.
        ReminderManager.insertSortedByTime(offsets, offset);
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    return offsets;
  }
  
  /**
   * Same keep-list deletion as for locations, keyed by id, which insertTimeOffset sets to the
   * row id. An empty list clears the table.
   */
  public void deleteTimeOffsetsExcept(List<RelativeTime> excluded) {
    if (excluded.size() > 0) {
      SQLiteDatabase db = this.getWritableDatabase();
      // Example: ids 2, 5 and 9 give "time_offset_id NOT IN (2,5,9);".
      String excludeClause = " NOT IN (";
      for (int i = 0; i < excluded.size(); i++) {
        if (i != excluded.size() - 1) {  
          excludeClause = excludeClause + excluded.get(i).id + ",";
        } else {
          excludeClause = excludeClause + excluded.get(i).id + ");";          
        }
      }
      db.delete(TABLE_QUICK_TIME_OFFSETS, CL_QL_TIME_OFFSET_ID + excludeClause, null);
    } else {
      clearTable(TABLE_QUICK_TIME_OFFSETS);
    }
  }
  
  /**
   * CONTACTS
   */
  static void fillContactValues(ContentValues values, ContactRef contact) {
    // Package-visible and used by fillTaskValues. A null contact writes nulls, and readContact
    // takes a null phone book id to mean "no contact".
    if (contact != null) {
      values.put(CL_TASK_CONTACT_PB_ID, contact.contactId);
      values.put(CL_TASK_CONTACT_PB_LOOKUP_KEY, contact.lookupKey);
    } else {
      values.put(CL_TASK_CONTACT_PB_ID, (String)null);
      values.put(CL_TASK_CONTACT_PB_LOOKUP_KEY, (String)null);
    }
  }
  
  private static ContactRef readContact(Cursor cursor, boolean fromPhoneBook) {
    // A null phone book id returns null, so getContacts can hold null entries. Only quick contact
    // rows have contact_id, so task rows must pass false; reading a column index of -1 fails.
    if (cursor.getString(cursor.getColumnIndex(CL_TASK_CONTACT_PB_ID)) != null) {
      // Read saved contact
      if (fromPhoneBook) {
        return new ContactRef(
          cursor.getInt(cursor.getColumnIndex(CL_TASK_CONTACT_ID)),
          cursor.getString(cursor.getColumnIndex(CL_TASK_CONTACT_PB_ID)),
          cursor.getString(cursor.getColumnIndex(CL_TASK_CONTACT_PB_LOOKUP_KEY)));
      } 
      // Read contact from task
      else {
        return new ContactRef(
          cursor.getString(cursor.getColumnIndex(CL_TASK_CONTACT_PB_ID)),
          cursor.getString(cursor.getColumnIndex(CL_TASK_CONTACT_PB_LOOKUP_KEY)));
      }
    }
    
    return null;
  }
  
  public List<ContactRef> getContacts() {
    List<ContactRef> contacts = new LinkedList<ContactRef>();
    
    // Reads every quick contact with its row key, which deleteContactsExcept matches against.
    String selectQuery = "SELECT  * FROM " + TABLE_QUICK_CONTACTS;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        contacts.add(readContact(cursor, true));
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    return contacts;
  }
  
  public void deleteContactsExcept(List<ContactRef> excluded) {
    // Same keep-list deletion as for locations, but keyed by each contact's rowId against
    // contact_id. An empty list clears the table.
    if (excluded.size() > 0) {
      SQLiteDatabase db = this.getWritableDatabase();
      String excludeClause = " NOT IN (";
      for (int i = 0; i < excluded.size(); i++) {
        if (i != excluded.size() - 1) {  
          excludeClause = excludeClause + excluded.get(i).rowId + ",";
        } else {
          excludeClause = excludeClause + excluded.get(i).rowId + ");";          
        }
      }
      db.delete(TABLE_QUICK_CONTACTS, CL_TASK_CONTACT_ID + excludeClause, null);
    } else {
      clearTable(TABLE_QUICK_CONTACTS);
    }
  }
  
  /**
   * TASKS
   */
  
  private static void fillTaskValues(ContentValues values, Task2 task) {
    // Writes every task column except id, so the same values serve both insert and full-row
    // update; progress is stored in the status column.
    values.put(CL_TITLE, task.title);
    values.put(CL_TASK_STATUS, task.progress);

    values.put(CL_TASK_TEXT_NOTE, task.textNote);
    values.put(CL_TASK_IMAGE_NOTE_PATH, task.imageNotePath);
    values.put(CL_TASK_VIDEO_NOTE_PATH, task.videoNotePath);
    values.put(CL_TASK_SOUND_NOTE_PATH, task.audioNotePath);
    
    // With no reminder, the column defaults are written so readRepeatSettings returns null on
    // read. The start time is stored as epoch milliseconds.
    if (task.reminder != null) {
      values.put(CL_TASK_FIRST_TRIGGER_TIME, task.reminder.start.getTime());
      values.put(CL_TASK_REPEAT_UNIT, task.reminder.unit);
      values.put(CL_TASK_REPEAT_PERIOD, task.reminder.interval);
      values.put(CL_TASK_NUM_REPETITIONS, task.reminder.count);
      values.put(CL_TASK_TIME_REMINDER_NAME, (String)null);
    } else {
      values.put(CL_TASK_FIRST_TRIGGER_TIME, -1);
      values.put(CL_TASK_REPEAT_UNIT, 0);
      values.put(CL_TASK_REPEAT_PERIOD, -1);
      values.put(CL_TASK_NUM_REPETITIONS, -1);
      values.put(CL_TASK_TIME_REMINDER_NAME, (String)null);
    }
    
    // Geofence and contact live in the task row itself; the null branches of these helpers clear
    // them.
    fillLocationValues(values, task.geofence);
    fillContactValues(values, task.contact);
    // The category id is stored as given; -1 is the column default for "none".
    values.put(CL_TASK_CATEGORY_ID, task.category);
  }

  
  public void insertTask(Task2 task) {
    // The new row id, or -1 on failure, is stored in task.id before ReminderManager is called, so
    // that call runs only after the row is written.
    SQLiteDatabase db = this.getWritableDatabase();

    ContentValues values = new ContentValues();
    fillTaskValues(values, task);

    task.id = (int) db.insert(TABLE_TASKS, null, values);
    updateLazinessAlarmAndWidgets();
  }
  
  public void updateTask(Task2 task) {
    // A task with id -1 is skipped entirely, including the alarm and widget refresh.
    if (task.id != -1) {
      SQLiteDatabase db = this.getWritableDatabase();
      ContentValues values = new ContentValues();
      fillTaskValues(values, task);
  
      db.update(TABLE_TASKS, values, "id=" + task.id, null);
      updateLazinessAlarmAndWidgets();
    }
  }
  
  public Task2 getTaskById(int id) {
    // Returns null when no row has this id; as id is the primary key, at most one row matches.
    SQLiteDatabase db = this.getReadableDatabase();
    String query = "SELECT * from " + TABLE_TASKS + " WHERE " + CL_ID + "=" + id;

    Task2 task = null;
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null) {
      cursor.moveToFirst();
      if (cursor.getCount() > 0) {
        task = readTask(cursor);
      }
      cursor.close();
    }

    return task;
  }
  
  // Escapes quotes and blanks out characters that could alter the query
  private static String escapeSearchText(String searchText) {
    // Example: "Tom's-list;" becomes "Tom''s list ". The LIKE wildcards % and _ are left as they
    // are, so they still match any text.
    return searchText.replaceAll("'", "''").replaceAll("-", " ").replaceAll(";", " ").replaceAll("=", " ");
  }
  
  public List<Task2> searchTasks(List<Integer> categoryIds, String textSearch) {
    // Null or empty categoryIds means no category filter; null or empty text means no title
    // filter. Example: categories [1,4] and "milk" give SELECT * FROM table_tasks WHERE
    // (task_categeory_id IN (1,4) AND title LIKE '%milk%'). In format strings "%%" yields a
    // literal percent sign. SQLite's LIKE ignores case for ASCII letters by default.
    List<Task2> tasks = new LinkedList<Task2>();
    
    String query;
    if (categoryIds != null && categoryIds.size() != 0) {
      String categoryInClause = "IN (";
      for (int i = 0; i < categoryIds.size(); i++) {
        if (i != categoryIds.size() - 1) {  
          categoryInClause = categoryInClause + String.valueOf(categoryIds.get(i)) + ",";
        } else {
          categoryInClause = categoryInClause + String.valueOf(categoryIds.get(i)) + ")";          
        }
      }
  
      if (textSearch != null && !textSearch.isEmpty()) {
        query = String.format(Locale.US,
          "SELECT * FROM %s WHERE (%s %s AND %s LIKE '%%%s%%')",
          TABLE_TASKS, 
          CL_TASK_CATEGORY_ID, categoryInClause, 
          CL_TITLE, escapeSearchText(textSearch));
      } else {
        query = String.format(Locale.US, 
          "SELECT * FROM %s WHERE %s %s",
          TABLE_TASKS, 
          CL_TASK_CATEGORY_ID, categoryInClause);
      }
    } else {
      if (textSearch != null && !textSearch.isEmpty()) {
        query = String.format(Locale.US,
          "SELECT * FROM %s WHERE %s LIKE '%%%s%%'", 
          TABLE_TASKS, CL_TITLE, escapeSearchText(textSearch));
      } else {
        query = String.format(Locale.US, "SELECT * FROM %s", TABLE_TASKS);
      }
    }
    
    // No ORDER BY, so results come in SQLite's order.
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        tasks.add(readTask(cursor));
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    return tasks;
  }
  
  private static Task2 readTask(Cursor cursor) {
    // Columns are found by name, so table column order does not matter. The nested readers return
    // null for an unset reminder, geofence or contact; the category stays a plain id, -1 when
    // unset.
    return new Task2(
        cursor.getInt(cursor.getColumnIndex(CL_ID)),
        cursor.getString(cursor.getColumnIndex(CL_TITLE)), 
        cursor.getInt(cursor.getColumnIndex(CL_TASK_STATUS)), 
        
        cursor.getString(cursor.getColumnIndex(CL_TASK_TEXT_NOTE)), 
        cursor.getString(cursor.getColumnIndex(CL_TASK_IMAGE_NOTE_PATH)),
        cursor.getString(cursor.getColumnIndex(CL_TASK_VIDEO_NOTE_PATH)),
        cursor.getString(cursor.getColumnIndex(CL_TASK_SOUND_NOTE_PATH)),
        
        readRepeatSettings(cursor),
        readLocation(cursor, false),
        readContact(cursor, false),
        cursor.getInt(cursor.getColumnIndex(CL_TASK_CATEGORY_ID)));
  }
  
  /**
   * CATEGORIES
   */
  static void fillCategoryValues(ContentValues values, Category category) {
    // The selected field goes into the task_categeory_is_default column, read back as "== 1" and
    // used by resetDefaults to pick rows to delete. A null category writes the column defaults.
    if (category != null) {
      values.put(CL_TASK_CATEGORY_NAME, category.name);
      values.put(CL_TASK_CATEGORY_BG_COLOR, category.backgroundColor);
      values.put(CL_TASK_CATEGORY_TEXT_COLOR, category.textColor);
      values.put(CL_TASK_CATEGORY_IS_DEFAULT, category.selected);
    } else {
      values.put(CL_TASK_CATEGORY_NAME, (String)null);
      values.put(CL_TASK_CATEGORY_BG_COLOR, 0);
      values.put(CL_TASK_CATEGORY_TEXT_COLOR, 0);
      values.put(CL_TASK_CATEGORY_IS_DEFAULT, 0);
    }
  }
  
  public void insertCategory(Category category) {
    // Stores the new row id, or -1 on failure, in category.id.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    fillCategoryValues(values, category);
    category.id = (int) db.insert(TABLE_TASKS_CATEGERIES, null, values);
  }
  
  private static Category readCategory(Cursor cursor) {
    // A row with a null name returns null, so getCategories can hold null entries and
    // getCategoryById can return null for an existing row.
    if (cursor.getString(cursor.getColumnIndex(CL_TASK_CATEGORY_NAME)) != null) {
      return new Category(
          cursor.getInt(cursor.getColumnIndex(CL_TASK_CATEGORY_ID)),
          cursor.getString(cursor.getColumnIndex(CL_TASK_CATEGORY_NAME)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_CATEGORY_BG_COLOR)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_CATEGORY_TEXT_COLOR)),
          cursor.getInt(cursor.getColumnIndex(CL_TASK_CATEGORY_IS_DEFAULT)) == 1);
    }
    
    return null;
  }
  
  public Category getCategoryById(int id) {
    // Returns null when no row has this id or its name is null.
    SQLiteDatabase db = this.getReadableDatabase();
    String query = "SELECT * from " + TABLE_TASKS_CATEGERIES + " WHERE " + CL_TASK_CATEGORY_ID + "=" + id;

    Category category = null;
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null) {
      cursor.moveToFirst();
      if (cursor.getCount() > 0) {
        category = readCategory(cursor);
      }
      cursor.close();
    }

    return category;
  }

  public List<Category> getCategories() {
    List<Category> categories = new LinkedList<Category>();
    
    // Reads every category, in SQLite's order.
    String selectQuery = "SELECT  * FROM " + TABLE_TASKS_CATEGERIES;

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(selectQuery, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        categories.add(readCategory(cursor));
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    return categories;
  }
  
  public void deleteCategory(int id) {
    // Uses a bound argument. Only the category row is removed: task rows keep their
    // task_categeory_id value.
    getWritableDatabase().delete(
            TABLE_TASKS_CATEGERIES, CL_TASK_CATEGORY_ID + " = ?",
            new String[] { String.valueOf(id) });
  }
  
  public void deleteCategoriesExcept(List<Category> excluded) {
    // Same keep-list deletion as for locations, keyed by category id. An empty list clears the
    // table.
    if (excluded.size() > 0) {
      SQLiteDatabase db = this.getWritableDatabase();
      String excludeClause = " NOT IN (";
      for (int i = 0; i < excluded.size(); i++) {
        if (i != excluded.size() - 1) {  
          excludeClause = excludeClause + excluded.get(i).id + ",";
        } else {
          excludeClause = excludeClause + excluded.get(i).id + ");";          
        }
      }
      db.delete(TABLE_TASKS_CATEGERIES, CL_TASK_CATEGORY_ID + excludeClause, null);
    } else {
      clearTable(TABLE_TASKS_CATEGERIES);
    }
  }
  /**
   * PREDEFINED CATEGORIES
   */
  private void insertDefaultCategories(Context c) {
    // Each insertCategory call writes the new row id into the list's object.
    List<Category> categories = defaultCategories(c);
    for (int i = 0; i < categories.size(); i++) { 
      insertCategory(categories.get(i));
    }
  }
  
  public static List<Category> defaultCategories(Context c) {
    // Returns a new list on each call: four categories, each with a name string, a background
    // color and a text color resolved from resources through AppUtils.getColorCompat.
    List<Category> categories = new LinkedList<Category>();
    categories.add(new Category(
      c.getResources().getString(R.string.work),
      AppUtils.getColorCompat(c, R.color.Navy),
      AppUtils.getColorCompat(c, R.color.White)));
    categories.add(new Category(
      c.getResources().getString(R.string.personal),
      AppUtils.getColorCompat(c, R.color.LimeGreen),
      AppUtils.getColorCompat(c, R.color.White)));
    categories.add(new Category(
      c.getResources().getString(R.string.urgent),
      AppUtils.getColorCompat(c, R.color.Red),
      AppUtils.getColorCompat(c, R.color.White)));
    categories.add(new Category(
        c.getResources().getString(R.string.groceries),
        AppUtils.getColorCompat(c, R.color.Gold),
        AppUtils.getColorCompat(c, R.color.Black)));
    return categories;
  }
  
  
  /**
   * NOTIFICATION IDs
   */
  public int insertNotificationId(int taskId, int type) {
    // Returns the new autoincrement notification id, or -1 if the insert fails. AUTOINCREMENT does
    // not reuse ids of deleted rows, so each successful call returns an id never returned before.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(CL_ID, taskId);
    values.put(CL_NOTIFICATION_TYPE, type);
    return (int) db.insert(TABLE_NOTIFICATION_IDS, null, values);
  }
  
  public List<Integer> getNotificationIds(int taskId) {
    List<Integer> ids = new LinkedList<Integer>();
    
    // Locale.US keeps %d as ASCII digits; some default locales format digits in other scripts,
    // which SQLite would not read as a number.
    String query = String.format(Locale.US, 
            "SELECT * FROM %s WHERE %s = %d", 
            TABLE_NOTIFICATION_IDS, CL_ID, taskId);

    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        ids.add(cursor.getInt(cursor.getColumnIndex(CL_NOTIFICATION_ID)));
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();

    return ids;
  }
  
  public void deleteNotificationId(int notificationId) {
    // Removes a single record by its own notification id, not by task.
    getWritableDatabase().delete(
            TABLE_NOTIFICATION_IDS, CL_NOTIFICATION_ID + " = ?",
            new String[] { String.valueOf(notificationId) });
  }
  
  /**
   * Alarm IDs
   */
  public int insertAlarmId(int taskId, int alarmType, long time, int extraValue) {
    // Returns the new alarm row id, or -1 on failure; time is stored as a long in alarm_time.
    SQLiteDatabase db = this.getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put(CL_ID, taskId);
    values.put(CL_ALARM_TYPE, alarmType);
    values.put(CL_ALARM_TIME, time);
    values.put(CL_ALARM_EXTRA, extraValue);
    return (int) db.insert(TABLE_ALARM_IDS, null, values);
  }
  
  
  private static Stamp readAlarm(Cursor cursor) {
    // Arguments are passed as alarm id, type, task id, time and extra, which is not the table's
    // column order. Rows added to a version 53 table before its upgrade read -1 for time and
    // extra.
    return new Stamp(
      cursor.getInt(cursor.getColumnIndex(CL_ALARM_ID)), 
      cursor.getInt(cursor.getColumnIndex(CL_ALARM_TYPE)),
      cursor.getInt(cursor.getColumnIndex(CL_ID)),
      cursor.getLong(cursor.getColumnIndex(CL_ALARM_TIME)),
      cursor.getInt(cursor.getColumnIndex(CL_ALARM_EXTRA)));
  }
  
  /**
   * Returns every alarm record of one type across all tasks, as a new list that is empty if none
   * match.
   */
  public List<Stamp> getAlarmsByType(int alarmType) {
    List<Stamp> alarms = new LinkedList<Stamp>();
    
    String query = String.format(Locale.US, 
      "SELECT * FROM %s WHERE %s = %d", 
      TABLE_ALARM_IDS, CL_ALARM_TYPE, alarmType);
  
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        alarms.add(readAlarm(cursor));
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();
  
    return alarms;
  }
  
  /**
   * Same read as getAlarmsByType, narrowed to one task; an empty list means no match.
   */
  public List<Stamp> getAlarmsByTaskAndType(int taskId, int alarmType) {
    List<Stamp> alarms = new LinkedList<Stamp>();
    
    String query = String.format(Locale.US, 
      "SELECT * FROM %s WHERE (%s = %d AND %s = %d)", 
      TABLE_ALARM_IDS, CL_ID, taskId, CL_ALARM_TYPE, alarmType);
  
    SQLiteDatabase db = this.getWritableDatabase();
    Cursor cursor = db.rawQuery(query, null);
    if (cursor != null && cursor.moveToFirst()) {
      do {
        alarms.add(readAlarm(cursor));
      } while (cursor.moveToNext());
    }
    if (cursor != null) cursor.close();
  
    return alarms;
  }
  
  public void deleteAlarm(int alarmId) {
    // Removes one alarm record by its own id.
    getWritableDatabase().delete(
            TABLE_ALARM_IDS, CL_ALARM_ID + " = ?",
            new String[] { String.valueOf(alarmId) });
  }
  
  public void deleteAlarmsByType(int alarmType) {
    // Removes all records of this type, across every task.
    getWritableDatabase().delete(
            TABLE_ALARM_IDS, CL_ALARM_TYPE + " = ?",
            new String[] { String.valueOf(alarmType) });
  }

  public void deleteAlarmsByTaskAndType(int taskId, int alarmType) {
    // Removes only the records that match both the task id and the type.
    getWritableDatabase().delete(
            TABLE_ALARM_IDS, CL_ID + " = ? AND " + CL_ALARM_TYPE + " = ?",
            new String[] { String.valueOf(taskId), String.valueOf(alarmType) });
  }
  
  
  /**
   * Package-visible; runs after each task insert and each update with a valid id, passing this
   * helper so ReminderManager can use the same database.
   */
  final void updateLazinessAlarmAndWidgets() {
    ReminderManager.scheduleLazinessAlarm(context, this);
    ReminderManager.refreshWidgetList(context);
  }

  /**
   * Closes this helper first so no open connection holds the database file during the byte copy.
   * Returns false when fromFile does not exist or an IOException occurs. After a successful copy,
   * getWritableDatabase reopens the database and the connection is closed again.
   */
  final boolean copyDatabase(File fromFile, File toFile) { 
    close();
    if (fromFile.exists()) {
      try {
        // Closing each channel also closes the stream it came from, so the finally blocks release
        // both files.
        FileInputStream fromStream = new FileInputStream(fromFile);
        FileOutputStream toStream = new FileOutputStream(toFile);

        FileChannel fromChannel = null;
        FileChannel toChannel = null;

        try {
          fromChannel = fromStream.getChannel();
          toChannel = toStream.getChannel();
          fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
          // The nested finally closes toChannel even when closing fromChannel throws.
          try {
            if (fromChannel != null) {
              fromChannel.close();
            }
          } finally {
            if (toChannel != null) {
              toChannel.close();
            }
          }
        }
      } catch (IOException e) {
        // Logged as a non-fatal crash report; the caller sees only the false return.
        Crashlytics.logException(e);
        return false;
      }
        
      this.getWritableDatabase().close();
      return true;
    }
    return false;
  }

  final File getDatabaseFile() {
    // The path Android uses for DB_NAME in this app; the file need not exist yet.
    return context.getDatabasePath(DB_NAME);
  }

  public void resetDefaults(Context c) {
    // For each preset table, rows whose flag column equals 1 are deleted and then a fresh default
    // set is inserted; rows with flag 0 are kept. The flag holds the repeatable field for
    // locations, timeSet for time offsets and selected for categories, so a user-made row with
    // that flag set is deleted too.
    getWritableDatabase().delete(
      TABLE_QUICK_LOCATION_REMINDERS, 
      CL_TASK_LOCATION_IS_DEFAULT + " = ?",
      new String[] { "1" });
    
    // The new default rows get new ids, so objects still holding the deleted ids no longer match
    // any row.
    insertDefaultLocations(c);
    
    getWritableDatabase().delete(
      TABLE_QUICK_TIME_OFFSETS, 
      CL_QL_TIME_OFFSET_IS_DEFAULT + " = ?",
      new String[] { "1" });
    
    insertDefaultTimeOffsets(c);
  
    getWritableDatabase().delete(
      TABLE_TASKS_CATEGERIES, 
      CL_TASK_CATEGORY_IS_DEFAULT + " = ?",
      new String[] { "1" });
    
    insertDefaultCategories(c);
  }
}
