package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import il.cydetro.model.Task2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AndroMinderDatabase db;
    private TaskEditorActivity activity;

    @Before
    public void setUp() throws Exception {
        AppProcess.start();
        db = AndroMinderDatabase.getInstance(app);
        // As on a device, the public directories lie in the external storage that the
        // FileProvider's external-path roots name.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }


    private void start(int reqCode, Task2 task, int page) {
        Intent intent = new Intent(app, TaskEditorActivity.class).putExtra("REQ_CODE", reqCode);
        if (task != null) {
            db.insertTask(task);
            intent.putExtra("TASK_ID", task.id);
        }
        activity = Robolectric.buildActivity(TaskEditorActivity.class, intent).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(page).select();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) {
        assertTrue(view(id).performClick());
        idle();
    }

    private void grant(int requestCode, String permission) {
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(requestCode, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(permission);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
    }

    private void answer(ShadowActivity.IntentForResult r, Intent data) {
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, data);
        idle();
    }

    private Task2 approve() {
        click(R.id.approve_image_view);
        return db.getTaskById(shadowOf(activity).getResultIntent().getIntExtra("TASK_ID", -1));
    }

    /** A camera app for the capture action, the system chooser, and the public directory. */
    private void device(String captureAction, String directory) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        for (String action : new String[]{captureAction, Intent.ACTION_CHOOSER}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example.camera";
            info.activityInfo.name = "App";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
        Environment.getExternalStoragePublicDirectory(directory).mkdirs();
    }

    /** The chooser started under requestCode: the gallery of type plus one camera intent. */
    private Uri chooser(int requestCode, String type, String captureAction) {
        ShadowActivity.IntentForResult r = shadowOf(activity).peekNextStartedActivityForResult();
        assertEquals(requestCode, r.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, r.intent.getAction());
        Intent gallery = r.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals(type, gallery.getType());
        Parcelable[] cameras = r.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, cameras.length);
        assertEquals(captureAction, ((Intent) cameras[0]).getAction());
        Uri output = ((Intent) cameras[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("il.cydetro.androminder.fileprovider", output.getAuthority());
        return output;
    }

    private static File dcimFile(Uri output) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AndroMinder/" + output.getLastPathSegment());
    }

    @Test
    public void textNoteIsSavedOnApproveAndDeleteClearsIt() {
        start(1, null, 0);
        ((EditText) view(R.id.text_note_edit_text)).setText("Milk");
        assertEquals("Milk", approve().subtitle);

        Task2 task = new Task2("With note");
        task.subtitle = "Old";
        start(2, task, 0);
        assertEquals("Old", ((EditText) view(R.id.text_note_edit_text)).getText().toString());
        click(R.id.delete_note_image_view);
        assertEquals("", ((EditText) view(R.id.text_note_edit_text)).getText().toString());
        assertNull(approve().subtitle);
    }

    @Test
    public void imageNoteFromTheCameraShowsTheRotatedPhotoAndFromTheGalleryKeepsItsPath() throws Exception {
        device(MediaStore.ACTION_IMAGE_CAPTURE, Environment.DIRECTORY_DCIM);
        start(1, null, 1);
        click(R.id.add_image_note_image_view);
        grant(10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri output = chooser(3, "image/*", MediaStore.ACTION_IMAGE_CAPTURE);
        assertTrue(output.getLastPathSegment().matches("AndroMinderImage_.*\\.jpg"));
        // The camera app writes a 40x20 photo taken sideways.
        File photo = dcimFile(output);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        answer(shadowOf(activity).getNextStartedActivityForResult(), null);

        Bitmap preview = ((BitmapDrawable) ((ImageView) view(R.id.note_image_view)).getDrawable()).getBitmap();
        assertEquals(20, preview.getWidth());
        assertEquals(40, preview.getHeight());
        assertEquals(View.GONE, view(R.id.add_image_note_image_view).getVisibility());
        click(R.id.delete_image_note_image_view);
        assertEquals(View.VISIBLE, view(R.id.add_image_note_image_view).getVisibility());
        assertNull(((BitmapDrawable) ((ImageView) view(R.id.note_image_view)).getDrawable()).getBitmap());

        click(R.id.add_image_note_image_view);
        chooser(3, "image/*", MediaStore.ACTION_IMAGE_CAPTURE);
        answer(shadowOf(activity).getNextStartedActivityForResult(), new Intent().setData(Uri.fromFile(photo)));
        assertEquals(photo.getAbsolutePath(), approve().description);
    }

    @Test
    public void videoNoteFromTheCameraIsPreviewedPlaysOnTouchAndIsDeleted() {
        device(MediaStore.ACTION_VIDEO_CAPTURE, Environment.DIRECTORY_DCIM);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(1, null, 2);
        click(R.id.add_video_note_image_view);
        Uri output = chooser(4, "video/*", MediaStore.ACTION_VIDEO_CAPTURE);
        assertTrue(output.getLastPathSegment().matches("AndroMinderVideo_.*\\.mp4"));
        answer(shadowOf(activity).getNextStartedActivityForResult(), null);

        VideoView video = view(R.id.note_video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(ShadowVideoView.START, ((ShadowVideoView) Shadow.extract(video)).getCurrentVideoState());
        assertEquals(dcimFile(output).getAbsolutePath(), activity.getTask().location);
        click(R.id.delete_video_note_image_view);
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.add_video_note_image_view).getVisibility());
        assertNull(approve().location);
    }

    private AudioNoteFragment audioPage() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof AudioNoteFragment) return (AudioNoteFragment) f;
        }
        throw new AssertionError("no audio page");
    }

    @Test
    public void audioNoteRecordsAfterBothPermissionsStopsByButtonOrAtTheLimitAndIsDeleted() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).mkdirs();
        start(1, null, 3);
        click(R.id.record_note_image_view);
        grant(11, Manifest.permission.RECORD_AUDIO);
        grant(10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals("Recording…", ShadowToast.getTextOfLatestToast());
        MediaRecorder recorder = ReflectionHelpers.getField(audioPage(), "recorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertEquals(60000, shadow.getMaxDuration());
        String first = shadow.getOutputPath();
        assertTrue(first.matches(".*/Podcasts/AndroMinder/AndroMinderAudio_.*\\.3gp"));
        click(R.id.record_note_image_view);
        assertEquals(first, activity.getTask().note);
        assertEquals(View.VISIBLE, view(R.id.play_note_image_view).getVisibility());

        click(R.id.delete_audio_note_image_view);
        assertNull(activity.getTask().note);
        assertEquals(View.GONE, view(R.id.play_note_image_view).getVisibility());

        click(R.id.record_note_image_view);
        recorder = ReflectionHelpers.getField(audioPage(), "recorder");
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        String second = shadowOf(recorder).getOutputPath();
        assertNotNull(second);
        assertEquals(second, approve().note);
    }

    @Test
    public void audioNotePlaysWithItsControllerUntilTheEnd() {
        Task2 task = new Task2("Listen");
        task.note = "/sdcard/Podcasts/AndroMinder/a.3gp";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(task.note), new ShadowMediaPlayer.MediaInfo(2000, 0));
        start(2, task, 3);
        AudioNoteFragment page = audioPage();
        click(R.id.play_note_image_view);
        assertTrue(page.isPlaying());
        assertTrue(page.mediaController.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(page.isPlaying());
        assertFalse(page.mediaController.isShowing());
    }
}
