/*
 * Smoke tests: the MIDlet starts under the harness with its JAD properties, and holding RIGHT
 * moves both the hero and the camera.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameCanvasTest
{
	@Test
	public void startsThroughTheMidlet()
	{
		GameHarness.start();
		assertNotNull(GameCanvas.player);
		assertEquals("1.0.0", GloftSHKP.instance.getAppProperty("MIDlet-Version"));
		GameHarness.tick(2);
		GameHarness.paint();
	}

	@Test
	public void heroAndCameraMoveRight()
	{
		GameHarness.start();
		// A few ticks first, so the starting positions are taken after the level has settled.
		GameHarness.tick(5);
		int heroX = GameCanvas.player.posX;
		int cameraX = GameCanvas.cameraX;
		GameHarness.press(Canvas.RIGHT);
		GameHarness.tick(20);
		GameHarness.release(Canvas.RIGHT);
		assertTrue("hero moved right", GameCanvas.player.posX > heroX);
		assertTrue("camera moved right", GameCanvas.cameraX > cameraX);
		GameHarness.paint();
	}
}
