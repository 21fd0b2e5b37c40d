/*
 * Dims the whole view with translucent black except for a hole around the tip's bounds, shaped as
 * a circle, a rectangle or a rounded rectangle. setTip rebuilds the path and requests a redraw;
 * onDraw draws nothing until a tip is set.
 */
package il.cydetro.shared;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

public class MyTipHighlightView extends View {

	private ViewBounds tip;
	private final Path path = new Path();
	private Paint paint;

	public MyTipHighlightView(Context context) {
		super(context);
		init();
	}

	public MyTipHighlightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyTipHighlightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		initPaint();

		// Below API 18, clipPath is not supported with hardware acceleration, so the view draws in
		// software there.
		if(Build.VERSION.SDK_INT < 18)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * tip must not be null, since its shape is read at once.
	 */
	public void setTip(ViewBounds tip) {
		this.tip = tip;

		path.reset();

		// 0: circle, 1: rectangle, 2: rounded rectangle
		switch(this.tip.shape) {
			case 0:
				// The radius is half the larger side plus 10: a 100 by 60 tip gives 50 + 10 = 60.
				path.addCircle(this.tip.getCenterX(), this.tip.getCenterY(), Math.max(this.tip.width, this.tip.height) / 2 + 10, Path.Direction.CW);
				break;
			case 1:
				// Each side is pushed out by 10 pixels.
				path.addRect(this.tip.left - 10, this.tip.top - 10, this.tip.getRight() + 10,  this.tip.getBottom() + 10, Path.Direction.CW);
				break;
			case 2:
				// The float addRoundRect overload needs API 21; older devices get a
				// square-cornered rectangle.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					path.addRoundRect(this.tip.left - 10, this.tip.top - 10, this.tip.getRight() + 10,  this.tip.getBottom() + 10, 20, 20, Path.Direction.CW);
				else
					path.addRect(this.tip.left - 10, this.tip.top - 10, this.tip.getRight() + 10,  this.tip.getBottom() + 10, Path.Direction.CW);
				break;
		}
        
        // Inverse fill makes the path cover everything outside the shape. A shape other than 0
        // to 2 leaves the path empty, and the whole view is dimmed.
        path.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        
	    invalidate();
	 }
	
	private void initPaint() {
        paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setStrokeWidth(10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	
    	if(tip != null) {
	    	canvas.drawPath(path, paint);
	    	// Clipping to the inverse path limits drawColor to the area outside the hole; the
	    	// transparent paint draws nothing visible.
	    	canvas.clipPath(path);
	    	canvas.drawColor(Color.parseColor("#E0000000"));
    	}
    }
}
