package il.cydetro.androminder;

final class AboutActivity$7 implements Runnable
{
    final AboutActivity activity;
    
    AboutActivity$7(final AboutActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // Caps the particles at ten, and skips screens of 64 px or less, where the nextInt bound
        // would not be positive.
        if (this.activity.container.getChildCount() < 10 && this.activity.screenWidth > 64 && this.activity.screenHeight > 64) {
            this.activity.runOnUiThread(new AboutActivity$7$1(this));
        }
    }
}
