import javax.microedition.lcdui.Graphics;

/**
 * Enemy that stays hidden until the player enters its bounds. Once triggered,
 * it waits a short delay then removes itself from the scene.
 */
public final class TriggeredEnemy extends Actor {
    public boolean appeared = false;
    public int triggerTicks;

    public final void updateState() {
        if (checkTrigger()) return;
        super.updateState();
    }

    public final void onIdle() {
        if (appeared) {
            triggerTicks++;
            // Removes itself on the 72nd idle tick after appearing.
            if (triggerTicks > 71) {
                addFlags(32);
                removeFromScene();
                return;
            }
        } else {
            short[] bounds = currentBounds();
            if (Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], bounds[0], bounds[1], bounds[2], bounds[3])) {
                // Once set, appeared stays true, so the bounds check runs only until the first
                // hit.
                appeared = true;
            }
        }
    }

    public final void paint(Graphics g, int sx, int sy) {
        // Stays invisible until triggered.
        if (!appeared) return;
        super.paint(g, sx, sy);
    }
}
