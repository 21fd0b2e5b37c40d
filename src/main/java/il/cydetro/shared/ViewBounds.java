package il.cydetro.shared;

import android.view.View;

import java.io.Serializable;

// Where a view sits on the screen, taken when the tip is built, and how HelpActivity shows its
// tip. It keeps no View, so a list of them can travel as the "TIP_LIST" extra.
public final class ViewBounds implements Serializable
{
	public final int left;
	public final int top;
	public final int width;
	public final int height;
	// 0 circle, 1 rectangle, 2 rounded rectangle
	public final int shape;
	public final String title;
	// Horizontal side of the tip box: -1 left, 0 centred, 1 right
	public final int horizontalSide;
	// Vertical side of the tip box: -1 above, 0 centred, 1 below
	public final int verticalSide;
	// True centres the tip box across the screen
	public final boolean centered;

	// topOffset is subtracted from the screen top, since HelpActivity's content starts under the
	// status bar.
	public ViewBounds(View view, int topOffset, int shape, String title, int horizontalSide, int verticalSide, boolean centered)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		this.left = location[0];
		this.top = location[1] - topOffset;
		this.width = view.getWidth();
		this.height = view.getHeight();
		this.shape = shape;
		this.title = title;
		this.horizontalSide = horizontalSide;
		this.verticalSide = verticalSide;
		this.centered = centered;
	}

	// For large targets: a rounded rectangle with the tip box centred horizontally.
	public ViewBounds(View view, int topOffset, String title, int verticalSide, boolean centered)
	{
		this(view, topOffset, 2, title, 0, verticalSide, centered);
	}

	public int getCenterX() {return left + width / 2;}
	public int getCenterY() {return top + height / 2;}
	public int getRight() {return left + width;}
	public int getBottom() {return top + height;}
}
