import javax.microedition.lcdui.Graphics;

/*
 *	Bullet represents a smart bullet/bubble/beam etc. which is actually just an animation,
 *	that can move around collide with the environment/other actors and trigger actions.
 */
public final class Bullet {
	private int poolIndex;
	public int flags;
	private int animIndex;
	private int frame;
	private int nextFrame;
	public int posX;
	public int posY;
	private int velX;
	private int velY;
	private int accelX;
	private int accelY;

	private Actor owner;
	private int state;
	public short[] timer = new short[2];

	//fixed pool of bullet instances, a poolIndex of -1 marks a free slot
	public static Bullet[] pool = new Bullet[20];
	//index in "pool" of the next free instance
	private static int freeIndex = 0;
	/**
	 * Raised on each spawn and lowered on each release.
	 */
	public static int activeCount = 0;
	static {
		for (int i = 0; i < 20; i++) {
			pool[i] = new Bullet();
			pool[i].poolIndex = -1;
		}
	}


	/**
	 *	Will return "null" and not reserve a bullet if the bullet was spawn conditional on
	 * a cell (0x02 flag) and the cell is not empty, or if the pool is full
	 */
	public static final Bullet spawn(int flags, int animIndex, int frame, int nextFrame, int posX, int posY, int velX,
									 int velY, int accelX, int accelY, Actor owner) {
		// With flag 0x02 a bullet only spawns into an empty cell.
		if ((flags & 0x02) == 0x02 && TileMap.isBlocked(posX, posY)) {
			return null;
		}

		if (freeIndex == 20) {
			System.out.println("Bullet init() failed! no space for bullet alloc");
			return null;
		}
		Bullet bullet = pool[freeIndex];
		bullet.poolIndex = freeIndex;

		bullet.flags = flags;

		bullet.animIndex = animIndex;
		bullet.frame = frame;
		bullet.nextFrame = nextFrame;

		bullet.posX = posX;
		bullet.posY = posY;

		bullet.velX = velX;
		bullet.velY = velY;
		bullet.accelX = accelX;
		bullet.accelY = accelY;

		bullet.owner = owner;

		bullet.state = 0;
		bullet.timer[0] = 0;
		bullet.timer[1] = 0;

		// Marks the cell on layer 2 with -127 + slot, so slot 0 gives -127 and slot 19 gives -108;
		// 0 means no bullet in the cell.
		TileMap.setLayerValue((byte) 2, bullet.posX, bullet.posY, (byte)(-127 + bullet.poolIndex));

		//find next free index
		freeIndex++;
		// Moves freeIndex to the lowest free slot at or above it, or leaves it at 20 when every
		// later slot is in use.
		for (int i = freeIndex; i < 20; i++) {
			if (pool[i].poolIndex < 0) {
				freeIndex = i;
				break;
			}
			else {
				freeIndex++;
			}
		}
		activeCount++;
		return bullet;
	}

	private void stepAnimation() {
		// A nextFrame of -1 means no follow-up frame, so the bullet is released at once instead of
		// being stopped.
		if (nextFrame == -1) {
			release();
		}
		else {
			frame = nextFrame;
			this.state = 1;	//will not be updated or move
		}
	}

	/**
	 * to release a bullet
	 */
	private void release() {
		// Lowering freeIndex to the released slot keeps every slot below freeIndex in use, so
		// spawn reuses the lowest free slot first.
		if (poolIndex < freeIndex) {
			freeIndex = poolIndex;
			if (poolIndex < 0) System.out.println("destroy(): error!");
		}
		poolIndex = -1;
		owner = null;

		activeCount--;

		TileMap.setLayerValue((byte) 2, posX, posY, (byte) 0);
	}

	private boolean isStopped() {
		return (timer[0] == 0 && timer[1] == 0) ? true : false;
	}

	private void applyFrame() {
		SpriteSet container = Actor.animations[animIndex];
		container.advance((short)frame, timer);
	}

