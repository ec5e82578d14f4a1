/*
 * Exercises the enemy categories by building small rooms with GameHarness.room, spawning their
 * records and reading back health, phase, category, position and whether the actor is still in the
 * actor list. load seeds the shared random generator and raises health so every test starts from
 * the same numbers. A hit is then always seen as health going from 99 to 98. Every test here
 * shares GameCanvas's static state, so the class puts level 1 back when it is done.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Test;

// The enemies' category updates (Actor.update's switch): each test makes the actors from level
// records (tables.txt kinds 20..181 of the enemies zone) and follows them over a few ticks.
public class EnemiesTest
{
	// A 40 x 20 room: floor rows 17-19 (top at y 272), walls in columns 0 and 39, the hero at x 40.
	static void load(String actors, String sections)
	{
		GameHarness.load(GameHarness.room(40, 272, actors + "\n" + sections));
		// The tests call find() right after load without ticking, so the records' actors must
		// already exist at this point.
		GameCanvas.spawnRecords();
		// A fixed seed makes the random-driven counts repeatable, such as the boss's 3..5 shots.
		GameCanvas.rng = new Random(1);
		// Values 8 and 3 are max health and health; at 99 the hero survives many hits, and a
		// single hit reads as 98.
		GameCanvas.values[8] = GameCanvas.values[3] = 99;
	}

	// Later test classes that call GameHarness.start() find level 1 as the MIDlet left it.
	@AfterClass
	public static void backToLevel1()
	{
		// Tables come first, in the same order GameHarness.start uses.
		GameCanvas.loadTables();
		GameCanvas.loadLevel(1);
	}

	static int health()
	{
		return GameCanvas.getValue(3);
	}

	// Ticks until the actor leaves the game (or n ticks); true if it left.
	static boolean removedWithin(Actor a, int n)
	{
		for(int t = 0; t < n; t++)
		{
			GameHarness.tick(1);
			// A negative index means the actor is gone; checking after every tick returns on the
			// first tick of the removal.
			if(GameCanvas.findActorIndex(a.actorId) < 0)
				return true;
		}
		return false;
	}

	@Test
	public void enemiesOfLevel1ActWhenTheHeroWalksIn()
	{
		GameHarness.start();
		GameCanvas.loadLevel(1);
		GameHarness.tick(2);
		// moveTo takes coordinates shifted left by 8, while posX reads in pixels, so this places
		// the hero at x 1250, next to the walker's stretch.
		GameCanvas.player.moveTo(1250 << 8, 272 << 8);
		// Set again after loadLevel, so level 1's own enemies cannot end the run.
		GameCanvas.values[8] = GameCanvas.values[3] = 99;
		GameHarness.tick(2);
		// 200 is an actor id, the same one findActorIndex checks below.
		Actor walker = GameCanvas.actorAt(200);
		assertEquals(41, walker.kind);
		boolean turned = false, wasLeft = walker.facingLeft;
		GameHarness.press(Canvas.RIGHT);
		boolean thrown = false, trapFired = false;
		for(int t = 0; t < 200; t++)
		{
			GameHarness.tick(1);
			if(GameCanvas.findActorIndex(200) >= 0)
			{
				assertTrue("walker stays on its path", walker.posX >= 1312 && walker.posX <= 1440);
				// A change of facing in the first two ticks is ignored, so the facing set at spawn
				// does not count as a turn.
				turned |= walker.facingLeft != wasLeft && t > 1;
			}
			thrown |= GameHarness.find(46) != null;
			// then the hero stands under the spawn trap
			if(t == 120)
			{
				GameHarness.release(Canvas.RIGHT);
				GameCanvas.player.moveTo(1568 << 8, 272 << 8);
			}
			trapFired |= t > 120 && GameHarness.find(126) != null;
		}
		assertTrue("the walker turns at its path's ends", turned);
		assertTrue("the thrower throws", thrown);
		assertTrue("the spawn trap fires", trapFired);
		assertTrue("the hero was hurt", health() < 99);
	}

	@Test
	public void ruleEnemiesWalkHurtThrowAndFall()
	{
		load("41 2 100 272 0 1 160 5 24 24 -12 -24 -1", "@paths\n100 272 6 0 0 5\n200 272 5 0 0 6");
		Actor walker = GameHarness.find(41);
		int min = 999, max = 0, turns = 0;
		boolean right = true;
		for(int t = 0; t < 140; t++)
		{
			GameHarness.tick(1);
			min = Math.min(min, walker.posX);
			max = Math.max(max, walker.posX);
			// motion[2] is the horizontal speed; at 0 the walker is standing, so a pause does not
			// count as a turn.
			if(walker.motion[2] != 0 && walker.motion[2] > 0 != right)
			{
				right = !right;
				turns++;
				// facingLeft follows the sign of the speed for the rule enemies
				assertEquals(right, walker.facingLeft);
			}
		}
		assertEquals(3, walker.phase);
		assertTrue("walks between its path points " + min + ".." + max, min >= 100 && max == 200 && turns >= 2);
		// the rule for a touch from the side hurts the hero once (then the hero is protected)
		walker.moveTo(GameCanvas.player.posX + 10 << 8, 272 << 8);
		GameHarness.tick(2);
		assertEquals(98, health());
		// landed on (condition 8): the hero bounces (action 25), it falls (53) and leaves
		walker.moveTo(150 << 8, 272 << 8);
		walker.conditions |= 8;
		GameHarness.tick(1);
		assertEquals(1, walker.phase);
		assertEquals(3, Actor.lastMode);
		assertTrue(removedWithin(walker, 30));

		load("97 3 200 272 0 0 160 0 24 24 -12 -24 -1", "");
		Actor thrower = GameHarness.find(97);
		// Nothing after 30 ticks and a rock on the 31st pins the throw to the tick on which its
		// timer runs out.
		GameHarness.tick(30);
		assertNull(GameHarness.find(46));
		GameHarness.tick(1);
		Actor rock = GameHarness.find(46);
		assertNotNull("thrown when its timer runs out", rock);
		assertEquals(14, rock.category);
		// The hero at x 40 is left of the thrower at 200, so the rock's speed must be negative.
		assertTrue("it faced the hero", !thrower.facingLeft && rock.motion[2] < 0);
		assertTrue(removedWithin(rock, 40));
		assertEquals("the rock hits the hero", 98, health());
		assertEquals("timer set again", 2, thrower.phase);
	}

	@Test
	public void bossRunsItsRoundsThenLeapsFallsAndIsBeaten()
	{
		load("20 4 400 272 0 14 160 0 48 40 -24 -40", "");
		Actor boss = GameHarness.find(20);
		GameHarness.tick(1);
		assertEquals(boss, GameCanvas.boss);
		// 42 * 100 / 100 = 42, so the table entry here is 100.
		assertEquals("idle for attackTimePercent[2] * 42 / 100", 42, boss.timer);
		int shots = 0, drops = 0;
		java.util.Hashtable seen = new java.util.Hashtable();
		// Stops at phase 12 so the projectile count covers only one round.
		for(int t = 0; t < 400 && boss.phase != 12; t++)
		{
			GameHarness.tick(1);
			for(int i = 0; i < GameCanvas.actorCount; i++)
			{
				Actor a = GameCanvas.actors[i];
				// put returns null only the first time an id is stored, so each projectile is
				// counted once although it lives over many ticks.
				if(a.kind == 105 && seen.put(new Integer(a.actorId), a) == null)
				{
					// A positive vertical speed means the projectile falls, so it is counted as a
					// drop; anything else is a shot.
					if(a.motion[3] > 0)
						drops++;
					else
						shots++;
				}
			}
		}
		// monsterDelay[2] = 1 2: a round of 3..5 shots toward its facing, then three drops
		assertTrue(shots + " shots", shots >= 3 && shots <= 5);
		assertEquals(3, drops);
		assertEquals(2, boss.params[12]);
		for(int t = 0; t < 60 && boss.phase != 9; t++)
			GameHarness.tick(1);
		assertEquals("it leapt and drops on the hero's column", 9, boss.phase);
		assertEquals(GameCanvas.player.posX, boss.posX);
		// Moving the hero away from the column it dropped on makes it land beside the hero, not on
		// him.
		GameCanvas.player.moveTo(200 << 8, 272 << 8);
		for(int t = 0; t < 60 && boss.phase == 9; t++)
			GameHarness.tick(1);
		assertEquals("landed beside the hero, stunned", 21, boss.phase);
		boss.params[2] = 1;
		boss.conditions |= 2048;
		GameHarness.tick(1);
		assertEquals(1, boss.phase);
		for(int t = 0; t < 20 && boss.phase == 1; t++)
			GameHarness.tick(1);
		assertEquals("beaten", 30, boss.phase);
	}

	// kind, start sequence, y, what happens: 0 lands and leaves, 1 hits the hero and leaves, 2 stays
	static final int[][] THROWN = {{170, 3, 150, 0}, {65, 0, 150, 0}, {103, 25, 150, 0}, {175, 0, 150, 0},
		{174, 0, 150, 1}, {120, 0, 150, 1}, {176, 0, 272, 1}, {171, 0, 150, 2}};

	@Test
	public void thrownObjectsFlyAndBreak()
	{
		for(int i = 0; i < THROWN.length; i++)
		{
			int[] k = THROWN[i];
			// The record line for the first row is "170 5 120 150 0 3 160 16 16 -8 -16 0". Only
			// kind 176, which has to hit the hero on the floor, starts at x 44, beside the hero at
			// 40.
			load(k[0] + " 5 " + (k[3] == 1 && k[0] == 176 ? 44 : 120) + " " + k[2] + " 0 " + k[1] + " 160 16 16 -8 -16 0", "");
			Actor a = GameHarness.find(k[0]);
			boolean gone = removedWithin(a, 40);
			assertEquals("kind " + k[0], k[3] != 2, gone);
			assertEquals("kind " + k[0], k[3] == 1 ? 98 : 99, health());
			// Only rows with outcome 0 must end at y 250 or lower on the screen, near the floor
			// top at 272.
			assertTrue("kind " + k[0] + " landed", k[3] != 0 || a.posY >= 250);
		}
		// category 34 flies with the speed its thrower gave it and leaves 176 px past the view
		load("172 5 120 200 0 0 160 16 16 -8 -16 0", "");
		Actor shot = GameHarness.find(172);
		GameHarness.tick(1);
		// The speed is set after one update, as a thrower would give it to an actor that already
		// exists.
		shot.motion[2] = 2048;
		assertTrue(removedWithin(shot, 60));
		// 176 is the view width, the same as the width of the image GameHarness.paint draws.
		assertTrue(shot.posX > GameCanvas.cameraX + 176);
	}

	@Test
	public void trapsFireSpawnersSpawnAndImpactsEndInRemoval()
	{
		load("125 6 60 160 0 6 160 80 112 -40 0 2 10", "");
		Actor trap = GameHarness.find(125);
		GameHarness.tick(2);
		assertEquals("hero inside its box: wait hitPause + 1 ticks", 23, trap.phase);
		GameHarness.tick(2);
		assertNull(GameHarness.find(126));
		GameHarness.tick(1);
		Actor shot = GameHarness.find(126);
		assertEquals(12, shot.category);
		assertEquals("sequence 6 + 3 flies down", 9, shot.action);
		// Category 12 is the flying shot; the loop waits for its change into the impact.
		for(int t = 0; t < 20 && shot.category == 12; t++)
			GameHarness.tick(1);
		assertEquals("on the floor it turns into its impact", 3, shot.category);
		assertEquals(272, shot.posY);
		assertTrue(removedWithin(shot, 10));
		assertEquals("stays spent while on screen", 9, trap.phase);

		load("177 7 60 272 0 0 160 5 1000", "");
		Actor prox = GameHarness.find(177);
		GameHarness.tick(2);
		assertEquals("hero above its y and close: plays param 0", 5, prox.action);
		// Phase 6 is the one in which it plays param 0; the loop waits until that ends.
		for(int t = 0; t < 10 && prox.phase == 6; t++)
			GameHarness.tick(1);
		assertEquals("then waits 1000 ms in phase 8", 8, prox.phase);
		assertEquals(0, prox.action);
		GameHarness.tick(12);
		assertEquals(6, prox.phase);

		load("152 8 200 200 0 0 160 9 20 30", "@paths\n200 200 10 0 0 9\n120 120 11 0 0 10\n40 272 0 0 0 11");
		GameHarness.tick(32);
		Actor orb = GameHarness.find(153);
		assertEquals("spawned after interval + 1 ticks", 47, orb.category);
		int top = 999;
		for(int t = 0; t < 40 && orb.category == 47; t++)
		{
			GameHarness.tick(1);
			// A smaller y is higher on screen; going above 140 means it passed near the middle
			// path point (y 120), not straight along the line between the ends.
			top = Math.min(top, orb.posY);
		}
		assertTrue("flies the curve through the middle point", top < 140);
		assertEquals("hits the hero at the curve's end", 98, health());
		assertEquals(3, orb.category);
		assertTrue(removedWithin(orb, 10));
	}

	@Test
	public void ghostBouncerChaserAndInertBlock()
	{
		load("179 9 200 230 0 0 160 400 150 -200 -100 20", "");
		Actor ghost = GameHarness.find(179);
		GameHarness.tick(10);
		assertEquals("still while the hero faces it", 200, ghost.posX);
		GameCanvas.player.facingLeft = true;
		for(int t = 0; t < 40 && health() == 99; t++)
			GameHarness.tick(1);
		assertTrue("comes and hurts when the hero looks away", ghost.posX < 60 && health() == 98);

		load("180 10 200 230 0 0 160 3 12", "@rects\n100 150 200 100 12");
		Actor bouncer = GameHarness.find(180);
		for(int t = 0; t < 120; t++)
		{
			GameHarness.tick(1);
			// bounds holds left, top, right and bottom. Rect "100 150 200 100" spans x 100..300
			// and y 150..250, with 3 px of slack on each side.
			assertTrue("stays in rect 12", bouncer.bounds[0] >= 100 - 3 && bouncer.bounds[2] <= 300 + 3
				&& bouncer.bounds[1] >= 150 - 3 && bouncer.bounds[3] <= 250 + 3);
		}

		load("178 11 200 272 0 0 160 768 768 -1 1 -1\n181 12 300 272 0 0 160", "");
		Actor chaser = GameHarness.find(178), block = GameHarness.find(181);
		// Without startWalk the chaser stays put, so x 200 after 5 ticks shows it waits to be
		// started.
		GameHarness.tick(5);
		assertEquals(200, chaser.posX);
		assertEquals(2, block.phase);
		chaser.startWalk();
		for(int t = 0; t < 80 && health() == 99; t++)
			GameHarness.tick(1);
		assertEquals("follows the hero and hurts by param 3", 98, health());
		// The inert block has not moved from its spawn x.
		assertEquals(300, block.posX);

		// With param 2 at 0 the chaser's marker steps along the level's trail row: (wait, x) pairs
		// from the view's left edge, ended by a wait of 0.
		load("178 14 200 272 0 0 160 256 256 0 1 200", "");
		chaser = GameHarness.find(178);
		GameHarness.tick(1);
		chaser.startWalk();
		GameHarness.tick(40);
		// cameraX - 88 is the view's left edge (half the 176 px view), so the marker ends 136 px
		// into the view.
		assertEquals("the marker reaches the row's last step", 136, GameHarness.find(46).posX - (GameCanvas.cameraX - 88));
	}

	@Test
	public void specialAnimationHidesThenTheSnapshotRestores()
	{
		load("181 13 120 272 0 0 160", "");
		Actor a = GameHarness.find(181);
		GameHarness.tick(1);
		a.moveTo(150 << 8, 250 << 8);
		// as startSpecial leaves it, with a countdown of 3 set as setRestoreDelay does
		a.animFrames[0] = 3;
		a.category = 11;
		a.setSequence(4);
		GameHarness.tick(8);
		assertEquals("back to its category after the animation", 52, a.category);
		assertEquals("hidden", 0, a.flags & 0x20);
		GameHarness.tick(5);
		// The countdown stops at 1 while the saved spot is on screen.
		assertEquals("held while its spot is on screen", 1, a.animFrames[0]);
		// Moving the hero 600 px away scrolls the saved spot out of view, so the countdown can
		// finish.
		GameCanvas.player.moveTo(600 << 8, 272 << 8);
		GameHarness.tick(2);
		assertTrue(a.animFrames[0] < 0 && (a.flags & 0x20) != 0);
		assertEquals("restored at its saved spot", 120, a.posX);
		assertEquals(272, a.posY);
		assertFalse(a.isProtected());
	}
}
