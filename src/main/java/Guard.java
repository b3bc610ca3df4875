/**
 * Patrols a fixed stretch using a counter rather than coordinates. stats[14] tracks travel from 0
 * to stats[13] in steps of stats[1] while the actor faces 2 or 3. At the far end it turns to
 * facing 2 and enters state 5, where onAttack tests a hit and then walks again. onIdle starts
 * walking at once.
 */
public final class Guard extends Actor {
    //各状态的帧索引表，按方向取值
    public static final short[][] frameTable = new short[][]{
            {0, 0, 0, 0}, {0, 0, 0, 0}, {}, {}, {}, {1, 1, 1, 1}, {}, {}, {}
    };

    //状态初始化
    public final void initState() {
        stats = new short[15];
        stats[1] = data[15];
        stats[7] = data[16];
        stats[13] = data[17];
        stats[14] = 0;
        data[14] = 3;
    }

    public final void onIdle() {
        setState((short) 1);
    }


    //在0与stats[13]之间往复移动
    public final void onWalk() {
        tryMove(this.data[14]);

        switch (this.data[14]) {
            case 2:
                this.stats[14] -= this.stats[1];
                if (this.stats[14] < 0) {
                    this.stats[14] = 0;
                    setDirection((short) 3);
                }
                break;
            case 3:
                this.stats[14] += this.stats[1];

                // The hero is tested at hit frames within 10 of the end. With limit 100 and step
                // 4, counts 92 to 104 qualify, and 104 is then clamped to 100.
                if (this.stats[14] > (this.stats[13] - 10) && isReady() && isHitReady()) {
                    hitHero();
                }

                if (this.stats[14] > this.stats[13]) {
                    this.stats[14] = this.stats[13];
                    setDirection((short) 2);
                    setState((short) 5);
                    return;
                }
                break;
        }
    }


    public final void onAttack() {
        if (isReady()) {
            if (isHitReady()) {
                hitHero();
            }
        }
        if (isIdle()) {
            setState((short) 1);
        }
    }


    public final boolean hitHero() {//命中判定
        return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
    }


    public final void onStateChanged() {
        // Only states 0, 1 and 5 have frames; any other state finds an empty row.
        super.setFrame(this.frameTable[this.state][this.data[14]]);
    }

    public final void updateState() {
        if (checkTrigger()) {
            return;
        }

        super.updateState();
    }
}
