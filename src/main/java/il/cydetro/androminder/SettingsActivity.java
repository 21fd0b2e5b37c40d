/*
 * Builds the preferences screen from R.xml.preferences, with the chosen theme and language applied
 * before any view exists. Clicks on four preferences all go to onPreferenceClick, which tells them
 * apart by key. Summaries are filled once in onCreate, then again on each preference change, but
 * the change listener is registered only between onResume and onPause. The theme editor is started
 * for a result, and an OK result rebuilds the screen through recreate.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import java.text.DateFormat;
import java.util.Date;

import com.google.android.gms.location.LocationServices;

import il.cydetro.shared.AppCompatPreferenceActivity;
import il.cydetro.shared.AppUtils;

/**
 * The preferences screen. Summaries show the chosen entries; the clickable preferences open the
 * theme picker, back up or restore the tasks and reset the quick menus.
 */
public class SettingsActivity extends AppCompatPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    /**
     * Ties the theme editor's result back to onActivityResult; any value no other request on this
     * screen uses would do.
     */
    private static final int REQ_CODE_THEME = 31;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Applied before super.onCreate so every view built from here on takes the chosen theme's
        // style.
        getTheme().applyStyle(ThemeManager.getTheme(getApplicationContext()).styleRes, true);
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);
        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));

        // One listener for all four entries: onPreferenceClick tells them apart by key, so a new
        // clickable entry needs both a line here and a branch there.
        findPreference(getString(R.string.preference_theme_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.preference_backup_now_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.preference_restore_backup_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.preference_reset_key)).setOnPreferenceClickListener(this);

        ReminderManager.updateSummaries(this, getPreferenceScreen());
        // Shows on the restore entry when the backup was last written, or that there is none.
        updateRestoreSummary();
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(AppUtils.applyLanguage(base, base.getString(R.string.preference_language_key)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the unregister in onPause, so summaries and the laziness alarm react only
        // while this screen is in front.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // All of them: the laziness summary shows its check time in the chosen time format.
        ReminderManager.updateSummaries(this, getPreferenceScreen());
        // Only the laziness key reschedules; every other key changes summaries alone.
        if (key.equals(getString(R.string.preference_laziness_monitor_key)))
        {
            // scheduleLazinessAlarm keeps an alarm that is already set, so the old one goes first.
            ReminderManager.cancelLazinessAlarm(this);
            ReminderManager.scheduleLazinessAlarm(this, AndroMinderDatabase.getInstance(this));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        String key = preference.getKey();
        if (key.equals(getString(R.string.preference_theme_key)))
        {
            startActivityForResult(new Intent(this, ThemeEditorActivity.class), REQ_CODE_THEME);
        }
        else if (key.equals(getString(R.string.preference_backup_now_key)))
        {
            boolean success = ReminderManager.createBackup(this, false);
            AppUtils.showToast(this, getString(success ? R.string.settings_backup_done : R.string.settings_backup_failed));
            // A new backup changes its modification time, so the restore summary is rebuilt at
            // once.
            updateRestoreSummary();
        }
        else if (key.equals(getString(R.string.preference_restore_backup_key)))
        {
            // The geofencing client is handed in along with the database; the toast reports only
            // the boolean result.
            boolean success = ReminderManager.restoreBackup(this, AndroMinderDatabase.getInstance(this),
                    LocationServices.getGeofencingClient(this), false);
            AppUtils.showToast(this, getString(success ? R.string.settings_restore_done : R.string.settings_restore_failed));
        }
        else if (key.equals(getString(R.string.preference_reset_key)))
        {
            AndroMinderDatabase.getInstance(this).resetDefaults(this);
            AppUtils.showToast(this, getString(R.string.settings_reset_done));
        }
        // true marks the click as handled for every key, even one no branch matched.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A new theme shows at once on this screen too.
        if (requestCode == REQ_CODE_THEME && resultCode == RESULT_OK)
            recreate();
    }

    private void updateRestoreSummary()
    {
        // 0 is read as no backup; any other value is a time in milliseconds, shown as date and
        // time in the default locale's format.
        long lastModified = ReminderManager.getBackupLastModified(this, false);
        findPreference(getString(R.string.preference_restore_backup_key)).setSummary(lastModified == 0
                ? getString(R.string.settings_restore_none)
                : getString(R.string.settings_restore_summary_format, DateFormat.getDateTimeInstance().format(new Date(lastModified))));
    }
}
