/*
 * Checks level events. Trigger zones start events, and messages are counted by how often
 * messageTicks rises between ticks. isLocked and isBusy follow the run, and the hero commands that
 * events use are driven through handleCommand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class EventsTest
{
	/**
	 * Shared by tickCounting and reset to 0 by each test before it counts.
	 */
	static int messages;

	// Ticks n times and counts the messages that start meanwhile.
	static void tickCounting(int n)
	{
		for(int i = 0; i < n; i++)
		{
			int before = GameCanvas.messageTicks;
			GameHarness.tick(1);
			// Painted each tick, as the running game would, between the tick and the check on
			// messageTicks.
			GameHarness.paint();
			if(GameCanvas.messageTicks > before)
				messages++;
		}
	}

	// level1's trigger zone 420 runs event 41: the hero walks on to x 3120, then a message shows.
	@Test
	public void triggerZoneRunsItsEvent()
	{
		GameHarness.start();
		GameCanvas.loadTables();
		GameCanvas.loadLevel(1);
		// Command 0 at stage 3 places the hero at x 2900, just short of the zone, as
		// commandsTeleportAndWalkTheHero shows.
		GameCanvas.player.handleCommand(0, 2900, 272, 3);
		messages = 0;
		GameHarness.press(Canvas.RIGHT);
		int t = 0;
		// Waits at most 30 ticks for the event to take control.
		while(!GameCanvas.isLocked() && t++ < 30)
			tickCounting(1);
		GameHarness.release(Canvas.RIGHT);
		assertEquals(1, GameCanvas.events[41]);
		tickCounting(40);
		assertTrue("walked to the point", Math.abs(GameCanvas.player.posX - 3120) < 32);
		assertTrue(GameCanvas.isBusy());
		tickCounting(40);
		assertFalse(GameCanvas.isLocked());
		assertEquals("the event ran once", 1, messages);
		assertEquals("and is re-armed", 0, GameCanvas.events[41]);
	}

	// A zone the hero walks through fires once; once the event is over it fires again on the way
	// back.
	@Test
	public void zoneFiresOncePerPassAndRearms()
	{
		GameHarness.load(ItemsTest.level("164 420 200 208 0 0 160 48 64 0 5 0 0\n") + "@events\n5 0 5 3 20\n");
		messages = 0;
		GameHarness.press(Canvas.RIGHT);
		tickCounting(40);
		GameHarness.release(Canvas.RIGHT);
		tickCounting(20);
		assertEquals(1, messages);
		assertFalse(GameCanvas.isLocked());
		GameHarness.press(Canvas.LEFT);
		tickCounting(40);
		GameHarness.release(Canvas.LEFT);
		assertEquals(2, messages);
	}

	@Test
	public void commandsTeleportAndWalkTheHero()
	{
		GameHarness.load(ItemsTest.level(""));
		GameHarness.tick(2);
		Actor hero = GameCanvas.player;
		hero.handleCommand(0, 300, 240, 1);
		// 40 is the hero's starting x from ItemsTest.level, so nothing moved.
		assertEquals("stage 1 is ignored", 40, hero.posX);
		hero.handleCommand(0, 300, 240, 3);
		assertEquals(300, hero.posX);
		assertEquals(240, hero.posY);
		// bounds[3] is the bottom edge, which follows posY.
		assertEquals("the bounds move along", 240, hero.bounds[3]);
		hero.handleCommand(0, 300, 272, 3);
		GameHarness.tick(2);
		assertEquals(300, hero.posX);
		hero.handleCommand(1, 120, 272, 3);
		GameHarness.tick(40);
		// walkTargetX goes back to -1 once the walk has ended; the walk stops within 32 px of the
		// target.
		assertEquals(-1, Actor.walkTargetX);
		assertTrue("walked left to the point", Math.abs(hero.posX - 120) < 32);
	}
}
