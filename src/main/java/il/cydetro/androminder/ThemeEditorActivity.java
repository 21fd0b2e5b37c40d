/*
 * Lets the user preview themes from a grid and either keep one or leave the stored theme
 * unchanged. onCreate applies the stored theme's style and restores the preview index, from the
 * saved bundle or from storage. The adapter's selection callback updates the index and recolors
 * the action bar and the visible grid labels. Approve saves the index, reloads the theme,
 * refreshes the widgets and returns RESULT_OK, while cancel just finishes. On each resume the last
 * known location, when either location permission is held, is passed into banner and interstitial
 * ad loading.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class ThemeEditorActivity extends android.support.v7.app.AppCompatActivity
{
    private RecyclerView recyclerView;
    private FusedLocationProviderClient locationClient;
    private InterstitialAd interstitialAd;

    /**
     * Shows the interstitial as soon as its load completes, so whether an ad appears depends only
     * on AppUtils.showInterstitialIfAllowed having started a load.
     */
    private final AdListener adListener = new AdListener()
    {
        @Override
        public void onAdLoaded()
        {
            if (interstitialAd.isLoaded())
                interstitialAd.show();
        }
    };

    private final View.OnClickListener premiumClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Opens the store page for the premium package; it is passed to the self-ad banner,
            // which shows in place of a real ad.
            AppUtils.openAppStore("il.cydetro.androminder.premium", ThemeEditorActivity.this, TaskHelper.isSupported());
        }
    };

    private final ThemeSelectListener themeSelectionListener = new ThemeSelectListener()
    {
        @Override
        public void onThemeSelected(int selectedThemeNum, Theme selectedTheme)
        {
            // Storing the index here is what approve persists and what onSaveInstanceState keeps
            // across recreation.
            previewIndex = selectedThemeNum;
            applyTheme(selectedTheme);
        }
    };

    /**
     * Theme position as reported by the adapter callback and resolved by ThemeManager.themeAt; set
     * before any click can read it.
     */
    private int previewIndex;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Theme selectedTheme = ThemeManager.getTheme(getApplicationContext());
        // The style is applied before setContentView so the inflated layout resolves the stored
        // theme's attributes.
        getTheme().applyStyle(selectedTheme.styleRes, true);

        setContentView(R.layout.activity_theme_editor);

        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));

        if (ReminderManager.isPremium())
            findViewById(R.id.ad_view_layout).setVisibility(View.GONE);

        recyclerView = findViewById(R.id.recycler_view);

        if (savedInstanceState != null)
        {
            // Restores the previewed but unsaved choice after recreation. No adapter is set yet at
            // this point, so applyTheme recolors only the action bar.
            previewIndex = savedInstanceState.getInt("TEMP_THEME");
            applyTheme(ThemeManager.themeAt(previewIndex));
        }
        else
        {
            // Load saved theme
            previewIndex = ThemeManager.getThemeIndex(this);
        }

        locationClient = LocationServices.getFusedLocationProviderClient(this);

        recyclerView.setHasFixedSize(true);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, getResources().getInteger(R.integer.theme_grid_view_num_cols));
        recyclerView.setLayoutManager(layoutManager);
        ThemesAdapter adapter = new ThemesAdapter(this, ThemeManager.THEMES, themeSelectionListener);
        recyclerView.setAdapter(adapter);

        findViewById(R.id.approve_image_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent returnIntent = new Intent();
                // The index is persisted first; loadTheme and both widget refreshes run after it,
                // with the new index already stored.
                ThemeManager.saveThemeIndex(getApplicationContext(), previewIndex);
                ThemeManager.loadTheme(getApplicationContext());

                // Update the widget views
                ReminderManager.updateWidgets(getBaseContext());
                ReminderManager.updateMiniWidgets(getBaseContext());

                // The returned intent carries no extras; the caller only learns that a theme was
                // approved.
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        findViewById(R.id.cancel_image_view).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishing here drops previewIndex unsaved, and no result is set.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        // Wraps the base context with the language chosen under the preference key, so every
        // resource this activity loads resolves in that language.
        super.attachBaseContext(AppUtils.applyLanguage(base, base.getString(R.string.preference_language_key)));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        AppUtils.updateActionBarTitle(this);

        // Either location permission is enough; without both, ads load with a null location.
        if (AppUtils.hasPermission(this, ACCESS_FINE_LOCATION) || AppUtils.hasPermission(this, ACCESS_COARSE_LOCATION))
        {
            // getLastLocation is asynchronous and may succeed with a null Location. Registering
            // with the activity ties both listeners to its lifecycle.
            locationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            loadAds(location);
                        }
                    })
                    .addOnFailureListener(this, new OnFailureListener()
                    {
                        @Override
                        public void onFailure(@NonNull Exception e)
                        {
                            loadAds(null);
                        }
                    });
        }
        else
            loadAds(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Read back under the same "TEMP_THEME" key in onCreate.
        outState.putInt("TEMP_THEME", previewIndex);
        super.onSaveInstanceState(outState);
    }

    /**
     * Recolors the action bar and the title text of the grid items attached right now; the stored
     * theme is not touched.
     */
    private void applyTheme(Theme theme)
    {
        // Apply theme to action bar
        if (getSupportActionBar() != null)
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(AppUtils.getColorCompat(this, theme.primaryColor)));

        // Apply theme to theme list items
        if (recyclerView == null)
            return;

        for (int i = 0; i < recyclerView.getChildCount(); i++)
        {
            // Each attached child must contain a theme_text_view, or setTextColor throws.
            TextView textView = recyclerView.getChildAt(i).findViewById(R.id.theme_text_view);
            textView.setTextColor(AppUtils.getColorCompat(this, theme.primaryColor));
        }
    }

    private void loadAds(Location location)
    {
        loadBannerAd(location);
        loadInterstitialAd(location);
    }

    private void loadBannerAd(Location location)
    {
        AppUtils.setupAds(this, findViewById(R.id.ad_view), location,
                findViewById(R.id.self_ad_banner_layout), getString(R.string.app_name_premium),
                getString(R.string.without_ads), premiumClickListener, ReminderManager.getDeviceConfig());
    }

    private void loadInterstitialAd(Location location)
    {
        // The interstitial is built once and reused across resumes, so adListener is attached only
        // once.
        if (interstitialAd == null)
        {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(getString(R.string.theme_editor_activity_interstitial_ad_unit_id));
            interstitialAd.setAdListener(adListener);
        }

        // The launch count and device config are handed over so AppUtils decides whether to load
        // an interstitial on this resume.
        AppUtils.showInterstitialIfAllowed(this, TaskHelper.getLaunchCount(this), interstitialAd,
                location, ReminderManager.getDeviceConfig());
    }
}
