import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

// Moving and timed objects: each category's own update, driven by records.
public class ObjectsTest
{
	@After
	public void releaseKeys()
	{
		// Keys are static state, and one left held would drive the hero in the next test.
		GameCanvas.clearKeys();
	}

	// A room 40 columns wide with a floor at y 272 and walls at both ends; the hero stands at
	// (x, y), then the records and sections follow. One tick spawns the records.
	static void play(int x, int y, String records, String sections)
	{
		GameHarness.load(GameHarness.room(x, y, records + "\n" + sections));
		GameHarness.tick(1);
	}

	static Actor hero()
	{
		return GameCanvas.player;
	}

	static int hp()
	{
		return GameCanvas.getValue(3);
	}

	static boolean carried()
	{
		// Bit 0x10000000 of the hero's flags is set while a platform carries it.
		return (hero().flags & 0x10000000) != 0;
	}

	// Runs ticks until the actor's x reaches x (at most max ticks); returns the ticks run.
	static int tickUntilX(Actor a, int x, int max)
	{
		int t = 0;
		while(a.posX != x && t < max)
		{
			GameHarness.tick(1);
			t++;
		}
		// Fails if x is not reached within max ticks, so overshooting it also fails.
		assertEquals(x, a.posX);
		return t;
	}

	@Test
	public void zoneObjectsActInLevel1()
	{
		GameHarness.start();
		GameCanvas.loadTables();
		GameCanvas.loadLevel(1);
		hero().moveTo(1940 << 8, 272 << 8);
		GameHarness.tick(2);
		Actor platform = GameHarness.find(133);
		int platformX = platform.posX;
		GameHarness.press(Canvas.RIGHT);
		while(hero().posX < 2000)
			GameHarness.tick(1);
		GameHarness.release(Canvas.RIGHT);
		int[] saved = hero().animFrames;
		// animFrames[1] and [2] hold the respawn point set by the checkpoint.
		assertTrue("checkpoint claimed", saved[1] > 1950 && saved[1] < 1990 && saved[2] == 272);
		assertEquals(6, GameHarness.find(145).phase);
		assertTrue("platform on its path", platform.posX != platformX && platform.posY == 200);
		int lives = GameCanvas.getValue(5);
		hero().kill();
		for(int t = 0; t < 40 && hero().posX != saved[1]; t++)
			GameHarness.tick(1);
		assertEquals("back at the checkpoint", saved[1], hero().posX);
		assertEquals(lives - 1, GameCanvas.getValue(5));
	}

	@Test
	public void platformFollowsItsPathCarriesTheHeroAndCrumbles()
	{
		String path = "@paths\n120 200 2 0 0 1\n200 200 1 0 1000 2\n";
		// The hero at y 120 drops onto platform 133 at (120, 200), which follows the path below.
		play(130, 120, "133 10 120 200 0 0 160 2 1", path);
		Actor p = GameHarness.find(133);
		hero().setAction(2);
		GameHarness.tick(6);
		assertTrue(carried());
		int dx = hero().posX - p.posX;
		tickUntilX(p, 200, 60);
		assertEquals("the hero rides along", dx, hero().posX - p.posX);
		// 1000 ms at node 2 are 12 ticks
		GameHarness.tick(12);
		assertEquals(200, p.posX);
		GameHarness.tick(2);
		assertTrue("heads back", p.posX < 200);

		play(130, 120, "137 10 120 200 0 0 160 1 1", path.replace("1000", "500"));
		p = GameHarness.find(137);
		hero().setAction(2);
		GameHarness.tick(4);
		// Bit 31 of the platform's phase is set once the hero has claimed it.
		assertTrue("claimed while moving", carried() && (p.phase & 0x80000000) != 0);
		GameHarness.tick(12);
		assertEquals(9, p.phase);
		for(int t = 0; t < 30 && p.posY < 272; t++)
			GameHarness.tick(1);
		GameHarness.tick(8);
		// 0xa0 is the record's flags 160; both bits are cleared once the platform is gone.
		assertEquals("gone after landing", 0, p.flags & 0xa0);
		// it comes back where it started once that spot is out of view
		hero().moveTo(300 << 8, 272 << 8);
		for(int t = 0; t < 30 && (p.flags & 0xa0) == 0; t++)
			GameHarness.tick(1);
		assertEquals(120, p.posX);
		assertEquals(200, p.posY);
		assertEquals(0xa0, p.flags & 0xa0);
	}

