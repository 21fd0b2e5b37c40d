/*
 * Runs as a JUnit test under Robolectric with native graphics mode, so drawing the decor view
 * fills a real ARGB bitmap instead of doing nothing. All the work happens in the one test method.
 * It calls startActivity for each hop of the launch chain and printTexts on the final view tree.
 */
package il.cydetro.androminder;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host would: the manifest's content providers first, then its launcher
 * activity, following the activities it starts to the one on top. Prints that screen and saves
 * a screenshot of it to target/launch.png. Run with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager pm = context.getPackageManager();
        // GET_PROVIDERS fills providers from the package info. Each provider is created with its
        // own ProviderInfo, so its authority and meta-data match the declaration, and this happens
        // before any activity starts and could query it.
        for (ProviderInfo info : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
        Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
        // The launch intent names the launcher activity explicitly, which startActivity needs
        // because it loads the class from the intent's component.
        Activity top = startActivity(intent);
        // Each activity may start another one. The loop keeps building whatever the current top
        // queued until it queues nothing, so top ends on the screen actually left showing.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
            top = startActivity(next);
        }
        // Drains posted main-looper work so delayed UI updates land before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View decor = top.getWindow().getDecorView();
        System.out.println("Activity: " + top.getClass().getName());
        System.out.println("Title: " + top.getTitle());
        printTexts(decor);
        // Math.max(1, ...) keeps createBitmap from failing when layout left the decor at width or
        // height 0. In that case the screenshot is a 1x1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/launch.png");
        // Creates target/ if it is missing, since FileOutputStream does not create parent
        // directories.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private static Activity startActivity(Intent intent) throws ClassNotFoundException {
        // Only explicit intents work here. The component's class is loaded and built with that
        // same intent, so the activity's getIntent() returns it.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible, so the returned activity
        // is in the foreground.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree, so only text a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
