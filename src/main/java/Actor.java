/*
 * Holds a scene actor: a working copy of its row in the shared actor table, per-instance stats, a
 * numbered state machine, moves across a tile map, and paints its animation with damage bubbles, a
 * health bar and an emote. Rows of actorTable are copied into data by loadActor and written back,
 * with stats saved into savedStates, by activate; a set flag bit 64 in the row tells the next load
 * to restore stats instead of rerunning initState. Subclasses override the on* state handlers and
 * onStateChanged, and updateState dispatches to them each tick. Every move frees the actor's own
 * tile on map layer 1, tests the new spot with TileMap.isBlocked and then restores that tile.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*
 * Base class of the scene actors: data and stats, state machine,
 * movement on the tile map and painting.
 */
public abstract class Actor {
    //cross-class objects
    public static SpriteSet [] animations;  //cached animations

    /**
     * Default rows indexed by actor ID; column 0 picks the subclass in createActor, and the other
     * columns are read through data once a row is copied (2 flags, 5 script, 6 animation, 7 frame,
     * 8 and 9 position, 10 to 13 bounds, 14 direction).
     */
    public static short[][] actorTable;     //default actor data
    /**
     * Copies of each actor's stats indexed by data[1], written by activate and restored by
     * loadActor when the actor was loaded before.
     */
    public static short[][] savedStates;
    /**
     * Per-instance copy of the actor's table row; saveData copies it back over the row.
     */
    public        short[]   data;
    /**
     * Per-instance values built by initState; shown uses are 1 step speed, 3 health capped by 4, 5
     * capped by 6, 7 returned by getDamage and 8 subtracted in damage.
     */
    public        short[]   stats;
    public        short     actorId;  //slot of this actor in GameScreen

    /**
     * Shared buffer returned by loadBounds and currentBounds, so each call overwrites what the
     * previous one returned.
     */
    public static short []  tempBounds=new short[4];
	/**
	 * Working position while a move is tested; it is loaded from data[8] and data[9] and only
	 * copied back if the spot is free.
	 */
	public        short     tempX, tempY;
    public        short     state;
    public        short     prevState;
    public        short     stateTicks;
	/**
	 * Animation counters given to SpriteSet.advance; index 0 is the time passed to the frame
	 * lookups, and both are reset by setFrame.
	 */
	public        short []  animTimes=new short[2];
    public        short     targetX,targetY;
    public        short     targetState;
    /**
     * Blocked steps since startWalkTo; updateWalk gives up when it reaches 4.
     */
    public        int     failCount;
    /**
     * Counts actors walking with flag 128 set; startWalkTo increments it and updateWalk decrements
     * it once the walk ends.
     */
    public   static byte      pendingCount;           //actors still walking to a target with triggering set
    /**
     * Facing of the last attacker, stored by engage and used by followSaved.
     */
    public        short     lastFacing;
    //movement
    private       int       targetAngle;
    public        int       attackKind, hurtKind;

	/**
	 * Each element is a String[] of text and rise, added by addBubble and advanced and removed by
	 * paintBubbles.
	 */
	public        Vector    bubbles=new Vector();
	/**
	 * -1 hides the emote; 0 to 2 select the word paintEmote draws.
	 */
	public        int       emoteId=-1;

    public        byte    [][] colData;
    public        byte    [][] mapData;
    public        short         spriteSpeed;

    public        short         zeroPad=0;       //dummy field

    public        byte  []      pathData;

    //scripts attached by GameScreen.attachScripts, scanned by GameScreen.scanScript
    public        byte  [][]    scriptConditions, scriptActions;
    public        byte  []      condition;      //precondition and conditions being checked
    public        short         scriptIndex;    //next sub script to check
    public        int           scriptPos;      //read position in condition