	@Test
	public void gridBreaksFromBelowAndKeepsItsBrokenCells()
	{
		// 3 x 2 cells over columns 12-14, rows 10-11; entry 5 sits in the middle lower cell
		play(208, 272, "138 10 192 168 0 0 160 2 0 0 3 2 5 -1", "@entries\n208 184 0 11 0 0 0 0 0 5\n");
		Actor g = GameHarness.find(138);
		assertEquals(0, g.grid[1][1]);
		assertEquals(-1, g.grid[0][1]);
		assertEquals(10, GameCanvas.tileAt(12, 10, 0));
		GameHarness.press(Canvas.UP);
		for(int t = 0; t < 20 && g.grid[1][1] != -2; t++)
			GameHarness.tick(1);
		GameHarness.release(Canvas.UP);
		assertEquals("broken by the jump", -2, g.grid[1][1]);
		GameHarness.tick(10);
		// The cell above the break stays -1 while the hero is under it.
		assertEquals("held while the hero is under it", -1, g.grid[1][0]);
		hero().moveTo(300 << 8, 272 << 8);
		GameHarness.tick(1);
		assertEquals("the cell above fell", -2, g.grid[1][0]);
		assertEquals(31, GameCanvas.tileAt(13, 10, 1));
		assertEquals(0, GameCanvas.tileAt(13, 10, 0));
		assertNotNull("a piece fell", GameHarness.find(11));
		assertEquals("out of the hero's reach", -1, g.grid[2][0]);

		// away and back: the grid is built again with the broken cells open, the others solid
		hero().moveTo(600 << 8, 272 << 8);
		GameHarness.tick(3);
		assertNull(GameHarness.find(138));
		hero().moveTo(40 << 8, 272 << 8);
		GameHarness.tick(3);
		g = GameHarness.find(138);
		// After the rebuild, cells broken earlier read -3 instead of -2.
		assertEquals(-3, g.grid[1][0]);
		assertEquals(-3, g.grid[1][1]);
		assertEquals(-1, g.grid[2][1]);
		assertEquals(31, GameCanvas.tileAt(13, 11, 1));
		assertEquals(6, GameCanvas.tileAt(14, 11, 1));
		assertEquals(10, GameCanvas.tileAt(14, 11, 0));
	}

	@Test
	public void springWindAndCrusherActOnTheHero()
	{
		play(40, 272, "157 10 100 272 0 0 160 3 -1", "");
		Actor spring = GameHarness.find(157);
		GameHarness.press(Canvas.RIGHT);
		for(int t = 0; t < 20 && Actor.lastMode != 3; t++)
			GameHarness.tick(1);
		GameHarness.release(Canvas.RIGHT);
		assertEquals("launched in a high jump", 3, Actor.lastMode);
		assertEquals(100, hero().posX);
		assertEquals(1, spring.action);
		GameHarness.tick(3);
		assertTrue("up", hero().posY < 260);
		GameHarness.tick(8);
		assertTrue("over to the right", hero().posX > 112);
		assertEquals(0, spring.action);

		play(100, 272, "159 10 100 272 0 0 160 0", "");
		assertEquals(30, Actor.lastMode);
		// motion[1] is -128 as soon as the up-draft action starts.
		assertEquals(-128, hero().motion[1]);
		GameHarness.tick(10);
		assertTrue("lifted", hero().posY < 260);

		// The crusher's parameter 4 is the tick count it stays in each phase.
		play(40, 272, "154 10 200 272 0 0 160 4", "");
		Actor crusher = GameHarness.find(154);
		assertEquals(2, crusher.phase);
		GameHarness.tick(4);
		assertEquals("opens after 4 ticks", 3, crusher.phase);
		assertEquals(1, crusher.action);
		hero().moveTo(200 << 8, 272 << 8);
		GameHarness.tick(4);
		assertEquals(6, hp());
		GameHarness.tick(1);
		assertEquals("closes", 2, crusher.phase);
		assertEquals(0, hp());
	}

