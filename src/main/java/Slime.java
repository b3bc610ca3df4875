/*
 * An actor that takes hits through engage and, in onDie, may leave an item behind by entering
 * state 10 instead of leaving the scene. In state 10 it stops using its frame table and paints a
 * shared frame chosen by dropItem. Each update then runs waitForPickup, which equips the item if
 * the hero comes close enough. The slime is removed when the pickup happens, after 80 ticks, or
 * when its position falls outside the camera rectangle.
 */
import javax.microedition.lcdui.Graphics;

public final class Slime extends Actor
{
    public static final short[][] frameTable;
    /**
     * Roll from Collision.random(6) made in onDie; a value below 5 keeps the slime as a pickup and
     * selects both frame 11 + dropItem and the item passed to Equipment.equip.
     */
    private short dropItem;
    
    static {
	frameTable = new short[][] { { 0, 0, 0, 0 } , new short[0] , new short[0] , new short[0] , new short[0] , new short[0] , { 1, 1, 1, 1 } , new short[0] , { 2, 2, 2, 2 } };
    }
    
    public final void initState() {
        (super.stats = new short[13])[4] = (super.stats[3] = super.data[15]);
        super.stats[8] = super.data[16];
    }
    
    public final boolean engage(final Actor actor) {
        // State 10 is the pickup phase, so a dropped item cannot be hit.
        if (super.state == 8 || super.state == 10) {
            return false;
        }
        this.damage(actor.getDamage());
        if (super.hasFlag(16)) {
            this.setState((short)8);
        }
        else {
            this.beginHurt(actor, 0);
        }
        return true;
    }
    
    public final void onStateChanged() {
        // frameTable has nine rows, so state 10 would index past its end.
        if (super.state != 10) {
            super.setFrame(Slime.frameTable[super.state][super.data[14]]);
        }
    }
    
    public final void updateState() {
        if (!this.checkTrigger()) {
            switch (super.state) {
                case 10: {
                    this.waitForPickup();
                    return;
                }
                default: {
                    super.updateState();
                    return;
                }
            }
        }
    }
    
    public final void paint(final Graphics graphics, final int x, final int y) {
        if (super.state == 10) {
            GameScreen.drawPublicFrame(graphics, 11 + this.dropItem, x, y);
            return;
        }
        super.paint(graphics, x, y);
    }
    
    public final void waitForPickup() {
        boolean done = false;
        ++super.stateTicks;
        if (super.stateTicks <= 80 && Collision.pointInRect(super.data[8], super.data[9], GameScreen.cameraX, GameScreen.cameraY, GameScreen.cameraX + GameScreen.SCREEN_WIDTH, GameScreen.cameraY + GameScreen.SCREEN_HEIGHT)) {
            // Manhattan distance check: a slime at (100, 50) and the hero at (108, 55) give 8 + 5
            // = 13, which counts as a pickup when tileWidth is 16.
            if (Math.abs(super.data[8] - GameScreen.hero.data[8]) + Math.abs(super.data[9] - GameScreen.hero.data[9]) < TileMap.tileWidth) {
                done = true;
                Equipment.equip(this.dropItem);
            }
        }
        else {
            // Timing out or leaving the camera view ends the pickup without equipping anything.
            done = true;
        }
        if (done) {
            this.clearFlags(16);
            this.addFlags(32);
            this.removeFromScene();
        }
    }
    
    public final void onHurt() {
        if (this.isIdle()) {
            this.setState((short)0);
        }
    }
    
    public final void onDie() {
        if (this.isIdle()) {
            if ((this.dropItem = (short)Collision.random(6)) < 5) {
                this.addFlags(1024);
                this.setState((short)10);
                return;
            }
            // Rolls of 5 and up leave nothing behind and remove the slime at once.
            this.clearFlags(16);
            this.addFlags(32);
            this.removeFromScene();
        }
    }
    
    public final void setState(final short newState) {
        super.setState(newState);
        if (newState == 10) {
            this.setAnimId((short)0);
        }
    }
}