    /** Creates the actor subclass for the class ID of the given actor. */
	public static final Actor createActor(short actorID){
        // Column 0 of the row is the class ID; several IDs share a subclass, and an unknown ID
        // only logs and falls through to return null, so callers must check the result.
        switch (actorTable[actorID][0])    {
            case 0:   return new EmptyEnemy();
            case 2:   return new TalkerActor();
            case 3:
            case 4:   return new Hero();
            case 5:
            case 6:
            case 7:
            case 11:
            case 12:
            case 13:  return new WalkerActor();
            case 8:
            case 9:
            case 10:  return new EnemyChaser();
            case 14:  return new General();
            case 15:  return new Guard();
            case 16:  return new Soldier();
            case 17:  return new Slime();
            case 18:  return new Skeleton();
            case 19:
            case 24:  return new TriggeredEnemy();
            case 20:  return new ShooterAi();
            case 21:  return new GuardEnemy();
            case 22:  return new GuardedUnit();
            case 23:  return new ChaserActor();
            case 25:  return new Arrow();
            case 26:  return new ChaserAi();
            default: System.out.println("ERROR! produceActor() failed! actorID="+actorID
                                        +"\n\t(no class for new object! Programmer need to create a class with this ClassID="
                                        +actorTable[actorID][0]+")");
        }
        return null;
    }

    /**
     * Copies columns 10 to 13 of the default row into the shared tempBounds buffer, so the result
     * is valid only until the next loadBounds or currentBounds call.
     */
    public static final short[] loadBounds(int actorID){
        short [] temp=tempBounds;
        temp[0]=actorTable[actorID][10];
        temp[1]=actorTable[actorID][11];
        temp[2]=actorTable[actorID][12];
        temp[3]=actorTable[actorID][13];
        return temp;
    }

    // set flag bits
    public final void addFlags(int f){
        // data[2] holds the flag bits; shown uses are 8 walking, 16 set when health reaches zero,
        // 32 skip painting, 64 loaded once, 128 counted in pendingCount and 512 refusing engage.
        data[2]|=f;
    }

    // clear flag bits
    public final void clearFlags(int f){
        data[2]&=~f;
    }

    public final boolean hasFlag(int f){
        return ((data[2]&f)==0)
               ?false:true;
    }

    /**
     * Same as loadBounds but reads the instance copy, and also returns the shared tempBounds
     * buffer.
     */
    public final short[] currentBounds(){
        short[] b=tempBounds;
        b[0]=data[10];
        b[1]=data[11];
        b[2]=data[12];
        b[3]=data[13];
        return b;
    }

    /**Runs the attached script once; true if it triggered.*/
    public final boolean checkTrigger(){
        // A negative data[5] means no script; once triggered is true the script is not scanned
        // again, so this returns false until something clears triggered.
        if ((data[5]>-1)&& !triggered){
            GameScreen.scanScript(this);
            // The result depends on scanScript having set triggered during this call.
            if (triggered) return true;
        }
        return false;
    }

    public final void setAnimId(short animId){
        // Writes data[4], the same slot loadData fills from GameScreen.objectLayers and tryMove
        // compares with 100.
        data[4]=animId;
    }

    /** Dispatches to the handler of the current state. */
    public void updateState(){
        // State 3 returns without a handler, and a state outside 0 to 8 does nothing.
        switch (state){
            case 0: onIdle();       break;
			case 1: onWalk();       break;
            case 2: onStand();       break;
            case 3: return;
            case 4: onWalkTo();	    break;
            case 5: onAttack();      break;
            case 6: onHurt();     break;
            case 7: onBlock();      break;
            case 8: onDie();     break;
        }
    }

    public void onIdle(){}
    public void onStand(){}

    public void onWalk(){}
    public void onWalkTo(){}
    public void onAttack(){}
	public void onHurt(){}
    public void onBlock(){}

    /** Removes the actor once its animation is done. */
    public void onDie(){
        // Waits until both animation counters are zero before removing the actor.
        if (!isIdle()) return;
        clearFlags(16);
        // Flag 32 makes paint return early, so the actor stops drawing even if it is still looked
        // up.
        addFlags(32); 
        removeFromScene();
    }

    public final void removeFromScene(){
        // The following slot is captured before deactivateActor runs, so an iteration that is on
        // this actor can continue with the slot that came after it.
        short next = GameScreen.nextSlot[actorId];
        // Moving the actor back to homeX and homeY before deactivation keeps the home spot in data
        // if the row is saved again later.
        setPosition(homeX, homeY);
        GameScreen.deactivateActor(actorId);
        if (GameScreen.iterSlot == actorId){
            GameScreen.iterSlot=next;
        }
	}

