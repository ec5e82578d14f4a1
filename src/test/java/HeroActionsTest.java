/*
 * Checks the hero's actions by building small levels as text, loading them through GameHarness,
 * feeding key presses tick by tick and then reading Actor.lastMode and the hero's position. room
 * bottom-aligns the given rows in a 24 x 12 grid, puts the hero record first and any extra records
 * after it, and ticks twice so tile-started actions are already set. hold and reach wrap pressing
 * and polling. All game state is static, so each room call replaces the previous level, and
 * statics that a test changes are reset in finally.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Keys drive the hero (kind 0) through its actions (Actor.lastMode), and tiles and game
// objects start theirs. Each level is a room 24 cells wide and 12 high, floor top at 176.
public class HeroActionsTest
{
	// rows: the bottom rows of the room, top first ('.' empty, '#' solid, 'H' ladder 21, '~' water
	// 9, 'w' tile 20, 'i' ice 23, 'x' spikes 17, 'z' slope 25); actors: records after the hero's.
	static Actor room(String rows, int heroX, String actors)
	{
		String[] r = rows.split("/");
		StringBuffer b = new StringBuffer("@tiles\n");
		for(int row = 0; row < 12; row++)
		{
			// Rows above the given ones stay empty. For example, with five rows given, rows 0 to 6
			// get "" and row 7 takes r[7 - 12 + 5] = r[0].
			String s = row < 12 - r.length ? "" : r[row - 12 + r.length];
			for(int col = 0; col < 24; col++)
			{
				// '.' and columns past the end of a row are not in the lookup string, so indexOf
				// returns -1 and the cell becomes tile 31.
				int i = "#Hwix~z".indexOf(col < s.length() ? s.charAt(col) : '.');
				// The array is parallel to "#Hwix~z". For example, 'x' is index 4, which gives
				// tile 17.
				b.append(i < 0 ? 31 : new int[] {6, 21, 20, 23, 17, 9, 25}[i]).append(' ');
			}
			b.append('\n');
		}
		// The room is 384 x 192, exactly 24 x 16 by 12 x 16. Because the hero record comes first,
		// the first extra record becomes GameCanvas.actors[1].
		b.append("@room\n0 0 384 192\n@actors\n0 1 ").append(heroX).append(" 176 0 0 160 0 0 0 0 0 0 0 0\n").append(actors);
		GameHarness.load(b.toString());
		// Two ticks let the tiles under the hero start their actions, which is why the tile test
		// can read mode 23 right after room returns.
		GameHarness.tick(2);
		return GameCanvas.player;
	}

	static final String FLOOR = "########################";

	static int mode()
	{
		return Actor.lastMode;
	}

	// Holds a game action (Canvas.LEFT...) or a key code (KEY_POUND, KEY_NUM0...) for n ticks.
	static void hold(int key, int n)
	{
		// MIDP game actions (UP, LEFT, FIRE...) are small numbers, while the key codes used here
		// are KEY_POUND (35) or higher. That lets one int parameter carry either kind of input.
		boolean code = key >= Canvas.KEY_POUND;
		if(code)
			GameHarness.pressKey(key);
		else
			GameHarness.press(key);
		GameHarness.tick(n);
		if(code)
			GameHarness.releaseKey(key);
		else
			GameHarness.release(key);
	}

	// Ticks until the hero is in action m (at most n ticks).
	static boolean reach(int m, int n)
	{
		// Runs no tick if the hero is already in mode m. It returns false after n ticks without
		// reaching m, and some callers ignore the result and only use it to wait.
		for(int i = 0; i < n && mode() != m; i++)
			GameHarness.tick(1);
		return mode() == m;
	}

	@Test
	public void arrowsWalkAndTheJumpAndFireKeysJumpAndAttack()
	{
		Actor p = room(FLOOR, 40, "");
		int x = p.posX;
		GameHarness.press(Canvas.RIGHT);
		GameHarness.tick(8);
		assertEquals("walking", 1, mode());
		assertTrue("walked right", p.posX > x + 24);
		GameHarness.release(Canvas.RIGHT);
		assertTrue("skids to a stand", reach(0, 10));
		GameHarness.press(Canvas.UP);
		int top = p.posY;
		boolean landed = false;
		for(int i = 0; i < 40 && !landed; i++)
		{
			GameHarness.tick(1);
			// Releases UP after the 13th tick (i counts from 0), which sets how long the jump key
			// is held.
			if(i == 12)
				GameHarness.release(Canvas.UP);
			top = Math.min(top, p.posY);
			// A landing counts only once the hero has risen above 176, is back on the floor at 176
			// and has left jump mode 3.
			landed = top < 176 && p.posY == 176 && mode() != 3;
		}
		assertTrue("left the ground: top " + top, top < 176 - 40);
		assertTrue("landed again", landed);
		assertTrue("stands or skids after landing: " + mode(), mode() == 0 || mode() == 6 || mode() == 2);
		reach(0, 10);
		x = p.posX;
		hold(Canvas.FIRE, 4);
		assertEquals("dash attack", 5, mode());
		assertTrue("lunges forward", p.posX > x + 16);
	}

	// The walk starts a jump on the jump keys (524316) whichever way it goes; input bit 2 is
	// "right held".
	@Test
	public void aJumpKeyJumpsOutOfAWalkEitherWay()
	{
		Actor p = room(FLOOR, 300, "");
		GameHarness.press(Canvas.LEFT);
		GameHarness.tick(5);
		assertEquals(1, mode());
		// LEFT is still held while UP is held for 8 ticks, so the jump starts from the walk and
		// keeps its leftward speed.
		hold(Canvas.UP, 8);
		GameHarness.release(Canvas.LEFT);
		assertEquals("jumping", 3, mode());
		assertTrue("leftwards", p.motion[2] < 0 && p.posY < 176);
		reach(0, 40);
		GameHarness.press(Canvas.RIGHT);
		GameHarness.tick(8);
		GameHarness.release(Canvas.RIGHT);
		// Walking right with no jump key leaves the hero on the floor at 176.
		assertEquals("no jump key, no jump", 176, p.posY);
	}

	@Test
	public void downNumberKeysAndFireCrouchSlideStrikeStompAndCombo()
	{
		Actor p = room(FLOOR, 40, "");
		hold(Canvas.DOWN, 8);
		assertEquals("crouching", 4, mode());
		int x = p.posX;
		hold(Canvas.KEY_NUM9, 2);
		assertEquals("sliding", 15, mode());
		assertTrue(p.posX > x);
		assertTrue(reach(0, 30));
		hold(Canvas.KEY_NUM0, 3);
		assertEquals("strike", 17, mode());
		assertTrue(reach(0, 10));
		// UP for 9 ticks puts the hero in the air. A single DOWN tick then has to start the stomp.
		hold(Canvas.UP, 9);
		hold(Canvas.DOWN, 1);
		assertEquals("stomp", 7, mode());
		assertTrue(reach(0, 30));
		assertEquals(176, p.posY);
		// An enemy of kind 41 sits 35 px in front of the hero, close enough for FIRE to start the
		// combo instead of the dash.
		room(FLOOR, 95, "41 2 130 176 0 1 160 0 24 24 -12 -24 -1\n");
		hold(Canvas.FIRE, 1);
		assertEquals("combo on the enemy in front", 11, mode());
		GameHarness.tick(6);
		assertTrue("its first blow knocks the walker back", GameCanvas.actors[1].posX > 130 + 8);
	}

	@Test
	public void tilesStartLadderWaterTile20IceSlopeAndSpikes()
	{
		// The ladder column is cell 4 (x 64 to 80), so a hero at x 72 stands in it. The water and
		// tile-20 blocks below cover x 64 to 128, which includes x 100.
		Actor p = room("....H/....H/....H/....H/" + FLOOR, 72, "");
		assertEquals("ladder", 23, mode());
		hold(Canvas.UP, 6);
		assertTrue("climbs", p.posY < 176 - 12);
		room("....~~~~/....~~~~/....~~~~/" + FLOOR, 100, "");
		assertEquals("swimming", 13, mode());
		hold(Canvas.FIRE, 1);
		assertEquals("diving", 14, mode());
		room("....wwww/....wwww/....wwww/" + FLOOR, 100, "");
		assertEquals("tile 20", 22, mode());
		// A single row string becomes the bottom row, whose top is 176, so the ice is the floor
		// under the hero.
		room("####iiii################", 100, "");
		assertEquals("ice", 24, mode());
		room(".......z/" + FLOOR, 40, "");
		GameHarness.press(Canvas.RIGHT);
		assertTrue("slides down the slope", reach(8, 20));
		GameHarness.release(Canvas.RIGHT);
		room("####x###################", 72, "");
		assertEquals("spikes hurt", 9, mode());
		// Value 3 is the hero's health; ItemsTest also checks it as health.
		assertEquals(4, GameCanvas.getValue(3));
	}

	@Test
	public void ropeSeesawAndCannonTakeTheHeroOver()
	{
		Actor p = room(FLOOR, 100, "158 2 100 60 0 0 160 5 0\n");
		GameHarness.pressKey(Canvas.KEY_NUM2);
		assertTrue("hangs on the rope", reach(29, 25));
		GameHarness.releaseKey(Canvas.KEY_NUM2);
		GameHarness.tick(2);
		// While hanging, the hero stays at the rope's x of 100.
		assertEquals(100, p.posX);
		assertTrue(p.posY < 176);

		room(FLOOR, 40, "140 2 186 170 0 0 160 0 0\n");
		hold(Canvas.KEY_NUM3, 16);
		assertTrue("rides the seesaw", reach(26, 10));
		assertEquals(GameCanvas.actors[1], Actor.activeSeesaw);

		p = room(FLOOR, 40, "132 2 150 156 0 0 160 330 0 30 -1 0 0 0 0 0 330\n");
		GameHarness.press(Canvas.RIGHT);
		assertTrue("in the cannon", reach(27, 20));
		GameHarness.release(Canvas.RIGHT);
		GameHarness.tick(3);
		assertEquals("held in it", 150, p.posX);
		// Firing keeps the hero in mode 27 but moves it more than 10 px left and 20 px up from the
		// cannon.
		hold(Canvas.FIRE, 3);
		assertEquals(27, mode());
		assertTrue("shot up and left: " + p.posX + "," + p.posY, p.posX < 150 - 10 && p.posY < 176 - 20);
	}

	@Test
	public void carriedObjectsArePickedUpAndThrown()
	{
		room(FLOOR, 60, "33 2 66 176 0 0 160 0 0 0\n");
		Actor rock = GameCanvas.actors[1];
		hold(Canvas.FIRE, 1);
		assertEquals("picked up", rock, Actor.target);
		assertTrue("aiming", reach(31, 10));
		assertNotNull("with an aim mark", Actor.linkedActor);
		hold(Canvas.FIRE, 1);
		// The rock is picked up first and goes into aiming mode 31 with an aim mark; the second
		// FIRE throws it. The ball of kind 144 further down skips aiming and goes straight back to
		// mode 0.
		assertEquals("thrown", 5, rock.phase);
		assertTrue(rock.motion[2] > 0);
		assertNull("let go", Actor.target);
		assertTrue(reach(0, 10));
		GameHarness.tick(3);
		assertEquals("not aiming again", 0, mode());

		room(FLOOR, 60, "144 2 66 176 0 0 160 0 0 0\n");
		Actor ball = GameCanvas.actors[1];
		hold(Canvas.FIRE, 1);
		assertEquals(ball, Actor.target);
		assertTrue(reach(0, 10));
		hold(Canvas.FIRE, 1);
		assertEquals("thrown straight", 5120, ball.motion[2]);
		assertNull(Actor.target);

		room(FLOOR, 60, "144 2 66 176 0 0 160 0 0 0\n");
		ball = GameCanvas.actors[1];
		hold(Canvas.FIRE, 1);
		assertTrue(reach(0, 10));
		// A strike while carrying has to push the ball out of the hero's hold, past x 100.
		hold(Canvas.KEY_NUM0, 3);
		assertEquals("strike", 17, mode());
		GameHarness.tick(16);
		assertTrue("the strike kicks the carried ball away: " + ball.posX, ball.posX > 100);
		assertNull("and lets go of it", Actor.target);
	}

	@Test
	public void springWindAndStaggerStartTheirActions()
	{
		room(FLOOR, 40, "134 2 120 176 0 0 160 0 -1\n");
		GameHarness.press(Canvas.RIGHT);
		assertTrue("spring jump", reach(3, 20));
		GameHarness.release(Canvas.RIGHT);
		Actor p = room(FLOOR, 100, "135 2 100 120 0 0 160 0\n");
		GameHarness.pressKey(Canvas.KEY_NUM2);
		assertTrue("up-draft", reach(30, 20));
		GameHarness.releaseKey(Canvas.KEY_NUM2);
		int y = p.posY;
		GameHarness.tick(3);
		assertTrue("carried up", p.posY < y);
		room(FLOOR, 60, "160 2 100 176 0 0 160 1 2 0\n");
		GameHarness.press(Canvas.RIGHT);
		assertTrue("stagger", reach(12, 10));
		GameHarness.release(Canvas.RIGHT);
	}

	@Test
	public void poundTogglesFreeMoveOnlyWhileActive2()
	{
		Actor p = room(FLOOR, 100, "");
		// Pound does nothing while Actor.freeMoveEnabled is false.
		hold(Canvas.KEY_POUND, 1);
		assertFalse(p.freeMove);
		Actor.freeMoveEnabled = true;
		try
		{
			hold(Canvas.KEY_POUND, 1);
			assertTrue(p.freeMove);
			int x = p.posX;
			hold(Canvas.UP, 2);
			hold(Canvas.RIGHT, 2);
			// Two ticks at 27 px each, checked within a small tolerance. In free move the hero is
			// not pulled down and takes no action.
			assertEquals("moves freely up", 176 - 2 * 27 - 1, p.posY, 2);
			assertEquals(x + 2 * 27, p.posX, 1);
			assertEquals("no action taken", 0, mode());
			hold(Canvas.KEY_POUND, 1);
			assertFalse(p.freeMove);
		}
		finally
		{
			// Restores both statics so later tests do not start in free move.
			Actor.freeMoveEnabled = false;
			p.freeMove = false;
		}
	}
}
