/*
 * Drives the map editor for location reminders through Robolectric: adding a zone, editing or
 * cancelling one, using the device location, the permission and location-settings paths, the map
 * type and the options menu. Each test starts from a fresh process. A REQ_CODE of 18 opens the
 * editor for a new zone and 19 for an edit, as the titles show, and the zone comes in and goes out
 * as the "LOCATION_REMINDER" extra. Tests tap the map view by pixel offsets from its centre, pick
 * values in the editor's dialogs, then approve and read the zone from the result intent.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import il.cydetro.model.Geofence2;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.ViewBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static il.cydetro.androminder.AppProcess.dialog;
import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GeofenceEditorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    /**
     * Only a zone passed in is put in the intent; without one the editor opens with no centre. The
     * final idle runs work the activity posted, such as the map's ready callback.
     */
    private static GeofenceEditorActivity start(int reqCode, Geofence2 reminder) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GeofenceEditorActivity.class).putExtra("REQ_CODE", reqCode);
        if (reminder != null)
            intent.putExtra("LOCATION_REMINDER", reminder);
        GeofenceEditorActivity activity = Robolectric.buildActivity(GeofenceEditorActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Taps the map's view dx, dy px away from its centre. */
    private static void tapMap(GeofenceEditorActivity activity, float dx, float dy) {
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // Offsets are in pixels from the map view's centre; positive dx is east and positive dy is
        // south, as the tests' checks on longitude and latitude show.
        float x = map.getWidth() / 2f + dx, y = map.getHeight() / 2f + dy;
        long t = SystemClock.uptimeMillis();
        // Down and up at the same time and place make a tap, not a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Fails unless approving finishes the editor with RESULT_OK; the returned zone is the
     * parcelable from the result intent.
     */
    private static Geofence2 approve(GeofenceEditorActivity activity) {
        activity.findViewById(R.id.approve_image_view).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra("LOCATION_REMINDER");
    }

    @Test
    public void addPlace_tapMapRadiusStayAndName_returnsTheZone() {
        GeofenceEditorActivity activity = start(18, null);
        assertEquals(app.getString(R.string.add_location_reminder), activity.getTitle().toString());
        // Without the permission (and no rationale to show) it is asked for at once.
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A map that has no centre yet shows latitude 0, longitude 0 at the view's centre, so a
        // tap 100 px east gives a centre with latitude 0 and a positive longitude, as checked
        // below.
        tapMap(activity, 100, 0);
        ((SeekBar) activity.findViewById(R.id.radius_seek_bar)).setProgress(225);
        // The event line opens a list picker; item 2 leads to a minutes picker that runs from 1 to
        // 30 and starts at 10.
        activity.findViewById(R.id.event_text_view).performClick();
        dialog(activity, "ListPicker").getListView().performItemClick(null, 2, 2);
        AlertDialog minutes = dialog(activity, "NumberPicker");
        NumberPicker picker = minutes.findViewById(R.id.number_picker);
        assertEquals(1, picker.getMinValue());
        assertEquals(30, picker.getMaxValue());
        assertEquals(10, picker.getValue());
        picker.setValue(20);
        minutes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the dialog fragment's result reach the editor before the name is typed.
        idle();
        ((EditText) activity.findViewById(R.id.name_edit_text)).setText("Gym");

        Geofence2 zone = approve(activity);
        assertTrue(zone.location.longitude > 0);
        assertEquals(0, zone.location.latitude, 1e-9);
        // The seek bar's progress is not the radius itself: progress 225 gives a radius of 300.
        assertEquals(300, zone.radius);
        // The trigger equals the index of the item picked in the list, 2, and the stay lasts the
        // 20 minutes set in the picker.
        assertEquals(2, zone.trigger);
        assertEquals(20, zone.stayDuration);
        assertEquals("Gym", zone.label);
    }

    @Test
    public void editCancelAndNoCentre() {
        Geofence2 old = new Geofence2(new LatLng(32, 35), 1, false, "Work");
        GeofenceEditorActivity activity = start(19, old);
        assertEquals(app.getString(R.string.edit_location_reminder), activity.getTitle().toString());
        assertEquals("Work", ((EditText) activity.findViewById(R.id.name_edit_text)).getText().toString());
        // The event line shows the zone's own description.
        assertEquals(old.describe(activity.getResources()), ((TextView) activity.findViewById(R.id.event_text_view)).getText().toString());
        activity.findViewById(R.id.cancel_image_view).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancelling returns no intent at all, so the caller keeps the old zone.
        assertNull(shadowOf(activity).getResultIntent());

        // A new zone without a centre (no tap, no location) is not returned.
        activity = start(18, null);
        // The toast asks for a location first and the editor stays open, so nothing is returned.
        activity.findViewById(R.id.approve_image_view).performClick();
        assertEquals(app.getString(R.string.please_set_location_first), ShadowToast.getTextOfLatestToast());
        assertTrue(!activity.isFinishing());

        // The edited zone keeps its values; a tap east moves it, focus on the zone follows it.
        activity = start(19, old);
        // Moves the centre east of the old one while the camera is still where the editor opened.
        tapMap(activity, 150, 0);
        // Moves the camera onto the moved zone. If the camera did not follow, the tap straight
        // south below would give a longitude of 35, and the check for more than 35 would fail.
        activity.findViewById(R.id.focus_on_geofence_image_view).performClick();
        tapMap(activity, 0, 150);
        Geofence2 moved = approve(activity);
        assertTrue(moved.location.latitude < 32);
        assertTrue(moved.location.longitude > 35 + 1e-6);
        // Radius, trigger and label of the edited zone come through the edit unchanged.
        assertEquals(150, moved.radius);
        assertEquals(1, moved.trigger);
        assertEquals("Work", moved.label);
    }

    @Test
    public void currentLocation_becomesCentre_andFocusOnCurrentLocation() {
        // With the permission granted and GPS on, the editor's location-settings check succeeds
        // and updates start at once.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        GeofenceEditorActivity activity = start(18, null);
        // First run: the settings check succeeded and updates were requested.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(app).getBoolean("ah", true));

        moveTo(lm, 32.08, 34.78);
        // The first fix became the centre and framed the camera; a later one only moves the marker.
        moveTo(lm, 32.10, 34.80);
        assertEquals(32.08, approve(activity).location.latitude, 1e-6);

        // The camera goes to the latest fix, so a tap at the view's centre sets the centre exactly
        // to 32.10, 34.80.
        activity.findViewById(R.id.focus_on_cur_loc_image_view).performClick();
        tapMap(activity, 0, 0);
        Geofence2 zone = approve(activity);
        assertEquals(32.10, zone.location.latitude, 1e-6);
        assertEquals(34.80, zone.location.longitude, 1e-6);
    }

    /**
     * Delivers a GPS fix at lat, lng. The six-second idle first lets the five-second update
     * interval pass; the fix is then stamped with the wall clock and elapsed-realtime clock after
     * the idle, so it reads as a fresh fix.
     */
    private static void moveTo(LocationManager lm, double lat, double lng) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6)); // updates come every 5 s
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(here);
        idle();
    }

    @Test
    public void locationOff_firstRunOpensLocationSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With every provider off, the settings check fails, and on the first run the editor
        // starts a resolution with request code 76, which opens the system's location settings.
        for (String provider : lm.getAllProviders())
            shadowOf(lm).setProviderEnabled(provider, false);
        GeofenceEditorActivity activity = start(18, null);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(76, request.requestCode);
        request.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void permissionRationale_snackbarAsksForPermission() {
        // The activity is only created here, so the rationale flag is set before start and resume,
        // where the permission is checked.
        ActivityController<GeofenceEditorActivity> controller = Robolectric.buildActivity(GeofenceEditorActivity.class,
                new Intent(app, GeofenceEditorActivity.class).putExtra("REQ_CODE", 18)).create();
        shadowOf(controller.get().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        GeofenceEditorActivity activity = controller.start().resume().visible().get();
        idle();
        // When a rationale is due, no permission is asked for at once; a snackbar explains the
        // need, and its action makes the request with code 9.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        View decor = activity.getWindow().getDecorView();
        TextView text = decor.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals(app.getString(R.string.permission_required), text.getText().toString());
        decor.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void mapTypeCycles_andIsKeptForTheNextEditor() {
        GeofenceEditorActivity activity = start(18, null);
        // The map type button cycles the type and stores it in the "parking_map_type" preference;
        // one click stores the satellite value.
        activity.findViewById(R.id.map_type_image_view).performClick();
        assertEquals(app.getString(R.string.satellite_value),
                PreferenceManager.getDefaultSharedPreferences(app).getString("parking_map_type", null));
        activity.findViewById(R.id.map_type_image_view).performClick();
        // A second click moves on to hybrid, and a new editor opens with that type, read from the
        // preference.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapOf(start(19, null)).getMapType());
    }

    private static GoogleMap mapOf(GeofenceEditorActivity activity) {
        // The one-element array lets the anonymous callback hand the map out. getMapAsync answers
        // later, so without the idle the method would return null.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        idle();
        return map[0];
    }

    @Test
    @SuppressWarnings("unchecked")
    public void optionsMenu_settingsAndHelpTour() {
        GeofenceEditorActivity activity = start(18, null);
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        // Settings are started for a result with code 21, the same code AppProcess.openSettings
        // uses.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        assertEquals(21, settings.requestCode);

        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        ArrayList<ViewBounds> tips = (ArrayList<ViewBounds>) help.getSerializableExtra("TIP_LIST");
        // The editor's tour has eight tips, and the third one (index 2) is the radius card.
        assertEquals(8, tips.size());
        int[] at = new int[2];
        activity.findViewById(R.id.radius_card_view).getLocationOnScreen(at);
        // Tips are measured from under the status bar, as in every other tour.
        assertEquals(at[1] - AppUtils.getStatusBarHeight(activity), tips.get(2).top);
        assertEquals(app.getString(R.string.tip_geofence_editor_radius), tips.get(2).title);
    }
}
