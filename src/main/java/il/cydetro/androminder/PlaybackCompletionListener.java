/*
 * When playback ends, calls the fragment's stopPlayback, which hides the controller and releases
 * the player so the next tap builds afresh.
 */
package il.cydetro.androminder;

import android.media.MediaPlayer;

final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener  {

    final AudioNoteFragment fragment;

    PlaybackCompletionListener(AudioNoteFragment audioNoteFragment) {
        this.fragment = audioNoteFragment;
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        fragment.stopPlayback();
    }
}
