/**
 * Enemy that follows the player while the player is inside its detection
 * area, shoots in its facing direction and may back off after attacking.
 */
public final class EnemyChaser extends Actor {
    /**
     * Spawn position, copied from data[8] and data[9] when loadActor runs.
     */
    public int spawnX;
    public int spawnY;
    /**
     * Anchor point, moved to the current position whenever a hurt ends without a retreat.
     */
    private int anchorX;
    private int anchorY;
    /**
     * Counted down by onIdle, which acts only after it passes zero; an attack sets it to stats[13]
     * and a hurt to 5.
     */
    private int idleTimer;
    /**
     * Step counter for onWalk's cycle: move while below stateLimit (60), turn at exactly 60, stand
     * still up to maxTicks (100), then reset.
     */
    private int stepCounter;
    private int stateLimit;
    private int maxTicks = 100;

    public EnemyChaser() {
        stateLimit = 60;
    }

    /**
     * Each row is one state, holding one group of four frames per animation kind, with one entry
     * per direction 0 to 3. Row 6 (hurt) has three groups, so hurtKind 0 to 2 are allowed.
     */
    public static final short[][] ANIM_TABLE = {
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {3, 3, 4, 5},
        {6, 6, 7, 8},
        {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17},
        {0, 0, 1, 2},
        {21, 21, 22, 23},
        {18, 18, 19, 20},
        {3, 3, 4, 5},
        {3, 3, 4, 5}
    };

    /**
     * Derives stats from the level in stats[0]. Level 3, for example, gives stats[3] = 64,
     * stats[7] = 21 and stats[8] = 11.
     */
    public final void initState() {
        stats = new short[24];
        short base = stats[0] = data[16];
        if (GameScreen.enemyLevelMode == 1) base = stats[0] = (short)(stats[0] + GameScreen.enemyLevelBonus);
        stats[1] = data[17];
        // Scales data[15] by 1000 and divides by GameScreen.TICK_PERIOD_MS; onAttack uses the
        // result as the idle wait in ticks.
        stats[13] = (short)(1000 * data[15] / GameScreen.TICK_PERIOD_MS);
        stats[3] = (short)(base * 8 + 40);
        stats[7] = (short)(base * 5 + 6);
        stats[8] = (short)(base * 3 + 2);
        // stats[4] keeps the starting value of stats[3], which onHurt uses as the full value when
        // it picks a retreat chance.
        stats[4] = stats[3];
        stats[6] = stats[5];
        stats[9] = data[22];
        // stats[14] is the width of the attack box and stats[15] its reach in the facing
        // direction; both are used by playerInRange.
        stats[14] = data[18];
        stats[15] = data[19];
        stats[16] = 64;
        stats[17] = 64;
        // Width and height of the detection box centred on the enemy, used by playerNearby.
        stats[18] = data[20];
        stats[19] = data[21];
        stats[20] = 352;
        stats[21] = 416;
        // Radius beyond which retreat stops.
        stats[23] = 50;
    }

    public final void loadActor(short type, short subType) {
        super.loadActor(type, subType);
        spawnX = data[8];
        spawnY = data[9];
        anchorX = spawnX;
        anchorY = spawnY;
    }

    public final void setState(short s) {
        super.setState(s);
        switch (s) {
        case 0:
            Collision.random(100);
            break;
        case 1:
            Collision.random(100);
            break;
        }
        randomDelay();
    }

    public final void onStateChanged() {
        int f = 0;
        switch (state) {
        case 5:
            f = attackKind;
            break;
        case 6:
            f = hurtKind;
            break;
        }
        // Index is kind * 4 + direction; for example, hurtKind 2 facing direction 3 reads entry 11
        // of row 6, which is frame 17.
        super.setFrame(ANIM_TABLE[state][(f << 2) + data[14]]);
    }

    /**
     * States 9 (wait), 10 (chase) and 11 (retreat) are handled here; every other state goes to
     * Actor.updateState.
     */
    public final void updateState() {
        if (checkTrigger()) return;
        switch (state) {
        case 9:
            waitIdle();
            return;
        case 10:
            followPlayer();
            return;
        case 11:
            retreat();
            return;
        }
        super.updateState();
    }

    public final void onIdle() {
        if (idleTimer-- > 0) return;
        if (playerNearby()) {
            setState((short)10);
            return;
        }
        // When the enemy is more than 24 away from home, it turns around and walks back to
        // homeX/homeY.
        if (Collision.distance(data[8] - homeX, data[9] - homeY) > 24) {
            setDirection((short)getOppositeDir());
            startWalkTo(homeX, homeY, (short)0, false);
        }
    }

    public final void onStand() {}

    // Moves away from the hero until it is outside the radius in stats[23].
    private void retreat() {
        int dx = Math.abs(data[8] - GameScreen.hero.data[8]);
        int dy = Math.abs(data[9] - GameScreen.hero.data[9]);
        // Compares squared values so no square root is needed; with the radius of 50, the retreat
        // ends once dx² + dy² exceeds 2500.
        if (dx * dx + dy * dy > stats[23] * stats[23]) {
            setState((short)1);
            return;
        }
        // Faces the hero first and then flips, so the step below moves away from the hero.
        setDirection(directionTo(GameScreen.hero));
        setDirection((short)getOppositeDir());
        boolean moved;
        // A blocked step ends the retreat and returns the enemy to state 0.
        if (!(moved = tryMove(data[14]))) setState((short)0);
    }

