/**
 * Per-frame game clock: ticked once per game frame before the actors update.
 */
public final class FrameClock {
    public static final void tick() {
        Bullet.updateAll();
    }
}
