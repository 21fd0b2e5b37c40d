/*
 * Dispatches process lifecycle events to the matching handler on AndroMinderApplication. ON_CREATE
 * goes to onAppLaunch, ON_START to onMoveToForeground and ON_STOP to onMoveToBackground, and every
 * other event is ignored. The only state is the application reference passed to the constructor,
 * and each call handles at most one event.
 */
package il.cydetro.androminder;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class AndroMinderApplication_LifecycleAdapter implements GeneratedAdapter
{
    final AndroMinderApplication application;
    
    AndroMinderApplication_LifecycleAdapter(final AndroMinderApplication application) {
        this.application = application;
    }
    
    @Override
    public final void callMethods(final LifecycleOwner source, final Lifecycle.Event event, final boolean onAny, final MethodCallsLogger logger) {
        // With a logger, each handler runs only when logger.approveCall returns true for its method name.
        final boolean hasLogger = logger != null;
        // No handler here is bound to ON_ANY, so the catch-all pass does nothing and the specific
        // event is handled on the call where onAny is false.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (hasLogger && !logger.approveCall("onAppLaunch", 1)) {
                return;
            }
            this.application.onAppLaunch();
        }
        else if (event == Lifecycle.Event.ON_START) {
            if (hasLogger && !logger.approveCall("onMoveToForeground", 1)) {
                return;
            }
            this.application.onMoveToForeground();
        }
        else {
            // Events other than the three handled, such as ON_RESUME or ON_DESTROY, end here
            // without any call.
            if (event != Lifecycle.Event.ON_STOP) {
                return;
            }
            if (hasLogger && !logger.approveCall("onMoveToBackground", 1)) {
                return;
            }
            this.application.onMoveToBackground();
        }
    }
}
