package il.cydetro.androminder;

final class AboutActivity$Particle$2 implements Runnable
{
    final AboutActivity.Particle particle;
    final boolean playSound;
    
    AboutActivity$Particle$2(final AboutActivity.Particle particle, final boolean playSound) {
        this.particle = particle;
        this.playSound = playSound;
    }
    
    @Override
    public final void run() {
        // The view is removed whether or not sound plays.
        this.particle.activity.container.removeView(this.particle);
        // Sound needs both the flag and an existing SoundPool.
        if (this.playSound && this.particle.activity.soundPool != null) {
            // Full volume on both channels, priority 1, no loop, normal rate.
            this.particle.activity.soundPool.play(this.particle.activity.soundId, 1.0f, 1.0f, 1, 0, 1.0f);
        }
    }
}
