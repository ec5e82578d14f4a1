import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Damage, death and lives: the hero walks into a kind-241 touch enemy standing at x 160
// on a flat floor (top 144). Values: 3 health, 5 lives, 8 max health.
public class DamageTest
{
	static Actor start()
	{
		return start(60, "");
	}

	// The same room with the hero at heroX and more records.
	static Actor start(int heroX, String more)
	{
		// The hero comes first; the kind-241 enemy stands at (160, 144), and more records follow
		// it.
		GameHarness.load(MovementTest.level(new String[] {
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"####################"}, null, MovementTest.hero(heroX, 144, 160) + "241 2 160 144 0 0 160 0 0\n" + more));
		return GameCanvas.player;
	}

	// Walks right until health drops (at most 30 ticks); returns with RIGHT still held.
	static void walkIntoEnemy()
	{
		int health = GameCanvas.getValue(3);
		GameHarness.press(Canvas.RIGHT);
		// The 30-tick bound keeps the test from hanging if the enemy never hits.
		for(int i = 0; i < 30 && GameCanvas.getValue(3) == health; i++)
			GameHarness.tick(1);
	}

	@Test
	public void touchHurtsAndPushesBackThenInvulnerable()
	{
		Actor p = start();
		try
		{
			walkIntoEnemy();
			// Health starts at 6 here, so one point lost leaves 5.
			assertEquals("one point of health lost", 5, GameCanvas.getValue(3));
			assertTrue("invulnerable", p.timer > 0);
			int x = p.posX;
			GameHarness.tick(6);
			// Knockback carries the hero at least 8 px back within 6 ticks.
			assertTrue("pushed away from the enemy: " + x + " -> " + p.posX, p.posX <= x - 8);
			// still walking right: through the enemy while the timer runs
			for(int i = 0; i < 12; i++)
				GameHarness.tick(1);
			assertTrue("walked past the enemy", p.bounds[0] > 172);
			assertEquals("no damage while invulnerable", 5, GameCanvas.getValue(3));
		}
		finally
		{
			// Released in finally, so RIGHT is not left down when an assertion fails.
			GameHarness.release(Canvas.RIGHT);
		}
	}

	@Test
	public void lastHealthRestartsHeroWithOneLifeLess()
	{
		Actor p = start();
		// Leaves one point of health, so the next hit is the last.
		GameCanvas.setValue(3, 1, false);
		int lives = Actor.getLives();
		walkIntoEnemy();
		// Released before the restart, so the restarted hero stands at its start instead of
		// walking off.
		GameHarness.release(Canvas.RIGHT);
		assertEquals(0, GameCanvas.getValue(3));
		GameHarness.tick(30);
		assertEquals("game goes on", 0, GameCanvas.gameState);
		assertEquals("health refilled", GameCanvas.getValue(8), GameCanvas.getValue(3));
		assertEquals("one life taken", lives - 1, Actor.getLives());
		assertEquals("back at the start", 60, p.posX);
		assertEquals(144, p.posY);
	}

	// A health item touched in the knockback of the last health point gives that point back.
	@Test
	public void healthTakenInTheLastKnockbackSavesTheHero()
	{
		// The health item (kind 2) lies at x 120, behind the hero at 140, where the knockback
		// carries it.
		Actor p = start(140, "2 3 120 144 0 0 160 1 0 0\n");
		GameCanvas.setValue(3, 1, false);
		int lives = Actor.getLives();
		walkIntoEnemy();
		GameHarness.release(Canvas.RIGHT);
		GameHarness.tick(40);
		assertEquals(1, GameCanvas.getValue(3));
		assertEquals("no life taken", lives, Actor.getLives());
		assertTrue("not sent back to the start", p.posX < 140);
	}

	@Test
	public void noLivesLeftEndsGame()
	{
		start();
		GameCanvas.setValue(3, 1, false);
		// No lives left, so losing the last health point ends the game.
		GameCanvas.setValue(5, 0, false);
		walkIntoEnemy();
		GameHarness.release(Canvas.RIGHT);
		GameHarness.tick(30);
		assertEquals(GameCanvas.GAME_OVER, GameCanvas.gameState);
	}

	// A pit floor (tile 15) under the hero stops the view; the hero is lost after its roll and
	// starts again with one life less, and the view follows again.
	@Test
	public void pitFloorHoldsTheViewUntilTheRestart()
	{
		// Rows 17 and below are floor (tile 6), except columns 10-13 of row 17, which are the pit
		// floor (tile 15).
		StringBuffer b = new StringBuffer("@tiles\n");
		for(int r = 0; r < 20; r++)
		{
			for(int c = 0; c < 40; c++)
				b.append(r == 17 && c >= 10 && c < 14 ? " 15" : r >= 17 || c == 0 || c == 39 ? " 6" : " 31");
			b.append('\n');
		}
		// With 16 px tiles, the floor top is 17 * 16 = 272, and the room is 40 * 16 = 640 wide.
		GameHarness.load(b.append("@room\n0 0 640 320\n@actors\n").append(MovementTest.hero(60, 272, 160)).toString());
		int lives = Actor.getLives();
		GameHarness.press(Canvas.RIGHT);
		// Walks right until the view locks, for at most 40 ticks.
		for(int t = 0; t < 40 && !GameCanvas.cameraLocked; t++)
			GameHarness.tick(1);
		GameHarness.release(Canvas.RIGHT);
		assertTrue("the view stops", GameCanvas.cameraLocked);
		int cameraX = GameCanvas.cameraX;
		GameHarness.tick(3);
		assertEquals(cameraX, GameCanvas.cameraX);
		GameHarness.tick(40);
		assertEquals("one life taken", lives - 1, Actor.getLives());
		assertFalse("the view follows again", GameCanvas.cameraLocked);
		assertEquals(60, GameCanvas.player.posX);
	}
}
