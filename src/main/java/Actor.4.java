import javax.microedition.lcdui.Graphics;

public final class Actor {
	static Actor instance;
	static short[] shapeSlot00 = new short[4];
	static short[] shapeSlot01 = new short[4];
	static short[] shapeSlot02 = new short[4];
	public int phaseTimer = 3;
	public int worldX;
	public int worldY;
	public short[] collisionRect = new short[4];
	public short[] detectVRect;
	public int speed;
	public int angle;
	public int[] velocity;
	public int flags;
	public boolean facingLeft;
	public static boolean freezed;
	public static boolean isEnd;
	public static boolean suspended;
	public int animTime;
	public int itemData;
	public int actorSubType;
	public int actorType;
	public static short NULL_SPRITE_ID = 9999;
	public int[] changeParam = null;
	public Actor[] extraActor = null;
	public int actionState;
	public int actionPhase;
	public int actionTimer = 0;
	private Actor target;
	public int waitTimer;
	static int[] skillDelay = new int[7];
	static int coinCooldown = -1;
	static int skillLevels;
	static int MAX_SKILL_IDX;
	static Actor heldActor;
	static Actor pendingActor;
	static int powerMode;
	public int drawFlags;
	private static Actor currentOwner;
	private static Actor linkedActor;
	int linkIndex = -1;
	boolean isInited;
	public static boolean isTutorial;
	int actionID = -1;
	int turnDirection;
	int turnCnt;
	int turnSpeed;
	int incrBulletCnt;
	int turnOnSpd;
	int bufferHp;
	boolean isFalling;
	SpriteFont theSprite;
	static short[] preMultiTable;
	int spriteOverride = -1;
	static Graphics graphics;
	private static final short[] TOR_auto_multi_action_id = {1, 1, 0, 0};
	static int leapStartY = 0;
	static int fallCollisionFlag;
	static int HIT_COUNT_DAMAGE;
	static Actor selectedActor = null;
	private static short[] workBuffer = new short[576];
	static final int[] presetIds = {-1, -1, 29};
	static boolean isDrawnOverOldActors = false;

