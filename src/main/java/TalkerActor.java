/*
 * Drives an enemy that wanders, chases the hero, attacks, then hides and reappears on a free tile
 * near the hero, or backs away after being hurt. updateState handles states 9 to 12 here and
 * passes every other state to Actor, whose callbacks (onIdle, onWalk, onAttack, onHurt) land back
 * in this class. Fields carry the cycle across ticks. Entering state 10 leads updateHide to hide
 * the actor and start a 40-tick countdown. onIdle picks the reappear spot near the end of that
 * countdown, and entering state 11 writes that spot into the position.
 */
import javax.microedition.lcdui.Graphics;

public final class TalkerActor extends Actor {
	public TalkerActor() {
		resetTick = 50;
	}
	
	public void initState() {
		// 初始化属性							
		stats = new short[32];
		// Copies per-role values from data into the working stats array; stats[15]/[16] size the
		// attack box and stats[19]/[20] the sight box used by the range checks below.
		stats[15] = data[15];			
		stats[16] = data[16];			
		stats[19] = data[17];
		stats[20] = data[18];
		// Current and maximum hit points start equal; onHurt compares stats[3] against tenths of
		// stats[4].
		stats[4] = stats[3] = data[19];			
		stats[7] = data[20];		
		stats[8] = data[21];            
		// Tick count that onAttack loads into attackTimer. The division runs left to right in
		// integers, so data[22] = 2 with a 50 ms tick gives 10/2 = 5, 5*1000 = 5000, 5000/50 = 100
		// ticks.
		stats[13] = (short)(10 / data[22] * 1000 / GameScreen.TICK_PERIOD_MS);		
		stats[1] = data[23];
		
		// Fixed tuning: stats[26] and stats[28] are percent chances, stats[27] is a tick count and
		// stats[30] and stats[31] are limits read by setState and updateRetreat.
		stats[24] = 130;
	    stats[25] = 50;	//接近范围	   
	    stats[26] = 30;
	    stats[27] = 50;	  //必要攻击帧数
	    stats[28] = 30;	 //攻击倾向
	    stats[29] = 100;
	    stats[30] = 4;	 //最大攻击次数
	    stats[31] = 50; //最大追踪范围
	}
	
	public void loadActor(short roleId, short tag) {
		super.loadActor(roleId, tag);
		// Records the starting position; onHurt re-anchors here at the current position whenever
		// it does not retreat.
		this.anchorX = this.data[8];
		this.anchorY = this.data[9];
		this.lastX = this.anchorX;
		this.lastY = this.anchorY;
	}
	
	/**
	 * The base transition runs first, then the per-state side effects below.
	 */
	public void setState(short state) {
		super.setState(state);
		switch(state) {
		case 0:
			Collision.random(100);
			break;
		case 1:
			Collision.random(100);
			break;
		case 5:
			idleCount = 0;
			break;
		case 6:
			// Each entry into state 6 counts toward the burst limit. At stats[30] (4) the actor
			// switches to state 10 with mode 2, so pickTarget later picks the tile farthest from
			// the hero. The nested setState(10) runs before the counter reset and the mode
			// assignment.
			burstCount++;
			if(burstCount >= stats[30]) {
				setState((short)10);
				this.burstCount = 0;
				mode = 2;
			}
			break;
		case 10:
			chargeCount = 0;
			break;
		case 11:
			// Entering state 11 moves the actor to the spot chosen in onIdle by writing it
			// straight into the position slots.
			data[8] = (short) this.spotX;
			data[9] = (short) this.spotY;
			break;
		}
		randomDelay();
	}
	
	/**
	 * Only the attack state (5) shifts the column, by attackKind*4; the facing in data[14] picks
	 * the column within the group, e.g. state 5, attackKind 0, facing 2 gives frameTable[5][2] =
	 * 2.
	 */
	public void onStateChanged() {
		int a = 0;
		switch (state) {
		case 5:
			a = attackKind;
			break;
		}
		setFrame(frameTable[state][(a<<2)+data[14]]);
	}
	
	public void updateState() {
		// checkTrigger runs first and, when it returns true, ends the tick before any state logic.
		if (checkTrigger()) return;
		switch (state) {
		case 9:
			updateHunt();
		break;
		case 10:
			updateHide();
			break;
		case 11:
			updateIdle();
			break;
		case 12:
            updateRetreat();
		break;
		default:
			super.updateState();
		}
	}
	
