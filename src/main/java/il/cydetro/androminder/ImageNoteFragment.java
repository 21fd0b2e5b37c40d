/*
 * Lets the user attach, replace or remove the image note of the task open in TaskEditorActivity.
 * The add and edit buttons behave the same way. Without any camera they open a gallery-only
 * picker. With one, they first need storage permission, then open a chooser offering the gallery
 * plus each camera app, and camera output goes to a timestamped file in DCIM/AndroMinder. That
 * file's path is kept in imagePath before launch. onActivityResult stores either it or a gallery
 * item's resolved path in the task, and updatePreview redraws. Delete only clears the task's path.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Captures or picks the task's image note. Its file path is kept in the task's imageNotePath.
 */
public final class ImageNoteFragment extends Fragment {

    private ImageView imageView;
    private ImageView addButton;
    private ImageView deleteButton;
    private ImageView editButton;
    /**
     * Path the camera is told to write to. It is set on every launch and read back in
     * onActivityResult for camera results.
     */
    private String imagePath;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_image_note, container, false);

        addButton = view.findViewById(R.id.add_image_note_image_view);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a device with a back or front camera goes through the storage permission;
                // otherwise the gallery-only picker opens at once.
                if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                        !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    launchImagePicker(false);
                } else {
                    if (ContextCompat.checkSelfPermission(
                            getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        // Request code 10 returns to onRequestPermissionsResult, which opens the
                        // picker with the camera on grant; the tap itself does nothing more.
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                10);
                    } else {
                        launchImagePicker(true);
                    }
                }
            }
        });

        editButton = view.findViewById(R.id.edit_image_note_image_view);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same flow as the add button; this button is the one shown once a note exists and
                // status is not 23.
                if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
                        !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    launchImagePicker(false);
                } else {
                    if (ContextCompat.checkSelfPermission(
                            getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                10);
                    } else {
                        launchImagePicker(true);
                    }
                }
            }
        });

        deleteButton = view.findViewById(R.id.delete_image_note_image_view);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears only the task's reference; this code leaves the image file in place.
                getCurrentTask().imageNotePath = null;
                updatePreview();
            }
        });

        imageView = view.findViewById(R.id.note_image_view);
        updatePreview();

        // Only the add icon follows the current theme here.
        Theme theme = ThemeManager.getTheme(getActivity());
        addButton.setImageResource(theme.addIconRes);

        return view;
    }

    /**
     * With a note, the bitmap is decoded from its path and add is hidden, while edit and delete
     * show unless status is 23. Without a note, the preview clears, and add shows unless status is
     * 23. A null task counts as no note.
     */
    private void updatePreview() {
        Task2 currentTask = getCurrentTask();
        if (currentTask != null && currentTask.imageNotePath != null) {
            Bitmap bitmap = AppUtils.decodeRotatedBitmap(currentTask.imageNotePath, null, null);
            addButton.setVisibility(View.GONE);
            if (getTaskStatus() != 23) { /* 23: read-only view */
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
            imageView.setImageBitmap(bitmap);
        } else {
            if (getTaskStatus() != 23) {
                addButton.setVisibility(View.VISIBLE);
            } else {
                addButton.setVisibility(View.GONE);
            }
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
        }
    }

    /**
     * With cameraOption false, the chooser covers gallery apps only; true adds one explicit
     * capture intent per camera activity. A new timestamped name is made on each call, so each
     * launch aims at a fresh file even if the gallery is then picked.
     */
    private void launchImagePicker(boolean cameraOption) {

        String timestampedName = AppUtils.createTimestampedName("AndroMinderImage_");

        File path = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "AndroMinder");
        List<Intent> cameraIntents = new ArrayList<>();

        // Only a camera writes into the folder; the gallery alone needs none.
        if (cameraOption && !path.exists()) {
            if (!path.mkdirs()) { /* If directory doesn't exist - create it */
                AppUtils.showToast(getActivity().getApplicationContext(),
                        getString(R.string.unsupported_by_device));
                return;
            }
        }

        // The File object is made even when the folder is absent, because only the camera path
        // writes to it.
        File file = new File(path, timestampedName + ".jpg");
        Uri outputFileUri;

        /* Content URI from the FileProvider on API 24 and higher, file URI below */
        if (Build.VERSION.SDK_INT >= 24) {
            // From API 24, a file URI handed to another app throws FileUriExposedException. So the
            // camera gets a content URI from the FileProvider whose authority TaskHelper supplies.
            outputFileUri = FileProvider.getUriForFile(getActivity(),
                    TaskHelper.getFileProviderAuthority(getActivity()), file);
        } else {
            outputFileUri = Uri.fromFile(file);
        }

        imagePath = file.getAbsolutePath(); /* Save full path, will be used if in camera mode */

        if (cameraOption) {
            final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            // Each camera activity found gets its own copy of the intent, pinned to its component
            // and carrying the output URI, so it shows as a separate chooser entry.
            List<ResolveInfo> listCam = getActivity().getPackageManager()
                    .queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }
        }

        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        Intent chooserIntent = Intent.createChooser(
                galleryIntent, getString(R.string.select_source));

        if (cameraOption) {
            // EXTRA_INITIAL_INTENTS puts the camera intents in the chooser in front of the gallery
            // targets.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        }

        // Request code 3 is the one onActivityResult checks. When nothing can handle the chooser,
        // only a toast appears.
        if (chooserIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivityForResult(chooserIntent, 3);
        } else {
            AppUtils.showToast(getActivity().getApplicationContext(),
                    getString(R.string.unsupported_by_device));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Missing data, an intent with no URI, or the ACTION_IMAGE_CAPTURE action counts as a
        // camera result and uses imagePath. Otherwise the gallery URI is turned into a path.
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {

            // A cancelled pick or another request code leaves the note untouched. The flag starts
            // as true, so a null intent counts as a camera result.
            boolean isCamera = true;

            if (data != null) {
                final String action = data.getAction();
                // Example: a gallery pick returns a content URI with no capture action, giving
                // false; a camera that returns no URI gives true.
                isCamera = data.getData() == null || (action != null && action.equals(MediaStore.ACTION_IMAGE_CAPTURE));
            }

            if (!isCamera) {
                if (data.getData() != null) {
                    // ReminderManager turns the gallery URI into a file path, which becomes the
                    // note.
                    getCurrentTask().imageNotePath =
                            ReminderManager.getPathFromUri(getActivity(), data.getData());
                } else {
                    getCurrentTask().imageNotePath = null;
                }
            } else {
                // The camera wrote to imagePath, which was chosen when the picker was launched.
                getCurrentTask().imageNotePath = imagePath;
            }

            updatePreview();
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only a storage grant is handled, and it reopens the picker with the camera. A denial
        // does nothing until the user taps again.
        if (requestCode == 10) { /* WRITE_EXTERNAL_STORAGE */
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchImagePicker(true);
            }
        }
    }

    private Task2 getCurrentTask() {
        // Requires the host activity to be TaskEditorActivity; any other host fails the cast.
        return ((TaskEditorActivity)getActivity()).getTask();
    }

    private int getTaskStatus() {
        // The activity's requestCode serves as the status that updatePreview compares with 23.
        return ((TaskEditorActivity)getActivity()).requestCode;
    }
}