	@Test
	public void hazardsHurtTheHero()
	{
		// on 4 ticks, off 4: only the on part hurts (the frame count is the clock)
		GameCanvas.frameCount = 3;
		play(100, 272, "141 10 100 272 0 0 160 4 4 0", "");
		assertEquals(1, GameHarness.find(141).action);
		assertEquals(6, hp());
		GameCanvas.frameCount = 7;
		GameHarness.tick(1);
		assertEquals(0, GameHarness.find(141).action);
		assertEquals(5, hp());

		// 8 ticks at rest, then the sequences 3, 0 (held 24 - 12 ticks) and 1; the rest is safe
		GameCanvas.frameCount = 0;
		play(100, 272, "142 10 100 272 0 0 160 24 8 0", "");
		assertEquals(2, GameHarness.find(142).action);
		assertEquals(6, hp());
		GameCanvas.frameCount = 15;
		GameHarness.tick(1);
		assertEquals(0, GameHarness.find(142).action);
		assertEquals(4, hp());

		// four balls 30 px out, turning 10 degrees a frame; at 90 degrees one hangs into the hero
		GameCanvas.frameCount = 4;
		play(100, 272, "136 10 100 200 0 0 160 30 10 4 0", "");
		Actor ring = GameHarness.find(136);
		assertEquals(6, hp());
		GameCanvas.frameCount = 8;
		GameHarness.tick(1);
		assertEquals(0, ring.params[0]);
		assertEquals(30, ring.params[1]);
		assertEquals(5, hp());

		// five 10-px links hanging straight down at first; the tip reaches the hero's head
		play(100, 272, "139 10 100 180 0 0 160 5 60 10 50", "");
		Actor chain = GameHarness.find(139);
		assertEquals(50, chain.params[16]);
		assertEquals(10, chain.angle);
		assertEquals(5, hp());

		// node 10 sets sequence 3 (type 9), then the hazard moves 2 px a tick to node 11
		play(300, 272, "149 10 100 250 0 0 160 10 -1 2 2", "@paths\n100 250 11 9 3 10\n200 250 10 0 0 11\n");
		Actor mover = GameHarness.find(149);
		assertEquals(3, mover.action);
		GameHarness.tick(10);
		assertEquals(118, mover.posX);
		hero().moveTo(130 << 8, 272 << 8);
		GameHarness.tick(2);
		assertEquals("its own damage", 4, hp());
	}

	@Test
	public void checkpointSetsTheRespawnPoint()
	{
		play(40, 272, "145 10 100 272 0 0 160", "");
		Actor checkpoint = GameHarness.find(145);
		assertEquals(11, checkpoint.action);
		GameHarness.press(Canvas.RIGHT);
		while(checkpoint.phase != 6)
			GameHarness.tick(1);
		// The respawn x is the hero's x plus 8 at the tick the checkpoint reaches phase 6.
		int x = hero().posX + 8;
		assertEquals(12, checkpoint.action);
		GameHarness.tick(10);
		GameHarness.release(Canvas.RIGHT);
		assertEquals(x, hero().animFrames[1]);
		assertEquals(272, hero().animFrames[2]);
		assertEquals(13, checkpoint.action);
		hero().kill();
		for(int t = 0; t < 40 && hero().posX != x; t++)
			GameHarness.tick(1);
		assertEquals(x, hero().posX);
		assertEquals(2, GameCanvas.getValue(5));
	}

	@Test
	public void particlesSeesawBarrelAndRopeUpdate()
	{
		play(200, 272, "106 10 100 200 0 0 160\n168 11 160 272 0 0 160\n"
				+ "130 12 100 120 0 0 160 0 90 180 270 -1 0 0 0 0 180\n161 13 60 200 0 0 160 4 1", "");
		Actor particles = GameHarness.find(106), seesaw = GameHarness.find(168), barrel = GameHarness.find(130), rope = GameHarness.find(161);
		// the field scrolls 2.5 px a tick
		GameHarness.tick(2);
		// 640 is 2.5 * 256. Three ticks, counting the spawn tick, give 3 * 640.
		assertEquals(3 * 640, particles.params[0]);
		seesaw.angle = 40;
		GameHarness.tick(1);
		// The seesaw relaxes 6 degrees a tick toward level, the same amount either way.
		assertEquals(34, seesaw.angle);
		seesaw.angle = -40;
		GameHarness.tick(1);
		assertEquals(-34, seesaw.angle);
		// the idle barrel shows its first heading, 180 degrees: direction frame 4
		assertEquals(180, barrel.params[1]);
		assertEquals(16, barrel.action);
		assertEquals(0, rope.params[1]);
		hero().moveTo(60 << 8, 272 << 8);
		GameHarness.tick(1);
		assertEquals("grabbed", 29, Actor.lastMode);
		GameHarness.tick(2);
		assertEquals("swings", 2 * 3072, rope.params[1]);
	}
}