	private void think() {
		getKeyMapState(getState(3), getState(4), getState(1), getState(2));
		if (actionState == 30 || Game.isSuspended())
			return;
		switch (actionState) {
		case 0:
			Game.boss = this;
			flags |= 0x20000;
			drawFlags = 0x1000006;
			enterMovement();
			actionTimer = extendedAttackTime(42);
			return;
		case 1:
			if (isLastFrame())
				finish();
			break;
		case 2:
			if (treeHit())
				return;
			break;
		case 3: {
			// both axes are advanced every frame, so neither call may be skipped
			boolean reachedX = approachX(changeParam[0], false);
			boolean reachedY = approachY(changeParam[1], false);
			if (reachedX && reachedY) {
				stopMotion();
				if (actionPhase == 2) {
					enterMovement();
					return;
				}
			}
			break;
		}
		case 4:
			if (overlaps(detectVRect, Game.player.collisionRect)) {
				beginCharge(0);
			}
			actionTimer--;
			if (actionTimer < 0) {
				if (changeParam[9] > 0) {
					enterAttack();
					return;
				}
				changeParam[12]++;
				// Running past the last round of monsterDelay ends the attack cycle and starts the
				// leap sequence through state 12.
				if (changeParam[12] >= Game.monsterDelay[difficultyIndex()].length) {
					spriteID(5);
					actionState = 12;
					return;
				}
				changeParam[11] = Game.monsterDelay[difficultyIndex()][changeParam[12]];
				changeParam[9] = 3 + Game.random(3);
				return;
			}
			break;
		case 9:
			if (overlaps(this.collisionRect, Game.player.collisionRect)) {
				beginCharge(1);
				beginVictoryFall();
				return;
			}
			if (hasLanded()) {
				stopMotion();
				spriteID(8);
				resetHitState();
				actionTimer = 60;
				actionState = 21;
				return;
			}
			break;
		case 12: {
			if (actionID == 5) {
				if (isLastFrame()) {
					startLeap();
					return;
				}
				break;
			}
			// Speed eases from 100 at the leap's start height down to 10 at the target height, so
			// the rise slows near the top; it is restored to 100 once both axes arrive.
			speed = Game.interpolate(100, 10, worldY, leapStartY, changeParam[1] >> 8);
			boolean reachedX = approachX(changeParam[0], false);
			boolean reachedY = approachY(changeParam[1], false);
			if (reachedX && reachedY) {
				speed = 100;
				stopMotion();
				actionState = 23;
				actionTimer = 6;
				return;
			}
			break;
		}
		case 20:
			if (overlaps(detectVRect, Game.player.collisionRect)) {
				beginCharge(0);
			}
			if (isHitFrame()) {
				Game.playSound(27);
				changeParam[9]--;
				int dir = facingLeft ? 1 : -1;
				if (changeParam[11] == 1) {
					Actor actorA;
					if (actionID == 1) {
						actorA = createActor(105, worldX + dir * 33, worldY - 35);
					} else {
						actorA = createActor(105, worldX + dir * 33, worldY - 15);
					}
					actorA.extraActor[0] = this;
					actorA.flags |= 0x20000;
					actorA.setVRectRange(-25600, 25600);
					actorA.velocity[2] = dir * (2924 - extendedAttackTime(1462));
					actorA.facingLeft = facingLeft;
				} else {
					// The 88-pixel offsets put the spawn band across the view around cameraX,
					// inset by 11 on each side; with the camera at 0 that band runs from -77 to
					// 77.
					int startX = Game.cameraX - 88 + 11;
					int endX = Game.cameraX + 88 - 11;
					boolean isCritical = Game.random(100) < Game.criticalChance[Game.level - 1];
					int acualTarget = Game.random(3);
					// The gap is half the band width (77 with the camera at 0), so two steps of at
					// least 70 each still fit inside the band.
					int gap = (endX - startX) / 2;
					int[] xy = new int[3];
					xy[0] = 0;
					// three drops, each at least 70 pixels right of the previous one
					for (int i = 1; i < 3; i++) {
						xy[i] = xy[i - 1] + 70 + Game.random(gap - 70);
					}
					// The three drops span xy[2], so the base is picked from what remains of the
					// band to keep the last drop inside it.
					int baseX = startX + Game.random(endX - startX - xy[2]);
					for (int i = 0; i < 3; i++) {
						Actor a = createActor(105, xy[i] + baseX, worldY - 127 - Game.random(31));
						a.flags |= 0x20000;
						a.setHRectRange(-25600, 25600);
						a.velocity[3] = 1570;
						a.spriteID(10);
						// At most one of the three drops is marked critical, and only when the
						// level's criticalChance roll succeeds.
						a.changeParam[6] = isCritical && i == acualTarget ? 1 : 0;
						spawnEffect(xy[i] + baseX, 0, 24, false);
					}
					// Scattered drops use up every remaining attack in this round at once, unlike
					// the single shot, which counts down one attack per hit frame.
					changeParam[9] = 0;
				}
			}
			if (isLastFrame()) {
				actionState = 4;
				spriteID(0);
				actionTimer = extendedAttackTime(12);
				if (changeParam[9] == 0) {
					actionTimer += 24;
					// The idle sprite is shown only while there is still another round in
					// monsterDelay; on the last round the current sprite is kept.
					if (changeParam[12] + 1 < Game.monsterDelay[difficultyIndex()].length) {
						spriteID(14);
						return;
					}
				}
			}
			break;
		case 21:
			if (actionID == 8 && isLastFrame())
				spriteID(9);
			// Reactions through checkHit continue only while this cycle's hit count is at most 3;
			// beyond that, a stunned boss ends its stun at once.
			if (HIT_COUNT_DAMAGE <= 3) {
				if (checkHit(9, 11, 12, 12)) {
					return;
				}
			} else if (actionID == 9)
				actionTimer = 0;
			if (actionTimer > 0)
				trackTarget();
			actionTimer--;
			if (actionTimer <= 0 && actionID == 9) {
				beginVictoryFall();
				return;
			}
			break;
		case 23:
			actionTimer--;
			if (actionTimer == 0) {
				drawFlags |= 4;
				moveTo(Game.player.worldX << 8, worldY << 8);
				velocity[2] = 0;
				velocity[3] = 704;
				velocity[0] = 0;
				velocity[1] = 234;
				setVRectRange(-10000, 10000);
				setHRectRange(-10000, 10000);
				spawnEffect(worldX, 0, 24, false);
				spriteID(7);
				actionState = 9;
				return;
			}
			break;
		default:
			break;
		}
	}

