import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Movement and collision on levels made here: the hero is started as the MIDlet does,
// walked with real key events and ticked; positions are read after each tick.
public class MovementTest
{
	// One string per map row, one character per cell: '.' empty, '#' solid (6), '-' one-way
	// platform (22), '=' floor without side walls (8), '0'..'3' a shallow slope mirrored to rise
	// to the right (32 + type). Room bounds: the whole map unless given.
	static String level(String[] map, String room, String records)
	{
		StringBuffer b = new StringBuffer("@tiles\n");
		for(int r = 0; r < map.length; r++)
		{
			for(int c = 0; c < map[r].length(); c++)
			{
				char ch = map[r].charAt(c);
				// Slope digits '0' to '3' become tiles 32 to 35.
				b.append(ch == '.' ? 31 : ch == '#' ? 6 : ch == '-' ? 22 : ch == '=' ? 8 : 32 + ch - '0').append(' ');
			}
			b.append('\n');
		}
		if(room == null)
			room = "0 0 " + map[0].length() * 16 + " " + map.length * 16;
		return b.append("@room\n").append(room).append("\n@actors\n").append(records).toString();
	}

	static String hero(int x, int y, int flags)
	{
		// Kind 0, id 1, with the remaining record fields zero.
		return "0 1 " + x + " " + y + " 0 0 " + flags + " 0 0 0 0 0 0 0 0\n";
	}

	// From a ledge (top 80) the hero walks onto a one-way platform (top 112), drops to the floor
	// (top 144), walks up a slope onto a floor at 128 and is stopped by the wall at x 352.
	@Test
	public void heroFallsLandsClimbsSlopeAndStopsAtWall()
	{
		GameHarness.load(level(new String[] {
			"#.....................##",
			"#.....................##",
			"#.....................##",
			"#.....................##",
			"#.....................##",
			"####..................##",
			"####..................##",
			"####-----.............##",
			"####.........3210=######",
			"########################",
			"########################"}, null, hero(40, 80, 160)));
		Actor p = GameCanvas.player;
		boolean onOneWay = false, onFloor = false, onSlope = false;
		GameHarness.press(Canvas.RIGHT);
		try
		{
			for(int i = 0; i < 70; i++)
			{
				GameHarness.tick(1);
				// While the hero's right edge is at or left of 144, it is over the ledge (top 80)
				// or the platform in columns 4 to 8 (top 112).
				if(p.bounds[2] <= 144)
				{
					// over the ledge and the one-way platform nothing sinks below its top
					assertTrue("rests on the one-way platform at x " + p.posX, p.posY <= 112);
					// A left edge at or past 64 means the hero is off the ledge and on the
					// platform itself.
					onOneWay |= p.posY == 112 && p.bounds[0] >= 64;
				}
				assertTrue("never below the floor", p.posY <= 144);
				// Columns 9 to 12 (x 144 to 207) are the open floor before the slope.
				onFloor |= p.posY == 144 && p.bounds[0] >= 144 && p.bounds[2] <= 208;
				// The slope begins at column 13, x 208, and lies between the floor tops 144 and
				// 128.
				onSlope |= p.posY > 128 && p.posY < 144 && p.posX > 208;
			}
			assertTrue("landed on the one-way platform", onOneWay);
			assertTrue("landed on the floor", onFloor);
			assertTrue("walked up the slope", onSlope);
			assertEquals("on the upper floor", 128, p.posY);
			assertEquals("against the wall", 352, p.bounds[2]);
			int x = p.posX;
			GameHarness.tick(5);
			assertEquals("still stopped", x, p.posX);
			assertEquals(128, p.posY);
		}
		finally
		{
			GameHarness.release(Canvas.RIGHT);
		}
	}

	// A kind-240 platform waits 2 s at path point 1, level with the ledge top (96), then moves to
	// point 2 at speed 2 and back. The hero walks onto it and is carried without a key held.
	@Test
	public void platformCarriesHero()
	{
		// The ledge is columns 0 to 6, rows 6 to 9: top 96, right edge 112. Path node 1 at (124,
		// 112) waits 2000 ms and leads to node 2 at (260, 112), which leads back.
		GameHarness.load(level(new String[] {
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#..................#",
			"#######............#",
			"#######............#",
			"#######............#",
			"#######............#",
			"####################"}, null, hero(60, 96, 160) + "240 2 124 112 0 0 160 2 1 0 0\n@paths\n124 112 2 0 2000 1\n260 112 1 0 2000 2\n"));
		Actor p = GameCanvas.player;
		GameHarness.press(Canvas.RIGHT);
		GameHarness.tick(11);
		GameHarness.release(Canvas.RIGHT);
		GameHarness.tick(4);
		Actor platform = GameCanvas.actors[1];
		assertEquals(240, platform.kind);
		assertTrue("hero beyond the ledge, over the platform", p.bounds[0] >= 112 && p.bounds[0] < platform.bounds[2]);
		assertEquals("stands on the platform", 96, p.posY);
		int heroX = p.posX, platformX = platform.posX;
		// 2000 ms is 24 ticks at the rate ObjectsTest relies on (1000 ms = 12), so 40 ticks are
		// enough for the platform to be under way.
		GameHarness.tick(40);
		assertTrue("platform moved", platform.posX > platformX + 40);
		assertEquals("carried as far as the platform moved", platform.posX - platformX, p.posX - heroX);
		assertEquals("still on top", 96, p.posY);
	}

	// Flag 2 keeps an actor inside the room bounds, here narrower than the map.
	@Test
	public void roomFlagKeepsHeroInsideRoom()
	{
		GameHarness.load(level(new String[] {
			"#..................#",
			"#..................#",
			"#..................#",
			"####################"}, "0 0 200 64", hero(60, 48, 162)));
		Actor p = GameCanvas.player;
		GameHarness.press(Canvas.RIGHT);
		try
		{
			GameHarness.tick(40);
		}
		finally
		{
			GameHarness.release(Canvas.RIGHT);
		}
		// The right edge is held at the room bound, not at the wall at 304.
		assertEquals(200, p.bounds[2]);
		assertEquals(48, p.posY);
	}
}
