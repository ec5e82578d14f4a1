import javax.microedition.lcdui.Graphics;

public final class Actor {

    static Actor current;
    static short [] boundsA = new short [4];
    static short [] boundsB = new short [4];
    public int x;
    public int y;
    public short[] bounds = new short [4];
    public short[] targetBounds;
	public int speed;
    public int angle;
    public int [] motion;
    public int flags;
    public boolean facingLeft;
    public static boolean paused;
    public static boolean busy;
    public static boolean debugMode;
    public static boolean attackRequested;
    public int kind;
    private short[] extraData;
    public int[] params = null;
    public int phase;
	private int cooldown2 = 0;
	private Actor owner;
    static int counter;
	public int delay;
	public int counter2;
	public int[] animFrames;
	static int [] slots = new int [7];
	static int lastMode = -1;
	static int actionTicks; // tick count for mode
    static int cachedMode = -1;
    static Actor focus;
	static int idleFrame = 7;
	static Actor player;
    static int bestDistance;
	static int countdown = -1;
	static int focusIndex2 = -1;
	static boolean airborne;
	private static int comboCount2;
    private static boolean clipping;
    public int drawFlags;
    private static int blockFlags;
	private static int inputBits;
	private static Actor attacker;
	boolean active;
	public static boolean active2;
	int action = -1;
	int aimX;
	int aimY;
	int delayC;
	int animIdx;
	int delayE;
	int stepY;
	SpriteFont sprite;
	private static Actor[] pool = new Actor[64];
	private static int poolSize = 0;
	static Graphics graphics;
	private static int frameSkip;
	private static final short[] allowedFlags = {1, 1, 0, 0};
	static int idleTimer = 0;
	static int maskA;
	static int hitStreak;
	static Actor lastHit = null;
	static SpriteFont sharedSprite = null;
	static int lastFrame = 0;
	static int dashCount = 0;
	static int jumpCount = 0;
	static int deathTimer = 0;
	static int[] counters = new int[5];
	byte[][]grid;
	public static int globalTick;
	static short []idList;
	static int []levelIndex2;
	private static int idCount = 0;
	private int attackIndex;
    static int focusIndex = -1;
	private static int [] eventQueue = new int [64];
	private static short[] frameData = new short[128];
	private static int frameCount;
    public static short [] cameraBox = new short[4];
	private static int cellCount = 0;
	private static short [] buffer = new short[576];
	private static int[]entryIds = new int[64];
	private static short[]itemTable = new short[40];
	private static short[]enemyTable = new short[200];
	private static int bossPhase;
	private static int[]bossTimers = new int[5];
	static int[] actionMap;
	static int [] soundIds = {25, 26, 27};
	static int [] animSteps = {2,2,1};
	static boolean debugDraw = false;
	private static boolean hidden = false;
	private boolean hidden2;
	static boolean enabled = true;
	static int comboCount3 = 0;
	static int invulnerable = 0;
	static boolean bossAlive;
	private static int defeatCount = 0;
	private static int lives = 3;
	private int animPhase;
	static Actor hitTarget = null;
	static int nextIndex = 0;
	static int damage = 0;
	static boolean alertOn = false;
	static int spawnCount = 0;
	static int endCount = 0;
	static Actor lastHitter = null;
	static int [] cornerBuf1 = new int[5];
	static int [] cornerBuf2 = new int[5];
	static int [] cornerBuf3 = new int[5];
    private boolean tryAttack()
    {
        if(kind == 51)
        {
            return false;
        }

        if(hasInput(128) && canInteract())
        {
            restoreTarget();
            setSequence(27);
            setAction(18);
            return true;
        }

        if(!GameCanvas.isLocked() && hasLeader() && (focus.kind == 33 || focus.kind == 32))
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
            if(hasLeader())
            {
                // While carrying, at idle frame 3 the carried object is thrown. Kind 112 uses
                // throw type 0 and animation 29; anything else uses throw type 1 and animation 30.
                if(idleFrame == 3)
                {
                    int animId = 29;
                    if(focus.kind == 112)
                    {
                        focus.throwObject(0, facingLeft ? -1 : 1, 0, 0);
                    }
                    else
                    {
                        focus.throwObject(1, facingLeft ? -1 : 1, 0, 0);
                        animId = 30;
                    }
                    switchAction(animId, 0);
                    owner = null;
                    clearLeader();
                    return true;
                }

                setAction(5);
                return true;
            }

            // bestDistance 3 means the focus is close enough to pick up directly.
            if(bestDistance == 3)
            {
                restoreTarget();
                focus.pickUp(this);
                owner = focus;
                clearSpeed();
                setBoundsX(0, 0);
                switchAction(28, 0);
                return true;
            }

            if(!hasGrabTarget())
            {
                setAction(5);
                return true;
            }

            restoreTarget();
            grabTarget();
            return true;
        }

