import javax.microedition.lcdui.Graphics;

public final class Actor
{

	static Actor sharedEffect=null;
	static short[] boundsGrow=new short[4];
	static short[] scratchBox=new short[4];
	static short[] probeBox=new short[4];
	public int spriteIndex;
	public int visibility=3;
	public int posX,posY;
	public short[]bounds=new short[4];
	public short[]targetBounds;
	public int speed;
	public int angle;
	public int[]motion;
	public int flags;
	public boolean facingLeft;
	public static boolean inWater;
	public static boolean inTile20;
	public static boolean onLadder;
	public static boolean onIce;
	public int actorId;
	public int itemKey;
	public int kind;
	public int category;
	public static short actorIdCounter=(short)0x270f;
	public int drawLayer;
	private short[]extraData;
	private int pathNode;
	public int[]params=null;
	public Actor[]children=null;
	public int phase;
	public int phaseAfterWait;
	public int timer=0;
	private int stateCounter=0;
	private boolean altBehavior;
	private Actor owner;
	public int conditions=1;
	static int doneFlags;
	static int raisedFlags;
	public int originX;
	public int delay;
	public int originY;
	public int[]animFrames;
	static int[]moveParams=new int[7];
	static int lastMode=-1;
	static int actionTicks;
	static int actionParam;
	static int inputBits;
	static int heldKeys;
	static int flagMask;
	static int restartCountdown=-1;
	static Actor target;
	static int targetMode = 7;
	static Actor nearest;
	static int nearestMode ;
	static int jumpSpeed;
	static int jumpStep;
	static int jumpSteps;
	static int[] jumpCurve;
	static boolean fastJumpX;
	static boolean fastJumpY;
	static boolean jumpPeaked;
	static int countdown = -1;
	static int grabIndex = -1;
	static int comboStep;
	static int pendingSequence;
	static int pendingAction;
	static int comboHit = -1;
	static boolean comboQueued;
	static boolean dying;
	static Actor linkedActor;
	static int swingAngle;
	static int swingDir;

	private static int movedX;
	
	private static int movedY;
	
	private short[]box=new short[4];
	private static short[]limitRect=new short[4];
	private static boolean clampToLimits;
	public int collisionFlags;
	private static int blockFlags;
	private static int standingOnId;
	private static Actor contactActor;
	private static Actor rightPartner;
	private static int[]newBox=new int[4];
	private static int[]oldBox=new int[4];
	private static short[]targetBox=new short[4];
	int spritePalette=-1;
	boolean freeMove;
	public static boolean freeMoveEnabled;
	int action=-1;
	int frame,frameTicks;
	int sequenceTicks;
	int drawFlags;
	int queuedSequence;
	int loopCount;
	boolean followsShape;
	SpriteFont sprite;
	static short[]shapeOffsets;
	private static Actor[]pool=new Actor[64];
	private static int poolSize=0;
	int slot=-1;
	private static int[]scratch=new int[4];
	static Graphics graphics;
	private static int scanIndex;
	private static final short[]edgeOffset={1,1,0,0};
	static int leapStartY=0;
	static int shownMask;
	static int hitsTaken;
	static Actor selectedActor=null;
	static SpriteFont counterSprite=null;
	static int specialParam=0;
	static int counterCount=0;
	static int counterTimer=0;
	static int counterFrame=0;
	static int[]counterIcons=new int[5];
	byte [][] grid;
	public static int globalTick;
	static short[]idList;
	static int[] cellMasks;
	private static int idCount=0;
    private int attackIndex;
    static int focusIndex=-1;
    
    private static int[]rectIds=new int[64];
    private static short[]rectData=new short[128];
    private static int rectCount;
    public static short[]currentRect=new short[4];
    private static int entryCount=0;
    private static short[]entryData=new short[576];
    private static int[]entryIds=new int[64];
    private static short[]pathIds=new short[40];
    private static short[]pathData=new short[200];
    private static int pathCount;
    private static int[]pathPoint=new int[5];
    static int[] actionMap;
    
    static int[]comboAnims={25,26,27};
    static final int[]ignoreTiles={-1,-1,0x1d};
    static int[]comboHitFrames={2,2,1};
    static boolean edgeSnapped=false;
    
    private static boolean jumpLocked=false;
    private boolean jumpKeyReleased;
    static boolean jumpEffect=true;
    
    static int slideMinSpeed=0;

    static int slideMaxSpeed=0;
    static boolean slideLeft;
    static int slideDelay=0;
    private static int releaseTicks=0;
    private static int releaseDelay=3;
    private int tile20Ticks;
    static Actor activeSeesaw=null;
    static int seesawOffset=0;
    static int seesawDrift=0;
    static boolean seesawTouched=false;
    static int seesawTilt=0;
    static int boostFrame=0;
    static int tiltDelay=0;
    static boolean cannonTouched = false;
    static Actor cannon = null;
    static Actor touchedCannon = null;
    static int launchTicks = -1;
    static Actor grabbingChain = null;
    static int chargeRing = 0;
    static int ringColorA=0;
    static int ringColorB=0;
    static int rules27[][];
    static int[][]rules41;
    static int[][]rules55;
    static int[][]rules86Alt;
    static int[][]rules86;
    static int[][]rules87;
    static int[][]rules97;
    static int[][]rules148;
    static int[][]rules64;
    static int[][]rules118;
    static int[][]rules124;
    static int[][]rules119;
    static int[][]rules155;
    static int[][]stateAnimations;
    static int[]rangeTable;
    public static int[]rangeIndex;

    static  int[] gustTimers=new int[5];
    static  int[] gustParticles=new int[5];
    static  int[] gustAngles=new int[5];
    static int walkTargetX=-1;

	private boolean hasTransform()
	{
		if(motion==null)return false;
		return true;
	}
	
	private void ensureTransform()
	{
		if(!hasTransform())
		{
			motion=new int[10];
		}
	}
	
	// Moves by the given amount with a temporary speed; blocked axes use the forced coordinates.
	private void moveClamped(int x,int y)
	{
		int savedBlock=blockFlags;
		int savedDraw=collisionFlags;
		int savedX=motion[2];
		int savedY=motion[3];
		collisionFlags&=~0x200;
		collisionFlags&=~1;
		motion[2]=x;
		motion[3]=y;
		if(x!=0&&Math.abs(x)<256)motion[2]=x<0?-256:256;
		if(y!=0&&Math.abs(y)<256)motion[3]=y<0?-256:256;
		resetFrame();
		if(blockFlags==0)
		{
			move(x,y);
		}
		else
		{
			int mx=x;
			int my=y;
			// A blocked axis moves by the stored forced amount instead of the requested one.
			if((blockFlags&4)!=0)mx=movedX;
			if((blockFlags&8)!=0)my=movedY;
			move(mx,my);
		}
		blockFlags=savedBlock;
		collisionFlags=savedDraw;
		motion[2]=savedX;
		motion[3]=savedY;
	}
	
	private void moveByOffset(int dx,int dy)
	{
		// Does nothing unless collisionFlags bit 0x1000000 is set.
		if((collisionFlags&0x1000000)==0)return;
		int savedBlock=blockFlags;
		int savedDraw=collisionFlags;
		int savedX=motion[2];
		int savedY=motion[3];
		collisionFlags&=~0x200;
		collisionFlags&=~1;
		motion[2]=dx;
		motion[3]=dy;
		if(dx!=0&&Math.abs(dx)<256)motion[2]=dx<0?-256:256;
		if(dy!=0&&Math.abs(dy)<256)motion[3]=dy<0?-256:256;
		resetFrame();
		if(blockFlags!=0)
		{
			int mx=dx;
			int my=dy;
			if((blockFlags&4)!=0)mx=movedX;
			if((blockFlags&8)!=0)my=movedY;
			// Only the correction is applied: forced amount minus request, or 0 for an unblocked
			// axis. Nothing moves when blockFlags is clear.
			move(mx-dx,my-dy);
		}
		blockFlags=savedBlock;
		collisionFlags=savedDraw;
		motion[2]=savedX;
		motion[3]=savedY;
	}
	
	// Moves by a 24.8 fixed-point offset, clamping to the room or the view when requested.
	public final void move(int dx,int dy)
	{
		int oldX=posX;
		int oldY=posY;
		if(hasTransform())
		{
			// Picks up any direct change to posX/posY since the last move while keeping the
			// sub-pixel fraction. The shift applies to the whole difference. Example:
			// motion[4]=0x0A80 (10.5) and posX set to 12 gives 0x0A80+(2<<8)=0x0C80 (12.5).
			motion[4]+=posX-(motion[4]>>8)<<8;
			motion[5]+=posY-(motion[5]>>8)<<8;
			motion[4]+=dx;
			motion[5]+=dy;
			posX=motion[4]>>8;
			posY=motion[5]>>8;
			// Flag 2 keeps the actor inside the room and flag 0x200 inside the view. Flags 16 and
			// 32 report which axis was pushed back this move.
			if((flags&0x202)!=0)
			{
				consumeStat(16);
				consumeStat(32);
				int halfW=getWidth()>>1;
				int h=getHeight();
				int clampX;
				int clampY;
				if((flags&2)!=0)
				{
					clampX=GameCanvas.clamp(posX,GameCanvas.roomBounds[0]+halfW,GameCanvas.roomBounds[2]-halfW);
					clampY=GameCanvas.clamp(posY,GameCanvas.roomBounds[1]+h,GameCanvas.roomBounds[3]);
				}
				else
				{
					// The view reaches 88 pixels left and right of cameraX and 91 pixels above and
					// below cameraY. The actor's origin is its bottom centre, so half its width
					// and its full height are kept inside.
					clampX=GameCanvas.clamp(posX,GameCanvas.cameraX-88+halfW,GameCanvas.cameraX+88-halfW);
					clampY=GameCanvas.clamp(posY,GameCanvas.cameraY-91+h,GameCanvas.cameraY+91);
				}
				if(clampX!=posX)
				{
					setStat(16);
					posX=clampX;
					// Snapping the exact position drops the fraction, so a clamped axis always
					// rests on a whole pixel.
					motion[4]=clampX<<8;
				}
				if(clampY!=posY)
				{
					setStat(32);
					posY=clampY;
					motion[5]=clampY<<8;
				}
			}
		} else
		{
			posX+=dx>>8;
			posY+=dy>>8;
		}
		// Bounds are moved by the pixel delta rather than rebuilt, so they stay in step only if
		// every position change goes through here.
		if(oldX!=posX||oldY!=posY)offsetBox(bounds,posX-oldX,posY-oldY);
	}

	private void clearSpeed()
	{
		if(hasTransform())
		{
			motion[0]=motion[1]=motion[2]=motion[3]=0;
		}
	}
	
	public final void moveTo(int x,int y)
	{
		// Turns an absolute target into a delta. Without motion the current fixed position is
		// posX<<8, so any fraction in x or y is lost.
		move(x-(hasTransform()?motion[4]:posX<<8),y-(hasTransform()?motion[5]:posY<<8));
	}
	
	private void setBoundsX(int min,int max)
	{
		motion[6]=min;
		motion[7]=max;
	}
	
	private void setBoundsY(int min,int max)
	{
		motion[8]=min;
		motion[9]=max;
	}
	
	private void applyAcceleration()
	{
		motion[2]+=motion[0];
		// Speed is clamped to its limits after each acceleration step. motion[6..9] must be set
		// first, or the range is 0..0 and speed stays at 0.
		motion[2]=GameCanvas.clamp(motion[2],motion[6],motion[7]);
		motion[3]+=motion[1];
		motion[3]=GameCanvas.clamp(motion[3],motion[8],motion[9]);
	}
	
	final void clearSprite()
	{
		sprite=null;
		action=-1;
	}
	
	/**
	 * Returns true only when the sequence actually changes. Setting the same sequence again keeps
	 * the current frame and timing.
	 */
	final boolean setSequence(int seq)
	{
		if(seq!=action)
		{
			action=seq;
			followsShape=false;
			queuedSequence=-1;
			frame=0;
			sequenceTicks=0;
			frameTicks=0;
			loopCount=0;
			flags&=~0x40;
			drawFlags&=~0x20;
			return true;
		}
		return false;
	}
	
	private boolean playSteps(int seq,int steps)
	{
		if(setSequence(seq))
		{
			while(steps-->0)advanceFrame();
			return true;
		}
		return false;
	}
	
	private void resetAnimation()
	{
		action=-1;
		queuedSequence=-1;
		frame=0;
		sequenceTicks=0;
		frameTicks=0;
		loopCount=0;
		flags&=~0x40;
		drawFlags&=~0x20;
	}
	
	final void setPosition(int x,int y)
	{
		posX=x;
		posY=y;
	}
	
	private static void setShapeBuffer(short[]shape)
	{
		shapeOffsets=shape;
	}
	
	/**
	 * queuedSequence is updated even when the sequence is unchanged, but followsShape changes only
	 * with a new sequence.
	 */
	private boolean setSequenceThen(int seq,int nextSeq,boolean followShape)
	{
		if(seq!=action)
		{
			setSequence(seq);
			queuedSequence=nextSeq;
			followsShape=followShape;
			return true;
		}
		queuedSequence=nextSeq;
		return false;
	}
	
	/**
	 * True on the first tick of a loop that has been completed at least once.
	 */
	final boolean isCycleDone()
	{
		if(loopCount>=1&&frame==0&&frameTicks==0)return true;
		return false;
	}
	
	final boolean isLastFrame()
	{
		if(sprite==null||action<0)return false;
		if(frame>=sprite.getFrameCount(action)-1)return true;
		return false;
	}
	
	private void draw(int x,int y,int frameFlags)
	{
		if(sprite==null)return;
		if(kind==83||kind==84)
		{
			GameCanvas.drawFrame(sprite,-1,action,x,y,frameFlags,speed,angle);
			return;
		}
		if(this==GameCanvas.player&&speed!=100)
		{
			int seq=75;
			// Parsed as (75+action>0x87)?75:75+action. Example: action 10 draws sequence 85, and
			// action 70 falls back to 75.
			if(action!=75&&kind==0)seq=75+action>0x87?75:75+action;
			GameCanvas.drawFrame(sprite,seq,frame,x,y,frameFlags,100,angle);
			return;
		}
		if(this==GameCanvas.player&&angle!=0)
		{
			GameCanvas.drawFrame(sprite,action,frame,x,y,frameFlags,speed,0);
			return;
		}
		if(kind==104||kind==20||kind==66)
		{
			// These kinds are always drawn unscaled, and the reset is kept for later frames.
			if(speed!=100)speed=100;
			GameCanvas.drawFrame(sprite,action,frame,x,y,frameFlags,speed,angle);
		}
		else
		{
			GameCanvas.drawFrame(sprite,action,frame,x,y,frameFlags,speed,angle);
		}
	}
	
	final void drawSpecial(int x,int y,int frameFlags)
	{
		if(sprite==null)return;
		if(kind==83||kind==84)
		{
			GameCanvas.drawFrame(sprite,-1,action,x,y,frameFlags,speed,angle);
			return;
		}
	}
	
	final void drawSelf(boolean toScreen)
	{
		if(sprite==null)return;
		int dx=posX;
		int dy=posY;
		if(toScreen)
		{
			int camX=GameCanvas.cameraX;
			int camY=GameCanvas.cameraY;
			// Converts to screen coordinates: the view's left edge is viewX-88 and the top edge is
			// viewY-91, shifted down by 26. Example: posX 100 with viewX 100 gives 88.
			dx=(dx-(camX-88))+0;
			dy=(dy-(camY-91))+26;
		}
		draw(dx,dy+((flags&0x100000)!=0?GameCanvas.shakeY:0),drawFlags);
	}
	
	final void advanceFrame()
	{
		if((flags&0x40)!=0||sprite==null)return;
		if(kind==83||kind==84)return;
		int frameDelay;
		// A frame delay of 0 freezes the animation on this frame.
		if((frameDelay=sprite.getFrameDelay(action,frame))==0)return;
		frameTicks++;
		sequenceTicks++;
		if(frameTicks<frameDelay)return;
		frameTicks=0;
		frame++;
		if(frame>=sprite.getFrameCount(action))
		{
			// At the end of the sequence the queued follow-up plays once. Otherwise the sequence
			// loops, loopCount counts finished loops and the queue is cleared.
			if(queuedSequence>=0&&queuedSequence!=action)
			{
				setSequence(queuedSequence);
			}
			else
			{
				frame=0;
				sequenceTicks=0;
				loopCount++;
				queuedSequence=-1;
			}
		}
		int shapeIdx;
		// Shape buffer holds per-step x/y offsets applied while the sequence plays
		if(followsShape&&shapeOffsets!=null&&(shapeIdx=sequenceTicks<<1)+1<shapeOffsets.length)
		{
			int dx=shapeOffsets[shapeIdx]<<8;
			int dy=shapeOffsets[shapeIdx+1]<<8;
			if((!GameCanvas.player.facingLeft&&isEnemyKind())||(GameCanvas.player.facingLeft&&!isEnemyKind()))dx=-dx;
			move(dx,dy);
		}
	}
	
	static Actor create(SpriteFont spr,int seq,int x,int y,int depth)
	{
		return createFull(spr,seq,x,y,depth,0,0);
	}
	
	static Actor createWithFlags(SpriteFont spr,int seq,int x,int y,int depth,int frameFlags)
	{
		return createFull(spr,seq,x,y,depth,frameFlags,0);
	}
	
	private static Actor createFull(SpriteFont spr,int seq,int x,int y,int depth,int frameFlags,int effectId)
	{
		// createFull starts with timer -1, meaning no timed expiry, and clears 0x800 so the actor
		// does not scroll with the view.
		Actor actor=acquire();
		actor.flags&=~0x800;
		actor.sprite=spr;
		actor.setSequence(seq);
		actor.posX=x;
		actor.posY=y;
		actor.drawLayer=depth;
		actor.drawFlags=frameFlags;
		actor.conditions=effectId;
		actor.timer=-1;
		actor.spritePalette=0;
		actor.speed=100;
		actor.angle=0;
		return actor;
	}
	final void recycle()
	{
		if(conditions!=0)
		{
			GameCanvas.stopEffect(conditions);
			conditions=0;
		}
		flags=0;
		drawFlags=0;
		resetAnimation();
		facingLeft=false;
		markFree(this);
	}
	static void releaseAll()
	{
		for(int i=0;i<poolSize;++i)
		{
			pool[i].recycle();
			// Clearing 0x1000 makes every actor reusable at once, without waiting for an update
			// pass.
			pool[i].flags&=~0x1000;
		}
	}
	
	// Returns an empty pool slot or a freed actor that has already been swept once. With all 64
	// slots live, the effect gets an actor outside the pool, which is never updated or drawn.
	private static Actor acquire()
	{
		int i;
		for(i=0;i<pool.length;++i)
		{
			if(pool[i]==null)
			{
				if(i==0)pool[i]=GameCanvas.mainActor;
				else pool[i]=new Actor();
				pool[i].actorId=generateActorId();
				poolSize++;
				break;
			} else if((pool[i].flags&0x40)!=0&&(pool[i].flags&0x1000)==0)
			{
				pool[i].flags&=~0x40;
				break;
			}
		}
		return i<pool.length?pool[i]:new Actor();
	}
	private static void markFree(Actor a)
	{
		// 0x40 marks the actor free. 0x1000 marks it as freed this tick, which keeps it out of
		// acquire and out of compaction until the next update clears it.
		a.flags|=0x40;
		a.flags|=0x1000;
	}
	static void updateAll()
	{
		for(int i=0;i<poolSize;++i)
		{
			Actor a;
			if((a=pool[i])!=null)
			{
				a.updateEffect();
				if((a.flags&0x40)!=0&&(a.flags&0x1000)==0)
				{
					// Swap-remove: the last actor fills the gap, and i-- makes sure the moved
					// actor is also updated this pass.
					poolSize--;
					pool[i]=pool[poolSize];
					pool[poolSize]=null;
					i--;
				}
			}
		}
	}
	private void updateEffect()
	{
		if((flags&0x1000)!=0)flags&=~0x1000;
		// With drawFlags 0x80000 the animation holds on its last frame instead of looping.
		if((drawFlags&0x80000)==0||!isLastFrame())advanceFrame();
		// A timer of -1 disables expiry. The actor is recycled on the tick the timer reaches 0.
		if(timer>=0)
		{
			timer--;
			if(timer==0)
			{
				recycle();
				timer=-1;
			}
		}
		// With drawFlags 0x2000 the actor is recycled after one full loop. drawGroup skips it in
		// that state too.
		if((drawFlags&0x2000)!=0&&isCycleDone())
		{
			recycle();
		}
	}
	
	static void updateGroup(int group)
	{
	    for(int i=0;i<poolSize;++i)
	    {
	    	Actor a;
	    	if((a=pool[i]).drawLayer==group)a.updateEffect();
	    }
	}
	static void drawGroup(int group)
	{
	    for(int i=0;i<poolSize;++i)
	    {
	    	Actor a;
	    	if((a=pool[i]).drawLayer!=group||(a.flags&0x40)!=0)continue;
			if(a.facingLeft)a.drawFlags|=1;
			else a.drawFlags&=~1;
            if(a.isCycleDone()&&(a.drawFlags&0x2000)!=0)continue;
            // Actors flagged with 0x20000 or 0x400 are drawn at raw coordinates instead of being
            // converted to view space.
            boolean toScreen=(a.drawFlags&0x20000)==0&&(a.flags&0x400)==0;
            if((a.drawFlags&0x40000)!=0)
            {
            	// Clips drawing to the current frame's rectangle around the bottom-centre origin,
            	// where it is drawn (view space unless raw), then restores the saved clip after drawing.
            	GameCanvas.measureFrame(a.sprite,a.action,pool[i].frame);
            	int x=toScreen?a.posX-(GameCanvas.cameraX-88):a.posX;
            	int y=toScreen?a.posY-(GameCanvas.cameraY-91)+26:a.posY;
            	GameCanvas.setClip(x-(GameCanvas.frameRect[2]>>1),y-GameCanvas.frameRect[3],GameCanvas.frameRect[2]+1,GameCanvas.frameRect[3]);
            }
	        if((a.flags&0x800)!=0)
	        {
	        	a.move(GameCanvas.scrollSpeed<<8,0);
	        }
			a.sprite.setActivePalette(a.spritePalette);
			a.drawSelf(toScreen);
            if((a.drawFlags&0x40000)!=0)GameCanvas.restoreClip(GameCanvas.savedClip);
	    }
	}
	
	final void drawIfVisible(boolean toScreen)
	{
		if((flags&0x40)!=0)return;
		if(facingLeft)drawFlags|=1;
		else drawFlags&=~1;
		sprite.setActivePalette(spritePalette);
		drawSelf(toScreen);
	}
	
	private static void setDiagonalSteer()
	{
		flagMask|=1;
	}
	
	private static void clearDiagonalSteer()
	{
		flagMask&=~1;
	}
	
	// Translates the current key state into action bits, minus the held-key mask.
	private static void readInput()
	{
		clearInput();
		if((flagMask&2)!=0)addInput(2);
		if(GameCanvas.keyPressed(4240))addInput(1024);
		else if(GameCanvas.keyHeld(4240))addInput(1025);
		if(GameCanvas.keyPressed(8768))addInput(2048);
		else if(GameCanvas.keyHeld(8768))addInput(2050);

		if(GameCanvas.keyHeld(16384))addInput(524288);
		if(GameCanvas.keyHeld(4))addInput(4);

		if(GameCanvas.keyHeld(2))
		{
		    if((flagMask&1)!=0)addInput(1);
			addInput(8);
		}
		if(GameCanvas.keyHeld(8))
		{
		    if((flagMask&1)!=0)addInput(2);	       
			addInput(16);
	    }
		if(GameCanvas.keyHeld(33024))addInput(32);
		if(GameCanvas.keyHeld(65568))addInput(128);

		if(GameCanvas.keyHeld(1))addInput(1048576);
		if(GameCanvas.keyHeld(13008))addInput(256);
		if(GameCanvas.keyHeld(33024))addInput(512);
		if(GameCanvas.keyHeld(16398))addInput(64);
		if(GameCanvas.keyHeld(16398))addInput(4096);
		if(GameCanvas.keyHeld(33664))addInput(8192);
		if(GameCanvas.keyHeld(4242))addInput(16384);
		if(GameCanvas.keyHeld(8776))addInput(32768);
		if(GameCanvas.keyHeld(33664))addInput(65536);

		if(GameCanvas.keyHeld(128))addInput(131072);
		if(GameCanvas.keyHeld(512))addInput(262144);
		if(walkTargetX>=0)
		{
			// A scripted walk holds the side of the target until the hero is within a step of it.
			int dx=walkTargetX-GameCanvas.player.posX;
			if(Math.abs(dx)<8)walkTargetX=-1;
			else addInput(dx<0?1025:2050);
		}

		// Keys in heldKeys are suppressed. State flag 1 or blocked input clears everything.
		inputBits&=~heldKeys;
		if((GameCanvas.stateFlags&1)!=0||GameCanvas.inputBlocked)
		{
			inputBits=0;
		}

	}
	
	static boolean isInputLocked()
	{
		// heldKeys equal to 0x7FFFFFFF means all input is held off.
		if((GameCanvas.stateFlags&1)!=0||heldKeys==0x7FFFFFFF)return true;
		return false;
	}
	
	static void addHeldKeys(int keys)
	{
		heldKeys|=keys;
	}
	
	static void clearHeldKeys(int keys)
	{
		heldKeys&=~keys;
	}
	
	static void resetHeldKeys()
	{
		heldKeys=0;
	}
	
	private static void addInput(int input)
	{
		inputBits|=input;
	}
	
	private static boolean hasInput(int input)
	{
		if((inputBits&input)!=0)return true;
		return false;
	}
	
	private static void clearInput()
	{
		inputBits=0;
	}
	
		private void sizeToFrame()
		{
			if(kind!=83&& kind!=84)GameCanvas.measureFrame(sprite,action,0);
			else GameCanvas.measureFrame(sprite,-1,action);
			applyScaledSize(GameCanvas.frameRect[2],GameCanvas.frameRect[3]);
		}
		public Actor(short[]data,int length,int offset,int slot)
	{
			loadFromData(data,length,offset,slot);
	}
	// Initialises the actor from a level record of the given length starting at offset.
	final void loadFromData(short[]data,int length,int offset,int slot)
	{
		this.slot=slot;
		if(this.slot>=0)GameCanvas.slotActors[this.slot]=this;
		speed=100;
		angle=0;
			kind=data[offset+0];
			actorId=data[offset+1];
			if(kind==86)altBehavior=true;
			flags=0;
			flags|=data[offset+6]&0xFFFF;
			flags|=readLookup(8);
			facingLeft=(flags&1)!=0;
			category=readLookup(5);
			// Motion must exist before moveTo so the fixed-point position starts from the record's
			// coordinates.
			if((flags&0x400000)!=0)ensureTransform();
			applyScaledSize(readLookup(6),readLookup(7));
			moveTo(data[offset+2]<<8,data[offset+3]<<8);
			setSequence(data[offset+5]);
			drawLayer=readLookup(9);
			int extraLen;
			if((extraLen=length-7)>0)
			{
					extraData=new short[extraLen];
					// Extra data is created only when the record is longer than 7 entries.
					// Otherwise extraData keeps its previous value.
					for(int i=0;i<extraLen;i++)
					{
							extraData[i]=data[offset+7+i];
					}
			}
			if(isEnemyKind())setBoundsRect(getParam(3),getParam(4),getParam(1),getParam(2));
			else if(category==17)
			{
					originX=posX;
					originY=posY;
			}
			if((flags&0x1000000)!=0)collisionFlags|=4;
			if((flags&0x800000)!=0)saveState(posX,posY,data[offset+5]);
			if(category==10)initBody();
			phase=0;
			switch(kind)
			{
			default: break;
			case 0:
				params=new int[9];
				setSizeForKind(0);
				setAction(0);
				break;
			case 20:
				children=new Actor[1];
				params=new int[28];
				params[2]=bossMaxHealth();
				break;
			case 27:
				params=new int[9];
				children=new Actor[1];
				break;
			case 41:
			case 55:
			case 59:
			case 64:
			case 71:
			case 86:
			case 87:
			case 97:
			case 118:
			case 119:
			case 124:
			case 150:
			case 155:
				params=new int[9];
				params[2]=3;
				break;
			case 50:
				params=new int[9];
				setSizeForKind(0);
				setAction(0);
				break;
			case 93:
			case 148:
				params=new int[9];
				params[2]=3;
				break;
			case 94:
				params=new int[9];
				break;
			case 96:
			case 103:
				params=new int[9];
				break;
			case 104:
				params=new int[14];
				params[2]=bossMaxHealth();
				children=new Actor[1];
				break;
			case 66:
				params=new int[34];
				params[2]=bossMaxHealth();
				break;
			case 67:
				params=new int[9];
				break;
			case 105:
				params=new int[9];
				children=new Actor[1];
				break;
			case 106:
			case 143:
				initCustom();
				break;
			case 122:
				params=new int[27];
				params[2]=bossMaxHealth();
				children=new Actor[1];
				break;
			case 123:
			case 131:
				params=new int[9];
				break;
			case 126:
				params=new int[9];
				break;
			case 132:
				params=new int[2];
				break;
			case 113:
				params=new int[9];
				setSizeForKind(0);
				setAction(0);
				break;
			}
	}
	final void release()
	{
			if(slot>=0)
			{
					GameCanvas.freeSlot(slot);
					GameCanvas.slotActors[slot]=null;
					slot=-1;
			}
			// Slot ownership is dropped first, so the slot table never points at a released actor.
			if(category==4)initGrid(false);
			sprite=null;
			if(category==4)saveClearedCells();
	}
	final int getCenterY()
	{
			// Midpoint of the vertical bounds, raised 15 pixels. Example: 100 and 140 give 105.
			return(bounds[1]+bounds[3]>>1)-15;
	}
	// Checks that the surface two steps ahead lies far enough below the given limit.
	final boolean canFallTo(int limit)
	{
		if(lastMode!=2||actionTicks<2)return false;
		int surfaceY;
		int dx=0;
			for(int i=0;i<2;i++)
			{
				if((surfaceY=groundY(posX+dx,posY,8388616))-limit<0x8d)return false;
				dx+=(facingLeft?-16:16);
			}
			return true;
	}
	public Actor()
	{
		speed=100;
		angle=0;
	}

    final void resetAll() {
        visibility = 3;
        animFrames = null;
        pathNode = 0;
        collisionFlags = 0;
        posX = 0;
        posY = 0;
        // The four bounds slots are simply set to zero.
        bounds[3] = 0;
        bounds[2] = 0;
        bounds[1] = 0;
        bounds[0] = 0;
        targetBounds = null;
        motion = null;
        flags = 0;
        extraData = null;
        params = null;
        children = null;
        timer = 0;
        stateCounter = 0;
        owner = null;
        // The field starts at 1, but reset sets it to 0.
        conditions = 0;
        phase = 0;
        phaseAfterWait = 0;
        itemKey = 0;
        spritePalette = -1;
        action = -1;
        frame = 0;
        frameTicks = 0;
        sequenceTicks = 0;
        drawFlags = 0;
        queuedSequence = 0;
        loopCount = 0;
        sprite = null;
    }

    private static short generateActorId() {
        // Ids count up from 10000. A short wraps to negative after 32767.
        return ++actorIdCounter;
    }

    // Builds the spawn record for the given actor type and creates the actor from it.
    private static Actor createActor(int mapType, int x, int y) {
        switch (mapType) {
            case 2: {
                short[] data = {
                    2, generateActorId(), (short) x, (short) y, 0, 0, 160, 1, 0,
                    (short) globalTick
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 7: {
                short[] data = {
                    7, generateActorId(), (short) x, (short) y, 0, 0, 160, 3, 3, 10
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 8: {
                short[] data = {
                    8, generateActorId(), (short) x, (short) y, 0, 0, 160, 1, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 11: {
                short[] data = {
                    11, generateActorId(), (short) x, (short) y, 0, 1, 160
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 13: {
                short[] data = {
                    13, generateActorId(), (short) x, (short) y, 0, 0, 160, 3, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 19: {
                short[] data = {
                    19, generateActorId(), (short) x, (short) y, 0, 0, 160, 1, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 29: {
                short[] data = {
                    29, generateActorId(), (short) x, (short) y, 0, 6, 160, 3, 0, -1
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 32: {
                short[] data = {
                    32, generateActorId(), (short) x, (short) y, 0, 10, 160, 3, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 44: {
                short[] data = {
                    44, generateActorId(), (short) x, (short) y, 0, 0, 160, -1, 0, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 46: {
                short[] data = {
                    46, generateActorId(), (short) x, (short) y, 0, 5, 160, 9, 8, -4, -8, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 50: {
                short[] data = {
                    50, generateActorId(), (short) x, (short) y, 0, 78, 160, 100, 20, -50, -20
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 65: {
                short[] data = {
                    65, generateActorId(), (short) x, (short) y, 0, 2, 160, 18, 7, -9, -7, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 67: {
                short[] data = {
                    67, generateActorId(), (short) x, (short) y, 0, 9, 160, 11, 10, -5, -10, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 105: {
                short[] data = {
                    105, generateActorId(), (short) x, (short) y, 0, 3, 160, 11, 10, -5, -10, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 120: {
                short[] data = {
                    120, generateActorId(), (short) x, (short) y, 0, 5, 160, 20, 20, -10, -20, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 126: {
                short[] data = {
                    (short) mapType, generateActorId(), (short) x, (short) y, 0,
                    (short) (mapType == 126 ? 9 : 0), 176
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 129: {
                short[] data = {
                    129, generateActorId(), (short) x, (short) y, 0, 0, 160, 50, 5000, -1
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 153: {
                short[] data = {
                    (short) mapType, generateActorId(), (short) x, (short) y, 0, 0, 176
                };
                return GameCanvas.spawnActor(data, data.length);
            }

            case 156: {
                short[] data = {
                    156, generateActorId(), (short) x, (short) y, 0, 9, 160, 11, 10, -5, -10, 0
                };
                return GameCanvas.spawnActor(data, data.length);
            }
        }
        return null;
    }

    private int readLookup(int lookupSlot) {
        // rangeIndex holds each kind's start offset into the flat rangeTable. Slot lookupSlot is read at
        // that offset, without a bounds check per kind.
        return rangeTable[rangeIndex[kind] + lookupSlot];
    }

    public static int readLookupAt(int actorKind, int lookupSlot) {
        return rangeTable[rangeIndex[actorKind] + lookupSlot];
    }

    private void saveState(int x, int y, int seq) {
        if (animFrames == null) {
            animFrames = new int[7];
        }
        animFrames[1] = x;
        animFrames[2] = y;
        animFrames[3] = seq;
        // Slot 0 is set to -1 and slots 1 to 3 hold the arguments. Slots 4 to 6 save the category,
        // facing and speed in use when the call is made.
        animFrames[5] = facingLeft ? 1 : 0;
        animFrames[6] = speed;
        animFrames[4] = category;
        animFrames[0] = -1;
    }

    private void registerCells() {
        // Walks a linked chain of entries: each entry's layer field holds the id of the next one, and
        // the walk stops when findEntry returns a negative index. Each entry is stored in the
        // grid cell found from its offset to the top-left of bounds.
        int entry = findEntry(getParam(5));
        int cellW = readLookup(6);
        int cellH = readLookup(7);
        if (entry > -1) {
            do {
                if (entry < entryCount) {
                    // Cell size comes from lookup slots 6 and 7 of this kind. For example, with
                    // bounds[0] = 100, a cell width of 16 and an entry value of 148, the column is
                    // (148 - 100) / 16 = 3.
                    int col = (entryX(entry) - bounds[0]) / cellW;
                    int row = (entryY(entry) - bounds[1]) / cellH;
                    // Only indexes that are too large are rejected. A negative column or row still
                    // reaches the array access, and the grid stores the entry index cut down to a
                    // byte.
                    if (col < grid.length
                            && row < grid[col].length) {
                        grid[col][row] = (byte) entry;
                    }
                }
            } while ((entry = findEntry(entryLayer(entry))) > -1);
        }
    }

    final void updateSprite() {
        short spriteParam;
        // Kinds 2, 82, 83 and 84 take their sprite from a stored sprite index. For 83 and 84,
        // spriteParamSlot returns group 0. Kind 15 uses the level's sprite, and all other kinds use
        // lookup slots 2 and 3.
        if (kind != 83 && kind != 84 && kind != 2 && kind != 82) {
            int spriteId;
            if (kind == 15) {
                spriteId = GameCanvas.levelSpriteIds[GameCanvas.levelIndex];
            } else {
                spriteId = readLookup(2);
            }
            if (spriteId >= 0) {
                sprite = GameCanvas.loadSprite(spriteId, readLookup(3));
            }
        } else if ((spriteParam = getParam(spriteParamSlot(kind))) >= 0) {
            sprite = GameCanvas.sprites[spriteParam];
        }
        // A negative width or height means the size is not set yet, so the actor snaps to its cell
        // once a sprite exists.
        if ((getWidth() < 0 || getHeight() < 0) && sprite != null) {
            sizeToFrame();
        }
        updateVisibility();
        if (category == 4) {
            initGrid(true);
            registerCells();
            addId(actorId);
            restoreClearedCells();
        } else if (category == 2
                && (getParam(1) & 8) != 0) {
            setSequence(3);
        }
    }

    private static void countStat(int hitType, int hitFlags) {
        switch (hitType) {
            case 0:
                // Type 0 counts toward stat 7 except for sub-types 4 and 8.
                if (hitFlags != 4 && hitFlags != 8) {
                    GameCanvas.stats[7]++;
                }
                break;

            case 5:
                GameCanvas.stats[8]++;
                break;
        }
    }

    private void alignToGround() {
        int h = getHeight();
        // Probes from the vertical middle of the actor. The actor is moved only when the surface
        // is within 3 pixels above or below, so larger gaps are left to falling or other movement
        // code.
        int midY = posY - (h >> 1);
        int dy;
        if ((dy = groundY(posX, midY, -2122317816) - posY)
                != 0
                && Math.abs(dy) < 4) {
            // move takes 8.8 fixed-point units, so the pixel difference is shifted left by 8.
            move(0, dy << 8);
        }
    }

    public static int spriteParamSlot(int actorKind) {
        if (actorKind == 2) {
            return 2;
        }
        if (actorKind == 82) {
            return 7;
        }
        return 0;
    }

    private void fitBoundsToFrame() {
        sprite.getFrameBounds(scratch, action, frame, 0, 0,
                facingLeft ? 1 : 0, 0, 0);
        applyBounds(scratch);
    }

    private void applyBounds(int[] rect) {
        // The sprite's frame rectangle is in 8.8 fixed point relative to the actor's origin.
        // Shifting right by 8 turns it into pixels before adding the position. The results are cut
        // down to short.
        bounds[0] = (short) ((rect[0] >> 8) + posX);
        bounds[1] = (short) ((rect[1] >> 8) + posY);
        bounds[2] = (short) ((rect[2] >> 8) + posX);
        bounds[3] = (short) ((rect[3] >> 8) + posY);
    }

    private static void trackNearest(Actor actor, int mode) {
        // Keeps the smallest mode seen so far. nearestMode should be set high before scanning.
        if (mode < nearestMode) {
            nearestMode = mode;
            nearest = actor;
        }
    }

    private static void setNearest(Actor actor, int mode) {
        nearestMode = mode;
        nearest = actor;
    }

    static boolean isCarrying() {
        if (targetMode == 3) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean hasTarget() {
        if (target != null) {
            return true;
        } else {
            return false;
        }
    }

    static void clearTarget() {
        targetMode = 7;
        target = null;
    }

    private static void adoptNearest() {
        // The nearest candidate becomes the target, with its mode.
        targetMode = nearestMode;
        target = nearest;
    }

    private static void clearTargetIfCarried() {
        switch (targetMode) {
            case 3:
                clearTarget();
                break;
        }
    }

    final void paint() {
        // action is saved first and restored at the end, so any change made to it while drawing
        // does not last past this call.
        int savedAction = action;
        int x = posX;
        int y = posY;
        if (category == 28) {
            drawParticles();
        } else if (category == 29) {
            paintCompanion();
        } else if (visibility <= 0 && (flags & 0x80) != 0) {
            if (sprite == null) {
                return;
            }
            if (category == 51) {
                drawSegments();
                return;
            }
            if (category == 31) {
                drawRing();
                return;
            }
            if (category == 30) {
                drawSwingingChain();
                return;
            }
            if ((flags & 0x800) != 0) {
                // Flag 0x800 moves the actor by the scroll speed as part of painting, so drawing
                // changes the position as well.
                move(GameCanvas.scrollSpeed << 8, 0);
            }
            if ((flags & 0x40000) != 0) {
                x = GameCanvas.cameraY;
                GameCanvas.measureFrame(sprite, action, frame);
                y += GameCanvas.frameRect[3] >> 1;
            }
            int screenX = x;
            int screenY = y;
            // Flag 0x400 keeps the actor in screen coordinates. Without it, the world position is
            // shifted by the camera and the fixed screen offsets in offsetX and offsetY.
            if ((flags & 0x400) == 0) {
                screenX = offsetX(screenX, 0);
                screenY = offsetY(screenY, 0);
            }
            screenY += (flags & 0x100000) != 0 ? GameCanvas.shakeY : 0;
            int palette;
            // An explicit index of 0 or more overrides the palette. Otherwise the palette comes
            // from the low byte of lookup slot 4. That value is masked to 0 to 255, so the -1
            // check only stops a negative explicit index, and index falls back to the lookup
            // whenever it is negative.
            if ((palette = spritePalette) < 0) {
                palette = readLookup(4) & 0xff;
            }
            if (palette != -1) {
                sprite.setActivePalette(palette);
            }
            int savedPalette = sprite.getRemapSet();
            // The high byte of lookup slot 4 picks the palette index only while this actor is
            // drawn. The previous value is put back afterwards because the sprite may be shared.
            sprite.setRemapSet((readLookup(4) & 0xff00) >> 8);
            if (category == 4) {
                renderTiles(x - posX,
                        y - posY);
            } else {
                draw(screenX, screenY, drawFlags);
                if (GameCanvas.player == this
                        && lastMode == 33) {
                    // Spinning two-coloured ring around the player
                    int ringX = screenX - (chargeRing >> 8) + 0;
                    int ringY = screenY - (chargeRing >> 8) - 99;
                    // chargeRing is 8.8 fixed point. The box is the diameter in pixels minus one,
                    // for example 2 * 20 - 1 = 39 for a radius of 5120.
                    int ringSize = 2 * (chargeRing >> 8) - 1;
                    // The start angle turns 2000/256 (about 7.8) degrees per frame and wraps at
                    // 360.
                    int arcStart = (2000 * GameCanvas.frameCount >> 8) % 360;
                    // Each pass draws 27 degrees in red and then 45 degrees in a colour that
                    // alternates each frame. Five passes of 72 degrees cover the full 360-degree
                    // circle.
                    for (int segment = 0; segment < 5; segment++) {
                        GameCanvas.graphics.setColor(0xff0000);
                        GameCanvas.graphics.drawArc(ringX, ringY, ringSize, ringSize, arcStart, 27);
                        int next = arcStart + 27;
                        GameCanvas.graphics.setColor(
                                GameCanvas.frameCount % 2 == 0
                                        ? 0xffff00
                                        : 65280);
                        GameCanvas.graphics.drawArc(ringX, ringY, ringSize, ringSize, next, 45);
                        arcStart = next + 45;
                    }
                }
            }
            sprite.setRemapSet(savedPalette);
        }
        action = savedAction;
    }

    private void paintCompanion() {
        // The result is the remainder after dividing by posX, so posX acts as the tile spacing
        // here. A zero posX would throw. The second draw, one spacing to the left, fills the gap
        // the wrap leaves.
        int x = (GameCanvas.bgOffset - 88 - GameCanvas.cameraX) % posX;
        int y = posY - GameCanvas.cameraY;
        draw(x, y, 0);
        draw(x - posX, y, 0);
    }

    private static int offsetX(int x, int j) {
        // 88 and 91 are the screen anchor offsets, and offsetY adds 26 more. Both ignore their
        // second argument.
        return x - (GameCanvas.cameraX - 88)
                + 0;
    }

    private static int offsetY(int y, int j) {
        return y - (GameCanvas.cameraY - 91)
                + 26;
    }

    private boolean checkCollision(int col, int row) {
        Actor actor = GameCanvas.actorAt(
                GameCanvas.tileAt(col, row, 0));
        if (actor.canMoveInto(this, col, row)) {
            return true;
        }
        return false;
    }

    private static void applyHitEffect(Actor hitter, Actor victim) {
        if (hitter == GameCanvas.player) {
            if (lastMode == 5) {
                victim.setStat(0x100000);
            } else if (lastMode == 15) {
                victim.setStat(0x400000);
            } else {
                victim.reactToPlayer();
                if (victim.consumeStat(8)) {
                    if (lastMode == 7) {
                        victim.setStat(0x20000);
                    } else {
                        victim.setStat(0x200000);
                    }
                }
            }
        }
    }

    private int tryHit(Actor other, short[] box) {
        int result = 0;

        // Only targets with flag 0x80 can take part. A hit on the player by a category 8 actor is
        // rated the other way round as well.
        if ((other.flags & 0x80) != 0) {
            if (other == GameCanvas.player) {
                switch (category) {
                case 8:
                    tryLandOnCarrier(other, this);
                    break;
                default:
                    break;
                }
            }
            switch (other.category) {
                case 6:
                case 21:
                case 24:
                case 33:
                    if (this == GameCanvas.player) {
                        if (other.isBossKind()) {
                            applyHitEffect(this, other);
                        } else {
                            other.reactToPlayer();
                        }
                    }
                    result = missScore();
                    break;

                case 8:
                    result = tryLandOnCarrier(this, other);
                    break;

                case 18:
                    // Y grows downward, so this fires only when the target is above the player's
                    // vertical middle.
                    if (this == GameCanvas.player
                            && other.posY < GameCanvas.player.posY
                            - (GameCanvas.player.getHeight() >> 1)) {
                        other.finishAttack(true);
                    }
                    break;

                case 41:
                    result = checkSeesawLanding(other);
                    break;

                case 49:
                    // Because && binds tighter than ||, this reads as (player and mode not 27) or
                    // a different target or level above 5.
                    if (GameCanvas.player == this && lastMode != 27
                            || cannon != other || launchTicks > 5) {
                        touchedCannon = other;
                        cannonTouched = true;
                    }
                    break;

                default:
                    result = missScore();
                    break;
            }
        }
        // Any nonzero result records the target, not this actor, in contactActor.
        if (result != 0) {
            contactActor = other;
        }
        return result;
    }

    private static int tryLandOnCarrier(Actor mover, Actor carrier) {
        // The mover lands on the carrier only if it is not rising faster than the carrier and its
        // Y is at or above the carrier's top, posY minus the carrier's vertical speed in pixels.
        // The claim must also succeed. If any test fails, the carrier's claim is released.
        if ((mover.motion[3] >= 0 || mover.motion[3] >= carrier.motion[3])
                && mover.posY <= carrier.posY - (carrier.motion[3] >> 8)
                && carrier.tryClaimCarrier()) {
            return 1056;
        } else {
            carrier.releaseCarrier();
            return 0;
        }
    }

    private static int missScore() {
        return 1072;
    }

    private int checkSeesawLanding(Actor actor) {
        if (actor.stateCounter > 0) {
            return 0;
        }
        long cos = GameCanvas.cos(actor.angle);
        long sin = GameCanvas.sin(actor.angle);
        // A cross product sign test. Only motion that points to one side of the target's facing
        // direction, given by angle, can raise the alert.
        if (motion[3] * cos - motion[2] * sin > 0L) {
            int relX = motion[4] + motion[2] - (actor.posX << 8);
            int relY = motion[5] + motion[3] - (actor.posY << 8);
            // Rotates the offset (relX, relY) into the target's own frame. cos and sin are treated as
            // fixed point with 14 fraction bits, so shifting right by 14 leaves the result in 8.8
            // units, the same as relX and relY.
            int localX = (int) ((relX * cos + relY * sin) >> 14);
            int localY = (int) ((-relX * sin + relY * cos) >> 14);
            int halfW = actor.readLookup(6) / 2;
            int halfH = actor.readLookup(7) / 2;
            // The half-extents come from lookup slots 6 and 7 in whole pixels and are shifted into
            // 8.8 before comparing. For example, a width of 20 gives a half-width of 10, and localX
            // must be under 2560.
            if (Math.abs(localX) < halfW << 8
                    && Math.abs(localY) < halfH << 8) {
                seesawTouched = true;
                activeSeesaw = actor;
            }
        }
        // The score is always 0, so this path never sets contactActor. Its only effect is setting the
        // static alert fields.
        return 0;
    }

    private Actor nextContact(boolean restart, short[] box) {
        if (restart) {
            scanIndex = 0;
        }
        // collisionFlags bit 0x100 allows checking the player. Bit 0x200 allows scanning the actor
        // list. A category 41 actor is returned without any overlap test.
        if ((collisionFlags & 0x100) != 0
                && (GameCanvas.player.intersects(box))) {
            return GameCanvas.player;
        }
        if ((collisionFlags & 0x200) != 0) {
            // scanIndex is static and keeps its value between calls, so repeated calls with restart
            // false carry on the same scan. Only restart true starts it again.
            while (scanIndex < GameCanvas.actorCount) {
                Actor actor = GameCanvas.actors[scanIndex++];
                if (actor != null && actor != this) {
                    if (actor.category == 41) {
                        return actor;
                    }
                    if ((actor.collisionFlags & 4) != 0
                            && actor.intersects(box)) {
                        return actor;
                    }
                    if (actor.category == 8
                            && this == GameCanvas.player) {
                        // While the player scans, each category 8 actor it passes over has its
                        // carrier claim released.
                        actor.releaseCarrier();
                    }
                }
            }
        }
        return null;
    }

    private void copyBounds(short[] box) {
        box[0] = bounds[0];
        box[1] = bounds[1];
        box[2] = bounds[2];
        box[3] = bounds[3];
    }

    private void resetFrame() {
        seesawTouched = false;
        // Per-frame hit tracking is reset only for actors with collisionFlags bit 0x1000000, and the
        // current bounds are saved for later comparison.
        if ((collisionFlags & 0x1000000) != 0) {
            contactActor = null;
            rightPartner = null;
            movedX = 0;
            movedY = 0;
            copyBounds(box);
            if (!freeMove) {
                resolveMove();
            }
        }
    }

    // Moves the leading edges of "from" towards "to" through the tile map and clips them at solid tiles.
    private int collideTiles(short[] from, short[] to, int xSide, int ySide) {
        // Returns a bit set: 4 = blocked sideways, 8 = blocked vertically, 0x40000 / 0x80000 =
        // passed through a passable side or floor tile. On a blocked edge "to" is rewritten in
        // place to the tile boundary; kind 45 is never clipped and always gets 0 back.
        int result = 0;
        if (to[xSide] == from[xSide] && to[ySide] == from[ySide]) {
            return 0;
        }
        // With clamping on, a target outside limitRect is snapped to the limit edge on the same
        // side, which relies on xSide being 0 or 2 and ySide being 1 or 3.
        if (clampToLimits && category != 45) {
            if (to[xSide] < limitRect[0] || to[xSide] > limitRect[2]) {
                to[xSide] = limitRect[xSide];
                result = 4;
            }
            if (to[ySide] < limitRect[1] || to[ySide] > limitRect[3]) {
                to[ySide] = limitRect[ySide];
                result |= 8;
            }
        }
        // Leading edges on the right or bottom (side 2 or 3) are exclusive, so they are pulled in
        // by one pixel before the division by 16; left and top edges stay as they are.
        int xInset = xSide >> 1;
        int yInset = ySide >> 1;
        int frontX = from[xSide] - xInset;
        int frontY = from[ySide] - yInset;
        // The trailing edge on the other axis, also made inclusive, so the scan covers every row
        // or column the box spans.
        int backX = from[2 - xSide] - 1 + xInset;
        int backY = from[4 - ySide] - 1 + yInset;
        int targetX = to[xSide] - xInset;
        int targetY = to[ySide] - yInset;
        int frontCol = frontX / 16;
        int backCol = backX / 16;
        int targetCol = targetX / 16;
        int frontRow = frontY / 16;
        int backRow = backY / 16;
        int targetRow = targetY / 16;
        // Turns the side index into a tile step: xSide 0 gives -1 and 2 gives +1; ySide 1 gives -1
        // and 3 gives +1.
        int colStep = xSide - 1;
        int rowStep = ySide - 2;
        int blockedRow = -1;
        int checkSide;
        // If the move does not change row, the columns the leading edge already touches need no
        // check, so the scan starts one column ahead. Otherwise it starts at the back column so
        // floor tiles under the whole width are checked.
        int col = (checkSide = frontRow == targetRow ? 1 : 0) != 0 ? frontCol + colStep : backCol;
        int endCol = targetCol + colStep;
        int endRow = targetRow + rowStep;
        for (; col != endCol; col += colStep) {
            if (checkSide == 0) {
                checkSide = col == frontCol + colStep ? 1 : 0;
            }
            // Floor checks cover every row the box enters; side checks start only once the leading
            // column is reached.
            int checkFloor = checkSide == 0 ? 1 : 0;
            int nextRow = checkSide != 0 ? backRow : frontRow + rowStep;
            while (true) {
                int row = nextRow;
                if (nextRow == endRow) {
                    break;
                }
                if (checkFloor == 0) {
                    checkFloor = row == frontRow + rowStep ? 1 : 0;
                }
                int cell = tileFlags(col, row);
                // While moving up (motion[3] < 0), tiles flagged 0x40000000 lose their floor bit,
                // so the actor passes up through them.
                if (motion[3] < 0 && (cell & 0x40000000) != 0) {
                    cell &= ~8;
                }
                int cellFlags = cell & ~0x100000;
                if (checkFloor != 0 && (cellFlags & 8) != 0) {
                    // Floor tiles flagged 0x80000 may only be passed by actors with collisionFlags
                    // 0x8000, and only at the first row beyond the front edge.
                    if ((cellFlags & 0x80000) != 0 && (collisionFlags & 0x8000) != 0) {
                        if (row == frontRow + rowStep) {
                            if (checkCollision(col, row)) {
                                result |= 0x80000;
                                if (motion[3] < 0) {
                                    result |= 8;
                                } else if (blockedRow != row && motion[3] > 0 && category != 45) {
                                    row += rowStep;
                                }
                            } else {
                                result |= 8;
                            }
                        }
                    } else {
                        blockedRow = row;
                        result |= 8;
                    }
                    if (category != 45) {
                        // Snaps the vertical edge to the tile boundary. edgeOffset adds one tile
                        // for the top side, so moving up stops under the blocking row. For
                        // example, row 5 moving up gives (5 + 1) * 16 = 96.
                        to[ySide] = (short) ((row + edgeOffset[ySide]) * 16);
                        // Shortens the row range for the remaining columns so later columns cannot
                        // clip past this row.
                        endRow = row + rowStep;
                        break;
                    }
                } else if (checkSide != 0 && (cellFlags & 4) != 0) {
                    if ((cellFlags & 0x40000) != 0 && (collisionFlags & 0x8000) != 0) {
                        if (checkCollision(col, row)) {
                            result |= 0x40000;
                            // Skips to the next row without touching "to", so the actor moves on
                            // through the passable side tile.
                            nextRow = row + rowStep;
                            continue;
                        }
                        result |= 4;
                    } else {
                        result |= 4;
                    }
                    // Kind 2 with var 12 equal to 4 is flagged as blocked but keeps its horizontal
                    // target.
                    if (category != 45 && (category != 2 || getVar(12) != 4)) {
                        // Same snapping as for rows. For example, col 3 moving left gives (3 + 1)
                        // * 16 = 64.
                        to[xSide] = (short) ((col + edgeOffset[xSide]) * 16);
                        return result;
                    }
                }
                nextRow = row + rowStep;
            }
        }
        if (category != 45) {
            return result;
        }
        return 0;
    }

    // Clips the move from "from" to "to" against other solid actors.
    private int collideActors(short[] from, short[] to, int xSide, int ySide) {
        // Returns 0x28 when landing on another actor (standingOnId is set), 0x14 when blocked
        // sideways, and 0x200 for a non-solid contact. "to" is clipped in place.
        int result = 0;
        int dx = to[xSide] - from[xSide];
        int dy = to[ySide] - from[ySide];
        standingOnId = -1;
        // Flag 0x100000 forces the scan even when there is no movement, so contacts are still
        // reported while standing still.
        if (dx == 0 && dy == 0 && (collisionFlags & 0x100000) == 0) {
            return 0;
        }
        Actor other = nextContact(true, to);
        while (other != null) {
            int contact;
            if (((contact = tryHit(other, to)) & 0x400) != 0) {
                int gapY;
                if ((contact & 0x20) != 0 && dy != 0
                        && ((gapY = other.box[4 - ySide] - from[ySide]) < dy && gapY >= 0 || gapY > dy && gapY <= 0 || (contact & 0x20000) != 0)) {
                    dy = gapY;
                    to[ySide] = (short) (from[ySide] + dy);
                    result |= 0x28;
                    standingOnId = other.actorId;
                }
                int gapX;
                // The side clip is skipped for an actor this one just landed on, so standing on it
                // does not also block horizontal movement.
                if (standingOnId != other.actorId && (contact & 0x10) != 0 && dx != 0
                        && ((gapX = other.box[2 - xSide] - from[xSide]) < dx && gapX >= 0 || gapX > dx && gapX <= 0)) {
                    dx = gapX;
                    to[xSide] = (short) (from[xSide] + dx);
                    result |= 0x14;
                }
            } else if ((contact & 0x200) != 0) {
                result |= 0x200;
            }
            // Stops after the player; nextContact is not called again once the player has been
            // handled.
            if (other != GameCanvas.player) {
                other = nextContact(false, to);
                continue;
            }
            other = null;
        }
        return result;
    }

    /**
     * Works out the pixel delta for this frame from motion[2..3], which are in 1/256 pixel units,
     * clipped by tiles and, if enabled, actors. The result goes to movedX/movedY and blockFlags.
     */
    private void resolveMove() {
        blockFlags = 0;
        // A box with no size cannot collide. It is rebuilt for subtype 0 or 113; otherwise the
        // move is skipped.
        if (box[0] == box[2] || box[1] == box[3]) {
            if (kind != 0 && kind != 113) {
                return;
            }
            setSizeForKind(0);
        }
        int vx = motion[2];
        int vy = motion[3];
        // Collision flag 1 pins the fall speed to 3072, which is 12 pixels per frame, unless time
        // is stopped.
        if (motion[3] >= 0 && (collisionFlags & 1) != 0 && !GameCanvas.paused) {
            blockFlags |= 1;
            vy = 3072;
            motion[3] = 3072;
        }
        int xSide = vx >= 0 ? 2 : 0;
        int ySide = vy >= 0 ? 3 : 1;
        // Whole pixels only; the fraction below 256 is dropped for this collision step.
        int moveX = Math.abs(vx) >> 8;
        int moveY = Math.abs(vy) >> 8;
        if (xSide == 0) {
            moveX = -moveX;
        }
        if (ySide == 1) {
            moveY = -moveY;
        }
        System.arraycopy(box, 0, targetBox, 0, 4);
        targetBox[xSide] += moveX;
        targetBox[ySide] += moveY;
        int tileHits = collideTiles(box, targetBox, xSide, ySide);
        blockFlags |= tileHits;
        newBox[0] = targetBox[0];
        newBox[1] = targetBox[1];
        newBox[2] = targetBox[2];
        newBox[3] = targetBox[3];
        if ((collisionFlags & 0x300) != 0) {
            int actorHits = collideActors(box, targetBox, xSide, ySide);
            blockFlags |= actorHits;
        }
        oldBox[0] = box[0];
        oldBox[1] = box[1];
        oldBox[2] = box[2];
        oldBox[3] = box[3];
        newBox[0] = targetBox[0];
        newBox[1] = targetBox[1];
        newBox[2] = targetBox[2];
        newBox[3] = targetBox[3];
        int dx = newBox[xSide] - oldBox[xSide];
        int dy = newBox[ySide] - oldBox[ySide];
        // Bit 1 survives only if the full fall was made. With collision flag 8 such a fall is
        // cancelled and reported as bit 2 instead.
        if ((blockFlags & 1) != 0) {
            if (dy == vy >> 8) {
                if ((collisionFlags & 8) != 0) {
                    dx = 0;
                    dy = 0;
                    blockFlags &= ~1;
                    blockFlags |= 2;
                }
            } else {
                blockFlags &= ~1;
            }
        }
        if (motion[3] >= 0) {
            // The shift pair keeps the low 24 bits and sign-extends them.
            int footX = (posX << 8 >> 8) + dx;
            int footY = (posY << 8 >> 8) + dy;
            int slope;
            // With flag 1 the actor is pulled onto the slope whether it is above or below it;
            // otherwise it is only pushed up out of it.
            if ((slope = slopeY(footX, footY)) >= 0 && ((collisionFlags & 1) != 0 || (collisionFlags & 1) == 0 && slope < footY)) {
                dy += slope - footY;
                blockFlags |= 8;
            }
        }
        if (collisionFlags != 0) {
            movedX = dx << 8;
            movedY = dy << 8;
        }
        // 0x100000 marks landing while moving down.
        if ((blockFlags & 8) != 0 && vy > 0) {
            blockFlags |= 0x100000;
        }
    }

    // Scans downwards from the given point to the first tile with any of the mask bits set.
    private int groundY(int px, int py, int mask) {
        // Returns the top y of the first matching row, or GameCanvas.rows * 16 if there is none. With
        // mask 8 a slope height takes precedence.
        int col = px / 16;
        int row = py / 16;
        for (; row < GameCanvas.rows && (tileFlags(col, row) & mask) == 0; row++) {}
        int result = row * 16;
        int slope;
        if (mask == 8 && (slope = slopeY(col * 16, row * 16)) != -1) {
            result = slope;
        }
        return result;
    }

    private boolean intersects(short[] rect) {
        copyBounds(box);
        if (box[0] < rect[2] && box[1] < rect[3] && box[2] > rect[0] && box[3] > rect[1]) {
            return true;
        }
        return false;
    }

    private int tileActorFlags(int col, int row) {
        Actor occupant;
        // Actor tiles map to fixed flag sets; kind 4 also enables passable-tile handling through
        // collisionFlags 0x8000.
        contactActor = occupant = GameCanvas.actorAt(GameCanvas.tileAt(col, row, 0));
        switch (occupant.category) {
            case 4:
                collisionFlags |= 0x8000;
                if (occupant.kind == 151) {
                    return 19660812;
                }
                return 2883596;
            default:
                return 12;
        }
    }

    // Translates the tile at the given cell into collision flags.
    private int tileFlags(int col, int row) {
        int layer = 1;
        // While carrying or in water, the player collides against layer 3 instead of layer 1.
        if (this == GameCanvas.player && isCarrying()) {
            layer = 3;
        }
        if (this == GameCanvas.player && isInWater()) {
            layer = 3;
        }
        int tile = GameCanvas.tileAt(col, row, layer);
        int tileBit = 1 << tile;
        int result = 0;
        // The tileBit > 0 test leaves out tile 31, whose shift gives a negative value, and tiles
        // of 32 or more, which wrap around the shift count.
        if (GameCanvas.hasActorTile(col, row) && tileBit > 0) {
            return tileActorFlags(col, row);
        }
        if ((tileBit & 0) != 0) {
            result = 0xc0000;
        }
        if ((tileBit & 0x380c0) != 0) {
            result |= 4;
        }
        // Tile 15 is a floor only for the player.
        if ((tileBit & 0x38140) != 0 && (this == GameCanvas.player || tile != 15)) {
            result |= 8;
        }
        if ((tileBit & 0x40400000) != 0) {
            result |= 0x40000008;
        }
        if ((tileBit & 0x20000000) != 0) {
            result |= 0x400000;
        }
        if ((tileBit & 0x3e00) != 0) {
            result |= 0x800000;
        }
        if ((tileBit & 0x100000) != 0) {
            result |= 0x80000000;
        }
        if ((tileBit & 0x800000) != 0) {
            result |= 0x41000008;
        }
        if ((tileBit & 0x200000) != 0) {
            result |= 0x4000000;
        }
        return result;
    }

    // Returns the ground height on a slope or step at the given point, or -1 if there is none.
    private static int slopeY(int px, int py) {
        // row uses py - 1 so a point exactly on a tile boundary reads the tile above it.
        int col = px / 16;
        int row = (py - 1) / 16;
        int tile = GameCanvas.tileAt(col, row, 1);
        int tileBit;
        if (((tileBit = 1 << tile) & 0x1e0c01bf) == 0) {
            int offsetY;
            // Away from a tile boundary (offset 2..14) a non-slope tile means there is no slope.
            // Within 1 pixel of the boundary the tile below is tried as well.
            if ((offsetY = py % 16) > 1 && offsetY < 15) {
                return -1;
            }
            row = (py + 1) / 16;
            tile = GameCanvas.tileAt(col, row, 1);
            if (((tileBit = 1 << tile) & 0x1e0c01bf) == 0) {
                return -1;
            }
        } else if ((tileBit & 0x100) != 0) {
            row--;
            tile = GameCanvas.tileAt(col, row, 1);
            if (((tileBit = 1 << tile) & 0x1e0c01bf) == 0) {
                row++;
                tile = GameCanvas.tileAt(col, row, 1);
                tileBit = 1 << tile;
            }
        }
        int result;
        if ((tileBit & 0x1e0c00bf) != 0) {
            int offsetX = px % 16;
            if (GameCanvas.mirrored) {
                offsetX = 16 - offsetX;
                // Bits 0x40 and 0x80 record the slope direction in blockFlags as a side effect.
                blockFlags |= 0x40;
            } else {
                blockFlags |= 0x80;
            }
            if ((tileBit & 0x1e00000f) != 0) {
                // Shallow slope: rises 4 pixels per tile index step. For example, tile 1 at
                // offsetX 8 gives row * 16 + (16 + 8) / 4 = row * 16 + 6.
                result = row * 16 + ((tile - ((tileBit & 0xf) != 0 ? 0 : 25)) * 16 + offsetX) / 4;
            } else if ((tileBit & 0xc0030) != 0) {
                // Steeper slope at half rate, marked with 0x100.
                result = row * 16 + ((tile - ((tileBit & 0x30) != 0 ? 4 : 18)) * 16 + offsetX) / 2;
                blockFlags |= 0x100;
            } else {
                result = row * 16 + 8;
            }
        } else {
            result = row * 16;
        }
        return result;
    }

    // part: 0 = above the top, 1 = middle, otherwise the bottom of the bounds
    private int rowAt(int part) {
        int py;
        if (part == 0) {
            py = this.bounds[1] - 8;
        } else if (part == 1) {
            py = this.bounds[1] + (this.bounds[3] - this.bounds[1] >> 1);
        } else {
            py = this.bounds[3];
        }
        return py / 16;
    }

    // side: 1 = front edge, -1 = back edge, otherwise the x position
    private int columnAt(int side) {
        int x = this.posX;
        if (side == 1) {
            x = facingLeft ? this.bounds[0] : this.bounds[2];
        } else if (side == -1) {
            x = facingLeft ? this.bounds[2] : this.bounds[0];
        }
        return x / 16;
    }

    private int tileAtSide(int side, int part) {
        return GameCanvas.tileAt(columnAt(side), rowAt(part), 1);
    }

    private int footTileAt(int side) {
        return tileAtSide(side, 2);
    }

    private int footFlagsAt(int side) {
        return tileFlags(columnAt(side), rowAt(2));
    }

    final void refresh() {
        // The bounds are already those the loader and updateSprite set (kind size, snapped size,
        // trigger or grid box); they are copied into the collision box.
        copyBounds(box);
        if (facingLeft) {
            drawFlags |= 1;
            return;
        }
        drawFlags &= ~1;
    }

    final void update() {
        // The restore countdown and the phase-8 wait run every frame. An actor without flag 0x20,
        // taken away until it is restored, does nothing else.
        updateSnapshot();
        updateTimer();
        if ((flags & 0x20) == 0) {
            return;
        }
        if (!GameCanvas.paused) {
            advanceFrame();
        }
        if (hasTransform()) {
            blockFlags = 0;
            resetFrame();
            applyAcceleration();
            int useMoved;
            // Actors with flag 0x1000000 and without 0x40 move by the collision-resolved delta
            // instead of their raw velocity. The delta is cleared after use so it applies only
            // once.
            int vx = (useMoved = (collisionFlags & 0x1000000) != 0 && (collisionFlags & 0x40) == 0 ? 1 : 0) != 0 ? movedX : motion[2];
            int vy = useMoved != 0 ? movedY : motion[3];
            movedY = 0;
            movedX = 0;
            int x = this.posX;
            int y = this.posY;
            move(vx, vy);
            // Move flags 16 and 32 replace the velocity with the displacement actually made, so a
            // carried actor follows the clipped motion.
            if (isStatSet(16)) {
                vx = this.posX - x << 8;
            }
            if (isStatSet(32)) {
                vy = this.posY - y << 8;
            }
            // the carried actor follows this one's movement
            if (owner != null) {
                if (owner == GameCanvas.player && !GameCanvas.isLocked()) {
                    owner.moveClamped(vx, vy);
                    // Corrects any drift between the sub-pixel remainders of carrier and carried,
                    // so they do not slowly separate.
                    int driftX = motion[4] - (this.posX << 8) - (owner.motion[4] - (owner.posX << 8));
                    int expectedOwnerY = motion[5] - fixedY();
                    int driftY = owner.motion[5] - expectedOwnerY;
                    if (driftX != 0 || driftY != 0) {
                        owner.moveClamped(driftX, driftY);
                    }
                } else {
                    owner.move(vx, vy);
                    int driftX = motion[4] - (this.posX << 8) - (owner.motion[4] - (owner.posX << 8));
                    int driftY = motion[5] - (this.posY << 8) - (owner.motion[5] - (owner.posY << 8));
                    if (driftX != 0 || driftY != 0) {
                        owner.move(driftX, driftY);
                    }
                }
            }
        }
        switch (category) {
            case 0:
                updatePlayer();
                break;
            case 2:
                updateItem();
                break;
            case 3:
                checkRemove();
                break;
            case 4:
                updateGrid();
                break;
            case 6:
                updateBehavior();
                break;
            case 8:
                updatePathPlatform();
                break;
            case 9:
                updateSpawnTrap();
                break;
            case 10:
                checkTrigger();
                break;
            case 11:
                hideWhenDone();
                break;
            case 12:
                updateTrapProjectile();
                break;
            case 14:
            case 15:
            case 16:
            case 18:
            case 26:
            case 34:
            case 35:
            case 36:
            case 50:
            case 53:
            case 59:
                updateThrown();
                break;
            case 17:
                updateMovement();
                break;
            case 25:
                updateEffectItem();
                break;
            case 27:
                updateHold();
                break;
            case 28:
                updateParticles();
                break;
            case 30:
                updateSwingingChain();
                break;
            case 31:
                buildRing();
                break;
            case 32:
                updateBoss();
                break;
            case 37:
                updateCheckpoint();
                break;
            case 38:
                updateProximityTrap();
                break;
            case 39:
                updateChest();
                break;
            case 40:
                updatePathMover();
                break;
            case 41:
                updateSeesaw();
                break;
            case 44:
                updateChaser();
                break;
            case 45:
                updateGhost();
                break;
            case 46:
                updateCurveSpawner();
                break;
            case 47:
                updateCurveShot();
                break;
            case 48:
                updateSpring();
                break;
            case 49:
                updateCannon();
                break;
            case 51:
                updateChain();
                break;
            case 52:
                updateNone();
                break;
            case 54:
                updateWindZone();
                break;
            case 56:
                updateCrusher();
                break;
            case 57:
                updateOnOffHazard();
                break;
            case 58:
                animateCycle();
                break;
            default:
                break;
        }
        if (facingLeft) {
            drawFlags |= 1;
        } else {
            drawFlags &= ~1;
        }
        // The carried actor copies this one's facing unless it is falling, except for kind 8 or
        // when flag 0x4000000 is set.
        if (owner != null && (category == 8 || (blockFlags & 1) == 0) && (flags & 0x4000000) == 0) {
            owner.setFacing(facingLeft);
        }
    }

    private void setFacing(boolean left) {
        setFacingLeft(left);
        if (left) {
            drawFlags |= 1;
            return;
        }
        drawFlags &= ~1;
    }

    private boolean tickTimer() {
        trackTarget();
        clearSpeed();
        timer--;
        // When the timer runs out, the state resets and vars[9] is re-rolled to 3..5, given
        // GameCanvas.random(3) returns 0..2.
        if (timer == 0) {
            params[12] = 0;
            params[11] = GameCanvas.monsterDelay[difficultyIndex()][0];
            enterAttack();
            params[9] = 3 + GameCanvas.random(3);
            return true;
        }
        if (overlaps(targetBounds, GameCanvas.player.bounds)) {
            facePlayer();
            if (inState(8)) {
                hitPlayer(0);
                return true;
            }
            if (!hasLanded()) {
                hitPlayer(0);
                return true;
            }
            if (lastMode != 7) {
                hitPlayer(0);
                return true;
            }
            // Exits when the player overlaps this actor's bounds horizontally.
            if (GameCanvas.player.bounds[2] >= bounds[0] && GameCanvas.player.bounds[0] <= bounds[2]) {
                hitPlayer(0);
                return true;
            }
        }
        return false;
    }

	private void updateBoss() {
		setBoundsRect(getParam(3), getParam(4), getParam(1), getParam(2));
		if (phase == 30 || GameCanvas.paused)
			return;
		switch (phase) {
		case 0:
			GameCanvas.boss = this;
			flags |= 0x20000;
			collisionFlags = 0x1000006;
			returnToIdle();
			timer = extendedAttackTime(42);
			return;
		case 1:
			if (isLastFrame())
				finish();
			break;
		case 2:
			if (tickTimer())
				return;
			break;
		case 3: {
			// both axes are advanced every frame, so neither call may be skipped
			boolean reachedX = clampX(params[0], false);
			boolean reachedY = clampY(params[1], false);
			if (reachedX && reachedY) {
				clearSpeed();
				if (phaseAfterWait == 2) {
					returnToIdle();
					return;
				}
			}
			break;
		}
		case 4:
			if (overlaps(targetBounds, GameCanvas.player.bounds)) {
				hitPlayer(0);
			}
			timer--;
			if (timer < 0) {
				if (params[9] > 0) {
					enterAttack();
					return;
				}
				params[12]++;
				// Running past the last round of monsterDelay ends the attack cycle and starts the
				// leap sequence through state 12.
				if (params[12] >= GameCanvas.monsterDelay[difficultyIndex()].length) {
					setSequence(5);
					phase = 12;
					return;
				}
				params[11] = GameCanvas.monsterDelay[difficultyIndex()][params[12]];
				params[9] = 3 + GameCanvas.random(3);
				return;
			}
			break;
		case 9:
			if (overlaps(this.bounds, GameCanvas.player.bounds)) {
				hitPlayer(1);
				retreatToEdge();
				return;
			}
			if (hasLanded()) {
				clearSpeed();
				setSequence(8);
				resetHitState();
				timer = 60;
				phase = 21;
				return;
			}
			break;
		case 12: {
			if (action == 5) {
				if (isLastFrame()) {
					startLeap();
					return;
				}
				break;
			}
			// Speed eases from 100 at the leap's start height down to 10 at the target height, so
			// the rise slows near the top; it is restored to 100 once both axes arrive.
			speed = GameCanvas.interpolate(100, 10, posY, leapStartY, params[1] >> 8);
			boolean reachedX = clampX(params[0], false);
			boolean reachedY = clampY(params[1], false);
			if (reachedX && reachedY) {
				speed = 100;
				clearSpeed();
				phase = 23;
				timer = 6;
				return;
			}
			break;
		}
		case 20:
			if (overlaps(targetBounds, GameCanvas.player.bounds)) {
				hitPlayer(0);
			}
			if (isHitFrame()) {
				GameCanvas.playSound(27);
				params[9]--;
				int dir = facingLeft ? 1 : -1;
				if (params[11] == 1) {
					Actor shot;
					if (action == 1) {
						shot = createActor(105, posX + dir * 33, posY - 35);
					} else {
						shot = createActor(105, posX + dir * 33, posY - 15);
					}
					shot.children[0] = this;
					shot.flags |= 0x20000;
					shot.setBoundsX(-25600, 25600);
					shot.motion[2] = dir * (2924 - extendedAttackTime(1462));
					shot.facingLeft = facingLeft;
				} else {
					// The 88-pixel offsets put the spawn band across the view around cameraX,
					// inset by 11 on each side; with the camera at 0 that band runs from -77 to
					// 77.
					int startX = GameCanvas.cameraX - 88 + 11;
					int endX = GameCanvas.cameraX + 88 - 11;
					boolean isCritical = GameCanvas.random(100) < GameCanvas.criticalChance[GameCanvas.level - 1];
					int criticalDrop = GameCanvas.random(3);
					// The gap is half the band width (77 with the camera at 0), so two steps of at
					// least 70 each still fit inside the band.
					int gap = (endX - startX) / 2;
					int[] dropOffsets = new int[3];
					dropOffsets[0] = 0;
					// three drops, each at least 70 pixels right of the previous one
					for (int i = 1; i < 3; i++) {
						dropOffsets[i] = dropOffsets[i - 1] + 70 + GameCanvas.random(gap - 70);
					}
					// The three drops span dropOffsets[2], so the base is picked from what remains of the
					// band to keep the last drop inside it.
					int baseX = startX + GameCanvas.random(endX - startX - dropOffsets[2]);
					for (int i = 0; i < 3; i++) {
						Actor a = createActor(105, dropOffsets[i] + baseX, posY - 127 - GameCanvas.random(31));
						a.flags |= 0x20000;
						a.setBoundsY(-25600, 25600);
						a.motion[3] = 1570;
						a.setSequence(10);
						// At most one of the three drops is marked critical, and only when the
						// level's criticalChance roll succeeds.
						a.params[6] = isCritical && i == criticalDrop ? 1 : 0;
						spawnEffect(dropOffsets[i] + baseX, 0, 24, false);
					}
					// Scattered drops use up every remaining attack in this round at once, unlike
					// the single shot, which counts down one attack per hit frame.
					params[9] = 0;
				}
			}
			if (isLastFrame()) {
				phase = 4;
				setSequence(0);
				timer = extendedAttackTime(12);
				if (params[9] == 0) {
					timer += 24;
					// The idle sprite is shown only while there is still another round in
					// monsterDelay; on the last round the current sprite is kept.
					if (params[12] + 1 < GameCanvas.monsterDelay[difficultyIndex()].length) {
						setSequence(14);
						return;
					}
				}
			}
			break;
		case 21:
			if (action == 8 && isLastFrame())
				setSequence(9);
			// Reactions through checkHit continue only while this cycle's hit count is at most 3;
			// beyond that, a stunned boss ends its stun at once.
			if (hitsTaken <= 3) {
				if (checkHit(9, 11, 12, 12)) {
					return;
				}
			} else if (action == 9)
				timer = 0;
			if (timer > 0)
				trackTarget();
			timer--;
			if (timer <= 0 && action == 9) {
				retreatToEdge();
				return;
			}
			break;
		case 23:
			timer--;
			if (timer == 0) {
				collisionFlags |= 4;
				moveTo(GameCanvas.player.posX << 8, posY << 8);
				motion[2] = 0;
				motion[3] = 704;
				motion[0] = 0;
				motion[1] = 234;
				setBoundsX(-10000, 10000);
				setBoundsY(-10000, 10000);
				spawnEffect(posX, 0, 24, false);
				setSequence(7);
				phase = 9;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void returnToIdle() {
		collisionFlags |= 4;
		consumeStat(65536);
		clearSpeed();
		hitsTaken = 0;
		enterIdle();
	}

	private void enterIdle() {
		phase = 2;
		setSequence(14);
	}

	private void startLeap() {
		collisionFlags &= ~4;
		// The target is 88 pixels to the side the boss faces and 191 pixels up; the shift by 8
		// puts it in the same fixed-point unit as velocity[4] and velocity[5], and the divide by
		// 14 spreads the move over that many steps.
		params[0] = posX + (facingLeft ? 88 : -88) << 8;
		params[1] = posY - 191 << 8;
		setBoundsX(-10000, 10000);
		setBoundsY(-10000, 10000);
		motion[2] = (params[0] - motion[4]) / 14;
		motion[3] = (params[1] - motion[5]) / 14;
		leapStartY = posY;
		// The leap gives one extra attack while params[2] is at most half of bossMaxHealth().
		params[9] = 1 + (params[2] > bossMaxHealth() >> 1 ? 0 : 1);
		setSequence(6);
		phase = 12;
		GameCanvas.playSound(31);
	}

	private void retreatToEdge() {
		// The fall goes to the view edge away from the player, inset by 17, and lands on the
		// ground found under the current position.
		int targetX = GameCanvas.player.posX < posX ? GameCanvas.cameraX + 88 - 17 : GameCanvas.cameraX - 88 + 17;
		int groundY = groundY(posX, posY, 8);
		params[0] = targetX << 8;
		params[1] = groundY << 8;
		// There is one step per 13 pixels of horizontal distance, floored at 1 so that the divide
		// below never uses zero.
		int steps = Math.abs(targetX - posX) / 13;
		if (steps == 0) {
			steps = 1;
		}
		setBoundsX(-10000, 10000);
		setBoundsY(-10000, 10000);
		motion[2] = (params[0] - motion[4]) / steps;
		motion[3] = (params[1] - motion[5]) / steps;
		// Facing is left unchanged when the boss is already at the target column.
		facingLeft = posX != targetX ? posX < targetX : facingLeft;
		timer = extendedAttackTime(12);
		setSequence(6);
		phase = 3;
		phaseAfterWait = 2;
	}

	private void enterAttack() {
		phase = 20;
		if (params[11] == 1) {
			setSequence(1 + GameCanvas.random(2));
			return;
		}
		setSequence(17);
	}

	private int difficultyIndex() {
		// Each 4 values of params[2] move up one difficulty tier (1 to 4 gives 0, 5 to 8
		// gives 1), clamped to the rows of attackTimePercent.
		return GameCanvas.clamp((params[2] - 1) / 4, 0, GameCanvas.attackTimePercent.length - 1);
	}

	private int extendedAttackTime(int time) {
		// This scales a frame count by the tier's percentage; with 150 percent, 12 becomes 18, and
		// the integer division rounds down.
		return GameCanvas.attackTimePercent[difficultyIndex()] * time / 100;
	}

	/**
	 * This gives the side the player is pushed toward, away from the boss, unless the player is
	 * within 50 pixels of that area edge, in which case the push is reversed.
	 */
	private int sideToward() {
		int side = posX < GameCanvas.player.posX ? 1 : -1;
		int room;
		if (side == -1) {
			room = GameCanvas.player.posX - GameCanvas.roomBounds[0];
		} else {
			room = GameCanvas.roomBounds[2] - GameCanvas.player.posX;
		}
		// too close to the area edge: push the other way
		if (room < 50) {
			side = side == -1 ? 1 : -1;
		}
		return side;
	}

	private void trackTarget() {
		if (GameCanvas.player.targetBounds != null && overlaps(bounds, GameCanvas.player.targetBounds)) {
			trackNearest(this, 1);
		}
	}

	private void facePlayer() {
		if (phase != 38)
			facingLeft = posX < GameCanvas.player.posX;
	}

	/**
	 * Zero means a push with no damage. Any other value is dealt as damage and also causes a
	 * knockback, except while the hero is in mode 10 (lastMode).
	 */
	private void hitPlayer(int damage) {
		if (canStartAction()) {
			return;
		}
		if (damage == 0) {
			GameCanvas.player.startBounce(sideToward(), 16, 938, 3072, 0, 512);
			return;
		}
		applyDamage(damage, 32);
		GameCanvas.playSound(28);
		if (lastMode != 10) {
			GameCanvas.player.startBounce(sideToward(), 9, 2048, 4096, 128, 512);
		}
	}

	/**
	 * Screen-relative effects get the view-offset x and flag 0x400; world effects get the
	 * camera-adjusted y. A null return means no sprite slot was free.
	 */
	private static Actor spawnEffect(int x, int yOffset, int duration, boolean screenRelative) {
		SpriteFont sprite;
		if ((sprite = GameCanvas.loadSprite(14, 2)) == null) {
			return null;
		}
		GameCanvas.measureFrame(sprite, 0, 0);
		int y = GameCanvas.frameRect[3] + 5 + yOffset;
		int effectX;
		if (screenRelative) {
			effectX = x - (GameCanvas.cameraX - 88);
			y += 26;
		} else {
			effectX = x;
			y += GameCanvas.cameraY - 91;
		}
		Actor effect = createFull(sprite, 0, effectX, y, 12, 0, 0);
		if (screenRelative) {
			effect.flags |= 0x400;
		}
		effect.timer = duration;
		return effect;
	}

	private void resetHitState() {
		hitsTaken = 0;
		consumeStat(131072);
		consumeStat(2097152);
		consumeStat(1048576);
		consumeStat(2048);
	}

	/**
	 * Only the first matching flag is consumed each call, so any other pending hit flags stay set
	 * until the next call. Flag 2048 counts even outside the hit animation, while the others count
	 * only during hitAnim.
	 */
	private boolean checkHit(int hitAnim, int deathAnim, int lightHitAnim, int heavyHitAnim) {
		boolean inHitAnim = action == hitAnim;
		int hits = 0;
		// Flag 2048 is consumed before the rest and scores hitStrength(), which is 2 in power mode
		// and otherwise 1.
		if (consumeStat(2048)) {
			hits = hitStrength();
		} else if (consumeStat(131072) && inHitAnim) {
			GameCanvas.player.stagger(sideToward());
			hits = 1;
		} else if (consumeStat(2097152) && inHitAnim) {
			GameCanvas.player.stagger(sideToward());
			hits = 1;
		} else if (consumeStat(1048576) && inHitAnim) {
			hits = 1;
			GameCanvas.player.startBounce(GameCanvas.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		} else if (consumeStat(4194304) && inHitAnim) {
			hits = 1;
			GameCanvas.player.startBounce(GameCanvas.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		}
		if (hits > 0) {
			facingLeft = posX < GameCanvas.player.posX;
			hitsTaken += hits;
			if (loseHealth(hits)) {
				setSequence(deathAnim);
				phase = 1;
				GameCanvas.playSound(1);
				return true;
			}
			int reactionAnim = lightHitAnim;
			// More than one hit in a single call picks the heavy reaction.
			if (hits > 1) {
				reactionAnim = heavyHitAnim;
			}
			setSequenceThen(reactionAnim, hitAnim, false);
		}
		return false;
	}

	private void finish() {
		setRaisedFlag(32);
		GameCanvas.onBossDefeated();
		clearSpeed();
		phase = 30;
	}

	private static int hitStrength() {
		if (nearestMode == 1) {
			return 2;
		}
		return 1;
	}

	private static void knockPlayer(Actor source, int damage) {
		applyDamage(damage, 32);
		GameCanvas.playSound(28);
		int side = GameCanvas.player.posX < source.posX ? -1 : 1;
		GameCanvas.player.startBounce(side, 9, 2048, 4096, 128, 512);
	}

	/**
	 * Landing without hitting anything falls through to the removeActor call after the switch,
	 * through case 1 and the break in the type-16 landing.
	 */
	private void updateThrown() {
		if (hasDoneFlag(16)) {
			return;
		}
		if (kind != 11) {
			setBoundsRect(getParam(2), getParam(3), getParam(0), getParam(1));
		}
		timer--;
		switch (phase) {
		case 0:
			if (kind != 38) {
				collisionFlags |= 0x1000000;
				collisionFlags |= 2;
			}
			setBoundsX(-25600, 25600);
			setBoundsY(-25600, 25600);
			if (category == 14) {
				motion[2] = posX < GameCanvas.player.posX ? 938 : -938;
				// The spawn offsets and velocities are in units of 1/256 pixel, so 10240 is 40
				// pixels.
				motion[3] = 15;
				motion[0] = posX < GameCanvas.player.posX ? 187 : -187;
				motion[1] = 64;
				if (posX < GameCanvas.player.posX) {
					move(10240, -7424);
				} else {
					move(-10240, -7424);
				}
				setParam(4, 0);
				timer = 30;
				phase = 6;
				return;
			}
			if (category == 26) {
				setParam(4, 0);
				phase = 6;
				return;
			}
			if (category == 16) {
				if (kind == 94) {
					motion[3] = 1408;
				} else {
					motion[3] = 1224;
				}
				motion[1] = 89;
				setParam(4, 0);
				phase = 6;
				return;
			}
			if (category == 34) {
				setParam(4, 0);
				phase = 6;
				return;
			}
			if (category == 35) {
				motion[2] = 0;
				motion[3] = 652;
				motion[1] = 256;
				setParam(4, 0);
				phase = 6;
				return;
			}
			if (category == 59) {
				setParam(4, 0);
				phase = 6;
				return;
			}
			if (category == 15) {
				motion[2] = 0;
				motion[3] = 2560;
				// velocity[2] is 0 here, so negating it has no effect on the motion.
				if (facingLeft != GameCanvas.player.posX > posX) {
					motion[2] = -motion[2];
				}
				motion[0] = 0;
				motion[1] = 256;
				setParam(4, 0);
				groundY(posX, posY, 8);
				phase = 6;
				return;
			}
			if (category == 36) {
				motion[2] = posX < GameCanvas.player.posX ? 2252 : -2252;
				motion[3] = -163;
				motion[0] = posX < GameCanvas.player.posX ? 55 : -55;
				motion[1] = 128;
				move(posX < GameCanvas.player.posX ? 13056 : -13056, -6144);
				setParam(4, 0);
				timer = 30;
				phase = 6;
				return;
			}
			if (category == 50) {
				motion[2] = facingLeft ? 1536 : -1536;
				motion[3] = -2560;
				motion[0] = facingLeft ? 55 : -55;
				motion[1] = 256;
				move(facingLeft ? 8448 : -8448, -4864);
				setParam(4, 0);
				timer = 42;
				phase = 6;
				return;
			}
			if (category == 53) {
				motion[3] = 1632;
				phase = 6;
				return;
			}
			phase = 2;
			return;
		case 1:
			if (children != null && children[0] != null && children[0].params != null
					&& children[0].params.length > 6 && --children[0].params[6] == 0) {
				children[0].setStat(524288);
			}
			break;
		case 2:
			return;
		case 5:
			motion[0] = 1024;
			motion[1] = -2048;
			setBoundsX(0, 3072);
			setBoundsY(-6144, 0);
			return;
		case 6:
			if (category == 14) {
				if (timer < 0) {
					phase = 1;
					clearSpeed();
				} else {
					// Flag 2048 reflects the projectile back toward where the player faces;
					// params[0] == 2 then makes it able to hit its thrower in children[0].
					if (consumeStat(2048)) {
						if (facingLeft) {
							move(-15360, 0);
						} else {
							move(15360, 0);
						}
						motion[2] = GameCanvas.player.facingLeft ? -1877 : 1877;
						motion[3] = 15;
						motion[0] = GameCanvas.player.facingLeft ? -281 : 281;
						motion[1] = 25;
						params[0] = 2;
					}
					// State 1 means the projectile is inside the player; the damage is applied
					// only once it leaves the player or lands.
					if (params[0] == 0 && !isMovementState() && overlaps(GameCanvas.player.bounds, this.bounds)) {
						params[0] = 1;
					}
					if (params[0] == 1 && !overlaps(GameCanvas.player.bounds, this.bounds)) {
						phase = 1;
						knockPlayer(this, 1);
						setParam(4, 1);
						clearSpeed();
						return;
					}
					if (params[0] == 2 && overlaps(children[0].bounds, this.bounds)) {
						children[0].runAction(53, 53, -1);
						GameCanvas.playSound(30);
						clearSpeed();
						phase = 1;
						return;
					}
					if (hasLanded()) {
						if (params[0] == 1) {
							knockPlayer(this, 1);
							setParam(4, 1);
						}
						clearSpeed();
						phase = 1;
					}
				}
				if (phase == 6 && target != this) {
					trackTarget();
				}
				return;
			}
			if (category == 26) {
				if (children[0] != null) {
					int offsetX = posX - GameCanvas.cameraX;
					boolean offScreen;
					if (children[0].posX > GameCanvas.player.posX) {
						offScreen = offsetX < -88;
					} else {
						offScreen = offsetX > 88;
					}
					if (offScreen) {
						phase = 1;
						return;
					}
				} else if (hasLanded()) {
					clearSpeed();
					GameCanvas.removeActor(this);
				}
				if (overlaps(GameCanvas.player.bounds, this.bounds)) {
					phase = 11;
					GameCanvas.player.hurtFrom(this, 1, false);
					setParam(4, 1);
					clearSpeed();
					GameCanvas.removeActor(this);
					return;
				}
				return;
			}
			if (category == 16) {
				if (overlaps(GameCanvas.player.bounds, this.bounds)) {
					GameCanvas.playSound(27);
					phase = 1;
					GameCanvas.player.hurtFrom(this, 1, false);
					GameCanvas.removeActor(this);
					return;
				}
				if (hasLanded()) {
					GameCanvas.playSound(27);
					clearSpeed();
					break;
				}
				return;
			}
			if (category != 34 && category != 35) {
				if (category == 59) {
					if (overlaps(GameCanvas.player.bounds, this.bounds)) {
						phase = 1;
						GameCanvas.player.hurtFrom(this, 1, false);
						return;
					}
					int offsetX = posX - GameCanvas.cameraX;
					boolean offScreen;
					if (motion[2] < 0) {
						offScreen = offsetX < -176;
					} else {
						offScreen = offsetX > 176;
					}
					if (offScreen) {
						phase = 1;
						return;
					}
					return;
				}
				if (category == 15) {
					if (overlaps(GameCanvas.player.bounds, this.bounds)) {
						phase = 1;
						GameCanvas.player.hurtFrom(this, 1, false);
						clearSpeed();
						return;
					}
					if (hasLanded()) {
						clearSpeed();
						phase = 11;
						return;
					}
					return;
				}
				if (category == 36) {
					if (timer < 0) {
						phase = 1;
						clearSpeed();
						return;
					}
					if (!isMovementState() && overlaps(GameCanvas.player.bounds, this.bounds)) {
						phase = 1;
						knockPlayer(this, 1);
						setParam(4, 1);
						clearSpeed();
						return;
					}
					if (hasLanded()) {
						GameCanvas.playSound(33);
						clearSpeed();
						phase = 1;
						return;
					}
					return;
				}
				if (category == 50) {
					if (timer < 0) {
						phase = 1;
						clearSpeed();
						return;
					}
					if (!isMovementState() && overlaps(GameCanvas.player.bounds, this.bounds)) {
						phase = 1;
						knockPlayer(this, 1);
						setParam(4, 1);
						clearSpeed();
						return;
					}
					if (hasLanded()) {
						clearSpeed();
						phase = 1;
						return;
					}
					return;
				}
				if (category == 53) {
					if (hasLanded()) {
						clearSpeed();
						burst(0);
						return;
					}
					return;
				}
				if (hasLanded()) {
					releaseThrown(contactActor == GameCanvas.player);
					return;
				}
				return;
			}
			if (overlaps(GameCanvas.player.bounds, this.bounds)) {
				phase = 1;
				GameCanvas.player.hurtFrom(this, 1, false);
				return;
			}
			if (category == 34) {
				int offsetX = posX - GameCanvas.cameraX;
				boolean offScreen;
				if (motion[2] < 0) {
					offScreen = offsetX < -176;
				} else {
					offScreen = offsetX > 176;
				}
				if (offScreen) {
					phase = 1;
					return;
				}
				return;
			}
			if (hasLanded()) {
				GameCanvas.playSound(33);
				clearSpeed();
				phase = 11;
				return;
			}
			return;
		case 11:
			if (category != 16 && category != 26 && category != 35 && category != 15) {
				clearSpeed();
				boolean settled = action == 2;
				if (!settled) {
					offsetRect(this.bounds, boundsGrow);
					if (overlaps(GameCanvas.player.bounds, this.bounds)) {
						GameCanvas.player.hurt(5120, 0, 1, false);
					}
				}
				if (isLastFrame()) {
					phase = 1;
				}
			} else {
				if (!isMovementState() && overlaps(GameCanvas.player.bounds, targetBounds) && getParam(4) == 0 && action != 26) {
					if (category != 15) {
						knockPlayer(this, 1);
					} else {
						GameCanvas.player.hurtFrom(this, 1, false);
					}
					setParam(4, 1);
				}
				if (action != 25 && action != 38 && action != 3 && action != 42) {
					if (action == 26 && isLastFrame()) {
						GameCanvas.removeActor(this);
					}
				} else if (isLastFrame()) {
					if (action != 42 && action != 3) {
						setSequence(26);
					} else {
						GameCanvas.removeActor(this);
					}
					// a critical drop leaves a bonus behind, at most three per boss
					if ((category == 16 || category == 26 || category == 35) && params[6] == 1 && GameCanvas.boss.params[10] < 3) {
						GameCanvas.boss.params[10]++;
						createActor(8, posX, posY);
					}
				}
			}
			collisionFlags &= ~4;
			return;
		default:
			return;
		}
		GameCanvas.removeActor(this);
	}

	private void releaseThrown(boolean hitsPlayer) {
		// This has to be read before any sequence change, because action tracks the current
		// sequence.
		boolean wasCarried = action == 1;
		phase = 11;
		if (wasCarried) {
			if (hitsPlayer) {
				phase = 1;
			} else {
				setSequence(2);
			}
			if (rightPartner != null) {
				rightPartner.setStat(65536);
			}
		}
		if (hitsPlayer) {
			GameCanvas.player.hurtFrom(this, 1, true);
		}
		flags &= ~0x800;
	}

	private void updateTrack() {
		if (category == 0) {
			int groundY = groundY(posX, posY, 8);
			saveState(posX + 8, groundY, 0);
		}
	}

	final void claimSelection() {
		selectedActor = this;
		updateTrack();
		GameCanvas.refreshHud();
	}

	private void markReached() {
		phase = 6;
	}

	final void setItemKey(int flagBits, int itemIndex) {
		// The top 8 bits come from flagBits and the low 24 bits from itemIndex.
		itemKey = flagBits & ~0xffffff | itemIndex & 0xffffff;
	}

	final boolean isReadyToLaunch() {
		switch (category) {
		case 2:
			if (getVar(12) == 5) {
				return true;
			}
			break;
		}
		return false;
	}

	private void updateCheckpoint() {
		switch (phase) {
		case 0:
			if (GameCanvas.getAttribute(itemKey, 15) == 2) {
				markReached();
				setSequence(13);
			} else {
				setSequence(11);
				phase = 2;
			}
			// Flag 0x40000 stretches the collision rect from 0 down to the floor, so a touch at
			// any height counts.
			if ((this.flags & 0x40000) != 0) {
				this.bounds[1] = 0;
				this.bounds[3] = (short) GameCanvas.floorY;
				return;
			}
			break;
		case 2:
			if (overlaps(bounds, GameCanvas.player.bounds)) {
				if (GameCanvas.getAttribute(itemKey, 15) != 2) {
					// The flash starts only on the first claim; an entry already in attribute
					// state 2 skips it.
					GameCanvas.flashTimer = 0x30;
				}
				GameCanvas.award(itemKey, 2, true);
				markReached();
				GameCanvas.player.claimSelection();
				GameCanvas.playSound(13);
				setSequence(12);
				return;
			}
			break;
		case 6:
			if (action == 12 && isLastFrame())
				setSequence(13);
			break;
		default:
			break;
		}
	}

    // ---- Main update dispatch ----

    private void updatePlayer() {
        doneFlags = 0;
        timer--;
        GameCanvas.beginFrame();
        setBoundsCentered(50, 38, 0);
        if (GameCanvas.checkFlag(10)) {
            clearDiagonalSteer();
        }
        readInput();
        // The countdown runs before any other check, and once it reaches zero the frame ends
        // there.
        if (restartCountdown > 0) {
            restartCountdown--;
            if (restartCountdown == 0) {
                kill();
                return;
            }
        }

        // States 9, 10 and 19 are exempt from the zero-health check, so those states finish before
        // die runs.
        if (lastMode != 9 && lastMode != 10 && lastMode != 19 && GameCanvas.getValue(3) <= 0) {
            die();
            return;
        }

        if (isInputLocked()) {
            tickAction();
            return;
        }

        int footTile = tileAtSide(0, 2);
        int footTileBit = 1 << footTile;

        // 0x18000 covers tile indices 15 and 16; any other index in this mask only ends the frame
        // without acting.
        if ((footTileBit & 0x18000) != 0) {
            if (footTile == 15) {
                int savedAction = action;
                // action is saved before reload and startDrop because both may replace it; only
                // actions 19 and 36 are put back afterwards.
                GameCanvas.reload();
                startDrop();
                if (savedAction == 19 || savedAction == 36) {
                    setSequence(savedAction);
                }
                // Six frames later the countdown at the top of updatePlayer reaches zero and calls
                // kill.
                restartCountdown = 6;
                return;
            }
            if (footTile == 16) {
                kill();
            }
            return;
        }

        if ((footTileBit & 0x20000) != 0 && !canStartAction()) {
            hurt(0, 0, 2, true);
        }

        if (!isInWater() && !isInTile20() && !isOnLadder() && !isOnIce()) {
            // Each tile test shifts 1 by the tile index, so an index must stay below 32 or the
            // shift wraps and another bit is tested.
            if ((1 << tileAtSide(0, 1) & 0x3e00) != 0 && motion[3] >= 0) {
                startSwim();
                return;
            } else if ((1 << tileAtSide(0, 1) & 0x100000) != 0 && motion[3] >= 0) {
                startTile20Swim();
                return;
            } else {
                int bodyTile = tileAtSide(0, 1);
                if (kind != 113 && (1 << bodyTile & 0x200000) != 0) {
                    startLadder();
                    return;
                }
            }
            // Bit 0x1000000 of the cell (ice) starts the ice mode, except when one of the listed
            // states is already running.
            if ((footFlagsAt(0) & 0x1000000) != 0 && lastMode != 3 && lastMode != 19
                    && lastMode != 5 && lastMode != 11 && lastMode != 4
                    && lastMode != 15 && lastMode != 17) {
                startIce();
                return;
            }
            int stance = classifySlope();
            // 196611 and 196612 only change the third direction number (4693 or 3520); both put
            // the actor into action 8.
            if (stance == 196611 || stance == 196612) {
                // movedY must be zero and the actor must not already be in a committed state,
                // so action 8 is not started again while running.
                if (movedY == 0 && lastMode != 8 && lastMode != 3 && lastMode != 19 && lastMode != 10 && lastMode != 9) {
                    if (stance == 196611) {
                        moveParams[0] = 58; moveParams[1] = 469; moveParams[2] = 4693;
                    } else {
                        moveParams[0] = 58; moveParams[1] = 469; moveParams[2] = 3520;
                    }
                    if (lastMode == 5) slideDelay = 10; else slideDelay = 0;
                    setAction(8);
                }
                if (stance == 196611) {
                    if (GameCanvas.lastDirLeft) addHeldKeys(16); else addHeldKeys(8);
                }
            } else if ((stance == 65537 || stance == 196610) && stance != 0
                    && GameCanvas.lastDirLeft == facingLeft && tryDash(true, GameCanvas.lastDirLeft)) {
                return;
            }
        }

        // The ice mode ends as soon as the cell under the actor loses bit 0x1000000, the same bit
        // that starts it.
        if (isOnIce() && (footFlagsAt(0) & 0x1000000) == 0) {
            onIce = false;
            setAction(1);
        }

        // The ladder ends when the tile below drops bit 0x200000, the bit that starts it.
        if (isOnLadder() && (1 << tileAtSide(0, 1) & 0x200000) == 0) {
            onLadder = false;
            setAction(1);
        }

        // The lastMode test keeps action 26 from being set again while it is already active.
        if (seesawTouched && lastMode != 26) {
            seesawTouched = false;
            setAction(26);
        }
        if (cannonTouched) {
            cannonTouched = false;
            setAction(27);
        }

        // Every branch that falls through ends on tickAction, and the input-lock branch calls it
        // as well.
        tickAction();
    }

    // ---- Misc helpers ----

    private boolean isEnemyKind() {
        return kind == 27 || kind == 41 || kind == 71 || kind == 64 ||
               kind == 55 || kind == 86 || kind == 87 || kind == 97 ||
               kind == 150 || kind == 118 || kind == 119 || kind == 124 ||
               kind == 155 || kind == 59 || kind == 148 || kind == 93 ||
               isBossKind();
    }

    private boolean isGroundAttack() {
        return kind == 41 || kind == 71 || kind == 64 || kind == 55 ||
               kind == 86 || kind == 87 || kind == 97 || kind == 150 ||
               kind == 118 || kind == 119 || kind == 124 || kind == 155 ||
               kind == 59 || kind == 148 || kind == 93;
    }

    final boolean isBossKind() {
        return kind == 20 || kind == 66 || kind == 104 || kind == 122;
    }

    private boolean targetBoundsOverlap(Actor other) {
        return overlaps(targetBounds, other.bounds);
    }

    private boolean boundsOverlap(Actor other) {
        return overlaps(bounds, other.bounds);
    }

    private void setDelay(int ticks) {
        // A zero or negative count leaves both timer and phase unchanged.
        if (ticks > 0) {
            timer = ticks;
            phase = 5;
        }
    }

    private void choosePathPhase() {
        // Phase 3 when the current path index is valid, otherwise phase 2; case 55 uses the same
        // rule.
        phase = isValidPath(pathNode) ? 3 : 2;
    }

    private void moveToward(int targetX, int targetY, int followSpeed, int maxSpeed) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        // Squared distance in int; a component difference above about 46340 overflows the sum, so
        // callers must keep targets that close.
        int lengthSq = dx * dx + dy * dy;
        clearSpeed();
        // Zero length returns after clearSpeed, so an actor already on the target stops instead of
        // dividing by zero below.
        if (lengthSq == 0) return;
        int length = GameCanvas.sqrt(lengthSq);
        // Unit direction in 8.8 fixed point: for dx=30, dy=40 the length is 50, giving dirX=153
        // and dirY=204, close to 0.6 and 0.8 times 256.
        int dirX = (dx << 8) / length;
        int dirY = (dy << 8) / length;
        // Speeds scale by the 8.8 direction, so followSpeed 128 along (153,204) gives motion 76
        // and 102.
        motion[0] = followSpeed * dirX >> 8;
        motion[1] = followSpeed * dirY >> 8;
        // Each axis gets a clamp proportional to its share of the direction, so diagonal motion
        // keeps the same overall cap as straight motion.
        int clampX = Math.abs(maxSpeed * dirX >> 8);
        int clampY = Math.abs(maxSpeed * dirY >> 8);
        setBoundsX(-clampX, clampX);
        setBoundsY(-clampY, clampY);
    }

    // The big action dispatcher
    private int runAction(int conditionBits, int actionType, int data) {
        int nextState = 0x3F;
        switch (actionType) {
            case 2:
                GameCanvas.player.hurtFrom(this, data, false);
                break;
            case 3:
                // Bit 8 of conditionBits applies effect 99 and plays sound 6, except for kind 27.
                if ((conditionBits & 8) != 0 && kind != 27) {
                    GameCanvas.applyEffect(GameCanvas.player, 99, 10);
                    GameCanvas.playSound(6);
                }
                // Children are released whether or not the effect above ran.
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        if (children[i] != null) {
                            markFree(children[i]);
                        }
                    }
                }
                break;
            case 4:
                if (!isMovementState() && lastMode != 8) {
                    if (phase == 8) break;
                    // The second byte of data sets the aim parameter; when it is zero the actor
                    // reacts instead.
                    int param = (data >> 8) & 0xFF;
                    if (param > 0) {
                        // Calls itself with action type 2, which only aims the player, so this
                        // recursion goes one level deep.
                        runAction(conditionBits, 2, param);
                    } else {
                        setSequenceThen(7, 0, false);
                    }
                    break;
                }
                // During state 11 a positive count in params[2] leaves the hit unhandled.
                if (lastMode == 11 && params != null && params[2] > 0) break;
                clearSpeed();
                nextState = 1;
                if (lastMode == 5) extendRunTime();
                if (kind == 41 || kind == 71) {
                    setSequenceThen(8, 9, false);
                } else if (kind == 97 || kind == 150) {
                    setSequenceThen(8, 9, false);
                } else if (kind == 119) {
                    setSequenceThen(8, 9, false);
                } else if (kind == 27) {
                    setSequenceThen(3, 4, false);
                } else if (kind == 155 || kind == 59) {
                    setSequenceThen(7, 8, false);
                }
                break;
            case 22:
                nextState = tickSequence();
                break;
            case 8: {
                int targetX = GameCanvas.player.posX;
                int targetY = isInWater() ? GameCanvas.player.posY : posY;
                // params must already hold at least two entries; this case writes the target into
                // them.
                params[0] = targetX;
                params[1] = targetY;
                // A data value of 0 picks the default cap of 1024.
                int maxSpd = data != 0 ? data : 1024;
                moveToward(targetX, targetY, 128, maxSpd);
                break;
            }
            case 16: {
                flags |= 0x20000;
                // The spawn point is 18 units outside the leading edge of bounds: the right edge
                // when facing left, the left edge otherwise.
                int px = facingLeft ? bounds[2] + 18 : bounds[0] - 18;
                int py = posY;
                params[0] = px;
                params[1] = py;
                break;
            }
            case 19: {
                flags |= 0x20000;
                Actor entity = createActor(46, posX, posY);
                // The spawned type-46 actor keeps this actor as its only child, so its children
                // array links back to its owner.
                entity.params = new int[1];
                entity.params[0] = 0;
                entity.children = new Actor[1];
                entity.children[0] = this;
                entity.facingLeft = facingLeft;
                GameCanvas.playSound(8);
                break;
            }
            case 48:
                if (targetBoundsOverlap(GameCanvas.player)) {
                    runAction(conditionBits, 2, 1);
                }
                break;
            case 35: {
                flags |= 0x20000;
                Actor entity = createActor(65, posX, posY + 40);
                entity.facingLeft = facingLeft;
                break;
            }
            case 14:
                flags |= 0x20000;
                // The target is always 800 units to the right, whatever way the actor faces.
                params[0] = posX + 800;
                params[1] = posY;
                moveToward(posX + 800, posY, 512, 4096);
                break;
            case 49:
                if (targetBoundsOverlap(GameCanvas.player)) {
                    runAction(conditionBits, 2, 1);
                }
                break;
            case 50:
                if (targetBoundsOverlap(GameCanvas.player)) {
                    runAction(conditionBits, 2, 1);
                }
                break;
            case 51:
                if (targetBoundsOverlap(GameCanvas.player)) {
                    runAction(conditionBits, 2, 1);
                }
                break;
            case 52: {
                flags |= 0x20000;
                Actor entity = createActor(120, posX, posY);
                entity.facingLeft = facingLeft;
                GameCanvas.playSound(8);
                break;
            }
            case 46:
                collisionFlags |= 4;
                break;
            case 47:
                collisionFlags &= ~4;
                break;
            case 7: {
                int createType = data;
                int snapToFrameEnd = 0;
                if (kind == 64) snapToFrameEnd = 1;
                if ((kind == 41 || kind == 71) && action == 7) snapToFrameEnd = 1;
                if ((kind == 97 || kind == 150) && action == 7) snapToFrameEnd = 1;
                if (kind == 118 && action == 7) snapToFrameEnd = 1;
                if (kind == 119 && action == 7) snapToFrameEnd = 1;
                if (kind == 124 && action == 7) snapToFrameEnd = 1;
                if (snapToFrameEnd != 0) {
                    // Puts the sprite on the last frame of the current action, then shifts the
                    // actor by half that frame's width plus its offset, in 8.8 units.
                    GameCanvas.measureFrame(sprite, action, sprite.getFrameCount(action) - 1);
                    if (facingLeft) {
                        move(-GameCanvas.frameRect[0] - (GameCanvas.frameRect[2] >> 1) << 8, 0);
                    } else {
                        move(GameCanvas.frameRect[0] + (GameCanvas.frameRect[2] >> 1) << 8, 0);
                    }
                }
                Actor child = createActor(createType, posX, posY);
                setupByType(child, 0);
                if (createType == 29) {
                    child.facingLeft = facingLeft;
                }
                break;
            }
            case 43:
                // Only children[1] is checked for null, so children[2] must be present whenever
                // children[1] is.
                if (children[1] != null) {
                    children[1].recycle();
                    children[2].recycle();
                }
                break;
            case 44:
                GameCanvas.eventSide = (posX > GameCanvas.player.posX) ? 1 : -1;
                GameCanvas.startEvent(40, 30000);
                break;
            case 45:
                // eventSide 66 marks the event as already started, so it runs only once after case
                // 44 sets the side to 1 or -1.
                if (GameCanvas.eventSide == -1 || GameCanvas.eventSide == 1) {
                    GameCanvas.eventSide = 66;
                    GameCanvas.startEvent(30001, 30000);
                }
                break;
            case 38: {
                // The upper 16 bits of data choose the trigger slot and the low byte is the value
                // tested.
                int triggerSlot = data >> 16 & 0xFFFF;
                if (isTriggerSet(triggerSlot)) {
                    int flagId = data >> 0 & 0xFF;
                    if (GameCanvas.checkFlag(flagId)) {
                        GameCanvas.resetEvent(triggerSlot);
                    }
                }
                break;
            }
            case 23:
                motion[0] = 0;
                motion[1] = 0;
                // The upper half of data goes to motion[2] and the lower 16 bits, unsigned, to
                // motion[3].
                motion[2] = data >> 16;
                motion[3] = data & 0xFFFF;
                break;
            case 10:
                collisionFlags = 16777479;
                break;
            case 34:
                if (action != data) {
                    setSequenceThen(data, action, false);
                }
                break;
            case 5:
            case 6:
                facingLeft = (posX < GameCanvas.player.posX);
                if (actionType == 6) facingLeft = !facingLeft;
                break;
            case 28:
                // Because && binds tighter than ||, this breaks when the actor is neither moving
                // nor in state 8, or when the player is not facing it.
                if (!isMovementState() && lastMode != 8 || GameCanvas.player.facingLeft != (GameCanvas.player.posX > posX)) break;
                if (lastMode == 11) {
                    if ((conditionBits & 2048) != 0) {
                        facingLeft = GameCanvas.player.facingLeft;
                        if (kind != 155 && kind != 59) {
                            if (facingLeft) {
                                // 3840 is 15 units in 8.8 fixed point; the shift is skipped for
                                // kinds 155 and 59.
                                move(-3840, 0);
                            } else {
                                move(3840, 0);
                            }
                        }
                        if (loseHealth(unitValue())) {
                            if (kind == 41 || kind == 71) {
                                setSequenceThen(8, 9, false);
                            } else if (kind == 97 || kind == 150) {
                                setSequenceThen(8, 9, false);
                            } else if (kind == 118) {
                                setSequenceThen(8, 9, false);
                            } else if (kind == 124) {
                                setSequenceThen(14, 15, false);
                            } else if (kind == 55 || kind == 86 || kind == 87) {
                                setSequenceThen(2, 3, false);
                            }
                            nextState = 1;
                        } else {
                            if (kind == 41 || kind == 71) {
                                setSequenceThen(7, 0, false);
                            } else if (kind == 97 || kind == 150) {
                                setSequenceThen(7, 1, false);
                            } else if (kind == 118 || kind == 124) {
                                setSequenceThen(7, 1, false);
                            } else if (kind == 55 || kind == 86 || kind == 87) {
                                setSequenceThen(27, 0, false);
                            }
                            // After a failed counter in phase 6, the timer is set to 24 through
                            // case 12 and state 9 is returned.
                            if (phase == 6) {
                                nextState = 9;
                                runAction(conditionBits, 12, 24);
                            }
                        }
                    }
                } else {
                    if (kind == 41 || kind == 71) {
                        setSequenceThen(8, 9, false);
                    } else if (kind == 97 || kind == 150) {
                        setSequenceThen(8, 9, false);
                    } else if (kind == 118) {
                        setSequenceThen(8, 9, false);
                    } else if (kind == 124) {
                        setSequenceThen(14, 15, false);
                    } else if (kind == 55 || kind == 86 || kind == 87) {
                        setSequenceThen(2, 3, false);
                    }
                    nextState = 1;
                }
                break;
            case 25:
                if ((conditionBits & 4) != 0) {
                    if (lastMode != 10 && lastMode != 11) {
                        int dir = GameCanvas.player.facingLeft ? -1 : 1;
                        GameCanvas.player.startBounce(dir, 16, 938, 3072, 0, 512);
                    }
                } else {
                    int dir;
                    // A player standing still is pushed away from this actor; a moving player
                    // keeps the sign of their own motion.
                    if (GameCanvas.player.motion[2] == 0) {
                        dir = (GameCanvas.player.posX > posX) ? 1 : -1;
                    } else {
                        dir = GameCanvas.player.motion[2] > 0 ? 1 : -1;
                    }
                    moveParams[0] = dir;
                    moveParams[1] = 768;
                    moveParams[2] = 768;
                    moveParams[3] = 64;
                    moveParams[4] = 64;
                    GameCanvas.player.setAction(3);
                }
                break;
            case 29:
                if (targetBoundsOverlap(GameCanvas.player)) {
                    runAction(conditionBits, 2, 1);
                }
                break;
            case 18: {
                int width = readLookup(6);
                int height = readLookup(7);
                applyScaledSize(width, height);
                break;
            }
            case 9: {
                // follow path nodes until the next node points away from the player
                int dx = GameCanvas.player.posX - posX;
                int dy = GameCanvas.player.posY - posY;
                boolean stop = false;
                setPathEntry(findPath(getParam(0)));
                int firstEntry = pathNode;
                while (!stop) {
                    loadPath(pathNode);
                    stop = (pathPoint[0] - posX) * dx + (pathPoint[1] - posY) * dy < 0;
                    if (!stop) {
                        int nextEntry = findPath(pathPoint[2]);
                        // Stops when the chain loops back to its first node or ends at -1, so a
                        // cyclic path cannot loop forever.
                        stop = nextEntry == firstEntry || nextEntry == -1;
                        if (!stop) {
                            setPathEntry(nextEntry);
                        }
                    }
                }
                loadPath(pathNode);
                moveToward(pathPoint[0], pathPoint[1], 128, 512);
                break;
            }
            case 17:
                setSequenceThen(7, 0, false);
                clearTarget();
                break;
            case 54: {
                flags |= 0x20000;
                Actor entity = createActor(156, posX, posY);
                entity.facingLeft = facingLeft;
                GameCanvas.playSound(8);
                break;
            }
            case 53:
                setSequenceThen(8, 9, false);
                phase = 1;
                break;
            case 13:
                setSequence(data);
                break;
            case 55:
                altBehavior = false;
                nextState = isValidPath(pathNode) ? 3 : 2;
                break;
            case 21:
                // The actor is removed before its children are released; the child loop does not
                // use this actor's list position.
                GameCanvas.removeActor(this);
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        if (children[i] != null) {
                            markFree(children[i]);
                        }
                    }
                }
                break;
            case 12: {
                int destination = data >> 16 & 0xFFFF;
                int value = data & 0xFFFF;
                // When bit 0x8000 is set in the low half, the value is read from params at the
                // index held in the lower 15 bits.
                if ((value & 0x8000) != 0) {
                    value = params[value & 0x7FFF];
                }
                if (destination == 1) {
                    params[8] = value;
                } else {
                    timer = value;
                }
                break;
            }
            default:
                break;
        }
        return nextState;
    }

    private int tickSequence() {
        // params[2] counts down once per call; when it reaches zero or below, the done sequence
        // plays and the actor turns to face the same way as the player.
        params[2]--;
        int waitSeq = 7;
        int waitNext = 0;
        int doneSeq = 8;
        int doneNext = 9;
        if (kind == 119) {
            waitSeq = 7;
            waitNext = 7;
            doneSeq = 8;
            doneNext = 9;
        } else if (kind == 155 || kind == 59) {
            doneNext = 8;
            waitSeq = 5;
            waitNext = 6;
            doneSeq = 7;
        }
        if (params[2] <= 0) {
            facingLeft = GameCanvas.player.facingLeft;
            setSequenceThen(doneSeq, doneNext, false);
            return 1;
        } else {
            setSequenceThen(waitSeq, waitNext, false);
            return 8;
        }
    }

    static int bossMaxHealth() {
        return 12;
    }

    /**
     * Runs one tick of the rule-driven behaviour: gather condition bits, pick the first rule group
     * they match, run its actions, then act on the resulting phase. The conditions word is reset
     * to 1 at the end, so every bit set here lasts one tick only.
     */
    private void updateBehavior() {
        setBoundsRect(getParam(3), getParam(4), getParam(1), getParam(2));
        // Standing actors in phase 30 and all actors during a pause skip the rule machine
        // entirely, though the input slots above are still applied.
        if (isBossKind() && phase == 30 || GameCanvas.paused) {
            return;
        }
        int behavior;
        int[] rules;
        // Each kind maps to a behaviour column of stateAnimations and to its own rule table
        // indexed by phase. Kinds not listed return here without changing state.
        if (kind == 27) {
            behavior = 0;
            rules = rules27[phase];
        } else if (kind != 41 && kind != 71) {
            if (kind == 64) {
                behavior = 5;
                rules = rules64[phase];
            } else if (kind == 55) {
                behavior = 2;
                rules = rules55[phase];
            } else if (kind == 86) {
                // Kind 86 uses behaviour 3 and the alternate table only while altBehavior is set.
                if (altBehavior) {
                    behavior = 3;
                    rules = rules86Alt[phase];
                } else {
                    behavior = 2;
                    rules = rules86[phase];
                }
            } else if (kind == 87) {
                behavior = 2;
                rules = rules87[phase];
            } else if (kind != 97 && kind != 150) {
                if (kind == 118) {
                    behavior = 6;
                    rules = rules118[phase];
                } else if (kind == 119) {
                    behavior = 7;
                    rules = rules119[phase];
                } else if (kind == 124) {
                    behavior = 10;
                    rules = rules124[phase];
                } else if (kind != 148 && kind != 93) {
                    if (kind != 155 && kind != 59) {
                        return;
                    }
                    behavior = 9;
                    rules = rules155[phase];
                } else {
                    behavior = 8;
                    rules = rules148[phase];
                }
            } else {
                behavior = 4;
                rules = rules97[phase];
            }
        } else {
            behavior = 1;
            rules = rules41[phase];
        }
        if (targetBoundsOverlap(GameCanvas.player)) {
            conditions |= 2;
        }
        // Only melee-type kinds within 136 horizontally and 80 vertically of the player get action
        // 44, and never in phase 1.
        if (phase != 1 && Math.abs(posX - GameCanvas.player.posX) < 136 && Math.abs(posY - GameCanvas.player.posY) < 80 && kind != 41 && kind != 71 && kind != 55 && kind != 86
                && kind != 87 && kind != 97 && kind != 150 && kind != 118 && kind != 124 && kind != 64) {
            runAction(1, 44, 0);
        }
        if (boundsOverlap(GameCanvas.player)) {
            reactToPlayer();
        }
        // The timer counts down once per tick. Bit 0x20 means it has run out and bit 0x80 means it
        // is still running, so exactly one of the two is always set.
        if (--timer <= 0) {
            conditions |= 0x20;
            if (isBossKind() && sharedEffect != null) {
                sharedEffect.recycle();
                sharedEffect = null;
            }
        } else {
            conditions |= 0x80;
        }
        if (!isValidPath(pathNode)) {
            conditions |= 0x400;
        }
        if (this.params != null) {
            // Targets are measured from the position one step ahead, using the fixed-point
            // velocity shifted down by 8.
            int dx = this.params[0] - (posX + (motion[2] >> 8));
            int dy = this.params[1] - (posY + (motion[3] >> 8));
            // Only the dominant axis is tested. Bit 0x1000 is set when the velocity on that axis
            // points away from the target or is zero at zero distance.
            if (Math.abs(dx) >= Math.abs(dy)) {
                if (motion[2] > 0 && dx < 0 || motion[2] < 0 && dx > 0 || motion[2] == 0 && dx == 0) {
                    conditions |= 0x1000;
                }
            } else if (motion[3] > 0 && dy < 0 || motion[3] < 0 && dy > 0 || motion[3] == 0 && dy == 0) {
                conditions |= 0x1000;
            }
        }
        int distance;
        if ((distance = posX - GameCanvas.cameraX) < 0) {
            distance = -distance;
        }
        // 91 plus half the width means the actor's centre is off the visible horizontal range
        // around the camera.
        if (distance > 91 + (getWidth() >> 1)) {
            conditions |= 0x4000;
        }
        if (isValidPath(pathNode) && findPath(getParam(0)) == pathNode) {
            conditions |= 0x8000;
        }
        int nextX;
        // The patrol bounds are in whole pixels and motion is in 1/256 units, hence the shifts by
        // 8. Bit 0x40000 marks the next position outside [params[5], params[6]]. It is
        // also set when the actor is already stopped exactly on either edge.
        if (this.params != null && ((nextX = motion[4] + motion[2] + motion[0]) < this.params[5] << 8 || nextX > this.params[6] << 8
                || nextX == motion[4] && (nextX == this.params[5] << 8 || nextX == this.params[6] << 8))) {
            conditions |= 0x40000;
        }
        if (hasLanded()) {
            conditions |= 0x80000;
        }
        int aheadX;
        // The player-direction test uses motion[4] plus half a pixel (128), so an actor exactly
        // level with the player sets neither side.
        if (this.params != null
                && ((aheadX = motion[4] + 128) > GameCanvas.player.posX << 8 && aheadX > this.params[5] << 8 || aheadX < GameCanvas.player.posX << 8 && aheadX < this.params[6] << 8)) {
            conditions |= 0x200;
        }
        // Phase 0 is initialisation. The path is picked from slot 0, and if the land state leaves
        // the actor on a path (phase 3) it snaps to the first point with zero speed.
        if (phase == 0) {
            // 16777220 is 0x1000004, i.e. bits 0x1000000 and 4. The 0x1000000 bit is dropped below
            // unless the actor starts on a path.
            collisionFlags = 16777220;
            if (behavior == 5) {
                collisionFlags &= ~4;
            }
            setPathEntry(findPath(getParam(0)));
            choosePathPhase();
            if (phase == 3) {
                loadPath(pathNode);
                moveTo(pathPoint[0] << 8, pathPoint[1] << 8);
                clearSpeed();
            } else {
                collisionFlags &= 0xfeffffff;
            }
            int animation;
            if ((animation = stateAnimations[behavior][phase]) != -1) {
                setSequence(animation);
            }
        }
        int previousPhase = phase;
        int ruleIndex;
        // Rules come in pairs; the first word's high bits hold the conditions that trigger it.
        for (ruleIndex = 0; ruleIndex < rules.length && (conditions & (rules[ruleIndex] >> 12 & 0xfffff)) == 0; ruleIndex += 2) {}
        if (ruleIndex < rules.length) {
            int nextPhase;
            // Pairs are executed in order while the next phase reads 63, which acts as "continue
            // to the next pair". runAction may override the encoded next phase with any result
            // other than 63. Each rule word packs the action in bits 6 to 11 and the next phase in
            // bits 0 to 5.
            do {
                int rule;
                int actionType = (rule = rules[ruleIndex]) >> 6 & 0x3f;
                nextPhase = rule & 0x3f;
                int argument = rules[ruleIndex + 1];
                int result;
                if ((result = runAction(conditions, actionType, argument)) != 63) {
                    nextPhase = result;
                }
                ruleIndex += 2;
            } while (nextPhase == 63);
            // Behaviour 3 is used only while altBehavior is still set after the actions ran.
            // Otherwise the plain behaviour-2 animation column applies to kind 86.
            if (behavior == 3 && !altBehavior) {
                behavior = 2;
            }
            phase = nextPhase;
            int nextAnimation;
            if ((nextAnimation = stateAnimations[behavior][nextPhase]) != -1) {
                setSequence(nextAnimation);
            }
            // Entering phase 1 (defeat) happens only on the transition. It marks flag 0x20000,
            // drops draw bit 4, runs action 3 once, and plays the kind-specific sounds only if a
            // reward is given.
            if (previousPhase != nextPhase && nextPhase == 1) {
                flags |= 0x20000;
                collisionFlags &= ~4;
                runAction(conditions, 3, -1);
                if (tryAutoDrop(5)) {
                    if (kind != 41 && kind != 71 && kind != 97 && kind != 150) {
                        if (kind != 148 && kind != 93) {
                            if (kind != 155 && kind != 59) {
                                GameCanvas.playSound(4);
                                GameCanvas.playSound(16);
                            } else {
                                GameCanvas.playSound(4);
                            }
                        } else {
                            GameCanvas.playSound(4);
                            GameCanvas.playSound(25);
                        }
                    } else {
                        GameCanvas.playSound(4);
                        GameCanvas.playSound(30);
                    }
                }
            }
        }
        // Phase 1 awards the reward item on every tick spent in this phase, not just on entry.
        if (phase == 1) {
            flags &= ~0xa0010;
            clearSpeed();
            GameCanvas.award(itemKey, 1, false);
            // Behaviours 6 and 7 spawn a kind-32 actor when sequence 8 reaches its last frame.
            if ((behavior == 6 || behavior == 7) && action == 8 && isLastFrame()) {
                Actor spawned = createActor(32, posX, posY);
                spawned.flags |= 0x20000;
            }
            boolean finished;
            // Every behaviour from 0 to 10 except 3 is excluded, so only behaviour 3 with no
            // phase-1 animation finishes immediately. All others wait for their animation cycle.
            if (stateAnimations[behavior][phase] == -1 && behavior != 1 && behavior != 4 && behavior != 5 && behavior != 2 && behavior != 6 && behavior != 10 && behavior != 0 && behavior != 7
                    && behavior != 9 && behavior != 8) {
                finished = true;
                runAction(conditions, 3, -1);
            } else {
                finished = isCycleDone();
            }
            if (finished) {
                if (isBossKind()) {
                    destroy();
                    return;
                }
                // After the cycle ends, boss kinds are destroyed. Others are removed unless they
                // are within the near range (visibility at most 1) and the top flag bit is set.
                if (this.visibility > 1 || (flags & 0x80000000) == 0) {
                    GameCanvas.removeActor(this);
                }
            }
            return;
        }
        if (phase != 5 && phase != 4) {
            if (phase == 3) {
                // When the current path point is reached, the next path comes from pathPoint[2].
                // If the actor is still on a path it approaches the new point. Otherwise
                // pathPoint[4] becomes a duration, scaled by 12/1000 and rounded: 1000 gives
                // (12000+500)/1000 = 12.
                if (moveAlongPath(pathNode)) {
                    setPathEntry(findPath(pathPoint[2]));
                    choosePathPhase();
                    if (phase == 3) {
                        loadPath(pathNode);
                        int rangeX = 128;
                        int rangeY = 512;
                        // Kind 27 moves with wider approach ranges than other kinds.
                        if (kind == 27) {
                            rangeX = 352;
                            rangeY = 1173;
                        }
                        moveToward(pathPoint[0], pathPoint[1], rangeX, rangeY);
                    } else {
                        setDelay((pathPoint[4] * 12 + 500) / 1000);
                        int phaseAnimation;
                        if ((phaseAnimation = stateAnimations[behavior][phase]) != -1) {
                            setSequence(phaseAnimation);
                        }
                    }
                } else if (previousPhase != 3) {
                    loadPath(pathNode);
                    if (kind != 27) {
                        moveToward(pathPoint[0], pathPoint[1], 128, 512);
                    } else {
                        moveToward(pathPoint[0], pathPoint[1], 352, 1173);
                    }
                }
            }
        } else {
            clearSpeed();
        }
        // Facing keeps its last value while horizontal speed is zero.
        if (motion[2] != 0) {
            facingLeft = motion[2] > 0;
        }
        conditions = 1;
        // The player's attack box damages the actor by 1 each tick it overlaps, except when
        // defeated or standing.
        if (GameCanvas.player.targetBounds != null && overlaps(this.bounds, GameCanvas.player.targetBounds) && phase != 1 && !isBossKind()) {
            trackNearest(this, 1);
        }
    }

    /**
     * Subtracts amount from the hits left in params[2]. Returns true when none are left, and
     * also when there are no params.
     */
    private boolean loseHealth(int amount) {
        if (params != null) {
            params[2] -= amount;
            if (params[2] <= 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    private static int unitValue() {
        return 1;
    }

    private void reactToPlayer() {
        // The player's reference height is one third of the way from bounds[3] to bounds[1]. For
        // example, bounds 30 and 60 give (30+120)/3 = 50.
        int playerLevel = (GameCanvas.player.bounds[1] + 2 * GameCanvas.player.bounds[3]) / 3;
        // An attack takes priority over position. After that the player counts as above only when
        // falling or still (motion[3] >= 0), and as below only when rising.
        if (isMoving()) {
            setStat(8192);
            return;
        }
        if (playerLevel <= this.bounds[1] && GameCanvas.player.motion[3] >= 0) {
            setStat(8);
            return;
        }
        if (playerLevel >= this.bounds[3] && GameCanvas.player.motion[3] < 0) {
            setStat(16);
            return;
        }
        setStat(4);
    }

    private boolean tryAutoDrop(int paramSlot) {
        if (GameCanvas.autoDrop) {
            return dropSlot(paramSlot);
        }
        return false;
    }

    /**
     * A slot value of -1 means empty and nothing is dropped.
     */
    private boolean dropSlot(int paramSlot) {
        short value;
        if ((value = getParam(paramSlot)) != -1) {
            GameCanvas.dropItem(value);
            GameCanvas.refreshHud();
            return true;
        }
        return false;
    }

    private void updateItem() {
        switch (phase) {
            case 5:
                // While thrown (phase 5), touching another actor ends the flight. A kind-144
                // projectile hitting kind 148 or 93 is grabbed instead and starts phase 41.
                if (contactActor != null) {
                    contactActor.onContact(this);
                    if (kind == 144) {
                        if (contactActor.kind != 148 && contactActor.kind != 93) {
                            if (kind == 144) {
                                GameCanvas.heldActor = null;
                            }
                            shatter();
                        } else {
                            clearSpeed();
                            moveTo(contactActor.posX << 8, contactActor.posY << 8);
                            phase = 41;
                            setSequence(7);
                            GameCanvas.grabActive = true;
                            GameCanvas.inputBlocked = true;
                            createActor(8, posX, posY - 60).facingLeft = facingLeft;
                        }
                    } else {
                        shatter();
                    }
                    contactActor = null;
                    return;
                }
                // Any hit bit other than 0xc0000 ends the flight, unless bit 0x200000 is among
                // them.
                if ((blockFlags & ~0xc0000) != 0) {
                    if ((blockFlags & 0x200000) == 0) {
                        if (kind == 144) {
                            GameCanvas.heldActor = null;
                        }
                        shatter();
                        return;
                    }
                    return;
                }
                // A thrown actor shatters after travelling 180 pixels from its launch point.
                if (Math.abs(posX - originX) >= 180) {
                    if (kind == 144) {
                        GameCanvas.heldActor = null;
                    }
                    shatter();
                    return;
                }
                return;
            case 6:
                return;
            // Homes on the player at up to 1792 (7 pixels per tick in 1/256 units). The step is
            // capped by the remaining distance so the actor does not overshoot.
            case 7:
                {
                    if (posX > GameCanvas.player.posX) {
                        int distance = posX - GameCanvas.player.posX << 8;
                        motion[2] = -Math.min(1792, distance);
                    } else {
                        int distance = GameCanvas.player.posX - posX << 8;
                        motion[2] = Math.min(1792, distance);
                    }
                    if (posY > GameCanvas.player.posY) {
                        int distance = posY - GameCanvas.player.posY << 8;
                        motion[3] = -Math.min(1792, distance);
                    } else {
                        int distance = GameCanvas.player.posY - posY << 8;
                        motion[3] = Math.min(1792, distance);
                    }
                    handlePickup(true);
                    return;
                }
            case 9:
                // Sequence 1 pushes left and any other sequence pushes right, then the actor falls
                // in phase 18.
                if (isCycleDone()) {
                    int pushX;
                    if (action == 1) {
                        pushX = -3840;
                    } else {
                        pushX = 3840;
                    }
                    move(pushX, 1280);
                    setSequence(3);
                    ensureTransform();
                    collisionFlags = 16777217;
                    phase = 18;
                    return;
                }
                return;
            case 18:
                break;
            // Same homing as phase 7 at 1536, aiming 54 pixels above the player. Once both speeds
            // reach zero the actor blocks the player and switches to phase 2.
            case 19:
                {
                    if (posX > GameCanvas.player.posX) {
                        int distance = posX - GameCanvas.player.posX << 8;
                        motion[2] = -Math.min(1536, distance);
                    } else {
                        int distance = GameCanvas.player.posX - posX << 8;
                        motion[2] = Math.min(1536, distance);
                    }
                    int targetY = GameCanvas.player.posY - 54;
                    if (posY > targetY) {
                        int distance = posY - targetY << 8;
                        motion[3] = -Math.min(1536, distance);
                    } else {
                        int distance = targetY - posY << 8;
                        motion[3] = Math.min(1536, distance);
                    }
                    if (motion[2] == 0 && motion[3] == 0) {
                        clearSpeed();
                        GameCanvas.player.owner = this;
                        GameCanvas.player.setSequence(60);
                        phase = 2;
                        return;
                    }
                    return;
                }
            case 25:
                {
                    int attack;
                    // When the actor is within 26 pixels of the camera's top reference row and
                    // lookup 13 yields an attack, it starts that attack. Bit 4 of slot 1 also adds
                    // it to the on-screen counter.
                    if (posY - (GameCanvas.cameraY - 91) <= 26 && (attack = readLookup(13)) >= 0) {
                        if ((getParam(1) & 4) != 0) {
                            collisionFlags &= 0xfeffffff;
                            showCounter(sprite, action);
                        }
                        clearSpeed();
                        startAttack(attack);
                        return;
                    }
                    // This flies toward screen point (143, 26) relative to the camera corner. The
                    // dominant axis moves at a fixed 10240 (40 px per tick), and the other axis is
                    // divided by the step count plus 1, which avoids division by zero.
                    int relX = posX - (GameCanvas.cameraX - 88);
                    int relY = posY - (GameCanvas.cameraY - 91);
                    int dx = 143 - relX;
                    int dy = 26 - relY;
                    if (Math.abs(dx) > Math.abs(dy)) {
                        motion[2] = (dx < 0 ? -1 : 1) * 10240;
                        motion[3] = (dy << 8) / ((Math.abs(dx) << 8) / 10240 + 1);
                        return;
                    }
                    motion[2] = (dx << 8) / ((Math.abs(dy) << 8) / 10240 + 1);
                    motion[3] = (dy < 0 ? -1 : 1) * 10240;
                    return;
                }
            case 27:
                if (motion == null) {
                    ensureTransform();
                }
                collisionFlags = 16777217;
                phase = 28;
                return;
            case 28:
                // The actor keeps falling until it lands or leaves the near range (visibility above
                // 1). Then the kind decides whether it resets, shatters or just stops.
                if (!hasLanded() && this.visibility <= 1) {
                    break;
                }
                clearSpeed();
                phase = 2;
                collisionFlags &= ~1;
                if (kind == 7) {
                    phase = 0;
                    collisionFlags = 0;
                    break;
                }
                if (kind == 144) {
                    setSequenceThen(4, 0, false);
                    phase = 0;
                    collisionFlags = 0;
                    timer = 0;
                    break;
                }
                if (kind == 13) {
                    shatter();
                    return;
                }
                if (kind == 32) {
                    timer = 0;
                }
                break;
            case 36:
                // Phase 36 mirrors phase 5, but the grab only starts when onContact reports
                // success.
                if (contactActor != null) {
                    if (contactActor.onContact(this)) {
                        clearSpeed();
                        moveTo(contactActor.posX << 8, contactActor.posY << 8);
                        phase = 41;
                        setSequence(7);
                        GameCanvas.grabActive = true;
                        GameCanvas.inputBlocked = true;
                        createActor(19, posX, posY - 60).facingLeft = facingLeft;
                        return;
                    }
                    return;
                }
                if ((blockFlags & ~0xc0000) != 0) {
                    if ((blockFlags & 0x200000) == 0) {
                        GameCanvas.heldActor = null;
                        shatter();
                        return;
                    }
                    return;
                }
                if (Math.abs(posX - originX) >= 180) {
                    GameCanvas.heldActor = null;
                    shatter();
                    return;
                }
                return;
            case 40:
                // Wall hits reverse horizontal speed to a fixed 1689. Each floor or ceiling bounce
                // adds 459 to the vertical speed: the first bounce is -2907 and the tenth is
                // -7038.
                if ((blockFlags & 4) != 0) {
                    if (motion[2] > 0) {
                        motion[2] = -1689;
                    } else {
                        motion[2] = 1689;
                    }
                }
                if ((blockFlags & 8) != 0) {
                    stateCounter++;
                    int speedY = -2448 + stateCounter * -459;
                    if (motion[3] > 0) {
                        motion[3] = speedY;
                    } else {
                        motion[3] = -speedY;
                    }
                    setBoundsY(-10240, 10240);
                }
                // After ten bounces the motion ends on the next tick that is moving downward.
                if (stateCounter >= 10 && motion[3] > 0) {
                    finishBounce();
                    return;
                }
                handlePickup(true);
                return;
            case 41:
                // The sound is tied to frame 24 of the grab animation. Once the cycle ends, the
                // grab and input locks clear.
                if (action == 7 && frame == 24) {
                    GameCanvas.playSound(26);
                }
                if (action == 7 && isCycleDone()) {
                    phase = 18;
                    collisionFlags = 16777216;
                    clearSpeed();
                    GameCanvas.heldActor = null;
                    GameCanvas.grabActive = false;
                    GameCanvas.inputBlocked = false;
                    setSequence(0);
                    return;
                }
                return;
            case 42:
                // Phase 42 relaunches the actor horizontally at 5120 opposite to its facing.
                if (action == 5 && isCycleDone()) {
                    setBoundsX(-5120, 5120);
                    motion[2] = facingLeft ? -5120 : 5120;
                    collisionFlags = 16777734;
                    originX = posX;
                    GameCanvas.heldActor = this;
                    phase = 36;
                    setSequence(8);
                    return;
                }
                return;
            default:
                // A lifetime of 9999 or more with flag 32 removes the actor.
                if (isStatSet(32) && actorId >= 9999) {
                    GameCanvas.removeActor(this);
                    return;
                }
                // Kind 32 shatters once its timer passes 72 ticks.
                if (kind == 32) {
                    timer++;
                    if (timer > 72) {
                        shatter();
                    }
                }
                flags &= ~0x20000;
                if (GameCanvas.boss != null && GameCanvas.boss.kind == 104 && kind == 13 && getParam(2) < 0) {
                    phase = 27;
                    GameCanvas.player.dropTow();
                    return;
                }
                if (phase != 8) {
                    handlePickup(true);
                }
                if (kind == 144) {
                    startRetreat();
                }
                return;
        }
        handlePickup(true);
        if (kind == 144) {
            startRetreat();
            return;
        }
    }

    /**
     * Item 3 is added (converted) only when the count is already positive. Otherwise it falls into
     * the default case. Item 5 adds one less than amount, because one unit is handled by the
     * notification. Item 7 only fires an event.
     */
    private static void grantReward(int item, int amount) {
        switch (item) {
            case 3:
                {
                    int count;
                    if ((count = GameCanvas.getValue(3)) > 0) {
                        if (count < GameCanvas.getValue(8)) {
                            GameCanvas.notifyItem(3);
                        }
                        GameCanvas.setValue(item, GameCanvas.getValue(item) + GameCanvas.scaleDamage(amount, false), true);
                        return;
                    }
                    GameCanvas.setValue(item, GameCanvas.getValue(item) + amount, true);
                    break;
                }
            case 5:
                GameCanvas.notifyItem(1);
                if (amount > 1) {
                    GameCanvas.setValue(item, GameCanvas.getValue(item) + amount - 1, true);
                    return;
                }
                break;
            case 7:
                GameCanvas.triggerEvent(9);
                return;
            default:
                GameCanvas.setValue(item, GameCanvas.getValue(item) + amount, true);
                break;
        }
    }

    /**
     * Saves the actor's pre-grab position, then snaps it to the holder's fixed-point position with
     * a kind-specific carried pose and shape. Kinds without a case are left unattached.
     */
    private void attachTo(Actor holder) {
        GameCanvas.grabX = posX;
        GameCanvas.grabY = posY;
        short[] shape;
        switch (kind) {
            case 13:
                {
                    moveTo(holder.motion[4], holder.motion[5]);
                    setSequenceThen(4, action, true);
                    collisionFlags &= ~1;
                    setShapeBuffer(GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt);
                    return;
                }
            case 29:
                {
                    moveTo(holder.motion[4], holder.motion[5]);
                    setSequenceThen(7, 8, true);
                    shape = GameCanvas.grabShapeCarry;
                    break;
                }
            case 32:
            case 33:
                {
                    timer = 0;
                    moveTo(holder.motion[4], holder.motion[5]);
                    setSequenceThen(11, action, true);
                    phase = 6;
                    markShown(2);
                    collisionFlags &= ~1;
                    shape = GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt;
                    break;
                }
            case 112:
                {
                    moveTo(holder.motion[4], holder.motion[5]);
                    setSequenceThen(4, action, true);
                    collisionFlags &= ~1;
                    setShapeBuffer(GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt);
                    return;
                }
            case 144:
                {
                    timer = 0;
                    moveTo(holder.motion[4], holder.motion[5]);
                    setSequenceThen(1, 2, true);
                    collisionFlags &= ~1;
                    setShapeBuffer(GameCanvas.player.kind == 0 ? GameCanvas.grabShapeDefault : GameCanvas.grabShapeAlt);
                    return;
                }
            default:
                return;
        }
        setShapeBuffer(shape);
    }

    /**
     * Mode 1 throws horizontally from 28 pixels above the player. Mode 2 aims at a target, taking
     * one step per 20 horizontal pixels plus one, so equal X still takes one step. Any other mode
     * only places the actor on the player.
     */
    private void launch(int mode, int dir, int targetX, int targetY) {
        flags &= ~0x200;
        GameCanvas.playSound(8);
        if (mode == 1) {
            moveTo(GameCanvas.player.posX << 8, GameCanvas.player.posY - 28 << 8);
            setBoundsX(-5120, 5120);
            motion[2] = dir == -1 ? -5120 : 5120;
            collisionFlags = 16777734;
            GameCanvas.onThrow();
            phase = 5;
            originX = posX;
            flags |= 0x20000;
            if (kind == 144) {
                GameCanvas.heldActor = this;
            }
        } else if (mode == 2) {
            setBoundsX(-10000, 10000);
            setBoundsY(-10000, 10000);
            // For example, targetX 100 pixels away gives 6 steps, so motion[2] = 25600/6 = 4266.
            int steps = Math.abs(targetX - posX) / 20 + 1;
            motion[2] = (targetX - posX << 8) / steps;
            motion[3] = (targetY - posY << 8) / steps;
            collisionFlags = 16777734;
            GameCanvas.onThrow();
            phase = 5;
            originX = posX;
            flags |= 0x20000;
        } else {
            moveTo(GameCanvas.player.posX << 8, GameCanvas.player.posY << 8);
            GameCanvas.throwX = posX;
            GameCanvas.throwY = posY;
        }
        collisionFlags |= 0x200;
        if (kind == 29) {
            setSequence(9);
            return;
        }
        if (kind == 144) {
            setSequence(3);
            return;
        }
        if (kind == 33 || kind == 32) {
            markShown(4);
        }
    }

    private boolean onContact(Actor other) {
        if (category == 6) {
            if (kind == 148 || kind == 93) {
                facingLeft = other.facingLeft;
            }
            setStat(8192);
            return true;
        }
        setStat(65536);
        return true;
    }

    private void shatter() {
        switch (kind) {
            case 13:
                if (GameCanvas.boss != null && GameCanvas.boss.kind == 104 && kind == 13 && getParam(2) < 0) {
                    startSpecial(7);
                    animFrames[0] = -1;
                    return;
                }
                clearSpeed();
                setRestoreDelay(getParam(2) + sprite.getAnimDuration(5));
                startSpecial(5);
                return;
            case 29:
                startAttack(5);
                return;
            case 32:
                clearSpeed();
                startAttack(12);
                break;
            case 33:
                clearSpeed();
                setRestoreDelay(getParam(2) + sprite.getAnimDuration(12));
                startSpecial(12);
                return;
            case 144:
                clearSpeed();
                setRestoreDelay(getParam(2) + sprite.getAnimDuration(4));
                startSpecial(4);
                return;
            default:
                break;
        }
    }

    private static void showCounter(SpriteFont iconSprite, int icon) {
        // When five icons are already shown, the counter restarts from the first slot.
        if (counterCount >= 5) {
            counterCount = 0;
        }
        counterSprite = iconSprite;
        counterIcons[counterCount++] = icon;
        counterTimer = 36;
        counterFrame = 0;
    }

    static void drawCounter() {
        // Runs for 36 frames after the last icon. The row width counts each icon with a 2-pixel
        // overlap.
        if (--counterTimer > 0 && counterSprite != null) {
            GameCanvas.measureFrame(counterSprite, 0, 0, 0);
            counterFrame = (counterFrame + 1) % counterSprite.getFrameCount(0);
            int width = GameCanvas.frameRect[2] * counterCount + -2 * (counterCount - 1);
            int x = GameCanvas.frameRect[0] + 140 - width / 2;
            // A partial set shows the icons with an n/5 label. The text colour blinks every 3
            // frames.
            if (counterCount < 5) {
                String label = new StringBuffer().append(counterCount).append("/").append(5).toString();
                for (int i = 0; i < counterCount; i++) {
                    counterSprite.paintFrame(GameCanvas.graphics, counterIcons[i], counterFrame, x, 52, 0, 0, 0);
                    x += GameCanvas.frameRect[2] - 2;
                }
                GameCanvas.fonts[0].setActivePalette(counterTimer % 6 < 3 ? 3 : 6);
                GameCanvas.fonts[0].drawText(GameCanvas.graphics, label.getBytes(), 140, 72, Graphics.HCENTER | Graphics.BOTTOM);
                return;
            }
            // A full set of five icons slides together before the combined icon is shown.
            if (counterTimer > 18) {
                for (int i = 0; i < counterCount; i++) {
                    int iconX = GameCanvas.interpolate(x, x, 140, GameCanvas.clamp(counterTimer, 18, 36), 36, 18);
                    counterSprite.paintFrame(GameCanvas.graphics, counterIcons[i], counterFrame, iconX, 52, 0, 0, 0);
                    x += GameCanvas.frameRect[2] - 2;
                }
            } else {
                GameCanvas.drawFrame(counterSprite, 0, counterFrame, 140, 52, 0, 100, 0);
            }
            GameCanvas.fonts[0].setActivePalette(counterTimer % 4 < 2 ? 3 : 6);
            GameCanvas.fonts[0].drawText(GameCanvas.graphics, GameCanvas.getText(31), 140, 72, Graphics.HCENTER | Graphics.BOTTOM);
            // On the last frame of a complete set, item 5 is incremented once.
            if (counterTimer == 1) {
                GameCanvas.playSound(14);
                GameCanvas.setValue(5, GameCanvas.getValue(5) + 1, false);
            }
        }
    }

    private void handlePickup(boolean requireOverlap) {
        if (this.kind == 144 && GameCanvas.player.targetBounds != null && overlaps(this.bounds, GameCanvas.player.targetBounds)
                && (this.phase == 18 || this.phase == 0) && !GameCanvas.isHeld(this) && this.hasTransform()
                && this.motion[2] == 0 && this.motion[3] == 0) {
            setNearest(this, 0);
        }

        copyBox(GameCanvas.player.bounds, scratchBox);
        if (this.kind == 0) {
            // Takes only the lower part of the hero box: its top is set 44 (kind 0) or 25 (kind
            // 113) pixels above its bottom.
            scratchBox[1] = (short) (scratchBox[3] - 44);
        } else if (this.kind == 113) {
            scratchBox[1] = (short) (scratchBox[3] - 25);
        }

        // With requireOverlap false the hit is handled without checking overlap; with
        // requireOverlap true the hero's bounds must overlap, using a shortened box for kinds 0
        // and 113.
        if (!requireOverlap || overlaps(this.bounds, scratchBox)) {
            int hitType = readLookup(12);
            short hitFlags = getParam(1);

            if (hitType == 7 && requireOverlap) {
                this.ensureTransform();
                this.setBoundsX(-1536, 1536);
                this.setBoundsY(-1536, 1536);
                this.setSequence(0);
                this.phase = 19;

                GameCanvas.player.setAction(18);
                GameCanvas.refreshHud();
                GameCanvas.player.setSequence(0);
                return;
            }

            // Flag 4 awards score directly instead of counting a stat; flag 8 bursts ten pieces,
            // each given a different start frame from 0 to 9.
            if ((hitFlags & 4) != 0) {
                GameCanvas.award(this.itemKey, 1, true);
            } else {
                countStat(hitType, hitFlags);
            }

            if (this.kind == 8 && GameCanvas.boss != null
                    && (GameCanvas.boss.kind == 66 || GameCanvas.boss.kind == 104)) {
                GameCanvas.boss.params[10]--;
            }

            if (hitType == 4) {
                if (this.phase != 5 && this.phase != 27 && this.phase != 28 && !GameCanvas.isHeld(this)
                        && this.hasTransform() && this.motion[2] == 0 && this.motion[3] == 0) {
                    if (this.kind == 144) {
                        this.setNearest(this, 3);
                        return;
                    }
                    this.trackNearest(this, 3);
                }
                return;
            }

            if ((hitFlags & 4) == 0) {
                if ((hitFlags & 8) != 0) {
                    for (int i = 0; i < 10; i++) {
                        Actor piece = Actor.createActor(2, posX, posY);
                        piece.collisionFlags = 16777280;
                        piece.ensureTransform();
                        piece.setBoundsX(-1792, 1792);
                        piece.setBoundsY(-1792, 1792);
                        piece.flags |= 0xa0010;
                        piece.startWait(i, 7);
                        GameCanvas.addActor(piece);
                    }
                } else {
                    grantReward(hitType, getParam(0));
                }
            }

            // Type 1 is consumed on contact: sound, award and removal, so nothing below runs for
            // it.
            if (hitType == 1) {
                GameCanvas.playSound(3);
                GameCanvas.award(this.itemKey, 1, hitType == 5);
                GameCanvas.removeActor(this);
                return;
            }

            if ((hitFlags & 2) != 0) {
                GameCanvas.player.startFloat(GameCanvas.getValue(2));
            }

            if ((hitFlags & 1) != 0) {
                this.setRestoreDelay(this.getParam(2));
                this.clearFlagBits();
            } else {
                if (hitType != 1) {
                    // Type 0 is not removed; it is launched with a wide velocity range and parked
                    // in phase 25.
                    if (hitType == 0) {
                        if ((hitFlags & 4) == 0 && (hitFlags & 8) == 0) {
                            GameCanvas.playSound(2);
                        } else {
                            GameCanvas.playSound(3);
                            if ((hitFlags & 8) != 0) {
                                flags &= ~0x80;
                            }
                        }
                        this.ensureTransform();
                        this.setBoundsX(-10240, 10240);
                        this.setBoundsY(-10240, 10240);
                        this.collisionFlags |= 0x40;
                        this.flags |= 0x20000;
                        this.phase = 25;
                        return;
                    }

                    int attackSequence;
                    // A negative lookup value means no follow-up attack, so the actor is awarded
                    // and removed instead.
                    if ((attackSequence = readLookup(13)) >= 0) {
                        resetAnimation();
                        this.startAttack(attackSequence);
                    } else {
                        GameCanvas.award(this.itemKey, 1, hitType == 5);
                        GameCanvas.removeActor(this);
                    }
                }

                if (hitType != 0) {
                    if (hitType == 5) {
                        GameCanvas.playSound(14);
                    } else {
                        GameCanvas.playSound(3);
                    }
                }
            }

            // Reached after the animation or attack branch; stops the actor and clears its draw
            // flags.
            this.clearSpeed();
            this.collisionFlags = 0;
        }
    }

    static boolean canStartAction() {
        if (GameCanvas.player.timer <= 0 && !isKeyHeld()) {
            return false;
        }
        return true;
    }

    private static boolean isKeyHeld() {
        if (GameCanvas.getValue(6) != 0) {
            return true;
        }
        return false;
    }

    final void startJump(int jumpType) {
        if (this.phase != 18) {
            this.flags |= 0x20000;
            this.phase = 9;
            this.setSequence(jumpType == 1 ? 2 : 1);
        }
    }

    private void startRetreat() {
        // Stat 64 gates the retreat; without it nothing changes.
        if (this.consumeStat(64)) {
            GameCanvas.onRetreat();
            this.facingLeft = GameCanvas.player.facingLeft;
            this.phase = 42;
            this.flags |= 0x20000;
            this.setSequence(5);
        }
    }

    private void updateChaser() {
        short trailRow = this.getParam(2);
        if (GameCanvas.player.targetBounds != null && overlaps(this.bounds, GameCanvas.player.targetBounds)
                && this.kind == 49) {
            this.trackNearest(this, 0);
        }

        switch (this.phase) {
            case 0:
                this.clearSpeed();
                this.collisionFlags = 16777220;
                this.phase = 2;
                return;

            case 32:
                // getParam(0) is a velocity in 8-bit fixed point; shifting by 8 gives whole
                // pixels, so delay moves left by that many pixels each tick until it reaches posX.
                this.delay -= this.getParam(0) >> 8;
                if (this.delay <= this.posX) {
                    this.phase = 7;
                }
                // fall through
            case 7: {
                if (this.kind == 49 && this.consumeStat(64)) {
                    GameCanvas.triggerAlert();
                    this.setSequence(12);
                    this.phase = 36;
                    return;
                }
                short screenX = this.getParam(4);

                int targetX;
                if (this.phase == 32) {
                    // This simplifies to targetX = delay: the two centerX-88 terms cancel.
                    targetX = GameCanvas.cameraX - 88 + (this.delay - (GameCanvas.cameraX - 88));
                } else if (screenX == -1) {
                    targetX = GameCanvas.player.posX;
                } else {
                    targetX = GameCanvas.cameraX - 88 + screenX;
                }

                if (this.posX > targetX) {
                    // The step toward the target is the remaining distance in fixed point, clamped
                    // to the configured speed, so the actor never overshoots: 3 px away at speed
                    // 1024 (4 px) gives -768.
                    this.motion[2] = Math.max((targetX - this.posX) << 8, -this.getParam(0));
                } else {
                    this.motion[2] = Math.min((targetX - this.posX) << 8, this.getParam(0));
                    if (this.phase != 32) {
                        this.setFacing(true);
                    }
                }

                if (this.posY > GameCanvas.player.posY) {
                    this.motion[3] = Math.max((GameCanvas.player.posY - this.posY) << 8, -this.getParam(1));
                } else {
                    this.motion[3] = Math.min((GameCanvas.player.posY - this.posY) << 8, this.getParam(1));
                }

                this.checkHitPlayer();

                if (trailRow >= 0) {
                    this.spawnTrail(trailRow);
                    this.followTrail(trailRow);
                }
                break;
            }

            case 31: // dash toward the target
                this.checkHitPlayer();
                this.delay -= this.getParam(0) >> 8;
                // Phase 31 runs for timer ticks from startDash, then switches to phase 32 and
                // clamps the X velocity range back to the normal speed.
                if (this.timer > 0) {
                    this.timer--;
                } else {
                    this.motion[0] = 0;
                    this.phase = 32;
                    this.setBoundsX(-this.getParam(0), this.getParam(0));
                    this.setSequence(2);
                }
                return;
            case 36:
                if (this.isCycleDone()) {
                    this.flags &= ~0x20;
                    this.flags &= ~0x80;
                    this.phase = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void checkHitPlayer() {
        if (overlaps(this.bounds, GameCanvas.player.bounds)) {
            this.onTouchPlayer();
        }
    }

    private int trailStepX(int trailRow) {
        // Trail rows store pairs per step: even index is a wait time, odd index an X offset from
        // the left screen edge (centerX-88 for a 176 pixel wide view).
        return GameCanvas.trailTable[trailRow][(this.stateCounter << 1) + 1] + (GameCanvas.cameraX - 88);
    }

    private void followTrail(int trailRow) {
        // Only runs once spawnTrail has created the owner; stateCounter advances one trail step each
        // time the timer reaches zero and the timer reloads from the next pair, so the table row
        // ends with a wait of 0.
        if (this.owner != null && this.timer > 0) {
            if (GameCanvas.shouldTick()) {
                this.timer--;
            }

            if (this.timer == 0) {
                int trailX = this.trailStepX(trailRow);
                int trailY = GameCanvas.cameraY - 91;
                this.groundY(trailX, GameCanvas.player.posY, 8);
                this.owner.moveTo(trailX << 8, trailY << 8);
                this.stateCounter++;
                this.timer = GameCanvas.trailTable[trailRow][this.stateCounter << 1];
            }
        }
    }

    private void spawnTrail(int trailRow) {
        short[] steps = GameCanvas.trailTable[trailRow];
        if (this.owner == null) {
            if (this.timer > 0) {
                if (GameCanvas.shouldTick()) {
                    this.timer--;
                }

                if (this.timer == 0) {
                    // The owner actor is created once and then repositioned by followTrail; timer
                    // 6 delays the first follow step.
                    this.owner = Actor.createActor(46, this.posX + 15, this.posY - 10);
                    this.owner.category = 18;
                    this.owner.flags |= 0x20000;
                    this.owner.sprite = GameCanvas.loadSprite(14, 2);
                    this.owner.setSequence(0);
                    int trailX = this.trailStepX(trailRow);
                    int trailY = GameCanvas.cameraY - 91;
                    GameCanvas.measureFrame(this.owner.sprite, 0, 0);
                    // Places the spawned sprite so its frame bottom offset (frameRect[3]) sits
                    // below the fixed Y line centerY-91.
                    int spawnY = trailY + GameCanvas.frameRect[3];
                    this.owner.moveTo(trailX << 8, spawnY << 8);
                    this.timer = 6;
                    return;
                }
            } else {
                // A stored wait of 0 becomes 1 so that the decrement in the next branch reaches
                // zero and spawns, instead of re-reading the table forever.
                this.timer = steps[(this.stateCounter << 1) + 0];
                if (this.timer == 0) {
                    this.timer = 1;
                }
            }
        }
    }

    final void startWalk() {
        this.flags |= 0xa0;
        this.phase = 7;
        if (this.kind == 49) {
            setParam(0, this.getParam(0) << 8);
            setParam(1, 0);
            if (this.getParam(2) == 0) {
                setParam(2, GameCanvas.stageValues[GameCanvas.level - 1]);
            } else {
                setParam(2, -1);
            }
        }
        this.setBoundsX(-this.getParam(0), this.getParam(0));
        this.setBoundsY(-this.getParam(1), this.getParam(1));
        this.collisionFlags |= 0x40;
        this.stateCounter = 0;
        short trailRow;
        if ((trailRow = this.getParam(2)) >= 0) {
            this.spawnTrail(trailRow);
        }
    }

    final void stop() {
        this.phase = 2;
        this.clearSpeed();
        // Removes the trail actor spawned by spawnTrail so it does not stay in the scene after the
        // walker stops.
        if (this.owner != null) {
            GameCanvas.removeActor(this.owner);
            this.owner = null;
        }
    }

    private void onTouchPlayer() {
        short contactDamage;
        // A negative contactDamage disables contact handling for this actor.
        if ((contactDamage = this.getParam(3)) < 0) {
            return;
        }
        if (this.kind == 49) {
            applyDamage(contactDamage, 32);
            GameCanvas.playSound(28);
            // The hero is launched only when lastMode is not 10; in mode 10 the coins are spent
            // without knockback.
            if (Actor.lastMode != 10) {
                GameCanvas.player.startBounce(1, 9, 3072, 4096, 0, 512);
                return;
            }
        } else if (contactDamage > 0) {
            GameCanvas.player.hurtFrom(this, contactDamage, false);
        }
    }

    private void startDash(int accelX, int duration) {
        this.motion[0] = accelX << 8;
        this.setBoundsX(-25600, 25600);
        this.timer = duration;
        this.delay = this.posX;
        this.phase = 31;
    }

    private void updateMovement() {
        if (GameCanvas.paused) {
            return;
        }

        switch (this.phase) {
            case 0: {
                short limit = this.getParam(0);
                // Param 1 is the id of the level rect the actor stays in.
                int area = this.getParam(1);
                this.clearSpeed();
                // limit is in whole pixels; shifting by 8 turns it into the same 8-bit fixed point
                // as the velocities, so 6 becomes 1536 (6.0 px per tick).
                this.setBoundsX(-(limit << 8), limit << 8);
                this.setBoundsY(-(limit << 8), limit << 8);
                this.motion[2] = limit << 8;
                this.motion[3] = -(limit << 8);
                // targetBounds is allocated once and reused across restarts; when area is not
                // positive it keeps whatever it held, so case 3 relies on it being set before this
                // point.
                if (this.targetBounds == null) {
                    this.targetBounds = new short[4];
                }

                if (area > 0) {
                    // currentRect holds x, y, width, height; turn it into bounds
                    loadRect(findRect(area));
                    // Converts width and height into right and bottom edges in place, so currentRect
                    // holds X0,Y0,X1,Y1 after these two lines; the cast to short wraps if the sum
                    // exceeds 32767.
                    Actor.currentRect[2] = (short) (Actor.currentRect[0] + Actor.currentRect[2]);
                    Actor.currentRect[3] = (short) (Actor.currentRect[1] + Actor.currentRect[3]);
                    this.setBox(this.targetBounds, Actor.currentRect[0], Actor.currentRect[1], Actor.currentRect[2], Actor.currentRect[3]);
                }

                // originX and originY save the spawn position so case 42 can move the actor back to
                // it.
                this.originX = this.posX;
                this.originY = this.posY;
                this.flags |= 0x20000;
                this.phase = 3;
                return;
            }

            case 3: {
                if (Actor.overlaps(GameCanvas.player.bounds, this.bounds)) {
                    GameCanvas.player.hurtFrom(this, 1, false);
                }

                int xSide = (this.motion[2] >= 0) ? 2 : 0;
                int ySide = (this.motion[3] >= 0) ? 3 : 1;
                // Signs come from the edge index: 2-1 gives +1 and 0-1 gives -1 for X, 3-2 gives
                // +1 and 1-2 gives -1 for Y, so a positive overshoot always means the leading edge
                // is past the area edge.
                int xSign = xSide - 1;
                int ySign = ySide - 2;
                // Example: moving right with bounds[2]=130 and targetBounds[2]=120 gives xOver =
                // 1*(130-120) = 10, outside by 10; a value of 0 or less means still inside.
                int xOver = xSign * (this.bounds[xSide] - this.targetBounds[xSide]);
                int yOver = ySign * (this.bounds[ySide] - this.targetBounds[ySide]);
                if (xOver <= 0 && yOver <= 0) {
                    break;
                }

                // left the area: reverse the direction on the axis that overshot most
                if (xOver > yOver) {
                    this.motion[2] = -this.motion[2];
                    return;
                }

                this.motion[3] = -this.motion[3];
                return;
            }

            case 42:
                // Counts timer down once per update; when it goes below zero the actor resumes its
                // patrol from the saved home point with a fresh diagonal velocity.
                if (--this.timer < 0) {
                    short rate = this.getParam(0);
                    this.motion[2] = rate << 8;
                    this.motion[3] = -(rate << 8);
                    this.flags |= 0x80;
                    this.setSequence(0);
                    this.moveTo(this.originX << 8, this.originY << 8);
                    this.phase = 3;
                }
                break;
            case 43:
                if (this.isCycleDone()) {
                    this.flags &= ~0x80;
                    this.phase = 2;
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void startAttack(int sequence) {
        this.flags |= 0x20000;
        this.setSequence(sequence);
        this.category = 3;
        this.collisionFlags = 0;
    }

    private void startSpecial(int sequence) {
        this.flags |= 0x20000;
        this.setSequence(sequence);
        this.category = 11;
        this.collisionFlags = 0;
    }

    private void checkRemove() {
        if (this.isCycleDone()) {
            GameCanvas.removeActor(this);
        }
    }

    private void hideWhenDone() {
        if (this.isCycleDone()) {
            this.category = this.animFrames[4];
            this.clearFlagBits();
        }
    }

    private void setRestoreDelay(int ticks) {
        this.animFrames[0] = ticks;
    }

    // grid-based tile object update
    private void updateGrid() {
        if (this.phase == 0) {
            this.phase = 2;
        } else if (this.phase == 2) {
            short unitsW = this.getParam(3);
            short unitsH = this.getParam(4);
            int tileW = this.readLookup(6);
            int tileH = this.readLookup(7);
            for (int x = 0; x < unitsW; x++) {
                for (int y = 0; y < unitsH - 1; y++) {
                    // A cell that is still full (-1) above an emptied cell (-2) falls: it becomes
                    // empty and spawns a piece, but only when it does not touch the hero.
                    if (this.grid[x][y] == -1 && this.grid[x][y + 1] == -2) {
                        int left = this.bounds[0] + x * tileW;
                        int top = this.bounds[1] + y * tileH;
                        this.setBox(scratchBox, left, top, left + tileW, top + tileH);
                        if (!intersectsRect(GameCanvas.player.bounds, scratchBox) && !Actor.overlaps(GameCanvas.player.bounds, scratchBox)) {
                            this.grid[x][y] = -2;
                            GameCanvas.setCollision(1, this.readLookup(12), scratchBox);
                            GameCanvas.addActor(Actor.createActor(11, left + (tileW >> 1), top + tileH));
                        }
                    }
                }
            }
        } else if (this.phase == 6) {
            short unitsW = this.getParam(3);
            short unitsH = this.getParam(4);
            boolean alive = false;
            for (int x = 0; x < unitsW; x++) {
                for (int y = 0; y < unitsH; y++) {
                    if (this.grid[x][y] == -2) {
                        this.markTile(x + 1, y);
                        this.markTile(x - 1, y);
                        this.markTile(x, y + 1);
                        this.markTile(x, y - 1);
                        // -3 marks a cell whose neighbours were already spread to, so each emptied
                        // cell spreads only once; phase 6 ends when a whole pass finds no -2 cell.
                        this.grid[x][y] = -3;
                        alive = true;
                    }
                }
            }
            if (!alive) {
                this.flags &= ~0xa0000;
                this.phase = 2;
            }
        }
    }

    private void markTile(int x, int y) {
        // Neighbour coordinates from the spread may fall outside the grid, so both axes are
        // range-checked before indexing.
        if (x >= 0 && x < this.getParam(3)) {
            if (y >= 0 && y < this.getParam(4)) {
                if (this.grid[x][y] == -1) {
                    if ((this.getParam(0) & 8) != 0) {
                        this.placeTile(x, y, 15, this.drawLayer);
                    } else {
                        this.placeTile(x, y, -1, 12);
                    }
                }
            }
        }
    }

    // returns true when the tile at the given cell may be crossed
    private boolean canMoveInto(Actor mover, int mapX, int mapY) {
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        // Positions passed in are multiplied by 16 before subtracting the grid origin, so the
        // caller's units are 1/16 of a pixel; cells outside the grid are not range-checked here.
        int tileX = (mapX * 16 - this.bounds[0]) / tileW;
        int tileY = (mapY * 16 - this.bounds[1]) / tileH;
        if (this.grid[tileX][tileY] == -3) {
            return true;
        }

        short gridMode = this.getParam(0);
        if (mover == GameCanvas.player) {
            if ((gridMode & 1) != 0 && Actor.isBreakMode()) {
                // A local array is used instead of a static scratch box such as scratchBox, so this test
                // does not overwrite it.
                short[] cellBounds = new short[4];
                int left = this.bounds[0] + tileX * tileW;
                int top = this.bounds[1] + tileY * tileH;
                this.setBox(cellBounds, left, top, left + tileW, top + tileH);
                if (!Actor.isInsideRegion(cellBounds)) {
                    if (Actor.lastMode == 5) {
                        GameCanvas.player.setStat(1);
                        GameCanvas.player.flags |= 0x40;
                    }

                    this.placeTile(tileX, tileY, -1, 12);
                    return true;
                }
                return false;
            }

            if ((gridMode & 2) != 0 && this.isHazardTile(tileX, tileY)) {
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }

            if ((gridMode & 4) != 0 && mover.category == 0 && Actor.isStomping()) {
                Actor.grabIndex = this.actorId;
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }
        }

        if (mover.kind != 13 && mover.kind != 29) {
            if (mover.kind == 92 || mover.kind == 147) {
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }
            if (mover.kind == 20 && this.action == 4) {
                this.placeTile(tileX, tileY, -1, 12);
                return true;
            }
        } else if (mover.phase == 5) {
            this.placeTile(tileX, tileY, -1, 12);
            return true;
        }

        // Only kinds 32 and 33 start a spreading clear from the hit cell; they still get false, so
        // they are blocked while the grid spreads.
        if (mover.kind != 33 && mover.kind != 32) {
            return false;
        }

        this.markTile(tileX, tileY);
        this.flags |= 0xa0000;
        this.phase = 6;
        mover.shatter();
        return false;
    }

    private static boolean isBreakMode() {
        return Actor.isMovementState();
    }

    private boolean isHazardTile(int col, int row) {
        boolean hazard = false;
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int left = this.bounds[0] + col * tileW;
        int top = this.bounds[1] + row * tileH;
        this.setBox(scratchBox, left, top, left + tileW, top + tileH);
        if (intersectsRect(GameCanvas.player.bounds, scratchBox) && GameCanvas.player.motion[3] < 0) {
            hazard = true;
        } else {
            // Second test moves the hero box by one tick of X velocity (8-bit fixed point shifted
            // to pixels) to catch a cell the hero is about to enter while moving up.
            this.setBox(probeBox, GameCanvas.player.bounds[0] + (GameCanvas.player.motion[2] >> 8),
                    GameCanvas.player.bounds[1], GameCanvas.player.bounds[2] + (GameCanvas.player.motion[2] >> 8),
                    GameCanvas.player.bounds[3]);
            if (intersectsRect(probeBox, scratchBox) && GameCanvas.player.motion[3] < 0) {
                hazard = true;
            }
        }
        return hazard;
    }

    private static boolean isStomping() {
        if (Actor.lastMode == 7) {
            return true;
        }
        return false;
    }

    // true when a's top is not above b's bottom and the two overlap horizontally
    private static boolean intersectsRect(short[] a, short[] b) {
        // Returns false when a's top is above b's bottom, so only boxes at or below
        // b count.
        if (a[1] < b[3]) {
            return false;
        }

        int width = Math.max(b[2] - b[0], a[2] - a[0]);
        if (Math.abs(Math.max(b[2] - a[2], b[0] - a[0])) <= width) {
            return true;
        }
        return false;
    }

    private static boolean isAbove(short[] a, short[] b) {
        if (Actor.overlaps(a, b) && a[3] <= b[1]) {
            return true;
        }
        return false;
    }

    // clears a grid cell and spawns whatever the cell held
    private void placeTile(int col, int row, int tileId, int depth) {
        if (GameCanvas.soundDelay <= 0) {
            GameCanvas.playSound(1);
            GameCanvas.soundDelay = 5;
        }

        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int left = this.bounds[0] + col * tileW;
        int top = this.bounds[1] + row * tileH;
        int spawnX = left + (tileW >> 1);
        int spawnY = top + tileH;
        short pieceSeq = this.getParam(1);
        this.createWithFlags(this.sprite, pieceSeq, spawnX, spawnY, depth, 8192);
        this.setBox(scratchBox, left, top, left + tileW, top + tileH);
        GameCanvas.setCollision(1, this.readLookup(12), scratchBox);

        byte tile = this.grid[col][row];
        // The cell is emptied before spawning, so a spawned actor can never be produced twice from
        // the same cell.
        this.grid[col][row] = -2;
        if (tile >= 0 && GameCanvas.isAvailable(GameCanvas.items, tile, -1)) {
            int spawnKind;
            Actor spawned = Actor.createActor(spawnKind = entryType(tile), spawnX, spawnY);
            spawned.setItemKey(1 << 25, tile);
            int subtype = entrySubtype(tile);
            Actor.setupByType(spawned, subtype);
            if (spawnKind == 2 && subtype == 4) {
                spawned.extraData[1] = 4;
                spawned.extraData[2] = (short) entryParam(tile);
                spawned.sprite = GameCanvas.sprites[spawned.extraData[2]];
                spawned.setSequence(entryArg1(tile));
            }
            if (spawnKind == 2 && subtype == 8) {
                spawned.extraData[1] = 8;
                spawned.setSequence(3);
            }
            if (spawnKind == 7) {
                spawned.extraData[1] = (short) subtype;
                spawned.extraData[0] = (short) entryArg2(tile);
                spawned.extraData[2] = (short) entryArg3(tile);
            }
        }
    }

    private static void setupCreature(Actor actor) {
        actor.startWait(10, 40);
        actor.collisionFlags = 16777216;
        actor.setBoundsX(-1689, 1689);
        actor.setBoundsY(-10240, 10240);
        // Roughly even chance of starting left or right at the same X speed; Y starts at -2448
        // (about -9.6 px per tick) with 326 of downward acceleration.
        if (GameCanvas.random(100) <= 50) {
            actor.motion[2] = 1689;
        } else {
            actor.motion[2] = -1689;
        }
        actor.motion[3] = -2448;
        actor.motion[0] = 0;
        actor.motion[1] = 326;
        actor.stateCounter = 0;
        actor.flags |= 0xa0010;
    }

    private static void setupByType(Actor actor, int subtype) {
        actor.ensureTransform();
        switch (actor.kind) {
            case 2:
                if ((subtype & 8) != 0) {
                    Actor.setupCreature(actor);
                    break;
                }

                actor.startWait(10, 7);
                actor.collisionFlags = 16777280;
                actor.setBoundsX(-1792, 1792);
                actor.setBoundsY(-1792, 1792);
                actor.flags |= 0xa0010;
                break;
            case 7:
            case 8:
                actor.collisionFlags = 16777217;
                break;
            case 19:
                Actor.setupCreature(actor);
                actor.setSequence(1);
                break;
            default:
                break;
        }
        actor.hideFor(6);
        actor.flags |= 0x80;
    }

    private void initGrid(boolean snap) {
        short unitsW = this.getParam(3);
        short unitsH = this.getParam(4);
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int totalW = unitsW * tileW;
        int totalH = unitsH * tileH;
        // Snaps position down to a tile multiple; Y is offset by half a tile first so it rounds to
        // the nearest row. Example: tileW 16, posX 37 gives snapX 32.
        int snapX = this.posX / tileW * tileW;
        int snapY = (this.posY - (tileH >> 1)) / tileH * tileH;
        if (snap) {
            this.posX = snapX + (totalW >> 1);
            this.posY = snapY + totalH;
        }

        // The grid hangs from posY: bounds span totalW centred on posX and totalH above posY.
        this.setBox(this.bounds, this.posX - (totalW >> 1), this.posY - totalH, this.posX + (totalW >> 1), this.posY);

        if (snap) {
            if (this.getParam(0) != 0) {
                GameCanvas.setCollision(1, 0x4000 | this.actorId, this.bounds);
            }
            // Every cell starts full (-1); the grid is only built when snap is true.
            this.grid = new byte[unitsW][];
            for (int x = 0; x < unitsW; x++) {
                this.grid[x] = new byte[unitsH];
                for (int y = 0; y < unitsH; y++) {
                    this.grid[x][y] = -1;
                }
            }
        } else {
            GameCanvas.setCollision(1, 31, this.bounds);
        }
    }

    // draws the visible grid cells
    private void renderTiles(int deltaX, int deltaY) {
        // Bounds are shifted by the draw offset for this call and restored at the end, so the
        // shift must stay paired with the subtraction below.
        this.bounds[0] += deltaX;
        this.bounds[1] += deltaY;
        int tileW = this.readLookup(6);
        int tileH = this.readLookup(7);
        int startX = 0;
        int startY = 0;
        int endX = this.getParam(3);
        int endY = this.getParam(4);
        int camLeft = GameCanvas.viewLeft(1);
        int camTop = GameCanvas.viewTop(1, true);
        int offsetX = this.bounds[0] - camLeft;
        int offsetY = this.bounds[1] - camTop;
        // Cells left of or above the camera are skipped; the remainder keeps the partial offset of
        // the first visible cell. Kinds 82 and 151 always draw from row 0.
        if (offsetX < 0) {
            startX = -offsetX / tileW;
            offsetX %= tileW;
        }
        if (offsetY < 0 && this.kind != 82 && this.kind != 151) {
            startY = -offsetY / tileH;
            offsetY %= tileH;
        }
        int farX = this.bounds[2] - camLeft;
        int farY = this.bounds[3] - camTop;
        // 176 and 182 are the visible width and height; cells past them are dropped from the loop
        // ends.
        if (farX > 176) { // screen width
            endX -= (farX - 176) / tileW;
        }
        if (farY > 182 && this.kind != 82 && this.kind != 151) {
            endY -= (farY - 182) / tileH;
        }

        offsetX += 0;
        // Adds 26 to screen Y for the drawn area, so cells are drawn 26 pixels lower than their
        // bounds.
        offsetY += 26;
        int drawX = offsetX + (tileW >> 1);
        int drawY = offsetY + tileH;
        int baseX = drawX;
        int baseY = drawY;
        int savedAction = this.action;

        short topSequence = this.getParam(6);

        if (this.kind == 82) {
            int baseAction = this.action;
            int baseFrame = this.frame;
            int frameCount = this.sprite.getFrameCount(baseAction);
            int columnFrame = baseFrame;

            for (int col = startX; col < endX; col++) {
                if (this.grid[col][0] >= -1) {
                    // Each column gets its own frame, stepping 3 frames per column and wrapping at
                    // the frame count; a column the hero stands on draws action 2 frame 0.
                    this.action = baseAction;
                    this.frame = columnFrame;
                    short[] cellBox = {
                            (short) (this.bounds[0] + col * tileW),
                            this.bounds[1],
                            (short) (this.bounds[0] + (col + 1) * tileW),
                            this.bounds[3]
                    };

                    if (Actor.isAbove(GameCanvas.player.bounds, cellBox)) {
                        this.action = 2;
                        this.frame = 0;
                    }

                    this.draw(drawX, drawY, 0);
                }

                columnFrame = (columnFrame + 3) % frameCount;
                drawX += tileW;
            }

            // Restores action and frame changed per column so later updates see the original
            // values.
            this.action = baseAction;
            this.frame = baseFrame;

        } else {
            for (int col = startX; col < endX; col++) {
                int rowY = drawY;
                byte[] gridCol = this.grid[col];
                for (int row = startY; row < endY; row++) {
                    this.setSequence(row == 0 && topSequence != -1 ? topSequence : savedAction);

                    if (gridCol[row] >= -1) {
                        this.draw(drawX, rowY, 0);
                    }
                    rowY += tileH;
                }
                drawX += tileW;
            }
        }

        if (this.kind == 151) {
            int edgeX = baseX;
            for (int col = startX; col < endX; col++) {
                if (this.grid[col][0] < -1) {
                    // Kind 151 draws an edge piece on each side of an empty top-row gap, including
                    // at the grid ends.
                    if ((col == 0 || this.grid[col - 1][0] >= -1)) {
                        this.setSequence(5);
                        this.draw(edgeX, baseY, 0);
                    }
                    if ((col == this.grid.length - 1 || this.grid[col + 1][0] >= -1)) {
                        this.setSequence(6);
                        this.draw(edgeX, baseY, 0);
                    }
                }
                edgeX += tileW;
            }
        }

        this.setSequence(savedAction);
        this.bounds[0] -= deltaX;
        this.bounds[1] -= deltaY;
    }

  static void initBuffers()
  {
    // Allocated once on first use and reused afterwards; only the count is reset, so ids from an
    // earlier call are dropped while the arrays keep their size of 64.
    if( idList == null )       idList = new short[64];
    if( cellMasks == null )  cellMasks = new int[64];
    idCount = 0;
  }

  static void clearIds()
  {
    // Zeroes only the masks of slots in use before dropping them, so the next addId starts each
    // slot with an empty mask.
    for( int k = 0; k < idCount; k++ ) cellMasks[ k ] = 0;
    idCount = 0;
  }

  private static void addId( final int id )
  {
    // An id already in the list is ignored, so every id owns at most one slot. There is no bound
    // check, so a 65th distinct id runs past the 64-entry arrays.
    if( findIdSlot( id ) == -1 ) { idList[ idCount ] = (short) id; cellMasks[ idCount ] = 0; idCount++; }
  }

  private void setCellCollision( int col, int row )
  {
    // The cell width and height come from lookup entries 6 and 7. The cell at col, row covers a
    // rectangle of that size offset from the actor's top-left corner, for example col 2 with width
    // 16 starts at bounds[0] + 32.
    int cellW = readLookup( 6 ), cellH = readLookup( 7 );
    int x0 = bounds[0] + col * cellW;
    int y0 = bounds[1] + row * cellH;
    setBox( scratchBox, x0, y0, x0+cellW, y0+cellH );
    GameCanvas.setCollision( 1, readLookup( 12 ), scratchBox );
  }

  // Restores the cells recorded in this actor's stored bit mask.
  private void restoreClearedCells()
  {
    // Bits are numbered x-major, so on a grid 3 cells tall the cell at x 1, y 2 uses bit 5. Only
    // 32 cells fit in the int mask. setCellCollision receives x and y, matching its col and row
    // parameters.
    int maskSlot = findIdSlot( actorId );
    int mask = cellMasks[ maskSlot ];
    int bit = 0;
    for( int x = 0; x < grid.length; x++ )
    for( int y = 0; y < grid[x].length; y++, bit++ )
      if( (mask & (1 << bit)) != 0 ) { grid[x][y] = -3; setCellCollision( x, y ); }
  }

  // Stores the cells marked -2 or -3 as a bit mask.
  private void saveClearedCells()
  {
    int maskSlot;
    // An actor whose actorId has no slot stores nothing.
    if( (maskSlot = findIdSlot( actorId )) == -1 ) return;
    cellMasks[ maskSlot ] = 0; int bit = 0;
    for( int x = 0; x < grid.length; x++ )
    for( int y = 0; y < grid[x].length; y++, bit++ )
    { int cellBit = 1 << bit; if( grid[x][y] == -2 || grid[x][y] == -3 ) { cellMasks[ maskSlot ] |= cellBit; } }
  }

  private static int findIdSlot( final int id )
  {
    for( int k = 0; k < idCount; k++ ) if( idList[ k ] == id ) return k;
    return -1;
  }

  private void updatePathPlatform()
  {
    if( isInWater() ) releaseCarrier();
    if( isInTile20() || isOnLadder() ) releaseCarrier();

    int nextPath;
    loadPath( pathNode );
    nextPath = findPath( pathPoint[ 2 ] );
    // The top bit of phase flags a carried actor, and the low 24 bits hold the state. While it is
    // carried, outside states 9 and 13, stateCounter counts down and then starts the flash or the
    // slide, depending on the flag bits.
    if( (phase & 0x80000000) != 0 && (phase & 0xffffff) != 9 && (phase & 0xffffff) != 13 )
    {
      stateCounter--;
      if( stateCounter <= 0 )
      {
        if( (flags & 0x2000000) != 0 ) startFlash();
        else if( (flags & 0x10000) != 0 ) startSink();
      }
    }

    switch( phase & 0xffffff )
    {
      case 0:
        collisionFlags = 0;
        collisionFlags |= 0x40;
        collisionFlags |= 4;
        int pathIdx = findPath( getParam( 1 ) );
        clearSpeed();

        if( isValidPath( pathIdx ) ) { setPathEntry( pathIdx ); startMove(); }
        else { phase = 2; }

        // These cooldowns, 12 frames for the flash variant and 6 for the slide variant, are what
        // the carried countdown above consumes.
        if( (flags & 0x2000000) != 0 ) stateCounter = 12;
           else if( (flags & 0x10000) != 0 ) stateCounter = 6;

        saveState( posX, posY, action );
        if( params == null ) params = new int[] { action };
        break;

      case 2:
        collisionFlags |= 4;
        clearSpeed();
        return;

      case 3:
        collisionFlags |= 0x100;
        collisionFlags |= 0x1000000;
        if( moveAlongPath( pathNode ) )
        {
          clearSpeed();
          setPathEntry( nextPath );
          // pathPoint[4] looks like milliseconds and is rounded to 12 ticks per second: 1000
          // gives (12000+500)/1000, which is 12 frames. Anything under 42 rounds to 0 and restarts
          // the move at once.
          startPathWait( (pathPoint[ 4 ] * 12 + 500) / 1000 );
          collisionFlags &= ~0x100;
          collisionFlags &= ~0x1000000;
        }
        break;

      case 4: timer--; if( timer <= 0 ) { startMove(); } break;

      case 9:
        setSequence( 4 );
        setBoundsY( -1, 1 );

        // Any body contact makes the player the contactActor, so reactTo below runs only for a
        // non-player contactActor stored earlier.
        if( touchesPlayerBody( this ) ) { contactActor = GameCanvas.player; collisionFlags &= ~0x100; }
        if( contactActor != null && contactActor != GameCanvas.player ) reactTo( contactActor );
        if( hasLanded() ) { collisionFlags &= ~4; resetToIdle(); }
        break;

      case 13: if( hasLanded() ) resetToIdle(); if( motion[3] <= 0 ) { startBlowup(); } break;
      // originY holds the Y recorded when the slide started. Upward motion is clamped so the
      // actor lands exactly on that Y instead of passing it. motion[3] is 8.8 fixed point, so a
      // gap of 3 pixels becomes 768.
      case 14: if( posY == originY ) { clearSpeed(); setState( 0, false ); }
               else if( (posY + (motion[3] >> 8)) <= originY ) { clearSpeed(); motion[3] = (originY - posY) << 8; setState( 0, false ); }

               else if( posY <= (originY + bounds[3] - bounds[1]) )
               { setSequenceThen( params[0] + 2, params[0] + 0, false ); }
               break;
    }
  }

  private void startMove()
  {
    clearSpeed();
    if( isValidPath( pathNode ) )
    {
      loadPath( pathNode );
      // Path stat 0 is a speed in whole units and becomes 8.8 fixed point here. It is used both as
      // the symmetric velocity limit and as the step size for moveToward.
      int pathSpeed = getParam( 0 ) << 8;
      setBoundsY( -pathSpeed, pathSpeed ); setBoundsX( -pathSpeed, pathSpeed ); moveToward( pathPoint[0], pathPoint[1],
                                                            256, pathSpeed );

      int dist;
      // With no wait time, the velocity is rescaled to length pathSpeed along the same
      // direction. The long cast keeps motion*pathSpeed from overflowing. The distance check
      // skips the division when motion is zero.
      if( pathPoint[ 4 ] == 0 && (dist = GameCanvas.sqrt( motion[0] * motion[0] + motion[1] * motion[1] )) != 0 )
      { motion[ 2 ] = (int)( (long)motion[0] * pathSpeed / dist ); motion[ 3 ] = (int)( (long)motion[1] * pathSpeed / dist );
        motion[ 0 ] = motion[ 1 ] = 0; }

      setState( 3, false );
    }
    else { setState( 2, false ); }
  }

  private void startPathWait( int frames )
  { if( frames > 0 ) { timer = frames; setState( 4, false ); } else { startMove(); } }

  private void startFlash()
  { collisionFlags = 0x1000107;
    // Passing true clears the carried bit along with the old state, since the whole phase word is
    // replaced.
    setBoundsY( -2560, 2560 ); setState( 9, true ); clearSpeed(); flags |= 0x20000; }

  private void startSink()
  { setSequenceThen( params[0] + 1, params[0] + 3, false );
    clearSpeed(); collisionFlags = 0x000044;
    // The carried bit is cleared explicitly here even though setState(13, true) replaces the word
    // anyway. originY records the start Y that state 14 later lands back on.
    setBoundsY( -5120, 5120 ); setBoundsX( 0, 0 ); motion[3] = 0x600; motion[1] = -0x40; phase &= ~0x80000000; setState( 13, true );
    originY = posY; }

  private void startBlowup()
  { clearSpeed(); collisionFlags = 0x000040; setBoundsY( -1024, 1024 ); setBoundsX( 0, 0 );
    // Negative values start an upward pop of -4 pixels per tick in 8.8 units. State 14 then brings
    // the actor down to originY.
    motion[3] = -1024; motion[1] = -1024; setState( 14, true ); }

  private void releaseCarrier()
  { if( owner != null ) { owner = null; GameCanvas.player.flags &= ~0x10000000; } }

  private boolean isIdleState()
  { int state; if( (state = phase & 0xffffff) != 9 && state != 13 && state != 14 ) return true; return false; }

  private boolean tryClaimCarrier()
  {
    // Only category 8 actors standing on the ground can be claimed. A second claimant is refused
    // while owner is set. The carried bit is set only when the state is 2 or 3.
    if ( category == 8 && !hasLanded() )
    {
      int state = phase & 0xffffff; if ( owner == null && isIdleState() ) { owner = GameCanvas.player; GameCanvas.player.flags |= 0x10000000;
        if ( (flags & 0x2000000) != 0 && (state == 2 || state == 3) ) { phase |= 0x80000000; setSequence( 1 ); }
        else if ( (flags & 0x10000) != 0 && (state == 2 || state == 3) ) phase |= 0x80000000; } }
    if ( owner == GameCanvas.player ) return true; return false;
  }

  private void resetToIdle()
  { releaseCarrier(); animFrames[0] = sprite.getAnimDuration( 2 ) + 12; this.startSpecial( 2 ); }

  private static boolean isInsideRegion( short[] r )
  { if( overlaps( r, targetBox ) && GameCanvas.player.posY <= r[1] ) return true; return false; }

  private static boolean touchesPlayerBody(Actor other)
  { other.copyBounds( other.box ); return containsPoint( other.box, GameCanvas.player.posX, GameCanvas.player.bounds[1] ); }

  private void reactTo( Actor other )
  {
    switch ( other.category )
    {
      case 0 : if( (this.flags & 0x40000000) != 0 ) other.hurtFrom( this, 1, false ); resetToIdle(); break;
      case 6: other.setStat( 8 ); break;
    }
  }

  // immediate replaces the whole state word, otherwise only the low 24 bits change
  private void setState(int state, boolean immediate)
  { if (immediate) phase = state; else phase = (phase & ~0xffffff) | state; }

  public static void computeBounds( short[] src, int off, short[] dst, Actor ref, int actorKind )
  {
    int cx, cy;
    if( ref != null ) { cx = ref.posX; cy = ref.posY; }
    else { cx = src[ off + 2 ]; cy = src[ off + 3 ]; }
    int wd = readLookupAt( actorKind, 13 ), ht = readLookupAt( actorKind, 12 );
    // A box of lookup width and height is anchored bottom-centre on the reference point. An odd
    // width loses one pixel, for example width 15 gives -7 to +7.
    dst[0] = (short) (cx - (wd >> 1)); dst[1] = (short) (cy - ht);
    dst[2] = (short) (cx + (wd >> 1)); dst[3] = (short) cy;
  }

  private void updateSpring()
  {
    switch ( phase )
    {
      case 0: alignToGround(); ensureTransform();
        collisionFlags = 0x1100200; phase = 2; attackIndex = action;
        break;

      case 2:
        if( !GameCanvas.isLocked() )
        {
          // Bounce only when the player is at or above this actor, not in action 7, overlapping
          // it, and not moving upward.
          if( GameCanvas.player.posY <= posY && GameCanvas.player.action != 7 &&
              overlaps( bounds, GameCanvas.player.bounds ) && GameCanvas.player.motion[3] >= 0 ) { launchActor( GameCanvas.player ); }

          else if( contactActor != null && contactActor.category == 2 &&
              contactActor.readLookup( 12 ) == 4 )
          { launchActor( contactActor ); }
        }
        break;

      case 27: if( motion == null ) ensureTransform(); collisionFlags |= 1; phase = 28; break;
      case 28: if( this.hasLanded() ) { clearSpeed(); this.setVelocity( 0, -256 ); collisionFlags &= ~1; phase = 2; } break;
    }

    if( action == attackIndex + 1 && isCycleDone() ) setSequence( attackIndex );
  }

  private void launchActor( Actor launched )
  {
    // Sequence attackIndex+1 is the firing animation. Re-entering it is refused so one bounce
    // cannot restart while it is still playing. updateSpring returns to the base sequence once the
    // cycle ends.
    if( action == attackIndex + 1 ) return;
    setSequence( attackIndex + 1 );
    short dirX = getParam( 0 );
    short dirY = getParam( 1 );

    GameCanvas.playSound( 15 );

    if( GameCanvas.player.kind != 51 && launched.category != 2 && (launched.flags & 0x202) == 0 )
    { launched.moveTo( (bounds[0] + bounds[2]) / 2 << 8, (bounds[1] + bounds[3]) / 2 << 8 ); }
    launched.clearSpeed();

    if ( launched == GameCanvas.player ) launched.applySpring( dirX, dirY );
    else
    {

      switch ( dirX )
      {
        // Direction 0 launches straight up. Directions 2 and 3 add a horizontal push of 1877 to
        // the left or right. Any other value leaves the target with zero speed.
        case 0: launched.setBoundsX(0, 0); launched.setBoundsY(-204 * 8, 204 * 8); launched.motion[3] = -204 * 8; break;
        case 2: launched.setBoundsX(-1877, 1877); launched.motion[2] = -1877;
                launched.setBoundsY(-204 * 8, 204 * 8); launched.motion[3] = -204 * 8; break;
        case 3: launched.setBoundsX(-1877, 1877); launched.motion[2] = 1877;
                launched.setBoundsY(-204 * 8, 204 * 8); launched.motion[3] = -204 * 8; break;
      }

    }
  }

  private void updateWindZone()
  {
    if( GameCanvas.isLocked() ||
        !overlaps( bounds, GameCanvas.player.bounds ) ) return;
    switch( getParam( 0 ) )
    {
      case 0: GameCanvas.player.motion[ 1 ] = -0x80; break;
      case 1: GameCanvas.player.motion[ 1 ] = 0x80;  break;
      case 2: GameCanvas.player.motion[ 0 ] = -0x80; break;
      case 3: GameCanvas.player.motion[ 0 ] = 0x80;  break;
    }

    // The action is set again only when lastMode differs, so the player action is not restarted
    // every frame while inside.
    if( lastMode != 30 ) GameCanvas.player.setAction( 30 );
  }

  private void updateCrusher()
  {
    if( GameCanvas.isLocked() ) return;

    if( phase == 0 ) { timer = 0; phase = 2; setSequence( 0 );
                       collisionFlags = 0x000004; }

    if( phase == 2 )
    {
      if( overlaps( bounds, GameCanvas.player.bounds ) && GameCanvas.player.posY > (bounds[1] + 20) )
      { GameCanvas.player.collisionFlags &= ~1; GameCanvas.player.clearSpeed(); GameCanvas.player.kill(); }

      timer++; if( timer > getParam( 0 ) )
      {
        setSequenceThen( 1, 3, false );
        phase = 3; timer = 0;
        collisionFlags = 0;
      }
    }

    if( phase == 3 )
    {
      timer++; if( timer > getParam( 0 ) )
      {
        setSequenceThen( 2, 0, false );
        phase = 2; timer = 0;
        collisionFlags = 0x000004;
      }
    }
  }

  private void checkTrigger()
  {
    flags &= ~0x80;
    boolean fire = false;
    // Contact is tested at the player's vertical midpoint, not at the feet.
    boolean touch = containsPoint( bounds, GameCanvas.player.posX, GameCanvas.player.posY - (GameCanvas.player.getHeight() >> 1) );

    if( phase == 6 )
    {
      if( !GameCanvas.isLocked() )
      {
        GameCanvas.resetEvent( getParam( 3 ) );
        phase = 2;
        return;
      }
    }
    else
    {
      short mode = getParam( 2 );
      if( touch )
      {
        // 99999 marks that no key is required. Modes that set a real key fire only when that key
        // is pressed during contact, and then clear all keys.
        int key = 99999; // no key needed
        switch( mode )
        {
          case 0: fire = true; break;
          case 1: key = 327712; break;
          case 2: if( lastMode == 0 || lastMode == 6 ) key = 16388; break;
          case 3: fire = hasDoneFlag( 1 ); break;
          case 5: fire = !facingLeft; break;
          case 6: fire = lastMode == 5; break;
          case 7: fire = lastMode == 10; break;
          // Pointer coordinates are consumed, reset to -1, whenever contact is present, so one tap
          // is evaluated at most once.
          case 8: if( GameCanvas.pointerX != -1 ) { fire = containsPoint( bounds, GameCanvas.pointerX, GameCanvas.pointerY ); GameCanvas.pointerX = -1; GameCanvas.pointerY = -1; } break;
          case 9: if( GameCanvas.releaseX != -1 ) { fire = containsPoint( bounds, GameCanvas.releaseX, GameCanvas.releaseY ); GameCanvas.releaseX = -1; GameCanvas.releaseY = -1; } break;
          case 10: if( GameCanvas.player.action == 25 || GameCanvas.player.action == 26 || GameCanvas.player.action == 27 ) fire = true; break;
        }

        if( key != 99999 && (fire = GameCanvas.keyPressed( key )) ) GameCanvas.clearKeys();
      }
      else if( mode == 4 ) fire = facingLeft;
      // facingLeft stores the previous frame's contact state. Modes 4 and 5 use it to fire on
      // leaving or entering the area.
      facingLeft = touch;

      if( fire )
      {
        if( getParam( 5 ) == 1 && !GameCanvas.featureUnlocked ) return;
        if( isInputLocked() ) return;
        if( GameCanvas.isLocked() ) return;
        GameCanvas.triggerEvent( getParam( 3 ) );
        phase = 6;

        short rawDelay;
        int frames;
        // A positive delay in ms is converted at 12 frames per second, so 250 becomes 3. A
        // negative delay instead posts a message and waits for an unlimited time.
        if( (frames = ((rawDelay = getParam( 4 )) * 12 + 500) / 1000) > 0 ) { setDelay( frames ); return; }
        if( rawDelay < 0 )
        {
          GameCanvas.postMessage( actorId, 160 );
          setDelay( -1 );
        }
      }
    }
  }

  private void initBody()
  {
    short dw = getParam( 0 );
    short dh = getParam( 1 );
    setBox( bounds, posX, posY, posX + dw, posY + dh );
    // The position moves from the top-left corner to the bottom-centre of the box.
    posX += dw >> 1; posY +=  dh;
    setParam( 3, GameCanvas.eventState( getParam( 3 ) ) );
    GameCanvas.resetEvent( getParam( 3 ) );
    phase = 2;
  }

  private void updateSwingingChain()
  {
    short segments = extraData[0];
    short radius   = extraData[1];
    short spin     = extraData[2];
    short spacing  = extraData[3];
    // Each of the segments+1 joints uses three ints: x, y and angle. The array is regrown only
    // when it is too small.
    if( params == null || params.length < 3*(segments+1) ) params = new int[ 3*(segments+1) ];
    int base  =  radius * GameCanvas.sin( angle );
    int mid   =     GameCanvas.interpolate(      0, base, spacing, 100, 0 );
    int diff  =  (base - mid );
    int step  = (diff / segments);
    int sinS  = GameCanvas.sinFine( step );
    int cosS  = GameCanvas.cosFine( step );
    // The chain is built in 14-bit fixed point. Each link of length 10 is rotated by the
    // per-segment step and accumulated, then the whole chain is rotated by mid. The final >>14
    // returns to pixels.
    long linkLen = 10 << 14;
    long px = 0, py = 0;
    for( int k = 0; k < segments + 1; k++ )
    { params[3 * k+0] = (int) px; params[3 * k+1] = (int) py;
      params[3 * k+2] = GameCanvas.interpolate( mid, base, k, 0, segments ) >> 14;

      long nx = px * cosS - ( linkLen + py) * sinS;
      long ny = ( linkLen + py) * cosS + px * sinS;
      px = nx >> 14;
      py = ny >> 14;
    }
    int sinA = GameCanvas.sinFine( mid );
    int cosA = GameCanvas.cosFine( mid );
    for( int k = 0; k < segments + 1; k++ )
    { long nx = params[3 * k + 0], ny = params[3 * k+ 1];
      long rx = ( nx * cosA - ny * sinA) >> 14;
      long ry = ( ny * cosA + nx * sinA) >> 14;
      params[3 * k+0] = (int)( rx >> 14 ); params[3 * k + 1] = (int)( ry >> 14 ); }
    angle = (angle + spin) % 360;
    GameCanvas.measureFrame( sprite, 0, 0 );
    int sinEnd = GameCanvas.sin( params[3*segments+2] ), cosEnd = GameCanvas.cos( params[3*segments+2] );
    int cx = GameCanvas.frameRect[ 0 ] + GameCanvas.frameRect[ 2 ] / 2;
    int cy = GameCanvas.frameRect[ 1 ] + GameCanvas.frameRect[ 3 ] / 2;
    bounds[ 0 ] = (short)( posX + params[ 3 * segments + 0 ] + ((cx * cosEnd - cy * sinEnd) >> 14) - GameCanvas.frameRect[ 2 ] / 2 );
    bounds[ 1 ] = (short)( posY + params[ 3 * segments + 1 ] + ((cx * sinEnd + cy * cosEnd) >> 14) - GameCanvas.frameRect[ 2 ] / 2 );
    bounds[ 2 ] = (short)( bounds[ 0 ] + GameCanvas.frameRect[ 2 ] );
    bounds[ 3 ] = (short)( bounds[ 1 ] + GameCanvas.frameRect[ 2 ] );
    if( overlaps( GameCanvas.player.bounds, bounds ) ) { GameCanvas.player.hurtFrom( this, 1, false ); }
  }

  private void drawSwingingChain()
  {
    int baseX = offsetX( posX, drawLayer );
    int baseY = offsetY( posY, drawLayer );
    short count;
    // Nothing is drawn when the stored chain is shorter than the current segment count.
    if( (count = extraData[0]) + 1 > params.length / 3 ) return;
    int x0 = baseX + params[ 3 * count + 0 ];
    int y0 = baseY + params[ 3 * count + 1 ];
    GameCanvas.drawFrame( sprite, 0, 0, x0, y0, 0, 100, 0 );
    for( int k = count - 2; k >= 0; k -= 2 )
    { int px = baseX + params[ 3 * k + 0 ], py = baseY + params[ 3 * k + 1 ];
      GameCanvas.drawFrame( sprite, 2, 0, px, py, 0, 100, 0 ); }

    for( int k = count - 1; k >= 0; k -= 2 )
    { int px = baseX + params[ 3 * k + 0 ],
          py = baseY + params[ 3 * k + 1 ]; int shade = (19 * (90 - params[ 3 * k + 2 ])) / 180; GameCanvas.drawFrame( sprite, 5, shade, px, py, 0, 100, 0 ); }
  }

  private void buildRing()
  {
    short arm      = extraData[0];
    short speedMul = extraData[1];
    short count    = extraData[2];
    short gap      = extraData[3];
    this.angle = ((GameCanvas.frameCount * speedMul) % 360);
    if( params == null || params.length < 2 * count )
    { params = new int[ 2 * count ]; }

    // count+gap equal slots around 360 degrees with only count filled. For example count 6 with
    // gap 2 gives a 45 degree spacing.
    int step = 360 / ( count + gap );
    long cx = arm * GameCanvas.cos( angle ), cy = arm * GameCanvas.sin( angle );
    long stepC = GameCanvas.cos( step );
    long stepS = GameCanvas.sin( step );

    for( int k = 0; k < count; k++ )
    { params[2 * k + 0] = (int)( cx >> 14 ); params[2 * k + 1] = (int)( cy >> 14 ); long nx = cx * stepC - cy * stepS; long ny = cy * stepC + cx * stepS; cx = nx >> 14; cy = ny >> 14; }

    int pw = readLookup(6), ph = readLookup(7); GameCanvas.measureFrame( sprite, action, frame );
    for( int k = 0; k < count; k++ )
    {
      bounds[ 0 ] = (short)( posX + params[ 2 * k + 0 ] - ( pw >> 1 ) );
      bounds[ 1 ] = (short)( posY + params[ 2 * k + 1 ] - ( ph ) );
      bounds[ 2 ] = (short)( bounds[ 0 ] + pw ); bounds[ 3 ] = (short)( bounds[ 1 ] + ph );
      // Only the first hit counts, with one sound and one hit per frame. Note that bounds is left
      // as the last box tested.
      if( overlaps( GameCanvas.player.bounds, bounds ) ) { GameCanvas.playSound( 27 ); GameCanvas.player.hurtFrom( this, 1, false ); return; }
    }
  }

  private void drawRing()
  {
    int baseX = offsetX( posX, drawLayer );
    int baseY = offsetY( posY, drawLayer );
    short count;
    if( (count = extraData[2]) > params.length / 2 ) return;
    for( int k = 0; k < count; k++ )
    { int px = baseX + params[ 2 * k + 0 ]; int py = baseY + params[ 2 * k + 1 ];
      GameCanvas.drawFrame( sprite, action, frame, px, py, drawFlags, 100, 0 ); }
  }

  private void updateOnOffHazard()
  {
    if( params == null ) params = new int[] { action };
    short onLen  = extraData[0];
    short offLen = extraData[1];
    short phaseOffset = extraData[2];
    // The cycle length is onLen+offLen, shifted by the phase offset. Its first onLen ticks are the
    // on sequence, and only those ticks can hurt.
    boolean on = ((GameCanvas.frameCount + phaseOffset) % (onLen + offLen)) < onLen;
    setSequence( on ? params[0] : params[0] + 1 );

    GameCanvas.measureFrame(sprite, action, frame);
    bounds[0] = (short)(posX + GameCanvas.frameRect[0]);
    bounds[1] = (short)(posY + GameCanvas.frameRect[1]);
    bounds[2] = (short)(bounds[0] + GameCanvas.frameRect[2]);
    bounds[3] = (short)(bounds[1] + GameCanvas.frameRect[3]);

    boolean canHurt = true;
    if( action == 21 && sequenceTicks < 8 ) canHurt = false;

    if( canHurt && on && overlaps( GameCanvas.player.bounds, bounds ) )
    { GameCanvas.player.hurtFrom( this, 1, false ); }
  }

  private void animateCycle()
  {
    if( params == null ) params = new int[] { action };
    int holdSeq = params[0], endSeq = holdSeq + 1, idleSeq = endSeq + 1, startSeq = idleSeq + 1;
    int startLen = sprite.getAnimDuration( startSeq );
    int endLen = sprite.getAnimDuration( endSeq );
    int midLen = extraData[0] - endLen - startLen;
    short idleLen = extraData[1];
    short phaseOffset = extraData[2];
    // One period is idleLen idle, then sequence startSeq, a middle hold, and sequence endSeq.
    // midLen goes negative when extraData[0] is shorter than the two sequences, which breaks the
    // ranges.
    int tpos = (GameCanvas.frameCount + phaseOffset) % (idleLen + startLen + midLen + endLen);
    boolean inIdle = tpos < idleLen;

    if(tpos < idleLen) { playSteps( idleSeq, tpos ); }
    else
    if(tpos < idleLen + startLen) { playSteps( startSeq, tpos - idleLen ); }
    else
    if(tpos < idleLen + startLen + midLen) { playSteps( holdSeq, tpos - idleLen - startLen ); }
    else { playSteps( endSeq, tpos - idleLen - startLen - midLen ); }

    GameCanvas.measureFrame(sprite, action, frame);
    bounds[0] = (short)(posX + GameCanvas.frameRect[0]);
    bounds[1] = (short)(posY + GameCanvas.frameRect[1]);
    bounds[2] = (short)(bounds[0] + GameCanvas.frameRect[2]);
    bounds[3] = (short)(bounds[1] + GameCanvas.frameRect[3]);
    if( !inIdle && overlaps( GameCanvas.player.bounds, bounds ) ) { GameCanvas.player.hurtFrom( this, 2, false ); }
  }


    private void updateSpawnTrap() {
        short hitPause = extraData[4];
        short restPause = extraData[5];
        int baseSeq;
        Actor spawned;
        if (params == null) {
            params = new int[]{action};
        }
        baseSeq = params[0];
        switch(phase) {
        case 0:
            // Hit box is placed once from the spawn position; later movement does not update it.
            bounds[0] = (short)(posX + extraData[2]);
            bounds[1] = (short)(posY + extraData[3]);
            bounds[2] = (short)(bounds[0] + extraData[0]);
            bounds[3] = (short)(bounds[1] + extraData[1]);
            phase = 2;
            return;
        case 2:
            setSequence(baseSeq);
            if (overlaps(bounds, GameCanvas.player.bounds)) {
                phase = 23;
                stateCounter = hitPause;
            }
            return;
        case 9:
            setSequence(baseSeq + 2);
            // Stays in recovery while stateCounter runs, and always while on screen (visibility 0).
            if (stateCounter-- > 0 || visibility == 0) {
                return;
            }
            phase = 2;
            return;
        case 23:
            setSequence(baseSeq + 1);
            // The spawn fires when the counter passes zero; starting from hitPause, this is
            // hitPause+1 ticks after contact.
            if (stateCounter-- == 0) {
                spawned = createActor(126, posX, posY);
                spawned.setSequence(baseSeq + 3);
                spawned.fitBoundsToFrame();
                phase = 9;
                stateCounter = restPause;
            }
            return;
        default:
            return;
        }
    }

    private void updateTrapProjectile() {
        boolean hit;
        if (params == null) {
            params = new int[]{action};
        }
        if (hasDoneFlag(16)) {
            startAttack(action + 1);
            return;
        }
        switch(phase) {
        case 0:
            collisionFlags |= 16777216;
            collisionFlags |= 2;
            setBoundsX(-25600, 25600);
            setBoundsY(-25600, 25600);
            switch(action) {
            case 9:
                motion[2] = 0;
                // 4352 is 17 pixels per tick in 1/256 units; actions 9, 14 and 19 launch down,
                // right and left.
                motion[3] = 4352;
                break;
            case 14:
                motion[2] = 4352;
                motion[3] = 0;
                break;
            case 19:
                motion[2] = -4352;
                motion[3] = 0;
                break;
            }
            motion[1] = 0;
            motion[0] = 0;
            phase = 9;
            return;
        case 9:
            // The projectile stops on hero contact or when either collision bit is set in
            // blockFlags.
            if (!(hit = overlaps(bounds, GameCanvas.player.bounds)) && (blockFlags
                & 1048576) == 0 && (blockFlags & 4) == 0) {
                return;
            }
            clearSpeed();
            startAttack(action + 1);
            if (hit) {
                GameCanvas.player.hurtFrom(this, 1, false);
            }
            // The partner counter is capped at 3; each increment also spawns a type 8 actor.
            if (GameCanvas.boss != null && params != null && params[6] == 1 && GameCanvas.boss.params[10] < 3) {
                GameCanvas.boss.params[10]++;
                createActor(8, posX, posY);
            }
            return;
        default:
            return;
        }
    }

    private void updateEffectItem() {
        short pause = extraData[2];
        switch(phase) {
        case 0:
            phase = 2;
            return;
        case 2:
            if (overlaps(bounds, GameCanvas.player.bounds)) {
                startEffectCountdown();
            }
            return;
        case 19:
            int dx;
            if (posX > GameCanvas.player.posX) {
                // Distance is shifted into 1/256 units and clamped to 1536, which is 6 pixels per
                // tick, so the actor stops exactly on the target instead of overshooting.
                dx = posX - GameCanvas.player.posX << 8;
                motion[2] = -Math.min(1536, dx);
            } else {
                dx = GameCanvas.player.posX - posX << 8;
                motion[2] = Math.min(1536, dx);
            }
            // Hovers 54 pixels above the hero's position.
            int targetY = GameCanvas.player.posY - 54;
            if (posY > targetY) {
                int dy = posY - targetY << 8;
                motion[3] = -Math.min(1536, dy);
            } else {
                int dy = targetY - posY << 8;
                motion[3] = Math.min(1536, dy);
            }
            // Both axes reach zero only when the actor sits exactly on the target point; the hero
            // is then attached to it.
            if (motion[2] == 0 && motion[3] == 0) {
                clearSpeed();
                GameCanvas.player.owner = this;
                GameCanvas.player.setSequence(60);
                phase = 2;
            }
            return;
        case 23:
            if (stateCounter > 0) {
                // Rounds up to whole seconds at 12 ticks per second; 13 ticks remaining shows 2,
                // and 12 ticks shows 1.
                focusIndex = (stateCounter * 1000 / 12 + 999) / 1000;
            } else {
                focusIndex = 0;
            }
            setSequence(1);
            if (--stateCounter == 0) {
                GameCanvas.applyEffect(GameCanvas.player, params[0], 10);
                GameCanvas.triggerEvent(36);
                if (pause == -1) {
                    GameCanvas.removeActor(this);
                }
            }
            // After the effect fires, the counter keeps falling below zero; once the pause has
            // elapsed, rounded to ticks, the trap re-arms.
            if (pause != -1 && stateCounter == -((pause * 12 + 500) / 1000)) {
                setSequence(0);
                phase = 2;
            }
            return;
        default:
            return;
        }
    }

    private void startEffectCountdown() {
        short sizePercent = extraData[0];
        // Converts milliseconds to ticks at 12 per second, rounded to the nearest tick; 1000 ms
        // gives 12 ticks and 40 ms gives 0.
        int duration = (extraData[1] * 12 + 500) / 1000;
        phase = 23;
        stateCounter = duration;
        // Stores the hero's speed at trigger time so the timed effect at expiry applies that
        // value.
        params = new int[]{GameCanvas.player.speed};
        for (int i = 0; i < 2; i++) {
            if (GameCanvas.team[i] != null) {
                GameCanvas.applyEffect(GameCanvas.team[i], sizePercent, 10);
            }
        }
    }

    private void updateHold() {
        short pause = extraData[0];
        switch(phase) {
        case 0:
            phase = 2;
            return;
        case 2:
            if (overlaps(bounds, GameCanvas.player.bounds)) {
                moveParams[0] = 0;
                GameCanvas.player.setAction(28);
                if (pause == -1) {
                    GameCanvas.removeActor(this);
                } else {
                    stateCounter = 0;
                    phase = 23;
                }
            }
            return;
        case 19:
            int dx;
            if (posX > GameCanvas.player.posX) {
                dx = posX - GameCanvas.player.posX << 8;
                motion[2] = -Math.min(1536, dx);
            } else {
                dx = GameCanvas.player.posX - posX << 8;
                motion[2] = Math.min(1536, dx);
            }
            int targetY = GameCanvas.player.posY - 54;
            if (posY > targetY) {
                int dy = posY - targetY << 8;
                motion[3] = -Math.min(1536, dy);
            } else {
                int dy = targetY - posY << 8;
                motion[3] = Math.min(1536, dy);
            }
            if (motion[2] == 0 && motion[3] == 0) {
                clearSpeed();
                GameCanvas.player.owner = this;
                GameCanvas.player.setSequence(60);
                phase = 2;
            }
            return;
        case 23:
            setSequence(1);
            stateCounter++;
            // A pause of -1 means the actor never re-arms.
            if (pause == -1 || stateCounter != (pause * 12 + 500) / 1000) {
                return;
            }
            setSequence(0);
            phase = 2;
            return;
        default:
            return;
        }
    }

    private void updateChest() {
        int entry;
        int itemType;
        int itemSubtype;
        Actor spawned;
        short itemEntry;
        switch(phase) {
        case 0:
            clearSpeed();
            // extraData[0] holds an id until it is resolved here into a table index; if the lookup
            // fails the raw value stays.
            if ((entry = findEntry(getParam(0))) > -1) {
                setParam(0, entry);
            }
            setBoundsRect(getParam(3), getParam(4),
                getParam(1), getParam(2));
            if (entry >= 0) {
                itemType = entryType(entry);
                itemSubtype = entrySubtype(entry);
                // Entry type 6 whose bit is already set in flag word 1 counts as used, so the
                // actor goes straight to its spent state.
                if (itemType == 6 && (GameCanvas.getValue(1) & 1 << itemSubtype) != 0) {
                    collisionFlags &= -5;
                    setSequence(2);
                    phase = 37;
                    return;
                }
            }
            if (entry >= 0 && !GameCanvas.isAvailable(GameCanvas.items, entry, -1)) {
                collisionFlags &= -5;
                setSequence(2);
                phase = 37;
                return;
            }
            phase = 2;
            return;
        case 2:
            if ((conditions & 131072) != 0) {
                trackNearest(this, 2);
                adoptNearest();
                GameCanvas.player.setAction(18);
                collisionFlags &= -5;
            }
            if (overlaps(targetBounds, GameCanvas.player.bounds)) {
                // Only one prompt actor exists at a time, held in the static current, so it is
                // created only if none is showing.
                if (sharedEffect == null && notShown(1)) {
                    sharedEffect = create(GameCanvas.loadSprite(14, 2), 12, posX,
                        posY - 65, 1);
                }
                trackNearest(this, 2);
                return;
            }
            if (sharedEffect != null) {
                sharedEffect.recycle();
                sharedEffect = null;
            }
            return;
        case 6:
            // The item is released on exactly one animation step, step 2 of the opening sequence.
            if (sequenceTicks == 2 && (itemEntry = getParam(0)) >= 0 && GameCanvas.isAvailable(GameCanvas.items, itemEntry,
                -1)) {
                itemType = entryType(itemEntry);
                itemSubtype = entrySubtype(itemEntry);
                spawned = createActor(itemType, posX,
                    posY - 24);
                // Type 2, subtype 4 entries take their sprite sheet and sequence from the table
                // entry.
                if (itemType == 2 && itemSubtype == 4) {
                    spawned.extraData[1] = 4;
                    spawned.extraData[2] = (short)entryParam(itemEntry);
                    spawned.sprite = GameCanvas.sprites[spawned.extraData[2]];
                    spawned.setSequence(entryArg1(itemEntry));
                }
                spawned.setItemKey(33554432, itemEntry);
                spawned.ensureTransform();
                spawned.setBoundsX(-1536, 1536);
                spawned.setBoundsY(-1536, 1536);
                spawned.phase = 19;
            }
            if (isCycleDone()) {
                GameCanvas.award(itemKey, 1, false);
                collisionFlags &= -5;
                setSequence(2);
                phase = 37;
            }
            return;
        default:
            return;
        }
    }

    private void startOpening() {
        // Removes the shared prompt before the grab animation starts, so it does not stay drawn.
        if (sharedEffect != null) {
            sharedEffect.recycle();
            sharedEffect = null;
        }
        markShown(1);
        setSequence(1);
        phase = 6;
    }

    // Node type 9 switches the sequence, type 10 changes the speed and steers on to the next node.
    private void steerToward(int node, int moveSpeed) {
        int base = pathOffset(node);
        short x = pathData[base + 0];
        short y = pathData[base + 1];
        short nodeType;
        if ((nodeType = pathData[base + 3]) == 9) {
            setSequence(pathData[base + 4]);
        } else if (nodeType == 10) {
            extraData[2] = pathData[base + 4];
            // A speed-change node takes the new speed and immediately steers on to the node after
            // the current one.
            steerToward(findPath(pathData[pathOffset(pathNode) + 2]), extraData[2]);
            return;
        }
        setBoundsY(-(moveSpeed << 8), moveSpeed << 8);
        setBoundsX(-(moveSpeed << 8), moveSpeed << 8);
        motion[2] = x - posX << 8;
        motion[3] = y - posY << 8;
        int dist;
        // Velocity is normalised to moveSpeed pixels per tick in 1/256 units; a zero distance leaves
        // the raw zero vector.
        if ((dist = GameCanvas.sqrt((long)motion[2] * motion[2] + (long)motion[3] * motion[3])) != 0) {
            motion[2] = (int)(((long)(moveSpeed * motion[2]) << 8) / dist);
            motion[3] = (int)(((long)(moveSpeed * motion[3]) << 8) / dist);
        }
    }

    private void updatePathMover() {
        short startId = extraData[0];
        short targetId = extraData[1];
        short moveSpeed = extraData[2];
        short hitDamage = extraData[3];
        switch(phase) {
        case 0: {
            pathNode = findPath(startId);
            int anchorIndex;
            // Records the anchor actor's position once, so later ticks can move the whole path by
            // its displacement.
            if (targetId != -1 && params == null && (anchorIndex = GameCanvas.findActorIndex(targetId)) >= 0) {
                Actor anchor = GameCanvas.actors[anchorIndex];
                params = new int[]{anchor.posX, anchor.posY};
            }
            if (kind != 146) {
                collisionFlags = 16777220;
            }
            steerToward(pathNode, moveSpeed);
            phase = 2;
            return;
        }
        case 2: {
            int anchorIndex;
            if (targetId != -1 && (anchorIndex = GameCanvas.findActorIndex(targetId)) >= 0) {
                Actor anchor;
                int dx = (anchor = GameCanvas.actors[anchorIndex]).posX - params[0];
                int dy = anchor.posY - params[1];
                if (dx != 0 || dy != 0) {
                    move(dx << 8, dy << 8);
                    int node = pathNode;
                    int base;
                    // Moves every node of the path; the loop assumes the nodes form a cycle back
                    // to the current node.
                    do {
                        base = pathOffset(node);
                        pathData[base + 0] += dx;
                        pathData[base + 1] += dy;
                    } while ((node = findPath(pathData[base + 2])) != pathNode);
                    params[0] = anchor.posX;
                    params[1] = anchor.posY;
                }
            }
            // Captured before advancing, so the hit uses the hitDamage value only while the path is
            // still being followed.
            int arrived = pathNode == -1 ? 1 : 0;
            if (pathNode != -1 && moveAlongPath(pathNode)) {
                pathNode = pathData[pathOffset(pathNode) + 2];
                if (pathNode != -1) {
                    pathNode = findPath(pathNode);
                    steerToward(pathNode, moveSpeed);
                } else {
                    motion[3] = 0;
                    motion[2] = 0;
                }
            }
            if (overlaps(bounds, GameCanvas.player.bounds)) {
                GameCanvas.player.hurtFrom(this, arrived == 0 ? hitDamage : 1, false);
            }
            if (kind == 149) {
                fitBoundsToFrame();
                setFacingLeft(motion[2] > 0);
            }
            return;
        }
        default:
            return;
        }
    }

    private void updateSeesaw() {
        stateCounter--;
        // The lag angle is held, not decayed, while this actor is the target in mode 26.
        if (lastMode != 26 || activeSeesaw != this) {
            if (angle > 0) {
                angle -= GameCanvas.decayStep(angle);
            }
            if (angle < 0) {
                angle += GameCanvas.decayStep(-angle);
            }
        }
    }

    private static int distance(int dx, int dy) {
        return GameCanvas.sqrt((long)dx * dx + (long)dy * dy);
    }

    private void updateGhost() {
        if (phase == 0) {
            setBoundsX(-1000000, 1000000);
            setBoundsY(-1000000, 1000000);
            phase = 2;
        }
        setBoundsRect(extraData[2], extraData[3], extraData[0],
            extraData[1]);
        // Speed from extraData[4] is turned into 1/256 units per tick divided by 10; 20 gives 512.
        int step = (extraData[4] << 8) / 10;
        int len;
        // Limits drift velocity to 1024, four pixels per tick, keeping its direction.
        if ((len = distance(motion[2], motion[3])) > 1024) {
            motion[2] = (int)((long)1024 * motion[2] / len);
            motion[3] = (int)((long)1024 * motion[3] / len);
        }
        if (motion[2] != 0) {
            facingLeft = motion[2] > 0;
        }
        // The chase runs only while the hero faces away from this actor.
        boolean wrongSide = !GameCanvas.player.facingLeft && GameCanvas.player.posX < posX ||
            GameCanvas.player.facingLeft && GameCanvas.player.posX > posX;
        boolean inRange = overlaps(GameCanvas.player.bounds, targetBounds);
        if (wrongSide == false && inRange) {
            setSequence(0);
            motion[0] = GameCanvas.player.posX - posX << 8;
            motion[1] = GameCanvas.player.posY - posY << 8;
            int len2 = distance(motion[0], motion[1]);
            if (len2 != 0) {
                motion[0] = (int)((long)step * motion[0] / len2);
                motion[1] = (int)((long)step * motion[1] / len2);
            }
        } else {
            setSequence(1);
            motion[3] = 0;
            motion[2] = 0;
            motion[1] = 0;
            motion[0] = 0;
        }
        if (overlaps(GameCanvas.player.bounds, bounds)) {
            GameCanvas.player.hurtFrom(this, 1, false);
        }
    }

    private void updateCurveSpawner() {
        short startId = extraData[0];
        short speed = extraData[1];
        short interval = extraData[2];
        switch(phase) {
        case 0:
            int pathA;
            int pathB;
            int pathC = nextPathIndex(pathB = nextPathIndex(pathA = findPath(startId)));
            // Each position is shifted into 1/256 units before fitting, so the returned curve and
            // its end point are in those units.
            params = computeCurve(pathX(pathA) << 8, pathY(pathA) << 8, pathX(pathB) << 8, pathY(pathB) << 8, pathX(pathC) << 8, pathY(pathC) << 8, speed);
            stateCounter = 0;
            phase = 2;
            return;
        case 2:
            // A projectile spawns every interval+1 ticks, because the counter must exceed interval
            // before it resets.
            if (++stateCounter > interval) {
                stateCounter = 0;
                Actor spawned;
                (spawned = createActor(kind + 1, params[0] >> 8, params[1] >> 8)).setBoundsX(-1000000, 1000000);
                spawned.setBoundsY(-1000000, 1000000);
                spawned.params = params;
            }
            return;
        default:
            return;
        }
    }

    private void updateCurveShot() {
        int dy;
        switch(phase) {
        case 0:
            setSequence(1);
            // Aims the sprite along the initial velocity; the plus 90 turns the heading from
            // angleOf into the sprite's rotation frame.
            angle = GameCanvas.angleOf(params[2], params[3]) + 90;
            phase = 2;
            return;
        case 2:
            if (isCycleDone()) {
                setSequence(0);
                fitBoundsToFrame();
                phase = 9;
                moveTo(params[0], params[1]);
                motion[2] = params[2];
                motion[3] = params[3];
                motion[0] = params[4];
                motion[1] = params[5];
            }
            return;
        case 9:
            angle = GameCanvas.angleOf(motion[2], motion[3]) + 90;
            if (overlaps(bounds, GameCanvas.player.bounds)) {
                GameCanvas.player.hurtFrom(this, 1, false);
            }
            // params[7] is the end Y of the curve in 1/256 units; once the actor has moved below
            // it while still moving down, the flight ends.
            if ((dy = (posY << 8) - params[7]) > 0 && motion[3] > 0) {
                // Flips the sprite around when it lands so it faces back along its fall.
                angle += 180;
                clearSpeed();
                startAttack(2);
            }
            return;
        default:
            return;
        }
    }

    // Fits a curve through three points in 1/256 units; returns start, velocity, acceleration and end point.
    private static int[] computeCurve(int x0, int y0, int x1, int y1, int x2, int y2, int speed) {
        int scale = speed << 8;
        long ax = x1 - x0;
        long ay = y1 - y0;
        long bx = x2 - x0;
        long by = y2 - y0;
        long cx = x2 - x1;
        long cy = y2 - y1;
        long len0 = GameCanvas.sqrt(ax * ax + ay * ay);
        // t is the share of the full time spent on the first segment, split by arc length; with
        // segments of length 30 and 10 and scale 2560, t is 30*2560/40 = 1920.
        long t = len0 * scale / (len0 + GameCanvas.sqrt(cx * cx + cy * cy));
        // Product of scale, scale minus t and t, shifted down 8 bits; it is zero when t is 0 or
        // equals scale, which happens when the first segment or the second segment has zero
        // length.
        long denom = scale * (scale - t) * t >> 8;
        // Initial velocity so the point passes the middle point at time t and the end point at
        // time scale under constant acceleration.
        long ox = (scale * scale * ax - t * t * bx) / denom;
        long oy = (scale * scale * ay - t * t * by) / denom;
        // Constant acceleration of the same quadratic; the extra shift by 8 keeps it in 1/256
        // units after the division.
        long ex = -2L * (scale * ax - t * bx << 8) / denom;
        long ey = -2L * (scale * ay - t * by << 8) / denom;
        return new int[]{x0, y0,
            (int)ox, (int)oy, (int)ex, (int)ey,
            x2, y2};
    }

    private void updateCannon() {
        if (phase == 0) {
            phase = 2;
            params = new int[]{0, extraData[9]};
            // The idle barrel faces its first heading (params[1]), as the hero's mode 27 sets it.
            setDirectionFrames(0, 0, false);
        }
    }

    private void updateNone() {
        switch(phase) {
        case 0:
            phase = 2;
            return;
        default:
            return;
        }
    }

    static void clearNearest() {
        nearest = null;
        nearestMode = 7;
    }

    private void hideFor(int value) {
        saveState(-1, -1, -1);
        clearFlagBits();
        animFrames[0] = value;
    }

    private void clearFlagBits() {
        flags &= -33;
        flags &= -129;
    }

    private void restoreState() {
        flags |= 0x20;
        flags |= 0x80;
        Actor saved = this;
        if (animFrames[1] != -1) {
            // Slots 1 and 2 hold the saved position in whole pixels, slot 3 the sequence, slot 5
            // the facing and slot 6 the speed; slot 1 set to -1 means there is nothing saved.
            moveTo(saved.animFrames[1] << 8, saved.animFrames[2] << 8);
            setSequence(saved.animFrames[3]);
            speed = saved.animFrames[6];
            facingLeft = saved.animFrames[5] != 0;
            setFacingLeft(facingLeft);
            clearSpeed();
            phase = 0;
            collisionFlags = 0;
        }
        if (saved.animFrames != null) {
            saved.animFrames[0] = -1;
        }
        if (kind == 7) {
            if (motion == null) {
                ensureTransform();
            }
            collisionFlags = 16777217;
            phase = 28;
        }
    }

    final boolean isProtected() {
        // An actor is protected while a restore countdown runs, while a wait timer is pending, or
        // while it is the target or the nearest candidate.
        if (animFrames != null && animFrames[0] >= 0 || category != 6 && phase == 8 && timer > 0 || this == target || this == nearest) {
            return true;
        }
        return false;
    }

    private void updateSnapshot() {
        if (animFrames == null || animFrames[0] < 0) {
            return;
        }
        animFrames[0]--;
        if (animFrames[0] <= 0) {
            int width = bounds[2] - bounds[0];
            int height = bounds[3] - bounds[1];
            int absX = Math.abs(GameCanvas.cameraX - animFrames[1]);
            int absY = Math.abs(GameCanvas.cameraY - animFrames[2]);
            // Restores only once the saved spot is off camera by more than about half the view
            // plus half the actor; otherwise the countdown is held at one tick.
            if (absX > 88 + width / 2 || absY > 91 + height / 2) {
                restoreState();
            } else {
                animFrames[0]++;
            }
        }
    }

    private void updateTimer() {
        // Phase 8 is a timed wait that jumps to the phase stored in phaseAfterWait when it ends;
        // category 6 actors never leave it here.
        if (category != 6 && phase == 8 && --timer <= 0) {
            phase = phaseAfterWait;
        }
    }

    private void startWait(int time, int next) {
        timer = time;
        phaseAfterWait = next;
        phase = 8;
    }

    final void setFacingLeft(boolean left) {
        facingLeft = left;
        if (facingLeft) {
            // Bit 0 of drawFlags carries the facing, so sequence indices come in right and left
            // pairs.
            drawFlags |= 1;
        } else {
            drawFlags &= -2;
        }
    }

    final short getParam(int index) {
        return extraData[index];
    }

    private void setParam(int index, int value) {
        extraData[index] = (short)value;
    }

    final void applyScaledSize(int width, int height) {
        int scaledW = width * speed / 100;
        int scaledH = height * speed / 100;
        // The width is rounded up to even so it can be split equally between both sides; 15
        // becomes 16.
        int dw = (scaledW + scaledW % 2) - getWidth();
        int dh = scaledH - getHeight();
        if (category == 0 && getWidth() != 0) {
            // Growing moves the actor out both ways so the larger box does not start inside a
            // wall; the net horizontal offset is zero.
            if (dw > 0 && dh > 0) {
                moveByOffset(dw >> 1 << 8, -dh << 8);
                moveByOffset(-(dw >> 1) << 8, 0);
            } else {
                if (dw > 0) {
                    moveByOffset(dw >> 1 << 8, 0);
                    moveByOffset(-(dw >> 1) << 8, 0);
                } else if (dh > 0) {
                    moveByOffset(0, -dh << 8);
                }
            }
        }
        // The box grows around its centre horizontally and upward only, so the bottom edge stays
        // on the ground.
        bounds[0] -= (short)(dw >> 1);
        bounds[1] -= (short)dh;
        bounds[2] += (short)(dw >> 1);
    }

    private void setSizeForKind(int mode) {
        if (kind == 0 || kind == 50) {
            switch(mode) {
            case 0:
                applyScaledSize(18, 44);
                break;
            case 1:
                applyScaledSize(18, 30);
                break;
            case 2:
                applyScaledSize(18, 25);
                break;
            case 3:
                applyScaledSize(58, 14);
                break;
            case 4:
                applyScaledSize(19, 12);
            }
        } else if (kind == 113) {
            switch(mode) {
            case 0:
                applyScaledSize(17, 25);
                break;
            case 1:
                applyScaledSize(25, 16);
                break;
            case 2:
                applyScaledSize(40, 15);
                break;
            case 3:
                applyScaledSize(40, 15);
                break;
            case 4:
                applyScaledSize(19, 12);
            }
        } else if (kind == 51) {
            applyScaledSize(readLookup(6), readLookup(7));
        }
    }

    private void setBoundsRect(int x, int y, int boxW, int boxH) {
        if (targetBounds == null) {
            targetBounds = new short[4];
        }
        // The box is mirrored when the facing differs from flag bit 0, so offsets always point the
        // same way relative to facing.
        if (facingLeft != ((flags & 1) != 0)) {
            x = -boxW - x;
        }
        targetBounds[0] = (short)(posX + x);
        // Sits 3 pixels above the position, matching the centred variant.
        targetBounds[1] = (short)(posY + y - 3);
        targetBounds[2] = (short)(targetBounds[0] + boxW);
        targetBounds[3] = (short)(targetBounds[1] + boxH);
    }

    private void setBoundsCentered(int size, int height, int scale) {
        if (targetBounds == null) {
            targetBounds = new short[4];
        }
        int offset = scale == 0 ? 0 : size / scale + (getWidth() >> 1);
        if (facingLeft) {
            // Mirrors the offset when facing left so the box spans the same distance in front of
            // the actor on either side.
            offset = size - offset;
        }
        targetBounds[0] = (short)(posX - offset);
        targetBounds[1] = (short)(posY - height - 3);
        targetBounds[2] = (short)(targetBounds[0] + size);
        targetBounds[3] = (short)(targetBounds[1] + height);
    }

    /**
     * Edges count as inclusive, so boxes that just touch still overlap.
     */
    static boolean overlaps(short[] boxA, short[] boxB) {
        if (boxA[0] > boxB[2]) {
            return false;
        }
        if (boxA[2] < boxB[0]) {
            return false;
        }
        if (boxA[1] > boxB[3]) {
            return false;
        }
        if (boxA[3] < boxB[1]) {
            return false;
        }
        return true;
    }

    private int horizontalOverlap(Actor other) {
        int dx = posX - other.posX;
        // Positive when the half-widths together exceed the centre distance; this is the overlap
        // in pixels.
        return (bounds[2] - bounds[0] >> 1) + (other.bounds[2] - other.bounds[0] >> 1) - Math.abs(dx);
    }

    private int verticalGap(Actor other) {
        int dy = posY - other.posY;
        int myH = bounds[3] - bounds[1];
        int otherH = other.bounds[3] - other.bounds[1];
        int gap = 0;
        // Measured as the height of whichever box is below, minus the vertical distance; zero when
        // both are at the same height.
        if (dy > 0) {
            gap = myH - Math.abs(dy);
        } else if (dy < 0) {
            gap = otherH - Math.abs(dy);
        }
        return gap;
    }

    private static boolean containsPoint(short[] box, int x, int y) {
        if (box[0] <= x && box[2] >= x && box[1] <= y && box[3] >= y) {
            return true;
        }
        return false;
    }

    private boolean hurtFrom(Actor source, int damage, boolean force) {
        // Overlap is shifted by 8 into the motion fixed-point scale and a base push is added,
        // larger when vertical (5120 against 2560). For example, an overlap of 3 gives 768 + 2560
        // = 3328 when not vertical.
        int pushX = (horizontalOverlap(source) << 8) + (isInWater() ? 5120 : 2560);
        // The push points away from the source; at equal X the actor is pushed toward negative X.
        if (posX <= source.posX) {
            pushX = -pushX;
        }
        int pushY = 0;
        if (isInWater()) {
            pushY = (verticalGap(source) << 8) + 5120;
            if (posY <= source.posY) {
                pushY = -pushY;
            }
            // Within 5 units on an axis the push on that axis is dropped, so a near-centred hit
            // does not fling the actor sideways.
            if (Math.abs(posX - source.posX) <= 5) {
                pushX = 0;
            }
            if (Math.abs(posY - source.posY) <= 5) {
                pushY = 0;
            }
        }
        return hurt(pushX, pushY, damage, force);
    }

    private boolean hurt(int pushX, int pushY, int damage, boolean force) {
        // No damage while already in mode 9 or once value 3 has reached zero; the return value
        // tells whether the hit counted at all, even when invulnerability absorbed it.
        if (lastMode != 9 && GameCanvas.getValue(3) > 0) {
            if (!canStartAction() || force) {
                applyDamage(damage, 32);
                // In mode 34 the hit only swaps the sequence and plays a sound; no knockback
                // action is started.
                if (lastMode == 34) {
                    setSequenceThen(9, 70, false);
                    GameCanvas.playSound(28);
                } else {
                    // The moveParams must be filled before setAction(9), whose handler reads them as
                    // target X, sequence, follow-up action and target Y.
                    moveParams[0] = motion[4] + pushX;
                    if (isInWater()) {
                        moveParams[1] = 34;
                        moveParams[2] = 13;
                        moveParams[3] = motion[5] + pushY;
                    } else {
                        moveParams[1] = sequenceFor(9);
                        // The follow-up action is 0 when the ground is free, otherwise 4.
                        moveParams[2] = isGroundFree() ? 0 : 4;
                        moveParams[3] = motion[5];
                    }
                    setAction(9);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Damage is skipped when invulnerable or when the amount is zero, so a zero hit never restarts
     * the hero cooldown timer.
     */
    static void applyDamage(int amount, int invulnTicks) {
        if (!canStartAction() && amount != 0) {
            GameCanvas.player.timer = invulnTicks;
            // The amount passes through scaleDamage before it is subtracted, so the loss in value
            // 3 can differ from amount.
            GameCanvas.setValue(3, GameCanvas.getValue(3) - GameCanvas.scaleDamage(amount, true), false);
        }
    }

    static void setDoneFlag(int mask) {
        doneFlags |= mask;
    }

    private static boolean hasDoneFlag(int mask) {
        return (doneFlags & mask) != 0;
    }

    private static void setRaisedFlag(int mask) {
        raisedFlags |= mask;
    }

    private void setStat(int mask) {
        conditions |= mask;
    }

    private boolean isStatSet(int mask) {
        return (conditions & mask) != 0;
    }

    // Tests the stat bits and clears them when set.
    private boolean consumeStat(int mask) {
        if ((conditions & mask) != 0) {
            conditions &= ~mask;
            return true;
        }
        return false;
    }

    private static boolean isDead() {
        return GameCanvas.getValue(3) <= 0;
    }

    /**
     * Only acts on a live hero value, so repeated kills do not replay the death handling.
     */
    final void kill() {
        if (!isDead()) {
            GameCanvas.setValue(3, 0, false);
            die();
        }
    }

    /**
     * Only the hero runs the full death sequence; any other actor just moves to phase 1.
     */
    private void die() {
        if (GameCanvas.player == this) {
            GameCanvas.setValue(3, 0, false);
            setBoundsX(0, 0);
            setBoundsY(0, 0);
            clearSpeed();
            dying = false;
            GameCanvas.setValue(2, 0, false);
            GameCanvas.setFocus(-1);
            GameCanvas.playSound(9);
            // The timer is set to 0 and then to 32 in the same block, so only the 32 takes effect.
            if (category == 0) {
                queueAction(inWater ? 34 : 7, 16777234);
                GameCanvas.player.timer = 0;
                setDoneFlag(2);
                GameCanvas.player.timer = 32;
                GameCanvas.pendingIndex = -1;
            }
            // Clears bits 0x2 and 0x200 of the hero flags.
            flags &= ~0x202;
            GameCanvas.refreshHud();
            return;
        }
        phase = 1;
    }

    // Returns 0 when the box is on screen, 1 when within the kind's extended range, 2 when near it, 3 otherwise.
    public static int getVisibility(int kind, short[] box, int boxFlags, int unused) {
        // Kind 81 always counts as on screen, whatever its box.
        if (kind == 81) {
            return 0;
        }
        int halfW = box[2] - box[0] >> 1;
        int halfH = box[3] - box[1] >> 1;
        int centerX = box[0] + halfW;
        int centerY = box[1] + halfH;
        int viewX = GameCanvas.cameraX;
        int viewY = GameCanvas.cameraY;
        int dx = viewX - centerX;
        int dy = viewY - centerY;
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // rangeIndex[kind] points at an X,Y pair in rangeTable, so every kind passed in needs an
        // entry there.
        int rangeX = rangeTable[rangeIndex[kind] + 0];
        int rangeY = rangeTable[rangeIndex[kind] + 1];
        int nearX = rangeX + 44;
        int nearY = rangeY + 45;
        // Flag 0x40000 makes the vertical distance irrelevant, so only X decides the result.
        boolean ignoreY = (boxFlags & 0x40000) != 0;
        // The gaps measure edge distance: the centre distance minus half the box size.
        int gapX = dx - halfW;
        int gapY = dy - halfH;
        if (gapX < nearX && (ignoreY || gapY < nearY)) {
            // The 138 and 141 limits are the on-screen test and are checked before the kind range,
            // so a range smaller than these never yields 1.
            if (gapX < 138 && (ignoreY || gapY < 141)) {
                return 0;
            }
            if (gapX < rangeX && (ignoreY || gapY < rangeY)) {
                return 1;
            }
            return 2;
        }
        return 3;
    }

    final void updateVisibility() {
        boolean visible;
        if ((flags & 0x400) != 0) {
            int width = getWidth();
            int height = getHeight();
            // Flag 0x400 switches to a screen-space test on posX and posY against fixed limits,
            // with posY taken as the bottom edge.
            visible = posX + (width >> 1) > 0 && posX - (width >> 1) < 176 && posY > 26 && posY - height < 208;
            visibility = visible ? 0 : 3;
        } else {
            // Category 6 tests its targetBounds when present instead of its own bounds.
            short[] box = category == 6 && targetBounds != null ? targetBounds : bounds;
            int halfW = box[2] - box[0] >> 1;
            int halfH = box[3] - box[1] >> 1;
            int centerX = box[0] + halfW;
            int centerY = box[1] + halfH;
            int viewX = GameCanvas.cameraX;
            int viewY = GameCanvas.cameraY;
            int dx = viewX - centerX;
            int dy = viewY - centerY;
            if (dx < 0) {
                dx = -dx;
            }
            if (dy < 0) {
                dy = -dy;
            }
            visible = dx < 138 + halfW;
            if ((flags & 0x40000) == 0) {
                visible = visible && dy < 141 + halfH;
            }
            int rangeX = rangeTable[rangeIndex[kind] + 0];
            int rangeY = rangeTable[rangeIndex[kind] + 1];
            // The extended range is only consulted when it reaches past the screen limits.
            if (!visible && (rangeX > 138 || rangeY > 141)) {
                boolean near = dx < rangeX + halfW;
                if ((flags & 0x40000) == 0) {
                    near = near && dy < rangeY + halfH;
                }
                visibility = near ? 1 : 3;
            } else {
                visibility = visible ? 0 : 3;
            }
        }
    }

    private static boolean isHeroCarried() {
        return (GameCanvas.player.flags & 0x10000000) != 0;
    }

    static void copyBox(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        target[3] = source[3];
    }

    private static void setBox(short[] box, int left, int top, int right, int bottom) {
        box[0] = (short) left;
        box[1] = (short) top;
        box[2] = (short) right;
        box[3] = (short) bottom;
    }

    private static void offsetBox(short[] box, int dx, int dy) {
        box[0] += (short) dx;
        box[1] += (short) dy;
        box[2] += (short) dx;
        box[3] += (short) dy;
    }

    final int getWidth() {
        return bounds[2] - bounds[0];
    }

    final int getHeight() {
        return bounds[3] - bounds[1];
    }

    private static boolean notShown(int mask) {
        return (shownMask & mask) == 0;
    }

    private static void markShown(int mask) {
        shownMask |= mask;
    }

    private static boolean notShownGlobally(int mask) {
        return (GameCanvas.shownFlags & mask) == 0;
    }

    private static void markShownGlobally(int mask) {
        GameCanvas.shownFlags |= mask;
    }

    private void teleportTo(int x, int y) {
        // Coordinates are shifted by 8 into fixed point for moveTo, which carries the bounds along.
        moveTo(x << 8, y << 8);
        if (this == GameCanvas.player) {
            GameCanvas.player.dropTow();
            setAction(0);
        }
    }

    /**
     * Stages 1 and 2 are ignored; only stage 3 runs commands: 0 teleports, 1 walks to the point.
     */
    final void handleCommand(int command, int x, int y, int stage) {
        if (stage == 1) {
            return;
        }
        if (stage == 2) {
            return;
        }
        if (stage == 3) {
            switch (command) {
                case 0:
                    GameCanvas.idleTimer = 0;
                    teleportTo(x, y);
                    return;
                case 1:
                    walkTo((short) x, (short) y);
                    break;
                default:
                    break;
            }
        }
    }

    static void clearRects() {
        rectCount = 0;
    }

    /**
     * There is no capacity check: rectData holds 32 rects, four shorts each, even though rectIds
     * has room for 64. The return value is the new rect index.
     */
    static int addRect(int left, int top, int right, int bottom, int id) {
        int base = rectCount * 4;
        rectData[base + 0] = (short) left;
        rectData[base + 1] = (short) top;
        rectData[base + 2] = (short) right;
        rectData[base + 3] = (short) bottom;
        rectIds[rectCount] = id;
        return rectCount++;
    }

    /**
     * Loads into the shared currentRect, so each rect getter overwrites the previous result.
     */
    static void loadRect(int rect) {
        int base = rect * 4;
        for (int i = 0; i < 4; i++) {
            currentRect[i] = rectData[base + i];
        }
    }

    private static int rectLeft(int rect) {
        loadRect(rect);
        return currentRect[0];
    }

    private static int rectTop(int rect) {
        loadRect(rect);
        return currentRect[1];
    }

    private static int rectRight(int rect) {
        loadRect(rect);
        return currentRect[2];
    }

    private static int rectBottom(int rect) {
        loadRect(rect);
        return currentRect[3];
    }

    /**
     * Ids of zero or below are never looked up, so 0 can serve as "no rect". The first matching id
     * wins.
     */
    static int findRect(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < rectCount; i++) {
            if (rectIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    static void clearEntries() {
        entryCount = 0;
    }

    /**
     * Each entry takes 9 shorts; entryData holds 64 entries, matching entryIds, and no bounds
     * check is made.
     */
    static int addEntry(short x, short y, short layer, short type, short subtype, short param, short arg1, short arg2, short arg3, short id) {
        int base = entryCount * 9;
        entryData[base + 0] = x;
        entryData[base + 1] = y;
        entryData[base + 2] = layer;
        entryData[base + 3] = type;
        entryData[base + 4] = subtype;
        entryData[base + 5] = param;
        entryData[base + 6] = arg1;
        entryData[base + 7] = arg2;
        entryData[base + 8] = arg3;
        GameCanvas.registerEntry(type, subtype);
        // The param of any type-2, subtype-4 entry is kept in specialParam; a later such entry
        // replaces it.
        if (type == 2 && subtype == 4) {
            specialParam = param;
        }
        entryIds[entryCount] = id;
        return entryCount++;
    }

    private static int entryX(int entry) {
        return entryData[entry * 9 + 0];
    }

    private static int entryY(int entry) {
        return entryData[entry * 9 + 1];
    }

    private static int entryLayer(int entry) {
        return entryData[entry * 9 + 2];
    }

    private static int entryType(int entry) {
        return entryData[entry * 9 + 3];
    }

    private static int entrySubtype(int entry) {
        return entryData[entry * 9 + 4];
    }

    private static int entryParam(int entry) {
        return entryData[entry * 9 + 5];
    }

    private static int entryArg1(int entry) {
        return entryData[entry * 9 + 6];
    }

    private static int entryArg2(int entry) {
        return entryData[entry * 9 + 7];
    }

    private static int entryArg3(int entry) {
        return entryData[entry * 9 + 8];
    }

    private static int findEntry(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < entryCount; i++) {
            if (entryIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int pathOffset(int path) {
        return path * 5;
    }

    static void clearPaths() {
        pathCount = 0;
    }

    /**
     * Each path node takes 5 shorts; pathData and pathIds hold 40 nodes, and nothing checks
     * pathCount against that.
     */
    static int addPath(int x, int y, int nextId, int nodeType, int nodeValue, int id) {
        int base = pathOffset(pathCount);
        pathData[base + 0] = (short) x;
        pathData[base + 1] = (short) y;
        pathData[base + 2] = (short) nextId;
        pathData[base + 3] = (short) nodeType;
        pathData[base + 4] = (short) nodeValue;
        pathIds[pathCount] = (short) id;
        return pathCount++;
    }

    private static void loadPath(int path) {
        int base = pathOffset(path);
        for (int i = 0; i < 5; i++) {
            pathPoint[i] = pathData[base + i];
        }
    }

    /**
     * An index outside the loaded paths stores -1 instead.
     */
    private void setPathEntry(int path) {
        this.pathNode = -1;
        if (isValidPath(path)) {
            this.pathNode = path;
        }
    }

    private static boolean isValidPath(int path) {
        return path >= 0 && path < pathCount;
    }

    private static int pathX(int path) {
        loadPath(path);
        return pathPoint[0];
    }

    private static int pathY(int path) {
        loadPath(path);
        return pathPoint[1];
    }

    private boolean moveAlongPath(int path) {
        loadPath(path);
        return steerTo(pathPoint[0] << 8, pathPoint[1] << 8);
    }

    // Corrects the speed when the next step would pass the target; true once the target is reached.
    private boolean steerTo(int targetX, int targetY) {
        int dx = targetX - (motion[4] + motion[2]);
        int dy = targetY - (motion[5] + motion[3]);
        boolean overshoot;
        if (Math.abs(dx) < Math.abs(dy) && (collisionFlags & 1) == 0) {
            overshoot = motion[3] > 0 && dy < 0 || motion[3] < 0 && dy > 0;
        } else {
            overshoot = motion[2] > 0 && dx < 0 || motion[2] < 0 && dx > 0;
        }
        if (overshoot) {
            // When overshooting, the speed is rewritten so that position + speed + acceleration
            // lands exactly on the target.
            motion[2] = targetX - motion[4] - motion[0];
            motion[3] = targetY - motion[5] - motion[1];
        }
        // Arrival is tested on the integer position, so a target with nonzero low 8 bits is never
        // reported as reached.
        return posX << 8 == targetX && posY << 8 == targetY;
    }

    /**
     * A zero speed counts as arrived. Without snap, passing the target also counts as arrived;
     * with snap the speed is trimmed so the next step lands on the target.
     */
    private boolean reachAxis(int target, int speedSlot, int posSlot, boolean snap) {
        if (motion[speedSlot] == 0) {
            return true;
        }
        int accelSlot = speedSlot == 2 ? 0 : 1;
        int next = motion[posSlot] + motion[speedSlot] + motion[accelSlot];
        if (motion[speedSlot] < 0 && next < target || motion[speedSlot] > 0 && next > target) {
            if (!snap) {
                return true;
            }
            motion[speedSlot] = target - motion[posSlot] - motion[accelSlot];
        }
        return target == motion[posSlot];
    }

    private boolean clampX(int target, boolean snap) {
        return reachAxis(target, 2, 4, snap);
    }

    private boolean clampY(int target, boolean snap) {
        return reachAxis(target, 3, 5, snap);
    }

    private static int findPath(int id) {
        if (id <= 0) {
            return -1;
        }
        for (int i = 0; i < pathCount; i++) {
            if (pathIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int pathLink() {
        return pathPoint[2];
    }

    /**
     * Follows a node's link field by id, not by index; a link of 0 or less gives -1.
     */
    private static int nextPathIndex(int path) {
        return findPath(pathData[pathOffset(path) + 2]);
    }

    static void setIdleAction() {
        // While dying, the idle action becomes action 16, with 1536 in moveParams[0].
        if (dying) {
            moveParams[0] = 1536;
            GameCanvas.player.setAction(16);
            return;
        }
        GameCanvas.player.setAction(0);
    }

    private void handleSlide(int stage) {
        if (stage == 1) {
            // Holding either key group shifts the slide speed by 1024 in that direction.
            int limit = moveParams[0];
            if (GameCanvas.keyHeld(4240)) {
                limit -= 1024;
            } else if (GameCanvas.keyHeld(8768)) {
                limit += 1024;
            }
            setBoundsX(limit, limit);
            return;
        }
        if (stage == 0) {
            facingLeft = moveParams[0] < 0;
            setBoundsX(moveParams[0], moveParams[0]);
        }
    }

    /**
     * Does nothing once value 3 is at or below zero. moveParams[0] holds the sequence and must be set
     * before setAction(10). Acceleration opposes the horizontal speed.
     */
    private void startBounce(int dir, int sequence, int speedX, int speedY, int accelX, int accelY) {
        if (GameCanvas.getValue(3) <= 0) {
            return;
        }
        moveParams[0] = sequence;
        setAction(10);
        if (dir == -1) {
            motion[2] = -speedX;
            motion[0] = accelX;
            setBoundsX(-speedX, 0);
        } else {
            motion[2] = speedX;
            motion[0] = -accelX;
            setBoundsX(0, speedX);
        }
        motion[3] = -speedY;
        motion[1] = accelY;
        setBoundsY(-speedY, speedY);
    }

    private void handleBounce(int stage) {
        if (stage == 1) {
            if (hasLanded()) {
                setIdleAction();
                return;
            }
        } else {
            if (stage == 0) {
                setSequence(moveParams[0]);
                dropTow();
                clearTarget();
                return;
            }
            if (stage == 2) {
                clearSpeed();
            }
        }
    }

    private void handleCrouch(int stage) {
        if (stage == 1) {
            if (tryStandUp()) {
                GameCanvas.confirmAction();
                return;
            }
            if (tryRetreat()) {
                return;
            }
            if (tryDash(false, false)) {
                return;
            }
        } else if (stage == 0) {
            clearSpeed();
            dropTow();
        }
    }

    /**
     * Keeps the run duration at least 4 ticks past the current tick count.
     */
    private static void extendRunTime() {
        int floor = actionTicks + 4;
        if (moveParams[0] < floor) {
            moveParams[0] = floor;
        }
    }

    private void handleRunAttack(int stage) {
        if (stage == 1) {
            if (tryJump()) {
                return;
            }
            if (tryAttack()) {
                return;
            }
            if (tryDash(false, false)) {
                return;
            }
            if (!hasInput(128) && hasInput(256)) {
                setAction(6);
                return;
            }
            if (canClimb()) {
                startHop(41, 99);
                return;
            }
            if (actionTicks >= moveParams[0]) {
                setAction(6);
                return;
            }
            int runSpeed;
            // On cells with bit 0x1000000 the run speed builds from the current speed in steps of
            // 469, capped at ±2816; elsewhere it jumps straight to full speed.
            if ((footFlagsAt(0) & 0x1000000) != 0) {
                runSpeed = (facingLeft ? -469 : 469) + motion[2];
                if (runSpeed > 2816) {
                    runSpeed = 2816;
                }
                if (runSpeed < -2816) {
                    runSpeed = -2816;
                }
            } else {
                runSpeed = facingLeft ? -2816 : 2816;
            }
            // Consuming stat 1 reverses the direction to a slow ±234 and extends the run.
            if (consumeStat(1)) {
                GameCanvas.player.setSequence(4);
                extendRunTime();
                runSpeed = facingLeft ? 234 : -234;
                flags &= ~0x40;
            }
            setBoundsX(runSpeed, runSpeed);
            updateSlope();
            if (hasCarrier()) {
                startBounce(facingLeft ? 1 : -1, 16, 512, 2560, 0, 512);
                return;
            }
        } else if (stage == 0) {
            moveParams[0] = 10;
            // Called only to clear stat 1, so a stale bit cannot reverse the first run tick.
            consumeStat(1);
            int runSpeed;
            if ((footFlagsAt(0) & 0x1000000) != 0) {
                runSpeed = (facingLeft ? -469 : 469) + motion[2];
                if (runSpeed > 2816) {
                    runSpeed = 2816;
                }
                if (runSpeed < -2816) {
                    runSpeed = -2816;
                }
            } else {
                runSpeed = facingLeft ? -2816 : 2816;
            }
            setBoundsX(runSpeed, runSpeed);
            setSizeForKind(0);
        }
    }

    private void handleAirborne(int stage) {
        if (stage == 1) {
            if (this.tryStomp()) {
                return;
            }

            if (this.kind == 51) {
                if (this.tryStep(358, 1126, false, true)) {
                    this.motion[0] = this.facingLeft ? -153 : 153;
                }
            } else if (this.tryStep(1642, 1642, false, true)) {
                this.motion[0] = this.facingLeft ? -234 : 234;
            }

            if (this.hasLanded()) {
                if (!this.toggleFacing() && hasInput(3)) {
                    this.setAction(1);
                } else if (this.motion[2] == 0) {
                    this.setBoundsX(0, 0);
                    this.setAction(0);
                } else {
                    // Leftover speed is limited to ±256 before switching to action 6.
                    this.motion[2] = GameCanvas.clamp(this.motion[2], -256, 256);
                    this.setAction(6);
                }
            }

            if (this.kind == 51) {
                if (this.motion[2] != 0) {
                    this.setSequence(3);
                } else {
                    this.setSequence(10);
                }
            }
        } else if (stage == 0) {
            if (this.kind != 51 && jumpEffect) {
                GameCanvas.shakeLevel = 8;
            }

            this.dropTow();
            this.setSizeForKind(0);
            if (this.kind == 51) {
                this.collisionFlags &= ~1;
                this.motion[1] = 256;
                this.motion[3] = 0;
                this.setBoundsY(0, 2048);
                if (this.motion[2] != 0) {
                    this.setSequence(3);
                } else {
                    this.setSequence(10);
                }
            }
        } else if (stage == 2) {
            jumpEffect = true;
            GameCanvas.shakeLevel = 0;
            this.motion[3] = 0;
        }

    }

    private void handleDrift(int stage) {
        if (stage == 1) {
            if (hasInput(1)) {
                this.facingLeft = true;
            } else if (hasInput(2)) {
                this.facingLeft = false;
            }

            if (hasInput(3)) {
                this.motion[0] = this.facingLeft ? -704 : 704;
            } else {
                this.motion[0] = 0;
                this.motion[2] = 0;
            }

            // countdown is static, so it is shared across actors and must be reset to -1 on exit.
            --countdown;
            if (countdown <= 0) {
                this.setAction(this.isGroundFree() ? 0 : 4);
            }
        } else if (stage == 0) {
            this.collisionFlags &= ~1;
            this.motion[0] = this.facingLeft ? -704 : 704;
            this.motion[1] = -469;
            this.motion[3] = 0;
            this.motion[2] = 0;
            this.setBoundsX(-1408, 1408);
            this.setBoundsY(-821, -704);
            GameCanvas.playSound(3);
        } else if (stage == 2) {
            GameCanvas.setValue(2, 0, false);
            countdown = -1;
            this.clearSpeed();
            // Restores the wide vertical bounds that entry narrowed.
            this.setBoundsY(-25600, 25600);
        }

    }

    private void handleHurt(int stage) {
        if (stage == 1) {
            // Speed covers half the remaining distance on each axis each tick; speeds under 256
            // drop to zero.
            int distanceY = moveParams[3] - this.motion[5];
            this.motion[2] = (moveParams[0] - this.motion[4]) / 2;
            this.motion[3] = distanceY / 2;
            if (Math.abs(this.motion[2]) < 256) {
                this.motion[2] = 0;
            }

            if (Math.abs(this.motion[3]) < 256) {
                this.motion[3] = 0;
            }

            // With flag 0x10000000 the targets follow the current position, so the carry ends as
            // soon as the cycle finishes.
            if ((this.flags & 0x10000000) != 0) {
                moveParams[0] = this.motion[4];
                moveParams[3] = this.motion[5];
            }

            boolean reachedX = this.clampX(moveParams[0], true) || (blockFlags & 4) != 0 || this.consumeStat(16);
            boolean reachedY = this.clampY(moveParams[3], true) || (blockFlags & 8) != 0 || this.consumeStat(32);
            // A skip or time-up ends the carry even when the target has not been reached. moveParams[2]
            // equal to 0 means the default idle action.
            if (reachedX && reachedY && this.isCycleDone() || GameCanvas.isSkipPressed()
                    || GameCanvas.isTimeUp()) {
                if (moveParams[2] == 0) {
                    setIdleAction();
                } else {
                    this.setAction(moveParams[2]);
                }
            }
        } else if (stage == 0) {
            clearTarget();
            this.collisionFlags &= ~0x201;
            this.setSequence(moveParams[1]);
            this.clearSpeed();
            this.setBoundsX(-4096, 4096);
            this.setBoundsY(-4096, 4096);
            this.dropTow();
            GameCanvas.playSound(28);

        } else if (stage == 2) {
            this.motion[2] = 0;
        }

    }

    public final void reset() {
        setVelocity(0, 0);
        timer = 0;

        setFacingLeft(false);

        // Refills value 3 from value 8 and takes one from value 5, the count getLives reports.
        GameCanvas.setValue(3, GameCanvas.getValue(8), false);
        GameCanvas.setValue(5, GameCanvas.getValue(5) - 1, false);

        clearHeldKeys(Integer.MAX_VALUE);

    }

    public static int getLives() {
        return GameCanvas.getValue(5);
    }

    private void dropTow() {
        if (hasTarget()) {
            clearTargetIfCarried();
        }
        if (owner != null) {
            // Kind 112 is launched away in the facing direction; any other towed actor is flagged
            // 0x20000 and put into phase 27.
            if (owner.kind == 112) {
                owner.launch(0, facingLeft ? -1 : 1, 0, 0);
                owner = null;
                clearTarget();
            } else {
                owner.flags |= 0x20000;
                owner.phase = 27;
                owner = null;
            }
        }

        clearHeldKeys(Integer.MAX_VALUE);

        // Restores the walk or idle sequence for modes 1 and 0, since dropping the tow can leave a
        // carrying sequence.
        if (lastMode == 1) {
            setSequence(moveAction(0));
            return;
        }
        if (lastMode == 0) {
            setSequence(getIdleAction());
        }
    }

    // phase: 0 = enter, 1 = update, 2 = exit
    private void updateIdle(int phase) {
        if (phase == 1) {
            if (tryAttack()) {
                return;
            }
            if (tryJump()) {
                return;
            }
            if (tryCrouch()) {
                return;
            }
            if (tryStandUp()) {
                return;
            }
            if (isFalling()) {
                startFall(99);
                return;
            }
            // Walking is checked before edge handling, so pressing a direction leaves idle before
            // any snap nudge runs.
            if (!toggleFacing() && hasInput(3075)) {
                setAction(1);
                return;
            }
            if (kind == 0 || kind == 113) {
                // Runs only for actor types 0 and 113. If exactly one side of the bounds lands on
                // a matching tile and the center does not, the actor is nudged fully onto or off
                // that tile.
                if (needsEdgeAlign()) {
                    if (rightTileMatches(1590657535)) {
                        // Snaps right to the next 16-pixel tile boundary, shifted into 8.8 fixed
                        // point. Example: x = 37 gives 16 - 5 = 11 pixels, so 2816.
                        move(16 - (posX - posX / 16 * 16) << 8, 0);
                    } else if (leftTileMatches(1590657535)) {
                        // Snaps left to one pixel before the current tile's left edge. Example: x
                        // = 37 gives 32 - 37 - 1 = -6 pixels, so -1536.
                        move(posX / 16 * 16 - posX - 1 << 8, 0);
                    }
                }
                // edgeSnapped keeps the teeter nudge to once per idle entry. It resets only when
                // the idle phase 0 runs again.
                if (!edgeSnapped && isTeetering(-1)) {
                    setSequence(edgeAnimation(true));
                    if (isCycleDone()) {
                        edgeSnapped = true;
                        // After the teeter animation ends, the left bound is pushed to the next
                        // 16-pixel boundary, so the actor steps back onto solid ground.
                        move(16 - (this.bounds[0] - this.bounds[0] / 16 * 16) << 8, 0);
                    }
                } else if (!edgeSnapped && isTeetering(1)) {
                    setSequence(edgeAnimation(false));
                    if (isCycleDone()) {
                        edgeSnapped = true;
                        // This mirrors the left case. The right bound is moved to one pixel before
                        // its own tile start.
                        move(this.bounds[2] / 16 * 16 - this.bounds[2] - 1 << 8, 0);
                    }
                } else if (action == 71 || action == 73 || action == 72 || action == 74) {
                    setSequence(getIdleAction());
                }
            }
            int longIdle = sequenceFor(0);
            // The long idle restarts every 120 ticks while it is showing. An actionTicks of 0 is
            // excluded, so it never fires on the entry tick.
            if (action == longIdle && actionTicks > 0 && actionTicks % 120 == 0 && !GameCanvas.isBusy()) {
                setSequenceThen(1, longIdle, false);
                return;
            }
        } else if (phase == 0) {
            inWater = false;
            inTile20 = false;
            onLadder = false;
            onIce = false;
            setSequence(getIdleAction());
            clearSpeed();
            setBoundsX(0, 0);
            setBoundsY(-25600, 25600);
            setSizeForKind(0);
            edgeSnapped = false;
        }
    }

    /**
     * Picks a teeter pose. 71 or 72 is used when facing the edge being leaned over, 73 or 74 when
     * facing away. Game mode 3 uses the 72/74 pair.
     */
    private int edgeAnimation(boolean leftEdge) {
        if (targetMode == 3) {
            if (leftEdge && facingLeft || !leftEdge && !facingLeft) {
                return 72;
            }
            return 74;
        }
        if (leftEdge && facingLeft || !leftEdge && !facingLeft) {
            return 71;
        }
        return 73;
    }

    /**
     * Tests whether the tile under a pixel point, in layer 1, has its type bit set in mask. Pixel
     * coordinates map to 16-pixel tiles. Tile types of 32 or more wrap in the int shift.
     */
    private static boolean tileMatches(int px, int py, int mask) {
        if (((1 << GameCanvas.tileAt(px / 16, py / 16, 1)) & mask) != 0) {
            return true;
        }
        return false;
    }

    private boolean leftTileMatches(int mask) {
        return tileMatches(this.bounds[0], posY, mask);
    }

    private boolean centerTileMatches(int mask) {
        return tileMatches(posX, posY, mask);
    }

    private boolean rightTileMatches(int mask) {
        return tileMatches(this.bounds[2], posY, mask);
    }

    /**
     * This is false when flag 0x10000000 is set, when the center tile matches, or when both side
     * tiles match.
     */
    private boolean needsEdgeAlign() {
        if ((flags & 0x10000000) == 0 && !centerTileMatches(1590657535) && (!leftTileMatches(1590657535) || !rightTileMatches(1590657535))) {
            return true;
        }
        return false;
    }

    /**
     * side < 0 asks about the left edge and side > 0 about the right edge. It is true only when
     * the other side still stands on a matching tile and this side does not. It is false in the
     * air and when the center sits on a 504103103-type tile.
     */
    private boolean isTeetering(int side) {
        if ((flags & 0x10000000) != 0) {
            return false;
        }
        if (centerTileMatches(504103103)) {
            return false;
        }
        boolean leftSolid = leftTileMatches(1590657535);
        boolean rightSolid = rightTileMatches(1590657535);
        if (!leftSolid && !rightSolid) {
            return false;
        }
        if (side < 0 && !leftSolid || side > 0 && !rightSolid) {
            return true;
        }
        return false;
    }

    private void updateSkid(int phase) {
        if (phase == 1) {
            if (tryAttack()) {
                return;
            }
            if (tryJump()) {
                return;
            }
            if (tryDash(false, false)) {
                return;
            }
            if (isFalling()) {
                startFall(99);
                return;
            }
            if (!toggleFacing() && hasInput(3)) {
                setAction(1);
                return;
            }
            // Skidding decelerates against the current direction. The step is 234 per tick, and
            // the acceleration is capped at 1877 in magnitude.
            if (motion[2] > 0) {
                motion[0] -= 234;
                if (motion[0] < -1877) {
                    motion[0] = -1877;
                }
            } else {
                motion[0] += 234;
                if (motion[0] > 1877) {
                    motion[0] = 1877;
                }
            }
            // The skid ends once speed drops to 938 or less, or when the tile below lacks flag 8.
            if (Math.abs(motion[2]) <= 938) {
                setAction(0);
                return;
            }
            if ((tileFlags(columnAt(1), rowAt(2)) & 8) == 0) {
                setAction(0);
                return;
            }
        } else if (phase == 0) {
            // Skid entry sets a small opposing acceleration. The speed window runs from the
            // current speed down to 938 in the same direction, so the skid cannot reverse the
            // actor.
            if (motion[2] > 0) {
                motion[0] = -117;
                setBoundsX(938, motion[2]);
                return;
            }
            motion[0] = 117;
            setBoundsX(motion[2], -938);
        }
    }

    // table entry scaled by a 8.8 fixed-point factor, 0 past the end
    private static int scaledEntry(int[] table, int index, int scale) {
        int value = 0;
        if (index < table.length) {
            value = table[index];
        }
        // Example: entry 1000 with scale 384, which is 1.5 in 8.8, gives 1500.
        return value * scale >> 8;
    }

    private void applyJumpCurve(boolean held) {
        // moveParams[3] scales the curve for a released, slow jump. moveParams[4] scales it while
        // held or after a fast start.
        int scale = !held && !fastJumpY ? moveParams[3] : moveParams[4];
        motion[3] = scaledEntry(jumpCurve, jumpStep, scale);
    }

    private void applyJumpSpeed(boolean held) {
        // 2201 in both speed slots marks a fixed-speed jump. In that mode only acceleration and
        // the speed window change. Otherwise horizontal speed is set directly from the params.
        if (moveParams[1] == 2201 && moveParams[2] == 2201 && moveParams[0] != 0) {
            if (motion[3] < 0) {
                if (held) {
                    motion[0] = 0 * moveParams[0];
                }
            } else if (held) {
                motion[0] = -(0 * moveParams[0]);
            } else {
                motion[0] = -(768 * moveParams[0]);
            }
            int baseSpeed;
            if (!held && !fastJumpX) {
                baseSpeed = moveParams[1];
            } else {
                baseSpeed = moveParams[2];
            }
            // Example: baseSpeed 2201 plus jumpSpeed 0 gives 2201, well inside the 2816 clamp.
            int limit = GameCanvas.clamp(baseSpeed + jumpSpeed, -2816, 2816);
            if (moveParams[0] < 0) {
                setBoundsX(-limit, -256);
                return;
            }
            if (moveParams[0] > 0) {
                setBoundsX(256, limit);
                return;
            }
        } else {
            motion[2] = !held && !fastJumpX ? moveParams[1] : moveParams[2];
            motion[2] += jumpSpeed;
            // moveParams[0] acts as a direction sign of -1, 0 or 1. A value of 0 gives a
            // straight-up jump.
            motion[2] *= moveParams[0];
            motion[0] = 0;
        }
    }

    private boolean applySteering(int minSpeed, int maxSpeed, boolean wide) {
        int leftKey = 1;
        int rightKey = 2;
        if (wide) {
            leftKey = 9;
            rightKey = 18;
        }
        // When both keys are down, the side already matching the current velocity sign wins, so
        // steering never flips direction mid-air.
        boolean steerLeft = hasInput(leftKey) && (!hasInput(rightKey) || motion[2] <= 0);
        boolean steerRight = hasInput(rightKey) && (!hasInput(leftKey) || motion[2] >= 0);
        if (steerLeft) {
            facingLeft = true;
            if (motion[2] < -maxSpeed) {
                return false;
            }
            // A window upper bound of the current positive speed lets the actor slow from
            // rightward motion without jumping to -minSpeed.
            setBoundsX(-maxSpeed, motion[2] > 0 ? motion[2] : -minSpeed);
        } else {
            if (!steerRight) {
                return false;
            }
            facingLeft = false;
            if (motion[2] > maxSpeed) {
                return false;
            }
            setBoundsX(motion[2] < 0 ? motion[2] : minSpeed, maxSpeed);
        }
        return true;
    }

    private void updateJump(int phase) {
        if (phase == 1) {
            if (jumpEffect) {
                GameCanvas.statusIcon = 8;
            }
            if (tryStomp()) {
                return;
            }
            // The held test counts jump keys plus the direction key matching the launch side.
            // Animations 9 and 19 always count as held.
            boolean held = hasInput(0x80004 | (moveParams[0] == 0 ? 0 : moveParams[0] < 0 ? 8 : 16));
            if (action == 9 || action == 19) {
                held = true;
            }
            boolean ceiling;
            // The rise ends on hitting a ceiling, or when the key is released after at least 3
            // ticks. This gives a short hop on a quick tap.
            if (!jumpPeaked && ((ceiling = hitsCeiling()) || actionTicks >= 3 && !held)) {
                if (ceiling) {
                    motion[3] = 0;
                }
                jumpPeaked = true;
            }
            if (!held) {
                jumpKeyReleased = true;
            }
            // Steering is possible only after the key has been released once. It is blocked while
            // moveParams[6] is nonzero. Successful steering drops the launch direction to 0.
            if (jumpKeyReleased && moveParams[6] == 0 && applySteering(1642, 1642, true)) {
                motion[0] = this.facingLeft ? -234 : 234;
                moveParams[0] = 0;
                if (hasInput(524316)) {
                    setDiagonalSteer();
                }
            }
            if (jumpPeaked && !jumpLocked) {
                if (moveParams[0] < 0) {
                    setBoundsX(-moveParams[1], -256);
                } else if (moveParams[0] > 0) {
                    setBoundsX(256, moveParams[1]);
                }
                if (jumpKeyReleased) {
                    motion[0] = -(512 * moveParams[0]);
                }
                motion[1] = 768;
            } else {
                applyJumpSpeed(jumpLocked || held);
                applyJumpCurve(held);
            }
            jumpStep++;
            if (motion[3] > 0 && moveParams[5] == -1) {
                setSequence(10);
            }
            if (motion[3] < 0 && hitsCeiling()) {
                // On hitting a ceiling while rising, horizontal speed keeps 192/256, or 75%.
                // Example: 2000 becomes 1500.
                motion[2] = motion[2] * 192 >> 8;
                setBoundsY(0, 25600);
            }
            // The jump ends when the curve runs out, or when descending with collision bit
            // 0x100000 set.
            if (jumpStep > jumpSteps || motion[3] > 0 && (blockFlags & 0x100000) != 0) {
                if (!hasLanded()) {
                    setAction(2);
                    if (moveParams[5] != -1) {
                        setSequence(moveParams[5]);
                    }
                    return;
                }
                if (!toggleFacing() && hasInput(3)) {
                    jumpEffect = true;
                    setAction(1);
                    return;
                }
                if (motion[2] == 0) {
                    jumpEffect = true;
                    setBoundsX(0, 0);
                    setAction(0);
                    return;
                }
                jumpEffect = true;
                // Any leftover speed is clamped to ±256 before state 6, so landing slides stay
                // short.
                motion[2] = GameCanvas.clamp(motion[2], -256, 256);
                setAction(6);
                return;
            }
        } else {
            if (phase == 0) {
                jumpLocked = false;
                jumpKeyReleased = false;
                setBoundsX(0, 0);
                if (moveParams[5] != -1) {
                    setSequence(moveParams[5]);
                }
                setDiagonalSteer();
                fastJumpX = false;
                fastJumpY = false;
                jumpPeaked = false;
                if (Math.abs(motion[2]) > 1792) {
                    fastJumpX = true;
                    fastJumpY = true;
                }
                jumpCurve = GameCanvas.jumpTable;
                jumpSpeed = Math.abs(motion[2]);
                // jumpSpeed is an absolute value, so this always resets it to 0. The speed bonus
                // in applyJumpSpeed is therefore always zero.
                if (jumpSpeed > 0) {
                    jumpSpeed = 0;
                }
                jumpStep = 0;
                jumpSteps = jumpCurve.length;
                collisionFlags &= ~1;
                motion[0] = 0;
                motion[1] = 0;
                setSizeForKind(0);
                if (moveParams[1] == 2201 && moveParams[2] == 2201) {
                    motion[2] = 2201 * moveParams[0];
                } else {
                    setBoundsX(-25600, 25600);
                }
                // The curve and speed are applied for step 0 on entry, then jumpStep advances. The
                // first update then reads step 1.
                applyJumpCurve(true);
                applyJumpSpeed(true);
                jumpStep++;
                if (jumpEffect) {
                    GameCanvas.statusIcon = 8;
                }
                setBoundsY(-25600, 25600);
                resetActionFlags();
                clearStateTicks();
                return;
            }
            if (phase == 2) {
                GameCanvas.statusIcon = 0;
                // The diagonal steer ends here only if the jump reached its peak.
                if (jumpPeaked) {
                    clearDiagonalSteer();
                }
            }
        }
    }

    private void updateStomp(int phase) {
        if (phase == 1) {
            if (hasLanded()) {
                setTargetMode(1);
                if (contactActor != null) {
                    contactActor.setStat(131072);
                }
                if (rightPartner != null) {
                    rightPartner.setStat(131072);
                }
                queueAction(20, 0);
                return;
            }
            // Once a grab index is set and no right partner exists, the carry drops into state 2.
            if (grabIndex != -1 && rightPartner == null) {
                setAction(2);
                return;
            }
        } else {
            if (phase == 0) {
                grabIndex = -1;
                setBoundsX(0, 0);
                motion[3] = 5866;
                setSequenceThen(18, 19, false);
                return;
            }
            if (phase == 2) {
                motion[3] = 0;
            }
        }
    }

    private void startCombo() {
        comboHit = -1;
        comboStep = 0;
        // The combo starts further in when the target already has 1 or 2 in stats[2]. The stat
        // value 1 starts at step 2 and 2 starts at step 1. Sound ids follow the step.
        if (target != null && target.kind != 46 && target.params != null && target.params[2] > 0 && target.params[2] < 3) {
            comboStep = 3 - target.params[2];
        }
        GameCanvas.playSound(4 + comboStep);
        setAction(11);
    }

    private boolean continueCombo() {
        if (comboQueued && frameChanged()) {
            comboStep++;
            // Past the last entry of comboAnims the combo ends, and updateCombo returns to idle.
            if (comboStep >= comboAnims.length) {
                return false;
            }
            GameCanvas.playSound(4 + comboStep);
            setAction(11);
            return true;
        }
        return false;
    }

    private void updateCombo(int phase) {
        if (phase == 1) {
            if (GameCanvas.keyPressed(65568)) {
                comboQueued = true;
            }
            if (frameChanged()) {
                if (frame == comboHitFrames[comboStep]) {
                    // comboHit stops a hit frame from notifying the target twice within the same
                    // step.
                    if (comboStep != comboHit) {
                        target.setStat(2048);
                        comboHit = comboStep;
                    }
                    resetActionFlags();
                }
            } else if (targetMoved()) {
                facePlayer();
            }
            if (isCycleDone() && !continueCombo()) {
                resetActionFlags();
                setAction(0);
                return;
            }
        } else {
            if (phase == 0) {
                setBoundsX(-1642, 1642);
                if (target != null) {
                    int gap;
                    if (posX < target.posX) {
                        // The gap is the distance between facing bounds, so the move below closes
                        // it exactly.
                        gap = target.bounds[0] - this.bounds[2];
                    } else {
                        gap = target.bounds[2] - this.bounds[0];
                    }
                    int heightDiff = Math.abs(this.posY - target.posY);
                    int floorY = this.posY;
                    // A floor search is done only when heights differ by more than 2 pixels.
                    if (heightDiff > 2) {
                        floorY = groundY(posX + gap, this.bounds[1], 8);
                    }
                    if ((GameCanvas.player.flags & 0x10000000) == 0) {
                        move(gap << 8, floorY - this.posY << 8);
                    }
                }
                clearSpeed();
                setSequence(comboAnims[comboStep]);
                comboQueued = false;
                return;
            }
            if (phase == 2) {
                motion[0] = 0;
                motion[2] = 0;
            }
        }
    }

    private void updateSlide(int phase) {
        if (phase == 1) {
            GameCanvas.slideTicks++;
            if (GameCanvas.slideTicks == 5 && !GameCanvas.hintsDisabled) {
                GameCanvas.showHint = false;
            }
            int accel = 0;
            boolean braking = false;
            boolean grounded;
            if ((grounded = touchesGround()) || motion[0] == 0) {
                int contact;
                int push;
                if ((contact = classifySlope()) == 0) {
                    push = -140;
                    braking = true;
                } else {
                    // Braking happens when the actor faces away from the last input direction.
                    braking = facingLeft != GameCanvas.lastDirLeft;
                    if ((contact & 0x10000) != 0) {
                        push = braking ? -58 : 1408;
                    } else {
                        push = braking ? -58 : 1877;
                    }
                }
                accel = facingLeft ? -push : push;
            }
            if (hasInput(1)) {
                if (motion[0] > 0) {
                    motion[0] = -motion[0];
                }
                if (motion[2] > 0) {
                    motion[2] = -motion[2];
                }
                facingLeft = true;
            } else if (hasInput(2)) {
                if (motion[0] < 0) {
                    motion[0] = -motion[0];
                }
                if (motion[2] < 0) {
                    motion[2] = -motion[2];
                }
                facingLeft = false;
            }
            motion[0] = accel;
            // Below 768 the braking slide stops. The actor goes to idle on the ground, else to
            // state 4.
            if (braking && Math.abs(motion[2]) < 768) {
                motion[2] = 0;
                if (grounded) {
                    setAction(0);
                    return;
                }
                setAction(4);
                return;
            }
            if (GameCanvas.keyPressed(16398) && grounded) {
                GameCanvas.clearKeys();
                motion[2] = 0;
                setAction(0);
                return;
            }
            if (hasCarrier()) {
                motion[2] = 0;
                return;
            }
        } else {
            if (phase == 0) {
                int startSpeed;
                // Entry keeps the faster of the current speed and the direction-signed
                // moveParams[0].
                if (Math.abs(startSpeed = facingLeft ? -moveParams[0] : moveParams[0]) > Math.abs(motion[2])) {
                    motion[2] = startSpeed;
                }
                setBoundsX(-2816, 2816);
                setSizeForKind(1);
                clearStateTicks();
                if (!GameCanvas.hintsDisabled) {
                    GameCanvas.showHint = true;
                }
                GameCanvas.slideTicks = 0;
                return;
            }
            if (phase == 2) {
                GameCanvas.hintTimer = 0;
                GameCanvas.showHint = false;
            }
        }
    }

    private void updateStrike(int phase) {
        if (phase == 1) {
            if (frameChanged() && frame == 3 && hasTarget()) {
                target.setStat(64);
                clearTarget();
                resetActionFlags();
            }
            if (isCycleDone()) {
                resetActionFlags();
                setAction(0);
                return;
            }
        } else if (phase == 0) {
            clearSpeed();
            setBoundsX(0, 0);
            setBoundsY(0, 0);
            clearStateTicks();
            facePlayer();
            GameCanvas.playSound(35);
            setSizeForKind(0);
        }
    }

    private void updateAimThrow(int phase) {
        if (phase == 1) {
            // The aim mark follows the swing 80 pixels out from the hero.
            linkedActor.moveTo(posX + (facingLeft ? -80 : 80) * GameCanvas.cos(swingAngle) / 16384 << 8,
                    getCenterY() + 80 * GameCanvas.sin(swingAngle) / 16384 << 8);
            if (hasInput(128)) {
                target.launch(2, facingLeft ? -1 : 1, linkedActor.posX, linkedActor.posY);
                queueAction(30, 0);
                owner = null;
                clearTarget();
                resetActionFlags();
                return;
            }
            if (!toggleFacing() && hasInput(3075)) {
                setAction(1);
                return;
            }
            // swings back and forth between -60 and 60
            if (swingDir == 0) {
                swingAngle -= 5;
                if (swingAngle == -60) {
                    swingDir = 2;
                    return;
                }
            } else if (swingDir == 2) {
                swingAngle += 5;
                if (swingAngle == 60) {
                    swingDir = 0;
                }
            }
            return;
        }
        if (phase == 0) {
            clearSpeed();
            setBoundsX(0, 0);
            setBoundsY(0, 0);
            swingAngle = 0;
            swingDir = 0;
            // The throw flies at the aim mark, an effect removed on leaving.
            linkedActor = create(GameCanvas.loadSprite(15, 2), 0, posX, posY, 1);
            GameCanvas.clearKeys();
            setSequence(32);
            return;
        }
        if (phase == 2 && linkedActor != null) {
            linkedActor.recycle();
            linkedActor = null;
        }
    }

    private void updateUse(int phase) {
        if (phase == 1) {
            if (frameChanged() && frame == 3) {
                target.startOpening();
                resetActionFlags();
            }
            // Animations 0, 27 and 20 run the scene branch. Only animation 60 finishes an object
            // use and clears heldActor.
            if (action != 0 && action != 27 && action != 20) {
                if (action == 60 && isCycleDone()) {
                    if (owner.category == 2) {
                        owner.handlePickup(false);
                    } else if (owner.category == 39) {
                        owner.startOpening();
                    }
                    owner = null;
                    resetActionFlags();
                    setAction(0);
                    return;
                }
            } else if (isCycleDone()) {
                GameCanvas.beginScene();
                setSequence(0);
                return;
            }
        } else {
            if (phase == 0) {
                clearSpeed();
                setBoundsX(0, 0);
                setBoundsY(0, 0);
                flags |= 0x4000000;
                GameCanvas.playSound(11);
                return;
            }
            if (phase == 2) {
                // This clears the 0x4000000 flag set on entry.
                flags &= 0xfbffffff;
                GameCanvas.endScene();
            }
        }
    }

    private void updateSlopeSlide(int phase) {
        if (phase == 1) {
            if (hasInput(32)) {
                setSequence(36);
            }
            int forwardKey = slideLeft ? 1 : 2;
            int backKey = slideLeft ? 2 : 1;
            if (hasInput(128)) {
                motion[0] = facingLeft ? -234 : 234;
                setBoundsX(-2112, 2112);
                slideDelay = 10;
            }
            if (slideDelay < 1) {
                if (hasInput(forwardKey)) {
                    facingLeft = slideLeft;
                    setSequence(15);
                    // Holding forward gives 7/5 of the dash window. Example: 1500 becomes 2100.
                    setBoundsX(slideMinSpeed * 7 / 5, slideMaxSpeed * 7 / 5);
                }
                if (hasInput(backKey)) {
                    facingLeft = !slideLeft;
                    setSequence(moveAction(motion[2]));
                    motion[0] = slideLeft ? 234 : -234;
                    setBoundsX(-2112, 2112);
                } else {
                    facingLeft = slideLeft;
                    setSequence(15);
                    setBoundsX(slideMinSpeed, slideMaxSpeed);
                }
            } else {
                setSequence(5);
                slideDelay--;
            }
            if (isFalling()) {
                startFall(99);
                return;
            }
            // Without the back key, acceleration grows by moveParams[0] per tick toward the motion
            // direction, capped at 938.
            if (!hasInput(backKey) && slideDelay < 1) {
                if (motion[2] > 0) {
                    motion[0] += moveParams[0];
                    motion[0] = GameCanvas.clamp(motion[0], 0, 938);
                } else {
                    motion[0] -= moveParams[0];
                    motion[0] = GameCanvas.clamp(motion[0], -938, 0);
                }
            }
            int contact;
            // Riding continues only on contact types 196611 or 196612. Anything else drops to
            // state 6.
            if ((contact = classifySlope()) != 196611 && contact != 196612) {
                setAction(6);
                return;
            }
        } else {
            if (phase == 0) {
                classifySlope();
                setStep(0);
                int minSpeed = GameCanvas.lastDirLeft ? -moveParams[2] : moveParams[1];
                int maxSpeed = GameCanvas.lastDirLeft ? -moveParams[1] : moveParams[2];
                slideLeft = GameCanvas.lastDirLeft;
                setBoundsX(minSpeed, maxSpeed);
                slideMinSpeed = minSpeed;
                slideMaxSpeed = maxSpeed;
                GameCanvas.showEffect(25);
                if (slideDelay > 0) {
                    motion[0] = facingLeft ? -234 : 234;
                    setBoundsX(-2112, 2112);
                    return;
                }
                facingLeft = slideLeft;
                return;
            }
            if (phase == 2) {
                clearHeldKeys(8);
                clearHeldKeys(16);
                slideDelay = 0;
            }
        }
    }

    private void updateSwim(int phase) {
        if (phase == 1) {
            int tile = tileAtSide(0, 1);
            // tiles 12 and 13 push sideways, 10 and 11 push up and down
            boolean horizontalCurrent = (1 << tile & 0x3000) != 0;
            boolean verticalCurrent = (1 << tile & 0xc00) != 0;
            if (!horizontalCurrent && !verticalCurrent && hasInput(128)) {
                GameCanvas.playSound(4);
                setAction(14);
                return;
            }
            setBoundsY(-1642, 1642);
            setBoundsX(-1642, 1642);
            if (verticalCurrent) {
                setBoundsY(-3520, 3520);
                if (tile == 10) {
                    motion[1] = -938;
                } else if (tile == 11) {
                    motion[1] = 938;
                }
            } else if (hasInput(8192) && !horizontalCurrent) {
                motion[1] = 469;
            } else if (hasInput(4096) && !horizontalCurrent) {
                motion[1] = -469;
            } else if (motion[0] == 0) {
                setBoundsY(-1642, 704);
                if (motion[1] < 0) {
                    motion[1] = 0;
                }
                motion[1] += 117;
            } else {
                motion[1] = motion[3] = 0;
            }
            if (horizontalCurrent) {
                setBoundsX(-3520, 3520);
                if (tile == 13) {
                    motion[0] = -938;
                } else if (tile == 12) {
                    motion[0] = 938;
                }
                if (Math.abs(motion[2]) == 3520 || !hasInput(61440)) {
                    facingLeft = motion[2] < 0;
                }
            } else if (hasInput(16384) && !verticalCurrent) {
                facingLeft = true;
                motion[0] = -469;
                // Sinks when the tile ahead is not type 9, unless the matching direction key is
                // also down.
                if (GameCanvas.tileAt(columnAt(0) - 1, rowAt(1), 1) != 9 && !hasInput(8)) {
                    motion[1] = 938;
                }
            } else if (hasInput(32768) && !verticalCurrent) {
                facingLeft = false;
                motion[0] = 469;
                if (tileAtSide(1, 1) != 9 && !hasInput(16)) {
                    motion[1] = 938;
                }
            } else {
                boolean movingRight = motion[2] > 0;
                int absSpeed;
                // Drift at 1/6 of speed opposes motion until speed is 128 or less, then stops.
                if ((absSpeed = Math.abs(motion[2])) > 128) {
                    motion[0] = absSpeed / 6;
                    motion[0] = movingRight ? -motion[0] : motion[0];
                } else {
                    motion[0] = motion[2] = 0;
                }
            }
            // The actor leaves the water only at a type-31 tile, while not rising, with a jump key
            // down.
            if (tileAtSide(0, 0) == 31 && motion[3] <= 0 && hasInput(524316)) {
                inWater = false;
                startWaterJump();
                return;
            }
        } else if (phase == 0) {
            setSequence(33);
            collisionFlags &= ~1;
            setBoundsX(-1642, 1642);
            setBoundsY(-1642, 1642);
            setSizeForKind(2);
            GameCanvas.showEffect(41);
            clearStateTicks();
        }
    }

    private void updateSwimDash(int phase) {
        if (phase == 1) {
            int oppositeKey = facingLeft ? 32768 : 16384;
            // Hitting something with bit 4 but without bit 0x10 stops the dive.
            if ((blockFlags & 4) != 0 && (blockFlags & 0x10) == 0) {
                clearSpeed();
            }
            if (actionTicks >= 13 || hasInput(oppositeKey)) {
                setAction(13);
                return;
            }
        } else if (phase == 0) {
            collisionFlags &= ~1;
            setSizeForKind(3);
            GameCanvas.showEffect(41);
            clearSpeed();
            motion[2] = facingLeft ? -1536 : 1536;
            setBoundsX(-1536, 1536);
            setBoundsY(0, 0);
        }
    }

    private void updatePaddle(int phase) {
        if (phase == 1) {
            if (!hasInput(128) && !hasInput(16384)) {
                releaseTicks++;
                // After releaseDelay idle ticks, speed decays toward 0 by at most 256 per tick
                // without crossing zero.
                if (releaseTicks >= releaseDelay) {
                    if (facingLeft && motion[2] < 0) {
                        motion[2] += Math.min(-motion[2], 256);
                    } else if (!facingLeft && motion[2] > 0) {
                        motion[2] -= Math.min(motion[2], 256);
                    }
                }
            } else {
                releaseTicks = 0;
                motion[2] += facingLeft ? -1280 : 1280;
                GameCanvas.clearKeys();
            }
            if (sharedEffect == null) {
                // The effect is shared static state. It is spawned once and then follows at offset
                // (15, -65). Exit removes it.
                sharedEffect = create(GameCanvas.loadSprite(14, 2), 25, posX + 15, posY - 65, 1);
                return;
            }
            sharedEffect.moveTo(posX + 15, posY - 65);
            return;
        }
        if (phase == 0) {
            setSequence(33);
            collisionFlags &= ~1;
            setBoundsX(-2346, -1280);
            setBoundsY(0, 0);
            setSizeForKind(2);
            releaseDelay = 2;
            motion[2] = -1280;
            return;
        }
        if (phase == 2) {
            GameCanvas.showEffect(9);
            GameCanvas.setControlsEnabled(true);
            if (sharedEffect != null) {
                sharedEffect.recycle();
                sharedEffect = null;
            }
        }
    }

	private void queueAction(int sequence, int nextAction)
	{
		Actor.pendingSequence = sequence;
		Actor.pendingAction = nextAction;
		// The sequence and action are stored in statics because action 19 reads them later in
		// handleQueuedAction, after its sequence finishes.
		this.setAction(19);
	}

	private void handleQueuedAction(int stage)
	{
		if (stage == 0)
		{
			this.setSequence(Actor.pendingSequence);
		}
		else if (stage == 1)
		{

			if (this.isCycleDone())
			{
				// The low 16 bits are the action id. Bit 24 is a flag and is never part of the id.
				int actionId = Actor.pendingAction & 0xffff;
				// the high flag hands the action over to the game instead of this actor
				if ((Actor.pendingAction & 0x1000000) != 0)
				{
					GameCanvas.runAction(actionId);
					this.setAction(0);
				}
				else
				{
					this.setAction(actionId);
				}
			}
		}
	}

	private void applyHitStreak()
	{
		if (!GameCanvas.isStreakActive())
		{
			return;
		}
		int level = GameCanvas.streakLevel;
		if (level <= 0)
		{
			return;
		}
		// Each streak level raises the lower speed bound by 256, which is one pixel in 8-bit fixed
		// point.
		this.setBoundsX(this.motion[6] + (level << 8), this.motion[7]);
	}

	private void handleWalk(int stage)
	{
		int minSpeed;
		int maxSpeed;
		if (stage == 0)
		{
			this.motion[0] = 0;
			this.motion[2] = 0;
			minSpeed = 0;
			maxSpeed = 0;
			this.motion[0] = (this.facingLeft ? -256 : 256);
			if (this.kind == 51)
			{

			}
			this.setBoundsX(-1536, 1536);
			this.setSequence(moveAction(0));
		}
		else if (stage == 1)
		{

			if (this.kind == 51)
			{

				minSpeed = 512;
				maxSpeed = 1536;
			}
			else
			{

				minSpeed = 938;
				maxSpeed = 2112;
			}
			if (this.tryEdgeStop())
			{
				return;
			}
			if ((Actor.inputBits & 524316) != 0 && this.canJump())
			{
				this.startLunge(99);
				return;
			}
			if (!this.tryStep(minSpeed, maxSpeed, true, false))
			{
				// During the first 3 state frames, releasing the keys does not end the walk, so
				// brief taps still register.
				if (Actor.actionTicks < 3)
				{

				}
				else
				{

					// Above 1172 the actor keeps sliding (action 6); otherwise it returns to idle.
					// Idle frame 3 always returns to idle.
					int nextAction = (Math.abs(this.motion[2]) <= 1172) ? 0 : 6;

					if (Actor.targetMode == 3)
					{
						nextAction = 0;
					}
					this.setAction(nextAction);
					return;
				}
			}
			// Input against the current velocity stops the actor dead instead of decelerating.
			if ((this.motion[2] > 0 && this.facingLeft) || (this.motion[2] < 0 && !this.facingLeft))
			{
				this.motion[0] = 0;
				this.motion[2] = 0;
			}
			else if (this.kind == 51)
			{
				this.motion[0] += (this.facingLeft ? -256 : 256);
			}
			else
			{
				this.motion[0] += (this.facingLeft ? -117 : 117);
			}
			this.applyHitStreak();
			this.setSequence(moveAction(this.motion[2]));
		}
	}

	private void handleSwim(int stage)
	{
		if (stage == 0)
		{
			this.motion[0] = 0;
			this.motion[2] = 0;
			this.collisionFlags &= 0xFFFFFFFE;
			this.setBoundsX(-469, 469);
			this.setBoundsY(-704, 704);
			this.setSizeForKind(2);
			GameCanvas.stopEffect(9);
			this.dropTow();
			this.setSequence(moveAction(0));
			this.tile20Ticks = 0;
			this.motion[5] += 7680;
		}
		else if (stage == 1)
		{
			this.setBoundsY(-704, 704);
			this.setBoundsX(-469, 469);
			if (hasInput(1))
			{

				this.facingLeft = true;
				this.motion[0] = -234;

			}
			else if (hasInput(2))
			{

				this.facingLeft = false;
				this.motion[0] = 234;

			}
			else
			{

				final int movingRight = (this.motion[2] > 0) ? 1 : 0;
				final int absSpeed = Math.abs(this.motion[2]);
				if (absSpeed > 128)
				{

					// With no input, 10% of the velocity is pushed back against the motion. Below
					// 128 the actor stops outright.
					this.motion[0] = absSpeed / 10;

					this.motion[0] = ((movingRight != 0) ? (-this.motion[0]) : this.motion[0]);

				}
				else
				{
					this.motion[0] = this.motion[2] = 0;

				}
			}
			if (hasInput(524316))
			{

				this.motion[3] = -234;
				this.motion[1] = -117;

			}
			else
			{

				this.motion[1] = 117;

			}
			++this.tile20Ticks;
			if ((this.tileAtSide(0, 0) == 31) && this.motion[3] < 0 && hasInput(524316) && this.tile20Ticks > 10)
			{
				Actor.inTile20 = false;
				this.startWaterJump();
				return;
			}
			this.setSequence(moveAction(this.motion[2]));
		}
	}

	private void handleLadder(int stage)
	{
		if (stage == 0)
		{
			this.motion[0] = 0;
			this.motion[2] = 0;
			this.collisionFlags &= 0xFFFFFFFE;

			this.clearSpeed();
			this.setBoundsX(0, 0);
			this.setBoundsY(-1173, 1173);
			this.setSizeForKind(0);
			// Operator precedence makes this ((edgeX * 16) + 8) << 8, which snaps x to the centre
			// of a 16-pixel tile in fixed point. Tile 3 gives 56 << 8.
			this.moveTo(this.columnAt(0) * 16 + 8 << 8, this.motion[5]);
			GameCanvas.stopEffect(9);
			this.dropTow();
			this.setSequence(57);

			if (this.kind == 51)
			{

				this.setSequence(54);
			}
		}
		else if (stage == 1)
		{

			if (this.kind == 0)
			{
				if (hasInput(8))
				{

					Actor.onLadder = false;
					this.facingLeft = true;
					this.move(-4096, 0);
					this.startLunge(-1);
					return;
				}
				else if (hasInput(16))
				{

					Actor.onLadder = false;
					this.facingLeft = false;
					this.move(4096, 0);
					this.startLunge(1);
					return;
				}
				else if (hasInput(524316) && this.tileAtSide(0, 0) == 21)
				{

					this.motion[3] = -1173;
					this.motion[1] = -1173;

				}
				else if (hasInput(32))
				{

					this.motion[3] = 1173;
					this.motion[1] = 1173;

				}
				else
				{
					this.motion[3] = 0;
					this.motion[1] = 0;

				}
				if (this.motion[3] != 0)
				{
					this.setSequence(53);

				}
				else
				{
					this.setSequence(59);

				}
			}
			if (this.kind == 51)
			{
				if (this.tileAtSide(0, 2) == 21 && this.tileAtSide(0, 0) != 21)
				{

					System.out.println("Jump Up");
					this.move(0, -4096);
					this.startSlide(0, 0);
					Actor.onLadder = false;
					return;
				}
				else if (hasInput(1))
				{

					Actor.onLadder = false;
					this.facingLeft = true;
					this.move(-4096, 0);
					this.startSlide(2, 0);
					return;
				}
				else if (hasInput(2))
				{

					Actor.onLadder = false;
					this.facingLeft = false;
					this.move(4096, 0);
					this.startSlide(3, 0);
					return;
				}
				else
				{
					// For kind 51 this runs every tick with no key, so the upward speed builds by
					// 768 per tick.
					this.motion[3] -= 768;
					this.motion[1] -= 768;

				}
			}
		}
	}

	private void handleIce(int stage)
	{
		if (stage == 0)
		{
			this.setBoundsY(0, 0);
			this.setBoundsX(-2112, 2112);
			this.setSizeForKind(0);
			GameCanvas.stopEffect(9);
			this.dropTow();
			if (this.motion[2] != 0)
			{
				this.setSequence(moveAction(this.motion[2]));
			}
			else
			{
				this.setSequence(0);
			}
		}
		else if (stage == 1)
		{

			if (this.tryEdgeStop())
			{
				return;
			}
			if (this.tryAttack())
			{
				return;
			}
			if (this.tryRetreat())
			{
				return;
			}
			if (this.tryCrouch())
			{
				return;
			}
			if (hasInput(8))
			{
				Actor.onIce = false;
				this.facingLeft = true;
				this.startLunge(-1);
				return;
			}
			else if (hasInput(16))
			{
				Actor.onIce = false;
				this.facingLeft = false;
				this.startLunge(1);
				return;
			}
			else if (hasInput(524316))
			{
				Actor.onIce = false;
				this.startLunge(99);
				return;
			}
			else if (hasInput(1))
			{
				this.motion[0] = -179;
				this.facingLeft = true;
				this.setSequence(moveAction(this.motion[2]));
			}
			else if (hasInput(2))
			{
				this.motion[0] = 179;
				this.facingLeft = false;
				this.setSequence(moveAction(this.motion[2]));
			}
			else
			{
				this.motion[0] = 0;
				if (this.motion[2] > 0)
				{
					this.motion[2] -= 192;
				}
				if (this.motion[2] < 0)
				{
					this.motion[2] += 192;
				}
				// Friction of 192 per tick, with a snap to zero inside ±192, so the velocity
				// cannot overshoot back and forth. Example: 500 becomes 308, then 116, then 0.
				if (this.motion[2] < 192 && this.motion[2] > -192)
				{
					this.motion[2] = 0;
					this.motion[0] = 0;
				}
				this.setSequence(0);
			}
		}
		else if (stage == 2)
		{

			Actor.onIce = false;
		}
	}

	private void handleVertical(int stage)
	{
		if (stage == 0)
		{
			this.motion[0] = this.motion[1] = 0;
			this.motion[2] = this.motion[3] = 0;
			this.setBoundsX(0, 0);
			this.setBoundsY(-512, 512);
			this.collisionFlags &= 0xFFFFFFFE;
			GameCanvas.viewShift = -31;
		}
		else if (stage == 1)
		{

			if (hasInput(1))
			{
				this.motion[3] = 512;
				this.facingLeft = true;
			}
			else if (hasInput(2))
			{
				this.motion[3] = -512;
				this.facingLeft = false;
			}
			else
			{
				this.motion[3] = 0;
			}
			this.setSequence((this.motion[3] != 0) ? 2 : 0);
		}
	}

	private void handleSeesaw(int stage)
	{
		final long cos = GameCanvas.cos(Actor.activeSeesaw.angle);
		final long sin = GameCanvas.sin(Actor.activeSeesaw.angle);
		final int targetX = Actor.activeSeesaw.posX;
		final int targetY = Actor.activeSeesaw.posY;
		final int width = Actor.activeSeesaw.readLookup(6);
		final int height = Actor.activeSeesaw.readLookup(7);
		final int halfWidth = width / 2;
		final int halfHeight = height / 2;
		if (stage == 0)
		{
			Actor.inWater = false;
			Actor.inTile20 = false;
			Actor.onLadder = false;
			Actor.onIce = false;
			this.setSequence(getIdleAction());
			this.clearSpeed();
			this.collisionFlags &= 0xFFFFFFFE;

			// seesawOffset is the actor's position along the target's width, projected onto the
			// target's rotated axis and rescaled to -25600..25600. That range is the window
			// checked below; leaving it ends the swing.
			Actor.seesawOffset = GameCanvas.interpolate(-25600, 25600, (int) ((this.posX - targetX) * cos + (this.posY - targetY) * sin >> 14), -halfWidth, halfWidth);
			// seesawTilt holds the target's angle with 8 fractional bits, so small per-frame
			// changes can build up before they show in angle.
			Actor.seesawTilt = Actor.activeSeesaw.angle << 8;
			Actor.tiltDelay = 4;
		}
		else if (stage == 1)
		{

			// This places the actor on the target's rotated top edge. The offset along the width
			// comes from seesawOffset, and halfHeight is projected along the perpendicular, so the
			// actor follows the target as it tilts.
			this.moveTo((targetX << 8) + (GameCanvas.interpolate((int) (-cos * halfWidth), (int) (cos * halfWidth), Actor.seesawOffset, -25600, 25600) >> 6) - (int) ((halfHeight << 8) * -sin >> 14),
					(targetY << 8) + (GameCanvas.interpolate((int) (-sin * halfWidth), (int) (sin * halfWidth), Actor.seesawOffset, -25600, 25600) >> 6) - (int) ((halfHeight << 8) * cos >> 14));
			// The drift is proportional to tilt, with 51 per angle unit. Holding a direction adds
			// or subtracts 1792, and key 128 adds 2688 in the facing direction.
			Actor.seesawDrift = Actor.activeSeesaw.angle * 51;
			if (hasInput(1))
			{
				this.facingLeft = true;
				Actor.seesawDrift -= 1792;
				this.setSequence(2);

			}
			else
			{
				if (hasInput(2))
				{
					this.facingLeft = false;
					Actor.seesawDrift += 1792;
					this.setSequence(2);

				}
				else
				{
					if (hasInput(128))
					{
						if (this.facingLeft)
						{
							Actor.seesawDrift -= 2688;
						}
						else
						{
							Actor.seesawDrift += 2688;
						}
						this.setSequence(5);
						// boostFrame records the frame of the last 128 press. A jump key pressed
						// within 2 frames of it becomes a hop instead of a lunge.
						Actor.boostFrame = GameCanvas.frameCount;

					}
					else
					{
						this.setSequence(0);
					}
				}
			}
			Actor.seesawOffset += Actor.seesawDrift;
			// Inside the window the actor may jump off. Outside it, the actor falls with motion[3]
			// = 3520 and main action 2.
			if (Actor.seesawOffset >= -25600 && Actor.seesawOffset <= 25600)
			{

				if (hasInput(8))
				{
					this.facingLeft = true;
					if (GameCanvas.frameCount - Actor.boostFrame > 2)
					{
						this.startLunge(-1);
						this.setAction(3);
					}
					else
					{
						this.startHop(41, -1);
					}
					// stateCounter = 2 keeps the target from taking the actor back at once after the
					// jump.
					Actor.activeSeesaw.stateCounter = 2;
				}
				else
				{
					if (hasInput(16))
					{
						this.facingLeft = false;
						if (GameCanvas.frameCount - Actor.boostFrame > 2)
						{
							this.startLunge(1);
							this.setAction(3);
						}
						else
						{
							this.startHop(41, 1);
						}
						Actor.activeSeesaw.stateCounter = 2;
					}
					else
					{
						if (hasInput(524292))
						{
							if (GameCanvas.frameCount - Actor.boostFrame > 2)
							{
								this.startLunge(0);
								this.setAction(3);
							}
							else
							{
								this.startHop(41, this.facingLeft ? -1 : 1);
							}
							Actor.activeSeesaw.stateCounter = 2;

						}
					}
				}
			}
			else
			{
				this.motion[3] = 3520;
				this.setAction(2);
				Actor.activeSeesaw.stateCounter = 2;
			}
			// tiltDelay is 4 on entry, so tilting starts only on the fifth tick. After that, each
			// tick adds seesawOffset * 947 / 25600, which is up to 947 (about 3.7 angle units) at the
			// edge.
			if (Actor.tiltDelay-- <= 0)
			{
				Actor.seesawTilt = (int) (Actor.seesawTilt + Actor.seesawOffset * 947L / 25600L);
				// The tilt is clamped to ±7680, which is ±30 once shifted down by 8.
				if (Actor.seesawTilt < -7680)
				{
					Actor.seesawTilt = -7680;
				}
				else if (Actor.seesawTilt > 7680)
				{
					Actor.seesawTilt = 7680;
				}
			}
			Actor.activeSeesaw.angle = Actor.seesawTilt >> 8;
		}
	}

	// modulo that stays non-negative for negative dividends
	private static int floorMod(int value, int divisor)
	{
		if (value >= 0)
		{
			return value % divisor;
		}
		return value + divisor * (1 - (value + 1) / divisor);
	}

	// picks one of eight 45-degree direction frames for the current heading
	private int directionIndex(int baseSeq)
	{
		return baseSeq + 4 * (floorMod(-this.params[1] + 22, 360) / 45);
	}

	private void setDirectionFrames(int seq, int queuedSeq, boolean flip)
	{
		this.setSequenceThen(this.directionIndex(seq), this.directionIndex(queuedSeq), flip);
	}

	private void handleCannon(int stage)
	{
		if (stage == 0)
		{
			Actor.inWater = false;
			Actor.inTile20 = false;
			Actor.onLadder = false;
			Actor.onIce = false;
			this.setSequence(getIdleAction());
			this.clearSpeed();
			this.setBoundsX(-25600, 25600);
			this.setBoundsY(-25600, 25600);

			Actor.launchTicks = -1;
			this.setSequence(56);
			this.collisionFlags &= 0xFFFFFFFE;
			Actor.cannon = Actor.touchedCannon;
			Actor.touchedCannon = null;
			// The target's position is scaled by 256 into the fixed-point coordinates used by
			// moveTo, with a 20-pixel downward offset.
			this.moveTo(Actor.cannon.posX << 8, Actor.cannon.posY + 20 << 8);
			final short cameraRectId = Actor.cannon.extraData[8];
			// params[0] indexes the heading list in extraData. params[1] is the current heading in
			// degrees, which directionIndex uses.
			Actor.cannon.params[1] = Actor.cannon.extraData[Actor.cannon.params[0]];
			Actor.cannon.stateCounter = 13;
			Actor.cannon.setDirectionFrames(1, 2, false);
			if (cameraRectId > 0)
			{
				final int rectIndex = this.findRect(cameraRectId);
				final int centerX = this.rectLeft(rectIndex) + this.rectRight(rectIndex) / 2;
				final int centerY = this.rectTop(rectIndex) + this.rectBottom(rectIndex) / 2;
				GameCanvas.setCameraOffset(centerX - Actor.cannon.posX, centerY - Actor.cannon.posY + 30);
			}
			else
			{
				GameCanvas.setCameraOffset(0, 30);
			}
			GameCanvas.cameraTarget = null;
		}
		else if (stage == 1)
		{
			if (Actor.launchTicks == -1)
			{
				if (hasInput(128))
				{
					GameCanvas.setCameraOffset(30001, 30001);
					GameCanvas.cameraTarget = null;
					Actor.launchTicks = 0;
					this.setSequence(36);
					// The launch speed of 5120 is aimed along the current heading minus 90
					// degrees. The angle is passed with 8 fractional bits, as cosScaled and
					// sinScaled expect here.
					this.motion[2] = (int) (5120L * GameCanvas.cosScaled(Actor.cannon.params[1] - 90 << 8) >> 8);
					this.motion[3] = (int) (5120L * GameCanvas.sinScaled(Actor.cannon.params[1] - 90 << 8) >> 8);
					this.motion[0] = 0;
					this.motion[1] = 256;
					if (this.motion[2] > 0)
					{
						this.facingLeft = false;
					}
					else if (this.motion[2] < 0)
					{
						this.facingLeft = true;
					}
					this.moveTo((Actor.cannon.posX << 8) + 20 * GameCanvas.cosScaled(Actor.cannon.params[1] - 90 << 8), (Actor.cannon.posY + 20 << 8) + 20 * GameCanvas.sinScaled(Actor.cannon.params[1] - 90 << 8));
					GameCanvas.playSound(37);
					return;
				}
				else
				{
					// Every 13 ticks the heading advances through up to eight extraData entries. A
					// negative entry marks the end of the list and wraps back to entry 0.
					if (Actor.cannon.stateCounter-- <= 0)
					{
						Actor.cannon.stateCounter = 13;
						Actor.cannon.params[0] = (Actor.cannon.params[0] + 1) % 8;
						if (Actor.cannon.extraData[Actor.cannon.params[0]] < 0)
						{
							Actor.cannon.params[0] = 0;
						}
						Actor.cannon.params[1] = Actor.cannon.extraData[Actor.cannon.params[0]];
						Actor.cannon.setDirectionFrames(2, 2, false);

					}
				}
			}
			else
			{
				GameCanvas.cameraLocked = false;
				++Actor.launchTicks;
				if (hasCarrier())
				{
					this.motion[2] = 0;
					this.setAction(2);
					return;
				}
				// After 25 ticks in flight the actor falls normally, even if nothing has been hit.
				if (Actor.launchTicks > 25)
				{
					this.setAction(2);
					return;
				}
				if (this.hasLanded())
				{
					if (this.motion[2] == 0)
					{
						this.setBoundsX(0, 0);
						this.setAction(0);
						return;
					}
					else
					{
						this.motion[2] = GameCanvas.clamp(this.motion[2], -256, 256);
						this.setAction(6);
					}
				}
			}
		}
	}

	private void handleHoldPickup(int stage)
	{
		if (stage == 0)
		{

			this.clearSpeed();
			this.setBoundsX(0, 0);
			this.setBoundsY(0, 0);
			GameCanvas.stopEffect(9);
			this.dropTow();
			this.setSequence(62);
			final Actor spawned = this.createWithFlags(GameCanvas.loadSprite(15, 2), 2, this.posX, this.posY, 11, 40960);
			spawned.spritePalette = 0;

			if ((spawned.drawFlags & 0x400000) == 0x0)
			{
				spawned.setFacingLeft(this.facingLeft);
			}
			GameCanvas.playSound(29);
		}
		else if (stage == 1)
		{

			if (this.isCycleDone())
			{
				this.setAction(0);

				GameCanvas.endThrow();
			}
		}
	}

	private void handleRope(int stage)
	{
		if (stage == 0)
		{
			Actor.grabbingChain.stateCounter = 8;
			this.collisionFlags &= 0xFFFFFFFE;
			this.setBoundsX(0, 0);
			this.setBoundsY(0, 0);
			this.setSequence(57);
			if (Actor.grabbingChain.extraData[1] < 0)
			{
				this.facingLeft = false;
			}
			if (Actor.grabbingChain.extraData[1] > 0)
			{
				this.facingLeft = true;
			}
		}
		else if (stage == 1)
		{

			this.clearSpeed();
			// params[0] packs the segment index (high bits) and the progress along it (low byte)
			final int segment = Actor.grabbingChain.params[0] >> 8;
			final int progress = Actor.grabbingChain.params[0] & 0xFF;
			final int segAngle = Actor.grabbingChain.params[2 + 3 * segment + 2];
			final int segX = Actor.grabbingChain.params[2 + 3 * segment];
			final int segY = Actor.grabbingChain.params[2 + 3 * segment + 1];
			final int reach = (this.getHeight() << 8) + 14 * progress;
			// Positive horizontal offsets are cut to 30%, so the swing is lopsided toward one
			// side.
			int offX = (int) ((long) reach * GameCanvas.cosScaled(segAngle) >> 8);
			if (offX > 0)
			{
				offX = offX * 3 / 10;
			}
			final int offY = (int) ((long) reach * GameCanvas.sinScaled(segAngle) >> 8);
			this.moveTo((Actor.grabbingChain.posX << 8) + segX + offX, (Actor.grabbingChain.posY << 8) + segY + offY);
			this.angle = (segAngle >> 8) - 90;
			int sequence = 57;
			// The lean picks a sprite: less than -15 uses 69, more than 15 uses 68, and otherwise
			// 57.
			if (this.angle < -15)
			{
				sequence = 69;
			}
			else if (this.angle > 15)
			{
				sequence = 68;
			}
			final int free = (Actor.grabbingChain.extraData[1] == 0) ? 1 : 0;
			final int leftSlope = (Actor.grabbingChain.extraData[1] < 0) ? 1 : 0;
			final int rightSlope = (Actor.grabbingChain.extraData[1] > 0) ? 1 : 0;
			if (free != 0)
			{
				if (GameCanvas.keyPressed(4112))
				{
					this.facingLeft = true;
				}
				else if (GameCanvas.keyPressed(8256))
				{
					this.facingLeft = false;
				}
				else if (GameCanvas.keyPressed(16388))
				{
					// Climbing back is only allowed above 170, and it steps 102 at a time, floored
					// at 0.
					if (Actor.grabbingChain.params[0] > 170)
					{
						sequence = 59;
						Actor.grabbingChain.params[0] = Math.max(Actor.grabbingChain.params[0] - 102, 0);
					}
				}
				else if (GameCanvas.keyPressed(33024))
				{
					// The packed position is capped at the last value of the final segment,
					// (extraData[0] << 8) - 1. Reaching that cap drops the hero off.
					Actor.grabbingChain.params[0] = Math.min(Actor.grabbingChain.params[0] + 153, (Actor.grabbingChain.extraData[0] << 8) - 1);
					if (Actor.grabbingChain.params[0] == (Actor.grabbingChain.extraData[0] << 8) - 1)
					{
						GameCanvas.player.motion[3] = 3520;
						GameCanvas.player.setAction(2);
						return;
					}
				}
			}
			else
			{
				// On a slope the rider slides at 204 per tick and cannot steer. Once params[1]
				// reaches 23040, the rider is thrown off on the downhill side.
				Actor.grabbingChain.params[0] = Math.min(Actor.grabbingChain.params[0] + 204, (Actor.grabbingChain.extraData[0] << 8) - 1);
			}
			this.setSequence(sequence);
			// In free mode a jump is refused until the hitter's stateCounter has run out. It is set
			// to 8 on entry and on exit.
			if ((free != 0 && hasInput(8) && Actor.grabbingChain.stateCounter <= 0) || (rightSlope != 0 && Actor.grabbingChain.params[1] >= 23040))
			{
				this.facingLeft = true;
				if (free == 0)
				{
					this.startCharge(-1);
					return;
				}
				this.startLunge(-1);
				return;
			}
			if ((free != 0 && hasInput(16) && Actor.grabbingChain.stateCounter <= 0) || (leftSlope != 0 && Actor.grabbingChain.params[1] >= 23040))
			{
				this.facingLeft = false;
				if (free == 0)
				{
					this.startCharge(1);
					return;
				}
				this.startLunge(1);
				return;
			}
		}
		else if (stage == 2)
		{

			Actor.grabbingChain.stateCounter = 8;
			Actor.grabbingChain = null;
			this.angle = 0;
		}
	}

	private void handleWind(int stage)
	{
		if (stage == 0)
		{
			GameCanvas.landTimer = 0;
			this.dropTow();
			this.collisionFlags &= 0xFFFFFFFE;
			this.setSizeForKind(0);
			this.setBoundsX(-2048, 2048);
			this.setBoundsY(-2048, 2048);
			if (this.kind == 51)
			{
				if (this.motion[2] != 0)
				{
					this.setSequence(3);

				}
				else
				{
					this.setSequence(63);

				}
			}
		}
		else if (stage == 1)
		{

			if (this.tryStep(358, 1126, false, true))
			{
				this.motion[0] = (this.facingLeft ? -153 : 153);
			}
			if (this.motion[3] > 0)
			{
				this.setAction(2);
				return;
			}
			if (this.motion[0] > 0)
			{
				this.motion[0] -= 25;
			}
			if (this.motion[0] < 0)
			{
				this.motion[0] += 25;
			}
			if (this.motion[1] < 256)
			{
				this.motion[1] += 25;
			}
			if (this.motion[2] != 0)
			{
				this.setSequence(6);

			}
			else
			{
				this.setSequence(63);

			}
		}
	}

	private void handleKind51Jump(int stage)
	{
		if (stage == 0)
		{
			Actor.clearTarget();
			this.setDiagonalSteer();
			Actor.jumpPeaked = false;
			Actor.jumpSpeed = Math.abs(this.motion[2]);
			this.collisionFlags &= 0xFFFFFFFE;
			this.setBoundsX(-25600, 25600);
			this.setBoundsY(-25600, 25600);
			this.motion[0] = 0;
			this.motion[2] = 0;
			if (Actor.moveParams[0] > 0)
			{
				this.motion[2] = 1126;
			}
			if (Actor.moveParams[0] < 0)
			{
				this.motion[2] = -1126;
			}
			this.motion[1] = 256;
			this.motion[3] = -4096;
			this.setSizeForKind(0);
			this.dropTow();
		}
		else if (stage == 1)
		{
			if (!Actor.jumpPeaked)
			{
				final boolean ceiling = this.hitsCeiling();
				if (ceiling || Actor.actionTicks >= 3)
				{
					if (ceiling)
					{
						this.motion[3] = 0;
					}
					Actor.jumpPeaked = true;
				}
			}
			// A successful step cancels the stored slot direction, so the next entry does not
			// reuse it.
			if (this.applySteering(358, 1126, true))
			{
				this.motion[0] = (this.facingLeft ? -153 : 153);
				Actor.moveParams[0] = 0;
				if (hasInput(524316))
				{
					this.setDiagonalSteer();
				}
			}
			if (this.motion[3] < 0 && this.hitsCeiling())
			{
				this.motion[2] = this.motion[2] * 192 >> 8;
				this.setBoundsY(0, 25600);
			}
			// Leaving this state requires rising speed above -512 or bit 20 of blockFlags. Landing
			// on the ground uses the sequence from moveParams[5] when it is set.
			if (this.motion[3] > -512 || (Actor.blockFlags & 0x100000) != 0x0)
			{
				if (!this.hasLanded())
				{
					this.setSequence(10);
					this.setAction(2);
					if (Actor.moveParams[5] != -1)
					{
						this.setSequence(Actor.moveParams[5]);
					}
					return;
				}
				if (!this.toggleFacing() && hasInput(3))
				{
					this.setAction(1);
				}
				else if (this.motion[2] == 0)
				{
					this.setBoundsX(0, 0);
					this.setAction(0);
				}
				else
				{
					this.motion[2] = GameCanvas.clamp(this.motion[2], -256, 256);
					this.setAction(6);
				}
			}
			if (this.motion[2] != 0)
			{
				this.setSequence(6);

			}
			else
			{
				this.setSequence(63);

			}
		}
		else if (stage == 2)
		{
			// The flag is cleared only if jumpPeaked was reached, which matches the point at which
			// this state took over the flag.
			if (Actor.jumpPeaked)
			{
				this.clearDiagonalSteer();
			}
		}
	}

	private void handleCharge(int stage)
	{
		if (stage == 0)
		{
			this.clearSpeed();
		}
		else if (stage == 1)
		{
			if (hasInput(1048576))
			{
				if (Actor.chargeRing < 3840)
				{
					GameCanvas.setPrimaryColor(GameCanvas.lookupColor(Actor.ringColorA));
					GameCanvas.setSecondaryColor(GameCanvas.lookupColor(Actor.ringColorA));

				}
				else
				{
					GameCanvas.setPrimaryColor(GameCanvas.lookupColor(Actor.ringColorB));
					GameCanvas.setSecondaryColor(GameCanvas.lookupColor(Actor.ringColorB));

				}
				GameCanvas.flush();
			}
			// chargeRing counts down by 998 per tick and wraps to 12800 when it reaches zero or
			// below. Below 3840 the colour comes from ringColorA, and otherwise from ringColorB,
			// which gives a blinking cycle.
			Actor.chargeRing -= 998;
			if (Actor.chargeRing <= 0)
			{
				Actor.chargeRing = 12800;
			}
			if (Actor.chargeRing < 3840)
			{
				return;
			}
		}
	}

	private boolean toggleFacing()
	{
		if (!this.facingLeft && hasInput(1024))
		{
			this.facingLeft = true;
		}
		else
		{
			if (!this.facingLeft || !hasInput(2048))
			{
				return false;
			}
			this.facingLeft = false;
		}
		return true;
	}

	static boolean isModeActive()
	{
		return lastMode == 0 || lastMode == 13 || lastMode == 34;
	}

	private static boolean hasCarrier()
	{
		// Bit 2 means something is carrying the actor. A contactActor of category 6 with bit 4 set
		// does not count.
		return (Actor.blockFlags & 0x4) != 0x0 && ((Actor.blockFlags & 0x10) == 0x0 || Actor.contactActor == null || Actor.contactActor.category != 6);
	}

	public static int getIdleAction()
	{
		if (targetMode == 3)
		{
			return 32;
		}
		return sequenceFor(0);
	}

	private static int moveAction(int velocityX)
	{

		if (targetMode == 3)
		{
			return 31;
		}

		// Above 1525 in either direction the run sequence 2 is used instead of the walk sequence.
		return (Math.abs(velocityX) > 1525) ? 2 : sequenceFor(1);
	}

	private boolean tryStep(int minSpeed, int maxSpeed, boolean keepVelocity, boolean altKeys)
	{
		final int leftKeys = altKeys ? 9 : 1;
		final int rightKeys = altKeys ? 18 : 2;
		// When both directions are held, the current horizontal velocity breaks the tie. altKeys swaps
		// in key masks 9 and 18 instead of 1 and 2.
		final boolean goLeft = hasInput(leftKeys) && (!hasInput(rightKeys) || this.motion[2] <= 0);
		final boolean goRight = hasInput(rightKeys) && (!hasInput(leftKeys) || this.motion[2] >= 0);
		if (goLeft)
		{
			this.facingLeft = true;
			// When reversing with keepVelocity set, the bound keeps the existing velocity as its limit, so
			// the turn decelerates instead of flipping instantly.
			this.setBoundsX(-maxSpeed, (this.motion[2] > 0 && keepVelocity) ? this.motion[2] : (-minSpeed));
		}
		else
		{
			if (!goRight)
			{
				return false;
			}
			this.facingLeft = false;
			this.setBoundsX((this.motion[2] < 0 && keepVelocity) ? this.motion[2] : minSpeed, maxSpeed);
		}
		return true;
	}

	private boolean tryEdgeStop()
	{
		// This only applies when bit 0 is set and bits 6-7 and bit 20 are all clear. The actor
		// then starts falling at 3520.
		if ((Actor.blockFlags & 0x1) != 0x0 && (Actor.blockFlags & 0xC0) == 0x0 && (Actor.blockFlags & 0x100000) == 0x0)
		{
			this.motion[3] = 3520;
			this.setAction(2);
			return true;
		}
		return false;
	}

	private boolean isTargetBehind()
	{
		if (Actor.nearestMode == 1)
		{
			if (Actor.nearest.posX < this.posX && this.facingLeft)
			{
				return true;
			}
			if (Actor.nearest.posX > this.posX && !this.facingLeft)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean hasUseTarget()
	{
		return Actor.nearestMode == 2;
	}

	private boolean tryTurnBack()
	{
		if (hasInput(128) && this.kind != 51 && this.isTargetBehind())
		{
			this.adoptNearest();
			this.startCombo();
			return true;
		}
		return false;
	}

    private boolean tryAttack()
    {
        if(kind == 51)
        {
            return false;
        }

        if(hasInput(128) && hasUseTarget())
        {
            adoptNearest();
            setSequence(27);
            setAction(18);
            return true;
        }

        if(!GameCanvas.isLocked() && hasTarget() && (target.kind == 33 || target.kind == 32))
        {
            setAction(31);
            return true;
        }

        if(hasInput(1048576))
        {
            setAction(17);
            return true;
        }

        if(hasInput(128))
        {
            if(hasTarget())
            {
                // While carrying, at idle frame 3 the carried object is thrown. Kind 112 uses
                // throw type 0 and animation 29; anything else uses throw type 1 and animation 30.
                if(targetMode == 3)
                {
                    int animId = 29;
                    if(target.kind == 112)
                    {
                        target.launch(0, facingLeft ? -1 : 1, 0, 0);
                    }
                    else
                    {
                        target.launch(1, facingLeft ? -1 : 1, 0, 0);
                        animId = 30;
                    }
                    queueAction(animId, 0);
                    owner = null;
                    clearTarget();
                    return true;
                }

                setAction(5);
                return true;
            }

            // nearestMode 3 means the focus is close enough to pick up directly.
            if(nearestMode == 3)
            {
                adoptNearest();
                target.attachTo(this);
                owner = target;
                clearSpeed();
                setBoundsX(0, 0);
                queueAction(28, 0);
                return true;
            }

            if(!hasGrabTarget())
            {
                setAction(5);
                return true;
            }

            adoptNearest();
            startCombo();
            return true;
        }

        return false;
    }

    private static boolean hasLanded()
    {
        return (blockFlags & 1048576) != 0;
    }

    private boolean tryCrouch()
    {
        if(hasInput(32) && kind != 51)
        {
            setSizeForKind(1);
            dropTow();
            queueAction(11, 4);
            return true;
        }
        return false;
    }

    private boolean startDrop()
    {
        move(0, 1024);
        setAction(2);
        GameCanvas.clearKeys();
        return true;
    }
    private boolean canStand()
    {
        if(kind != 0)
        {
            return false;
        }
        if(contactActor != null)
        {
            // Standing is allowed on the contactActor only when it lacks flag 0x8000.
            if((contactActor.flags & 0x8000) == 0)
            {
                return true;
            }
            return false;
        }
        return true;
    }

    private boolean isPathClear()
    {
        // Every tile along the probe row must be one of the passable ids.

        int probeRight = (bounds[2] - 1) / 16;
        int probeLeft = (bounds[0] + 1) / 16;
        int probeY = rowAt(2);

        for (int x = probeLeft; x <= probeRight; x++)
        {
            int tileId;
            // Tile ids 22 and 31 count as passable.
            if ((tileId = GameCanvas.tileAt(x, probeY, 1)) == 22  || tileId == 31 || tileId == 31) continue;
            return false;
        }
        return true;
    }
    private boolean tryDash(boolean useFacing, boolean directionLeft)
    {
        boolean canRollOff = false;

        if(kind == 51)
        {
            return false;
        }
        if(hasInput(65536))
        {
            if(contactActor != null)
            {
                // A carrier with flag 0x4000 allows rolling off it; if its category is 8, it must
                // also be idle and is released first.
                if(canRollOff = (contactActor.flags & 0x4000) != 0)
                {
                    if(contactActor.category == 8)
                    {
                        canRollOff = contactActor.isIdleState();
                        contactActor.releaseCarrier();
                    }
                }
            }
            if(canRollOff || (contactActor == null && isPathClear()))
            {
                return startDrop();
            }

            if(canStand() && !hasInput(32))
            {
                if(useFacing)
                {
                    facingLeft = directionLeft;
                }
                moveParams[0] = 2816;
                setAction(15);
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean tryRetreat()
    {
        if(hasInput(393216) && kind != 51)
        {
            if(canStand())
            {
                // Input bit 131072 selects a leftward retreat; the other bit in the 393216 mask
                // means a retreat to the right.
                facingLeft = hasInput(131072);
                moveParams[0] = 2816;
                setAction(15);
                return true;
            }
            return false;
        }
        return false;
    }

    private boolean isGroundFree()
    {
        int x1 = bounds[0] / 16;
        int x2 = (bounds[2] - 1) / 16;
        int y = 0;
        if(kind == 0)
        {
            // The probe row is 44% of the speed above the bottom edge for kind 0, and 25% for kind
            // 113.
            y = (bounds[3] - (44 * speed) / 100) / 16;
        }
        else if(kind == 113)
        {
            y = (bounds[3] - (25 * speed) / 100) / 16;
        }
        int tileBits;
        // A tile blocks only if it has flag 8 without flag 1073741824.
        if(((tileBits = tileFlags(x1, y)) & 8) != 0 && (tileBits & 1073741824) == 0)
        {
            return false;
        }
        if(((tileBits = tileFlags(x2, y)) & 8) != 0 && (tileBits & 1073741824) == 0)
        {
            return false;
        }
        return true;
    }
    private static boolean hitsCeiling()
    {
        if((blockFlags & 8) != 0 && (blockFlags & 1048576) == 0 && (blockFlags & 192) == 0)
        {
            return true;
        }
        return false;
    }

    private boolean tryStandUp()
    {
        if(isGroundFree() && hasInput(64))
        {
            setSizeForKind(0);
            queueAction(14, 0);
            return true;
        }
        return false;
    }

    private boolean tryStomp()
    {
        if(hasInput(512) && kind != 51)
        {
            setAction(7);
            return true;
        }
        return false;
    }

    private int computeDirection(boolean forceOverride)
    {
        int result = 0;
        if(hasInput(4))
        {
            result = 0;
        }
        else if(hasInput(524292))
        {
            result = 0;
            boolean onEdge = false;

            if(hasInput(524288))
            {
                int probeX = columnAt(1);
                int probeY = rowAt(0) + 1;
                onEdge = true;
                // A ledge is taken only if none of the 4 tiles going up from just below the edge
                // has flag bits 4194312, and the space one body height above is not blocked.
                for(int i = 0; i < 4; i++)
                {
                    int tileBits;
                    if(((tileBits = tileFlags(probeX, probeY - i)) & 4194312) != 0)
                    {
                        onEdge = false;
                        break;
                    }
                }

                if(onEdge)
                {
                    setBox(scratchBox, bounds[0], bounds[1] - getHeight(), bounds[2], bounds[1]);
                    onEdge = !GameCanvas.isBlocked(scratchBox);
                }

                if(contactActor != null && (contactActor.flags & 134217728) != 0)
                {
                    onEdge = false;
                }
            }

            if(motion[2] != 0 && forceOverride || onEdge)
            {
                result = facingLeft ? -1 : 1;
            }
        }
        else
        {
            int dir = hasInput(8) ? -1 : 1;
            facingLeft = dir == -1;
            result = dir;
        }

        return result;
    }

    private void startLunge(int directionOverride)
    {
        // A value of 99 means no override, so the direction is computed from input.
        moveParams[0] = directionOverride != 99 ? directionOverride : computeDirection(true);
        moveParams[1] = 2201;
        moveParams[2] = 2201;
        moveParams[3] = 153;
        moveParams[4] = kind == 0 ? 256 : 204;
        moveParams[5] = -1;
        moveParams[6] = 0;
        queueAction(3, 3);
    }

    private void startCharge(int directionOverride)
    {
        moveParams[0] = directionOverride != 99 ? directionOverride : computeDirection(true);
        moveParams[1] = 2201;
        moveParams[2] = 2201;
        moveParams[3] = 153;
        moveParams[4] = kind == 0 ? 256 : 204;
        moveParams[5] = 6;
        moveParams[6] = 1;
        setAction(3);
        jumpLocked = true;
    }

    private void startHop(int spriteIdOverride, int directionOverride)
    {
        int defaultDir = facingLeft ? -1 : 1;
        moveParams[0] = directionOverride != 99 ? directionOverride : defaultDir;
        moveParams[1] = 3072;
        moveParams[2] = 3072;
        moveParams[3] = 192;
        moveParams[4] = 192;
        moveParams[5] = spriteIdOverride;
        moveParams[6] = 0;
        setAction(3);
    }

    private void startWaterJump()
    {
        moveParams[0] = computeDirection(false);
        moveParams[1] = 2201;
        moveParams[2] = 2201;
        moveParams[3] = 153;
        moveParams[4] = 256;
        moveParams[5] = -1;
        moveParams[6] = 0;
        setAction(3);
    }

    private void startFloat(int durationMs)
    {
        // durationMs is in milliseconds and converted to ticks at 12 per 1000, rounded to the
        // nearest tick. For example, 1000 gives 12 and 40 gives 0.
        int stunFrames = (durationMs * 12 + 500) / 1000;
        GameCanvas.setValue(2, stunFrames, false);
        countdown = GameCanvas.getValue(2);
        setAction(12);
    }

    private void startSlide(int directionMode, int steerLock)
    {
        jumpEffect = false;
        switch(directionMode)
        {
            case 0:
            {
                moveParams[0] = 0;
                break;
            }
            case 1:
            {
                if(hasInput(27))
                {
                    moveParams[0] = facingLeft ? -1 : 1;
                }
                else
                {
                    moveParams[0] = 0;
                }
                break;
            }
            case 2:
            {
                facingLeft = true;
                moveParams[0] = -1;
                break;
            }
            case 3:
            {
                facingLeft = false;
                moveParams[0] = 1;
                break;
            }
        }
        moveParams[1] = 1536;
        moveParams[2] = 1536;
        moveParams[3] = 307;
        moveParams[4] = 307;
        if(kind == 0)
        {
            moveParams[5] = 36;
        }
        else
        {
            moveParams[5] = -1;
        }
        moveParams[6] = steerLock;
        if(kind == 51)
        {
            setAction(32);
        }
        else
        {
            setAction(3);
        }
        jumpLocked = true;
    }

    private void startFall(int directionOverride)
    {
        // A value of 99 means no override, and the fall then follows the hero's facing direction.
        int fallDirection = directionOverride != 99 ? directionOverride : (GameCanvas.player.facingLeft ? -1 : 1);
        startBounce(fallDirection, 19, 2048, 3072, 0, 512);
    }

    private void startSwim()
    {
        GameCanvas.playSound(12);
        setAction(13);
        inWater = true;
        groundY(posX, bounds[1], 8388608);
        motion[3] = 1024;
    }

    private void startTile20Swim()
    {
        setAction(22);
        inTile20 = true;
        motion[3] = 1280;
    }

    private void startLadder()
    {
        setAction(23);
        onLadder = true;
    }

    private void startIce()
    {
        setAction(24);
        onIce = true;
    }

    private int classifySlope()
    {
        int onSlope;
        // Returns the stance category in the upper 16 bits and the tile group in the lower ones,
        // for example 196610 = 3 << 16 | 2. The result is 0 when flags 64 and 128 are both clear
        // or the tile matches no group.
        if((onSlope = (blockFlags & 64) == 0 && (blockFlags & 128) == 0 ? 0 : 1) != 0)
        {
            int tileId;
            if((tileId = footTileAt(0)) >= 0 && tileId <= 3)
            {
                return 65537;
            }
            if(tileId >= 4 && tileId <= 5)
            {
                return 196610;
            }
            if(tileId >= 25 && tileId <= 28)
            {
                return 196611;
            }
            if(tileId >= 18 && tileId <= 19)
            {
                return 196612;
            }
        }
        return 0;
    }

    private boolean canJump()
    {
        if(movedY == 0 && hasInput(524316) && kind != 51)
        {
            return true;
        }
        return false;
    }

    private static boolean isMoving()
    {
        if(!isMovementState() && lastMode != 7)
        {
            return false;
        }
        return true;
    }

    private static boolean isMovementState()
    {
        if(lastMode != 5 && lastMode != 15 && lastMode != 14 && lastMode != 11 && (lastMode != 34 || GameCanvas.player.action != 25))
        {
            return false;
        }
        return true;
    }

    static boolean isInWater()
    {
        return inWater;
    }

    private static boolean isInTile20()
    {
        return inTile20;
    }

    private static boolean isOnLadder()
    {
        return onLadder;
    }

    private static boolean isOnIce()
    {
        return onIce;
    }
    
    // callType: 0 on entering a mode, 1 on each tick, 2 on leaving it
    private void dispatchAction(int actionIndex, int callType)
    {

        // Each press of key 2048 flips the free-move toggle, but only while freeMoveEnabled is set.
        if (freeMoveEnabled) {
            if (GameCanvas.keyPressed(2048) && !freeMove) {
                 freeMove = true;
             } else if(GameCanvas.keyPressed(2048) && freeMove) {
                 freeMove = false;
            }
        }
    
        // Free movement by direction keys while the toggle is on
        if (freeMove) {
            if (GameCanvas.keyHeld(16384) || GameCanvas.keyHeld(4)) {
                move(0, -7000);
            }
            if (GameCanvas.keyHeld(32768) || GameCanvas.keyHeld(256)) {
                move(0, 7000);
            }
            if (GameCanvas.keyHeld(4096) || GameCanvas.keyHeld(16)) {
                move(-7000, 0);
            }
            if (GameCanvas.keyHeld(8192) || GameCanvas.keyHeld(64)) {
                move(7000, 0);
            }
            return;
        }
        
        switch(actionIndex)
        {
            case 0:
            {
                updateIdle(callType);
                break;
            }
            case 1:
            {
                handleWalk(callType);
                break;
            }
            case 2:
            {
                handleAirborne(callType);
                break;
            }
            case 3:
            {
                updateJump(callType);
                break;
            }
            case 4:
            {
                handleCrouch(callType);
                break;
            }
            case 5:
            {
                handleRunAttack(callType);
                break;
            }
            case 6:
            {
                updateSkid(callType);
                break;

            }
            case 7:
            {
                updateStomp(callType);
                break;

            }
            case 8:
            {
                updateSlopeSlide(callType);
                break;
            }
            case 9:
            {
                handleHurt(callType);
                break;
            }
            case 10:
            {
                handleBounce(callType);
                break;
            }
            case 11:
            {
                updateCombo(callType);
                break;
            }
            case 12:
            {
                handleDrift(callType);
                break;
            }
            case 13:
            {
                updateSwim(callType);
                break;
            }
            case 14:
            {
                updateSwimDash(callType);
                break;
            }
            case 15:
            {
                updateSlide(callType);
                break;

            }
            case 16:
            {
                handleSlide(callType);
                break;
            }
            case 17:
            {
                updateStrike(callType);
                break;
            }
            case 18:
            {
                updateUse(callType);
                break;
            }
            case 19:
            {
                handleQueuedAction(callType);
                break;
            }
            case 21:
            {
                updatePaddle(callType);
                break;
            }
            case 22:
            {
                handleSwim(callType);
                break;
            }
            case 23:
            {
                handleLadder(callType);
                break;
            }
            case 24:
            {
                handleIce(callType);
                break;
            }
            case 25:
            {
                handleVertical(callType);
                break;
            }
            case 26:
            {
                handleSeesaw(callType);
                break;
            }
            case 27:
            {
                handleCannon(callType);
                break;
            }
            case 28:
            {
                handleHoldPickup(callType);
                break;
            }
            case 29:
            {
                handleRope(callType);
                break;
            }
            case 30:
            {
                handleWind(callType);
                break;
            }
            case 31:
            {
                updateAimThrow(callType);
                break;
            }
            case 32:
            {
                handleKind51Jump(callType);
                break;
            }
            case 33:
            {
                handleCharge(callType);
                break;
            }
        }

    }
    
    private void applyModeSequence(int actionIndex)
    {
        // Modes without an entry in the map, or with a negative entry, keep the current animation
        // sequence.
        if(actionIndex < actionMap.length)
        {
            if(sequenceFor(actionIndex) >= 0)
            {
                setSequence(sequenceFor(actionIndex));
            }
        }
    }

    private static int sequenceFor(int index)
    {
        return actionMap[index];
    }
    /**
     * This is the only place where the mode changes: leave the old mode (call type 2), switch, and
     * then enter the new one (call type 0). Re-entering the same mode still runs leave and enter,
     * but the animation is not restarted.
     */
    final void setAction(int typeIndex)
    {
        dispatchAction(lastMode, 2);
        if(lastMode != typeIndex)
        {
            collisionFlags = 16777731;
            applyModeSequence(typeIndex);
        }
        lastMode = typeIndex;
        actionTicks = 0;
        // Mode 3 keeps effect 9 running across the switch; every other mode resets it, except in
        // game state 74.
        if(GameCanvas.gameState != 74 && typeIndex != 3)
        {
            GameCanvas.stopEffect(9);
        }
        dispatchAction(lastMode, 0);
    }

    private void tickAction()
    {
        dispatchAction(lastMode, 1);
        actionTicks++;
    }

    private void updateProximityTrap()
    {
            if(phase == 0)
            {
                phase = 2;
                return;
            }

            if(phase != 2)
            {
                if(phase == 6)
                {
                    // Once the triggered animation is no longer playing, the actor rearms after
                    // getParam(1) converted to ticks, or removes itself if that rounds to 0.
                    if(action != getParam(0))
                    {
                        int duration;
                        if((duration = (getParam(1) * 12 + 500) / 1000) <= 0)
                        {
                            GameCanvas.removeActor(this);
                            return;
                        }
                        flags &= ~131072;
                        flags &= ~524288;
                        phase = 2;
                        startWait(duration, 2);
                    }
                }
                return;
            }
            // Triggers only when the hero's top edge is above this actor's y, horizontally within
            // 40 and vertically within 91, and the game is not locked.
            if(GameCanvas.player.bounds[1] < posY && Math.abs(GameCanvas.player.posX - posX) < 40 && Math.abs(GameCanvas.player.posY - posY) < 91 && !GameCanvas.isLocked())
            {
                setSequenceThen(getParam(0), action, false);
                phase = 6;
                flags |= 131072;
                flags |= 524288;
            }
            else
            {
                return;
            }
    }

    private void initCustom()
    {
        params = new int[61];
        params[0] = 0;
        for(int i = 0; i < 12; i++)
        {
            params[1 + i] = GameCanvas.random(kind == 106 ? 7 : 2);
            // Particles start on a 4x3 grid spread over a 176x182 field. Kind 106 adds up to 8
            // pixels of jitter and picks from 7 frames instead of 2.
            params[13 + i] = i % 4 * 176 / 5 + (kind == 106 ? GameCanvas.random(8) : 0);
            params[25 + i] = i / 3 * 182 / 4 + (kind == 106 ? GameCanvas.random(8) : 0);
            params[37 + i] = 0;
            params[49 + i] = 0;
        }
    }

    private void updateParticles()
    {
        if(!GameCanvas.effectsEnabled)
        {
            return;
        }

        for(int i = 0; i < 5; i++)
        {
            if(--gustTimers[i] <= 0)
            {
                gustTimers[i] = 15 + GameCanvas.random(20);
                gustParticles[i] = GameCanvas.random(12);
                gustAngles[i] = GameCanvas.random(360);
            }
        }

        // Adds 2.5 pixels of downward scroll each tick in 8-bit fixed point; drawing wraps the
        // offset modulo 182.
        params[0] = params[0] + 640;
        for(int i = 0; i < 12; i++)
        {
            int anim = params[1 + i];
            int maxFrames = sprite.getFrameCount(anim);
            int frameDelay = sprite.getFrameDelay(anim, params[37 + i]);
            if(++params[49 + i] >= frameDelay)
            {
                params[49 + i] = 0;
                if(++params[37 + i] >= maxFrames)
                {
                    params[37 + i] = 0;
                }
            }
        }
    }

    private void drawParticles()
    {
        if(!GameCanvas.effectsEnabled)
        {
            return;
        }

        int offsetX = GameCanvas.cameraX - 88 - GameCanvas.shakeX();
        int offsetY = GameCanvas.cameraY - 91 - GameCanvas.shakeY;
        int[] dxTable = new int[5];
        int[] dyTable = new int[5];

        if(kind == 106)
        {
            for(int i = 0; i < 5; i++)
            {
                if(gustTimers[i] <= 15)
                {
                    // During its last 15 ticks, each of the 5 gusts pushes one particle along a
                    // sine-shaped arc. The pushes are undone after drawing, so particle positions
                    // stay unchanged.
                    int angle = GameCanvas.interpolate(0, 360, gustTimers[i], 0, 15);
                    long amplitude = 35 * GameCanvas.sin(angle / 2);
                    long rawDy = amplitude * GameCanvas.sin(angle + gustAngles[i]);
                    long cosine = GameCanvas.cos(angle + gustAngles[i]);
                    // sin and cos are fixed point, so the product of two of them is shifted down
                    // by 28 bits to get pixels.
                    dxTable[i] = (int)(cosine * amplitude >> 28);
                    dyTable[i] = (int)(rawDy >> 28);
                    int idx = gustParticles[i];
                    params[13 + idx] = params[13 + idx] + dxTable[i];
                    params[25 + idx] = params[25 + idx] + dyTable[i];
                }
            }
        }
        else
        {
            for(int i = 0; i < 5; i++)
            {
                dyTable[i] = 0;
                dxTable[i] = 0;
            }
        }

        for(int i = 0; i < 12; i++)
        {
            int anim = params[1 + i];
            int frameIndex = params[37 + i];
            // Each particle is drawn four times, offset by half the field in each direction, so it
            // wraps seamlessly across the field's edges.
            int particleX = (params[13 + i] + offsetX) % 176;
            int particleY = (params[25 + i] + offsetY + (params[0] >> 8)) % 182 + 26;
            sprite.paintFrame(graphics, anim, frameIndex, particleX + 88, particleY + 91, 0, 0, 0);
            sprite.paintFrame(graphics, anim, frameIndex, particleX - 88, particleY + 91, 0, 0, 0);
            sprite.paintFrame(graphics, anim, frameIndex, particleX + 88, particleY - 91, 0, 0, 0);
            sprite.paintFrame(graphics, anim, frameIndex, particleX - 88, particleY - 91, 0, 0, 0);
        }

        // Restores the positions that the gust offsets changed before drawing.
        for(int i = 0; i < 5; i++)
        {
            if(gustTimers[i] <= 15)
            {
                params[13 + gustParticles[i]] = params[13 + gustParticles[i]] - dxTable[i];
                params[25 + gustParticles[i]] = params[25 + gustParticles[i]] - dyTable[i];
            }
        }
    }

    private void drawSegments()
    {
        short segmentCount = extraData[0];
        int renderX = 0 + (posX - (GameCanvas.cameraX - 88));
        int renderY = 26 + (posY - (GameCanvas.cameraY - 91));
        int tilt;
        int anim;
        int offsetX;
        int offsetY;
        int frameIndex;
        if(kind == 161)
        {
            // Kind 161 draws a backing sprite under every segment first, so the links are painted
            // over it.
            for(int i = 0; i < segmentCount; i++)
            {
                offsetX = renderX + (params[2 + 3 * i] >> 8);
                offsetY = renderY + (params[2 + 3 * i + 1] >> 8);
                GameCanvas.drawFrame(sprite, 2, 0, offsetX, offsetY, 0, 100, 0);
            }
        }

        for(int i = 0; i < segmentCount; i++)
        {
            offsetX = renderX + (params[2 + 3 * i] >> 8);
            offsetY = renderY + (params[2 + 3 * i + 1] >> 8);
            // The angle is converted to degrees and offset so that straight down is 0. Values
            // within ±2 degrees snap to 0 so that a hanging chain shows its centred frame.
            tilt = (params[2 + 3 * i + 2] >> 8) - 90;
            if(tilt >= -2 && tilt <= 2)
            {
                tilt = 0;
            }

            if(kind == 158)
            {
                anim = 0 + i % 2;
                // Maps -90..90 degrees onto frames 19..0. For example, 0 degrees gives frame 9 and
                // -90 gives frame 19.
                frameIndex = 19 * (90 - tilt) / 180;
                GameCanvas.drawFrame(sprite, anim, frameIndex, offsetX, offsetY, 0, 100, 0);
            }
            else if(kind == 161)
            {
                frameIndex = 19 * (90 - tilt) / 180;
                GameCanvas.drawFrame(sprite, 4, frameIndex, offsetX, offsetY, 0, 100, 0);
            }
        }
    }

    private void updateChain()
    {
        short segmentCount = extraData[0];
        int straight = extraData[1] == 0 ? 1 : 0;
        int reversed = extraData[1] < 0 ? 1 : 0;

        if(phase == 0)
        {
            // Layout: [0] holds the grabbed segment, [1] holds the swing phase, and then x, y,
            // angle triples for each segment, all scaled by 256.
            params = new int[2 + 3 * segmentCount];
            phase = 2;
            stateCounter = 0;
        }

        --stateCounter;

        if(grabbingChain == this || params[1] > 3072)
        {
            // The wrap keeps the phase in 0..92159; without the modulo the value would grow
            // without bound and eventually overflow.
            params[1] = (params[1] + 3072) % 92160;
        }
        // The swing phase advances by 3072 per tick and wraps at 92160, so one full swing takes 30
        // ticks; it only keeps advancing once this chain has grabbed the hero or the phase is
        // already past its first step.
        int wave = reversed != 0 ? GameCanvas.cosScaled(params[1]) : -GameCanvas.cosScaled(params[1]);
        // Each link's angle grows by the same bend, so the chain curls evenly. For example, 4
        // segments give 4 * 153 = 612 in the same 8-bit fixed point as the angles.
        int bend = straight != 0 ? 0 :
                (int)((long)(segmentCount * 153) * wave >> 8);
        int baseBend = straight != 0 ? 0 :
                (int)((long)(segmentCount * 153) * wave >> 8);
        params[2] = 0; // X
        params[3] = 0; //Y
        // The first link's angle is 23040, which is 90 in 8-bit fixed point (90 * 256), so an
        // unbent chain hangs straight down from x, y.
        params[4] = 23040 + baseBend;

        // Each link starts at the end of the previous one: 14 pixels along that link's angle.
        // Positions stay scaled by 256 until drawing shifts them back with >> 8.
        for(int i = 1; i < segmentCount; i++)
        {
            params[2 + 3 * i] = params[2 + 3 * (i - 1)] + 14 *
                    GameCanvas.cosScaled(params[2 + 3 * (i - 1) + 2]);
            params[2 + 3 * i + 1] = params[2 + 3 * (i - 1) + 1] + 14 *
                    GameCanvas.sinScaled(params[2 + 3 * (i - 1) + 2]);
            params[2 + 3 * i + 2] = params[2 + 3 * (i - 1) + 2] + bend;
        }

        // The grab is not retested while the hero is already in mode 29 or while the cooldown is
        // still running. This keeps one chain from re-grabbing every tick.
        if(lastMode != 29 && GameCanvas.player.kind == 0 && stateCounter <= 0)
        {
            params[0] = -1;
            int bestDist = -1;

            for(int i = 0; i < segmentCount; i++)
            {
                int segmentX = this.posX + (params[2 + 3 * i] >> 8);
                int segmentY = this.posY + (params[2 + 3 * i + 1] >> 8);
                int halfSize = 7;

                short[] segmentBox = new short[]
                        {
                                (short) (segmentX - halfSize), (short) (segmentY - halfSize), (short) (segmentX + halfSize), (short) (segmentY + halfSize)
                        };

                if(overlaps(segmentBox, GameCanvas.player.bounds))
                {
                    int heroCenterX = GameCanvas.player.posX;
                    int heroCenterY = GameCanvas.player.posY - GameCanvas.player.getHeight();
                    int distSq = (segmentX - heroCenterX) * (segmentX - heroCenterX) + (segmentY - heroCenterY) * (segmentY - heroCenterY);
                    if(bestDist == -1 || distSq < bestDist)
                    {
                        // The nearest overlapping segment index is stored shifted left by 8, in
                        // the same fixed-point scale as the other entries. The value -1 means no
                        // segment touched the hero.
                        params[0] = i << 8;
                        bestDist = distSq;
                    }
                }
            }

            if(params[0] != -1)
            {
                // grabbingChain must be set before setAction, because entering mode 29 runs that
                // mode's enter handler immediately and may read which chain grabbed the hero.
                grabbingChain = this;
                GameCanvas.player.setAction(29);
                grabbingChain = this;
            }
        }
    }

    /**
     * Starts from a 14x14 box around the anchor and grows it to cover every segment's 14x14 box.
     * Before the chain's first update, params is null and only the anchor box is returned.
     */
    final void getBounds(short[] outBounds)
    {
        short segmentCount = extraData[0];
        outBounds[0] = (short)(posX - 7);
        outBounds[1] = (short)(posY - 7);
        outBounds[2] = (short)(posX + 7);
        outBounds[3] = (short)(posY + 7);

        if(params == null)
        {
            return;
        }

        for(int i = 0; i < segmentCount; i++)
        {
            // Segment offsets are scaled by 256, hence >> 8. The results are cast to short, so
            // coordinates beyond the short range wrap around.
            outBounds[0] = (short)Math.min(outBounds[0], posX + (params[2 + 3 * i] >> 8) - 7);
            outBounds[1] = (short)Math.min(outBounds[1], posY + (params[2 + 3 * i + 1] >> 8) - 7);
            outBounds[2] = (short)Math.max(outBounds[2], posX + (params[2 + 3 * i] >> 8) + 7);
            outBounds[3] = (short)Math.max(outBounds[3], posY + (params[2 + 3 * i + 1] >> 8) + 7);
        }
    }

    /**
     * Uses a 14-pixel box per link: width is one link, and height is one link per chain segment,
     * read from slot 7 of the level entry. For example, a 5-link chain is 70 pixels tall.
     */
    static void fillSizeTable(int tableOffset, int[] sizeTable)
    {
        short chainCount = GameCanvas.levelData[tableOffset + 7];
        sizeTable[2] = 14;        // width
        sizeTable[3] = 14 * chainCount; // height
    }

	private int getVar(int i)
	{
		return params[i];
	}
	
	// Walked off an edge: the full fall was made and nothing was landed on or sloped under.
	private static boolean isFalling()
	{
		return (blockFlags&1)!=0&&(blockFlags&0xc0)==0&&(blockFlags&0x100000)==0;
	}
	
	// True on the tick the animation moved to a new frame.
	private boolean frameChanged()
	{
		return frameTicks==0;
	}
	
	private boolean isHitFrame()
	{
		return frameChanged()&&isLastFrame();
	}
	
	private static boolean hasGrabTarget()
	{
		return nearestMode==1;
	}
	
	private static boolean inState(int mode)
	{
		return lastMode==mode;
	}
	
	private static boolean isTriggerSet(int slot)
	{
		return GameCanvas.events[slot&63]!=0;
	}
	
	private static boolean touchesGround()
	{
		return (blockFlags&8)!=0;
	}
	
	private boolean tryJump()
	{
		if(hasInput(524316)&&canJump())
		{
			startLunge(99);
			return true;
		}
		return false;
	}
	
	// The hero leaves a spring in a high jump: direction 2 is left, 3 right, 0 straight up; jumpAnim
	// is the jump's animation (-1 none).
	private void applySpring(int launchDir,int jumpAnim)
	{
		startHop(jumpAnim,launchDir==2?-1:launchDir==3?1:0);
	}
	
	// Breaks where it lands: an effect that plays once takes its place.
	private void burst(int variant)
	{
		createWithFlags(GameCanvas.loadSprite(14,2),variant,posX,posY,12,0x2000);
		GameCanvas.removeActor(this);
	}
	
	// A wall ahead at mid height with room above it is a ledge to hop onto.
	private boolean canClimb()
	{
		int col=columnAt(1)+(facingLeft?-1:1);
		return (tileFlags(col,rowAt(1))&4)!=0&&(tileFlags(col,rowAt(0))&4)==0;
	}
	
	private static void clearStateTicks()
	{
		actionTicks=0;
	}
	
	private static void resetActionFlags()
	{
		comboQueued=false;
	}
	
	private static void setTargetMode(int mode)
	{
		targetMode=mode;
	}
	
	private static void setStep(int step)
	{
		jumpStep=step;
	}
	
	private void destroy()
	{
		if(children!=null)
		{
			for(int i=0;i<children.length;i++)
			{
				if(children[i]!=null)GameCanvas.removeActor(children[i]);
			}
		}
		GameCanvas.removeActor(this);
	}
	
	// A marker stepped on by the player is spent.
	private void finishAttack(boolean byPlayer)
	{
		if(byPlayer)GameCanvas.removeActor(this);
	}
	
	// Each bounce throws the item higher, so after the last one it is taken out.
	private void finishBounce()
	{
		GameCanvas.removeActor(this);
	}
	
	// The carrier's offset from the carried actor in 8.8, so only the sub-pixel drift is left.
	private int fixedY()
	{
		return posY-owner.posY<<8;
	}
	
	// Widens rect by the per-edge amounts in grow.
	private static void offsetRect(short[] rect,short[] grow)
	{
		rect[0]-=grow[0];
		rect[1]-=grow[1];
		rect[2]+=grow[2];
		rect[3]+=grow[3];
	}
	
	private void setVelocity(int vx,int vy)
	{
		motion[2]=vx;
		motion[3]=vy;
	}
	
	// A hop away to the given side.
	private void stagger(int side)
	{
		startBounce(side,16,938,3072,0,512);
	}
	
	private boolean targetMoved()
	{
		return target!=null&&target.motion!=null&&(target.motion[2]!=0||target.motion[3]!=0);
	}
	
	// A steep slope (0x100) slows the run by a quarter.
	private void updateSlope()
	{
		if((blockFlags&0x100)!=0)setBoundsX(motion[6]*3/4,motion[7]*3/4);
	}
	
	// The hero walks to x under its own walk state; readInput holds the key of that side until it
	// is there.
	private void walkTo(short x,short y)
	{
		walkTargetX=x;
	}
}
