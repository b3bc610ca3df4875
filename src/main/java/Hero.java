/*
 * Drives the player-controlled actor. Each tick, updateState runs the static timers first: a
 * periodic area hit while flag 0x800 is set, slow refill when stats[3] is low, and countdowns that
 * unequip slots 3 and 4. It then maps GameScreen.keyAction to a pending action through
 * chooseAction, and the per-state callbacks (onIdle, onWalk, onAttack, onHurt, onDie) act on that
 * action. Frames come from frameTable, indexed by state and by attack or hurt kind plus facing.
 * Kills feed stats[9], and checkLevelUp turns it into levels.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {
	/**
	 * Row is the state and column is (kind << 2) + facing; row 5 holds six groups of four for
	 * attack kinds 0 to 5, e.g. attackKind 2 with facing 1 gives index 9, frame 18.
	 */
	public static final short[][] frameTable = {{0, 0, 1, 2},
	{3, 3, 4, 5}, {0, 0, 1, 2},
	{0, 0, 1, 2}, {3, 3, 4, 5},
	{21, 21, 21, 21, 22, 22, 23, 24, 18, 18, 19, 20, 0, 0, 1, 2, 6, 6, 7, 8, 12, 12, 13, 14},
	{9, 9, 10, 11},
	{0, 0, 1, 2}, {15, 15, 16, 17}};

	private short action;
	/**
	 * Frame index and counter filled by SpriteSet.advance; shared by every overlay animation drawn
	 * in paint.
	 */
	private short[] frameInfo = new short[2];
	/**
	 * Number of trailing copies drawn per animation frame of attack kind 2, e.g. frame 4 gives 3
	 * copies.
	 */
	private static final int[] phaseTable = {0, 1, 2, 2, 3, 4, 4, 3, 2, 2, 1};
	/**
	 * Slot 0 is the area-hit duration, 1 the refill counter, 2 and 3 countdowns for equipment
	 * slots 3 and 4; static, so shared by all instances.
	 */
	public static int[] timers = new int[5];

	public final void initState() {
		stats = new short[26];
		short level = data[15];
		stats[1] = data[16];
		setLevelStats(level);
		stats[9] = 0;
		stats[25] = 0;
		stats[14] = 0;
		// -1 marks an empty slot; advanceLevel relies on this when it clears and re-equips.
		stats[20] = -1;
		stats[21] = -1;
		stats[22] = -1;
		stats[3] = stats[4];
		stats[5] = stats[6];
	}

	/**
	 * Accepts a hit only in states 0, 1, 2, 3 and 5 and returns false otherwise; flag 0x1000
	 * cancels the damage but still shows a zero bubble.
	 */
	public final boolean engage(Actor attacker) {
		short incoming;
		switch (state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
				incoming = attacker.getDamage();
				int amount;
				amount = 0;
				if ((data[2] & 0x1000) != 4096) {
					amount = damage(incoming);
				}
				addBubble(amount, null);
				// Flag 16 set after damage sends the hero to state 8 instead of the hurt reaction.
				if (hasFlag(16)) {
					setState((short) 8);
				} else {
					lastFacing = attacker.data[14];
					beginHurt(attacker, 0);
				}
				return true;
		}
		return false;
	}

	public final void setState(short newState) {
		super.setState(newState);
		// With the stirrup and flag 0x400, state 8 takes its frame from row 6 instead.
		if (newState == 8 && Equipment.hasStirrup() && (data[2] & 0x400) == 1024) {
			super.setFrame(frameTable[6][data[14]]);
		}
	}

	/**
	 * Scales stats[7] by kind, e.g. 20 with kind 1 gives 35, and the dance book adds 35*10/100 = 3
	 * for 38; kinds 4 and 5 stay unscaled.
	 */
	public final short getDamage() {
		int damage;
		damage = stats[7];
		if (attackKind == 2) {
			damage = damage * 5 / 4;
		} else if (attackKind == 0) {
			damage = damage * 6 / 4;
		} else if (attackKind == 1) {
			damage = damage * 7 / 4;
		}
		int total;
		total = damage;
		if (Equipment.hasDanceBook()) {
			total += total * 10 / 100;
		}
		return (short) total;
	}

	public final void onStateChanged() {
		int index;
		index = 0;
		switch (state) {
			case 5:
				index = attackKind;
				break;
			case 6:
				index = hurtKind;
				break;
		}
		super.setFrame(frameTable[state][(index << 2) + data[14]]);
	}

	public final void updateState() {
		Actor target;
		int damage;
		byte objFlags;
		int hurtKind;
		if ((data[2] & 0x800) == 2048) {
			// Every 14th tick, hits each active actor with object flag 1, without flag 16 and
			// within distance 100.
			if (timers[0] % 14 == 0) {
				target = null;
				for (short slot = GameScreen.activeHead; slot >= 0; slot = GameScreen.nextSlot[slot]) {
					target = GameScreen.actors[slot];
					if ((GameScreen.objectFlags[target.data[0]] & 1) == 1 && !target.hasFlag(16) && Collision.distance(this.data[8] - target.data[8], this.data[9] - target.data[9]) < 100) {
						damage = Collision.random(10) + 15 + Equipment.getEquipped(3) * 5;
						target.damage(damage);
						target.addBubble(damage, null);
						if (target.hasFlag(16)) {
							onKill(target);
							target.setState((short) 8);
						} else {
							hurtKind = 0;
							// Targets with object flag 2 get a random hurt kind and copy the
							// hero's facing.
							if (((objFlags = GameScreen.objectFlags[target.data[0]]) & 2) == 2) {
								hurtKind = Collision.random(3);
								target.lastFacing = this.data[14];
							} else if ((objFlags & 4) == 4) {
								hurtKind = 0;
							}
							target.setDirection(target.directionTo(this));
							target.beginHurt(this, hurtKind);
						}
					}
				}
			}
			timers[0]--;
			// On expiry, clears flags 0x1000, 0x800 and 0x2000, lowers stats[1] by 3 and charges
			// stats[6] through adjustEnergy.
			if (timers[0] <= 0) {
				this.data[2] &= ~0x1000;
				stats[1] -= 3;
				this.data[2] &= ~0x800;
				this.data[2] &= ~0x2000;
				adjustEnergy(-stats[6]);
			}
		}
		// Below 20% of stats[4] (e.g. under 20 of 100), every 14th tick adds 3.
		if (stats[3] < stats[4] * 20 / 100 && ++timers[1] % 14 == 0) {
			adjustEnergy(3);
			timers[1] = 0;
		}
		if (timers[2] > 0) {
			timers[2]--;
			if (timers[2] <= 0) {
				Equipment.unequip((short) 3);
			}
		}
		if (timers[3] > 0) {
			timers[3]--;
			if (timers[3] <= 0) {
				Equipment.unequip((short) 4);
			}
		}
		chooseAction(GameScreen.keyAction);
		// A fired trigger skips the base update for this tick.
		if (checkTrigger()) {
			return;
		}
		super.updateState();
	}

	/**
	 * Actions 0 to 3 turn to that direction and enter state 1; action 10 enters the attack state;
	 * 100 does nothing.
	 */
	public final void onIdle() {
		switch (action) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (data[14] != action) {
					setDirection(action);
				}
				setState((short) 1);
				return;
			case 10:
				setState((short) 5);
				return;
		}
	}

	public final void onStand() {
		onIdle();
	}

	public final void onWalk() {
		switch (action) {
			case 0:
			case 1:
			case 2:
			case 3:
				if (data[14] != action) {
					setDirection(action);
				}
				tryMove(action);
				return;
			case 10:
				setState((short) 5);
				return;
			// No input this tick drops back to state 0.
			case 100:
				setState((short) 0);
				return;
		}
	}

	public final void onWalkTo() {
		updateWalk();
	}

	public final void onAttack() {
		// Kind 2 lets direction keys change facing during the attack.
		if (attackKind == 2) {
			switch (action) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (data[14] != action) {
						data[14] = action;
					}
			}
		}
		if (isReady()) {
			followFacing();
			if (isHitReady()) {
				if (!attackNearby()) {
					animTimes[1] += getAnchorY();
				}
				// Kind 0 spawns eight bullets one tile out in every compass direction, speed 15 on
				// the axes and 11 on diagonals; kind 1 spawns one in the facing direction.
				if (attackKind == 0) {
					Bullet.spawn(10, data[6], 34, -1, data[8] - TileMap.tileWidth, data[9], -15, 0, 0, 1, this);
					Bullet.spawn(10, data[6], 32, -1, data[8], data[9] - TileMap.tileHeight, 0, -15, 0, 0, this);
					Bullet.spawn(10, data[6], 35, -1, data[8] + TileMap.tileWidth, data[9], 15, 0, 0, 0, this);
					Bullet.spawn(10, data[6], 37, -1, data[8], data[9] + TileMap.tileHeight, 0, 15, 0, 0, this);
					Bullet.spawn(10, data[6], 31, -1, data[8] - TileMap.tileWidth, data[9] - TileMap.tileHeight, -11, -11, 0, 0, this);
					Bullet.spawn(10, data[6], 33, -1, data[8] + TileMap.tileWidth, data[9] - TileMap.tileHeight, 11, -11, 0, 0, this);
					Bullet.spawn(10, data[6], 38, -1, data[8] + TileMap.tileWidth, data[9] + TileMap.tileHeight, 11, 11, 0, 0, this);
					Bullet.spawn(10, data[6], 36, -1, data[8] - TileMap.tileWidth, data[9] + TileMap.tileHeight, -11, 11, 0, 0, this);
				} else if (attackKind == 1) {
					switch (data[14]) {
						case 0:
							Bullet.spawn(10, data[6], 25, 29, data[8] - TileMap.tileWidth, data[9], -15, 0, 0, 0, this);
							break;
						case 1:
							Bullet.spawn(42, data[6], 25, 29, data[8] + TileMap.tileWidth, data[9], 15, 0, 0, 0, this);
							break;
						case 2:
							Bullet.spawn(10, data[6], 26, 29, data[8], data[9] - TileMap.tileHeight, 0, -15, 0, 0, this);
							break;
						case 3:
							Bullet.spawn(10, data[6], 27, 29, data[8], data[9] + TileMap.tileHeight, 0, 15, 0, 0, this);
							break;
					}
				}
			}
		}
		if (isIdle()) {
			// Holding key 5 during kind 4 or 5 chains into kind 5 and stays in the attack state.
			if ((data[2] & 0x400) != 1024 && (attackKind == 4 || attackKind == 5) && GameScreen.keyAction == 5) {
				attackKind = 5;
				onStateChanged();
				return;
			}
			// Energy for kinds 0, 1 and 2 is charged only when the attack ends; chooseAction
			// checked stats[5] against the same cost before starting.
			if (attackKind == 2 || attackKind == 1 || attackKind == 0) {
				adjustEnergy(-Equipment.getSlotCost(attackKind));
			}
			attackKind = 4;
			setState((short) 0);
		}
	}

	public static final int phaseOf(int index) {
		return phaseTable[index];
	}

	public final void paint(Graphics graphics, int x, int y) {
		// Kind 2 draws phaseOf(frame) copies 6 pixels apart, then an overlay chosen by facing (39,
		// 40 or 41).
		if (state == 5 && attackKind == 2) {
			int steps;
			int step;
			steps = phaseOf(animTimes[0]);
			int drawX;
			int drawY;
			drawX = x;
			drawY = y;
			SpriteSet spriteSet;
			spriteSet = Actor.animations[data[6]];
			// Facing 2 draws the body first so the copies below it overlap it.
			if (data[14] == 2) {
				spriteSet.draw(graphics, data[7], animTimes[0], x, y, data[14] == 1);
			}
			for (step = 0; step < steps; step++) {
				switch (data[14]) {
					case 0:
						drawX = x + (steps - step) * 6;
						break;
					case 1:
						drawX = x - (steps - step) * 6;
						break;
					case 2:
						drawY = y + step * 6;
						break;
					case 3:
						drawY = y - (steps - step) * 6;
						break;
				}
				spriteSet.draw(graphics, data[7], animTimes[0], drawX, drawY, data[14] == 1);
			}
			if (data[14] != 2) {
				spriteSet.draw(graphics, data[7], animTimes[0], drawX, drawY, data[14] == 1);
			}
			int animId;
			animId = 39;
			if (data[14] == 2) {
				animId = 40;
			} else if (data[14] == 3) {
				animId = 41;
			}
			spriteSet.advance((short) animId, frameInfo);
			spriteSet.draw(graphics, animId, frameInfo[0], x, y, data[14] == 1);
			return;
		}
		super.paint(graphics, x, y);
		// Flag 0x2000 plays animation 42 once, clearing the flag when advance returns frame and
		// counter to 0, then animation 43 loops.
		if ((data[2] & 0x800) == 2048) {
			SpriteSet spriteSet;
			spriteSet = Actor.animations[data[6]];
			if ((data[2] & 0x2000) == 8192) {
				spriteSet.advance((short) 42, frameInfo);
				if (frameInfo[0] == 0 && frameInfo[1] == 0) {
					data[2] &= ~0x2000;
				}
				spriteSet.draw(graphics, 42, frameInfo[0], x, y, data[14] == 1);
				return;
			}
			spriteSet.advance((short) 43, frameInfo);
			spriteSet.draw(graphics, 43, frameInfo[0], x, y, data[14] == 1);
		}
	}

	public final void paintHealthBar(Graphics graphics, int x, int y) {
		if (state == 8) {
			return;
		}
		int barX;
		int barY;
		barX = x - 10;
		barY = y - 50;
		int fillA;
		// Fill is value*20/max + 1, e.g. 45 of 90 gives 11 pixels; the top bar uses
		// stats[3]/stats[4], the lower stats[5]/stats[6].
		fillA = stats[3] * 20 / stats[4] + 1;
		graphics.setColor(0xff0000);
		graphics.fillRect(barX, barY, fillA, 2);
		graphics.setColor(0);
		graphics.drawRect(barX, barY, 20, 2);
		int fillB;
		fillB = stats[5] * 20 / stats[6] + 1;
		graphics.setColor(0xff);
		graphics.fillRect(barX, barY + 2, fillB, 2);
		graphics.setColor(0);
		graphics.drawRect(barX, barY + 2, 20, 2);
	}

	/**
	 * Applies knockback each tick and, once finished, resets both kinds and returns to state 0.
	 */
	public final void onHurt() {
		moveBy();
		if (isIdle()) {
			hurtKind = 0;
			attackKind = 0;
			setState((short) 0);
		}
	}

	public final void onDie() {
		// Swaps flag 16 for flag 32 once the death animation finishes.
		if (isIdle()) {
			clearFlags(16);
			addFlags(32);
		}
	}

	/**
	 * Loops so one call can grant several levels, e.g. stats[9] 25 at level 1 pays 10, then 15,
	 * reaching level 3 with 0 left; returns the last level or -1.
	 */
	public final int checkLevelUp() {
		int level;
		level = -1;
		while (stats[9] >= stats[19]) {
			stats[9] -= stats[19];
			level = stats[0] + 1;
			advanceLevel(level);
			addBubble(0, "s升级");
		}
		return level;
	}

	/**
	 * Rebuilds base stats, empties the three slots and re-equips them so item bonuses apply on
	 * top; active timed buffs re-add their item value, then both bars refill.
	 */
	private final void advanceLevel(int level) {
		stats[14]++;
		setLevelStats(level);
		short weapon;
		short armor;
		short accessory;
		weapon = stats[20];
		armor = stats[21];
		accessory = stats[22];
		stats[20] = -1;
		stats[21] = -1;
		stats[22] = -1;
		Equipment.equip(weapon);
		Equipment.equip(armor);
		Equipment.equip(accessory);
		if (timers[2] > 0) {
			int savedTimer;
			savedTimer = timers[2];
			stats[8] += Equipment.itemValues[3][0];
			timers[2] = savedTimer;
		}
		if (timers[3] > 0) {
			int savedTimer;
			savedTimer = timers[3];
			stats[7] += Equipment.itemValues[4][0];
			timers[3] = savedTimer;
		}
		if (Equipment.hasStirrup() && (data[2] & 0x400) == 1024) {
			stats[4] += 300;
		}
		stats[3] = stats[4];
		stats[5] = stats[6];
	}

	/**
	 * Level 3 gives max 120, 65, attack 25, 11, and a level-up cost of 20.
	 */
	public final void setLevelStats(int level) {
		stats[4] = (short) (level * 20 + 60);
		stats[6] = (short) (level * 5 + 50);
		stats[7] = (short) (level * 5 + 10);
		stats[8] = (short) (level * 3 + 2);
		stats[19] = (short) ((level - 1) * 5 + 10);
		stats[24] = (short) level;
		stats[0] = (short) level;
	}

	/**
	 * Keeps scanning after a hit so every overlapping eligible target gets engaged; true if any
	 * accepted.
	 */
	public final boolean attackNearby() {
		int hit;
		hit = 0;
		short[] hitBox;
		hitBox = getHitBox();
		Actor target;
		target = null;
		for (short slot = GameScreen.activeHead; slot >= 0; slot = GameScreen.nextSlot[slot]) {
			target = GameScreen.actors[slot];
			if ((GameScreen.objectFlags[target.data[0]] & 1) == 1 && !target.hasFlag(16) && Collision.intersects(hitBox, target.getRect()) && target.engage(this)) {
				hit = 1;
			}
		}
		if (hit == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Resets to 100 (no action) each tick; flag 0x2000 blocks all input while its overlay plays.
	 */
	public final void chooseAction(int choice) {
		action = 100;
		if ((data[2] & 0x2000) == 8192) {
			return;
		}
		switch (choice) {
			case 1:
				// Costly attacks need enough stats[5], must not already be in state 5, and are
				// refused while flag 0x800 or 0x400 is set.
				if (stats[5] >= Equipment.getSlotCost(2) && state != 5 && (data[2] & 0x800) != 2048 && (data[2] & 0x400) != 1024) {
					action = 10;
					attackKind = 2;
				}
				return;
			case 2:
				action = 2;
				return;
			case 3:
				if (stats[5] >= Equipment.getSlotCost(0) && state != 5 && (data[2] & 0x800) != 2048 && (data[2] & 0x400) != 1024) {
					action = 10;
					attackKind = 0;
				}
				return;
			case 4:
				action = 0;
				return;
			case 5:
				if (state != 5) {
					action = 10;
					attackKind = 4;
				}
				return;
			case 6:
				action = 1;
				return;
			case 7:
				if (stats[5] >= Equipment.getSlotCost(1) && state != 5 && (data[2] & 0x800) != 2048 && (data[2] & 0x400) != 1024) {
					action = 10;
					attackKind = 1;
				}
				return;
			case 8:
				action = 3;
				return;
		}
	}

	/**
	 * Grants energy equal to the victim's stats[9], plus 5 with the ring, and one point toward the
	 * next level.
	 */
	public final void onKill(Actor victim) {
		adjustEnergy(victim.stats[9]);
		if (Equipment.hasEnergyRing()) {
			adjustEnergy(5);
		}
		stats[9]++;
		checkLevelUp();
		GameScreen.killCount++;
		GameScreen.totalKills++;
		GameScreen.hitFlashTimer = 1714;
	}
}