    /** Paints the actor at the given screen position. */
    public void paint(Graphics g, int screenX, int screenY){
        if (hasFlag(32)) return;

		SpriteSet anim;

        try{
            short animationID;
            // data[6] is the animation index; a negative value only logs and skips painting.
            if ((animationID=data[6])<0){
                System.out.println(">>paint(): animationID<0, Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!!"
                                 + " Or you dont select this animation into this scene!"
                                 + " Or has error in load animation"
                                 + "\n\tactorID="+data[1]
                                 + "\n\tclassID="+data[0]);
                return;
            }

			if ((anim=animations[animationID])==null){
                System.out.println(">>paint(): Cant paint! maybe you don't set \"Pack Anim?\" to \"No\"!!"
                                 + " Or you dont select this animation into this scene!"
                                 + " Or has error in load animation"
                                 + "\n\tactorID="+data[1]
                                 + "\n\tclassID="+data[0]);
                return;
            }

		    // Draws frame data[7] at time animTimes[0]; direction 1 in data[14] is passed as true,
		    // drawing the sprite mirrored as SpriteSet.draw handles it.
		    anim.draw(g, data[7], animTimes[0], screenX, screenY, data[14]==1);

            paintBubbles(g,screenX,screenY);
            paintHealthBar(g,screenX,screenY);
            paintEmote(g,screenX,screenY);
		}catch(Exception e){
            e.printStackTrace();
        }
	}

    public void paintHealthBar(Graphics g, int screenX, int screenY){
        // Only object classes with bit 0x2 or 0x4 in GameScreen.objectFlags get a health bar, the
        // same test engage uses.
        byte m; m=GameScreen.objectFlags[data[0]];
        if (((m&0x2)!=2)
            && ((m&0x4)!=4)
            ) return;

        if (state==8) return;
        screenX-=10;
        screenY-=50;

        // Filled width is health scaled to 20 pixels plus one; for example 10 of 20 health gives
        // 10*20/20+1 = 11 inside the 20-pixel outline.
        int h=(stats[3]*20/stats[4])+1;
        g.setColor(0xff0000);
        g.fillRect(screenX, screenY, h, 2);
        g.setColor(0x000000);
        g.drawRect(screenX, screenY, 20, 2);
   }

	public final void setEmote(int newEmotion){
        if (emoteId!=newEmotion)    emoteId=newEmotion;
	}

	public final void paintEmote(Graphics g, int screenX, int screenY){
        if (emoteId==-1) return;
        screenY-=50;
		g.setColor(0xff00ff);
    	switch (emoteId){
            case 0:     g.drawString("smile", screenX, screenY,0); break;
            case 1:     g.drawString("cry", screenX, screenY,0);   break;
         	case 2:     g.drawString("anger", screenX, screenY,0); break;
    	}
	}

    /**
     * Each paint raises every bubble and drops those that have risen 30 or more.
     */
    public final void paintBubbles(Graphics g, int screenX, int screenY){
        String [] b;
        int c, offset=0;
        for (int i=0; i<bubbles.size(); i++){
            //(text, rise)
            b=(String [])bubbles.elementAt(i);
            c=Integer.parseInt(b[1]);
            // Text starting with "-", as addBubble makes for positive damage, rises 2 per paint,
            // others 1; so "-12" is removed after 15 paints.
            if (b[0].startsWith("-"))    c+=2;
            else c++;

            // An "s" prefix selects plain text drawing with the prefix cut off; other texts are
            // drawn through GameScreen.logoImage.
            if (b[0].startsWith("s"))    Collision.drawText(g, b[0].substring(1, b[0].length()), screenX, screenY-20-c, 0x21,
                                                            0xFF0000, 0x444444);
            else {
                // Half width is 4 pixels per character, so the text is centred on screenX.
                int textW=String.valueOf(b[0]).length()<<2;
                Collision.drawImageText(g, GameScreen.logoImage, ""+b[0], new int[]{0,screenX-textW,
										screenY-50-offset-c-7, textW<<1, 7});
            }
            // The bubble is removed and, while under 30, reinserted at the same index with its new
            // rise; when dropped, i is decreased so the element that slid into this index is not
            // skipped.
            bubbles.removeElementAt(i);
            if (c<30){b[1]=String.valueOf(c);
                    bubbles.insertElementAt(b, i);}
            else i--;
        }
    }

