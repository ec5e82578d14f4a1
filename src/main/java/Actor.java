import javax.microedition.lcdui.Graphics;

public final class Actor
{
	static Actor current=null;
	static short[] scratchBounds=new short[4];
	static short[] boundsA=new short[4];
	static short[] boundsB=new short[4];
	public int spriteIndex;
	public int delay2=3;
	public int posX,posY;
	public short[]bounds=new short[4];
	public short[]targetBounds;
	public int speed;
	public int angle;
	public int[]motion;
	public int flags;
	public boolean facingLeft;
	public static boolean paused;
	public static boolean busy;
	public static boolean debugMode;
	public static boolean attackRequested;
	public int animTick;
	public int animFrame;
	public int kind;
	public int category;
	public static short noTarget=(short)0x270f;
	public int layer;
	private short[]extraData;
	private int direction;
	public int[]params=null;
	public Actor[]children=null;
	public int phase;
	public int cooldown;
	public int timer=0;
	private int cooldown2=0;
	private boolean dirty;
	private Actor owner;
	public int repeatCount=1;
	static int frameCounter;
	static int counter;
	public int homeX;
	public int delay;
	public int counter2;
	public int[]animFrames;
	static int[]slots=new int[7];
	static int lastMode=-1;
	static int actionTicks;
	static int inputBits;
	static int heldKeys;
	static int flagMask;
	static int lastIndex=-1;
	static Actor focus;
	static int idleFrame = 7;
	static Actor player;
	static int bestDistance ;
	static int score;
	static int seqC;
	static int seqD;
	static int[] seqE;
	static boolean alerted;
	static boolean bonusActive;
	static boolean enabledC;
	static int countdown = -1;
	static int lastHit2 = -1;
	static int comboCount;
	static int selectedIndex;
	static int difficulty;
	static int focusIndex2 = -1;
	static boolean airborne;
	static boolean dying;
	static Actor lastHit3;
	static int lastA;
	static int lastB;

	private static int count2;
	

	private static int comboCount2;
	

	private short[]tmpBounds=new short[4];
	private static short[]limitBounds=new short[4];
	private static boolean clipping;
	public int drawFlags;
	private static int blockFlags;
	private static int auxFlags;
	private static Actor attacker;
	private static Actor hitSprite;
	private static int[]newPos=new int[4];
	private static int[]oldPos=new int[4];
	private static short[]cornerBox=new short[4];
	int index=-1;
	boolean active;
	public static boolean active2;
	int action=-1;
	int frame,aimY;
	int delayC;
	int animIdx;
	int delayE;
	int stepY;
	boolean grounded;
	Animation sprite;
	static short[]sprAnim;
	private static Actor[]pool=new Actor[64];
	private static int poolSize=0;
	int slot=-1;
	private static int[]scratch=new int[4];
	static Graphics graphics;
	private static int frameSkip;
	private static final short[]allowedFlags={1,1,0,0};
	static int idleTimer=0;
	static int maskA;
	static int hitStreak;
	static Actor lastHit=null;
	static Animation sharedSprite=null;
	static int lastFrame=0;
	static int dashCount=0;
	static int jumpCount=0;
	static int deathTimer=0;
	static int[]counters=new int[5];
	byte [][] grid;
	public static int globalTick;
	static short[]idList;
	static int[] levelIndex2;
	private static int idCount=0;
    private int attackIndex;
    static int focusIndex=-1;
    
    private static int[]eventQueue=new int[64];
    private static short[]frameData=new short[128];
    private static int frameCount;
    public static short[]cameraBox=new short[4];
    private static int cellCount=0;
    private static short[]buffer=new short[576];
    private static int[]entryIds=new int[64];
    private static short[]itemTable=new short[40];
    private static short[]enemyTable=new short[200];
    private static int bossPhase;
    private static int[]bossTimers=new int[5];
    static int[] actionMap;
    
    static int[]soundIds={25,26,27};
    static final int[]ignoreTiles={-1,-1,0x1d};
    static int[]animSteps={2,2,1};
    static boolean debugDraw=false;
    
    private static boolean hidden=false;
    private boolean hidden2;
    static boolean enabled=true;
    
    static int comboCount3=0;

    static int invulnerable=0;
    static boolean bossAlive;
    static int nextState=0;
    private static int defeatCount=0;
    private static int lives=3;
    private int animPhase;
    static Actor hitTarget=null;
    static int nextIndex=0;
    static int damage=0;
    static boolean alertOn=false;
    static int spawnCount=0;
    static int endCount=0;
    static int lifeCount=0;
    static boolean forceOff = false;
    static Actor clearTarget = null;
    static Actor lastBlocker = null;
    static int currentLevel = -1;
    static Actor lastHitter = null;
    static int hitCount = 0;
    static int colCount=0;
    static int pointCount=0;
    static int tileMap[][];
    static int[][]animFramesA;
    static int[][]tileFlags;
    static int[][]animFramesB;
    static int[][]animFramesC;
    static int[][]animFramesD;
    static int[][]animFramesE;
    static int[][]animFramesF;
    static int[][]animFramesF2;
    static int[][]animFramesG;
    static int[][]animFramesH;
    static int[][]animFramesH2;
    static int[][]animFramesI;
    static int[][]animFramesJ;
    static int[]indexTable;
    public static int[]indexTable2;

