package il.cydetro.androminder;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;

import il.cydetro.shared.AppUtils;

final class AboutActivity$9 extends GestureDetector.SimpleOnGestureListener
{
    final AboutActivity activity;
    
    AboutActivity$9(final AboutActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final boolean onFling(final MotionEvent motionEvent, final MotionEvent motionEvent2, final float n, final float n2) {
        // A fling with no down event is ignored.
        if (motionEvent != null) {
            AboutActivity.flingAt(this.activity, motionEvent.getX(), this.contentY(motionEvent), n, n2);
        }
        return false;
    }
    
    @Override
    public final boolean onSingleTapConfirmed(final MotionEvent motionEvent) {
        final float x = motionEvent.getX();
        final float max = this.contentY(motionEvent);
        // A new particle spawns only when consumeTapAt returns false.
        if (!AboutActivity.consumeTapAt(this.activity, x, max)) {
            AboutActivity.spawnAt(this.activity, x, max);
        }
        // Returning false leaves the tap unconsumed by this listener.
        return false;
    }
    
    private float contentY(final MotionEvent motionEvent) {
        // Touch Y is shifted into content coordinates by taking off the status bar height, and below
        // that the action bar height.
        final float n2 = motionEvent.getY() - AppUtils.getStatusBarHeight(this.activity);
        final AboutActivity activity = this.activity;
        // Height of the action bar, if any, is taken off the tap position as well
        int n3;
        if (activity != null && activity.getSupportActionBar() != null) {
            final Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            n3 = activity.getSupportActionBar().getHeight();
        }
        else {
            n3 = 0;
        }
        // Clamped at 0 so a touch over the bars maps to the top edge.
        return Math.max(0.0f, n2 - n3);
    }
}