    public void loadActor(short id, short actorID){
        // loadData replaces data with a fresh copy of the table row, so the flag 64 test reads the
        // row as last saved by activate.
        loadData(id,actorID);
        if (!hasFlag(64)){
            // On first load the spawn position becomes the home position used by removeFromScene.
            homeX=data[8];
            homeY=data[9];
            initState();
            addFlags(64);    //initialised once
        }else{
            if (savedStates[actorID]!=null){
                // On later loads stats are rebuilt from the saved copy instead of initState; with
                // no saved copy the existing stats are kept.
                stats=new short [savedStates[actorID].length];
                System.arraycopy(savedStates[actorID], 0,stats,0,stats.length);
            }
        }
    }

    public final boolean activate(){
        //sync copies to cache array
        saveData();
        // Both the row and the stats are written back, so the next loadActor sees flag 64 and the
        // current stats.
        saveCopy();
        return true;
    }

    /**Copies the default data of the source actor and attaches its script.*/
    private final void loadData(short id,short srcActorId){
        actorId=id;
        //copy actorData
        data=new short[actorTable[srcActorId].length];
		System.arraycopy(actorTable[srcActorId], 0,data,0,actorTable[srcActorId].length);

        // Column 4 is replaced by the layer value for this class, which tryMove later checks for
        // 100.
        data[4]=(short)GameScreen.objectLayers[data[0]];
		GameScreen.attachScripts(this);
    }

    //Sync CURRENT data to SAVE data
    private final boolean saveData(){
        short id=data[1];
		// Writes back to the row named by data[1], not necessarily the row that loadData copied
		// from.
		System.arraycopy(data, 0,actorTable[id],0,data.length);
        return true;
    }

    public void initState(){
    }
	
    private final void saveCopy(){
        if (stats==null) return;
        short id=data[1];
        // A new array is stored each time, so the saved copy never shares storage with stats.
        savedStates[id]=new short[stats.length];
        System.arraycopy(stats, 0,savedStates[id],0,stats.length);
    }

    public      boolean   triggered;
    public      short     homeX, homeY;

    /**
     * Returns true when the hit was applied and false when the actor refuses it.
     */
    public    		  boolean   engage(Actor by){
		byte m; m=GameScreen.objectFlags[data[0]];
		//only monsters and bosses can be engaged
		if (((m&0x2)!=2)
		    && ((m&0x4)!=4)
		    ) return false;

		if ((state==8)) return false;
		// A 0x2 class already hurt with hurt kind 2 cannot be hit again until it leaves state 6.
		if ((m&0x2)==2 && state==6 && hurtKind==2) return false;
		
		//invulnerable
		if (hasFlag(512)) return false;

        int rt=by.getDamage();

        // The bubble shows the damage actually dealt, after stats[8] reduced it.
        addBubble(damage(rt),null);

        // Flag 16 is set by adjustHealth when health reaches zero or less; the attacker is then
        // cast to Hero, so only a Hero can land the killing hit here.
        if (hasFlag(16)){ //killed
            ((Hero)by).onKill(this);
            setState((short)8);
        }else {             //still alive
            int kind=0;
	        if ((m&0x2)==2){
	            kind=by.getHurtKind();  //the hurt kind the attacker's frame deals
                //save dir
                lastFacing=by.data[14];
            }else if ((m&0x4)==4){
                kind=0;
	        }

            //face the attacker
            setDirection(directionTo(by));
            beginHurt(by, kind);
        }

        return true;
    }

    //damage cal
    public final int damage(int wpAtk){
        // 75 percent of the attack is reduced by stats[8] and 25 percent always passes; attack 40
        // against 10 gives 30-10=20 plus 10, so 30 damage.
        int atkDamage=0,scrDamage=0,
        finalDamage=((wpAtk*75)/100)-stats[8];
        scrDamage=((wpAtk*25)/100);
        if (finalDamage<0)  finalDamage=0;
        if (scrDamage<0)    scrDamage=0;
        finalDamage=finalDamage+scrDamage;
        adjustHealth(-finalDamage);
        return finalDamage;
    }

    /*attack power*/
    public short getDamage(){
        return stats[7];
    }