    public final void onWalk() {
        if (playerNearby()) {
            setState((short)10);
            return;
        }
        stepCounter++;
        boolean moved = false;
        if (stepCounter < stateLimit) {
            moved = tryMove(data[14]);
        } else if (stepCounter == stateLimit) {
            int r;
            short oldDir = data[14];
            // Redraws until the new direction differs from the current one, so the turn always
            // changes direction.
            while ((r = Collision.random(4)) == oldDir) {}
            setDirection((short)r);
        } else if (stepCounter > maxTicks) stepCounter = 0;
        // Turns around when no step was taken and isIdle holds, such as after bumping into
        // something.
        if (!moved && isIdle()) setDirection((short)getOppositeDir());
    }

    public final void onWalkTo() {
        updateWalk();
    }

    public final void onAttack() {
        if (isReady()) {
            followFacing();
            if (isHitReady()) {
                if (!hitHero()) animTimes[1] += getAnchorY();
                // Fires from one tile ahead in the facing direction at speed 10: direction 0 goes
                // left, 1 right, 2 up and 3 down.
                switch (data[14]) {
                case 0:
                    Bullet.spawn(6, data[6], 24, -1, data[8] - TileMap.tileWidth, data[9] - 26, -10, 0, 0, 0, this);
                    break;
                case 1:
                    Bullet.spawn(6, data[6], 25, -1, data[8] + TileMap.tileWidth, data[9], 10, 0, 0, 0, this);
                    break;
                case 2:
                    Bullet.spawn(6, data[6], 26, -1, data[8], data[9] - TileMap.tileHeight, 0, -10, 0, 0, this);
                    break;
                case 3:
                    Bullet.spawn(6, data[6], 27, -1, data[8], data[9] + TileMap.tileHeight, 0, 10, 0, 0, this);
                    break;
                }
            }
        }
        // When the animation wraps back to frame 0, the attack ends and the enemy idles for
        // stats[13] ticks.
        if (animTimes[0] == 0) {
            idleTimer = stats[13];
            setState((short)0);
        }
    }

    public final void onHurt() {
        stateTicks++;
        int f = 0;
        switch (hurtKind) {
        case 0:
            followSaved();
            break;
        case 1:
            moveBy();
            break;
        case 2:
            moveBy();
            // For kind 2, once the last frame is reached and animTimes[1] exceeds 20, a 1-in-100
            // chance can end the hurt early.
            if (animTimes[0] + 1 >= Actor.animations[data[6]].tileCounts[data[7]] && animTimes[1] > 20) {
                if (Collision.chanceOf(1, 100)) f = 1;
            }
            break;
        }
        // The hurt ends on that early exit or when the animation wraps to frame 0 after the first
        // tick.
        if (f != 0 || stateTicks > 1 && animTimes[0] == 0) {
            short hp = stats[3];
            short maxHp = stats[4];
            boolean retreat = false;
            // Retreat is more likely as the value drops. With a full value of 64, the limits are
            // 30 and 6: 31 and above uses 50, 7 to 30 uses 70, and 6 and below uses 90.
            if (hp > maxHp / 10 * 5) {
                if (Collision.chance(50)) retreat = true;
            } else if (hp > maxHp / 10) {
                if (Collision.chance(70)) retreat = true;
            } else if (hp <= maxHp / 10) {
                if (Collision.chance(90)) retreat = true;
            }
            // The retreat path returns before hurtKind and the home point are updated.
            if (retreat) {
                setState((short)11);
                return;
            }
            if (hurtKind == 2) setState((short)9);
            else {
                idleTimer = 5;
                setState((short)0);
            }
            hurtKind = 0;
            // Makes the current position the new anchor and home, so onIdle stops walking back to
            // the old one.
            anchorX = data[8];
            anchorY = data[9];
            homeX = (short) anchorX;
            homeY = (short) anchorY;
        }
    }

    public final void onDie() {
        stateTicks++;
        super.onDie();
    }

    private void followPlayer() {
        if (playerNearby()) {
            if (playerInRange()) {
                setState((short)5);
                return;
            }
            // Turns toward the hero only when idle, then steps in the current direction.
            if (isIdle()) setDirection(directionTo(GameScreen.hero));
            tryMove(data[14]);
            return;
        }
        setState((short)0);
    }

    private void waitIdle() {
        if (animTimes[0] == 0) setState((short)0);
    }

    public final int randomDelay() {
        return 40 + Collision.random(20);
    }

    public final boolean hitHero() {
        // engage is called only when the hit box overlaps the hero's rectangle.
        return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
    }

    public final boolean playerInRange() {
        int x = 0, y = 0, w = 0, h = 0;
        // Builds a box that starts at the enemy, extends stats[15] in the facing direction and is
        // stats[14] wide across it. Facing 0 at (100, 50) with reach 40 and width 20 gives x from
        // 60 to 100 and y from 40 to 60.
        switch (data[14]) {
        case 0:
            x = data[8] - stats[15];
            y = data[9] - (stats[14] >> 1);
            w = x + stats[15];
            h = y + stats[14];
            break;
        case 1:
            x = data[8];
            y = data[9] - (stats[14] >> 1);
            w = x + stats[15];
            h = y + stats[14];
            break;
        case 2:
            x = data[8] - (stats[14] >> 1);
            y = data[9] - stats[15];
            w = x + stats[14];
            h = y + stats[15];
            break;
        case 3:
            x = data[8] - (stats[14] >> 1);
            y = data[9];
            w = x + stats[14];
            h = y + stats[15];
            break;
        }
        // The last four arguments are corner coordinates, not width and height.
        return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], x, y, w, h);
    }

    public final boolean playerNearby() {
        int x1 = data[8] - (stats[18] >> 1);
        int y1 = data[9] - (stats[19] >> 1);
        int x2 = data[8] + (stats[18] >> 1);
        int y2 = data[9] + (stats[19] >> 1);
        return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], x1, y1, x2, y2);
    }
}
