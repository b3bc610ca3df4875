/**
 * Drives an enemy that patrols, chases and attacks the hero when it is in sight, returns toward
 * home when idle, and sometimes backs away after being hurt. updateState handles states 9 to 11
 * and passes every other state to Actor, whose callbacks come back here. Stats derive from a level
 * read from data, with an optional global bonus, and waitTimer carries attack and hurt cooldowns
 * into onIdle.
 */
public final class WalkerActor extends Actor {
	public WalkerActor() {
		thinkInterval = 60;
	}
	
	public void initState() {
		// 初始化属性							
		stats = new short[24];
		short L;
		// Level L is data[16], raised by enemyLevelBonus when enemyLevelMode is 1. Hit points are
		// 12L+50 and stats[7]/[8] are 4L+5 and 4L+2, so level 3 gives 86 hit points.
		stats[0] = L = data[16];
		if(GameScreen.enemyLevelMode == 1)  L = (stats[0] += GameScreen.enemyLevelBonus);  
		stats[1] = data[17];			
		// Multiplying before dividing keeps precision, e.g. data[15] = 2 with a 50 ms tick gives
		// 2000/50 = 40 ticks of cooldown.
		stats[13] = (short)(1000 * data[15] / GameScreen.TICK_PERIOD_MS);		
		stats[3] = (short)(L * 12 + 50);		
		stats[7] = (short)(L * 4 + 5);		
		stats[8] = (short)(L * 4 + 2);
		stats[4] = stats[3];
		stats[6] = stats[5];	
		
		stats[9] = data[22];			
		
		stats[14] = data[18];
		stats[15] = data[19];
		stats[16] = 64;
		stats[17] = 64;
		stats[18] = data[20];
		stats[19] = data[21];
		stats[20] = 352;
		stats[21] = 416;		
		
		stats[23] = 50;	//追踪范围
	}
	
	public void loadActor(short roleId, short tag) {
		super.loadActor(roleId, tag);
		anchorX = data[8];
		anchorY = data[9];
	}
	
	public void setState(short state) {		
		super.setState(state);
		switch(state) {
		case 0:
			Collision.random(100);
			break;
		case 1:
			Collision.random(100);
			break;
		}
		randomDelay();
	}
	
	/**
	 * States 5 and 6 shift the column by 4 per attackKind or hurtKind. Row 6 holds 12 entries, so
	 * hurtKind 2 facing 3 reads index 11, which is 17.
	 */
	public void onStateChanged() {
		int a = 0;
		switch (state) {
		case 5:
			a = attackKind;
			break;
		case 6:
			a = hurtKind;
			break;
		}
		setFrame(frameTable[state][(a<<2)+data[14]]);
	}
	
	public void updateState() {
		if (checkTrigger()) return;
		switch (state) {
		case 9:
			waitIdle();
			break;
		case 10:
			updateAttackPlayer();
			break;
		case 11:
			updateRetreat();
			break;
		default:
			super.updateState();
		}
	}
	
	public void onIdle() {
		// The actor holds still while waitTimer counts down. Then it chases if the hero is in
		// sight, or walks back home when more than 24 away.
		if (waitTimer-- > 0) return;
		if (isPlayerInSight()) {
			setState((short)10);
			return;
		}
		if (Collision.distance(data[8] - homeX, data[9] - homeY) > 24) {
			setDirection((short)getOppositeDir());
			startWalkTo(homeX, homeY, (short)0, false);
		}
	}
	
	public void onWalk() {
		if (isPlayerInSight()) {
			setState((short)10);
			return;
		}
		
		stepCounter++;
		boolean succ = false;
		// Same patrol cycle with thinkInterval 60 and cycleLength 100, so ticks 61 to 100 take no
		// step.
		if (stepCounter < thinkInterval) {
			succ = tryMove(data[14]);	
		} else if (stepCounter == thinkInterval) {//等于thinkInterval时 随机换一个方向
			short lastDir = data[14];
			int dir;
			while ((dir = Collision.random(4)) == lastDir);
			setDirection((short)dir);//随机设置方向
			
		} else if (stepCounter > cycleLength) {
			stepCounter = 0;
		}
		
		if (!succ) {
			if (isIdle()) {
				setDirection((short)getOppositeDir());
			}
		}
	}
	
	private void updateRetreat() {
		int d;
		int dx = Math.abs((d = data[8]) - GameScreen.hero.data[8]);
		int dy = Math.abs((d = data[9]) - GameScreen.hero.data[9]);
		int dis = dx * dx + dy * dy;
		// d is reused as the limit: stats[23] = 50 gives a squared threshold of 2500. A blocked
		// step returns to state 0 instead of walking.
		if (dis > (d = stats[23]) * d) {
			setState((short)1);
			return;
		}
		
		setDirection(directionTo(GameScreen.hero));
		
		setDirection((short)getOppositeDir());
		if (!tryMove(data[14])) {
			setState((short)0);
		}
	}
	
