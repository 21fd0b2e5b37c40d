/*
 * Lets the user record, play and delete one audio note for the task open in TaskEditorActivity.
 * The record button toggles recording. startRecording checks for a microphone and audio output and
 * asks for each missing permission, and onRequestPermissionsResult runs it again once that
 * permission is granted. It then starts a MediaRecorder on a timestamped file, whose path moves
 * into the task only when recording stops with STOP_CODE_SAVE. Each play tap that finds nothing
 * playing builds a fresh MediaPlayer. A non-null recorder or player field means recording or
 * playing; onPause releases both, and while recording, play and delete only show a toast.
 */
package il.cydetro.androminder;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;

import com.crashlytics.android.Crashlytics;

import il.cydetro.model.Task2;
import il.cydetro.shared.AppUtils;

import java.io.File;
import java.io.IOException;

/**
 * Records and plays the one audio note of the task in TaskEditorActivity. The task's audioNotePath
 * holds the file path. The fragment is also the MediaPlayerControl the controller drives.
 */
public final class AudioNoteFragment extends Fragment implements MediaController.MediaPlayerControl {

    /**
     * Reacts only to permanent focus loss: it gives focus up and stops the player if it is
     * running. Transient losses and focus gains are ignored here.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener =
            new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                        // After abandoning, this listener gets no further focus changes until
                        // focus is requested again, which only happens in onCreateView.
                        audioManager.abandonAudioFocus(focusListener);
                        if (player != null) {
                            if (player.isPlaying()) {
                                stopPlayback();
                            }
                        }
                    }
                }
            };

    /**
     * Kept because each play tap anchors the media controller to it.
     */
    private View rootView;
    private AudioManager audioManager;
    private ImageView playButton;
    private ImageView recordButton;
    /**
     * Null whenever nothing is loaded; stopPlayback releases and clears it.
     */
    private MediaPlayer player;
    /**
     * Non-null exactly while a recording runs; isRecording reads this field.
     */
    private MediaRecorder recorder;
    private ImageView deleteButton;
    /**
     * Absolute path of the file being recorded. It is copied into the task on save and cleared
     * when recording stops with either stop code or fails to start.
     */
    private String outputPath;
    /* Package-private because it is referenced from PlaybackPreparedListener */
    MediaController mediaController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_audio_note, container, false);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once, when the view is built, not on each play. It is given back in
        // onDestroyView or on permanent loss.
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // A timeout of 0 keeps the controller shown until hide is called, and the override applies
        // that to every show, including the controller's own re-shows.
        mediaController = new MediaController(getActivity()) {
            @Override
            public void show(int timeout) {
                super.show(0); /* Always stay on screen */
            }
        };
        // The controller's buttons call back into the MediaPlayerControl methods below.
        mediaController.setMediaPlayer(this);

        recordButton = rootView.findViewById(R.id.record_note_image_view);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startRecording toggles, so a tap while recording stops it and keeps the file.
                startRecording();
            }
        });

        playButton = rootView.findViewById(R.id.play_note_image_view);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording()) {
                    // A new player is built only when none is playing; a tap during playback does
                    // nothing.
                    if (player == null || !isPlaying()) {
                        stopPlayback(); /* A paused or failed player is released first */
                        player = new MediaPlayer();
                        mediaController.setAnchorView(rootView);
                        try {
                            // The path comes from the task. An IOException from setDataSource or
                            // prepare is only logged to Crashlytics and is not shown to the user.
                            player.setDataSource(getCurrentTask().audioNotePath);
                            player.prepare();
                        } catch (IOException e) {
                            Crashlytics.logException(e);
                        }
                        // The prepared listener starts playback and shows the controller. The
                        // completion listener calls stopPlayback, which hides the controller and
                        // releases this player.
                        player.setOnPreparedListener(new PlaybackPreparedListener(AudioNoteFragment.this));
                        player.setOnCompletionListener(new PlaybackCompletionListener(AudioNoteFragment.this));
                    }
                } else {
                    AppUtils.showToast(
                        getActivity().getApplicationContext(),
                        getString(R.string.please_stop_recording_first)
                    );
                }
            }
        });

        deleteButton = rootView.findViewById(R.id.delete_audio_note_image_view);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isRecording()) {
                    // Playback stops before the path is cleared, so no player keeps running a note
                    // the task no longer has. This method clears only the task's reference and
                    // does not delete the file.
                    stopPlayback();
                    getCurrentTask().audioNotePath = null;
                    updateButtons();
                } else {
                    AppUtils.showToast(
                            getActivity().getApplicationContext(),
                            getString(R.string.please_stop_recording_first));
                }
            }
        });

        // Sets the initial visibility from the task's current path and status.
        updateButtons();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Gives up the focus requested in onCreateView.
        audioManager.abandonAudioFocus(focusListener);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the screen mid-recording drops the take: the recorder is released and the task
        // keeps its previous path. When not recording, this does nothing.
        stopRecording(STOP_CODE_DISCARD);
        if (player != null) {
            stopPlayback();
        }
        super.onPause();
    }

    /**
     * Visibility by case: with a note and status other than 23, play and delete show. With a note
     * and status 23, only play shows and record is hidden. Without a note, play and delete hide,
     * and record hides only for status 23. A null task counts as no note, and this method never
     * re-shows the record button.
     */
    private void updateButtons() {
        Task2 currentTask = getCurrentTask();
        if (currentTask != null && currentTask.audioNotePath != null) {
            if (getTaskStatus() != 23) { /* 23: read-only view */
                deleteButton.setVisibility(View.VISIBLE);
            } else {
                recordButton.setVisibility(View.GONE);
                deleteButton.setVisibility(View.GONE);
            }
            playButton.setVisibility(View.VISIBLE);
        } else {
            if (getTaskStatus() == 23) {
                recordButton.setVisibility(View.GONE);
            }
            deleteButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each call passes the gates in order: hardware, RECORD_AUDIO (request 11), then
     * WRITE_EXTERNAL_STORAGE (request 10). A missing grant is requested and the call returns; the
     * grant callback calls this method again. So a first tap with neither permission asks twice,
     * one after the other, before recording starts.
     */
    private void startRecording() {
        PackageManager pm = getActivity().getPackageManager();
        // Both a microphone and audio output are required; lacking either shows the
        // unsupported-device toast.
        if (!pm.hasSystemFeature(PackageManager.FEATURE_MICROPHONE) ||
                !pm.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)) {
            AppUtils.showToast(
                    getActivity().getApplicationContext(), getString(R.string.unsupported_by_device));
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    11);
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    10);
            return;
        }
        if (!isRecording()) {
            String timestampedName = AppUtils.createTimestampedName("AndroMinderAudio_");
            // The file is prefix plus timestamp plus ".3gp" in Podcasts/AndroMinder on shared
            // storage. mkdirs makes any missing level.
            File path = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PODCASTS), "AndroMinder");
            if (!path.exists()) {
                if (!path.mkdirs()) { /* If directory doesn't exist - create it */
                    AppUtils.showToast(
                            getActivity().getApplicationContext(), getString(R.string.unsupported_by_device));
                    return;
                }
            }
            File file = new File(path, timestampedName + ".3gp");
            outputPath = file.getAbsolutePath(); /* Save full path */
            recorder = new MediaRecorder();
            // ReminderManager sets up and starts the recorder. The info listener lets a
            // maximum-duration event stop the recording and save it.
            if (ReminderManager.startRecording(recorder, outputPath, new RecordingInfoListener(this))) {
                recordButton.setImageBitmap(
                        BitmapFactory.decodeResource(getResources(), R.drawable.record_droid_on));
                AppUtils.showToast(getActivity().getApplicationContext(), getString(R.string.recording));
            } else {
                // On failure the half-set-up recorder is released and both fields are reset.
                // isRecording is then false and the next tap tries afresh.
                ReminderManager.stopRecording(recorder);
                outputPath = null;
                recorder = null;
            }
        } else {
            stopRecording(STOP_CODE_SAVE);
        }
    }

    private boolean isRecording() {
        return recorder != null;
    }

    /**
     * Used by onPause: the recorder is released without touching the task's path.
     */
    static final int STOP_CODE_DISCARD = 2;

    /**
     * Used by the record button and by RecordingInfoListener when the maximum duration is reached.
     */
    static final int STOP_CODE_SAVE = 3;

    /**
     * Does nothing unless recording, so a second call, such as onPause after a manual stop, has no
     * effect. The recorder is cleared first, so the fragment reads as not recording from here on.
     */
    final void stopRecording(int stopCode) {
        if (recorder != null) {
            ReminderManager.stopRecording(recorder);
            recorder = null;
            switch (stopCode) {
                // Save stores the path, then falls into the discard branch, which clears
                // outputPath, resets the record icon and refreshes the buttons so play appears for
                // the new path.
                case STOP_CODE_SAVE:
                    getCurrentTask().audioNotePath = outputPath;
                    /* falls through */
                case STOP_CODE_DISCARD:
                    outputPath = null;
                    recordButton.setImageBitmap(
                            BitmapFactory.decodeResource(getResources(), R.drawable.record_droid_off));
                    updateButtons();
                    break;
            }
            AppUtils.showToast(getActivity().getApplicationContext(), getString(R.string.recording_stopped));
        }
    }

    /**
     * Hides the controller, stops the player if it is running, then releases it. With no player it
     * only hides the controller, which lets the play button call it unconditionally before
     * building a new player.
     */
    final void stopPlayback() {
        if (mediaController != null) {
            mediaController.hide();
        }
        if (player != null) {
            if (player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public int getBufferPercentage() {
        // Reports the played share as the buffer percentage. Example: position 30000 ms of 120000
        // ms gives 3000000 / 120000 = 25. Multiplying first keeps integer division from rounding
        // to 0.
        return (player.getCurrentPosition() * 100) / player.getDuration();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * No seeking either way, so the controller does not offer its skip buttons.
     */
    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Unlike the other control methods this one checks for null, because the play button and
        // pause call it when no player may exist.
        return player != null && player.isPlaying();
    }

    @Override
    public void pause() {
        // Pausing keeps the player. The controller's play button then resumes it through start,
        // while the fragment's play button releases it and starts over from the beginning.
        if (isPlaying()) {
            player.pause();
        }
    }

    @Override
    public void seekTo(int pos) {
        player.seekTo(pos);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Both request codes lead back to startRecording, which resumes at the next unmet gate. A
        // denial, or an empty result from a cancelled request, does nothing.
        switch (requestCode) {
            case 10: { /* WRITE_EXTERNAL_STORAGE */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                }
                break;
            }
            case 11: { /* RECORD_AUDIO */
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                }
            }
        }
    }

    private Task2 getCurrentTask() {
        // Requires the host activity to be TaskEditorActivity; any other host fails the cast.
        return ((TaskEditorActivity)getActivity()).getTask();
    }

    private int getTaskStatus() {
        // The activity's requestCode serves as the status that updateButtons compares with 23.
        return ((TaskEditorActivity)getActivity()).requestCode;
    }
}