	public void paint(Graphics g, int x, int y) {
		// Bit 9 is set by updateHide and cleared when onIdle moves to state 11, so the actor is
		// not drawn in between.
		if (hasFlag(1 << 9)) return;
		super.paint(g, x, y);
	}
	
	public void onIdle() {
		// The decrement comes after the test, so the countdown keeps returning while the timer was
		// positive. After a hide (prevState 10), the destination is chosen when the timer drops to
		// 1, using the mode that was set before entering state 10.
		if (attackTimer-- > 0)  {
			if(prevState == 10 && attackTimer == 1) {
				int[] spot = null;
				spot = pickTarget(data[8], data[9], mode);                 
				this.spotX = spot[0];
				this.spotY = spot[1];
			}
			return;
		}	
		
		if(prevState == 10) {
			setState((short)11);
			clearFlags(1 << 9);
			return;
		}
		
		setState((short)1);			
	}
	
	public void onStand() {
		
	}
	
	/**
	 * stepCounter drives a patrol cycle: it steps along the facing while below thinkTick (30),
	 * turns at exactly 30 and wraps to 0 once above resetTick (50). From 31 to 50 no step is
	 * tried.
	 */
	public void onWalk() {
		if (isPlayerInSight()) {
			setState((short)9);
			return;
		}
		
		stepCounter++;
		boolean succ = false;
		if (stepCounter < thinkTick) {
			succ = tryMove(data[14]);	
		} else if (stepCounter == thinkTick){
			short lastDir = data[14];
			int dir;
			while ((dir = Collision.random(4)) == lastDir);
			setDirection((short)dir);
		} else if (stepCounter > resetTick) {
			stepCounter = 0;
		}
		
		// A blocked step, or any tick that did not try to move, reverses the facing when isIdle
		// reports true.
		if (!succ) {
			if (isIdle()) {
				setDirection((short)getOppositeDir());
			}
		}
	}
	
	public void onWalkTo() {
		updateWalk();
	}
	
	public void onAttack() {
		if (isReady()) {
			followFacing();
			// A miss, or a refusal from engage, pushes animTimes[1] forward by getAnchorY(). Once
			// isIdle is true, the cooldown goes into attackTimer and onIdle counts it down.
			if (isHitReady()) {
				if(!hitHero()) animTimes[1] += getAnchorY();
			}
		}
		if(isIdle()) {
			attackTimer = stats[13];
			setState((short)0);
		}
	}
	
	public void onHurt() {
		// stateTicks makes at least two ticks pass before isIdle alone can end the reaction.
		// hurtKind 2 can also end it with a 1-in-100 roll once the last tile of the animation is
		// reached and animTimes[1] exceeds 20.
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
		if (hit || (stateTicks > 1 && isIdle())) {
			int retreat = 0;
			short hp = stats[3];
			short hpMax = stats[4];
			// The chance to retreat rises as hit points fall: 50% above half of max, 70% above a
			// tenth, 90% otherwise. The limits use integer tenths, e.g. max 95 gives 45 and 9, so
			// hp 46 is in the top band.
			if (hp > (hpMax/10)*5) {
				if(Collision.chance(50))  retreat = 1;
			} else if (hp > (hpMax/10)) {
				if(Collision.chance(70))	retreat = 1;
			} else if (hp <= (hpMax/10)) {
				if(Collision.chance(90))	retreat = 1;
			}
			
			if (retreat == 1) {
				setState((short)12);
			} else {
				// A knock-down (hurtKind 2) goes straight into hiding, while lighter hits wait 5
				// ticks in state 0.
				if (hurtKind == 2) {
					setState((short)10);
				} else {
					attackTimer = 5;
					setState((short)0);
				}
				hurtKind = 0;
				lastX = data[8];
				lastY = data[9];
				anchorX = lastX;
				anchorY = lastY;
			}
		}
	}
	
