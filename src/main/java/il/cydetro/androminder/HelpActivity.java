/*
 * Runs a step-by-step help tour over a list of ViewBounds tips received in the TIP_LIST extra.
 * MyTipHighlightView highlights one tip's target at a time, and the tip text plus a next button
 * are placed beside it. tipIndex is shared by the initial posted runnable, the button and a global
 * layout listener. Each press advances the index, and moving past the end sets RESULT_OK and
 * finishes. Placement is computed in the layout listener, once view sizes such as the button's are
 * measured. An empty or null list, or a configuration change handled by the activity, closes the
 * tour.
 */
package il.cydetro.androminder;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import il.cydetro.shared.AppUtils;
import il.cydetro.shared.MyTipHighlightView;
import il.cydetro.shared.ViewBounds;

import java.util.ArrayList;

public class HelpActivity extends AppCompatActivity
{
    private Button nextTipButton;
    /**
     * Used only to measure tip lines at the tip text size, so the box can be sized before it is
     * placed.
     */
    private Paint textPaint;
    /**
     * Index into tips of the tip now shown; a value equal to tips.size() means the tour is over.
     */
    private int tipIndex;
    private ArrayList<ViewBounds> tips;
    private MyTipHighlightView tipHighlightView;
    private TextView tipContentTextView;
    /**
     * Display width in pixels, read once here and used only to center tips marked centered.
     */
    private int screenWidth;
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_help);
        // Layout direction follows the same language preference that attachBaseContext applies.
        AppUtils.applyLayoutDirection(this, this.getString(R.string.preference_language_key));
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        (this.textPaint = new Paint()).setTextSize(this.getResources().getDimension(R.dimen.tip_content_text_size));
        this.tipHighlightView = this.findViewById(R.id.my_tip_highlight_view);
        this.tipContentTextView = this.findViewById(R.id.tip_content_text_view);
        this.tipContentTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Places the tip text and the next button beside the highlighted view
            @Override
            public final void onGlobalLayout() {
                // If tipIndex is already past the list, the activity finishes instead of reading
                // out of range.
                if (HelpActivity.this.tipIndex < HelpActivity.this.tips.size()) {
                    final Rect rect = new Rect();
                    final ViewBounds viewBounds = HelpActivity.this.tips.get(HelpActivity.this.tipIndex);
                    int textWidth = 0;
                    int linesHeight = 0;
                    // Each title line is measured separately: the box text width is the widest
                    // line, and the text height is the sum of the line heights.
                    for (final String line : viewBounds.title.split("\n")) {
                        HelpActivity.this.textPaint.getTextBounds(line, 0, line.length(), rect);
                        textWidth = Math.max(textWidth, rect.width());
                        linesHeight += rect.height();
                    }
                    final int textHeight = linesHeight + 20 * (viewBounds.title.split("\n").length - 1);
                    final int boxWidth = Math.max(textWidth, HelpActivity.this.nextTipButton.getWidth());
                    // The box stacks the text, a 30 pixel gap and the button; e.g. text 130 and
                    // button 48 give a box 208 high.
                    final int boxHeight = textHeight + HelpActivity.this.nextTipButton.getHeight() + 30;
                    int boxCenterX;
                    // A centered tip centers the box across the screen; otherwise X is offset from
                    // the target center by horizontalSide times half the summed widths plus 20.
                    if (viewBounds.centered) {
                        boxCenterX = HelpActivity.this.screenWidth / 2;
                    }
                    else {
                        // E.g. target center 500, target width 200, box width 300, horizontalSide
                        // 1: 500 + ((200 + 300) / 2 + 20) = 770, leaving a 20 pixel gap between
                        // target and box edges; horizontalSide -1 gives 230.
                        boxCenterX = viewBounds.getCenterX() + viewBounds.horizontalSide * ((viewBounds.width + boxWidth) / 2 + 20);
                    }
                    // verticalSide scales the vertical offset the same way; a verticalSide of 0
                    // centers the box on the target.
                    final int boxCenterY = viewBounds.getCenterY() + viewBounds.verticalSide * ((viewBounds.height + boxHeight) / 2 + 20);
                    // Text is centered on boxCenterX by its widest line; the button is centered on it
                    // and its bottom meets the box bottom.
                    HelpActivity.this.tipContentTextView.setX(boxCenterX - textWidth / 2);
                    // Y is the box top, so the text starts at the top of the box and the button
                    // takes the bottom.
                    HelpActivity.this.tipContentTextView.setY(boxCenterY - boxHeight / 2);
                    HelpActivity.this.nextTipButton.setX(boxCenterX - HelpActivity.this.nextTipButton.getWidth() / 2);
                    HelpActivity.this.nextTipButton.setY(boxCenterY + boxHeight / 2 - HelpActivity.this.nextTipButton.getHeight());
                }
                else {
                    HelpActivity.this.finish();
                }
            }
        });
        (this.nextTipButton = this.findViewById(R.id.next_tip_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
                // Pressing past the last tip returns RESULT_OK and closes.
                ++HelpActivity.this.tipIndex;
                if (HelpActivity.this.tipIndex < HelpActivity.this.tips.size()) {
                    // Only the highlight and text are changed here; positions are left to the
                    // global layout listener.
                    HelpActivity.this.tipHighlightView.setTip(HelpActivity.this.tips.get(HelpActivity.this.tipIndex));
                    HelpActivity.this.tipContentTextView.setText(HelpActivity.this.tips.get(HelpActivity.this.tipIndex).title);
                }
                else {
                    HelpActivity.this.setResult(RESULT_OK);
                    HelpActivity.this.finish();
                }
            }
        });
        if (this.getIntent() != null) {
            // The extra is cast to ArrayList<ViewBounds>, so any other serialized type throws
            // ClassCastException here.
            this.tips = (ArrayList<ViewBounds>)this.getIntent().getSerializableExtra("TIP_LIST");
            if (this.tips == null || this.tips.isEmpty()) {
                this.finish();
            }
            else {
                this.tipIndex = 0;
                // The first tip is applied in a posted runnable, which runs on the main thread
                // after onCreate has returned.
                this.nextTipButton.post(new Runnable() {
                    @Override
                    public final void run() {
                        HelpActivity.this.tipHighlightView.setTip(HelpActivity.this.tips.get(HelpActivity.this.tipIndex));
                        HelpActivity.this.tipContentTextView.setText(HelpActivity.this.tips.get(HelpActivity.this.tipIndex).title);
                    }
                });
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    protected void attachBaseContext(final Context context) {
        // As in onCreate, the language preference key selects the language applied to this
        // activity's base context.
        super.attachBaseContext(AppUtils.applyLanguage(context, context.getString(R.string.preference_language_key)));
    }
    
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Positions rest on screenWidth, read once in onCreate, so a configuration change the
        // activity handles itself ends the tour instead of recomputing it.
        this.finish();
    }
}
