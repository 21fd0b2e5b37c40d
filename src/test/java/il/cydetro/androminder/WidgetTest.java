/*
 * Tests both home-screen widgets through Robolectric's ShadowAppWidgetManager. createWidget runs
 * the provider and keeps the inflated view, whose buttons are tapped to read the intents they
 * start. For the big widget, the test drives MyWidgetRemoteViewsService's factory by hand as a
 * host would (onCreate, onDataSetChanged, then getViewAt). It applies the row into the widget's
 * ListView and taps it to reach the task editor. AppProcess.start runs before each test.
 */
package il.cydetro.androminder;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

import il.cydetro.model.Geofence2;
import il.cydetro.model.Recurrence;
import il.cydetro.model.Task2;

import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    /**
     * Tapping a view inflated from RemoteViews sends its PendingIntent; idle() runs the queued
     * work before the started activity is read and consumed.
     */
    private Intent click(View widget, int id) {
        widget.findViewById(id).performClick();
        idle();
        return shadowOf(context).getNextStartedActivity();
    }

    // Both widgets: "add" starts TransparentActivity's add-task action, "open app" the launcher;
    // both carry the widget's own id and kind.
    private void checkButtons(int widgetId, boolean mini) {
        View widget = widgets.getViewFor(widgetId);
        Intent add = click(widget, R.id.add_task_image_view);
        assertEquals(context.getPackageName() + ".add_task_widget", add.getAction());
        Intent open = click(widget, R.id.open_app_image_view);
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        for (Intent intent : new Intent[] {add, open}) {
            assertEquals(widgetId, intent.getIntExtra("INDEX", -1));
            // The fallback !mini makes a missing extra fail: for a mini widget, an absent extra
            // gives false, which is not the expected true.
            assertEquals(mini, intent.getBooleanExtra("IS_MINI_WIDGET", !mini));
        }
    }

    // Widgets of either kind placed later leave a widget's buttons alone.
    @Test
    public void miniWidgetHasTheTwoButtonsBesideOtherWidgets() {
        int mini = widgets.createWidget(MyWidgetMiniProvider.class, R.layout.widget_mini);
        // Extra widgets of both kinds are created after the checked ones, so the test fails if a
        // later update gives earlier widgets the newest widget's id.
        widgets.createWidget(MyWidgetMiniProvider.class, R.layout.widget_mini);
        int big = widgets.createWidget(MyWidgetProvider.class, R.layout.widget);
        widgets.createWidget(MyWidgetProvider.class, R.layout.widget);
        checkButtons(mini, true);
        checkButtons(big, false);
    }

    // APPWIDGET_UPDATE: the buttons, and the list rows that the host gets from the widget's
    // RemoteViewsService; a row opens its task in the editor.
    @Test
    public void bigWidgetShowsTheTaskListAndOpensARow() throws Exception {
        Task2 done = new Task2("done task");
        // Progress at max_progress makes the task done, which is why the title is expected to be
        // struck through below.
        done.progress = context.getResources().getInteger(R.integer.max_progress);
        Calendar calendar = Calendar.getInstance();
        // A reminder two days ahead lies in the future; the row's time text must end with its
        // relative form.
        calendar.add(Calendar.DAY_OF_YEAR, 2);
        done.reminder = new Recurrence(calendar.getTime());
        done.geofence = new Geofence2(new LatLng(32, 35), 150, 1, 10, false, 0, true, 3, "office");
        AndroMinderDatabase.getInstance(context).insertTask(done);

        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget);
        checkButtons(widgetId, false);

        Intent serviceIntent = new Intent(context, MyWidgetRemoteViewsService.class).putExtra("INDEX", widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(MyWidgetRemoteViewsService.class).onGetViewFactory(serviceIntent);
        // onCreate, then onDataSetChanged before getCount, in the order a host calls them; a count
        // of 1 shows that the finished task is still listed.
        factory.onCreate();
        factory.onDataSetChanged();
        assertEquals(1, factory.getCount());
        RemoteViews row = factory.getViewAt(0);
        // Without this flag the row is not handled as a collection child, and its click would not
        // be served through the list's template intent.
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD); // as the host marks collection rows
        ListView list = widgets.getViewFor(widgetId).findViewById(R.id.widget_list_view);
        View rowView = row.apply(context, list);

        TextView title = rowView.findViewById(R.id.title_text_view);
        assertEquals("done task", title.getText().toString());
        assertTrue((title.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertNotNull(title.getCompoundDrawablesRelative()[2]);
        assertEquals(done.progress, ((ProgressBar) rowView.findViewById(R.id.progress_bar)).getProgress());
        TextView time = rowView.findViewById(R.id.time_reminder_text_view);
        assertEquals(View.VISIBLE, time.getVisibility());
        assertTrue(time.getText().toString(), time.getText().toString().endsWith(done.reminder.formatRelative(context.getResources())));
        assertEquals(done.geofence.describe(context.getResources()) + "\n" + done.geofence.limitText(context.getResources()),
                ((TextView) rowView.findViewById(R.id.location_reminder_text_view)).getText().toString());

        // The host's list adapter serves the row; a tap on it.
        list.setAdapter(new ArrayAdapter<String>(context, 0, new String[] {""}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return rowView;
            }
        });
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        list.performItemClick(rowView, 0, 0);
        idle();
        Intent editor = shadowOf(context).getNextStartedActivity();
        assertEquals(TaskEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(done.id, editor.getIntExtra("TASK_ID", -1));
        // The editor opens for the finished task's id with REQ_CODE 2; the 0 fallback makes a
        // missing extra fail.
        assertEquals(2, editor.getIntExtra("REQ_CODE", 0));
    }
}