        return false;
    }

    private static boolean isInAir()
    {
        return (blockFlags & 1048576) != 0;
    }

    private boolean tryBlock()
    {
        if(hasInput(32) && kind != 51)
        {
            setStatK(1);
            dropTow();
            switchAction(11, 4);
            return true;
        }
        return false;
    }

    private boolean startRoll()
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
        if(attacker != null)
        {
            // Standing is allowed on an attacker only when the attacker lacks flag 0x8000.
            if((attacker.flags & 0x8000) == 0)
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
        int probeY = edgeY(2);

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
        boolean silly = false;

        if(kind == 51)
        {
            return false;
        }
        if(hasInput(65536))
        {
            if(attacker != null)
            {
                // A carrier with flag 0x4000 allows rolling off it; if its category is 8, it must
                // also be idle and is released first.
                if(silly = (attacker.flags & 0x4000) != 0)
                {
                    if(attacker.category == 8)
                    {
                        silly = attacker.isIdleState();
                        attacker.releaseCarrier();
                    }
                }
            }
            if(silly || (attacker == null && isPathClear()))
            {
                return startRoll();
            }

            if(canStand() && !hasInput(32))
            {
                if(useFacing)
                {
                    facingLeft = directionLeft;
                }
                slots[0] = 2816;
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
                slots[0] = 2816;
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
        int result;
        // A tile blocks only if it has flag 8 without flag 1073741824.
        if(((result = tileFlags(x1, y)) & 8) != 0 && (result & 1073741824) == 0)
        {
            return false;
        }
        if(((result = tileFlags(x2, y)) & 8) != 0 && (result & 1073741824) == 0)
        {
            return false;
        }
        return true;
    }
    private static boolean isAiming()
    {
        if((blockFlags & 8) != 0 && (blockFlags & 1048576) == 0 && (blockFlags & 192) == 0)
        {
            return true;
        }
        return false;
    }

    private boolean tryCrouch()
    {
        if(isGroundFree() && hasInput(64))
        {
            setStatK(0);
            switchAction(14, 0);
            return true;
        }
        return false;
    }

    private boolean tryJab()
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
                int probeX = edgeX(1);
                int probeY = edgeY(0) + 1;
                onEdge = true;
                // A ledge is taken only if none of the 4 tiles going up from just below the edge
                // has flag bits 4194312, and the space one body height above is not blocked.
                for(int i = 0; i < 4; i++)
                {
                    int flags;
                    if(((flags = tileFlags(probeX, probeY - i)) & 4194312) != 0)
                    {
                        onEdge = false;
                        break;
                    }
                }

                if(onEdge)
                {
                    setBounds(boundsB, bounds[0], bounds[1] - getHeight(), bounds[2], bounds[1]);
                    onEdge = !GameCanvas.isBlocked(boundsB);
                }

                if(attacker != null && (attacker.flags & 134217728) != 0)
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
        slots[0] = directionOverride != 99 ? directionOverride : computeDirection(true);
        slots[1] = 2201;
        slots[2] = 2201;
        slots[3] = 153;
        slots[4] = kind == 0 ? 256 : 204;
        slots[5] = -1;
        slots[6] = 0;
        switchAction(3, 3);
    }

    private void startCharge(int directionOverride)
    {
        slots[0] = directionOverride != 99 ? directionOverride : computeDirection(true);
        slots[1] = 2201;
        slots[2] = 2201;
        slots[3] = 153;
        slots[4] = kind == 0 ? 256 : 204;
        slots[5] = 6;
        slots[6] = 1;
        setAction(3);
        hidden = true;
    }

    private void startHop(int spriteIdOverride, int directionOverride)
    {
        int defaultDir = facingLeft ? -1 : 1;
        slots[0] = directionOverride != 99 ? directionOverride : defaultDir;
        slots[1] = 3072;
        slots[2] = 3072;
        slots[3] = 192;
        slots[4] = 192;
        slots[5] = spriteIdOverride;
        slots[6] = 0;
        setAction(3);
    }

    private void startTurn()
    {
        slots[0] = computeDirection(false);
        slots[1] = 2201;
        slots[2] = 2201;
        slots[3] = 153;
        slots[4] = 256;
        slots[5] = -1;
        slots[6] = 0;
        setAction(3);
    }

    private void startStagger(int staggerType)
    {
        // staggerType is in milliseconds and converted to ticks at 12 per 1000, rounded to the
        // nearest tick. For example, 1000 gives 12 and 40 gives 0.
        int stunFrames = (staggerType * 12 + 500) / 1000;
        GameCanvas.startTimer(2, stunFrames, false);
        countdown = GameCanvas.timerValue(2);
        setAction(12);
    }

    private void startSlide(int direction, int speed)
    {
        enabled = false;
        switch(direction)
        {
            case 0:
            {
                slots[0] = 0;
                break;
            }
            case 1:
            {
                if(hasInput(27))
                {
                    slots[0] = facingLeft ? -1 : 1;
                }
                else
                {
                    slots[0] = 0;
                }
                break;
            }
            case 2:
            {
                facingLeft = true;
                slots[0] = -1;
                break;
            }
            case 3:
            {
                facingLeft = false;
                slots[0] = 1;
                break;
            }
        }
        slots[1] = 1536;
        slots[2] = 1536;
        slots[3] = 307;
        slots[4] = 307;
        if(kind == 0)
        {
            slots[5] = 36;
        }
        else
        {
            slots[5] = -1;
        }
        slots[6] = speed;
        if(kind == 51)
        {
            setAction(32);
        }
        else
        {
            setAction(3);
        }
        hidden = true;
    }

    private void startFall(int directionOverride)
    {
        // A value of 99 means no override, and the fall then follows the hero's facing direction.
        int fallDirection = directionOverride != 99 ? directionOverride : (GameCanvas.hero.facingLeft ? -1 : 1);
        launch(fallDirection, 19, 2048, 3072, 0, 512);
    }

    private void startSpecialA()
    {
        GameCanvas.playSound(12);
        setAction(13);
        paused = true;
        findSurfaceY(x, bounds[1], 8388608);
        motion[3] = 1024;
    }

    private void startSpecialB()
    {
        setAction(22);
        busy = true;
        motion[3] = 1280;
    }

    private void startSpecialC()
    {
        setAction(23);
        debugMode = true;
    }

    private void startSpecialD()
    {
        setAction(24);
        attackRequested = true;
    }

    private int classifyStance()
    {
        int stance;
        // Returns the stance category in the upper 16 bits and the tile group in the lower ones,
        // for example 196610 = 3 << 16 | 2. The result is 0 when flags 64 and 128 are both clear
        // or the tile matches no group.
        if((stance = (blockFlags & 64) == 0 && (blockFlags & 128) == 0 ? 0 : 1) != 0)
        {
            int tileId;
            if((tileId = bottomTileIndex(0)) >= 0 && tileId <= 3)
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

    private boolean canAct()
    {
        if(comboCount2 == 0 && hasInput(524316) && kind != 51)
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
        if(lastMode != 5 && lastMode != 15 && lastMode != 14 && lastMode != 11 && (lastMode != 34 || GameCanvas.hero.action != 25))
        {
            return false;
        }
        return true;
    }

    static boolean isPaused()
    {
        return paused;
    }

    private static boolean isDashing()
    {
        return busy;
    }

    private static boolean isJumping()
    {
        return debugMode;
    }

    private static boolean isFiring()
    {
        return attackRequested;
    }
    
    // callType: 0 on entering a mode, 1 on each tick, 2 on leaving it
    private void dispatchAction(int actionIndex, int callType)
    {

        // Each press of key 2048 flips the free-move toggle, but only while active2 is set.
        if (active2) {
            if (GameCanvas.keyPressed(2048) && !active) {
                 active = true;
             } else if(GameCanvas.keyPressed(2048) && active) {
                 active = false;
            }
        }
    
        // Free movement by direction keys while the toggle is on
        if (active) {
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
                handleStand(callType);
                break;
            }
            case 1:
            {
                handleWalk(callType);
                break;
            }
            case 2:
            {
                handleReverse(callType);
                break;
            }
            case 3:
            {
                handleLeap(callType);
                break;
            }
            case 4:
            {
                handleBrake(callType);
                break;
            }
            case 5:
            {
                handleDrive(callType);
                break;
            }
            case 6:
            {
                handleHang(callType);
                break;

            }
            case 7:
            {
                handleJab(callType);
                break;

            }
            case 8:
            {
                handleClimb(callType);
                break;
            }
            case 9:
            {
                handleCarry(callType);
                break;
            }
            case 10:
            {
                handleIdle(callType);
                break;
            }
            case 11:
            {
                handleBlock(callType);
                break;
            }
            case 12:
            {
                handleDrift(callType);
                break;
            }
            case 13:
            {
                handleSpecialA(callType);
                break;
            }
            case 14:
            {
                handleCrouch(callType);
                break;
            }
            case 15:
            {
                handleDash(callType);
                break;

            }
            case 16:
            {
                steerInput(callType);
                break;
            }
            case 17:
            {
                handleSmash(callType);
                break;
            }
            case 18:
            {
                handleInteract(callType);
                break;
            }
            case 19:
            {
                handleTumble(callType);
                break;
            }
            case 21:
            {
                handlePush(callType);
                break;
            }
            case 22:
            {
                handleSpecialB(callType);
                break;
            }
            case 23:
            {
                handleSpecialC(callType);
                break;
            }
            case 24:
            {
                handleSpecialD(callType);
                break;
            }
            case 25:
            {
                handleHurt(callType);
                break;
            }
            case 26:
            {
                handleStun(callType);
                break;
            }
            case 27:
            {
                handleSwing(callType);
                break;
            }
            case 28:
            {
                handleGrab(callType);
                break;
            }
            case 29:
            {
                handleToss(callType);
                break;
            }
            case 30:
            {
                handleHeave(callType);
                break;
            }
            case 31:
            {
                handleRide(callType);
                break;
            }
            case 32:
            {
                handleCrawl(callType);
                break;
            }
            case 33:
            {
                handleClimbUp(callType);
                break;
            }
        }

    }
    
    private void applyAction(int actionIndex)
    {
        // Modes without an entry in the map, or with a negative entry, keep the current animation
        // sequence.
        if(actionIndex < actionMap.length)
        {
            if(actionFor(actionIndex) >= 0)
            {
                setSequence(actionFor(actionIndex));
            }
        }
    }

    private static int actionFor(int index)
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
            drawFlags = 16777731;
            applyAction(typeIndex);
        }
        lastMode = typeIndex;
        actionTicks = 0;
        // Mode 3 keeps effect 9 running across the switch; every other mode resets it, except in
        // game state 74.
        if(GameCanvas.gameState != 74 && typeIndex != 3)
        {
            GameCanvas.resetEffect(9);
        }
        dispatchAction(lastMode, 0);
    }

    private void tickAction()
    {
        dispatchAction(lastMode, 1);
        actionTicks++;
    }

    private void updateChase()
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
                    // paramAt(1) converted to ticks, or removes itself if that rounds to 0.
                    if(action != paramAt(0))
                    {
                        int duration;
                        if((duration = (paramAt(1) * 12 + 500) / 1000) <= 0)
                        {
                            GameCanvas.removeActor(this);
                            return;
                        }
                        flags &= ~131072;
                        flags &= ~524288;
                        phase = 2;
                        waitFrames(duration);
                    }
                }
                return;
            }
            // Triggers only when the hero's top edge is above this actor's y, horizontally within
            // 40 and vertically within 91, and the game is not locked.
            if(GameCanvas.hero.bounds[1] < y && Math.abs(GameCanvas.hero.x - x) < 40 && Math.abs(GameCanvas.hero.y - y) < 91 && !GameCanvas.isLocked())
            {
                setSequenceFlipped(paramAt(0), action, false);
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
            if(--cornerBuf1[i] <= 0)
            {
                cornerBuf1[i] = 15 + GameCanvas.random(20);
                cornerBuf2[i] = GameCanvas.random(12);
                cornerBuf3[i] = GameCanvas.random(360);
            }
        }

        // Adds 2.5 pixels of downward scroll each tick in 8-bit fixed point; drawing wraps the
        // offset modulo 182.
        params[0] = params[0] + 640;
        for(int i = 0; i < 12; i++)
        {
            int frame = params[1 + i];
            int maxFrames = sprite.getFrameCount(frame);
            int loopLen = 1 * sprite.getAdvance(frame, params[37 + i]);
            if(++params[49 + i] >= loopLen)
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

        int offsetX = GameCanvas.scrollX - 88 - GameCanvas.shakeX();
        int offsetY = GameCanvas.scrollY - 91 - GameCanvas.shakeY();
        int[] dxTable = new int[5];
        int[] dyTable = new int[5];

        if(kind == 106)
        {
            for(int i = 0; i < 5; i++)
            {
                if(cornerBuf1[i] <= 15)
                {
                    // During its last 15 ticks, each of the 5 gusts pushes one particle along a
                    // sine-shaped arc. The pushes are undone after drawing, so particle positions
                    // stay unchanged.
                    int angle = GameCanvas.lerp(0, 360, cornerBuf1[i], 0, 15);
                    long centerX = 35 * GameCanvas.sin(angle / 2);
                    long term1 = centerX * GameCanvas.sin(angle + cornerBuf3[i]);
                    long term2 = (long)GameCanvas.cos(angle + cornerBuf3[i]);
                    // sin and cos are fixed point, so the product of two of them is shifted down
                    // by 28 bits to get pixels.
                    dxTable[i] = (int)(term2 * centerX >> 28);
                    dyTable[i] = (int)(term1 >> 28);
                    int idx = cornerBuf2[i];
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
            int frame = params[1 + i];
            int seq = params[37 + i];
            // Each particle is drawn four times, offset by half the field in each direction, so it
            // wraps seamlessly across the field's edges.
            int posX = (params[13 + i] + offsetX) % 176;
            int posY = (params[25 + i] + offsetY + (params[0] >> 8)) % 182 + 26;
            sprite.paintFrame(graphics, frame, seq, posX + 88, posY + 91, 0, 0, 0);
            sprite.paintFrame(graphics, frame, seq, posX - 88, posY + 91, 0, 0, 0);
            sprite.paintFrame(graphics, frame, seq, posX + 88, posY - 91, 0, 0, 0);
            sprite.paintFrame(graphics, frame, seq, posX - 88, posY - 91, 0, 0, 0);
        }

        // Restores the positions that the gust offsets changed before drawing.
        for(int i = 0; i < 5; i++)
        {
            if(cornerBuf1[i] <= 15)
            {
                params[13 + cornerBuf2[i]] = params[13 + cornerBuf2[i]] - dxTable[i];
                params[25 + cornerBuf2[i]] = params[25 + cornerBuf2[i]] - dyTable[i];
            }
        }
    }

    private void drawSegments()
    {
        short segmentCount = extraData[0];
        int renderX = 0 + (x - (GameCanvas.viewX - 88));
        int renderY = 26 + (y - (GameCanvas.viewY - 91));
        int seqId;
        int angle;
        int offsetX;
        int offsetY;
        int frame;
        if(kind == 161)
        {
            // Kind 161 draws a backing sprite under every segment first, so the links are painted
            // over it.
            for(int i = 0; i < segmentCount; i++)
            {
                offsetX = renderX + (params[2 + 3 * i] >> 8);
                offsetY = renderY + (params[2 + 3 * i + 1] >> 8);
                GameCanvas.drawSprite(sprite, 2, 0, offsetX, offsetY, 0, 100, 0);
            }
        }

        for(int i = 0; i < segmentCount; i++)
        {
            offsetX = renderX + (params[2 + 3 * i] >> 8);
            offsetY = renderY + (params[2 + 3 * i + 1] >> 8);
            // The angle is converted to degrees and offset so that straight down is 0. Values
            // within ±2 degrees snap to 0 so that a hanging chain shows its centred frame.
            seqId = (params[2 + 3 * i + 2] >> 8) - 90;
            if(seqId >= -2 && seqId <= 2)
            {
                seqId = 0;
            }

            if(kind == 158)
            {
                angle = 0 + i % 2;
                // Maps -90..90 degrees onto frames 19..0. For example, 0 degrees gives frame 9 and
                // -90 gives frame 19.
                frame = 19 * (90 - seqId) / 180;
                GameCanvas.drawSprite(sprite, angle, frame, offsetX, offsetY, 0, 100, 0);
            }
            else if(kind == 161)
            {
                frame = 19 * (90 - seqId) / 180;
                GameCanvas.drawSprite(sprite, 4, frame, offsetX, offsetY, 0, 100, 0);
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
            cooldown2 = 0;
        }

        --cooldown2;

        if(lastHitter == this || params[1] > 3072)
        {
            // The wrap keeps the phase in 0..92159; without the modulo the value would grow
            // without bound and eventually overflow.
            params[1] = (params[1] + 3072) % 92160;
        }
        // The swing phase advances by 3072 per tick and wraps at 92160, so one full swing takes 30
        // ticks; it only keeps advancing once this chain has grabbed the hero or the phase is
        // already past its first step.
        int sinValue = reversed != 0 ? GameCanvas.fixedCos(params[1]) : -GameCanvas.fixedCos(params[1]);
        // Each link's angle grows by the same bend, so the chain curls evenly. For example, 4
        // segments give 4 * 153 = 612 in the same 8-bit fixed point as the angles.
        int bend = straight != 0 ? 0 :
                (int)((long)(segmentCount * 153) * sinValue >> 8);
        int baseBend = straight != 0 ? 0 :
                (int)((long)(segmentCount * 153) * sinValue >> 8);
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
                    GameCanvas.fixedCos(params[2 + 3 * (i - 1) + 2]);
            params[2 + 3 * i + 1] = params[2 + 3 * (i - 1) + 1] + 14 *
                    GameCanvas.fixedSin(params[2 + 3 * (i - 1) + 2]);
            params[2 + 3 * i + 2] = params[2 + 3 * (i - 1) + 2] + bend;
        }

        // The grab is not retested while the hero is already in mode 29 or while the cooldown is
        // still running. This keeps one chain from re-grabbing every tick.
        if(lastMode != 29 && GameCanvas.hero.kind == 0 && cooldown2 <= 0)
        {
            params[0] = -1;
            int bestDist = -1;

            for(int i = 0; i < segmentCount; i++)
            {
                int segmentX = this.x + (params[2 + 3 * i] >> 8);
                int segmentY = this.y + (params[2 + 3 * i + 1] >> 8);
                int halfSize = 7;

                short[] segmentBox = new short[]
                        {
                                (short) (segmentX - halfSize), (short) (segmentY - halfSize), (short) (segmentX + halfSize), (short) (segmentY + halfSize)
                        };

                if(intersects(segmentBox, GameCanvas.hero.bounds))
                {
                    int heroCenterX = GameCanvas.hero.x;
                    int heroCenterY = GameCanvas.hero.y - GameCanvas.hero.getHeight();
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
                // lastHitter must be set before setAction, because entering mode 29 runs that
                // mode's enter handler immediately and may read which chain grabbed the hero.
                lastHitter = this;
                GameCanvas.hero.setAction(29);
                lastHitter = this;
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
        outBounds[0] = (short)(x - 7);
        outBounds[1] = (short)(y - 7);
        outBounds[2] = (short)(x + 7);
        outBounds[3] = (short)(y + 7);

        if(params == null)
        {
            return;
        }

        for(int i = 0; i < segmentCount; i++)
        {
            // Segment offsets are scaled by 256, hence >> 8. The results are cast to short, so
            // coordinates beyond the short range wrap around.
            outBounds[0] = (short)Math.min(outBounds[0], x + (params[2 + 3 * i] >> 8) - 7);
            outBounds[1] = (short)Math.min(outBounds[1], y + (params[2 + 3 * i + 1] >> 8) - 7);
            outBounds[2] = (short)Math.max(outBounds[2], x + (params[2 + 3 * i] >> 8) + 7);
            outBounds[3] = (short)Math.max(outBounds[3], y + (params[2 + 3 * i + 1] >> 8) + 7);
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

}
