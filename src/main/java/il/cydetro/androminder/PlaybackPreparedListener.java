/*
 * Once the player is prepared, starts it through the fragment and shows the fragment's media
 * controller, reached through package access.
 */
package il.cydetro.androminder;

import android.media.MediaPlayer;

final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener  {

    final AudioNoteFragment fragment;

    PlaybackPreparedListener(AudioNoteFragment audioNoteFragment) {
        this.fragment = audioNoteFragment;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        fragment.start();
        fragment.mediaController.show();
    }
}
