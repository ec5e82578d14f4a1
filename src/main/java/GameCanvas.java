import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

// The game's main class: frame loop, input, camera, tile map, level streaming, shared state and
// the helpers Actor calls. Screen 176x208: a 26-px HUD band over a 176x182 view, about 12 ticks/s.
// Canvas key events arrive through GloftSHKP.Screen (see keyEvent).
class GameCanvas extends Canvas implements Runnable
{
	static GameCanvas instance;

	// ---- frame loop ----
	static final int GAME_OVER = 1;
	static int gameState;
	static int frameCount;
	static boolean paused;
	boolean running;
	Thread thread;

	// ---- input ----
	static int held;
	static int pressed;
	static int pressedNext;
	static boolean lastDirLeft;
	static boolean inputBlocked;
	static int stateFlags;
	static int pointerX = -1, pointerY = -1, releaseX = -1, releaseY = -1;

	// ---- view ----
	static int cameraX, cameraY;
	static int camOffX, camOffY;
	static Actor cameraTarget;
	static boolean cameraLocked;
	static int viewShift;
	static int shakeLevel;
	static int shakeY;
	static int scrollSpeed;
	static int bgOffset;
	static int eventSide;

	// ---- level ----
	static int level, levelIndex;
	static int cols, rows;
	static byte[] tiles, altTiles;
	static short[] owners;
	static boolean mirrored;
	static short[] roomBounds = new short[4];
	static int floorY;
	static short[] levelData;
	static int[] recOffset, recLength;
	static byte[] recState;
	static Actor[] slotActors;

	// ---- actors ----
	static Actor player, boss, mainActor, heldActor;
	static Actor[] team = new Actor[2];
	static Actor[] actors = new Actor[64];
	static int actorCount;
	static Vector removals = new Vector();
	static int startX, startY;
	static short[] box = new short[4];

	// ---- values, items, events ----
	static int[] values = new int[16];
	static int[] stats = new int[9];
	static int[] totals = new int[9];
	static int[] items = new int[64];
	static int[] events = new int[64];
	static int[][] eventSteps = new int[0][];
	static int eventStep = -1, messageId, messageTicks;
	static long effects;
	static boolean locked, featureUnlocked, autoDrop, effectsEnabled = true;
	static boolean grabActive, showHint, hintsDisabled;
	static int grabX, grabY, throwX, throwY;
	static int hintTimer, slideTicks, idleTimer, pendingIndex = -1, shownFlags, focus;
	static int statusIcon, flashTimer, streakLevel, landTimer, soundDelay, numberFormat;
	static boolean muted;
	static int primaryColor = 0xffffff, secondaryColor = 0xffff00;
	static int hudTimer, options;
	static final int[] COLORS = {0xffffff, 0xffff00, 0xff4000, 0x00ff00};
	static Random rng = new Random();

	// ---- tuning tables (from tables.txt) ----
	static int[][] monsterDelay, variantAnims;
	static int[] attackTimePercent, criticalChance, stageValues, jumpTable, levelSpriteIds;
	static short[][] trailTable;
	static short[] grabShapeDefault, grabShapeAlt, grabShapeCarry;

	// ---- drawing ----
	static Graphics graphics;
	static SpriteFont[] sprites = new SpriteFont[256];
	static SpriteFont[] fonts = new SpriteFont[1];
	static byte[][] texts;
	static int[] frameRect = new int[4];
	static int[] savedClip = new int[4];
	static int[] tmpRect = new int[4];
	static final int[] SIN = new int[360];

	static
	{
		// sin of whole degrees scaled by 2^14
		for(int i = 0; i < 360; i++)
			SIN[i] = (int)Math.floor(Math.sin(Math.toRadians(i)) * 16384 + 0.5);
	}

	GameCanvas()
	{
		setFullScreenMode(true);
		// Must precede loadTexts: readFile reaches resources through instance.
		instance = this;
		loadTexts();
		loadTables();
		SpriteFont font = readSprite("/sprites/font.bin", 0);
		byte[] map = readFile("/sprites/font.map");
		if(font != null && map != null)
		{
			font.charMap = map;
			font.mapMode = 0;
			font.initialize();
			fonts[0] = font;
		}
		Actor.initBuffers();
		mainActor = new Actor();
		loadLevel(1);
	}

	// ================= frame loop =================

	void start()
	{
		if(thread != null)
			return;
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	// Ends the timed loop and waits for it, so a caller can run tick() itself.
	void stop()
	{
		running = false;
		// Joining from the loop's own thread would wait forever, so that case only clears the
		// flag.
		if(thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join();
			}
			catch(InterruptedException e)
			{
			}
		}
		thread = null;
	}

