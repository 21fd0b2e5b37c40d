package il.cydetro.androminder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

import il.cydetro.shared.AppUtils;

/**
 * The about screen: the app's name and version over a field of particles that spawn by
 * themselves, pop on a tap and fly off on a fling.
 */
public class AboutActivity extends AppCompatActivity
{
    static final int PARTICLE_SIZE = 64;
    static final int[] PARTICLE_COLORS = {0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFFF9A825, 0xFF6A1B9A};

    ViewGroup container;
    int screenWidth;
    int screenHeight;
    final Random random = new Random();
    SoundPool soundPool;
    int soundId;

    private GestureDetector gestureDetector;
    // The timer ticks on the main thread once a second while the screen is shown.
    private final Handler timer = new Handler();
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            new SpawnTick(AboutActivity.this).run();
            timer.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(ThemeManager.getTheme(getApplicationContext()).styleRes, true);

        setContentView(R.layout.activity_about);

        AppUtils.applyLayoutDirection(this, getString(R.string.preference_language_key));

        container = findViewById(R.id.about_container);
        String version = "";
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The app's own package is always found.
        }
        ((TextView) findViewById(R.id.about_text_view)).setText(getString(R.string.app_name) + "\n" + getString(R.string.about_version_format, version));

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        gestureDetector = new GestureDetector(this, new ParticleGestureListener(this));

        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(this, R.raw.pop, 1);
    }

    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(AppUtils.applyLanguage(base, base.getString(R.string.preference_language_key)));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        timer.postDelayed(tick, 1000);
    }

    @Override
    protected void onPause()
    {
        timer.removeCallbacks(tick);
        super.onPause();
    }

    @Override
    protected void onDestroy()
    {
        soundPool.release();
        soundPool = null;
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    static void spawnAt(AboutActivity activity, float x, float y)
    {
        Particle particle = new Particle(activity, PARTICLE_COLORS[activity.random.nextInt(PARTICLE_COLORS.length)]);
        particle.setX(x - PARTICLE_SIZE / 2f);
        particle.setY(y - PARTICLE_SIZE / 2f);
        activity.container.addView(particle, new FrameLayout.LayoutParams(PARTICLE_SIZE, PARTICLE_SIZE));
    }

    // Throws the particles within four particle sizes of the fling's start along its velocity.
    static void flingAt(AboutActivity activity, float x, float y, float velocityX, float velocityY)
    {
        for (int i = 0; i < activity.container.getChildCount(); i++)
        {
            View child = activity.container.getChildAt(i);
            if (child instanceof Particle && Math.hypot(child.getX() + PARTICLE_SIZE / 2f - x, child.getY() + PARTICLE_SIZE / 2f - y) < 4 * PARTICLE_SIZE)
                ((Particle) child).end(velocityX / 2, velocityY / 2, false);
        }
    }

    // Pops the particle under the tap, if there is one.
    static boolean consumeTapAt(AboutActivity activity, float x, float y)
    {
        for (int i = activity.container.getChildCount() - 1; i >= 0; i--)
        {
            View child = activity.container.getChildAt(i);
            if (child instanceof Particle && x >= child.getX() && x < child.getX() + PARTICLE_SIZE && y >= child.getY() && y < child.getY() + PARTICLE_SIZE)
            {
                ((Particle) child).end(0, 0, true);
                return true;
            }
        }
        return false;
    }

    /**
     * A solid circle. When it is popped or thrown it fades out and then removes itself.
     */
    static final class Particle extends View
    {
        final AboutActivity activity;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Particle(AboutActivity activity, int color)
        {
            super(activity);
            this.activity = activity;
            paint.setColor(color);
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2f, paint);
        }

        void end(float dx, float dy, boolean playSound)
        {
            float scale = playSound ? 1.5f : 1f;
            animate().translationXBy(dx).translationYBy(dy).scaleX(scale).scaleY(scale).alpha(0f).setDuration(playSound ? 150 : 600)
                    .withEndAction(new RemoveAfterFade(this, playSound));
        }

        static final class RemoveAfterFade implements Runnable
        {
            final Particle particle;
            final boolean playSound;

            RemoveAfterFade(final Particle particle, final boolean playSound) {
                this.particle = particle;
                this.playSound = playSound;
            }

            @Override
            public final void run() {
                // The view is removed whether or not sound plays.
                this.particle.activity.container.removeView(this.particle);
                // Sound needs both the flag and an existing SoundPool.
                if (this.playSound && this.particle.activity.soundPool != null) {
                    // Full volume on both channels, priority 1, no loop, normal rate.
                    this.particle.activity.soundPool.play(this.particle.activity.soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                }
            }
        }
    }

    /**
     * Run by the timer: adds a particle at a random place while there are fewer than ten.
     */
    static final class SpawnTick implements Runnable
    {
        final AboutActivity activity;

        SpawnTick(final AboutActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Caps the particles at ten, and skips screens of PARTICLE_SIZE px or less, where the
            // nextInt bound would not be positive.
            if (this.activity.container.getChildCount() < 10 && this.activity.screenWidth > PARTICLE_SIZE && this.activity.screenHeight > PARTICLE_SIZE) {
                this.activity.runOnUiThread(new SpawnAtRandom(this));
            }
        }
    }

    static final class SpawnAtRandom implements Runnable
    {
        final SpawnTick tick;

        SpawnAtRandom(final SpawnTick tick) {
            this.tick = tick;
        }

        @Override
        public final void run() {
            final AboutActivity activity = this.tick.activity;
            // nextInt(screenWidth - PARTICLE_SIZE) + PARTICLE_SIZE / 2 keeps the spawn point half a
            // particle (32 px) from each edge; a width of 1080 gives x in 32..1047.
            final int x = activity.random.nextInt(activity.screenWidth - PARTICLE_SIZE) + PARTICLE_SIZE / 2;
            AboutActivity.spawnAt(activity, x, activity.random.nextInt(activity.screenHeight - PARTICLE_SIZE) + PARTICLE_SIZE / 2);
        }
    }

    /**
     * A tap pops the particle under it or spawns a new one there; a fling throws the particles
     * near its start.
     */
    static final class ParticleGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        final AboutActivity activity;

        ParticleGestureListener(final AboutActivity activity) {
            this.activity = activity;
        }

        @Override
        public final boolean onFling(final MotionEvent down, final MotionEvent move, final float velocityX, final float velocityY) {
            // A fling with no down event is ignored.
            if (down != null) {
                AboutActivity.flingAt(this.activity, down.getX(), this.contentY(down), velocityX, velocityY);
            }
            return false;
        }

        @Override
        public final boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
            final float x = motionEvent.getX();
            final float y = this.contentY(motionEvent);
            // A new particle spawns only when consumeTapAt returns false.
            if (!AboutActivity.consumeTapAt(this.activity, x, y)) {
                AboutActivity.spawnAt(this.activity, x, y);
            }
            // Returning false leaves the tap unconsumed by this listener.
            return false;
        }

        private float contentY(final MotionEvent motionEvent) {
            // Touch Y is shifted into content coordinates by taking off the status bar height, and below
            // that the action bar height.
            final float belowStatusBar = motionEvent.getY() - AppUtils.getStatusBarHeight(this.activity);
            final AboutActivity activity = this.activity;
            // Height of the action bar, if any, is taken off the tap position as well
            int actionBarHeight;
            if (activity != null && activity.getSupportActionBar() != null) {
                final Rect rect = new Rect();
                activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                actionBarHeight = activity.getSupportActionBar().getHeight();
            }
            else {
                actionBarHeight = 0;
            }
            // Clamped at 0 so a touch over the bars maps to the top edge.
            return Math.max(0.0f, belowStatusBar - actionBarHeight);
        }
    }
}