	private void enterMovement() {
		drawFlags |= 4;
		takeFlag(65536);
		stopMotion();
		HIT_COUNT_DAMAGE = 0;
		enterIdle();
	}

	private void enterIdle() {
		actionState = 2;
		spriteID(14);
	}

	private void startLeap() {
		drawFlags &= ~4;
		// The target is 88 pixels to the side the boss faces and 191 pixels up; the shift by 8
		// puts it in the same fixed-point unit as velocity[4] and velocity[5], and the divide by
		// 14 spreads the move over that many steps.
		changeParam[0] = worldX + (facingLeft ? 88 : -88) << 8;
		changeParam[1] = worldY - 191 << 8;
		setVRectRange(-10000, 10000);
		setHRectRange(-10000, 10000);
		velocity[2] = (changeParam[0] - velocity[4]) / 14;
		velocity[3] = (changeParam[1] - velocity[5]) / 14;
		leapStartY = worldY;
		// The leap gives one extra attack while changeParam[2] is at most half of levelCount().
		changeParam[9] = 1 + (changeParam[2] > levelCount() >> 1 ? 0 : 1);
		spriteID(6);
		actionState = 12;
		Game.playSound(31);
	}

	private void beginVictoryFall() {
		// The fall goes to the view edge away from the player, inset by 17, and lands on the
		// ground found under the current position.
		int targetX = Game.player.worldX < worldX ? Game.cameraX + 88 - 17 : Game.cameraX - 88 + 17;
		int groundY = findGroundY(worldX, worldY, 8);
		changeParam[0] = targetX << 8;
		changeParam[1] = groundY << 8;
		// There is one step per 13 pixels of horizontal distance, floored at 1 so that the divide
		// below never uses zero.
		int steps = Math.abs(targetX - worldX) / 13;
		if (steps == 0) {
			steps = 1;
		}
		setVRectRange(-10000, 10000);
		setHRectRange(-10000, 10000);
		velocity[2] = (changeParam[0] - velocity[4]) / steps;
		velocity[3] = (changeParam[1] - velocity[5]) / steps;
		// Facing is left unchanged when the boss is already at the target column.
		facingLeft = worldX != targetX ? worldX < targetX : facingLeft;
		actionTimer = extendedAttackTime(12);
		spriteID(6);
		actionState = 3;
		actionPhase = 2;
	}

	private void enterAttack() {
		actionState = 20;
		if (changeParam[11] == 1) {
			spriteID(1 + Game.random(2));
			return;
		}
		spriteID(17);
	}

	private int difficultyIndex() {
		// Each 4 values of changeParam[2] move up one difficulty tier (1 to 4 gives 0, 5 to 8
		// gives 1), clamped to the rows of attackTimePercent.
		return Game.clamp((changeParam[2] - 1) / 4, 0, Game.attackTimePercent.length - 1);
	}

	private int extendedAttackTime(int time) {
		// This scales a frame count by the tier's percentage; with 150 percent, 12 becomes 18, and
		// the integer division rounds down.
		return Game.attackTimePercent[difficultyIndex()] * time / 100;
	}

	/**
	 * This gives the side the player is pushed toward, away from the boss, unless the player is
	 * within 50 pixels of that area edge, in which case the push is reversed.
	 */
	private int sideToward() {
		int side = worldX < Game.player.worldX ? 1 : -1;
		int spare = 0;
		int room;
		if (side == -1) {
			room = Game.player.worldX - Game.areaBounds[0];
		} else {
			room = Game.areaBounds[2] - Game.player.worldX;
		}
		// too close to the area edge: push the other way
		if (room < 50) {
			side = side == -1 ? 1 : -1;
		}
		return side;
	}

	private void trackTarget() {
		if (Game.player.detectVRect != null && overlaps(collisionRect, Game.player.detectVRect)) {
			trackNearest(this, 1);
		}
	}

	private void faceTarget() {
		if (actionState != 38)
			facingLeft = worldX < Game.player.worldX;
	}

