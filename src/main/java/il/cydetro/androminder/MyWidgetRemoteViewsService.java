/*
 * Supplies the widget task list's row views through a TaskListRemoteViewsFactory whose context
 * uses the app's chosen language.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViewsService;

import il.cydetro.shared.AppUtils;

public class MyWidgetRemoteViewsService extends RemoteViewsService
{
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent)
    {
        // The intent, with its INDEX extra and data URI, isn't read here. The base context passed
        // on is the language-wrapped one set in attachBaseContext.
        return new TaskListRemoteViewsFactory(this.getBaseContext());
    }


    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(AppUtils.applyLanguage(newBase, newBase.getString(R.string.preference_language_key)));
    }
}
