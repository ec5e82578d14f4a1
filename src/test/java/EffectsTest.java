import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class EffectsTest
{
	// Pixels of the spark sprite's colour (sprite 15, palettes 0 and 2) in a painted frame.
	static int sparkPixels()
	{
		Image image = GameHarness.paint();
		// The same 176 x 208 frame that GameHarness.paint makes.
		int[] rgb = new int[176 * 208];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 208);
		int n = 0;
		for(int i = 0; i < rgb.length; i++)
		{
			// The alpha byte is masked off, so only the colour is compared.
			if((rgb[i] & 0xffffff) == 0xffe040)
				n++;
		}
		return n;
	}

	// Touching the hold pickup puts the hero in action 28, which throws sparks that play one loop.
	@Test
	public void pickupSparksAppearAndVanish()
	{
		GameHarness.load(ItemsTest.level("165 406 120 272 0 0 160 -1\n"));
		GameHarness.press(Canvas.RIGHT);
		int t = 0;
		// Waits for the hero's action to change after the touch, for at most 30 ticks.
		while(GameCanvas.player.action != 62 && t++ < 30)
			GameHarness.tick(1);
		GameHarness.release(Canvas.RIGHT);
		assertTrue("sparks are drawn", sparkPixels() > 0);
		GameHarness.tick(8);
		assertEquals("and gone after their loop", 0, sparkPixels());
	}

	@Test
	public void timedEffectLivesItsTicksAndItsSlotIsReused()
	{
		GameHarness.load(ItemsTest.level(""));
		GameHarness.tick(2);
		Actor e = Actor.create(GameCanvas.loadSprite(15, 0), 0, 100, 272, 1);
		assertSame("slot 0 is the main actor", GameCanvas.mainActor, e);
		// With a timer of 3, the flag 0x40 (freed) is set on its third tick.
		e.timer = 3;
		GameHarness.tick(2);
		assertEquals(0, e.flags & 0x40);
		assertTrue(sparkPixels() > 0);
		GameHarness.tick(1);
		assertEquals("recycled on its third tick", 0x40, e.flags & 0x40);
		assertEquals(0, sparkPixels());
		GameHarness.tick(1);
		// A freed slot is handed out again only after the next update, not in the same tick.
		assertSame("its slot is taken again after the next update", e, Actor.create(GameCanvas.loadSprite(15, 0), 0, 100, 272, 1));
		e.timer = 1;
		// Many more short effects than the pool's 64 slots, each freed before the next ones.
		for(int i = 0; i < 200; i++)
		{
			Actor.create(GameCanvas.loadSprite(15, 0), 0, 100, 272, 1).timer = 1;
			if(i % 10 == 9)
				GameHarness.tick(1);
		}
		GameHarness.tick(2);
		assertEquals(0, sparkPixels());
		// More live effects than the pool's 64 slots: the ones past them are left out.
		for(int i = 0; i < 70; i++)
			Actor.create(GameCanvas.loadSprite(15, 0), 0, 100, 272, 1);
		GameHarness.tick(1);
		assertTrue(sparkPixels() > 0);
	}

	// Flag 0x40000 clips the effect to its own frame where it is drawn, in view space.
	@Test
	public void clippedEffectIsDrawnInViewSpace()
	{
		GameHarness.load(ItemsTest.level(""));
		GameHarness.tick(2);
		Actor e = Actor.createWithFlags(GameCanvas.loadSprite(15, 0), 0, 400, 272, 1, 0x40000);
		// Command 0 at stage 3 moves the hero to x 400, so the view comes to the effect.
		GameCanvas.player.handleCommand(0, 400, 272, 3);
		GameHarness.tick(1);
		assertEquals(0x40000, e.drawFlags & 0x40000);
		// All 25 spark pixels are drawn, which shows the clip follows the effect's view position.
		assertEquals(25, sparkPixels());
	}
}