    /**Steps one speed unit in the given direction unless blocked.
    @return true if the actor moved**/
    public final boolean tryMove(int direction){
        boolean flag;
        // The actor's own tile on layer 1 is set to -1 during the test so its own mark does not
        // block the move, and the old value is put back at the end.
        tempX=data[8];    //tempX, tempY are the working position
        tempY=data[9];
        short oldX=tempX, oldY=tempY;
        byte oldLayer;
        oldLayer=TileMap.getLayerValue((byte)1,tempX,tempY);
        //free own tile while testing the move
        TileMap.setLayerValue((byte)1,tempX,tempY,(byte)-1);
        stepDirection(direction);

	    flag = true;						// assume the move is allowed
	    // A data[4] of 100 skips the blocking test, so such an actor moves through blocked tiles.
	    if (data[4]!=100){
	    	flag = !TileMap.isBlocked(tempX, tempY);	
	    }	
	    // verify move was ok
	    // if move fail, use old coords
		if (!flag){
            tempX=data[8];
			tempY=data[9];
		}else{
			// update coordinates
			data[8] = tempX;
			data[9] = tempY;
		}
        TileMap.setLayerValue((byte)1,oldX,oldY,oldLayer);
        return flag;
    }

    private final void stepDirection(int direction){
        // Direction codes: 0 subtracts from x, 1 adds to x, 2 subtracts from y, 3 adds to y, each
        // by stats[1]; a step that would leave the map is not taken.
        int nudge=stats[1];
        switch (direction){
            case 0:
                if (tempX > nudge) tempX -= nudge;
                break;
            case 1:
                if (tempX < TileMap.pixelWidth  - nudge) tempX += nudge;
                break;
            case 2:
                if (tempY > nudge) tempY -= nudge;
                break;
            case 3:
                if (tempY < TileMap.pixelHeight - nudge) tempY += nudge;
                break;
        }
    }

    public final void addBubble(int v, String s){
        // With no text the bubble shows the negated value, so damage 12 becomes "-12".
        if (s==null)    s=String.valueOf(-v);
        bubbles.addElement(new String[]{s,String.valueOf(0)});
    }

    public final void adjustHealth(int d){
        stats[3]+=d;
        // Flag 16 is set before clamping, so a blow to -5 health flags the actor and leaves health
        // at 0.
        if (stats[3]<=0)    addFlags(16);
        clampStats();
    }

    public final void adjustEnergy(int d){
        stats[5]+=d;
        clampStats();
    }
    //keep between border
    public final void clampStats(){
        // Keeps health in 0 to stats[4] and stats[5] in 0 to stats[6].
        if (stats[3]<0)      stats[3]=0;
        else if (stats[3]>stats[4])    stats[3]=stats[4];
        if (stats[5]<0)      stats[5]=0;
        else if (stats[5]>stats[6])    stats[5]=stats[6];
    }

    /** Sets the state, remembers the previous one and refreshes the frame.*/
    public void setState(short state){
        // stateTicks restarts at zero and onStateChanged runs after the new state is stored, so
        // subclasses pick the frame for the new state.
        prevState=this.state;
        this.state=state;
        this.stateTicks=0;
        onStateChanged();
        // After state 8 picks its frame, data[4] is set to 0.
        if (state==8)
            setAnimId((short)0);
    }

    /** set dir attribute and refresh the frame*/
    public final void setDirection(short newDirection){
        data[14]=newDirection;
        onStateChanged();   //restart our animation
    }

    /** Called when state or direction changed; picks the frame.
     */
    public void onStateChanged()    {}

    /** Sets the frame and resets the animation counters.*/
    public final void setFrame(short frame){
        data[7]=frame;
        // Resetting both counters makes isIdle true until updateAnimation advances them.
        animTimes[1]=0;
        animTimes[0]=0;
    }

    /** True when both animation counters are zero.*/
    public final boolean isIdle(){
        return (animTimes[0]==0 && animTimes[1]==0)?true:false;
    }

    public final void setPosition(short x, short y){
        data[8]=x;
        data[9]=y;
    }

	/** * Update actor animation*/
	public final void updateAnimation(){
        short animationID=data[6];
        short frameCache=data[7];
        if (animationID<0||frameCache<0) return;

        SpriteSet anim;
        if ((anim=animations[animationID])==null){
            System.out.println(">>ERROR! updateAnimation():animations["+animationID+"]=null!"
                                 + "\n\tactorID="+data[1]
                                 + "\n\tclassID="+data[0]);
            return;
        }

        // SpriteSet.advance updates animTimes for the current frame.
        anim.advance(frameCache,animTimes);
	}

