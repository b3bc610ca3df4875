/**
 * Drives a melee enemy through a numbered state machine: updateState runs attack() in state 9 and
 * retreat() in state 10, and hands every other state to Actor.updateState. In onWalk the enemy
 * wanders until the hero's position falls inside its sight box, then it chases. The chase switches
 * to state 5 when the hero enters the attack box or after attackLimit ticks of chasing. Entering
 * state 6 for the stats[24]-th time moves the enemy to state 7 and sets burstReady, which onBlock
 * spends on a state 5 attack of kind 1. Tuning values sit in stats, copied from data in initState,
 * and GameScreen.hero is the target that every range check reads.
 */
public final class ChaserAi extends Actor
{
  /**
   * Position saved at load and again when hurt recovery finishes.
   */
  private int lastX;
  private int lastY;
  /**
   * Countdown that onIdle runs down before it switches to state 1; it is set from stats[13] after
   * an attack and to 5 after a hurt.
   */
  private int timer;
  private int attackTimer;
  /**
   * Counts onStateChanged calls in state 5 while attackKind is 0; on the sixth call attackKind
   * becomes 1.
   */
  private int idleTicks = 0;
  private int attackLimit = 50;
  /**
   * Walk cycle counter: ticks 1 to 59 move, tick 60 picks a new direction, and the first tick
   * above thinkMax (101) resets the counter to 0.
   */
  private int thinkTicks;
  private int thinkInterval = 60;
  private int thinkMax = 100;
  /**
   * Entries into state 6 since the last burst; compared against stats[24].
   */
  private int burstCount;
  private boolean burstReady;
  public static final short[][] animTable = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 6, 6, 7, 8, 16, 16, 16, 16 }, { 9, 9, 10, 11 }, { 13, 13, 14, 15 }, { 12, 12, 12, 12 }, { 3, 3, 4, 5 }, { 3, 3, 4, 5 } };

  public final void initState()
  {
    // stats[3] and stats[4] both start from data[19], so the ratio onHurt tests begins at 1.
    this.stats = new short[27];
    this.stats[15] = this.data[15];
    this.stats[16] = this.data[16];
    this.stats[19] = this.data[17];
    this.stats[20] = this.data[18];
    this.stats[3] = this.data[19];
    this.stats[4] = this.data[19];
    this.stats[7] = this.data[20];
    this.stats[8] = this.data[21];
    // Integer arithmetic, evaluated left to right: with data[22]=2 and a 50 ms tick, 10/2=5,
    // 5*1000=5000, 5000/50=100 ticks. data[22] must not be 0.
    this.stats[13] = (short)(10 / this.data[22] * 1000 / GameScreen.TICK_PERIOD_MS);
    this.stats[1] = this.data[23];
    this.stats[24] = 5;
    this.stats[25] = 80;
    this.stats[26] = 100;
  }

  public final void loadActor(short type, short id)
  {
    super.loadActor(type, id);
    this.lastX = this.data[8];
    this.lastY = this.data[9];
  }

  public final void setState(short newState)
  {
    super.setState(newState);
    switch (newState)
    {
    case 0:
      Collision.random(100);
      break;
    case 1:
      Collision.random(100);
      break;
    case 5:
      this.attackTimer = 0;
      break;
    case 6:
      this.burstCount += 1;
      // With stats[24]=5, the fifth entry into state 6 turns into state 7. The nested setState
      // runs in full before burstReady is set and the count is cleared.
      if (this.burstCount >= this.stats[24])
      {
        System.out.println("fan ji");
        setState((short)7);
        this.burstReady = true;
        this.burstCount = 0;
      }
      break;
    case 2:
    case 3:
    case 4:
    case 7:
    case 8:
    }
    rollDelay();
  }

  public final void onStateChanged()
  {
    int i = 0;
    switch (this.state)
    {
    case 5:
      if (this.attackKind == 0)
      {
        this.idleTicks += 1;
        if (this.idleTicks > 5)
        {
          this.attackKind = 1;
          this.idleTicks = 0;
        }
      }
      i = this.attackKind;
      break;
    case 6:
      i = this.hurtKind;
    }
    // The row is chosen by state and the column by (kind<<2)+direction. For example, attackKind 1
    // facing direction 2 reads index 6 of row 5, which is frame 16. Only row 5 has eight columns.
    super.setFrame(animTable[this.state][((i << 2) + this.data[14])]);
  }

  public final void updateState()
  {
    if (checkTrigger())
      return;
    switch (this.state)
    {
    case 9:
      attack();
      break;
    case 10:
      retreat();
      break;
    case 0:
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    default:
      super.updateState();
    }
  }

  public final void onIdle()
  {
    // Post-decrement: a timer of 5 returns on five calls, and the sixth call, seeing 0, switches
    // state.
    if (this.timer-- > 0)
      return;
    setState((short)1);
  }

  public final void onWalk()
  {
    if (inSightRange())
    {
      setState((short)9);
      return;
    }
    this.thinkTicks += 1;
    boolean moved = false;
    if (this.thinkTicks < this.thinkInterval)
    {
      moved = tryMove(this.data[14]);
    }
    else if (this.thinkTicks == this.thinkInterval)
    {
      short oldDirection = this.data[14];
      short direction;
      // pick a new direction different from the current one
      while ((direction = (short)Collision.random(4)) == oldDirection);
      setDirection(direction);
    }
    else if (this.thinkTicks > this.thinkMax)
    {
      this.thinkTicks = 0;
    }
    // During ticks 60 to 101 moved stays false, so the direction is reversed whenever isIdle()
    // holds.
    if ((!moved) && (isIdle()))
      setDirection((short)getOppositeDir());
  }

  public final void onWalkTo()
  {
    updateWalk();
  }

  private void retreat()
  {
    int j;
    int i = j = 0;
    i = Math.abs(this.data[8] - GameScreen.hero.data[8]);
    j = Math.abs(this.data[9] - GameScreen.hero.data[9]);
    // Squared distances avoid a square root: dx 60 and dy 90 give 3600+8100=11700, which is more
    // than 100*100, so the retreat ends.
    if (i * i + j * j > this.stats[26] * this.stats[26])
    {
      setState((short)1);
      return;
    }
    setDirection(directionTo(GameScreen.hero));
    // First face the hero, then flip, so tryMove steps directly away from the hero.
    setDirection((short)getOppositeDir());
    boolean moved;
    if (!(moved = tryMove(this.data[14])))
      setState((short)1);
  }

  public final void onAttack()
  {
    if (isReady())
    {
      followFacing();
      if (isHitReady())
        if (!hitHero())
          this.animTimes[1] += getAnchorY();
    }
    // The post-attack pause comes from stats[13] and is counted down by onIdle.
    if (isIdle())
    {
      this.timer = this.stats[13];
      setState((short)0);
    }
  }

  public final void onHurt()
  {
    this.stateTicks += 1;
    followSaved();
    if ((this.stateTicks > 1) && (isIdle()))
    {
      // An enemy hurt while retreating goes back to retreating without a new roll.
      if (this.prevState == 10)
      {
        setState((short)10);
        return;
      }
      // the lower the health, the likelier a retreat
      int i = 0;
      // With stats[4]=200, the thresholds are 200/10*5=100 and 200/10=20, so the 50, 70 and 90
      // rolls apply above 100, from 21 to 100, and at 20 or below.
      if (this.stats[3] > this.stats[4] / 10 * 5)
      {
        if (Collision.chance(50))
          i = 1;
      }
      else if (this.stats[3] > this.stats[4] / 10)
      {
        if (Collision.chance(70))
          i = 1;
      }
      else if ((this.stats[3] <= this.stats[4] / 10) && (Collision.chance(90)))
        i = 1;
      if (i != 0)
      {
        setState((short)10);
        return;
      }
      this.timer = 5;
      setState((short)0);
      this.hurtKind = 0;
      this.lastX = this.data[8];
      this.lastY = this.data[9];
    }
  }

  public final void onBlock()
  {
    if (isIdle())
      if (this.burstReady)
      {
        setState((short)5);
        this.burstReady = false;
        this.attackKind = 1;
      }
      else
      {
        setState((short)0);
      }
  }

  public final boolean engage(Actor other)
  {
    // With a chance of stats[25] (80), the enemy turns to face the other actor, enters state 7 and
    // returns false without calling Actor.engage.
    if (Collision.chance(this.stats[25]))
    {
      setDirection(directionTo(other));
      setState((short)7);
      return false;
    }
    return super.engage(other);
  }

  private void attack()
  {
    if (!inSightRange())
    {
      setState((short)1);
      return;
    }
    if (inAttackRange())
    {
      setState((short)5);
      this.attackKind = 0;
      return;
    }
    // attackTimer is cleared whenever setState enters state 5, so each chase gets a fresh
    // attackLimit of 50 ticks.
    this.attackTimer += 1;
    if (this.attackTimer >= this.attackLimit)
    {
      setState((short)5);
      this.attackKind = 1;
      return;
    }
    if (isIdle())
      setDirection(directionTo(GameScreen.hero));
    tryMove(this.data[14]);
  }

  public final int rollDelay()
  {
    return 40 + Collision.random(20);
  }

  public final boolean hitHero()
  {
    // Short-circuit: the hero's engage is only called when the hit box overlaps the hero's rect.
    return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
  }

  public final boolean inAttackRange()
  {
    int j = 0;
    int k = 0;
    int m = 0;
    int n = 0;
    // The box reaches stats[16] ahead of the actor along its facing and is stats[15] wide across
    // it. For x=100, y=50, depth 30, width 20 and direction 0, this gives 70,40 to 100,60.
    // Directions outside 0 to 3 leave all four corners at 0.
    switch (this.data[14])
    {
    case 0:
      j = this.data[8] - this.stats[16];
      k = this.data[9] - (this.stats[15] >> 1);
      m = j + this.stats[16];
      n = k + this.stats[15];
      break;
    case 1:
      j = this.data[8];
      k = this.data[9] - (this.stats[15] >> 1);
      m = j + this.stats[16];
      n = k + this.stats[15];
      break;
    case 2:
      j = this.data[8] - (this.stats[15] >> 1);
      k = this.data[9] - this.stats[16];
      m = j + this.stats[15];
      n = k + this.stats[16];
      break;
    case 3:
      j = this.data[8] - (this.stats[15] >> 1);
      k = this.data[9];
      m = j + this.stats[15];
      n = k + this.stats[16];
    }
    if (Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], j, k, m, n))
      return true;
    return false;
  }

  public final boolean inSightRange()
  {
    // A stats[19] by stats[20] box centred on the actor. The >>1 drops the odd unit, so a width of
    // 21 spans 10 on each side.
    int i = this.data[8] - (this.stats[19] >> 1);
    int j = this.data[9] - (this.stats[20] >> 1);
    int k = this.data[8] + (this.stats[19] >> 1);
    int m = this.data[9] + (this.stats[20] >> 1);
    if (Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], i, j, k, m))
      return true;
    return false;
  }
}