	/**
	 * Zero means a push with no damage. Any other value is dealt as damage and also causes a
	 * knockback, except when coinCooldown is exactly 10.
	 */
	private void beginCharge(int damage) {
		if (isPlayerImmune()) {
			return;
		}
		if (damage == 0) {
			Game.player.knockBack(sideToward(), 16, 938, 3072, 0, 512);
			return;
		}
		applyDamage(damage, 32);
		Game.playSound(28);
		if (coinCooldown != 10) {
			Game.player.knockBack(sideToward(), 9, 2048, 4096, 128, 512);
		}
	}

	/**
	 * Screen-relative effects get the view-offset x and flag 0x400; world effects get the
	 * camera-adjusted y. A null return means no sprite slot was free.
	 */
	private static Actor spawnEffect(int x, int yOffset, int duration, boolean screenRelative) {
		SpriteFont sprite;
		if ((sprite = Game.getSprite(14, 2)) == null) {
			return null;
		}
		Game.resetSprite(sprite, 0, 0);
		int y = Game.viewRect[3] + 5 + yOffset;
		int effectX;
		if (screenRelative) {
			effectX = x - (Game.cameraX - 88);
			y += 26;
		} else {
			effectX = x;
			y += Game.cameraY - 91;
		}
		Actor effect = spawnActor(sprite, 0, effectX, y, 12, 0, 0);
		if (screenRelative) {
			effect.flags |= 0x400;
		}
		effect.actionTimer = duration;
		return effect;
	}

	private void resetHitState() {
		HIT_COUNT_DAMAGE = 0;
		takeFlag(131072);
		takeFlag(2097152);
		takeFlag(1048576);
		takeFlag(2048);
	}