    public final short directionTo(Actor target){
        // Angle ranges map to the direction codes of stepDirection; for example 64 falls in 32 to
        // 96 and gives 3, adding to y, and anything from 224 up or below 32 gives 1.
        int deg = Collision.angleOf(target.data[8]-data[8],
                                    target.data[9]-data[9]);
        if (32<=deg && deg<=96)         return 3;
        else if (96<deg && deg<=160)    return 0;
        else if (160<deg && deg<224)    return 2;
        else                            return 1;
    }

    public final short directionToPoint(int x,int y){
        int deg = Collision.angleOf(x-data[8], y-data[9]);
        if (32<=deg && deg<=96)         return 3;
        else if (96<deg && deg<=160)    return 0;
        else if (160<deg && deg<224)    return 2;
        else                            return 1;
    }

    public final byte getOppositeDir(){
        return oppositeOf(data[14]);
    }

    /**
     * Swaps 0 with 1 and 2 with 3; any other value gives -1.
     */
    public final byte oppositeOf(int channel){
        switch (channel){
            case 0:    return 1;
            case 1:    return 0;
            case 2:    return 3;
            case 3:    return 2;
        }
        return -1;
    }

    /**collision box in map coordinates*/
    public final short[] getHitBox(){
        short x=0;
        // Box type 2 of the current frame and time, shifted to the actor's position.
        short []bounds=animations[data[6]].getFrameBox((byte)2,
			                                          data[7], animTimes[0]);
        //mirror the box when facing right
        if (((bounds[0]!=0)||(bounds[0]!=bounds[2])) && data[14]==1){
                x=(short)(bounds[0]+bounds[2]);
                if (x<0) x=(short)-x;
                bounds[0]+=x;
                bounds[2]+=x;
        }
        Collision.offsetRect(bounds, data[8], data[9]);
        return bounds;
    }

    /** paint box in map coordinates*/
    public final short[] getRect(){
        // Box type 1 of the current frame, used by ChaserActor as the target of its hit test.
        short []rb=animations[data[6]].getFrameBox((byte)1,
			                                          data[7], animTimes[0]);
        Collision.offsetRect(rb, data[8], data[9]);
        return rb;
    }

    public final boolean isReady(){
        boolean done=animations[data[6]].isActive(data[7], animTimes[0]);
        // Requires animTimes[1] to be zero as well as the frame being active.
        return (animTimes[1]==0)&&done;
    }

    /**
     * Each of these getters reads one per-frame value at the current frame and time.
     */
    public final int getHurtKind(){
        int yc;
        yc=animations[data[6]].getFlagLow(data[7], animTimes[0]);
        return yc;
    }

    public final int getAnchorY(){
        int yc;
        yc=animations[data[6]].getFlagMid(data[7], animTimes[0]);
        return yc;
    }

    public final int getStepWidth(){
        int yc;
        yc=animations[data[6]].getFlagHigh(data[7], animTimes[0]);
        return yc;
    }

    public final boolean isHitReady(){
        int activateEnergy=animations[data[6]].getFlagTop(data[7], animTimes[0]);
        return (animTimes[1]==0)&&(activateEnergy!=0);
    }

    /**Moves by the frame's step width in the facing direction.*/
    public final void followFacing(){
        // Speed stats[1] is swapped for the frame's step width only for this move so stepDirection
        // uses it, then restored; a width of zero means no move.
        short w=(short)getStepWidth();
        if (w==0)    return;
        short s=stats[1];
        stats[1]=w;
        tryMove(data[14]);
        stats[1]=s;
    }

    public final void followSaved(){
        short w=(short)getStepWidth();
        if (w==0)    return;
        short s=stats[1];
        stats[1]=w;
        // Uses the facing stored by engage instead of the actor's own.
        tryMove(lastFacing);
        stats[1]=s;
    }

    /**Moves along the target angle by the frame's step width.*/
    public final void moveBy(){
        short s=(short)getStepWidth();
        if (s==0)    return;
        moveAlongAngle(s);
    }

    /** When hurt: set the hurt kind and state, store the angle and play the hit sound*/
    public final void beginHurt(Actor by, int type){
        // hurtKind is set before setState so onStateChanged, as in ChaserActor, can choose the
        // hurt frame from it.
        hurtKind=type;
        setState((short)6);
        // Storing the angle from the attacker to this actor makes moveBy push the actor away from
        // the attacker.
        setTarget(by.data[8],by.data[9],true);
        playSoundEffect();
    }

