import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game the way the program does: MicroEmulator's headless launcher runs the MIDlet
// GloftSHKP from the classpath, with the properties of GloftSHKP.jad. start() then stops the timed
// loop (sound is muted), so a test drives the game with tick(), press() and release() and reads GameCanvas's state.
final class GameHarness
{
	static GameCanvas canvas;

	// A later call starts level 1 again with fresh player values and no keys down, so no test
	// sees the state (level, game over, values, held keys) another test left behind.
	static GameCanvas start()
	{
		if(canvas == null)
		{
			GameCanvas.muted = true;
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "GloftSHKP.jad", "GloftSHKP"});
			canvas = GloftSHKP.instance.canvas;
			canvas.stop();
			return canvas;
		}
		canvas.stop();
		GameCanvas.clearKeys();
		GameCanvas.loadTables();
		GameCanvas.loadLevel(1);
		return canvas;
	}

	// Starts the game and plays a level given in the level file format (GameCanvas.loadLevel),
	// written as level 9 into the test classes folder, with the player values reloaded.
	static GameCanvas load(String level)
	{
		start();
		try
		{
			java.io.File file = new java.io.File(GameHarness.class.getResource("/").toURI().getPath(), "level9.txt");
			java.io.FileWriter out = new java.io.FileWriter(file);
			out.write(level);
			out.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		GameCanvas.loadTables();
		GameCanvas.loadLevel(9);
		return canvas;
	}

	static void tick(int n)
	{
		for(int i = 0; i < n; i++)
			GameCanvas.tick();
	}

	// Key events of a game action (Canvas.LEFT, RIGHT, FIRE...) go through the emulator's event
	// queue; each waits until the canvas has seen it.
	static void press(int gameAction)
	{
		int before = GameCanvas.held;
		display().keyPressed(canvas.getKeyCode(gameAction));
		waitUntilChanged(before);
	}

	static void release(int gameAction)
	{
		int before = GameCanvas.held;
		display().keyReleased(canvas.getKeyCode(gameAction));
		waitUntilChanged(before);
	}

	// A key by its key code (Canvas.KEY_NUM0..9, KEY_STAR, KEY_POUND), through the same queue.
	static void pressKey(int keyCode)
	{
		int before = GameCanvas.held;
		display().keyPressed(keyCode);
		waitUntilChanged(before);
	}

	static void releaseKey(int keyCode)
	{
		int before = GameCanvas.held;
		display().keyReleased(keyCode);
		waitUntilChanged(before);
	}

	// Paints one frame into an off-screen image.
	static Image paint()
	{
		Image image = Image.createImage(176, 208);
		canvas.paint(image.getGraphics());
		return image;
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	private static void waitUntilChanged(int before)
	{
		for(int i = 0; i < 200 && GameCanvas.held == before; i++)
		{
			try
			{
				Thread.sleep(10);
			}
			catch(InterruptedException e)
			{
				return;
			}
		}
	}
}
