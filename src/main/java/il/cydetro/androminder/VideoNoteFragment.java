/*
 * Lets the user attach one video to the task held by the host TaskEditorActivity, by recording it
 * or picking an existing one, and plays it in place. The add and edit icons open a chooser; when a
 * camera exists, storage permission is asked for first. The result comes back through
 * onActivityResult, which stores a file path in the task's videoNotePath and calls updateViews.
 * videoUri is what the VideoView plays, while videoPath records where a camera recording will be
 * written so that path can be stored once the camera returns.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import il.cydetro.model.Task2;
import il.cydetro.model.TaskHelper;
import il.cydetro.shared.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Video note page. The chosen or recorded video's file path is stored in the task's
 * videoNotePath.
 */
public final class VideoNoteFragment extends Fragment {
	private ImageView addImageView;
	private ImageView editImageView;
	private ImageView deleteImageView;
	private VideoView videoView;
	/**
	 * URI the VideoView plays: built from the stored path, taken from the file prepared for
	 * recording, or taken from a picked video.
	 */
	private Uri videoUri;


	/**
	 * Absolute path of the file the camera was asked to write; it is stored in the task when the
	 * result carries no picked URI.
	 */
	private String videoPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_video_note, container, false);

		addImageView = rootView.findViewById(R.id.add_video_note_image_view);

		addImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With no camera of either kind, only the gallery picker is offered. With a
				// camera, WRITE_EXTERNAL_STORAGE is requested under code 10 if missing, and
				// onRequestPermissionsResult opens the full chooser once it is granted.
				if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
						!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					openVideoChooser(false);
				else if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
				else
					openVideoChooser(true);
			}
		});

		editImageView = rootView.findViewById(R.id.edit_video_note_image_view);

		editImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same flow as the add icon; the result replaces the current video.
				if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) &&
						!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
					openVideoChooser(false);
				else if (android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10);
				else
					openVideoChooser(true);
			}
		});

		deleteImageView = rootView.findViewById(R.id.delete_video_note_image_view);

		deleteImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the task's reference is cleared; nothing here touches the file.
				getTask().videoNotePath = null;
				updateViews();
			}
		});

		videoView = rootView.findViewById(R.id.note_video_view);

		videoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Each touch toggles playback: pause when playing, otherwise set videoUri again
				// and start. Returning false lets the VideoView's own touch handling still run.
				if(videoView.isPlaying())
					videoView.pause();
				else {
					videoView.setVideoURI(videoUri);
					videoView.start();
				}
				return false;
			}
		});

		MediaController mediaController = new MediaController(getActivity());
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);

		// The task stores a plain file path, so the URI is built with Uri.fromFile.
		if(getTask() != null && getTask().videoNotePath != null)
			videoUri = Uri.fromFile(new File(getTask().videoNotePath));

		updateViews();

		Theme theme = ThemeManager.getTheme(getActivity());
		addImageView.setImageResource(theme.addIconRes);

		return rootView;
	}

	/**
	 * When a path is stored, shows the video and, unless the task is read-only, the edit and
	 * delete icons. Otherwise shows only the add icon (hidden when read-only) and clears the
	 * player.
	 */
	private void updateViews() {
		Task2 task = getTask();
		if(task != null && task.videoNotePath != null) {
			addImageView.setVisibility(View.GONE);

			// 23: the task is shown read-only, editing controls are hidden
			if(getTaskType() == 23) {
				deleteImageView.setVisibility(View.GONE);
				editImageView.setVisibility(View.GONE);
			}
			else {
				deleteImageView.setVisibility(View.VISIBLE);
				editImageView.setVisibility(View.VISIBLE);
			}

			videoView.setVisibility(View.VISIBLE);
			videoView.setVideoURI(videoUri);
			// Seeking to 1 ms gives the player a position to load, so a frame can be shown before
			// playback starts.
			videoView.seekTo(1);
		}
		else {
			if(getTaskType() == 23)
				addImageView.setVisibility(View.GONE);
			else
				addImageView.setVisibility(View.VISIBLE);

			deleteImageView.setVisibility(View.GONE);
			editImageView.setVisibility(View.GONE);
			videoView.setVisibility(View.GONE);
			videoView.setVideoURI(null);
		}
	}

	/**
	 * Prepares a timestamped .mp4 file under DCIM/AndroMinder, then opens a chooser whose base
	 * option is any app that returns a video. With includeCameraInChooser, each app that can
	 * record video is listed beside it and told to write to that file.
	 */
	private void openVideoChooser(boolean includeCameraInChooser) {
		String videoFileName = AppUtils.createTimestampedName("AndroMinderVideo_");
		java.io.File dir =
				new java.io.File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "AndroMinder");

		List<Intent> cameraIntents = new ArrayList<Intent>();
		// mkdirs creates the AndroMinder folder and any missing parents. On failure the method
		// returns before any URI or intent is built.
		if (!dir.exists() && !dir.mkdirs()) {
			AppUtils.showToast(getActivity().getApplicationContext(), getString(R.string.unsupported_by_device));
			return;
		}

		java.io.File videoFile = new java.io.File(dir, videoFileName + ".mp4");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			videoUri = FileProvider.getUriForFile(getActivity(), TaskHelper.getFileProviderAuthority(getActivity()), videoFile);
		else
			videoUri = Uri.fromFile(videoFile);

		// Saved now because the camera may return no URI, and onActivityResult then stores this
		// path.
		videoPath = videoFile.getAbsolutePath();

		if (includeCameraInChooser) {
			Intent videoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			videoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);

			List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(videoIntent, 0);
			// One explicit intent per activity that handles video capture, each carrying the
			// output URI, so each shows as its own entry in the chooser.
			for (ResolveInfo res : listCam) {
				String packageName = res.activityInfo.packageName;
				Intent intent = new Intent(videoIntent);
				intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
				intent.setPackage(packageName);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
				cameraIntents.add(intent);
			}
		}

		Intent galleryIntent = new Intent();
		galleryIntent.setType("video/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_source));

		if (includeCameraInChooser) {
			// Add the camera options.
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		}

		// Request code 4 is the one onActivityResult checks. If nothing can handle the chooser, a
		// toast is shown instead.
		if (chooserIntent.resolveActivity(getActivity().getPackageManager()) != null)
			getActivity().startActivityForResult(chooserIntent, 4);
		else
			AppUtils.showToast(getActivity().getApplicationContext(), getString(R.string.unsupported_by_device));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == 4) {
			// Null data, or an intent with no URI, counts as a camera result, since the recording
			// was written to EXTRA_OUTPUT.
			boolean isCamera = true;
			if (data != null) {
				String action = data.getAction();
				isCamera = data.getData() == null || (action != null && action.equals(MediaStore.ACTION_VIDEO_CAPTURE));
			}

			// Example: a gallery pick returns a content URI with no capture action, so isCamera is
			// false, videoUri becomes that URI, and the task gets the path ReminderManager
			// resolves from it.
			if (!isCamera) {
				videoUri = data.getData();
				if(data.getData() != null){
					getTask().videoNotePath = ReminderManager.getPathFromUri(getActivity(), data.getData());
				}
				else {
					getTask().videoNotePath = null;
				}
			}
			else {
				getTask().videoNotePath = videoPath;
			}

			updateViews();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Code 10 matches the request sent from the add and edit icons. A denial or an empty
		// result leaves the chooser closed.
		if (requestCode == 10 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			openVideoChooser(true);
		}
	}

	/**
	 * Assumes the host is a TaskEditorActivity; the cast throws otherwise.
	 */
	private Task2 getTask() {
		return ((TaskEditorActivity) getActivity()).getTask();
	}

	private int getTaskType() {
		return ((TaskEditorActivity) getActivity()).requestCode;
	}
}
