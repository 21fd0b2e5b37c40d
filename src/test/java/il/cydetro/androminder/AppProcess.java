package il.cydetro.androminder;

import android.app.Application;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getStaticField;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * A new process for each test: Robolectric gives each test a new Application but keeps the
 * static state of the classes, so the singletons an earlier test left behind are cleared, the
 * Application registers with a fresh ProcessLifecycleOwner, and the manifest's providers are
 * created, as on a device. Also the helpers the test classes share.
 */
final class AppProcess {

    private AppProcess() {
    }

    @SuppressWarnings("unchecked")
    static void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AndroMinderDatabase db = getStaticField(AndroMinderDatabase.class, "instance");
        if (db != null) db.close();
        setStaticField(AndroMinderDatabase.class, "instance", null);
        setStaticField(ReminderManager.class, "appLaunched", false);
        setStaticField(ReminderManager.class, "premium", null);
        setStaticField(ThemeManager.class, "currentTheme", null);
        setStaticField(FirebaseApp.class, "instance", null);
        setStaticField(FirebaseRemoteConfig.class, "instance", null);
        ((Map<?, ?>) getStaticField(FileProvider.class, "sCache")).clear();
        setStaticField(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized", new AtomicBoolean());
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        setField(owner, "mRegistry", new LifecycleRegistry(owner));
        setField(owner, "mStartedCounter", 0);
        setField(owner, "mResumedCounter", 0);
        setField(owner, "mPauseSent", true);
        setField(owner, "mStopSent", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.onCreate();
        PackageManager pm = app.getPackageManager();
        for (ProviderInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The shown AlertDialog of the dialog fragment under the tag, or null. */
    static AlertDialog dialog(FragmentActivity activity, String tag) {
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Settings as the drawer and the other screens' menus open it. */
    static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class).putExtra("REQ_CODE", 21)).setup().get();
    }

    // Clicks the preference in the settings list; for a list preference, then picks the entry of value.
    static Preference click(SettingsActivity activity, int keyRes, String value) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        Preference preference = activity.findPreference(activity.getString(keyRes));
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == preference) screen.onItemClick(activity.getListView(), null, i, 0);
        if (value != null) {
            android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getListView().performItemClick(null, ((ListPreference) preference).findIndexOfValue(value), 0);
            dialog.dismiss(); // the dialog posts its dismissal to its (unattached) window
        }
        idle();
        return preference;
    }
}
