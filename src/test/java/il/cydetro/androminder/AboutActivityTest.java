package il.cydetro.androminder;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static il.cydetro.androminder.AboutActivity.PARTICLE_SIZE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    // MainActivity's drawer starts it with a plain intent.
    private static AboutActivity open() {
        return Robolectric.buildActivity(AboutActivity.class, new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class)).setup().get();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(AboutActivity activity, int action, long downTime, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.onTouchEvent(event);
        event.recycle();
    }

    private static void tap(AboutActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, x, y);
        idle(50);
        touch(activity, MotionEvent.ACTION_UP, down, x, y);
        idle(700); // the single tap is confirmed after the double-tap timeout; a pop fades out
    }

    @Test
    public void showsTheAppNameAndVersion() throws Exception {
        AboutActivity activity = open();
        String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("AndroMinder\nVersion " + version, ((TextView) activity.findViewById(R.id.about_text_view)).getText().toString());
    }

    @Test
    public void particlesSpawnByThemselvesUpToTen() {
        AboutActivity activity = open();
        idle(3500);
        assertEquals(3, activity.container.getChildCount());
        idle(20000);
        assertEquals(10, activity.container.getChildCount());
    }

    // A tap on an empty place spawns a particle, a tap on it pops it with its sound, a fling
    // throws the particles near its start away without a sound and leaves the others.
    @Test
    public void tapSpawnsOrPopsAndFlingThrows() {
        // Paused, so the timer adds no particles of its own.
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().pause().get();
        tap(activity, 300, 900);
        assertEquals(1, activity.container.getChildCount());
        View particle = activity.container.getChildAt(0);
        float offset = 900 - (particle.getY() + particle.getHeight() / 2f); // status and action bars
        float x = particle.getX() + particle.getWidth() / 2f, y = particle.getY() + particle.getHeight() / 2f + offset;

        tap(activity, x, y);
        assertEquals(0, activity.container.getChildCount());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.pop));
        shadowOf(activity.soundPool).clearPlayed();

        tap(activity, x, y);
        tap(activity, x, y + 300); // beyond the fling's reach of four particle sizes
        assertEquals(2, activity.container.getChildCount());
        long down = SystemClock.uptimeMillis();
        touch(activity, MotionEvent.ACTION_DOWN, down, x, y);
        idle(10);
        touch(activity, MotionEvent.ACTION_MOVE, down, x + 200, y);
        idle(10);
        touch(activity, MotionEvent.ACTION_UP, down, x + 400, y);
        idle(1000);
        assertEquals(1, activity.container.getChildCount());
        assertEquals(y + 300 - offset, activity.container.getChildAt(0).getY() + PARTICLE_SIZE / 2f, 0.5f);
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.pop));
    }
}