	/**
	 * While the hero stays in sight, the actor attacks if the hero is in range. Otherwise, each
	 * tick near the hero counts, and once the count reaches stats[27] every tick rolls stats[26]%
	 * to hide with mode 1, which reappears beside the hero. idleCount forces an attack after 100
	 * ticks, but the turn and step below still run on that tick.
	 */
	private void updateHunt() {
		if (!isPlayerInSight()) {		
			setState((short)1);
			return;
		}
		if (isPlayerInAttackRange()) {
			setState((short)5);		
			return;
		}
		if(isPlayerNear()) {
			chargeCount++;//50
			if(chargeCount >= stats[27]) { //50
				if(Collision.chance(stats[26])) { //30
					setState((short)10);
					mode = 1;
					return;
				}
			}
		}	
		idleCount++;
		if(idleCount >= 100) setState((short)5);
		
	
		if (isIdle()) {
			setDirection(directionTo(GameScreen.hero));
		}
		tryMove(data[14]);
	}
	

     private void updateRetreat() {
			// The actor flees while the squared distance stays within stats[31] squared (50 gives
			// 2500); it walks again beyond that or when blocked. Facing the hero and then
			// reversing gives the direction away from it.
			int dx = Math.abs(data[8] - GameScreen.hero.data[8]);
			int dy = Math.abs(data[9] - GameScreen.hero.data[9]);
			int dis = dx * dx + dy * dy;
			if (dis > stats[31] * stats[31]) {
				setState((short)1);
				return;
			}
			
			setDirection(directionTo(GameScreen.hero));
			
			setDirection((short)getOppositeDir());
			if (!tryMove(data[14])) {
				setState((short)1);
			}
    }	
	
	private void updateHide() {
		// Waits for the state-10 animation to end, then hides, starts a 40-tick countdown and
		// moves to state 0 so onIdle handles the return.
		if (isIdle()) {
			addFlags(1 << 9);
			attackTimer = 40;
			setState((short)0);
		}
	}
	
	private void updateIdle() {
		if (isIdle()) {
			setState((short)0);
		}
	}
	
	public int randomDelay() {
		return 40 + Collision.random(20);
	}

	public boolean hitHero() {
		// && short-circuits, so engage is asked only when the boxes overlap.
		return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
	}
	
