import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ItemsTest
{
	// A room 40 cells wide with a floor, the hero at x 40 and the given actor records.
	static String level(String actors)
	{
		// The hero record is at x 40 and y 272, the floor top of this room.
		return GameHarness.room(40, 272, actors);
	}

	static int countKind(int kind)
	{
		int n = 0;
		for(int i = 0; i < GameCanvas.actorCount; i++)
		{
			if(GameCanvas.actors[i].kind == kind)
				n++;
		}
		return n;
	}

	static void tickAndPaint(int n)
	{
		for(int i = 0; i < n; i++)
		{
			GameHarness.tick(1);
			GameHarness.paint();
		}
	}

	// level1's items zone: the extra life and the five counter icons on the hero's way.
	@Test
	public void heroPicksUpALifeAndAFullSetOfIcons()
	{
		GameHarness.start();
		GameCanvas.loadTables();
		GameCanvas.loadLevel(1);
		// counterCount is static and keeps its value from earlier tests unless reset.
		Actor.counterCount = 0;
		// Command 0 is used here to place the hero at (2584, 272).
		GameCanvas.player.handleCommand(0, 2584, 272, 3);
		GameHarness.press(Canvas.RIGHT);
		tickAndPaint(12);
		assertEquals("the life item adds a life", 4, GameCanvas.getValue(5));
		assertEquals(0, countKind(160));
		tickAndPaint(14);
		assertTrue("icons fly to the counter", Actor.counterCount >= 2 && Actor.counterTimer > 0);
		tickAndPaint(12);
		GameHarness.release(Canvas.RIGHT);
		assertEquals(5, Actor.counterCount);
		// The life for a full set arrives only after the counter has shown the set, which the
		// painted ticks below allow.
		assertEquals("no bonus before the set is shown", 4, GameCanvas.getValue(5));
		tickAndPaint(40);
		assertEquals("a full set gives a life", 5, GameCanvas.getValue(5));
		assertEquals(0, countKind(162));
	}

	// The taken item's record stays away after the view has left it; an item left alone comes
	// back; a partial set gives nothing.
	@Test
	public void takenItemDoesNotComeBack()
	{
		// This is a life (kind 160, id 400) at x 100 and an icon (kind 162, id 401) at x 200.
		GameHarness.load(level("160 400 100 272 0 0 160 1 0 0\n162 401 200 272 0 0 160 1 4 0\n"));
		Actor.counterCount = 0;
		GameHarness.press(Canvas.RIGHT);
		tickAndPaint(9);
		GameHarness.release(Canvas.RIGHT);
		tickAndPaint(6);
		assertEquals(4, GameCanvas.getValue(5));
		assertEquals(0, countKind(160));
		assertEquals(1, countKind(162));
		GameCanvas.player.handleCommand(0, 620, 272, 3);
		tickAndPaint(4);
		// At x 620 the view is far enough that both records are released.
		assertEquals("both records are out of range", 0, countKind(160) + countKind(162));
		GameCanvas.player.handleCommand(0, 100, 272, 3);
		tickAndPaint(4);
		assertEquals("the taken life stays taken", 0, countKind(160));
		assertEquals(4, GameCanvas.getValue(5));
		assertEquals("the untouched icon is back", 1, countKind(162));
		GameCanvas.player.handleCommand(0, 200, 272, 3);
		tickAndPaint(60);
		assertEquals(1, Actor.counterCount);
		assertEquals("one icon gives no life", 4, GameCanvas.getValue(5));
	}

	// FIRE beside level 1's chest: the hero's use animation opens it at its step 3, the item named
	// by the chest's entry rises over the hero, is held up and used (health +1), and the chest
	// stays open.
	@Test
	public void fireOpensAChestAndItsItemIsUsed()
	{
		GameHarness.start();
		// Health is set to 3 so that the item's +1 shows as 4.
		GameCanvas.setValue(3, 3, false);
		GameCanvas.player.handleCommand(0, 3150, 272, 3);
		GameHarness.tick(3);
		GameHarness.press(Canvas.FIRE);
		GameHarness.tick(1);
		GameHarness.release(Canvas.FIRE);
		assertEquals("use action", 18, Actor.lastMode);
		GameHarness.tick(12);
		assertEquals("an item came out", 1, countKind(2));
		GameHarness.tick(8);
		assertEquals("the hero holds it up", 60, GameCanvas.player.action);
		GameHarness.tick(8);
		assertEquals("used up", 0, countKind(2));
		assertEquals("health +1", 4, GameCanvas.getValue(3));
		assertEquals(0, Actor.lastMode);
		assertEquals("the chest stays open", 37, GameHarness.find(163).phase);
	}
}
