/*
 * Tests the help screen that walks through a list of tips, each highlighting a view of the screen
 * that opened it. Tours come from the menu editor, the task list and the place editor, each
 * started from its help menu item, with the tip list read from the "TIP_LIST" extra. checkTip
 * draws the dimming view into a bitmap and reads pixels to check what is cleared and what is
 * dimmed, then checks that the tip's text and button lie inside the window on the requested sides.
 * tour presses "next" once per tip and expects the screen to finish with RESULT_OK.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import il.cydetro.model.Task2;
import il.cydetro.shared.AppUtils;
import il.cydetro.shared.ViewBounds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import static il.cydetro.androminder.AppProcess.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make the dimming view's drawing produce real pixels, which checkTip reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
    }

    private static HelpActivity start(Intent intent) {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        idle();
        return help;
    }

    /** Checks the dimming around the shown tip and where its text went; returns the tip text. */
    private static String checkTip(HelpActivity help, ViewBounds tip) {
        View dim = help.findViewById(R.id.my_tip_highlight_view);
        // The bitmap has the dimming view's size, so a tip's screen coordinates under the status
        // bar index it directly.
        Bitmap bitmap = Bitmap.createBitmap(dim.getWidth(), dim.getHeight(), Bitmap.Config.ARGB_8888);
        dim.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(tip.getCenterX(), tip.getCenterY()));                 // the target shows through
        // The reach goes just past the cleared shape: half the larger side for a circle, half the
        // height otherwise, plus 15 px. A 100 by 40 target gives 65 for a circle and 35 for a
        // rectangle.
        int reach = (tip.shape == 0 ? Math.max(tip.width, tip.height) : tip.height) / 2 + 15;
        // The dimmed sample is taken below the target when that stays inside the bitmap, else
        // above it.
        int outside = tip.getCenterY() + reach < bitmap.getHeight() ? tip.getCenterY() + reach : tip.getCenterY() - reach;
        // getPixel returns packed ARGB, so dimmed pixels read as alpha E0 over black.
        assertEquals(0xE0000000, bitmap.getPixel(tip.getCenterX(), outside));                 // the rest is dimmed
        // Sampling 8 px up and left of the corner needs the target at least 8 px from the top and
        // left edges.
        if (tip.left >= 8 && tip.top >= 8) // just outside the corner: only a plain rectangle leaves it clear
            assertEquals(tip.shape == 1 ? 0 : 0xE0000000, bitmap.getPixel(tip.left - 8, tip.top - 8));
        TextView text = help.findViewById(R.id.tip_content_text_view);
        View next = help.findViewById(R.id.next_tip_button);
        for (View view : new View[] {text, next}) {                                              // the tip stays in the window
            assertTrue(view.getX() >= 0 && view.getX() + view.getWidth() <= dim.getWidth());
            assertTrue(view.getY() >= 0 && view.getY() + view.getHeight() <= dim.getHeight());
        }
        // A tip below its target puts the text under the target's centre; one above puts the
        // button's bottom above it.
        if (tip.verticalSide > 0)
            assertTrue(text.getY() > tip.getCenterY());
        else if (tip.verticalSide < 0)
            assertTrue(next.getY() + next.getHeight() < tip.getCenterY());
        if (tip.horizontalSide < 0)
            assertTrue(next.getX() + next.getWidth() < tip.getCenterX());
        return text.getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tour_highlightsEachTargetInTurn_andEndsWithOk() {
        // A launch of the main screen first creates the categories the menu editor lists.
        MainActivityTest.launch(); // the categories the menu editor lists
        MenuEditorActivity editor = Robolectric.buildActivity(MenuEditorActivity.class,
                new Intent(app, MenuEditorActivity.class).putExtra("REQ_CODE", 17)).setup().get();
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_help);
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ArrayList<ViewBounds> tips = (ArrayList<ViewBounds>) intent.getSerializableExtra("TIP_LIST");
        // No screen uses a plain rectangle; one is added to the editor's own list.
        tips.add(new ViewBounds(editor.findViewById(R.id.approve_image_view), AppUtils.getStatusBarHeight(editor), 1, "rect", 0, 0, false));
        // The changed list is put back into the intent, so the help screen receives the added
        // rectangle tip.
        intent.putExtra("TIP_LIST", tips);

        tour(intent);
    }

    /** Pages through the tips of the help screen the intent starts, checking each one. */
    @SuppressWarnings("unchecked")
    private static void tour(Intent intent) {
        // The tips are read before the screen starts so each shown tip can be matched to its title
        // in order.
        ArrayList<ViewBounds> tips = (ArrayList<ViewBounds>) intent.getSerializableExtra("TIP_LIST");
        HelpActivity help = start(intent);
        for (int i = 0; i < tips.size(); i++) {
            assertEquals(tips.get(i).title, checkTip(help, tips.get(i)));
            // Each "next" moves to the following tip; after the last one the screen finishes.
            help.findViewById(R.id.next_tip_button).performClick();
            idle();
        }
        assertTrue(help.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void taskListTour_onAListLongerThanTheScreen_startsOnTheExampleRow() {
        MainActivityTest.launch();
        // Seven tasks plus the example row make the list longer than the screen.
        for (int i = 0; i < 7; i++)
            AndroMinderDatabase.getInstance(app).insertTask(new Task2("task " + i));
        MainActivity main = MainActivityTest.launch().get();
        shadowOf(main).clickMenuItem(R.id.action_help);
        // 20 ms of main-looper time pass before the intent is read, so work posted by the help
        // action runs first.
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        Intent intent = shadowOf(main).getNextStartedActivity();
        View row = ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0);
        TextView title = row.findViewById(R.id.title_text_view);
        assertEquals("Example", title.getText().toString());
        int[] at = new int[2];
        title.getLocationOnScreen(at);
        ViewBounds first = ((ArrayList<ViewBounds>) intent.getSerializableExtra("TIP_LIST")).get(0);
        // The first tip lies on the example row's title, measured from under the status bar, and
        // is not above the top of the window.
        assertEquals(at[1] - AppUtils.getStatusBarHeight(main), first.top);
        assertTrue(first.top >= 0);
        tour(intent);
    }

    @Test
    public void placeEditorTour_keepsEachTipInTheWindow() {
        // REQ_CODE 18 opens the place editor for a new zone; its tour checks that each tip stays
        // inside the window.
        GeofenceEditorActivity editor = Robolectric.buildActivity(GeofenceEditorActivity.class,
                new Intent(app, GeofenceEditorActivity.class).putExtra("REQ_CODE", 18)).setup().get();
        idle();
        shadowOf(editor).clickMenuItem(R.id.action_help);
        tour(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void emptyList_endsAtOnce() {
        Intent intent = new Intent(app, HelpActivity.class).putExtra("TIP_LIST", new ArrayList<ViewBounds>());
        // An empty tip list finishes the screen during create, before any tip is shown.
        assertTrue(Robolectric.buildActivity(HelpActivity.class, intent).create().get().isFinishing());
    }
}