	public boolean isPlayerInAttackRange() {
		// The box reaches stats[16] ahead along the facing and stats[15] across it, centred on the
		// actor's line. Facings 0 and 2 extend toward smaller x and y, 1 and 3 toward larger. For
		// example, at (100,80) with 40 and 20, facing 0 gives left 60, top 70, right 100, bottom
		// 90.
		int left = 0, top = 0, right = 0, bottom = 0;
		switch (data[14]) {
			case 0:
			{
				left = data[8] - stats[16];
				top = data[9] - (stats[15] >> 1);
				right = left + stats[16];
				bottom = top + stats[15];
			}
			break;
			case 1:
			{
				left = data[8];
				top = data[9] - (stats[15] >> 1);
				right = left + stats[16];
				bottom = top + stats[15];
			}
			break;
			case 2:
			{
				left = data[8] - (stats[15] >> 1);
				top = data[9] - stats[16];
				right = left + stats[15];
				bottom = top + stats[16];
			}
			break;
			case 3:
			{
				left = data[8] - (stats[15] >> 1);
				top = data[9];
				right = left + stats[15];
				bottom = top + stats[16];
			}
			break;
			}
			return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], 
					left, top, right, bottom);
	}
	
	public boolean isPlayerInSight() {
		// A box stats[19] wide and stats[20] tall, centred on the actor; halving by shift drops
		// one pixel from odd sizes.
		int left = data[8] - (stats[19] >> 1);
		int top = data[9] - (stats[20] >> 1);
		int right = data[8] + (stats[19] >> 1);
		int bottom = data[9] + (stats[20] >> 1);
		return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], 
				left, top, right, bottom);
	}	
	
	public boolean isPlayerNear() {
		// A square of side stats[25] (50), reaching 25 pixels each way from the actor.
		int left = data[8] - (stats[25] >> 1);
		int top = data[9] - (stats[25] >> 1);
		int right = data[8] + (stats[25] >> 1);
		int bottom = data[9] + (stats[25] >> 1);
		return Collision.pointInRect(GameScreen.hero.data[8], GameScreen.hero.data[9], 
				left, top, right, bottom);
	}
	

	public int[] pickTarget(int x, int y, int dis) { 	
		short heroX = GameScreen.hero.data[8];
		short heroY = GameScreen.hero.data[9];
		int tx = 0, ty = 0, dx = 0, dy = 0;
		// In mode 1, stats[28]% of calls land directly on the hero; otherwise a random free tile
		// from the 7x7 grid around the hero is used. Finding no free tile returns the given x, y.
		if(dis == 1) {
		   	if(Collision.chance(stats[28])) {
				tx = heroX;
			    ty = heroY;
				return new int[] { tx, ty };
			}
		}
		int group[][] = null;
		if(dis == 1) {		
			group = collectFreeTiles(heroX, heroY, 7, 7);	        
			if (group.length == 0) return new int[] { x, y };
			int pick = Collision.random(group.length);
			System.out.println("select:"+pick);
			tx = group[pick][0];
			ty = group[pick][1];
		} else if(dis == 2) {
			// 选离主角最远的空位
			group = collectFreeTiles(heroX, heroY, 7, 7);		
			if (group.length == 0) return new int[] { x, y };
			int best = 0;
			for (int i = 1; i < group.length; ++i) {
				tx = group[i][0];
				ty = group[i][1];
				// Compares squared distances; only a strictly larger one replaces best, so ties
				// keep the earlier tile in row-major order.
				if ((tx - heroX) * (tx - heroX) + (ty - heroY) * (ty - heroY) > (group[best][0] - heroX) * (group[best][0] - heroX) + (group[best][1] - heroY) * (group[best][1] - heroY)) {
					best = i;
				}
			}
			tx = group[best][0];
			ty = group[best][1];
		}

		return new int[] { tx, ty };
	}
	

	

	private int[][] collectFreeTiles(int orgX, int orgY, int w, int h) {
		boolean[][] free = new boolean[h][w];
		int[] tx = null, ty = null;
		// Centres a w-by-h grid of tile-spaced points on the origin, e.g. w = 7 with 16-pixel
		// tiles starts 48 pixels to the left.
		int leftX = orgX - w / 2 * TileMap.tileWidth;
		int topY = orgY - h / 2 * TileMap.tileHeight;
		int num = 0;
		for (int r = 0; r < free.length; ++r) {
			for (int c = 0; c < free[r].length; ++c) {
				int x = leftX + c * TileMap.tileWidth;
				int y = topY + r * TileMap.tileHeight;
				// Points off the map or on blocked tiles are dropped. The first pass only counts,
				// so the second pass can fill an exactly sized array.
				if (x < 0 || y < 0 || x >= TileMap.pixelWidth || y >= TileMap.pixelHeight || TileMap.isBlocked(x, y)) {
					free[r][c] = false;
				} else {
					free[r][c] = true;
					++num;		
				}
			}
		}
		System.out.println("num:"+num);	
		
		int[][] group = new int[num][2];
		int count = 0;
		for (int r = 0; r < free.length; ++r) {
			for (int c = 0; c < free[r].length; ++c) {
				if (free[r][c]) {
					group[count][0] = leftX + c * TileMap.tileWidth;
					group[count][1] = topY + r * TileMap.tileHeight;
					++count;
				}
			}
		}
		return group;
	}

	/**
	 * Indexed by state, then by facing.
	 */
	public static final short[][] frameTable = { 
		{ 0, 0, 0, 0 }, 
		{ 1, 1, 1, 1 },
		{ 0, 0, 0, 0 },
		{ 0, 0, 0, 0 }, 
		{ 1, 1, 1, 1 },
		{ 2, 2, 2, 2 },   	 	//攻击
		{ 3, 3, 3, 3 },
		{ 0, 0, 0, 0 },
		{ 6, 6, 6, 6},
		{ 1, 1, 1, 1},
		{ 4, 4, 4, 4 },
		{ 5, 5, 5, 5 },
		{ 1, 1, 1, 1 }
	};
	/**
	 * Starting position, reset to the current position when a hurt does not end in retreat.
	 */
	public int anchorX;
	public int anchorY;

	private int lastX;
	private int lastY;
	/**
	 * Countdown consumed by onIdle; set by onAttack, onHurt and updateHide.
	 */
	private int attackTimer;
	private int resetTick = 50;
	private int thinkTick = 30;
	private int stepCounter = 0;
	/**
	 * Chase ticks since the actor last entered state 5.
	 */
	private int idleCount;
	private int burstCount;
	private int chargeCount;
	/**
	 * Reappear point chosen in onIdle and applied on entering state 11.
	 */
	private int spotX; 
	private int spotY;
	/**
	 * Target choice passed to pickTarget: 1 for near the hero, 2 for the free tile farthest from
	 * it.
	 */
	private int mode;
}
