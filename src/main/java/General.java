/**
 * Drives an enemy through a tick-based state machine on top of Actor, reading the hero through
 * GameScreen.hero for range checks, hits and distance. updateState runs checkTrigger first,
 * handles chasing (state 9) and retreating (state 10) itself, and passes every other state to
 * Actor. stats holds spawn data copied in initState plus three fixed tuning values. setState adds
 * per-state side effects: it resets the chase counter on attack and counts hurt states toward a
 * counterattack.
 */
public final class General extends Actor {

    //各状态的帧索引表
    public static final short[][] frameTable = new short[][]{
            {0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {6, 6, 7, 8}, {9, 9, 10, 11}, {12, 12, 13, 14}, {15, 15, 15, 15}, {3, 3, 4, 5},{3,3,4,5}
    };


    private int anchorX, anchorY;

    //数据载入
    public final void loadActor(short x, short y) {
        // Actor loads data first; its position then becomes the anchor.
        super.loadActor(x, y);
        anchorX = data[8];
        anchorY = data[9];
    }

    //状态初始化
    public final void initState() {
        // stats is sized 27 so that index 26 exists; stats[3] and stats[4] both start at data[19].
        stats = new short[27];
        stats[15] = data[15];
        stats[16] = data[16];
        stats[19] = data[17];
        stats[20] = data[18];
        stats[3] = stats[4] = data[19];
        stats[7] = data[20];
        stats[8] = data[21];
        // Integer division: data[22] of 2 gives 5 * 1000 / TICK_PERIOD_MS, which is 50 ticks at
        // 100 ms. data[22] above 10 yields 0, and 0 throws.
        stats[13] = (short) ((10 / data[22]) * 1000 / GameScreen.TICK_PERIOD_MS);
        stats[1] = data[23];

        // Hurt states needed for a counterattack (5), percent chance to block in engage (80), and
        // retreat distance limit (100).
        stats[24] = 5;
        stats[25] = 80;
        stats[26] = 100;
    }

    private int attackLimit = 50;

    public final void setState(short state) {
        super.setState(state);
        switch (state) {
            case 0:
                Collision.random(100);
                break;
            case 1:
                Collision.random(100);
                break;
            case 5:
                idleCounter = 0;
                break;
            case 6:
                //累计次数达到上限时反击
                rageCounter++;
                // On the fifth hurt state this switches straight to state 7 and sets enraged, so
                // the next finished onBlock attacks. The nested setState(7) does not reach this
                // case.
                if (rageCounter >= stats[24]) {
                    System.out.println("fan ji");
                    setState((short) 7);
                    enraged = true;
                    rageCounter = 0;
                }
        }
        randomDelay();
    }

    public final int randomDelay() {
        return 40 + Collision.random(20);
    }

    private int stateTimer;
    private int waitTime;
    private int resetTime = 100;

    public General() {
        waitTime = 60;
    }

    public final void onIdle() {
        // Post-decrement: a cooldown of 3 returns on three ticks, switches to state 1 on the
        // fourth and leaves the counter at -1.
        if (attackCooldown-- > 0) {
            return;
        }
        setState((short) 1);
    }

    public final void onWalk() {
        if (inDetectRange()) {
            setState((short) 9);
            return;
        }
        stateTimer++;
        boolean moved = false;
        // Moves on ticks 1 to 59, turns once at tick 60 and stands until the counter passes 100,
        // then starts over.
        if (stateTimer < waitTime) {
            moved = tryMove(data[14]);
        } else if (stateTimer == waitTime) {
            //随机换一个与当前不同的方向
            int fRand = 0;
            int temp = data[14];
            while ((fRand = Collision.random(4)) == temp) {
            }
            ;
            setDirection((short) fRand);
        } else if (stateTimer > resetTime) {
            stateTimer = 0;
        }
        // moved stays false on every tick from 60 on, so this reversal check also runs during the
        // pause.
        if (!moved && isIdle()) {
            setDirection((short) getOppositeDir());
        }
    }

    public final void onWalkTo() {
        updateWalk();
    }

    private int attackCooldown;

    public final void onAttack() {
        if (isReady()) {
            followFacing();
            if (isHitReady()) {
                // The hit test runs once at the hit frame, and a bullet is spawned whether or not
                // the swing connected.
                if (!hitHero()) {
                    animTimes[1] += getAnchorY();
                }
                // Each bullet starts one tile ahead in the facing direction and moves 15 per step
                // that way. Facing 0 goes toward smaller x and starts 26 higher.
                switch (data[14]) {
                    case 0:
                        Bullet.spawn(6, data[6], 16, -1, data[8] - TileMap.tileWidth,
                                data[9] - 26, -15, 0, 0, 0, this);
                        break;
                    case 1:
                        Bullet.spawn(6, data[6], 16, -1, data[8] + TileMap.tileWidth,
                                data[9], 15, 0, 0, 0, this);
                        break;
                    case 2:
                        Bullet.spawn(6, data[6], 16, -1, data[8],
                                data[9] - TileMap.tileHeight, 0, -15, 0, 0, this);
                        break;
                    case 3:
                        Bullet.spawn(6, data[6], 16, -1, data[8],
                                data[9] + TileMap.tileHeight, 0, 15, 0, 0, this);
                }
            }
        }
        if (isIdle()) {
            attackCooldown = stats[13];
            setState((short) 0);
        }

    }

    private int idleCounter;
    private int rageCounter;
    private boolean enraged;

    private void retreat() {
        // Squared distances avoid a square root. With dx 60 and dy 80 the sum is 10000, equal to
        // 100 squared, so the retreat goes on; one more unit ends it.
        final int distX = Math.abs(data[8] - GameScreen.hero.data[8]);
        final int distY = Math.abs(data[9] - GameScreen.hero.data[9]);
        int distSq = (distX * distX + distY * distY);
        final int limitSq = (stats[26] * stats[26]);
        if (distSq > limitSq) {
            setState((short) 1);
            return;
        }
        // Faces the hero and then flips, so the move goes straight away from it; being blocked
        // ends the retreat.
        setDirection(directionTo(GameScreen.hero));
        setDirection((short) getOppositeDir());
        boolean moved = tryMove(data[14]);
        if (moved == false) {
            setState((short) 1);
        }
    }

    public final void onHurt() {
        stateTicks++;
        followSaved();

        // Waits at least one tick and for the hurt animation to end. A hit taken while retreating
        // goes straight back to retreating.
        if (stateTicks > 1 && isIdle()) {
            if (prevState == 10) {
                setState((short) 10);
                return;
            }

            //血量越低，越可能进入状态10
            short p = stats[3];
            short mp = stats[4];
            boolean retreat = false;
            // Integer division sets the thresholds: with mp 95 they are 45 and 9. So hp 50
            // retreats at 50 percent, hp 20 at 70 and hp 9 or less at 90.
            if (p > mp / 10 * 5) {
                if (Collision.chance(50)) {
                    retreat = true;
                }
            } else if (p > mp / 10) {
                if (Collision.chance(70)) {
                    retreat = true;
                }
            } else if (p <= mp / 10) {
                if (Collision.chance(90)) {
                    retreat = true;
                }
            }

            if (retreat) {
                setState((short) 10);
                return;
            }

            // If it does not retreat, it idles five ticks and then re-anchors at its current
            // position.
            attackCooldown = 5;
            setState((short) 0);
            hurtKind = 0;

            anchorX = data[8];
            anchorY = data[9];
        }
    }


    public final void onBlock() {
        // enraged turns the end of this block into one attack and is then cleared.
        if (isIdle()) {
            if (enraged) {
                setState((short) 5);
                enraged = false;
                return;
            }

            setState((short) 0);
        }
    }

    //按stats[25]的几率挡下攻击并反击
    public final boolean engage(Actor attacker) {
        if (Collision.chance(stats[25])) {
            // A block turns toward the attacker and reports false; otherwise Actor's engage
            // decides.
            setDirection(directionTo(attacker));
            setState((short) 7);
            return false;
        }

        return super.engage(attacker);
    }

    private void approachAndAttack() {
        // Leaving the detect box ends the chase. Being in reach, or chasing for attackLimit ticks,
        // starts state 5, whose setState resets the counter.
        if (inDetectRange() == false) {
            setState((short) 1);
            return;
        }
        if (inAttackRange()) {
            setState((short) 5);
            return;
        }
        ++idleCounter;
        if (idleCounter >= attackLimit) {
            setState((short) 5);
            return;
        }
        if (isIdle()) {
            setDirection(directionTo(GameScreen.hero));
        }
        tryMove(data[14]);
    }


    public final boolean hitHero() {//命中判定
        // engage runs only when the hit box overlaps the hero, and its result decides the hit.
        return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
    }

    //攻击范围：面朝方向前方的矩形
    public final boolean inAttackRange() {
        // The box reaches stats[16] ahead and stats[15] across, centered. Facing 1 at (100, 50)
        // with 30 and 20 gives x 100 to 130 and y 40 to 60; any other facing leaves a zero box.
        int targetHitX = 0, targetHitY = 0, targetHitRight = 0, targetHitBottom = 0;
        switch (data[14]) {
            case 0:
                targetHitX = data[8] - stats[16];
                targetHitY = data[9] - (stats[15] >> 1);
                targetHitRight = targetHitX + stats[16];
                targetHitBottom = targetHitY + stats[15];
                break;
            case 1:
                targetHitX = data[8];
                targetHitY = data[9] - (stats[15] >> 1);
                targetHitRight = targetHitX + stats[16];
                targetHitBottom = targetHitY + stats[15];
                break;
            case 2:
                targetHitX = data[8] - (stats[15] >> 1);
                targetHitY = data[9] - stats[16];
                targetHitRight = targetHitX + stats[15];
                targetHitBottom = targetHitY + stats[16];
                break;
            case 3:
                targetHitX = data[8] - (stats[15] >> 1);
                targetHitY = data[9];
                targetHitRight = targetHitX + stats[15];
                targetHitBottom = targetHitY + stats[16];
        }
        return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], targetHitX, targetHitY, targetHitRight, targetHitBottom);
    }

    public final boolean inDetectRange() {
        // The box is stats[19] by stats[20] and centered on this actor; the shift halves each size
        // and drops an odd unit.
        final int zoneLeft = data[8] - (stats[19] >> 1);
        final int zoneTop = data[9] - (stats[20] >> 1);
        final int zoneRight = data[8] + (stats[19] >> 1);
        final int zoneBottom = data[9] + (stats[20] >> 1);
        return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], zoneLeft, zoneTop, zoneRight, zoneBottom);
    }


    public final void onStateChanged() {
        int timeIndex = 0;//动画组内的第几帧
        // Only the attack and hurt states choose a group by kind; every other state uses group 0
        // and picks by facing alone.
        switch (state) {
            case 5:
                timeIndex = attackKind;
                break;
            case 6:
                timeIndex = hurtKind;
                break;
        }
        super.setFrame(frameTable[state][(timeIndex << 2) + data[14]]);
        //二维数组，纵轴-状态，横轴-帧序号*4加上方向
    }

    public final void updateState() {
        if (checkTrigger()) {
            return;
        }
        switch (state) {
            case 9:
                approachAndAttack();
                break;
            case 10:
                retreat();
                break;
            default:
                super.updateState();
                break;
        }
    }

}
