/*
 * Tests the theme picker that Settings' theme item opens: a tapped cell previews its theme,
 * approve stores it and cancel leaves the old one. pick() drives Settings to capture the intent it
 * starts for a result and builds ThemeEditorActivity from that intent. It then lays out the grid
 * so that cells exist and taps one. Each test then presses approve or cancel and checks the result
 * code, the stored index and the screens that read the theme afterwards. AppProcess.start() runs
 * before each test.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static il.cydetro.androminder.AppProcess.click;
import static il.cydetro.androminder.AppProcess.openSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThemeEditorActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    /** Opens the picker from Settings' theme item and taps the theme at index. */
    private ThemeEditorActivity pick(int index) {
        SettingsActivity settings = openSettings();
        click(settings, R.string.preference_theme_key, null);
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        ThemeEditorActivity activity = Robolectric.buildActivity(ThemeEditorActivity.class, intent).setup().get();
        // Runs work that setup posted to the main looper before the grid is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        assertEquals(10, grid.getAdapter().getItemCount());
        // Robolectric gives the grid no size of its own, so it is measured and laid out by hand at
        // 480 by 5000 pixels; the tall height gives room for cells to be bound, so the view holder
        // at index has a view to tap.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 5000);
        grid.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.theme_layout).performClick();
        // The preview recolours the cells' names.
        int primary = app.getResources().getColor(ThemeManager.THEMES[index].primaryColor);
        // Child 0 is checked rather than the tapped cell, so with index 5 or 7 this shows that the
        // preview recolours cells other than the chosen one.
        assertEquals(primary, ((TextView) grid.getChildAt(0).findViewById(R.id.theme_text_view)).getCurrentTextColor());
        return activity;
    }

    @Test
    public void approve_savesTheTheme_refreshesWidgets_andLaterScreensUseIt() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Makes the shadow rebuild the widget's view on each update, so getViewFor(mini) below
        // shows the redraw after approval and not the first layout.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int mini = widgets.createWidget(MyWidgetMiniProvider.class, R.layout.widget_mini);
        // Precondition: before picking, the current theme is the one titled theme_smart_droid;
        // titles are compared as strings.
        assertEquals(app.getString(R.string.theme_smart_droid), app.getString(ThemeManager.getTheme(app).titleRes));

        ThemeEditorActivity activity = pick(5);
        activity.findViewById(R.id.approve_image_view).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The chosen index is stored as an int under key "l" in the default SharedPreferences; the
        // -1 fallback makes a missing key fail.
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("l", -1));

        Theme beach = ThemeManager.THEMES[5];
        ImageView addTask = widgets.getViewFor(mini).findViewById(R.id.add_task_image_view);
        // The widget's add icon is a BitmapDrawable, and the shadow reports the resource it was
        // decoded from, so the check holds only after the widget was redrawn with the new theme.
        assertEquals(beach.addIconRes, shadowOf(((BitmapDrawable) addTask.getDrawable()).getBitmap()).getCreatedFromResId());
        // This activity is built after approval with only REQ_CODE in its intent, so its add icon
        // must come from the stored theme.
        MenuEditorActivity next = Robolectric.buildActivity(MenuEditorActivity.class,
                new Intent(app, MenuEditorActivity.class).putExtra("REQ_CODE", 17)).setup().get();
        ImageView add = next.findViewById(R.id.add_item_image_view);
        assertEquals(beach.addIconRes, shadowOf(add.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void cancel_keepsTheTheme() {
        ThemeEditorActivity activity = pick(7);
        activity.findViewById(R.id.cancel_image_view).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // After cancel the index is still 2, and getTheme resolves it to THEMES[2].
        assertEquals(2, ThemeManager.getThemeIndex(app));
        assertEquals(ThemeManager.THEMES[2], ThemeManager.getTheme(app));
    }
}
