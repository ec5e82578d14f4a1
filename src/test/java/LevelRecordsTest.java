/*
 * Checks that level records become actors only while near the view, are released when far and
 * spawn again on return, and that each load reads the level's rects, entries and paths afresh.
 * slot maps a record id to its index in recOffset, whose entries point into levelData with the id
 * one past the offset. slotActors and recState are indexed by that same slot. drawn samples one
 * pixel of a painted frame at the actor's screen position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// Level records become actors near the view (GameCanvas.spawnRecords, Actor.loadFromData) and are
// released when far (Actor.release, GameCanvas.freeSlot); the level's tables are replayed.
public class LevelRecordsTest
{
	// The slot of the record with this id.
	static int slot(int id)
	{
		for(int i = 0; i < GameCanvas.recOffset.length; i++)
		{
			if(GameCanvas.levelData[GameCanvas.recOffset[i] + 1] == id)
				return i;
		}
		// An id that is absent fails the test at once instead of returning a slot.
		throw new AssertionError("no record " + id);
	}

	static boolean drawn(Image image, Actor a)
	{
		int[] px = new int[1];
		// Uses the same camera offsets as the painted frame. The pixel sampled is 8 px above posY.
		int x = a.posX - GameCanvas.cameraX + 88, y = a.posY - 8 - GameCanvas.cameraY + 91 + 26;
		image.getRGB(px, 0, 1, x, y, 1, 1);
		// Counts as drawn only when visibility is 0 and the pixel's RGB, with alpha masked off, is
		// not 0x5080c0.
		return a.visibility == 0 && (px[0] & 0xffffff) != 0x5080c0;
	}

	@Test
	public void signsOfTheStartAppearAsTheHeroWalks()
	{
		GameHarness.start();
		GameCanvas.loadLevel(1);
		GameHarness.tick(2);
		Actor near = GameCanvas.slotActors[slot(2)];
		assertNotNull("the sign by the start is an actor", near);
		assertTrue("and is drawn", drawn(GameHarness.paint(), near));
		assertNull("the sign on the hill waits", GameCanvas.slotActors[slot(3)]);
		GameHarness.press(Canvas.RIGHT);
		// Walks right until x reaches 500, for at most 100 ticks.
		for(int i = 0; i < 100 && GameCanvas.player.posX < 500; i++)
			GameHarness.tick(1);
		GameHarness.release(Canvas.RIGHT);
		GameHarness.tick(1);
		Actor hill = GameCanvas.slotActors[slot(3)];
		assertNotNull("the sign on the hill came to life", hill);
		assertTrue("and is drawn", drawn(GameHarness.paint(), hill));
	}

	// An 80 x 20 room with a floor, a rect, entries (two counted as type 0, one as type 5, one
	// type-2 subtype-4 with param 77) and a path node.
	static String level(String actors)
	{
		StringBuffer b = new StringBuffer("@tiles\n");
		for(int r = 0; r < 20; r++)
		{
			for(int c = 0; c < 80; c++)
				b.append(r < 17 ? "31 " : "6 ");
			b.append('\n');
		}
		return b.append("@room\n0 0 1280 320\n@actors\n0 1 40 272 0 0 160 0 0 0 0 0 0 0 0\n").append(actors)
			.append("@rects\n0 0 100 100 7\n@entries\n10 10 0 0 1 0 0 0 0 1\n20 10 0 0 4 0 0 0 0 2\n")
			.append("30 10 0 5 0 0 0 0 0 3\n40 10 0 2 4 77 0 0 0 4\n@paths\n100 200 2 0 0 1\n").toString();
	}

	static void moveView(int x)
	{
		// Positions passed to moveTo are shifted left by 8. The two ticks let spawning and
		// releasing run around the new view.
		GameCanvas.player.moveTo(x << 8, 272 << 8);
		GameHarness.tick(2);
	}

	@Test
	public void nearRecordsSpawnFarOnesWaitAndReleasedOnesComeBack()
	{
		// 2 near, facing left with extra data; 3 and 4 far to the right
		GameHarness.load(level("96 2 130 272 0 1 161 5 -6\n96 3 1100 272 0 0 160 0 0 0 0 0 0 0 0\n96 4 900 250 0 0 160\n"));
		GameHarness.tick(1);
		Actor a = GameCanvas.slotActors[slot(2)];
		assertNotNull(a);
		assertEquals(96, a.kind);
		assertEquals(2, a.actorId);
		assertEquals(130, a.posX);
		assertEquals(272, a.posY);
		// The actor's flags are the record's 161 combined with the kind's table value at index 8.
		assertEquals(161 | Actor.readLookupAt(96, 8), a.flags);
		assertTrue(a.facingLeft);
		assertEquals(1, a.action);
		assertEquals(-6, a.getParam(1));
		assertEquals(9, a.params.length);
		assertEquals("size of the kind", Actor.readLookupAt(96, 6), a.getWidth());
		assertEquals(Actor.readLookupAt(96, 7), a.getHeight());
		assertEquals(Actor.readLookupAt(96, 9), a.drawLayer);
		assertNull("far records wait", GameCanvas.slotActors[slot(3)]);
		assertNull(GameCanvas.slotActors[slot(4)]);

		moveView(1000);
		assertNotNull("the view came near", GameCanvas.slotActors[slot(3)]);
		assertEquals(1100, GameCanvas.slotActors[slot(3)].posX);
		assertNotNull(GameCanvas.slotActors[slot(4)]);
		assertNull("the left-behind record was released", GameCanvas.slotActors[slot(2)]);
		// State 2 marks a record whose actor was released.
		assertEquals(2, GameCanvas.recState[slot(2)]);

		// a protected actor stays, an unprotected one goes, and each record spawns again
		Actor kept = GameCanvas.slotActors[slot(4)];
		// With this phase and timer the actor counts as protected and stays even when its record
		// is far from the view.
		kept.phase = 8;
		kept.timer = 100;
		moveView(40);
		assertTrue("protected", kept == GameCanvas.slotActors[slot(4)]);
		assertNull(GameCanvas.slotActors[slot(3)]);
		Actor again = GameCanvas.slotActors[slot(2)];
		assertNotNull("back in view, the record spawned again", again);
		// Spawning again builds a new actor from the record, so the position is read from the
		// record again, not kept from the old actor.
		assertTrue(again != a);
		assertEquals(130, again.posX);
		moveView(1000);
		assertNotNull(GameCanvas.slotActors[slot(3)]);
	}

	@Test
	public void levelTablesAreReplayedPerLevel()
	{
		GameHarness.load(level(""));
		assertEquals(0, Actor.findRect(7));
		assertEquals("type 0 entries but subtypes 4 and 8", 1, GameCanvas.totals[7]);
		assertEquals(1, GameCanvas.totals[8]);
		assertEquals(77, Actor.specialParam);
		// The pattern removes the @rects heading together with its one line, so that level has no
		// rect 7.
		GameHarness.load(level("").replaceAll("@rects\n.*\n", ""));
		assertEquals(-1, Actor.findRect(7));
		// totals[7] is still 1 after the reload, so totals are not added up across loads.
		assertEquals("counted once per level", 1, GameCanvas.totals[7]);
	}
}
