/*
 * Builds the small home-screen widget. For each widget id the system asks to update, it inflates
 * widget_mini, sets the add icon from the current theme and wires two click targets. Tapping add
 * opens TransparentActivity with the add_task_widget action; tapping the other image opens
 * SplashActivity. Both intents carry the widget id and IS_MINI_WIDGET true.
 */
package il.cydetro.androminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

public class MyWidgetMiniProvider extends AppWidgetProvider
{
    @Override
    /**
     * onReceive() receives broadcast intents about the appWidget / AppWidgetProvider, and dispatches them to the right methods below automatically
     **/
    public void onReceive(Context context, Intent intent)
    {
        // Only delegates, so the base class still routes update broadcasts to onUpdate.
        super.onReceive(context, intent);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Each id gets its own views because the click intents embed that id.
        for (int appWidgetId: appWidgetIds)
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context, appWidgetId));
    }


    public static RemoteViews createRemoteViews(Context context, int appWidgetId)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_mini);

        Theme theme = ThemeManager.getTheme(context);
        // The icon is decoded from the theme's resource on every build, so a theme change shows
        // after the next update.
        remoteViews.setImageViewBitmap(R.id.add_task_image_view, BitmapFactory.decodeResource(context.getResources(), theme.addIconRes));


        Intent intentAddTaskTransparent = new Intent(context, TransparentActivity.class);
        intentAddTaskTransparent.setAction(context.getPackageName() + ".add_task_widget");
        intentAddTaskTransparent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intentAddTaskTransparent.putExtra("INDEX", appWidgetId);
        intentAddTaskTransparent.putExtra("IS_MINI_WIDGET", true);
        // Extras do not make PendingIntents distinct. FLAG_UPDATE_CURRENT replaces the extras of
        // an existing equal one, so the widget id is the request code: each widget keeps its own.
        PendingIntent pendingAddTaskTransparent = PendingIntent.getActivity(context, appWidgetId, intentAddTaskTransparent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.add_task_image_view, pendingAddTaskTransparent);

        Intent intentOpenApp = new Intent(context, SplashActivity.class);
        intentOpenApp.putExtra("INDEX", appWidgetId);
        intentOpenApp.putExtra("IS_MINI_WIDGET", true);
        // This uses the same request code as the add-task intent without clashing: the target
        // activity differs, so the two PendingIntents aren't equal.
        PendingIntent pendingOpenApp = PendingIntent.getActivity(context, appWidgetId, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.open_app_image_view, pendingOpenApp);


        return remoteViews;
    }
}