    private void playSoundEffect(){
        byte m = GameScreen.objectFlags[data[0]];
        if (((m&0x2)==2)
        || ((m&0x4)==4)
        ) SoundManager.play(0);
    }

    /*Stores the angle pointing from the given point to this actor*/
    public final void setTarget(int x,int y,boolean lock){
        // The angle points from the given point to this actor, so moving along it goes away from
        // that point.
        targetAngle=Collision.angleOf(data[8]-x, data[9]-y);
    }

    /**Moves by speed along targetAngle.
    @return false when the new position is blocked*/
    public final boolean moveAlongAngle(int speed){
        int yc=Collision.offsetY(speed, targetAngle);
        int xc=Collision.offsetX(speed, targetAngle);
        boolean flag = true;
        tempX=data[8];
        tempY=data[9];
        short oldX=tempX, oldY=tempY;

        byte oldLayer;
        oldLayer=TileMap.getLayerValue((byte)1,tempX,tempY);
        TileMap.setLayerValue((byte)1,tempX,tempY,(byte)-1);

        tempX+=xc;
        tempY+=yc;
        //keep inside the map
        if (tempX<=0) tempX=8;
        else if (tempX>=TileMap.pixelWidth) tempX=(short)(TileMap.pixelWidth-8);
        if (tempY<=0) tempY=8;
        else if (tempY>=TileMap.pixelHeight) tempY=(short)(TileMap.pixelHeight-8);

        // Unlike tryMove this tests blocking for every actor, whatever data[4] holds.
        if (TileMap.isBlocked(tempX, tempY)){
            flag=false;
        }else{
            data[8] = tempX;
            data[9] = tempY;
        }
        TileMap.setLayerValue((byte)1,oldX,oldY,oldLayer);
        return flag;
    }

    public final void startWalkTo(short x, short y, short endWithDir, boolean triggering){
        targetX=x;
        targetY=y;
        this.targetState=endWithDir;
        failCount=0;
        // Flag 8 stays set while walking; updateWalk clears it when the walk ends.
        addFlags(8);

        setState((short)4);//force movement
        if (triggering){
            addFlags(128);
            // Only triggering walks are counted, and flag 128 makes updateWalk decrement the count
            // exactly once.
            pendingCount++;
        }
    }

    /*Steps toward the walk target*/
    public final void updateWalk(){
        short target=1;

        // x is lined up first and y after; from (10,10) to (30,5) the actor steps with direction 1
        // until x is 30, then with 2.
        if (data[8]<targetX){
            target=1;
        }else if (data[8]>targetX){
            target=0;
        }else if (data[9]<targetY){
            target=3;
        }else if (data[9]>targetY){
            target=2;
        }

	    // Turning only when the direction changes avoids restarting the animation each step.
	    if (target!=data[14])   setDirection(target);
        stepTo(data[14]);

        /*Stop after 4 blocked steps
         or when having arrived*/
        if (failCount==4 || (data[8]==targetX && data[9]==targetY)){
            setState((short)0);
            setDirection(targetState);
            clearFlags(8);
            if (hasFlag(128)){
                clearFlags(128);
                pendingCount--;
            }

        }
    }

    private final void stepTo(short direction){
        tempX=data[8];    //tempX, tempY are the working position
        tempY=data[9];
        short oldX=tempX, oldY=tempY;
        byte oldLayer;
        oldLayer=TileMap.getLayerValue((byte)1,tempX,tempY);
        TileMap.setLayerValue((byte)1,tempX,tempY,(byte)-1);
        {//do not step past the target
		    // After the normal step the position is clamped so it cannot overshoot; at x 26, speed
		    // 8 and target 30, 34 becomes 30.
		    stepDirection(direction);
            switch (direction){
                case 0:
                    if (tempX < targetX) tempX = targetX;
                    break;
                case 1:
                    if (tempX > targetX) tempX = targetX;
                    break;
                case 2:
                    if (tempY < targetY) tempY = targetY;
                    break;
                case 3:
                    if (tempY > targetY) tempY = targetY;
                    break;
            }
        }

        if (!TileMap.isBlocked(tempX, tempY)){
            data[8] = tempX;
			data[9] = tempY;
        }else{
            // A blocked step leaves the position unchanged and counts towards the four failures
            // that end the walk.
            failCount++;
            tempX = data[8];
            tempY = data[9];
        }
        TileMap.setLayerValue((byte)1,oldX,oldY,oldLayer);
    }
}
