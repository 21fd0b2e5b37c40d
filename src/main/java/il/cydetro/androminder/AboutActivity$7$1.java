package il.cydetro.androminder;

final class AboutActivity$7$1 implements Runnable
{
    final AboutActivity$7 this$1;
    
    AboutActivity$7$1( final AboutActivity$7 this$1 ) {
        this.this$1 = this$1;
    }
    
    @Override
    public final void run() {
        final AboutActivity activity = this.this$1.activity;
        // nextInt(screenWidth - 64) + 32 keeps the spawn point 32 px from each edge; a width of
        // 1080 gives x in 32..1047.
        final int nextInt = activity.random.nextInt(this.this$1.activity.screenWidth - 64) + 32;
        final AboutActivity activity2 = this.this$1.activity;
        AboutActivity.spawnAt(activity, (float)nextInt, (float)(activity2.random.nextInt(this.this$1.activity.screenHeight - 64) + 32));
    }
}