	public final void render(Graphics g, int viewX, int viewY) {
		SpriteSet container = Actor.animations[animIndex];
		container.draw(g, frame, timer[0], viewX, viewY, (flags & 0x20) == 0x20);
	}

	public static final void updateAll() {
		byte[] data;
		boolean lastCell = false;
		int nextX, nextY, myX, myY;
		//visit the used items and move / remove them from the tile map (layer 2)
		for (int i = 19; i >= 0; i--) {
			if (pool[i].poolIndex >= 0) {
				pool[i].applyFrame();
				if (pool[i].state == 1) {	//stopped: release once the animation has finished
					// Both timer entries at zero mean the stopped animation has finished.
					if (pool[i].isStopped()) {
						pool[i].release();
					}
				}
				else {
					//get the collision parts of the current frame
					short[] part = Actor.animations[pool[i].animIndex].getFrameBox((byte) 2, pool[i].frame,
																					   pool[i].timer[0]);
					Collision.offsetRect(part, pool[i].posX, pool[i].posY);

					lastCell = false;	//set once the bullet hit the hero or an actor
					//if bullet is able to hit the hero
					if ((pool[i].flags & 0x04) == 0x04 && (Collision.intersects(part, GameScreen.hero.getRect()))) {
						if (GameScreen.hero.engage(pool[i].owner)) {
							lastCell = true;
						}
					}

					//iterate other actors
					if ((pool[i].flags & 0x08) == 0x08 || (pool[i].flags & 0x10) == 0x10) {
						for (short j = GameScreen.activeHead; j >= 0; j = GameScreen.nextSlot[j]) {
							Actor a = GameScreen.actors[j];	//should stop at first found (!)
							// Actors with both flags 16 and 32 are skipped, and below only actors
							// without flag 16 can be hit.
							if ((a.hasFlag(16) && a.hasFlag(32)))
								continue;
							//store object flags locally and only check those of relevance
							data = GameScreen.objectFlags;
							if ((data[a.data[0]] & 1) == 1) {
								if (!a.hasFlag(16) &&
									(Collision.intersects(part, a.getRect())) && a.engage(GameScreen.hero)) {
									lastCell = true;
									// A bullet hits at most one actor per tick.
									break;
								}
							}
						}
					}
					if (lastCell) {
						pool[i].stepAnimation();
						continue;
					}



					//apply acceleration / velocity and check map for colliding bullets
					myX = pool[i].posX;
					myY = pool[i].posY;

					// The next position uses the velocity before this tick's acceleration, so with
					// velX 2 and accelX 1 the bullet moves 2, then 3, then 4.
					nextX = myX + pool[i].velX;
					nextY = myY + pool[i].velY;

					//apply acceleration
					pool[i].velX += pool[i].accelX;
					pool[i].velY += pool[i].accelY;

					//keep the bullet only while its next position is inside the viewport
					if (Collision.pointInRect(nextX, nextY, GameScreen.viewport[0], GameScreen.viewport[1],
										 GameScreen.viewport[2], GameScreen.viewport[3])) {

						//the bullet only moves on if the 0x01 flag is set,
						// or the 0x02 flag is set and the next cell is empty
						if ((pool[i].flags & 0x01) != 0x01 &&
							((pool[i].flags & 0x02) != 0x02 || TileMap.isBlocked(nextX, nextY))) {
							pool[i].stepAnimation();
							continue;
						}

						//reset old position in tilemap:
						TileMap.setLayerValue((byte) 2, pool[i].posX, pool[i].posY, (byte) 0);
						//update bullets position and set new reference in tilemap
						pool[i].posX = nextX;
						pool[i].posY = nextY;
						TileMap.setLayerValue((byte) 2, pool[i].posX, pool[i].posY,
											  (byte)(-127 + pool[i].poolIndex));
					}
					else {	//bullet was positioned off-screen: remove it, don't care if it hit anything
						pool[i].stepAnimation();
					}
				}
			}
		}
	}
}
