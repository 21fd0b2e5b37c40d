/*
 * Handles geofence trigger intents on IntentService's worker thread. It reads the task id from the
 * intent, loads that task from the database, counts one more completed geofence trigger and saves
 * it, then posts a location reminder notification. It removes the geofence once no repetitions
 * remain, and broadcasts a package-prefixed update action carrying the task id. The
 * GeofencingClient is created in onCreate before any intent is handled, and is handed to
 * ReminderManager for the cancel.
 */
package il.cydetro.androminder;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import il.cydetro.model.Task2;
import il.cydetro.shared.AppUtils;

public class GeofenceIntentService extends IntentService
{
    private GeofencingClient geofencingClient;
    
    public GeofenceIntentService() {
        super("GeofenceIntentService");
    }
    
    public GeofenceIntentService(final String name) {
        super(name);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.geofencingClient = LocationServices.getGeofencingClient(this);
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A geofencing error ends handling before the task or the database is touched.
        if (geofencingEvent.hasError()) {
            return;
        }
        if (intent != null) {
            final int taskId = intent.getIntExtra("TASK_ID", -1);
            // -1 is the default when the intent carries no TASK_ID extra, so such intents are
            // dropped without any work.
            if (-1 != taskId) {
                final AndroMinderDatabase database = AndroMinderDatabase.getInstance(this.getApplicationContext());
                final Task2 task = database.getTaskById(taskId);
                // A task that no longer exists or has no geofence stops the service without a
                // notification or broadcast.
                if (task == null || !task.hasGeofence()) {
                    this.stopSelf();
                    return;
                }
                // completed is incremented and saved before remainingCount is read, so the
                // remaining value already includes this trigger.
                ++task.geofence.completed;
                database.updateTask(task);
                final int repetitionsLeft = task.geofence.remainingCount();
                // A fresh notification id is inserted for this task and used for this
                // notification, which also receives the updated completed count.
                ReminderManager.showReminderNotification(task, this.getApplicationContext(), database.insertNotificationId(task.id, 1), R.drawable.notif_icon_location_white, task.geofence.completed, false, false);
                // The notification is shown on every trigger, and the geofence is cancelled only
                // after the trigger that leaves zero repetitions.
                if (repetitionsLeft == 0) {
                    ReminderManager.cancelGeofence(this, database, task, this.geofencingClient, false, null);
                }
                final Intent updateIntent = new Intent();
                updateIntent.setAction(this.getPackageName() + ".update_single_task");
                updateIntent.putExtra("TASK_ID", taskId);
                this.sendBroadcast(updateIntent);
            }
        }
    }
    
    @Override
    protected void attachBaseContext(final Context context) {
        // The base context is replaced by the one AppUtils.applyLanguage builds for the language
        // preference key, so resources resolved by this service use that language.
        super.attachBaseContext(AppUtils.applyLanguage(context, context.getString(R.string.preference_language_key)));
    }
}
