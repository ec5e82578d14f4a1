public final class Actor
{
	static Actor current;
	static short[] tmpBoundsA = new short[4];
	static short[] tmpBoundsB = new short[4];
	static short[] tmpBoundsC = new short[4];
	public int posX;
	public int posY;
	public short[] bounds = new short[4];
	public short[] targetBounds;
	public int speed;
	public int angle;
	public int[] motion;
	public boolean facingLeft;
	public static boolean paused;
	public static boolean busy;
	public static boolean attackRequested;
	public static boolean brakeRequested;
	public int animTick;
	public int animFrame;
	public int kind;
	public int category;
	private short[] extraData;
	public int[] params = null;
	private int cooldown2 = 0;
	static int tickCount;
	public int homeX;
	public int delay;
	public int counter2;
	public int[] animFrames;
	static int[] slots = new int[7];
	static int lastMode = -1;
	static int stateFrames;
	static int actionParam;
	static int inputBits;
	static int idleFrame = 7;
	static Actor player;
	static int bestDistance;
	static int landingSpeed;
	static int stateValue;
	static int[] sharedBuffer;
	static boolean holdFlag;
	static boolean enabledC;
	static int pendingSequence;
	static int pendingAction;
	static boolean lockedOn;
	private static boolean dragging;
	public int drawFlags;
	private static int blockFlags;
	private static int selectedIndex;
	private static Actor attacker;
	private static Actor hitSprite;
	private static int[] scratchA = new int[4];
	private static int[] scratchB = new int[4];
	private static short[] cameraBox = new short[4];
	int index = -1;
	int animIdx;
	private static Actor[] pool = new Actor[64];
	private static int poolSize = 0;
	private static int[] scratchC = new int[4];
	private static int frameSkip;
	private static final short[] unitBox = {1, 1, 0, 0};
	static int lastX = 0;
	static int lastY = 0;
	public static int globalTimer;
	static short[] shapeData;
	static int[] stateTable;
	private static int score = 0;
	static int lastBlocker = -1;
	private static int comboCount;
	public static short[] viewBox = new short[4];
	private static short[] buffer = new short[576];
	private static short[] enemyTable = new short[200];
	static int[] hitTable;
	static int[] attackSequences = {25, 26, 27};
	static final int[] attackExtras = {-1, -1, 29};
	static int[] attackWeights = {2, 2, 1};
	static boolean locked = false;
	static boolean enabled = true;
	static int shiftX = 0;
	static int shiftY = 0;
	static boolean dirty;
	static int pendingTimer = 0;
	private static int lives = 3;
	private int animPhase;
	static Actor hitTarget = null;
	static int nextIndex = 0;
	static int damage = 0;
	static boolean hitFlag = false;
	static int spawnCount = 0;
	static int endCount = 0;
	static int lifeCount = 0;
	static Actor clearTarget = null;
	static Actor queuedTarget = null;
	static int currentLevel = -1;
	static Actor lastHitter = null;
	static int hitCount = 0;
	static int colCount = 0;
	static int pointCount = 0;

	private void queueAction(int sequence, int action)
	{
		Actor.pendingSequence = sequence;
		Actor.pendingAction = action;
		// The sequence and action are stored in statics because action 19 reads them later in
		// handleFire, after its sequence finishes.
		this.setMainAction(19);
	}

	private void handleFire(int n)
	{
		if (n == 0)
		{
			this.setSequence(Actor.pendingSequence);
		}
		else if (n == 1)
		{

			if (this.isCycleDone())
			{
				// The low 16 bits are the action id. Bit 24 is a flag and is never part of the id.
				int action = Actor.pendingAction & 0xffff;
				// the high flag hands the action over to the game instead of this actor
				if ((Actor.pendingAction & 0x1000000) != 0)
				{
					Game.runAction(action);
					this.setMainAction(0);
				}
				else
				{
					this.setMainAction(action);
				}
			}
		}
	}

	private void applyHitStreak()
	{
		if (!Game.isStreakActive())
		{
			return;
		}
		int n = Game.streakLevel;
		if (n <= 0)
		{
			return;
		}
		// Each streak level widens the right bound by 256, which is one pixel in 8-bit fixed
		// point.
		this.setBoundsX(this.motion[6] + (n << 8), this.motion[7]);
	}

	private void handleWalk(int n)
	{
		int n2;
		int n3;
		if (n == 0)
		{
			this.motion[0] = 0;
			this.motion[2] = 0;
			n2 = 0;
			n3 = 0;
			this.motion[0] = (this.facingLeft ? -256 : 256);
			if (this.kind == 51)
			{

			}
			this.setBoundsX(-1536, 1536);
			this.setSequence(moveAction(0));
		}
		else if (n == 1)
		{

			if (this.kind == 51)
			{

				n2 = 512;
				n3 = 1536;
			}
			else
			{

				n2 = 938;
				n3 = 2112;
			}
			if (this.tryEdgeStop())
			{
				return;
			}
			if ((Actor.inputBits & 0x2) != 0 && this.canAct())
			{
				this.lunge(99);
				return;
			}
			if (!this.tryStep(n2, n3, true, false))
			{
				// During the first 3 state frames, releasing the keys does not end the walk, so
				// brief taps still register.
				if (Actor.stateFrames < 3)
				{


				}
				else
				{

					// Above 1172 the actor keeps sliding (action 6); otherwise it returns to idle.
					// Idle frame 3 always returns to idle.
					int setMainAction = (Math.abs(this.motion[2]) <= 1172) ? 0 : 6;


					if (Actor.idleFrame == 3)
					{
						setMainAction = 0;
					}
					this.setMainAction(setMainAction);
					return;
				}
			}
			// Input against the current velocity stops the actor dead instead of decelerating.
			if ((this.motion[2] > 0 && this.facingLeft) || (this.motion[2] < 0 && !this.facingLeft))
			{
				final int abs = Math.abs(this.motion[0]);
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

	private void handleSwim(int n)
	{
		if (n == 0)
		{
			this.motion[0] = 0;
			this.motion[2] = 0;
			this.drawFlags &= 0xFFFFFFFE;
			this.setBoundsX(-469, 469);
			this.setBoundsY(-704, 704);
			this.setStatK(2);
			Game.stopEffect(9);
			this.dropTow();
			this.setSequence(moveAction(0));
			this.animPhase = 0;
			this.motion[5] += 7680;
		}
		else if (n == 1)
		{
			this.setBoundsY(-704, 704);
			this.setBoundsX(-469, 469);
			if (isKeyDown(1))
			{

				this.facingLeft = true;
				this.motion[0] = -234;

			}
			else if (isKeyDown(2))
			{

				this.facingLeft = false;
				this.motion[0] = 234;

			}
			else
			{

				final int n2 = (this.motion[2] > 0) ? 1 : 0;
				final int abs = Math.abs(this.motion[2]);
				if (abs > 128)
				{

					// With no input, 10% of the velocity is pushed back against the motion. Below
					// 128 the actor stops outright.
					this.motion[0] = abs / 10;


					this.motion[0] = ((n2 != 0) ? (-this.motion[0]) : this.motion[0]);

				}
				else
				{
					final int n3 = 0;
					final int[] motion = this.motion;
					final int n4 = n3;
					this.motion[2] = n3;
					motion[0] = n4;

				}
			}
			if (isKeyDown(524316))
			{

				this.motion[3] = -234;
				this.motion[1] = -117;

			}
			else
			{

				this.motion[1] = 117;

			}
			++this.animPhase;
			if ((this.tileIndexAt(0, 0) == 31) && this.motion[3] < 0 && isKeyDown(524316) && this.animPhase > 10)
			{
				Actor.busy = false;
				this.startTurn();
				return;
			}
			this.setSequence(moveAction(this.motion[2]));
		}
	}

	private void handleJump(int n)
	{
		if (n == 0)
		{
			this.motion[0] = 0;
			this.motion[2] = 0;
			this.drawFlags &= 0xFFFFFFFE;

			this.clearSpeed();
			this.setBoundsX(0, 0);
			this.setBoundsY(-1173, 1173);
			this.setStatK(0);
			// Operator precedence makes this ((edgeX * 16) + 8) << 8, which snaps x to the centre
			// of a 16-pixel tile in fixed point. Tile 3 gives 56 << 8.
			this.moveTo(this.edgeX(0) * 16 + 8 << 8, this.motion[5]);
			Game.stopEffect(9);
			this.dropTow();
			this.setSequence(57);

			if (this.kind == 51)
			{

				this.setSequence(54);
			}
		}
		else if (n == 1)
		{

			if (this.kind == 0)
			{
				if (isKeyDown(8))
				{

					Actor.attackRequested = false;
					this.facingLeft = true;
					this.move(-4096, 0);
					this.lunge(-1);
					return;
				}
				else if (isKeyDown(16))
				{

					Actor.attackRequested = false;
					this.facingLeft = false;
					this.move(4096, 0);
					this.lunge(1);
					return;
				}
				else if (isKeyDown(524316) && this.tileIndexAt(0, 0) == 21)
				{

					this.motion[3] = -1173;
					this.motion[1] = -1173;

				}
				else if (isKeyDown(32))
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
				if (this.tileIndexAt(0, 2) == 21 && this.tileIndexAt(0, 0) != 21)
				{

					System.out.println("Jump Up");
					this.move(0, -4096);
					this.startSlide(0, 0);
					Actor.attackRequested = false;
					return;
				}
				else if (isKeyDown(1))
				{

					Actor.attackRequested = false;
					this.facingLeft = true;
					this.move(-4096, 0);
					this.startSlide(2, 0);
					return;
				}
				else if (isKeyDown(2))
				{

					Actor.attackRequested = false;
					this.facingLeft = false;
					this.move(4096, 0);
					this.startSlide(3, 0);
					return;
				}
				else
				{
					final int[] motion4 = this.motion;
					final int n4 = 3;
					// For kind 51 this runs every tick with no key, so the upward speed builds by
					// 768 per tick.
					motion4[n4] -= 768;
					final int[] motion5 = this.motion;
					final int n5 = 1;
					motion5[n5] -= 768;

				}
			}
		}
	}

	private void handleBrake(int n)
	{
		if (n == 0)
		{
			this.setBoundsY(0, 0);
			this.setBoundsX(-2112, 2112);
			this.setStatK(0);
			Game.stopEffect(9);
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
		else if (n == 1)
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
			if (this.tryBlock())
			{
				return;
			}
			if (isKeyDown(8))
			{
				Actor.brakeRequested = false;
				this.facingLeft = true;
				this.lunge(-1);
				return;
			}
			else if (isKeyDown(16))
			{
				Actor.brakeRequested = false;
				this.facingLeft = false;
				this.lunge(1);
				return;
			}
			else if (isKeyDown(524316))
			{
				Actor.brakeRequested = false;
				this.lunge(99);
				return;
			}
			else if (isKeyDown(1))
			{
				this.motion[0] = -179;
				this.facingLeft = true;
				this.setSequence(moveAction(this.motion[2]));
			}
			else if (isKeyDown(2))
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
		else if (n == 2)
		{

			Actor.brakeRequested = false;
		}
	}

	private void handleVertical(int n)
	{
		if (n == 0)
		{
			final int n2 = 0;
			final int[] motion = this.motion;
			final int n3 = 1;
			final int n4 = n2;
			this.motion[n3] = n2;
			motion[0] = n4;
			final int n5 = 0;
			final int[] motion2 = this.motion;
			final int n6 = 3;
			final int n7 = n5;
			this.motion[n6] = n5;
			motion2[2] = n7;
			this.setBoundsX(0, 0);
			this.setBoundsY(-512, 512);
			this.drawFlags &= 0xFFFFFFFE;
			Game.viewShift = -31;
		}
		else if (n == 1)
		{

			if (isKeyDown(1))
			{
				this.motion[3] = 512;
				this.facingLeft = true;
			}
			else if (isKeyDown(2))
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

	private void handleSwing(int n)
	{
		final long cos = Game.cosOf(Actor.hitTarget.angle);
		final long sin = Game.sinOf(Actor.hitTarget.angle);
		final int posX = Actor.hitTarget.posX;
		final int posY = Actor.hitTarget.posY;
		final int width = Actor.hitTarget.readLookup(6);
		final int height = Actor.hitTarget.readLookup(7);
		final int halfWidth = width / 2;
		final int halfHeight = height / 2;
		if (n == 0)
		{
			Actor.paused = false;
			Actor.busy = false;
			Actor.attackRequested = false;
			Actor.brakeRequested = false;
			this.setSequence(getIdleAction());
			this.clearSpeed();
			this.drawFlags &= 0xFFFFFFFE;

			// nextIndex is the actor's position along the target's width, projected onto the
			// target's rotated axis and rescaled to -25600..25600. That range is the window
			// checked below; leaving it ends the swing.
			Actor.nextIndex = Game.remap(-25600, 25600, (int) ((this.posX - posX) * cos + (this.posY - posY) * sin >> 14), -halfWidth, halfWidth);
			// spawnCount holds the target's angle with 8 fractional bits, so small per-frame
			// changes can build up before they show in angle.
			Actor.spawnCount = Actor.hitTarget.angle << 8;
			Actor.lifeCount = 4;
		}
		else if (n == 1)
		{

			// This places the actor on the target's rotated top edge. The offset along the width
			// comes from nextIndex, and halfHeight is projected along the perpendicular, so the
			// actor follows the target as it tilts.
			this.moveTo((posX << 8) + (Game.remap((int) (-cos * halfWidth), (int) (cos * halfWidth), Actor.nextIndex, -25600, 25600) >> 6) - (int) ((halfHeight << 8) * -sin >> 14),
					(posY << 8) + (Game.remap((int) (-sin * halfWidth), (int) (sin * halfWidth), Actor.nextIndex, -25600, 25600) >> 6) - (int) ((halfHeight << 8) * cos >> 14));
			// The drift is proportional to tilt, with 51 per angle unit. Holding a direction adds
			// or subtracts 1792, and key 128 adds 2688 in the facing direction.
			Actor.damage = Actor.hitTarget.angle * 51;
			if (isKeyDown(1))
			{
				this.facingLeft = true;
				Actor.damage -= 1792;
				this.setSequence(2);

			}
			else
			{
				if (isKeyDown(2))
				{
					this.facingLeft = false;
					Actor.damage += 1792;
					this.setSequence(2);

				}
				else
				{
					if (isKeyDown(128))
					{
						if (this.facingLeft)
						{
							Actor.damage -= 2688;
						}
						else
						{
							Actor.damage += 2688;
						}
						this.setSequence(5);
						// endCount records the frame of the last 128 press. A jump key pressed
						// within 2 frames of it becomes a hop instead of a lunge.
						Actor.endCount = Game.frameCount;

					}
					else
					{
						this.setSequence(0);
					}
				}
			}
			Actor.nextIndex += Actor.damage;
			// Inside the window the actor may jump off. Outside it, the actor falls with motion[3]
			// = 3520 and main action 2.
			if (Actor.nextIndex >= -25600 && Actor.nextIndex <= 25600)
			{

				if (isKeyDown(8))
				{
					this.facingLeft = true;
					if (Game.frameCount - Actor.endCount > 2)
					{
						this.lunge(-1);
						this.setMainAction(3);
					}
					else
					{
						this.startHop(41, -1);
					}
					// cooldown2 = 2 keeps the target from taking the actor back at once after the
					// jump.
					Actor.hitTarget.cooldown2 = 2;
				}
				else
				{
					if (isKeyDown(16))
					{
						this.facingLeft = false;
						if (Game.frameCount - Actor.endCount > 2)
						{
							this.lunge(1);
							this.setMainAction(3);
						}
						else
						{
							this.startHop(41, 1);
						}
						Actor.hitTarget.cooldown2 = 2;
					}
					else
					{
						if (isKeyDown(524292))
						{
							if (Game.frameCount - Actor.endCount > 2)
							{
								this.lunge(0);
								this.setMainAction(3);
							}
							else
							{
								this.startHop(41, this.facingLeft ? -1 : 1);
							}
							Actor.hitTarget.cooldown2 = 2;

						}
					}
				}
			}
			else
			{
				this.motion[3] = 3520;
				this.setMainAction(2);
				Actor.hitTarget.cooldown2 = 2;
			}
			// lifeCount is 4 on entry, so tilting starts only on the fifth tick. After that, each
			// tick adds nextIndex * 947 / 25600, which is up to 947 (about 3.7 angle units) at the
			// edge.
			if (Actor.lifeCount-- <= 0)
			{
				Actor.spawnCount = (int) (Actor.spawnCount + Actor.nextIndex * 947L / 25600L);
				// The tilt is clamped to ±7680, which is ±30 once shifted down by 8.
				if (Actor.spawnCount < -7680)
				{
					Actor.spawnCount = -7680;
				}
				else if (Actor.spawnCount > 7680)
				{
					Actor.spawnCount = 7680;
				}
			}
			Actor.hitTarget.angle = Actor.spawnCount >> 8;
		}
	}

	// modulo that stays non-negative for negative dividends
	private static int floorMod(final int n, final int n2)
	{
		if (n >= 0)
		{
			return n % n2;
		}
		return n + n2 * (1 - (n + 1) / n2);
	}

	// picks one of eight 45-degree direction frames for the current heading
	private int directionIndex(final int n)
	{
		return n + 4 * (floorMod(-this.params[1] + 22, 360) / 45);
	}

	private void setDirectionFrames(final int n, final int n2, final boolean b)
	{
		this.setSequenceFlipped(this.directionIndex(n), this.directionIndex(n2), b);
	}

	private void handleGrab(int n)
	{
		if (n == 0)
		{
			Actor.paused = false;
			Actor.busy = false;
			Actor.attackRequested = false;
			Actor.brakeRequested = false;
			this.setSequence(getIdleAction());
			this.clearSpeed();
			this.setBoundsX(-25600, 25600);
			this.setBoundsY(-25600, 25600);

			Actor.currentLevel = -1;
			this.setSequence(56);
			this.drawFlags &= 0xFFFFFFFE;
			Actor.clearTarget = Actor.queuedTarget;
			Actor.queuedTarget = null;
			// The target's position is scaled by 256 into the fixed-point coordinates used by
			// moveTo, with a 20-pixel downward offset.
			this.moveTo(Actor.clearTarget.posX << 8, Actor.clearTarget.posY + 20 << 8);
			final short n2 = Actor.clearTarget.extraData[8];
			// params[0] indexes the heading list in extraData. params[1] is the current heading in
			// degrees, which directionIndex uses.
			Actor.clearTarget.params[1] = Actor.clearTarget.extraData[Actor.clearTarget.params[0]];
			Actor.clearTarget.cooldown2 = 13;
			Actor.clearTarget.setDirectionFrames(1, 2, false);
			if (n2 > 0)
			{
				final int findFrame = this.findFrame(n2);
				final int centerX = this.frameLeft(findFrame) + this.frameRight(findFrame) / 2;
				final int centerY = this.frameTop(findFrame) + this.frameBottom(findFrame) / 2;
				Game.setCameraOffset(centerX - Actor.clearTarget.posX, centerY - Actor.clearTarget.posY + 30);
			}
			else
			{
				Game.setCameraOffset(0, 30);
			}
			Game.cameraTarget = null;
		}
		else if (n == 1)
		{
			if (Actor.currentLevel == -1)
			{
				if (isKeyDown(128))
				{
					Game.setCameraOffset(30001, 30001);
					Game.cameraTarget = null;
					Actor.currentLevel = 0;
					this.setSequence(36);
					// The launch speed of 5120 is aimed along the current heading minus 90
					// degrees. The angle is passed with 8 fractional bits, as cosScaled and
					// sinScaled expect here.
					this.motion[2] = (int) (5120L * Game.cosScaled(Actor.clearTarget.params[1] - 90 << 8) >> 8);
					this.motion[3] = (int) (5120L * Game.sinScaled(Actor.clearTarget.params[1] - 90 << 8) >> 8);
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
					n = 20 * Game.cosScaled(Actor.clearTarget.params[1] - 90 << 8);
					final int n2 = 20 * Game.sinScaled(Actor.clearTarget.params[1] - 90 << 8);
					this.moveTo((Actor.clearTarget.posX << 8) + n, (Actor.clearTarget.posY + 20 << 8) + n2);
					Game.playSound(37);
					return;
				}
				else
				{
					// Every 13 ticks the heading advances through up to eight extraData entries. A
					// negative entry marks the end of the list and wraps back to entry 0.
					if (Actor.clearTarget.cooldown2-- <= 0)
					{
						Actor.clearTarget.cooldown2 = 13;
						Actor.clearTarget.params[0] = (Actor.clearTarget.params[0] + 1) % 8;
						if (Actor.clearTarget.extraData[Actor.clearTarget.params[0]] < 0)
						{
							Actor.clearTarget.params[0] = 0;
						}
						Actor.clearTarget.params[1] = Actor.clearTarget.extraData[Actor.clearTarget.params[0]];
						Actor.clearTarget.setDirectionFrames(2, 2, false);

					}
				}
			}
			else
			{
				Game.cameraLocked = false;
				++Actor.currentLevel;
				if (hasCarrier())
				{
					this.motion[2] = 0;
					this.setMainAction(2);
					return;
				}
				// After 25 ticks in flight the actor falls normally, even if nothing has been hit.
				if (Actor.currentLevel > 25)
				{
					this.setMainAction(2);
					return;
				}
				if (this.isInAir())
				{
					if (this.motion[2] == 0)
					{
						this.setBoundsX(0, 0);
						this.setMainAction(0);
						return;
					}
					else
					{
						this.motion[2] = Game.clamp(this.motion[2], -256, 256);
						this.setMainAction(6);
					}
				}
			}
		}
	}

	private void handleSpawn(int n)
	{
		if (n == 0)
		{

			this.clearSpeed();
			this.setBoundsX(0, 0);
			this.setBoundsY(0, 0);
			Game.stopEffect(9);
			this.dropTow();
			this.setSequence(62);
			final Actor spawned = this.addPath(Game.getResource(15, 2), 2, this.posX, this.posY, 11, 40960);
			spawned.index = 0;

			if ((spawned.animIdx & 0x400000) == 0x0)
			{
				spawned.setFacingLeft(this.facingLeft);
			}
			Game.playSound(29);
		}
		else if (n == 1)
		{

			if (this.isCycleDone())
			{
				this.setMainAction(0);

				Game.endThrow();
			}
		}
	}

	private void handleRide(int n)
	{
		if (n == 0)
		{
			Actor.lastHitter.cooldown2 = 8;
			this.drawFlags &= 0xFFFFFFFE;
			this.setBoundsX(0, 0);
			this.setBoundsY(0, 0);
			this.setSequence(57);
			if (Actor.lastHitter.extraData[1] < 0)
			{
				this.facingLeft = false;
			}
			if (Actor.lastHitter.extraData[1] > 0)
			{
				this.facingLeft = true;
			}
		}
		else if (n == 1)
		{

			this.clearSpeed();
			// params[0] packs the segment index (high bits) and the progress along it (low byte)
			final int segment = Actor.lastHitter.params[0] >> 8;
			final int progress = Actor.lastHitter.params[0] & 0xFF;
			final int segAngle = Actor.lastHitter.params[2 + 3 * segment + 2];
			final int segX = Actor.lastHitter.params[2 + 3 * segment];
			final int segY = Actor.lastHitter.params[2 + 3 * segment + 1];
			final int reach = (this.getHeight() << 8) + 14 * progress;
			// Positive horizontal offsets are cut to 30%, so the swing is lopsided toward one
			// side.
			int offX = (int) ((long) reach * Game.cosScaled(segAngle) >> 8);
			if (offX > 0)
			{
				offX = offX * 3 / 10;
			}
			final int offY = (int) ((long) reach * Game.sinScaled(segAngle) >> 8);
			this.moveTo((Actor.lastHitter.posX << 8) + segX + offX, (Actor.lastHitter.posY << 8) + segY + offY);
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
			final int free = (Actor.lastHitter.extraData[1] == 0) ? 1 : 0;
			final int leftSlope = (Actor.lastHitter.extraData[1] < 0) ? 1 : 0;
			final int rightSlope = (Actor.lastHitter.extraData[1] > 0) ? 1 : 0;
			if (free != 0)
			{
				if (Game.keyPressed(4112))
				{
					this.facingLeft = true;
				}
				else if (Game.keyPressed(8256))
				{
					this.facingLeft = false;
				}
				else if (Game.keyPressed(16388))
				{
					// Climbing back is only allowed above 170, and it steps 102 at a time, floored
					// at 0.
					if (Actor.lastHitter.params[0] > 170)
					{
						sequence = 59;
						Actor.lastHitter.params[0] = Math.max(Actor.lastHitter.params[0] - 102, 0);
					}
				}
				else if (Game.keyPressed(33024))
				{
					// The packed position is capped at the last value of the final segment,
					// (extraData[0] << 8) - 1. Reaching that cap drops the hero off.
					Actor.lastHitter.params[0] = Math.min(Actor.lastHitter.params[0] + 153, (Actor.lastHitter.extraData[0] << 8) - 1);
					if (Actor.lastHitter.params[0] == (Actor.lastHitter.extraData[0] << 8) - 1)
					{
						Game.hero.motion[3] = 3520;
						Game.hero.setMainAction(2);
						return;
					}
				}
			}
			else
			{
				// On a slope the rider slides at 204 per tick and cannot steer. Once params[1]
				// reaches 23040, the rider is thrown off on the downhill side.
				Actor.lastHitter.params[0] = Math.min(Actor.lastHitter.params[0] + 204, (Actor.lastHitter.extraData[0] << 8) - 1);
			}
			this.setSequence(sequence);
			// In free mode a jump is refused until the hitter's cooldown2 has run out. It is set
			// to 8 on entry and on exit.
			if ((free != 0 && isKeyDown(8) && Actor.lastHitter.cooldown2 <= 0) || (rightSlope != 0 && Actor.lastHitter.params[1] >= 23040))
			{
				this.facingLeft = true;
				if (free == 0)
				{
					this.jumpOff(-1);
					return;
				}
				this.lunge(-1);
				return;
			}
			if ((free != 0 && isKeyDown(16) && Actor.lastHitter.cooldown2 <= 0) || (leftSlope != 0 && Actor.lastHitter.params[1] >= 23040))
			{
				this.facingLeft = false;
				if (free == 0)
				{
					this.jumpOff(1);
					return;
				}
				this.lunge(1);
				return;
			}
		}
		else if (n == 2)
		{

			Actor.lastHitter.cooldown2 = 8;
			Actor.lastHitter = null;
			final int n20 = 0;
			this.angle = n20;
		}
	}

	private void handleLanding(int n)
	{
		if (n == 0)
		{
			Game.landTimer = 0;
			this.dropTow();
			this.drawFlags &= 0xFFFFFFFE;
			this.setStatK(0);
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
		else if (n == 1)
		{

			if (this.tryStep(358, 1126, false, true))
			{
				this.motion[0] = (this.facingLeft ? -153 : 153);
			}
			if (this.motion[3] > 0)
			{
				this.setMainAction(2);
				return;
			}
			if (this.motion[0] > 0)
			{
				final int[] motion = this.motion;
				final int n2 = 0;
				motion[n2] -= 25;
			}
			if (this.motion[0] < 0)
			{
				final int[] motion2 = this.motion;
				final int n3 = 0;
				motion2[n3] += 25;
			}
			if (this.motion[1] < 256)
			{
				final int[] motion3 = this.motion;
				final int n4 = 1;
				motion3[n4] += 25;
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

	private void handleGroundAttack(int n)
	{
		if (n == 0)
		{
			Actor.clearLeader();
			this.setFlagA();
			Actor.enabledC = false;
			Actor.landingSpeed = Math.abs(this.motion[2]);
			this.drawFlags &= 0xFFFFFFFE;
			this.setBoundsX(-25600, 25600);
			this.setBoundsY(-25600, 25600);
			this.motion[0] = 0;
			this.motion[2] = 0;
			if (Actor.slots[0] > 0)
			{
				this.motion[2] = 1126;
			}
			if (Actor.slots[0] < 0)
			{
				this.motion[2] = -1126;
			}
			this.motion[1] = 256;
			this.motion[3] = -4096;
			this.setStatK(0);
			this.dropTow();
		}
		else if (n == 1)
		{
			if (!Actor.enabledC)
			{
				final boolean isAiming = this.isAiming();
				if (isAiming || Actor.stateFrames >= 3)
				{
					if (isAiming)
					{
						this.motion[3] = 0;
					}
					Actor.enabledC = true;
				}
			}
			// A successful step cancels the stored slot direction, so the next entry does not
			// reuse it.
			if (this.tryWalk(358, 1126, true))
			{
				this.motion[0] = (this.facingLeft ? -153 : 153);
				Actor.slots[0] = 0;
				if (isKeyDown(524316))
				{
					this.setFlagA();
				}
			}
			if (this.motion[3] < 0 && this.isAiming())
			{
				this.motion[2] = this.motion[2] * 192 >> 8;
				this.setBoundsY(0, 25600);
			}
			// Leaving this state requires rising speed above -512 or bit 20 of blockFlags. Landing
			// on the ground uses the sequence from slots[5] when it is set.
			if (this.motion[3] > -512 || (Actor.blockFlags & 0x100000) != 0x0)
			{
				if (!this.isInAir())
				{
					this.setSequence(10);
					this.setMainAction(2);
					if (Actor.slots[5] != -1)
					{
						this.setSequence(Actor.slots[5]);
					}
					return;
				}
				if (!this.toggleFacing() && isKeyDown(3))
				{
					this.setMainAction(1);
				}
				else if (this.motion[2] == 0)
				{
					this.setBoundsX(0, 0);
					this.setMainAction(0);
				}
				else
				{
					this.motion[2] = Game.clamp(this.motion[2], -256, 256);
					this.setMainAction(6);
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
		else if (n == 2)
		{
			// The flag is cleared only if enabledC was reached, which matches the point at which
			// this state took over the flag.
			if (Actor.enabledC)
			{
				this.clearFlagA();
			}
		}
	}

	private void handleCharge(int n)
	{
		if (n == 0)
		{
			this.clearSpeed();
		}
		else if (n == 1)
		{
			if (isKeyDown(1048576))
			{
				if (Actor.hitCount < 3840)
				{
					Game.setPrimaryColor(Game.lookupColor(Actor.colCount));
					Game.setSecondaryColor(Game.lookupColor(Actor.colCount));

				}
				else
				{
					Game.setPrimaryColor(Game.lookupColor(Actor.pointCount));
					Game.setSecondaryColor(Game.lookupColor(Actor.pointCount));

				}
				Game.flush();
			}
			// hitCount counts down by 998 per tick and wraps to 12800 when it reaches zero or
			// below. Below 3840 the colour comes from colCount, and otherwise from pointCount,
			// which gives a blinking cycle.
			Actor.hitCount -= 998;
			if (Actor.hitCount <= 0)
			{
				Actor.hitCount = 12800;
			}
			if (Actor.hitCount < 3840)
			{
				return;
			}
		}
	}

	private boolean toggleFacing()
	{
		if (!this.facingLeft && isKeyDown(1024))
		{
			this.facingLeft = true;
		}
		else
		{
			if (!this.facingLeft || !isKeyDown(2048))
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
		// Bit 2 means something is carrying the actor. An attacker of category 6 with bit 4 set
		// does not count.
		return (Actor.blockFlags & 0x4) != 0x0 && ((Actor.blockFlags & 0x10) == 0x0 || Actor.attacker == null || Actor.attacker.category != 6);
	}

	public static int getIdleAction()
	{
		if (idleFrame == 3)
		{
			return 32;
		}
		return actionFor(0);
	}

	private static int moveAction(final int n)
	{

		if (idleFrame == 3)
		{
			return 31;
		}

		// Above 1525 in either direction the run sequence 2 is used instead of the walk sequence.
		int moveAction = (Math.abs(n) > 1525) ? 2 : actionFor(1);


		return moveAction;
	}

	private boolean tryStep(final int n, final int n2, final boolean b, final boolean b2)
	{
		final int n3 = 1;
		final int n4 = 2;
		final int n5 = b2 ? 9 : n3;
		final int n6 = b2 ? 18 : n4;
		// When both directions are held, the current horizontal velocity breaks the tie. b2 swaps
		// in key masks 9 and 18 instead of 1 and 2.
		final boolean b3 = isKeyDown(n5) && (!isKeyDown(n6) || this.motion[2] <= 0);
		final boolean b4 = isKeyDown(n6) && (!isKeyDown(n5) || this.motion[2] >= 0);
		if (b3)
		{
			this.facingLeft = true;
			// When reversing with b set, the bound keeps the existing velocity as its limit, so
			// the turn decelerates instead of flipping instantly.
			this.setBoundsX(-n2, (this.motion[2] > 0 && b) ? this.motion[2] : (-n));
		}
		else
		{
			if (!b4)
			{
				return false;
			}
			this.facingLeft = false;
			this.setBoundsX((this.motion[2] < 0 && b) ? this.motion[2] : n, n2);
		}
		return true;
	}

	private boolean tryEdgeStop()
	{
		// This only applies when bit 0 is set and bits 6-7 and bit 20 are all clear. The actor
		// then starts falling at 3520.
		if ((Actor.blockFlags & 0x1) != 0x0 && (Actor.blockFlags & 0xC0) == 0x0 && (Actor.blockFlags & 0x100000) == 0x0)
		{
			final int[] motion = this.motion;
			final int n = 3;
			final int n2 = 3520;
			this.motion[n] = n2;
			this.setMainAction(2);
			return true;
		}
		return false;
	}

	private boolean isTargetBehind()
	{
		if (Actor.bestDistance == 1)
		{
			if (Actor.player.posX < this.posX && this.facingLeft)
			{
				return true;
			}
			if (Actor.player.posX > this.posX && !this.facingLeft)
			{
				return true;
			}
		}
		return false;
	}

	private static boolean isPhaseTwo()
	{
		return Actor.bestDistance == 2;
	}

	private boolean tryTurnBack()
	{
		if (isKeyDown(128) && this.kind != 51 && this.isTargetBehind())
		{
			this.restoreTarget();
			this.turnAround();
			return true;
		}
		return false;
	}
}
