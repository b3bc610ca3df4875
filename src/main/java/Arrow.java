/**
 * Moves an actor in a straight line from the point it held at initState and checks each walk step
 * for a hit on the hero. It snaps back to that origin when a move fails, when it comes within 10
 * pixels of a map edge, or once it is more than stats[13] pixels from the origin along its axis.
 * data[14] picks both the frame column and the direction: cases 0 and 1 measure travel on x, and
 * cases 2 and 3 on y.
 */
public final class Arrow extends Actor
{
    public static final short[][] arrowFrameTable;
    /**
     * Spawn point, copied from data[8] and data[9] in initState; every reset in onWalk returns
     * here.
     */
    private short originX;
    private short originY;
    
    static {
	arrowFrameTable = new short[][] { { 0, 0, 0, 0 } , { 1, 1, 1, 1 } , new short[0] , new short[0] , new short[0] , new short[0] , new short[0] , new short[0] , new short[0] };
    }
    
    public final void initState() {
        (super.stats = new short[14])[1] = super.data[15];
        super.stats[7] = super.data[16];
        // stats[13] is the travel limit that onWalk checks against the distance from the origin.
        super.stats[13] = super.data[17];
        this.originX = super.data[8];
        this.originY = super.data[9];
    }
    
    public final void onStateChanged() {
        super.setFrame(Arrow.arrowFrameTable[super.state][super.data[14]]);
    }
    
    public final void updateState() {
        if (!this.checkTrigger()) {
            super.updateState();
        }
    }
    
    public final void onIdle() {
        this.setState((short)1);
    }
    
    public final void onWalk() {
        if (this.isReady() && this.isHitReady()) {
            this.hitHero();
        }
        // The edge margin scales with map size: on a 20-tile-wide map of 16-pixel tiles pixelWidth
        // is 320, so x below 10 or above 310 resets the actor.
        if (!this.tryMove(super.data[14]) || super.data[8] < 10 || super.data[9] < 10 || super.data[8] > TileMap.pixelWidth - 10 || super.data[9] > TileMap.pixelHeight - 10) {
            this.setPosition(this.originX, this.originY);
        }
        switch (super.data[14]) {
            case 0: 
            case 1: {
                if (Math.abs(super.data[8] - this.originX) > super.stats[13]) {
                    this.setPosition(this.originX, this.originY);
                    return;
                }
                break;
            }
            case 2: 
            case 3: {
                if (Math.abs(super.data[9] - this.originY) > super.stats[13]) {
                    this.setPosition(this.originX, this.originY);
                    break;
                }
                break;
            }
        }
    }
    
    public final boolean hitHero() {
        // Short-circuit order means hero.engage is only asked when the rectangles overlap, and the
        // result is true only if the hero accepts the hit.
        return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
    }
}
