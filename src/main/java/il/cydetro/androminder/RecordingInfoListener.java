/*
 * Stops the recording and saves it when the recorder reports its maximum duration, through the
 * same stopRecording the record button uses. Other info events are ignored.
 */
package il.cydetro.androminder;

import android.media.MediaRecorder;

final class RecordingInfoListener implements MediaRecorder.OnInfoListener {

    final AudioNoteFragment fragment;

    RecordingInfoListener(AudioNoteFragment audioNoteFragment) {
        this.fragment = audioNoteFragment;
    }

    @Override
    public final void onInfo(MediaRecorder mr, int what, int extra) {
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            fragment.stopRecording(AudioNoteFragment.STOP_CODE_SAVE);
        }
    }
}
