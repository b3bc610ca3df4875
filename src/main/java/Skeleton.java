/**
 * Cycles between idling and attacking. onIdle waits out cooldownTimer, then enters state 5.
 * onAttack tests a hit on the hero, spawns a bullet facing data[14], and then returns to state 0
 * with a 10-tick cooldown. engage ignores hits in state 8; otherwise it applies damage and either
 * enters state 8 when flag 16 is set or starts a hurt reaction.
 */
public final class Skeleton extends Actor
{
    public static final short[][] skeletonFrameTable;
    /**
     * Counts onIdle calls. With 10 set after an attack, ten idle calls return early and the
     * eleventh enters state 5; starting at 0, the first idle call already attacks.
     */
    private int cooldownTimer;
    
    static {
	skeletonFrameTable = new short[][] { { 0, 0, 0, 0 } , new short[0] , new short[0] , new short[0] , new short[0] , { 1, 1, 1, 1 } , { 2, 2, 2, 2 } , new short[0] , { 3, 3, 3, 3 } };
    }
    
    public final void initState() {
        (super.stats = new short[13])[4] = (super.stats[3] = super.data[15]);
        super.stats[7] = super.data[16];
        super.stats[8] = super.data[17];
    }
    
    public final void onStateChanged() {
        super.setFrame(Skeleton.skeletonFrameTable[super.state][super.data[14]]);
    }
    
    public final boolean engage(final Actor actor) {
        if (super.state == 8) {
            return false;
        }
        this.damage(actor.getDamage());
        // The flag test comes after damage, so it sees the actor as it is after this hit.
        if (super.hasFlag(16)) {
            this.setState((short)8);
        }
        else {
            this.beginHurt(actor, 0);
        }
        return true;
    }
    
    public final void updateState() {
        if (!this.checkTrigger()) {
            super.updateState();
        }
    }
    
    public final void onHurt() {
        if (this.isIdle()) {
            super.hurtKind = 0;
            this.setState((short)0);
        }
    }
    
    public final void onIdle() {
        if (this.cooldownTimer-- > 0) {
            return;
        }
        this.setState((short)5);
    }
    
    public final void onAttack() {
        if (this.isReady() && this.isHitReady()) {
            this.hitHero();
            // The bullet is spawned whether or not the melee hit landed. Cases 0 and 2 spawn one
            // tile left and 10 pixels up with -15; cases 1 and 3 spawn one tile right at body
            // height with 15.
            switch (super.data[14]) {
                case 0: 
                case 2: {
                    Bullet.spawn(6, super.data[6], 4, -1, super.data[8] - TileMap.tileWidth, super.data[9] - 10, -15, 0, 0, 0, this);
                    break;
                }
                case 1: 
                case 3: {
                    Bullet.spawn(38, super.data[6], 4, -1, super.data[8] + TileMap.tileWidth, super.data[9], 15, 0, 0, 0, this);
                    break;
                }
            }
        }
        if (this.isIdle()) {
            this.cooldownTimer = 10;
            this.setState((short)0);
        }
    }
    
    public final boolean hitHero() {
        return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
    }
}