	public void run()
	{
		while(running)
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			// Blocks until paint has finished, so the next tick never runs during a paint.
			serviceRepaints();
			// 83 ms a frame gives about 12 ticks a second; the sleep shrinks by the time tick and
			// paint took, so a 30 ms frame sleeps 53 ms. It never drops below 1 ms, so the key
			// event thread still gets time when a frame overruns.
			long wait = 83 - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(wait > 1 ? wait : 1);
			}
			catch(InterruptedException e)
			{
			}
		}
	}

	// One game tick.
	static void tick()
	{
		frameCount++;
		if(soundDelay > 0)
			soundDelay--;
		if(flashTimer > 0)
			flashTimer--;
		if(hudTimer > 0)
			hudTimer--;
		// A looping effect repeats its tone every 8 ticks while it runs.
		for(int id = 0; (frameCount & 7) == 0 && id < 64; id++)
		{
			if((effects & 1L << id) != 0)
				playSound(id);
		}
		if(gameState == GAME_OVER || player == null)
			return;
		if(!paused)
		{
			spawnRecords();
			runEvent();
			for(int i = 0; i < actorCount; i++)
			{
				Actor a = actors[i];
				if(a == null)
					continue;
				a.updateVisibility();
				if(a.visibility <= 1 || a.isProtected() || a == player)
					a.update();
				// The hero has used the nearest object the others reported; they look again.
				if(a == player)
					Actor.clearNearest();
			}
			for(int i = 0; i < actorCount; i++)
			{
				Actor a = actors[i];
				if(a != null && a != player && !a.isProtected() && Actor.getVisibility(a.kind, a.bounds, a.flags, 0) == 3)
					removeActor(a);
			}
			applyRemovals();
			Actor.updateAll();
		}
		updateCamera();
	}

	// Spawns level records that came near the view. A released record waits until it has been
	// far away once, so a removed actor does not reappear on screen.
	static void spawnRecords()
	{
		for(int i = 0; i < recState.length; i++)
		{
			if(slotActors[i] != null)
				continue;
			int off = recOffset[i];
			int kind = levelData[off];
			// A pickup once taken does not come back.
			if(Actor.readLookupAt(kind, 5) == 2 && getAttribute(0x2000000 + 64 + i, 15) == 1)
				continue;
			Actor.computeBounds(levelData, off, box, null, kind);
			// The record's flag word is read unsigned and ORed with the kind's flag bits from
			// lookup slot 8.
			int v = Actor.getVisibility(kind, box, levelData[off + 6] & 0xffff | Actor.readLookupAt(kind, 8), 0);
			// recState is 0 for never spawned or ready again, 1 for spawned, and 2 for released
			// and waiting until the record is out of range (v == 3).
			if(recState[i] == 2)
			{
				if(v == 3)
					recState[i] = 0;
			} else
			if(v <= 1)
				spawnRecord(i);
		}
	}

	static Actor spawnRecord(int i)
	{
		Actor a = new Actor(levelData, recLength[i], recOffset[i], i);
		// The record's own object state (award/getAttribute) follows the entries' 64 slots.
		a.setItemKey(0x2000000, 64 + i);
		recState[i] = 1;
		// The first kind-0 record is the player; sprite set-up already refers to it.
		if(player == null && a.kind == 0)
		{
			player = a;
			startX = a.posX;
			startY = a.posY;
		}
		addActor(a);
		a.updateSprite();
		a.refresh();
		return a;
	}

	// The camera holds still while locked (a fall out of the level).
	static void updateCamera()
	{
		if(cameraLocked)
			return;
		cameraX = clamp(player.posX + camOffX, roomBounds[0] + 88, roomBounds[2] - 88);
		cameraY = clamp(player.getCenterY() + camOffY + viewShift, roomBounds[1] + 91, roomBounds[3] - 91);
		// Shake alternates up and down and fades by one pixel a tick.
		if(shakeLevel > 0)
			shakeLevel--;
		// The level drops before use, so onRetreat's 4 gives amplitudes 3, 2, 1 and then 0.
		shakeY = (frameCount & 1) != 0 ? shakeLevel : -shakeLevel;
	}

	// Horizontal shake, a tick out of step with shakeY.
	static int shakeX()
	{
		// This tests bit 1, so the sign flips every two ticks while shakeY flips every tick.
		return (frameCount & 2) != 0 ? shakeLevel : -shakeLevel;
	}

	// ================= painting =================

	protected void paint(Graphics g)
	{
		graphics = g;
		Actor.graphics = g;
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 176, 208);
		g.setColor(0x5080c0);
		g.fillRect(0, 26, 176, 182);
		if(gameState == GAME_OVER)
		{
			g.setColor(0xffffff);
			g.drawString("GAME OVER", 88, 100, Graphics.TOP | Graphics.HCENTER);
			return;
		}
		paintTiles(g);
		for(int layer = 0; layer < 16; layer++)
		{
			for(int i = 0; i < actorCount; i++)
			{
				if(actors[i] != null && actors[i].drawLayer == layer)
					actors[i].paint();
			}
			Actor.drawGroup(layer);
		}
		g.setClip(0, 0, 176, 208);
		// A screen flash frames the view in the flash colours.
		if(flashTimer > 0)
		{
			g.setColor(primaryColor);
			g.drawRect(0, 26, 175, 181);
			g.setColor(secondaryColor);
			g.drawRect(1, 27, 173, 179);
		}
		g.setColor(0);
		g.fillRect(0, 0, 176, 26);
		if(fonts[0] != null)
		{
			// A refreshed HUD shows in palette 3 for a moment.
			fonts[0].setActivePalette(hudTimer > 0 ? 3 : 0);
			fonts[0].drawText(g, new StringBuffer().append(getValue(3)).append('/').append(getValue(8)).toString().getBytes(), 4, 6, Graphics.TOP | Graphics.LEFT);
			fonts[0].drawText(g, new StringBuffer("x").append(getValue(5)).toString().getBytes(), 172, 6, Graphics.TOP | Graphics.RIGHT);
		}
		Actor.drawCounter();
		if(messageTicks > 0 && fonts[0] != null)
			fonts[0].drawText(g, getText(messageId), 88, 120, Graphics.HCENTER | Graphics.BOTTOM);
	}

	// Tiles as flat coloured cells: water blue, one-way platforms light, other non-empty types dark.
	static void paintTiles(Graphics g)
	{
		int left = cameraX - 88, top = cameraY - 91;
		// The shift floors negative coordinates, so a view starting at -5 begins at row -1. Rows
		// outside the map are type 31 and skipped, and columns outside are walls and draw dark.
		for(int row = top >> 4; row <= (top + 181) >> 4; row++)
		{
			for(int col = left >> 4; col <= (left + 175) >> 4; col++)
			{
				int t = tileAt(col, row, 1);
				if(t == 31)
					continue;
				// 0x3e00 has bits 9..13 set, so types 9 to 13 draw as water.
				g.setColor((1 << t & 0x3e00) != 0 ? 0x2040a0 : t == 22 || t == 30 ? 0xa08050 : 0x604020);
				// +26 moves the world below the HUD band.
				g.fillRect((col << 4) - left, (row << 4) - top + 26, 16, 16);
			}
		}
	}

	static void setClip(int x, int y, int w, int h)
	{
		savedClip[0] = graphics.getClipX();
		savedClip[1] = graphics.getClipY();
		savedClip[2] = graphics.getClipWidth();
		savedClip[3] = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
	}

	static void restoreClip(int[] c)
	{
		graphics.setClip(c[0], c[1], c[2], c[3]);
	}

	// ================= input =================

	// Maps a Canvas key code to the game's key bit and keeps the held and pressed masks.
	final void keyEvent(int code, boolean down)
	{
		int bit = 0;
		// Digits take bits 0..9, star bit 10, pound bit 11, game actions bits 12..16, and codes -6
		// and -7 bits 17 and 18.
		if(code >= KEY_NUM0 && code <= KEY_NUM9)
			bit = 1 << code - KEY_NUM0;
		else if(code == KEY_STAR)
			bit = 1024;
		else if(code == KEY_POUND)
			bit = 2048;
		else if(code == -6)
			bit = 131072;
		else if(code == -7)
			bit = 262144;
		else
		{
			switch(getGameAction(code))
			{
			case LEFT: bit = 4096; break;
			case RIGHT: bit = 8192; break;
			case UP: bit = 16384; break;
			case DOWN: bit = 32768; break;
			case FIRE: bit = 65536; break;
			}
		}
		if(!down)
		{
			// A release clears only held. A press released before the next tick still reaches
			// pressed through pressedNext.
			held &= ~bit;
			return;
		}
		held |= bit;
		pressedNext |= bit;
		// LEFT, 1, 4, 7 against RIGHT, 3, 6, 9
		if((bit & 4242) != 0)
			lastDirLeft = true;
		else if((bit & 8776) != 0)
			lastDirLeft = false;
	}

	protected void pointerPressed(int x, int y)
	{
		// The pointer is stored in world pixels, minus the 26-px HUD band.
		pointerX = x + cameraX - 88;
		pointerY = y - 26 + cameraY - 91;
	}

	protected void pointerReleased(int x, int y)
	{
		releaseX = x + cameraX - 88;
		releaseY = y - 26 + cameraY - 91;
	}

	static boolean keyHeld(int mask)
	{
		// Adding pressed counts a key tapped and released between ticks as held for that tick.
		return ((held | pressed) & mask) != 0;
	}

	// A key of mask went down since the last tick. The parameter is long because a static
	// keyPressed(int) cannot sit beside Canvas's keyPressed(int); int masks widen to it.
	static boolean keyPressed(long mask)
	{
		return (pressed & mask) != 0;
	}

	static void clearKeys()
	{
		pressed = 0;
		pressedNext = 0;
		held = 0;
	}

	static boolean isSkipPressed()
	{
		// 65568 = FIRE (65536) | key 5 (32).
		return (pressed & 65568) != 0;
	}

	static void setControlsEnabled(boolean enabled)
	{
		inputBlocked = !enabled;
	}

	// ================= math =================

	static int sin(int deg)
	{
		// The double modulo maps negative angles in range: -30 gives 330.
		return SIN[(deg % 360 + 360) % 360];
	}

	static int cos(int deg)
	{
		return sin(deg + 90);
	}

	// Degrees with 14 fraction bits.
	static int sinFine(int a)
	{
		return sin(a >> 14);
	}

	static int cosFine(int a)
	{
		return cos(a >> 14);
	}

	// 8.8 degrees in, 8.8 out.
	static int sinScaled(int a)
	{
		// A >> 6 turns the 2^14 table scale into 8.8, so sin 90 gives 16384 >> 6 = 256, which is
		// 1.0.
		return sin(a >> 8) >> 6;
	}

	static int cosScaled(int a)
	{
		return cos(a >> 8) >> 6;
	}

	// Direction of (dx,dy) in degrees, 0 = +x, 90 = +y (down).
	static int angleOf(int dx, int dy)
	{
		// Brute force picks the degree with the largest dot product. Because the comparison is
		// strict, (0,0) gives 0.
		int best = 0;
		long bestDot = Long.MIN_VALUE;
		for(int a = 0; a < 360; a++)
		{
			// SIN[(a + 90) % 360] is cos a.
			long dot = (long)dx * SIN[(a + 90) % 360] + (long)dy * SIN[a];
			if(dot > bestDot)
			{
				bestDot = dot;
				best = a;
			}
		}
		return best;
	}

	static int decayStep(int a)
	{
		// About an eighth of a, at least 1 and never more than a: 20 gives 3, 3 gives 1, 0 gives
		// 0.
		return Math.min(a, (a >> 3) + 1);
	}

	/**
	 * Floor square root computed bit by bit, so 10 gives 3. A negative v gives 0.
	 */
	static int sqrt(long v)
	{
		long r = 0;
		for(long bit = 1L << 62; bit != 0; bit >>= 2)
		{
			if(v >= r + bit)
			{
				v -= r + bit;
				r = (r >> 1) + bit;
			} else
				r >>= 1;
		}
		return (int)r;
	}

	// Maps x from [inA,inB] to [outA,outB], without clamping.
	static int interpolate(int outA, int outB, int x, int inA, int inB)
	{
		if(inA == inB)
			return outA;
		// The product is taken as a long so large spans do not overflow. The division truncates:
		// (0,100,5,0,10) gives 50.
		return (int)(outA + (long)(outB - outA) * (x - inA) / (inB - inA));
	}

	static int interpolate(int p0, int p1, int p2, int t, int t0, int t1)
	{
		return interpolate(p0, p2, t, t0, t1);
	}

	static int clamp(int v, int lo, int hi)
	{
		return v < lo ? lo : v > hi ? hi : v;
	}

	static int random(int n)
	{
		// nextInt rejects a non-positive bound, so n <= 0 gives 0 without calling it.
		return n <= 0 ? 0 : rng.nextInt(n);
	}

	// ================= values, items, events =================

	// Player values: 2 power timer, 3 health, 5 lives, 8 max health.
	static int getValue(int i)
	{
		return i >= 0 && i < values.length ? values[i] : 0;
	}

	static void setValue(int i, int v, boolean notify)
	{
		// Health is capped at the current max health. Raising the max afterwards does not restore
		// the cut.
		if(i == 3 && v > values[8])
			v = values[8];
		// Indices outside 0..15 are dropped silently.
		if(i >= 0 && i < values.length)
			values[i] = v;
	}

	static int scaleDamage(int amount, boolean damage)
	{
		return amount;
	}

	// Counts the level's totals with the same rule as stats[7] and stats[8].
	static void registerEntry(int type, int subtype)
	{
		if(type == 0 && subtype != 4 && subtype != 8)
			totals[7]++;
		if(type == 5)
			totals[8]++;
	}

	// Per-object state keyed by 0x2000000 + index (entry index, or 64 + level record index): 1
	// taken, 2 claimed.
	static void award(int key, int value, boolean b)
	{
		int i = key & 0xffffff;
		// Only keys with bit 0x2000000 count. A value never goes down, so a claimed 2 stays when 1
		// is awarded later.
		if((key & 0x2000000) != 0 && i < items.length && items[i] < value)
			items[i] = value;
	}

	static int getAttribute(int key, int mask)
	{
		int i = key & 0xffffff;
		return (key & 0x2000000) != 0 && i < items.length ? items[i] & mask : 0;
	}

	static boolean isAvailable(int[] table, int entry, int lvl)
	{
		return entry >= 0 && entry < table.length && table[entry] == 0;
	}

	// Option n is on when bit n of options is set; the game switches none on.
	static boolean checkFlag(int n)
	{
		return (options & 1 << n) != 0;
	}

	// Starts event id: its rows in the level's @events run from the next tick on (runEvent), and
	// the game stays locked until they are done.
	static void triggerEvent(int id)
	{
		events[id & 63] = 1;
		// The loop runs only while no event is running. Triggering during another event just sets
		// the flag and its steps never start. Ids 64 apart share one flag slot.
		for(int i = 0; i < eventSteps.length && eventStep < 0; i++)
		{
			if(eventSteps[i][0] == id)
				eventStep = i;
		}
	}

	// One step of the running event a tick, after a walk has arrived and a message has gone. Steps:
	// event actorId command x y; command 0 puts the actor at x,y, 1 walks it there (handleCommand),
	// 2 startWalk, 3 stop, 4 startJump(x), 5 shows text x for y ticks.
	static void runEvent()
	{
		if(messageTicks > 0)
			messageTicks--;
		// A walkTargetX of 0 or more means a walk is still under way.
		if(eventStep < 0 || messageTicks > 0 || Actor.walkTargetX >= 0)
			return;
		int[] s = eventSteps[eventStep];
		// The next step is chosen before this one runs, so an event's rows must sit on consecutive
		// lines. On an event's last step eventStep is already -1, which lets that step trigger a
		// new event.
		eventStep = eventStep + 1 < eventSteps.length && eventSteps[eventStep + 1][0] == s[0] ? eventStep + 1 : -1;
		int i = findActorIndex(s[1]);
		// An actor id with no live actor runs the step on the player.
		Actor a = i >= 0 ? actors[i] : player;
		switch(s[2])
		{
		case 0:
		case 1:
			a.handleCommand(s[2], s[3], s[4], 3);
			break;
		case 2:
			a.startWalk();
			break;
		case 3:
			a.stop();
			break;
		case 4:
			a.startJump(s[3]);
			break;
		case 5:
			postMessage(s[3], s[4]);
			break;
		}
	}

	static void resetEvent(int id)
	{
		events[id & 63] = 0;
	}

	// The slot of event id (a trigger resolves its record's id through this): events are kept by id.
	static int eventState(int id)
	{
		return id & 63;
	}

	// A scene, an event or a message is running.
	static boolean isLocked()
	{
		return locked || eventStep >= 0 || messageTicks > 0;
	}

	static void beginScene()
	{
		locked = true;
	}

	static void endScene()
	{
		locked = false;
	}

	// A message is shown.
	static boolean isBusy()
	{
		return messageTicks > 0;
	}

	// There is no level timer.
	static boolean isTimeUp()
	{
		return false;
	}

	static boolean isStreakActive()
	{
		return streakLevel > 0;
	}

	static boolean shouldTick()
	{
		return !paused;
	}

	static boolean isHeld(Actor a)
	{
		return a == heldActor;
	}

	static void setFocus(int f)
	{
		focus = f;
	}

	static void applyEffect(Actor a, int value, int ticks)
	{
		a.speed = value;
	}

	static void showEffect(int id)
	{
		effects |= 1L << id;
	}

	static void stopEffect(int id)
	{
		effects &= ~(1L << id);
	}

	static void setPrimaryColor(int rgb)
	{
		primaryColor = rgb;
	}

	static void setSecondaryColor(int rgb)
	{
		secondaryColor = rgb;
	}

	static int lookupColor(int i)
	{
		return COLORS[i & 3];
	}

	// Shows the colours set since the last flush for one frame, as a screen flash.
	static void flush()
	{
		// A flash already longer than one tick is not shortened.
		if(flashTimer < 1)
			flashTimer = 1;
	}

	// The HUD shows a changed value highlighted for a second.
	static void refreshHud()
	{
		// 12 ticks at 83 ms each is about one second.
		hudTimer = 12;
	}

	// A pickup notice: 3 health (the HUD shows the new value), 1 an extra life, which the notice
	// itself adds (grantReward adds only the rest of a larger amount).
	static void notifyItem(int item)
	{
		if(item == 1)
			setValue(5, getValue(5) + 1, true);
	}

	// An item a defeated actor held (its slot value) goes to the player: one more of value v.
	static void dropItem(int value)
	{
		setValue(value, getValue(value) + 1, true);
	}

	// Shows text id over the view for ticks ticks (or until confirmed); the game is locked meanwhile.
	static void postMessage(int id, int ticks)
	{
		messageId = id;
		messageTicks = ticks;
	}

	// Confirming closes the message.
	static void confirmAction()
	{
		messageTicks = 0;
	}
	static void onBossDefeated()
	{
		boss = null;
	}

	// The hero's strike sends an object back: the view shakes.
	static void onRetreat()
	{
		shakeLevel = 4;
	}

	// A throw starts where the hero stands.
	static void onThrow()
	{
		throwX = player.posX;
		throwY = player.posY;
	}

	// When the throw is over nothing is held any more.
	static void endThrow()
	{
		heldActor = null;
	}

	// An alarm flashes the screen.
	static void triggerAlert()
	{
		flashTimer = 12;
	}

	// Keys that went down since the hero's last frame count as pressed in this one.
	static void beginFrame()
	{
		pressed = pressedNext;
		pressedNext = 0;
	}

	// The hero falls out of the level: the view stops following until it starts again.
	static void reload()
	{
		cameraLocked = true;
	}

	// An action the hero's queue hands over to the game. 18 ends the death sequence: the hero
	// starts again at the last checkpoint (or the level start) while lives remain.
	static void runAction(int action)
	{
		if(action != 18)
			return;
		if(Actor.getLives() <= 0)
		{
			gameState = GAME_OVER;
			return;
		}
		player.reset();
		cameraLocked = false;
		int[] saved = player.animFrames;
		// A saved[1] of -1 means no checkpoint. Positions are shifted by 8 to the form moveTo
		// takes.
		if(saved != null && saved[1] != -1)
			player.moveTo(saved[1] << 8, saved[2] << 8);
		else
			player.moveTo(startX << 8, startY << 8);
	}

	// ================= sound =================

	// A short tone per sound id; at most one per tick.
	static void playSound(int id)
	{
		if(muted || soundDelay > 0)
			return;
		// tick decrements soundDelay at its start, so a tone may play again on the next tick.
		soundDelay = 1;
		try
		{
			// The tone is note 60 + id for 60 ms at volume 50. Audio errors are ignored so the
			// game goes on without sound.
			Manager.playTone(60 + id, 60, 50);
		}
		catch(Exception e)
		{
		}
	}

	// ================= view =================

	// Look offset added to the followed point; 30000 keeps an axis, 30001 resets it.
	static void setCameraOffset(int dx, int dy)
	{
		if(dx != 30000)
			camOffX = dx == 30001 ? 0 : dx;
		if(dy != 30000)
			camOffY = dy == 30001 ? 0 : dy;
	}

	// Looks dx pixels towards eventSide.
	static void startEvent(int dx, int dy)
	{
		// The sentinels 30000 and 30001 pass through unscaled. For other values, dx 30 with
		// eventSide -1 gives -30.
		setCameraOffset(dx < 30000 ? dx * eventSide : dx, dy);
	}


	static int viewLeft(int layer)
	{
		return cameraX - 88;
	}

	static int viewTop(int layer, boolean b)
	{
		return cameraY - 91;
	}

	// ================= tiles =================

	// Layer 1: collision type 0..31 (a stored value + 32 is the mirrored tile); layer 3: the
	// alternate collision layer (layer 1 when the level has none); layer 0: id of the actor
	// owning the cell, 0 for none. Columns outside the map are walls, rows outside are empty.
	static int tileAt(int col, int row, int layer)
	{
		mirrored = false;
		// Side columns act as walls (type 6) and rows above or below are empty (31), so an actor
		// can fall out but not walk out. mirrored is reset on every call and holds only for the
		// last layer 1 or 3 read.
		if(col < 0 || col >= cols)
			return layer == 0 ? 0 : 6;
		if(row < 0 || row >= rows)
			return layer == 0 ? 0 : 31;
		int i = row * cols + col;
		if(layer == 0)
			return owners[i];
		int t = layer == 3 && altTiles != null ? altTiles[i] : tiles[i];
		mirrored = t >= 32;
		return t & 31;
	}

	static boolean hasActorTile(int col, int row)
	{
		return tileAt(col, row, 0) != 0;
	}

	// Writes value to every cell under the pixel rect: 0x4000 + id marks the cells as owned by
	// actor id and solid (a grid released before left them empty), any other value is a new
	// collision type and drops the owner.
	static void setCollision(int layer, int value, short[] rect)
	{
		// rect is {left, top, right, bottom} with right and bottom exclusive. The pixel rect
		// 0,0,32,16 covers columns 0 and 1 of row 0. Cells outside the map are skipped.
		for(int row = Math.max(rect[1] >> 4, 0); row <= (rect[3] - 1) >> 4 && row < rows; row++)
		{
			for(int col = Math.max(rect[0] >> 4, 0); col <= (rect[2] - 1) >> 4 && col < cols; col++)
			{
				int i = row * cols + col;
				if((value & 0x4000) != 0)
				{
					// Only 14 bits of the id are kept, so owner ids run 0..16383. The cell also
					// turns into wall type 6.
					owners[i] = (short)(value & 0x3fff);
					tiles[i] = 6;
				}
				else
				{
					tiles[i] = (byte)value;
					owners[i] = 0;
				}
			}
		}
	}

	// True if a wall tile (6, 7, 15, 16, 17) or an actor-owned cell lies under rect.
	static boolean isBlocked(short[] rect)
	{
		for(int row = rect[1] >> 4; row <= (rect[3] - 1) >> 4; row++)
		{
			for(int col = rect[0] >> 4; col <= (rect[2] - 1) >> 4; col++)
			{
				// 0x380c0 has bits 6, 7, 15, 16 and 17 set. Cells outside the map go through
				// tileAt's rules, so a rect past a side edge is blocked.
				if((1 << tileAt(col, row, 1) & 0x380c0) != 0 || hasActorTile(col, row))
					return true;
			}
		}
		return false;
	}

	// ================= actors =================

	static Actor spawnActor(short[] rec, int len)
	{
		Actor a = new Actor(rec, len, 0, -1);
		addActor(a);
		a.updateSprite();
		a.refresh();
		return a;
	}

	static void addActor(Actor a)
	{
		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] == a)
				return;
		}
		if(actorCount == actors.length)
		{
			// A full array doubles, for example 64 to 128. Adding an actor already listed does
			// nothing.
			Actor[] grown = new Actor[actorCount * 2];
			System.arraycopy(actors, 0, grown, 0, actorCount);
			actors = grown;
		}
		actors[actorCount++] = a;
	}

	// Queues a for removal at the end of the tick.
	static void removeActor(Actor a)
	{
		if(a != null && !removals.contains(a))
			removals.addElement(a);
	}

	static void applyRemovals()
	{
		for(int r = 0; r < removals.size(); r++)
		{
			Actor a = (Actor)removals.elementAt(r);
			for(int i = 0; i < actorCount; i++)
			{
				if(actors[i] == a)
				{
					// The last actor moves into the freed slot, so actor order changes and no
					// index into actors survives applyRemovals. release is called even when the
					// actor was not in the array.
					actors[i] = actors[--actorCount];
					actors[actorCount] = null;
					break;
				}
			}
			a.release();
		}
		removals.removeAllElements();
	}

	static int findActorIndex(int id)
	{
		for(int i = 0; i < actorCount; i++)
		{
			if(actors[i] != null && actors[i].actorId == id)
				return i;
		}
		return -1;
	}

	// The actor owning a cell; mainActor when none is found, so callers never get null.
	static Actor actorAt(int id)
	{
		int i = findActorIndex(id);
		return i >= 0 ? actors[i] : mainActor;
	}

	// A released record may spawn again once the view has left it.
	static void freeSlot(int slot)
	{
		if(slot < recState.length)
			recState[slot] = 2;
	}

	// ================= sprites =================

	// Sprite id from /sprites/<id>.bin, cached in sprites[id], with the palette's images built and
	// made active; null when the file is missing.
	static SpriteFont loadSprite(int id, int palette)
	{
		if(id < 0 || id >= sprites.length)
			return null;
		if(sprites[id] == null)
			sprites[id] = readSprite(new StringBuffer("/sprites/").append(id).append(".bin").toString(), palette);
		SpriteFont s = sprites[id];
		if(s != null && palette >= 0 && palette < s.paletteCount)
		{
			// Sprites with the 0x20000000 flag already got their images from loadFrames and are
			// not rebuilt.
			if((s.flags & 0x20000000) == 0 && (s.images == null || s.images[palette] == null))
				s.buildImages(palette, 0, -1, -1);
			s.setActivePalette(palette);
		}
		return s;
	}

	static SpriteFont readSprite(String name, int palette)
	{
		byte[] data = readFile(name);
		if(data == null)
			return null;
		SpriteFont s = new SpriteFont();
		s.load(data, 0);
		// Sprites holding an embedded image decode it for the palette instead.
		if((s.flags & 0x20000000) != 0)
		{
			s = new SpriteFont();
			s.loadFrames(data, 0, palette);
		}
		// Frames of other palettes are built when first drawn.
		s.cacheImages = true;
		if((s.flags & 0x20000000) == 0 && palette < s.paletteCount)
			s.buildImages(palette, 0, -1, -1);
		s.setActivePalette(palette);
		return s;
	}

	// Fills frameRect {x, y, w, h} with the box of a frame relative to the origin; anim -1 takes
	// frame as a direct frame index.
	static void measureFrame(SpriteFont s, int anim, int frame)
	{
		measureFrame(s, anim, frame, 0);
	}

	static void measureFrame(SpriteFont s, int anim, int frame, int flags)
	{
		if(s == null)
		{
			frameRect[0] = frameRect[1] = frameRect[2] = frameRect[3] = 0;
			return;
		}
		if(anim == -1)
			s.getSequenceBounds(tmpRect, frame, 0, 0, flags & 3, 0, 0);
		else
			s.getFrameBounds(tmpRect, anim, frame, 0, 0, flags & 3, 0, 0);
		frameRect[0] = tmpRect[0] >> 8;
		frameRect[1] = tmpRect[1] >> 8;
		// The subtraction binds before the shift, so corners -2560 and 2560 in 8.8 give x -10 and
		// w 20.
		frameRect[2] = tmpRect[2] - tmpRect[0] >> 8;
		frameRect[3] = tmpRect[3] - tmpRect[1] >> 8;
	}

	// Draws at screen x,y; only flip bits 0-1 of flags apply, scale and angle are ignored.
	static void drawFrame(SpriteFont s, int anim, int frame, int x, int y, int flags, int scalePct, int angleDeg)
	{
		if(s == null)
			return;
		if(anim == -1)
			s.paintSequence(graphics, frame, x, y, flags & 3, 0, 0);
		else
			s.paintFrame(graphics, anim, frame, x, y, flags & 3, 0, 0);
	}

	// ================= data =================

	static byte[] readFile(String name)
	{
		try
		{
			InputStream in = instance.getClass().getResourceAsStream(name);
			if(in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		}
		catch(Exception e)
		{
			return null;
		}
	}

	// texts.txt: line i is text id i, taken as bytes; the two characters \n stand for a line break.
	static void loadTexts()
	{
		byte[] data = readFile("/texts.txt");
		Vector lines = new Vector();
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for(int i = 0; data != null && i < data.length; i++)
		{
			if(data[i] == '\n')
			{
				lines.addElement(line.toByteArray());
				line.reset();
			} else
			if(data[i] == '\\' && i + 1 < data.length && data[i + 1] == 'n')
			{
				line.write(10);
				i++;
			} else
			if(data[i] != '\r')
				line.write(data[i]);
		}
		// A last line without a newline still counts. A trailing newline adds no empty text.
		if(line.size() > 0)
			lines.addElement(line.toByteArray());
		texts = new byte[lines.size()][];
		lines.copyInto(texts);
	}

	static byte[] getText(int id)
	{
		return id >= 0 && id < texts.length ? texts[id] : new byte[0];
	}

	// Reads the section format shared by tables.txt and the level files: '#' starts a comment,
	// a line "@name" starts a section, and each other non-empty line is one row of integers
	// separated by blanks. Returns section name -> Vector of int[] rows.
	static Hashtable readSections(String file)
	{
		Hashtable sections = new Hashtable();
		byte[] data = readFile(file);
		Vector rowsOf = null;
		int[] row = new int[64];
		int n = 0, pos = 0;
		while(data != null && pos < data.length)
		{
			int end = pos;
			while(end < data.length && data[end] != '\n')
				end++;
			String line = new String(data, pos, end - pos).trim();
			pos = end + 1;
			int hash = line.indexOf('#');
			if(hash >= 0)
				line = line.substring(0, hash).trim();
			if(line.length() == 0)
				continue;
			if(line.charAt(0) == '@')
			{
				rowsOf = new Vector();
				sections.put(line.substring(1).trim(), rowsOf);
				continue;
			}
			n = 0;
			int i = 0;
			while(i < line.length())
			{
				while(i < line.length() && line.charAt(i) <= ' ')
					i++;
				int start = i;
				while(i < line.length() && line.charAt(i) > ' ')
					i++;
				if(i > start)
				{
					if(n == row.length)
					{
						int[] grown = new int[n * 2];
						System.arraycopy(row, 0, grown, 0, n);
						row = grown;
					}
					// A non-numeric token makes parseInt throw out of readSections.
					row[n++] = Integer.parseInt(line.substring(start, i));
				}
			}
			int[] copy = new int[n];
			System.arraycopy(row, 0, copy, 0, n);
			// Rows before the first @ line are dropped. A repeated section name replaces the
			// earlier section.
			if(rowsOf != null)
				rowsOf.addElement(copy);
		}
		return sections;
	}

	// A section's rows; an absent section gives no rows.
	static int[][] rows(Hashtable t, String name)
	{
		Vector v = (Vector)t.get(name);
		int[][] r = new int[v == null ? 0 : v.size()][];
		if(v != null)
			v.copyInto(r);
		return r;
	}

	// A section's rows joined into one array.
	static int[] flat(Hashtable t, String name)
	{
		int[][] r = rows(t, name);
		int n = 0;
		for(int i = 0; i < r.length; i++)
			n += r[i].length;
		int[] out = new int[n];
		n = 0;
		for(int i = 0; i < r.length; i++)
		{
			System.arraycopy(r[i], 0, out, n, r[i].length);
			n += r[i].length;
		}
		return out;
	}

	static short[] toShorts(int[] a)
	{
		short[] s = new short[a.length];
		for(int i = 0; i < a.length; i++)
			s[i] = (short)a[i];
		return s;
	}

	// tables.txt, sections:
	//   @kinds       one row per actor kind: kind, then its lookup slots 0.. (0/1 visibility
	//                range x/y, 2 sprite id, 3 palette, 4 palette bytes, 5 category, 6/7 width/
	//                height, 8 flag bits, 9 draw layer, 12 box height, 13 box width ...); kinds
	//                without a row use the first row
	//   @values      initial player values (index 2 power, 3 health, 5 lives, 8 max health)
	//   int[] tables, rows joined: actionMap shapeOffsets attackTimePercent criticalChance
	//                stageValues jumpTable levelSpriteIds grabShapeDefault grabShapeAlt grabShapeCarry
	//   int[][] tables, one row per line: rules27 rules41 rules55 rules86Alt rules86 rules87
	//                rules97 rules148 rules64 rules118 rules124 rules119 rules155
	//                stateAnimations monsterDelay variantAnims trailTable
	static void loadTables()
	{
		Hashtable t = readSections("/tables.txt");
		int[][] kinds = rows(t, "kinds");
		int[] index = new int[256];
		// A kind without a row maps to 1, the first row's data.
		for(int k = 0; k < 256; k++)
			index[k] = 1;
		// index[k] points just past the kind number into the flattened table. With rows of 15 and
		// 12 numbers, the first row's kind maps to 1 and the second's to 16. Kinds must be 0..255.
		for(int k = 0, off = 0; k < kinds.length; off += kinds[k++].length)
			index[kinds[k][0]] = off + 1;
		Actor.rangeTable = flat(t, "kinds");
		Actor.rangeIndex = index;
		int[] v = flat(t, "values");
		// Values past index 15 are ignored.
		System.arraycopy(v, 0, values, 0, Math.min(v.length, values.length));
		Actor.actionMap = flat(t, "actionMap");
		Actor.shapeOffsets = toShorts(flat(t, "shapeOffsets"));
		Actor.rules27 = rows(t, "rules27");
		Actor.rules41 = rows(t, "rules41");
		Actor.rules55 = rows(t, "rules55");
		Actor.rules86Alt = rows(t, "rules86Alt");
		Actor.rules86 = rows(t, "rules86");
		Actor.rules87 = rows(t, "rules87");
		Actor.rules97 = rows(t, "rules97");
		Actor.rules148 = rows(t, "rules148");
		Actor.rules64 = rows(t, "rules64");
		Actor.rules118 = rows(t, "rules118");
		Actor.rules124 = rows(t, "rules124");
		Actor.rules119 = rows(t, "rules119");
		Actor.rules155 = rows(t, "rules155");
		Actor.stateAnimations = rows(t, "stateAnimations");
		monsterDelay = rows(t, "monsterDelay");
		variantAnims = rows(t, "variantAnims");
		attackTimePercent = flat(t, "attackTimePercent");
		criticalChance = flat(t, "criticalChance");
		stageValues = flat(t, "stageValues");
		jumpTable = flat(t, "jumpTable");
		levelSpriteIds = flat(t, "levelSpriteIds");
		grabShapeDefault = toShorts(flat(t, "grabShapeDefault"));
		grabShapeAlt = toShorts(flat(t, "grabShapeAlt"));
		grabShapeCarry = toShorts(flat(t, "grabShapeCarry"));
		int[][] trail = rows(t, "trailTable");
		trailTable = new short[trail.length][];
		for(int i = 0; i < trail.length; i++)
			trailTable[i] = toShorts(trail[i]);
	}

	// level<n>.txt, sections:
	//   @tiles    one line per map row, one collision type 0..31 per 16-px cell (+32 mirrors a slope)
	//   @alt      optional alternate collision layer 3, same shape as @tiles
	//   @room     room bounds in pixels: left top right bottom
	//   @actors   one level record per line: kind id x y 0 startSeq flags extra...
	//   @rects    x y width height id (as Actor.updateMovement and the camera read them)
	//   @entries  x y layer type subtype param arg1 arg2 arg3 id
	//   @paths    x y nextId arg3 waitMs id
	//   @events   one step per line: event actorId command x y, the steps of one event on
	//             consecutive lines (see runEvent); a trigger zone's record holds the event id
	static void loadLevel(int n)
	{
		Actor.releaseAll();
		Actor.clearRects();
		Actor.clearEntries();
		Actor.clearPaths();
		Actor.clearIds();
		for(int i = 0; i < actorCount; i++)
			actors[i] = null;
		actorCount = 0;
		removals.removeAllElements();
		totals = new int[9];
		player = boss = heldActor = null;
		// The hero's mode is static; the new hero's setAction(0) must enter mode 0 afresh (its
		// collision flags are set only on a change of mode).
		Actor.lastMode = -1;
		gameState = 0;
		cameraLocked = false;
		level = n;
		levelIndex = n - 1;
		Hashtable t = readSections(new StringBuffer("/level").append(n).append(".txt").toString());
		int[][] map = rows(t, "tiles");
		int[][] alt = rows(t, "alt");
		rows = map.length;
		cols = rows > 0 ? map[0].length : 0;
		tiles = new byte[rows * cols];
		altTiles = alt.length > 0 ? new byte[rows * cols] : null;
		owners = new short[rows * cols];
		for(int r = 0; r < rows; r++)
		{
			for(int c = 0; c < cols; c++)
			{
				// Width comes from the first row. Shorter rows are padded with empty type 31 and
				// longer rows are cut.
				tiles[r * cols + c] = (byte)(c < map[r].length ? map[r][c] : 31);
				if(altTiles != null)
					altTiles[r * cols + c] = (byte)(r < alt.length && c < alt[r].length ? alt[r][c] : 31);
			}
		}
		int[] room = flat(t, "room");
		for(int i = 0; i < 4; i++)
			roomBounds[i] = (short)(i < room.length ? room[i] : i < 2 ? 0 : (i == 2 ? cols : rows) << 4);
		floorY = roomBounds[3];
		int[][] recs = rows(t, "actors");
		levelData = toShorts(flat(t, "actors"));
		recOffset = new int[recs.length];
		recLength = new int[recs.length];
		recState = new byte[recs.length];
		slotActors = new Actor[recs.length];
		for(int i = 0, off = 0; i < recs.length; i++)
		{
			recOffset[i] = off;
			recLength[i] = recs[i].length;
			off += recs[i].length;
		}
		// Entries use keys 0..63 and record i uses 64 + i.
		items = new int[64 + recs.length];
		eventSteps = rows(t, "events");
		eventStep = -1;
		messageTicks = 0;
		Actor.walkTargetX = -1;
		int[][] r = rows(t, "rects");
		for(int i = 0; i < r.length; i++)
			Actor.addRect(r[i][0], r[i][1], r[i][2], r[i][3], r[i][4]);
		r = rows(t, "entries");
		for(int i = 0; i < r.length; i++)
			Actor.addEntry((short)r[i][0], (short)r[i][1], (short)r[i][2], (short)r[i][3], (short)r[i][4], (short)r[i][5], (short)r[i][6], (short)r[i][7], (short)r[i][8], (short)r[i][9]);
		r = rows(t, "paths");
		for(int i = 0; i < r.length; i++)
			Actor.addPath(r[i][0], r[i][1], r[i][2], r[i][3], r[i][4], r[i][5]);
		// Only the first kind-0 record spawns here. Other records spawn as the view nears them,
		// which needs the camera placed below.
		for(int i = 0; i < recs.length && player == null; i++)
		{
			if(recs[i][0] == 0)
				spawnRecord(i);
		}
		if(player != null)
			updateCamera();
	}
}
