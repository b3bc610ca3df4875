/**
 * Guard enemy that reacts when engaged and removes itself once its
 * final sequence has finished.
 */
public final class GuardEnemy extends Actor {
    /**
     * Rows are states and columns are directions; only states 0, 6 and 8 have frames.
     */
    public static final short[][] frameTable = {
        {0, 0, 0, 0},
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        new short[0],
        {1, 1, 1, 1},
        new short[0],
        {2, 2, 2, 2}
    };

    public final void initState() {
        stats = new short[13];
        stats[4] = stats[3] = data[15];
        stats[8] = data[16];
    }

    public final void updateState() {
        if (checkTrigger()) return;
        super.updateState();
    }

    public final void onStateChanged() {
        super.setFrame(frameTable[state][data[14]]);
    }

    public final boolean engage(Actor attacker) {
        // Ignores hits during state 8 or once flag 32 is set, which onDie sets.
        if (state == 8 || hasFlag(32)) return false;
        damage(attacker.getDamage());
        // With flag 16 set, the hit sends the guard to state 8 instead of the hurt reaction.
        if (hasFlag(16)) {
            setState((short)8);
        } else {
            beginHurt(attacker, 0);
        }
        return true;
    }

    public final void onHurt() {
        if (isIdle()) {
            hurtKind = 0;
            setState((short)0);
        }
    }

    public final void onDie() {
        // Waits for the animation to finish, then swaps flag 16 for flag 32 so that later hits are
        // refused, and removes the guard.
        if (isIdle()) {
            clearFlags(16);
            addFlags(32);
            removeFromScene();
        }
    }
}