	/**
	 * Only the first matching flag is consumed each call, so any other pending hit flags stay set
	 * until the next call. Flag 2048 counts even outside the hit animation, while the others count
	 * only during hitAnim.
	 */
	private boolean checkHit(int hitAnim, int deathAnim, int lightHitAnim, int heavyHitAnim) {
		boolean inHitAnim = actionID == hitAnim;
		int hits = 0;
		// Flag 2048 is consumed before the rest and scores hitStrength(), which is 2 in power mode
		// and otherwise 1.
		if (takeFlag(2048)) {
			hits = hitStrength();
		} else if (takeFlag(131072) && inHitAnim) {
			Game.player.stagger(sideToward());
			hits = 1;
		} else if (takeFlag(2097152) && inHitAnim) {
			Game.player.stagger(sideToward());
			hits = 1;
		} else if (takeFlag(1048576) && inHitAnim) {
			hits = 1;
			Game.player.knockBack(Game.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		} else if (takeFlag(4194304) && inHitAnim) {
			hits = 1;
			Game.player.knockBack(Game.player.facingLeft ? 1 : -1, 16, 2048, 2560, 128, 512);
		}
		if (hits > 0) {
			facingLeft = worldX < Game.player.worldX;
			HIT_COUNT_DAMAGE += hits;
			if (takeHits(hits)) {
				spriteID(deathAnim);
				actionState = 1;
				Game.playSound(1);
				return true;
			}
			int reactionAnim = lightHitAnim;
			// More than one hit in a single call picks the heavy reaction.
			if (hits > 1) {
				reactionAnim = heavyHitAnim;
			}
			playReaction(reactionAnim, hitAnim, false);
		}
		return false;
	}

	private void finish() {
		addScore(32);
		Game.onBossDefeated();
		stopMotion();
		actionState = 30;
	}

	private static int hitStrength() {
		if (powerMode == 1) {
			return 2;
		}
		return 1;
	}

	private static void knockPlayer(Actor source, int damage) {
		applyDamage(damage, 32);
		Game.playSound(28);
		int side = Game.player.worldX < source.worldX ? -1 : 1;
		Game.player.knockBack(side, 9, 2048, 4096, 128, 512);
	}

	/**
	 * Landing without hitting anything falls through to the removeActor call after the switch,
	 * through case 1 and the break in the type-16 landing.
	 */
	private void updateThrown() {
		if (hasGameFlag(16)) {
			return;
		}
		if (actorSubType != 11) {
			getKeyMapState(getState(2), getState(3), getState(0), getState(1));
		}
		actionTimer--;
		switch (actionState) {
		case 0:
			if (actorSubType != 38) {
				drawFlags |= 0x1000000;
				drawFlags |= 2;
			}
			setVRectRange(-25600, 25600);
			setHRectRange(-25600, 25600);
			if (actorType == 14) {
				velocity[2] = worldX < Game.player.worldX ? 938 : -938;
				// The spawn offsets and velocities are in units of 1/256 pixel, so 10240 is 40
				// pixels.
				velocity[3] = 15;
				velocity[0] = worldX < Game.player.worldX ? 187 : -187;
				velocity[1] = 64;
				if (worldX < Game.player.worldX) {
					moveBy(10240, -7424);
				} else {
					moveBy(-10240, -7424);
				}
				setMarker(4, 0);
				actionTimer = 30;
				actionState = 6;
				return;
			}
			if (actorType == 26) {
				setMarker(4, 0);
				actionState = 6;
				return;
			}
			if (actorType == 16) {
				if (actorSubType == 94) {
					velocity[3] = 1408;
				} else {
					velocity[3] = 1224;
				}
				velocity[1] = 89;
				setMarker(4, 0);
				actionState = 6;
				return;
			}
			if (actorType == 34) {
				setMarker(4, 0);
				actionState = 6;
				return;
			}
			if (actorType == 35) {
				velocity[2] = 0;
				velocity[3] = 652;
				velocity[1] = 256;
				setMarker(4, 0);
				actionState = 6;
				return;
			}
			if (actorType == 59) {
				setMarker(4, 0);
				actionState = 6;
				return;
			}
			if (actorType == 15) {
				velocity[2] = 0;
				velocity[3] = 2560;
				// velocity[2] is 0 here, so negating it has no effect on the motion.
				if (facingLeft != Game.player.worldX > worldX) {
					velocity[2] = -velocity[2];
				}
				velocity[0] = 0;
				velocity[1] = 256;
				setMarker(4, 0);
				findGroundY(worldX, worldY, 8);
				int spare = 0;
				actionState = 6;
				return;
			}
			if (actorType == 36) {
				velocity[2] = worldX < Game.player.worldX ? 2252 : -2252;
				velocity[3] = -163;
				velocity[0] = worldX < Game.player.worldX ? 55 : -55;
				velocity[1] = 128;
				moveBy(worldX < Game.player.worldX ? 13056 : -13056, -6144);
				setMarker(4, 0);
				actionTimer = 30;
				actionState = 6;
				return;
			}
			if (actorType == 50) {
				velocity[2] = facingLeft ? 1536 : -1536;
				velocity[3] = -2560;
				velocity[0] = facingLeft ? 55 : -55;
				velocity[1] = 256;
				moveBy(facingLeft ? 8448 : -8448, -4864);
				setMarker(4, 0);
				actionTimer = 42;
				actionState = 6;
				return;
			}
			if (actorType == 53) {
				velocity[3] = 1632;
				actionState = 6;
				return;
			}
			actionState = 2;
			return;
		case 1:
			if (extraActor != null && extraActor[0] != null && extraActor[0].changeParam != null
					&& extraActor[0].changeParam.length > 6 && --extraActor[0].changeParam[6] == 0) {
				extraActor[0].raiseFlag(524288);
			}
			break;
		case 2:
			return;
		case 5:
			velocity[0] = 1024;
			velocity[1] = -2048;
			setVRectRange(0, 3072);
			setHRectRange(-6144, 0);
			return;
		case 6:
			if (actorType == 14) {
				if (actionTimer < 0) {
					actionState = 1;
					stopMotion();
				} else {
					// Flag 2048 reflects the projectile back toward where the player faces;
					// changeParam[0] == 2 then makes it able to hit its thrower in extraActor[0].
					if (takeFlag(2048)) {
						if (facingLeft) {
							moveBy(-15360, 0);
						} else {
							moveBy(15360, 0);
						}
						velocity[2] = Game.player.facingLeft ? -1877 : 1877;
						velocity[3] = 15;
						velocity[0] = Game.player.facingLeft ? -281 : 281;
						velocity[1] = 25;
						changeParam[0] = 2;
					}
					// State 1 means the projectile is inside the player; the damage is applied
					// only once it leaves the player or lands.
					if (changeParam[0] == 0 && !isPlayerShielded() && overlaps(Game.player.collisionRect, this.collisionRect)) {
						changeParam[0] = 1;
					}
					if (changeParam[0] == 1 && !overlaps(Game.player.collisionRect, this.collisionRect)) {
						actionState = 1;
						knockPlayer(this, 1);
						setMarker(4, 1);
						stopMotion();
						return;
					}
					if (changeParam[0] == 2 && overlaps(extraActor[0].collisionRect, this.collisionRect)) {
						extraActor[0].triggerEvent(53, 53, -1);
						Game.playSound(30);
						stopMotion();
						actionState = 1;
						return;
					}
					if (hasLanded()) {
						if (changeParam[0] == 1) {
							knockPlayer(this, 1);
							setMarker(4, 1);
						}
						stopMotion();
						actionState = 1;
					}
				}
				if (actionState == 6 && heldActor != this) {
					trackTarget();
				}
				return;
			}
			if (actorType == 26) {
				int spare = 0;
				if (extraActor[0] != null) {
					int offsetX = worldX - Game.cameraX;
					boolean offScreen;
					if (extraActor[0].worldX > Game.player.worldX) {
						offScreen = offsetX < -88;
					} else {
						offScreen = offsetX > 88;
					}
					if (offScreen) {
						actionState = 1;
						return;
					}
				} else if (hasLanded()) {
					stopMotion();
					Game.removeActor(this);
				}
				if (overlaps(Game.player.collisionRect, this.collisionRect)) {
					actionState = 11;
					Game.player.receiveHit(this, 1, false);
					setMarker(4, 1);
					stopMotion();
					Game.removeActor(this);
					return;
				}
				return;
			}
			if (actorType == 16) {
				if (overlaps(Game.player.collisionRect, this.collisionRect)) {
					Game.playSound(27);
					actionState = 1;
					Game.player.receiveHit(this, 1, false);
					Game.removeActor(this);
					return;
				}
				if (hasLanded()) {
					Game.playSound(27);
					stopMotion();
					break;
				}
				return;
			}
			if (actorType != 34 && actorType != 35) {
				if (actorType == 59) {
					if (overlaps(Game.player.collisionRect, this.collisionRect)) {
						actionState = 1;
						Game.player.receiveHit(this, 1, false);
						return;
					}
					int spare = 0;
					int offsetX = worldX - Game.cameraX;
					boolean offScreen;
					if (velocity[2] < 0) {
						offScreen = offsetX < -176;
					} else {
						offScreen = offsetX > 176;
					}
					if (offScreen) {
						actionState = 1;
						return;
					}
					return;
				}
				if (actorType == 15) {
					if (overlaps(Game.player.collisionRect, this.collisionRect)) {
						actionState = 1;
						Game.player.receiveHit(this, 1, false);
						onPlayerStruck();
						return;
					}
					if (hasLanded()) {
						stopMotion();
						actionState = 11;
						return;
					}
					return;
				}
				if (actorType == 36) {
					if (actionTimer < 0) {
						actionState = 1;
						stopMotion();
						return;
					}
					if (!isPlayerShielded() && overlaps(Game.player.collisionRect, this.collisionRect)) {
						actionState = 1;
						knockPlayer(this, 1);
						setMarker(4, 1);
						stopMotion();
						return;
					}
					if (hasLanded()) {
						Game.playSound(33);
						stopMotion();
						actionState = 1;
						return;
					}
					return;
				}
				if (actorType == 50) {
					if (actionTimer < 0) {
						actionState = 1;
						stopMotion();
						return;
					}
					if (!isPlayerShielded() && overlaps(Game.player.collisionRect, this.collisionRect)) {
						actionState = 1;
						knockPlayer(this, 1);
						setMarker(4, 1);
						stopMotion();
						return;
					}
					if (hasLanded()) {
						stopMotion();
						actionState = 1;
						return;
					}
					return;
				}
				if (actorType == 53) {
					if (hasLanded()) {
						stopMotion();
						burst(0);
						return;
					}
					return;
				}
				if (hasLanded()) {
					releaseThrown(currentOwner == Game.player);
					return;
				}
				return;
			}
			if (overlaps(Game.player.collisionRect, this.collisionRect)) {
				actionState = 1;
				Game.player.receiveHit(this, 1, false);
				return;
			}
			if (actorType == 34) {
				int spare = 0;
				int offsetX = worldX - Game.cameraX;
				boolean offScreen;
				if (velocity[2] < 0) {
					offScreen = offsetX < -176;
				} else {
					offScreen = offsetX > 176;
				}
				if (offScreen) {
					actionState = 1;
					return;
				}
				return;
			}
			if (hasLanded()) {
				Game.playSound(33);
				stopMotion();
				actionState = 11;
				return;
			}
			return;
		case 11:
			if (actorType != 16 && actorType != 26 && actorType != 35 && actorType != 15) {
				stopMotion();
				boolean settled = actionID == 2;
				if (!settled) {
					offsetRect(this.collisionRect, shapeSlot00);
					if (overlaps(Game.player.collisionRect, this.collisionRect)) {
						Game.player.pushBack(5120, 0, 1, false);
					}
				}
				if (isLastFrame()) {
					actionState = 1;
				}
			} else {
				if (!isPlayerShielded() && overlaps(Game.player.collisionRect, detectVRect) && getState(4) == 0 && actionID != 26) {
					if (actorType != 15) {
						knockPlayer(this, 1);
					} else {
						Game.player.receiveHit(this, 1, false);
					}
					setMarker(4, 1);
				}
				if (actionID != 25 && actionID != 38 && actionID != 3 && actionID != 42) {
					if (actionID == 26 && isLastFrame()) {
						Game.removeActor(this);
					}
				} else if (isLastFrame()) {
					if (actionID != 42 && actionID != 3) {
						spriteID(26);
					} else {
						Game.removeActor(this);
					}
					// a critical drop leaves a bonus behind, at most three per boss
					if ((actorType == 16 || actorType == 26 || actorType == 35) && changeParam[6] == 1 && Game.boss.changeParam[10] < 3) {
						Game.boss.changeParam[10]++;
						createActor(8, worldX, worldY);
					}
				}
			}
			drawFlags &= ~4;
			return;
		default:
			return;
		}
		Game.removeActor(this);
	}

	private void releaseThrown(boolean hitsPlayer) {
		// This has to be read before any spriteID change, because actionID tracks the current
		// sprite.
		boolean wasCarried = actionID == 1;
		actionState = 11;
		if (wasCarried) {
			if (hitsPlayer) {
				actionState = 1;
			} else {
				spriteID(2);
			}
			if (linkedActor != null) {
				linkedActor.raiseFlag(65536);
			}
		}
		if (hitsPlayer) {
			Game.player.receiveHit(this, 1, true);
		}
		flags &= ~0x800;
	}

	private void updateTrack() {
		if (actorType == 0) {
			int groundY = findGroundY(worldX, worldY, 8);
			dropAt(worldX + 8, groundY, 0);
		}
	}

	final void claimSelection() {
		selectedActor = this;
		updateTrack();
		Game.refreshStatus();
		Game.refreshItems();
		Game.refreshDisplay();
	}

	private void beginHurt() {
		actionState = 6;
	}

	final void setTint(int mask, int color) {
		// The top 8 bits come from mask and the low 24 bits from color.
		itemData = mask & ~0xffffff | color & 0xffffff;
	}

	final boolean isReadyToLaunch() {
		switch (actorType) {
		case 2:
			if (getCounter(12) == 5) {
				return true;
			}
			break;
		}
		return false;
	}

	private void updateEntry() {
		switch (actionState) {
		case 0:
			if (Game.getAttribute(itemData, 15) == 2) {
				beginHurt();
				spriteID(13);
			} else {
				spriteID(11);
				actionState = 2;
			}
			// Flag 0x40000 stretches the collision rect from 0 down to the floor, so a touch at
			// any height counts.
			if ((this.flags & 0x40000) != 0) {
				this.collisionRect[1] = 0;
				this.collisionRect[3] = (short) Game.floorY;
				return;
			}
			break;
		case 2:
			if (overlaps(collisionRect, Game.player.collisionRect)) {
				if (Game.getAttribute(itemData, 15) != 2) {
					// The flash starts only on the first claim; an entry already in attribute
					// state 2 skips it.
					Game.flashTimer = 0x30;
				}
				Game.setAttribute(itemData, 2, true);
				beginHurt();
				Game.player.claimSelection();
				Game.playSound(13);
				spriteID(12);
				return;
			}
			break;
		case 6:
			if (actionID == 12 && isLastFrame())
				spriteID(13);
			break;
		default:
			break;
		}
	}
}
