/*
 * Registers the application object as an observer of the whole process lifecycle, so that each
 * time the app's process comes to the foreground, TaskHelper increments the launch counter in
 * default shared preferences. The create and stop handlers do nothing.
 */
package il.cydetro.androminder;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.preference.PreferenceManager;

import il.cydetro.model.TaskHelper;

public class AndroMinderApplication extends Application implements LifecycleObserver
{
    @Override
    public void onCreate() {
        super.onCreate();
        // ProcessLifecycleOwner reports ON_START once when the process's first activity starts,
        // not once per activity, so the counter counts foreground entries of the whole app.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        TaskHelper.incrementLaunchCounter(PreferenceManager.getDefaultSharedPreferences(this));
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onAppLaunch() {
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
    }
}
