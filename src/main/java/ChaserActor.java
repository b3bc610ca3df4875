public final class ChaserActor extends Actor{
    //frames by state, then (step<<2)+direction
    public static final short frameTable[][]={
        //0
	    {
		    0,0,0,0
	    },
        {},{},{},{},
        //5
        {
            1,1,1,1
        },
        {},{},{},
        //9
        {
	        2,2,2,2
        }
    };//frame table

    private int cooldown;//ticks to wait before checking for the hero again

    public final void initState(){
        stats=new short[16];
        stats[7]=data[15];  //attack
        // Seconds to ticks. With a 50 ms tick, 2 becomes 40.
        stats[13]=(short)(data[16]*1000 / GameScreen.TICK_PERIOD_MS);//cooldown in game ticks
        stats[14]=data[17]; //detection area W
        stats[15]=data[18]; //detection area H
    }
    /**invoked from setState() and setDirection()*/
    public final void onStateChanged(){
	    int j=0;
	    switch (state){
		    case 5:
			    j=attackKind;
			    break;
		    case 6:
			    j=hurtKind;
			    break;
	    }
		super.setFrame(frameTable[state][(j<<2)+data[14]]);
    }

    public final void updateState(){
	    if (checkTrigger()) return;

        switch (state){
	        case 9:
		        // State 9 waits for the animation to finish, then returns to idle with a fresh
		        // cooldown.
		        resetCooldown();
		        return;
        }
		super.updateState();
    }

    public final void onIdle(){
	    // Counts down every idle tick. It starts at 0, so the first idle tick already checks for
	    // the hero.
	    if (cooldown-- >0)    return;
        if (isHeroInRange()) setState((short)5);
    }

    public final void onAttack(){
        //move while the frame allows it and the hero is not hit
        if (isReady()&&isHitReady() && !hitHero()){
            // isReady and isHitReady need animTimes[1] to be 0, so raising it stops these checks
            // until the counter is back to zero.
            animTimes[1]+=getAnchorY();
        }

        //animation done> state 9
        if (isIdle()) setState((short)9);
    }

    private void resetCooldown(){
        if(!isIdle()) return;
        cooldown=stats[13]; //reset cooldown
        setState((short)0);  //restart
    }

    public final boolean hitHero(){
        // engage is called only when the boxes overlap.
        return Collision.intersects(getHitBox(), GameScreen.hero.getRect()) && GameScreen.hero.engage(this);
    }

    public final boolean isHeroInRange(){
        //detection area centred on this actor
	    int left   = data[8]-(stats[14]>>1);
	    int top    = data[9]-(stats[15]>>1);
	    int right  = data[8]+(stats[14]>>1);
	    int bottom = data[9]+(stats[15]>>1);

	    //if Hero is in the area
	    return Collision.pointInRect(
               GameScreen.hero.data[8],
               GameScreen.hero.data[9],
               left,
               top,
			   right,
               bottom);
    }
}
