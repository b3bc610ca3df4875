import javax.microedition.lcdui.Graphics;

/**
 * Enemy that never draws and does nothing beyond the trigger check.
 */
public final class EmptyEnemy extends Actor {
    public final void updateState() {
        // The trigger result changes nothing, since the method ends either way.
        if (checkTrigger()) return;
    }

    /**
     * Draws nothing, so this actor is never visible.
     */
    public final void paint(Graphics g, int x, int y) {}
}