    static  int[] cornerBuf1=new int[5];
    static  int[] cornerBuf2=new int[5];
    static  int[] cornerBuf3=new int[5];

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
		int savedDraw=drawFlags;
		int savedX=motion[2];
		int savedY=motion[3];
		drawFlags&=~0x200;
		drawFlags&=~1;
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
			if((blockFlags&4)!=0)mx=count2;
			if((blockFlags&8)!=0)my=comboCount2;
			move(mx,my);
		}
		blockFlags=savedBlock;
		drawFlags=savedDraw;
		motion[2]=savedX;
		motion[3]=savedY;
	}
	
	private void moveByOffset(int dx,int dy)
	{
		// Does nothing unless drawFlags bit 0x1000000 is set.
		if((drawFlags&0x1000000)==0)return;
		int savedBlock=blockFlags;
		int savedDraw=drawFlags;
		int savedX=motion[2];
		int savedY=motion[3];
		drawFlags&=~0x200;
		drawFlags&=~1;
		motion[2]=dx;
		motion[3]=dy;
		if(dx!=0&&Math.abs(dx)<256)motion[2]=dx<0?-256:256;
		if(dy!=0&&Math.abs(dy)<256)motion[3]=dy<0?-256:256;
		resetFrame();
		if(blockFlags!=0)
		{
			int mx=dx;
			int my=dy;
			if((blockFlags&4)!=0)mx=count2;
			if((blockFlags&8)!=0)my=comboCount2;
			// Only the correction is applied: forced amount minus request, or 0 for an unblocked
			// axis. Nothing moves when blockFlags is clear.
			move(mx-dx,my-dy);
		}
		blockFlags=savedBlock;
		drawFlags=savedDraw;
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
				clearFlag(16);
				clearFlag(32);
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
					setFlag(16);
					posX=clampX;
					// Snapping the exact position drops the fraction, so a clamped axis always
					// rests on a whole pixel.
					motion[4]=clampX<<8;
				}
				if(clampY!=posY)
				{
					setFlag(32);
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
		if(oldX!=posX||oldY!=posY)shiftBounds(bounds,posX-oldX,posY-oldY);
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
	
	final void reset2()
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
			grounded=false;
			delayE=-1;
			frame=0;
			delayC=0;
			aimY=0;
			stepY=0;
			flags&=~0x40;
			animIdx&=~0x20;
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
		delayE=-1;
		frame=0;
		delayC=0;
		aimY=0;
		stepY=0;
		flags&=~0x40;
		animIdx&=~0x20;
	}
	
	final void setPosition(int x,int y)
	{
		posX=x;
		posY=y;
	}
	
	private static void setShapeBuffer(short[]shape)
	{
		sprAnim=shape;
	}
	
	/**
	 * The queued sequence in delayE is updated even when the sequence is unchanged, but the flip
	 * flag changes only with a new sequence.
	 */
	private boolean setSequenceFlipped(int seq,int delay,boolean flip)
	{
		if(seq!=action)
		{
			setSequence(seq);
			delayE=delay;
			grounded=flip;
			return true;
		}
		delayE=delay;
		return false;
	}
	
	/**
	 * True on the first tick of a loop that has been completed at least once.
	 */
	final boolean isCycleDone()
	{
		if(stepY>=1&&frame==0&&aimY==0)return true;
		return false;
	}
	
	final boolean isLastFrame()
	{
		if(sprite==null||action<0)return false;
		if(frame>=sprite.getFrameCount(action)-1)return true;
		return false;
	}
	
	private void draw(int x,int y,int z)
	{
		if(sprite==null)return;
		if(kind==83||kind==84)
		{
			GameCanvas.drawFrame(sprite,-1,action,x,y,z,speed,angle);
			return;
		}
		if(this==GameCanvas.player&&speed!=100)
		{
			int seq=75;
			// Parsed as (75+action>0x87)?75:75+action. Example: action 10 draws sequence 85, and
			// action 70 falls back to 75.
			if(action!=75&&kind==0)seq=75+action>0x87?75:75+action;
			GameCanvas.drawFrame(sprite,seq,frame,x,y,z,100,angle);
			return;
		}
		if(this==GameCanvas.player&&angle!=0)
		{
			GameCanvas.drawFrame(sprite,action,frame,x,y,z,speed,0);
			return;
		}
		if(kind==104||kind==20||kind==66)
		{
			// These kinds are always drawn unscaled, and the reset is kept for later frames.
			if(speed!=100)speed=100;
			GameCanvas.drawFrame(sprite,action,frame,x,y,z,speed,angle);
		}
		else
		{
			GameCanvas.drawFrame(sprite,action,frame,x,y,z,speed,angle);
		}
	}
	
	final void drawSpecial(int x,int y,int z)
	{
		if(sprite==null)return;
		if(kind==83||kind==84)
		{
			GameCanvas.drawFrame(sprite,-1,action,x,y,z,speed,angle);
			return;
		}
	}
	
	final void drawSelf(boolean z)
	{
		if(sprite==null)return;
		int dx=posX;
		int dy=posY;
		if(z)
		{
			int j=GameCanvas.getViewX();
			int k=GameCanvas.getViewY();
			// Converts to screen coordinates: the view's left edge is viewX-88 and the top edge is
			// viewY-91, shifted down by 26. Example: posX 100 with viewX 100 gives 88.
			dx=(dx-(j-88))+0;
			dy=(dy-(k-91))+26;
		}
		draw(dx,dy+((flags&0x100000)!=0?GameCanvas.yOffset:0),animIdx);
	}
	
	final void advanceFrame()
	{
		if((flags&0x40)!=0||sprite==null)return;
		if(kind==83||kind==84)return;
		int i;
		// A frame delay of 0 freezes the animation on this frame.
		if((i=sprite.getFrameDelay(action,frame)*1)==0)return;
		aimY++;
		delayC++;
		if(aimY<i)return;
		aimY=0;
		frame++;
		if(frame>=sprite.getFrameCount(action))
		{
			// At the end of the sequence the queued follow-up plays once. Otherwise the sequence
			// loops, stepY counts finished loops and the queue is cleared.
			if(delayE>=0&&delayE!=action)
			{
				setSequence(delayE);
			}
			else
			{
				frame=0;
				delayC=0;
				stepY++;
				delayE=-1;
			}
		}
		int i1;
		// Shape buffer holds per-step x/y offsets applied while the sequence plays
		if(grounded&&sprAnim!=null&&(i1=delayC<<1)+1<sprAnim.length)
		{
			int i2=sprAnim[i1]<<8;
			int i3=sprAnim[i1+1]<<8;
			if((!GameCanvas.player.facingLeft&&isAirAttack())||(GameCanvas.player.facingLeft&&!isAirAttack()))i2=-i2;
			move(i2,i3);
		}
	}
	
	static Actor create(Animation spr,int seq,int x,int y,int depth)
	{
		return createFull(spr,seq,x,y,depth,0,0);
	}
	
	static Actor createWithId(Animation spr,int seq,int x,int y,int depth,int flags2)
	{
		return createFull(spr,seq,x,y,depth,flags2,0);
	}
	
	private static Actor createFull(Animation spr,int seq,int x,int y,int depth,int flags2,int extra)
	{
		// createFull starts with timer -1, meaning no timed expiry, and clears 0x800 so the actor
		// does not scroll with the view.
		Actor lb=acquire();
		lb.flags&=~0x800;
		lb.sprite=spr;
		lb.setSequence(seq);
		lb.posX=x;
		lb.posY=y;
		lb.layer=depth;
		lb.animIdx=flags2;
		lb.repeatCount=extra;
		lb.timer=-1;
		lb.index=0;
		lb.speed=100;
		lb.angle=0;
		return lb;
	}
	final void recycle()
	{
		if(repeatCount!=0)
		{
			releaseResource(repeatCount);
			repeatCount=0;
		}
		flags=0;
		animIdx=0;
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
	
	// Returns an empty pool slot or a freed actor that has already been swept once.
	private static Actor acquire()
	{
		int i;
		for(i=0;i<pool.length;++i)
		{
			if(pool[i]==null)
			{
				if(i==0)pool[i]=GameCanvas.mainActor;
				else pool[i]=new Actor();
				pool[i].animTick=nextId();
				poolSize++;
				break;
			} else if((pool[i].flags&0x40)!=0&&(pool[i].flags&0x1000)==0)
			{
				pool[i].flags&=~0x40;
				break;
			}
		}
		return pool[i];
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
			Actor lb;
			if((lb=pool[i])!=null)
			{
				lb.update();
				if((lb.flags&0x40)!=0&&(lb.flags&0x1000)==0)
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
	private void update()
	{
		if((flags&0x1000)!=0)flags&=~0x1000;
		// With animIdx 0x80000 the animation holds on its last frame instead of looping.
		if((animIdx&0x80000)==0||!isLastFrame())advanceFrame();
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
		// With animIdx 0x2000 the actor is recycled after one full loop. drawGroup skips it in
		// that state too.
		if((animIdx&0x2000)!=0&&isCycleDone())
		{
			recycle();
		}
	}
	
	static void updateGroup(int group)
	{
	    for(int i=0;i<poolSize;++i)
	    {
	    	Actor lb;
	    	if((lb=pool[i]).layer==group)lb.update();
	    }
	}
	static void drawGroup(int group)
	{
	    for(int i=0;i<poolSize;++i)
	    {
	    	Actor lb;
	    	if((lb=pool[i]).layer!=group||(lb.flags&0x40)!=0)continue;
			if(lb.facingLeft)lb.animIdx|=1;
			else lb.animIdx&=~1;
            if(lb.isCycleDone()&&(lb.animIdx&0x2000)!=0)continue;
            if((lb.animIdx&0x40000)!=0)
            {
            	// Clips drawing to the current frame's rectangle around the bottom-centre origin,
            	// then restores the saved clip after drawing.
            	GameCanvas.measureFrame(lb.sprite,lb.action,pool[i].frame);
            	GameCanvas.setClip(lb.posX-(GameCanvas.frameRect[2]>>1),lb.posY-GameCanvas.frameRect[3],GameCanvas.frameRect[2]+1,GameCanvas.frameRect[3]);
            }
            // Actors flagged with 0x20000 or 0x400 are drawn at raw coordinates instead of being
            // converted to view space.
            boolean z=(lb.animIdx&0x20000)==0&&(lb.flags&0x400)==0;
	        if((lb.flags&0x800)!=0)
	        {
	        	lb.move(GameCanvas.scrollDelta<<8,0);
	        }
			lb.sprite.setActivePalette(lb.index);
			lb.drawSelf(z);
            if((lb.animIdx&0x40000)!=0)GameCanvas.restoreClip(GameCanvas.savedClip);
	    }
	}
	
	final void drawIfVisible(boolean z)
	{
		if((flags&0x40)!=0)return;
		if(facingLeft)animIdx|=1;
		else animIdx&=~1;
		sprite.setActivePalette(index);
		drawSelf(z);
	}
	
	private static void setFlagA()
	{
		flagMask|=1;
	}
	
	private static void clearFlagA()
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

		// Keys in heldKeys are suppressed. State flag 1 or blocked input clears everything.
		inputBits&=~heldKeys;
		if((GameCanvas.stateFlags&1)!=0||GameCanvas.isInputBlocked())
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
	

	
		private void snapToCell()
		{
			if(kind!=83&& kind!=84)GameCanvas.measureFrame(sprite,action,0);
			else GameCanvas.measureFrame(sprite,-1,action);
			setSize(GameCanvas.frameRect[2],GameCanvas.frameRect[3]);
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
			animTick=data[offset+1];
			if(kind==86)dirty=true;
			flags=0;
			flags|=data[offset+6]&0xFFFF;
			flags|=readLookup(8);
			facingLeft=(flags&1)!=0;
			category=readLookup(5);
			// Motion must exist before moveTo so the fixed-point position starts from the record's
			// coordinates.
			if((flags&0x400000)!=0)ensureTransform();
			setSize(readLookup(6),readLookup(7));
			moveTo(data[offset+2]<<8,data[offset+3]<<8);
			setSequence(data[offset+5]);
			layer=readLookup(9);
			int extraLen;
			if((extraLen=length-7)>0)
			{
					extraData=new short[extraLen];
					// Extra data is created only when the record is longer than 7 entries.
					// Otherwise extraData keeps its previous value.
					for(int i3=0;i3<extraLen;i3++)
					{
							extraData[i3]=data[offset+7+i3];
					}
			}
			if(isAirAttack())setRect(readShort(3),readShort(4),readShort(1),readShort(2));
			else if(category==17)
			{
					homeX=posX;
					counter2=posY;
			}
			if((flags&0x1000000)!=0)drawFlags|=4;
			if((flags&0x800000)!=0)fillExtra(posX,posY,data[offset+5]);
			if(category==10)initBody();
			phase=0;
			switch(kind)
			{
			default: break;
			case 0:
				params=new int[9];
				setSubState(0);
				setState(0);
				break;
			case 20:
				children=new Actor[1];
				params=new int[28];
				params[2]=getPriority();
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
				setSubState(0);
				setState(0);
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
				params[2]=getPriority();
				children=new Actor[1];
				break;
			case 66:
				params=new int[34];
				params[2]=getPriority();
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
				params[2]=getPriority();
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
				setSubState(0);
				setState(0);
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
			if(category==4)resetBody();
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
		int i2;
		int dx=0;
			for(int i=0;i<2;i++)
			{
				if((i2=findSurfaceY(posX+dx,posY,8388616))-limit<0x8d)return false;
				dx+=(facingLeft?-16:16);
			}
			return true;
	}
	public Actor()
	{
		speed=100;
		angle=0;
	}
}