	public void onWalkTo() {
		updateWalk();
	}
	
	/**
	 * Once the animation is idle, stats[13] goes into waitTimer, which onIdle counts down.
	 */
	public void onAttack() {
		if (isReady()) {
			followFacing();
			if (isHitReady()) {
				if(!hitHero()) animTimes[1] += getAnchorY();
			}
		}
		if(isIdle()) {
			waitTimer = stats[13];
			setState((short)0);
		}
	}
	
	public void onHurt() {
		stateTicks++;
		boolean hit = false;
		switch (hurtKind) {
		case 0:
			followSaved();
			break;
		case 1:
			moveBy();
			break;
		case 2:
			moveBy();
			if ((animTimes[0] + 1) >= Actor.animations[data[6]].tileCounts[data[7]]
			    && animTimes[1] > 20
			    && Collision.chanceOf(1, 100)) {
				hit = true;
			}
			break;
		}
		// Same retreat odds as the hit-point bands above. A retreat enters state 11, and a
		// knock-down enters state 9, which only waits for its animation before state 0.
		if (hit || (stateTicks > 1 && isIdle())) {			
			int retreat = 0;
			short hp = stats[3];
			short hpMax = stats[4];
			if (hp > (hpMax/10)*5) {				
				if(Collision.chance(50))  retreat = 1;
			} else if (hp > (hpMax/10)) {
				if(Collision.chance(70))	retreat = 1; 
			} else if (hp <= (hpMax/10)) {
				if(Collision.chance(90))	retreat = 1;
			}
			
			if (retreat == 1) {
				setState((short)11);
			} else {
				if (hurtKind == 2) {
					setState((short)9);			
				} else {
					waitTimer = 5;
					setState((short)0);			
				}			
				hurtKind = 0;
				anchorX = data[8];
				anchorY = data[9];
			}
			
		}
	}
	
	public void onDie() {
		stateTicks++;
		super.onDie();
	}
	
	private void updateAttackPlayer() {
		// The actor chases for as long as the hero stays in the sight box; losing sight returns it
		// to state 0.
		if (isPlayerInSight()) {
			if (isPlayerInAttackRange()) {
				setState((short)5);
				return;
			}		
			if(isIdle()) setDirection(directionTo(GameScreen.hero));
			tryMove(data[14]);
		} else {
			setState((short)0);
		}
	}
	
	private void waitIdle() {
		if (isIdle()) {
			setState((short)0);
		}
	}	
	
	public int randomDelay() {
		return 40 + Collision.random(20);
	}

	public boolean hitHero() {
		return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
	}
	
	public boolean isPlayerInAttackRange() {
		int left = 0, top = 0, right = 0, bottom = 0;
		// The box reaches stats[15] ahead along the facing and stats[14] across it.
		switch (data[14]) {
		case 0:
		{
			left = data[8] - stats[15];
			top = data[9] - (stats[14] >> 1);
			right = left + stats[15];
			bottom = top + stats[14];
		}
		break;
		case 1:
		{
			left = data[8];
			top = data[9] - (stats[14] >> 1);
			right = left + stats[15];
			bottom = top + stats[14];
		}
		break;
		case 2:
		{
			left = data[8] - (stats[14] >> 1);
			top = data[9] - stats[15];
			right = left + stats[14];
			bottom = top + stats[15];
		}
		break;
		case 3:
		{
			left = data[8] - (stats[14] >> 1);
			top = data[9];
			right = left + stats[14];
			bottom = top + stats[15];
		}
		break;
		}
		return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], 
				left, top, right, bottom);		
	}
		
	public boolean isPlayerInSight() {
		// A box stats[18] wide and stats[19] tall, centred on the actor.
		int left = data[8] - (stats[18] >> 1);
		int top = data[9] - (stats[19] >> 1);
		int right = data[8] + (stats[18] >> 1);
		int bottom = data[9] + (stats[19] >> 1);
		return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], 
				left, top, right, bottom);
	}	
	
	private int anchorX;
	private int anchorY;
	/**
	 * Ticks onIdle waits before acting; set by onAttack and onHurt.
	 */
	private int waitTimer;
	private int stepCounter;
	private int thinkInterval = 60;
	private int cycleLength = 100;
	public static final short[][] frameTable = { 
		{ 0, 0, 1, 2 }, 
		{ 3, 3, 4, 5 },
		{ 0, 0, 1, 2 },
		{ 0, 0, 1, 2 }, 
		{ 3, 3, 4, 5 },
		{ 6, 6, 7, 8},   		//攻击
		{9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17},
		{ 0, 0, 1, 2 },
		{ 21, 21, 22, 23},
		{ 18, 18, 19, 20},
		{ 3, 3, 4, 5 },
		{ 3, 3, 4, 5 }
	};
}
