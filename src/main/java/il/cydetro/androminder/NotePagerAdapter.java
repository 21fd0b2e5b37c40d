/*
 * Supplies the note pages to a ViewPager, creating a fresh text, image, video or audio fragment
 * for positions 0 to 3, with the page count set by the caller.
 */
package il.cydetro.androminder;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

final class NotePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    
	private final int count;
	
	public NotePagerAdapter(FragmentManager fm, int count) {
        super(fm);
        this.count = count; 
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new TextNoteFragment();
            case 1:
                return new ImageNoteFragment();
            case 2:
                return new VideoNoteFragment();
            case 3:
                return new AudioNoteFragment();
        }
        // Any position outside 0 to 3 yields null, so count must stay at most 4.
        return null;
    }
    
    @Override
    public int getCount() {
        return count;
    }
}
