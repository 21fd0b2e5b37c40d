/*
 * Lets the user create or edit one location reminder (a Geofence2) on a map. The user sets its
 * center by tapping the map, its radius with a seek bar, its trigger from a list and, for the stay
 * trigger, a number of minutes. The reminder comes from the launching intent or from saved state,
 * the listeners change it in place, and approving returns it as the LOCATION_REMINDER extra with
 * RESULT_OK. onCreate wires the views and builds the location request, getMapAsync later hands the
 * map to onMapReady, and onResume starts fused location updates once permission is held, which
 * onPause stops. New fixes and map taps redraw the zone circle and the current-location marker,
 * and the camera frames them automatically only while mapFocusCount is below two.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import il.cydetro.model.Geofence2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.ListPickerDialog;
import il.cydetro.shared.NumberPickerDialogFragment;
import il.cydetro.shared.ViewBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the map callback and both picker listeners, so the dialogs it opens report back
 * through onItemSelected and onNumberSet, which tell them apart by tag.
 */
public class GeofenceEditorActivity extends AppCompatActivity implements OnMapReadyCallback,
        ListPickerDialog.ListPickerDialogListener,
        NumberPickerDialogFragment.NumberPickerDialogListener {

    /**
     * The reminder being edited. After onCreate it is not null, because a missing one is created
     * there, and the listeners write its location, radius, label, trigger and stayDuration
     * directly.
     */
    Geofence2 reminder;

    /**
     * REQ_CODE from the launching intent. onResume picks the title from it: 18 shows the add
     * title, 19 and 20 the edit title, and any other value the default action bar title.
     */
    private int requestCode;

    private EditText nameEditText;
    private TextView eventTextView;
    private SeekBar radiusSeekBar;

    /**
     * The drawn zone and the azure marker for the device position. Both are removed and added
     * again on each update rather than moved.
     */
    private Circle zoneCircle;
    private Marker currentLocationMarker;

    private GoogleMap googleMap;

    FusedLocationProviderClient locationClient;
    LocationCallback locationCallback;
    LocationRequest locationRequest;
    private LocationSettingsRequest settingsRequest;
    private SettingsClient settingsClient;
    /**
     * True while location updates are registered. It is saved across recreation and goes back to
     * false only once removal completes.
     */
    boolean requestingLocationUpdates = false;

    /**
     * Last accepted device position, taken from the intent, saved state or the location callback.
     * It is null until one is known.
     */
    LatLng lastLatLng;

    private boolean locationPermissionDenied = false;

    private View contentView;

    /**
     * Counts automatic camera framings. Once it reaches 2, focusIfNeeded no longer moves the
     * camera on new fixes.
     */
    private int mapFocusCount = 0;

    private InterstitialAd interstitialAd;
    /**
     * Shows the interstitial as soon as it finishes loading. Whether a load is started at all is
     * left to AppUtils.showInterstitialIfAllowed.
     */
    private final AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    };

    private final View.OnClickListener premiumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AppUtils.openAppStore("il.cydetro.androminder.premium", GeofenceEditorActivity.this, TaskHelper.isSupported());
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language from the language preference key before any
        // resources are resolved, so strings and layouts load in that language.
        super.attachBaseContext(AppUtils.applyLanguage(newBase, newBase.getString(R.string.preference_language_key)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The user's theme is applied before setContentView so that the inflated views pick up its
        // attributes.
        Theme currentTheme = ThemeManager.getTheme(getApplicationContext());
        getTheme().applyStyle(currentTheme.styleRes, true);

        setContentView(R.layout.activity_geofence_editor);

        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));

        if (ReminderManager.isPremium())
            findViewById(R.id.ad_view_layout).setVisibility(View.GONE);

        // Saved state takes precedence over the intent. These values are read first, and the
        // intent's reminder and position are read further down only when there is no saved state.
        if (savedInstanceState != null) {
            lastLatLng = savedInstanceState.getParcelable("LAST_LAT_LNG");
            reminder = savedInstanceState.getParcelable("LOCATION_REMINDER");
            locationPermissionDenied = savedInstanceState.getBoolean("location_permission_denied", false);
            requestingLocationUpdates = savedInstanceState.getBoolean("requesting_location_updates", false);
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this);
        settingsClient = LocationServices.getSettingsClient(this);

        contentView = findViewById(R.id.content);

        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location currentLocation = locationResult.getLastLocation();
                if (currentLocation != null) {
                    // A new fix replaces lastLatLng only when it is more than 25 m from the
                    // previous one. A 10 m drift, for example, keeps the old marker in place,
                    // while a 30 m move redraws it.
                    if (lastLatLng != null) {
                        Location oldLoc = new Location("point B");
                        oldLoc.setLatitude(lastLatLng.latitude);
                        oldLoc.setLongitude(lastLatLng.longitude);
                        float distance = oldLoc.distanceTo(currentLocation);
                        if (distance > 25) {
                            lastLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                            updateCurrentMarker();
                        }
                    } else {
                        lastLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        updateCurrentMarker();
                    }

                    // A reminder with no center takes the first known position, so a new zone
                    // appears around the user.
                    if (reminder != null)
                        if (reminder.location == null) {
                            reminder.location = lastLatLng;
                            updateZoneCircle();
                        }
                    focusIfNeeded();
                    focusIfNeeded();
                }
            }
        };
        // Asks for high-accuracy updates every 5 s. The settings request built from it is checked
        // against the device settings in onResume.
        locationRequest = new LocationRequest();
        locationRequest.setInterval(5000L);
        locationRequest.setFastestInterval(5000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        settingsRequest = builder.build();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        // The map arrives later in onMapReady. Until then googleMap is null, and the drawing and
        // camera methods return without effect.
        mapFragment.getMapAsync(this);

        nameEditText = findViewById(R.id.name_edit_text);
        nameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the field, empty text stores a null label rather than an empty one.
                // The description is then refreshed and the keyboard hidden.
                if (!hasFocus) {
                    if (reminder != null) {
                        if (nameEditText.getText().toString().isEmpty())
                            reminder.label = null;
                        else
                            reminder.label = nameEditText.getText().toString();
                    }
                    updateEventText();

                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

            }
        });

        eventTextView = findViewById(R.id.event_text_view);
        eventTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three entries are in trigger order. The chosen index becomes
                // reminder.trigger in onItemSelected, which recognises this dialog by tag 60.
                ListPickerDialog.newInstance(null, null, new String[]{
                                getString(R.string.when_i_enter),
                                getString(R.string.when_i_leave),
                                getString(R.string.when_i_stay)
                        },
                        60).show(getSupportFragmentManager(), "ListPicker");
            }
        });

        radiusSeekBar = findViewById(R.id.radius_seek_bar);
        // Progress 0..425 maps to a radius of 75..500 m through the +75 shift in the listener
        // below.
        radiusSeekBar.setMax(425);
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (reminder != null) {
                    // For example, progress 100 gives 175 m: with a radius of 150 the gap of 25
                    // passes the 10 m threshold and the circle is redrawn. Progress 80 gives 155
                    // m, a gap of only 5, so the radius stays at 150. The setProgress call in
                    // onCreate yields the current radius exactly and so changes nothing.
                    progress += 75;
                    if (Math.abs(progress - reminder.radius) >= 10) {
                        reminder.radius = progress;
                        updateZoneCircle();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        ImageView focusOnZoneBtn = findViewById(R.id.focus_on_geofence_image_view);
        focusOnZoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the zone has a center.
                if (reminder != null && reminder.location != null)
                    focusCamera(reminder.location);
            }
        });

        ImageView focusOnCurrentLocationBtn = findViewById(R.id.focus_on_cur_loc_image_view);
        focusOnCurrentLocationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastLatLng != null)
                    focusCamera(lastLatLng);
            }
        });

        ImageView mapTypeBtn = findViewById(R.id.map_type_image_view);
        mapTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches the map to the next display type through TaskHelper.
                TaskHelper.cycleMapType(googleMap,
                        GeofenceEditorActivity.this);
            }
        });

        ImageView approveBtn = findViewById(R.id.approve_image_view);
        approveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Approval requires a center. Without one a toast is shown and the activity stays
                // open.
                if (reminder == null || reminder.location == null) {
                    AppUtils.showToast(getApplicationContext(), getString(R.string.please_set_location_first));
                    return;
                }

                // An empty field clears the label, as leaving the field does.
                if (reminder != null) {
                    // The text is read again here because the field may still have focus, in which
                    // case its focus listener has not yet stored the label.
                    if (!nameEditText.getText().toString().isEmpty())
                        reminder.label = nameEditText.getText().toString();
                    else
                        reminder.label = null;
                }

                // The edited reminder goes back to the caller as the LOCATION_REMINDER extra. The
                // cancel button instead finishes without setting a result.
                Intent i = new Intent();
                i.putExtra("LOCATION_REMINDER", reminder);
                setResult(RESULT_OK, i);
                finish();
            }
        });

        ImageView cancelBtn = findViewById(R.id.cancel_image_view);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            // Read on every creation, because requestCode is not kept in the saved bundle.
            requestCode = intent.getIntExtra("REQ_CODE", 0);

            if (savedInstanceState == null) {
                reminder = intent.getParcelableExtra("LOCATION_REMINDER");
                lastLatLng = intent.getParcelableExtra("LAST_LAT_LNG");
            }

            // A missing reminder starts at the last known position, or with no center, with
            // trigger 0 and the default radius of 150 m.
            if (reminder == null) {
                if (lastLatLng != null)
                    reminder = new Geofence2(new LatLng(lastLatLng.latitude, lastLatLng.longitude), 0, false, null);
                else
                    reminder = new Geofence2(null, 0, false, null);
            }
        }

        // Restores the label and puts the cursor after its last character.
        if (reminder.label != null) {
            nameEditText.setText(reminder.label);
            nameEditText.setSelection(reminder.label.length());
        }

        updateEventText();
        // The inverse of the +75 shift. A new reminder's 150 m gives 75.
        radiusSeekBar.setProgress(reminder.radius - 75);
        // These draw and frame nothing while googleMap is still null; onMapReady repeats the same
        // steps once the map exists.
        updateZoneCircle();
        updateCurrentMarker();
        focusOnPoints();

        Theme theme = ThemeManager.getTheme(this);
        eventTextView.setTextColor(AppUtils.getColorCompat(this, theme.primaryColor));
    }

    @Override
    public void onPause() {
        // Updates are stopped only if they were started, and onResume registers them again.
        if (requestingLocationUpdates)
            stopLocationUpdates();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        switch (requestCode) {
            case 18:
                setTitle(R.string.add_location_reminder);
                break;
            case 19:
            case 20:
                setTitle(R.string.edit_location_reminder);
                break;
            default:
                AppUtils.updateActionBarTitle(this);
        }

        // Updates need fine location. Without it the user is asked for it, by a snackbar with a
        // rationale or directly, and updates then start on a later onResume once the permission is
        // held.
        if (AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The settings check runs only while the "ah" preference is true or unset. It is set
            // to false before the check, so the check happens once and later resumes request
            // updates directly.
            if (prefs.getBoolean("ah", true)) {
                prefs.edit().putBoolean("ah", false).apply();

                settingsClient.checkLocationSettings(settingsRequest)
                        .addOnSuccessListener(this, new OnSuccessListener() {
                            @Override
                            public void onSuccess(Object o) {
                                requestingLocationUpdates = true;
                                locationClient.requestLocationUpdates(locationRequest,
                                        locationCallback, null);
                            }
                        })
                        .addOnFailureListener(this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // A resolvable failure opens the system dialog for changing
                                // location settings with request code 76, and
                                // SETTINGS_CHANGE_UNAVAILABLE shows the error message. Other codes
                                // are ignored, and no failure path starts updates.
                                int statusCode = ((ApiException) e).getStatusCode();
                                switch (statusCode) {
                                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                                        try {
                                            ResolvableApiException rae = (ResolvableApiException) e;
                                            rae.startResolutionForResult(GeofenceEditorActivity.this, 76);
                                        } catch (IntentSender.SendIntentException ignored) {
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        AppUtils.showToast(getApplicationContext(), e.getLocalizedMessage());
                                }
                            }
                        });
            } else {
                requestingLocationUpdates = true;
                locationClient.requestLocationUpdates(locationRequest,
                        locationCallback, null);
            }

        } else {
            // Permission to access the location is missing. Show rationale and request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Provide an additional rationale to the user if the permission was not granted
                // and the user would benefit from additional context for the use of the permission.
                // Display a SnackBar with a button to request the missing permission.
                String message = getString(R.string.permission_required);
                String actionText = getString(R.string.ok);
                View.OnClickListener requestListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityCompat.requestPermissions(GeofenceEditorActivity.this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                9);
                    }
                };
                if (contentView != null)
                    Snackbar.make(contentView, message, Snackbar.LENGTH_INDEFINITE).setAction(actionText, requestListener).show();
            } else {
                // Permission is missing and must be requested.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        9);
            }
        }

        // Ads are loaded on every resume. The last known location is used when either location
        // permission is held, and null is used when neither is or when the lookup fails.
        if (!AppUtils.hasPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                && !AppUtils.hasPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            onLocationFound(null);
        } else {
            locationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            onLocationFound(location);
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            onLocationFound(null);
                        }
                    });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate.
        outState.putParcelable("LOCATION_REMINDER", reminder);
        outState.putParcelable("LAST_LAT_LNG", lastLatLng);
        outState.putBoolean("location_permission_denied", locationPermissionDenied);
        outState.putBoolean("requesting_location_updates", requestingLocationUpdates);
        super.onSaveInstanceState(outState);
    }

    private void updateEventText() {
        // Shows the reminder's own description; callers refresh it after changing the trigger,
        // label or stay duration.
        eventTextView.setText(reminder.describe(getResources()));
    }

    final void updateZoneCircle() {
        // Nothing changes until there is a center and a positive radius. The old circle is removed
        // before a new one is added, so at most one is drawn. If the map is not ready, the old
        // circle is removed and no new one is added.
        if (reminder.location != null && reminder.radius > 0) {
            if (zoneCircle != null)
                zoneCircle.remove();
            if (googleMap != null) {
                Theme theme = ThemeManager.getTheme(this);
                // The outline uses the accent color at 4 px, and the fill uses the primary color
                // at alpha 100 of 255 so the map shows through.
                int strokeColor = AppUtils.getColorCompat(this, theme.accentColor);
                int fillColor = AppUtils.getColorCompat(this, theme.primaryColor);
                zoneCircle = googleMap.addCircle(new CircleOptions()
                        .center(reminder.location)
                        .radius(reminder.radius)
                        .strokeWidth(4)
                        .strokeColor(strokeColor)
                        .fillColor(Color.argb(100, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor))));
            }
        }
    }

    final void updateCurrentMarker() {
        // The old marker is always removed; a new one is added at lastLatLng only when both the
        // position and the map exist.
        if (currentLocationMarker != null)
            currentLocationMarker.remove();
        if (lastLatLng != null && googleMap != null)
            currentLocationMarker = googleMap.addMarker(new MarkerOptions()
                    .position(lastLatLng)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
    }

    /**
     * Frames the known points. With one point it centres there at zoom 15; with the device
     * position and the zone center it builds their bounding box from the minimum and maximum
     * coordinates.
     */
    private void focusOnPoints() {
        if (googleMap == null)
            return;

        boolean focused = false;
        List<LatLng> list = new ArrayList<>();
        if (lastLatLng != null)
            list.add(lastLatLng);
        if (reminder != null && reminder.location != null)
            list.add(reminder.location);

        if (list.size() == 1) {
            focusCamera(list.get(0));
            focused = true;
        } else if (list.size() > 1) {
            double maxLat = list.get(0).latitude;
            double minLat = list.get(0).latitude;
            double maxLng = list.get(0).longitude;
            double minLng = list.get(0).longitude;

            for (int i = 1; i < list.size(); i++) {
                maxLat = Math.max(list.get(i).latitude, maxLat);
                minLat = Math.min(list.get(i).latitude, minLat);
                maxLng = Math.max(list.get(i).longitude, maxLng);
                minLng = Math.min(list.get(i).longitude, minLng);
            }

            LatLng min = new LatLng(minLat, minLng);
            LatLng max = new LatLng(maxLat, maxLng);
            Location loc1 = new Location("point A");
            loc1.setLatitude(min.latitude);
            loc1.setLongitude(min.longitude);
            Location loc2 = new Location("point B");
            loc2.setLatitude(max.latitude);
            loc2.setLongitude(max.longitude);
            float distance = loc1.distanceTo(loc2);

            // If the box's corners are more than 100 m apart, the box is fitted with 250 px
            // padding. moveCamera with bounds can throw when the map has no size yet, and the
            // fallback then centres on the south-west corner. Points, for example, 40 m apart skip
            // the box and centre on that corner at zoom 15.
            if (distance > 100) {
                LatLngBounds bounds = new LatLngBounds(min, max);
                try {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 250));
                } catch (Exception e) {
                    focusCamera(min);
                }
            } else {
                focusCamera(min);
            }

            focused = true;
        }

        // Only an actual framing counts toward the limit of two in focusIfNeeded. With no points
        // the count is unchanged.
        if (focused) {
            mapFocusCount++;
        }
    }

    final void focusIfNeeded() {
        // Applies only to automatic framing from onMapReady and location fixes; the two focus
        // buttons call focusCamera directly and are not limited.
        if (mapFocusCount < 2)
            focusOnPoints();
    }

    //Sets the camera to the provided location
    private void focusCamera(LatLng center) {
        if (googleMap == null)
            return;
        //Update the camera and zoom to a reasonable level
        CameraUpdate update = CameraUpdateFactory.newLatLng(center);
        // The position is moved first and the zoom is set second, as two separate camera moves.
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(15f);
        googleMap.moveCamera(update);
        googleMap.moveCamera(zoom);
    }

    private void onLocationFound(Location location) {
        // Both ad loads receive the same location, which may be null.
        loadBannerAd(location);
        loadInterstitialAd(location);
    }

    private void loadBannerAd(Location location) {
        AppUtils.setupAds(
                this,
                findViewById(R.id.ad_view),
                location,
                findViewById(R.id.self_ad_banner_layout),
                getString(R.string.app_name_premium),
                getString(R.string.without_ads),
                premiumClickListener,
                ReminderManager.getDeviceConfig());
    }

    private void loadInterstitialAd(@Nullable Location location) {
        // The interstitial is created once and reused on later resumes, with the listener that
        // shows it once loaded.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.geofence_editor_activity_interstitial_ad_unit_id));
            interstitialAd.setAdListener(adListener);
        }

        AppUtils.showInterstitialIfAllowed(this, TaskHelper.getLaunchCount(this), interstitialAd, location, ReminderManager.getDeviceConfig());
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onMapReady(GoogleMap map) {
        // Stores the map, then draws everything that was computed before it was ready.
        googleMap = map;
        if (googleMap == null)
            return;

        //Set the map type to back to user preference.
        TaskHelper.applyMapType(googleMap, this);

        //Set the listener for the map to listen for clicks
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // A tap moves the zone center and keeps its radius.
                reminder.location = latLng;
                updateZoneCircle();
            }
        });

        updateZoneCircle();
        updateCurrentMarker();
        focusIfNeeded();
    }

    private void stopLocationUpdates() {
        // requestingLocationUpdates stays true until the removal task completes, so a state save
        // in between still records it as true.
        locationClient.removeLocationUpdates(locationCallback)
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        requestingLocationUpdates = false;
                    }
                });
    }

    @Override
    public final void onItemSelected(android.support.v4.app.DialogFragment dialog, int position, int tag) {
        // position follows the list order of the event dialog, so 2 is the stay entry. Choosing it
        // also asks for a number of minutes, which comes back to onNumberSet with tag 34.
        if (tag == 60) {
            reminder.trigger = position;
            updateEventText();
            if (position == 2) { //stay
                NumberPickerDialogFragment.newInstance(getString(R.string.minutes), getString(R.string.ok), getString(R.string.cancel), 1, 30, 10, null, 34).show(getSupportFragmentManager(), "NumberPicker");
            }
        }
    }

    @Override
    public final void onPositiveClick(int requestCode) { //ignored

    }

    @Override
    public final void onDismissed() { //ignored

    }

    @Override
    public final void onListPickerBackPressed() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_default, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Opens settings with request code 21, which is also passed as its REQ_CODE extra.
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("REQ_CODE", 21);
            this.startActivityForResult(intent, 21);
            return true;
        }

        if (id == R.id.action_help) {
            // Each ViewBounds pairs a view with its tip text, the status bar height and placement
            // arguments. The map and menu tips get different arguments in portrait and landscape,
            // and several signs flip for right-to-left layouts.
            int statusBarHeight = AppUtils.getStatusBarHeight(this);
            boolean rtl = AppUtils.isRtlLayout(this, getString(R.string.preference_language_key));
            Intent intent = new Intent(this, HelpActivity.class);
            ArrayList<ViewBounds> tipList = new ArrayList<>();
            tipList.add(new ViewBounds(findViewById(R.id.event_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_event), 0, 1, false));
            tipList.add(new ViewBounds(findViewById(R.id.name_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_name), 0, 1, false));
            tipList.add(new ViewBounds(findViewById(R.id.radius_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_radius), 0, 1, false));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                tipList.add(new ViewBounds(findViewById(R.id.map_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_map), 0, -1, false));
            else
                tipList.add(new ViewBounds(findViewById(R.id.map_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_map), rtl ? 1 : -1, 0, false));
            tipList.add(new ViewBounds(findViewById(R.id.focus_on_cur_loc_image_view), statusBarHeight, 0, getString(R.string.tip_geofence_editor_focus_on_current_location), rtl ? 1 : -1, 0, false));
            tipList.add(new ViewBounds(findViewById(R.id.focus_on_geofence_image_view), statusBarHeight, 0, getString(R.string.tip_geofence_editor_focus_on_zone), rtl ? 1 : -1, 0, false));
            tipList.add(new ViewBounds(findViewById(R.id.map_type_image_view), statusBarHeight, 0, getString(R.string.tip_geofence_editor_map_type), rtl ? -1 : 1, 0, false));
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                tipList.add(new ViewBounds(findViewById(R.id.menu_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_action_bar), 0, -1, false));
            else
                tipList.add(new ViewBounds(findViewById(R.id.menu_card_view), statusBarHeight, 2, getString(R.string.tip_geofence_editor_action_bar), rtl ? 1 : -1, 0, false));
            // The whole list is handed to HelpActivity as TIP_LIST.
            intent.putExtra("TIP_LIST", tipList);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onNumberSet(int number, int tag) {
        // Only the stay-duration picker, identified by tag 34, sets the value, in the minutes unit
        // that picker was titled with.
        if (tag == 34){
            reminder.stayDuration = number;
            updateEventText();
        }
    }
}
