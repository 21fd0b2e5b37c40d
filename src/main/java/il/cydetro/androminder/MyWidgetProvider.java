/*
 * Builds the full home-screen widget the same way as the mini one, but with IS_MINI_WIDGET false
 * and with a task list. onUpdate rebuilds the views per widget id. createRemoteViews sets the
 * themed add icon and the add-task and open-app clicks. It also sets a click template for list
 * rows that opens TaskEditorActivity, and binds the list to MyWidgetRemoteViewsService, which
 * supplies the rows.
 */
package il.cydetro.androminder;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.RemoteViews;

public class MyWidgetProvider extends AppWidgetProvider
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

        // Each id gets its own views because the click intents and list adapter intent embed that
        // id.
        for (int appWidgetId : appWidgetIds)
            appWidgetManager.updateAppWidget(appWidgetId, createRemoteViews(context, appWidgetId));
    }


    public static RemoteViews createRemoteViews(Context context, int appWidgetId)
    {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);


        Theme theme = ThemeManager.getTheme(context);
        remoteViews.setImageViewBitmap(R.id.add_task_image_view, BitmapFactory.decodeResource(context.getResources(), theme.addIconRes));


        Intent intentAddTaskTransparent = new Intent(context, TransparentActivity.class);
        intentAddTaskTransparent.setAction(context.getPackageName() + ".add_task_widget");
        intentAddTaskTransparent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intentAddTaskTransparent.putExtra("INDEX", appWidgetId);
        intentAddTaskTransparent.putExtra("IS_MINI_WIDGET", false);
        // The widget id is the request code, so each widget's add-task intent keeps its own extras
        // under FLAG_UPDATE_CURRENT.
        PendingIntent pendingAddTaskTransparent = PendingIntent.getActivity(context, appWidgetId, intentAddTaskTransparent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.add_task_image_view, pendingAddTaskTransparent);

        Intent intentOpenApp = new Intent(context, SplashActivity.class);
        intentOpenApp.putExtra("INDEX", appWidgetId);
        intentOpenApp.putExtra("IS_MINI_WIDGET", false);
        // No clash with the add-task intent despite the shared request code, since the target
        // activity differs.
        PendingIntent pendingOpenApp = PendingIntent.getActivity(context, appWidgetId, intentOpenApp, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.open_app_image_view, pendingOpenApp);


        Intent intentTaskEditor = new Intent(context, TaskEditorActivity.class);
        intentTaskEditor.putExtra("INDEX", appWidgetId);
        intentTaskEditor.putExtra("REQ_CODE", 2);
        intentTaskEditor.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // Template for taps on list rows: items in a collection widget launch through such a
        // template, each row adding its own fill-in data. REQ_CODE 2 is passed on to the editor.
        PendingIntent pendingTaskEditor = PendingIntent.getActivity(context, 0, intentTaskEditor, PendingIntent.FLAG_UPDATE_CURRENT);

        remoteViews.setPendingIntentTemplate(R.id.widget_list_view, pendingTaskEditor);

        // Without the data URI set below, intents for different widgets would compare equal, since
        // extras are ignored, and one adapter would serve them all.
        Intent intent = new Intent(context, MyWidgetRemoteViewsService.class);
        intent.putExtra("INDEX", appWidgetId);

        // Encode the extras into the data URI so the intent is distinct per widget
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        // Binds the list view to the service, which the system then asks for the row views.
        remoteViews.setRemoteAdapter(R.id.widget_list_view, intent);

        return remoteViews;
    }
}
