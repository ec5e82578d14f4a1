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

	// A later call starts level 1 again with fresh player values, no keys down and nothing carried,
	// so no test sees the state (level, game over, values, keys, carried object) another test left
	// behind.
	static GameCanvas start()
	{
		if(canvas == null)
		{
			// Muted before the MIDlet starts, because startApp starts the canvas at once.
			GameCanvas.muted = true;
			Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "GloftSHKP.jad", "GloftSHKP"});
			// startApp sets instance, and Headless.main has run it by this point.
			canvas = GloftSHKP.instance.canvas;
			// Stops the timed loop, so only tick() advances the game from here on.
			canvas.stop();
			return canvas;
		}
		canvas.stop();
		// Keys, walk target, tables and level are reset in this order, so no state from an earlier
		// test carries over.
		GameCanvas.clearKeys();
		Actor.clearTarget();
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
			// The file is replaced on every call, before loadTables and loadLevel(9) read it.
			java.io.File file = new java.io.File(GameHarness.class.getResource("/").toURI().getPath(), "level9.txt");
			java.io.FileWriter out = new java.io.FileWriter(file);
			out.write(level);
			out.close();
		}
		catch(Exception e)
		{
			throw new RuntimeException(e);
		}
		// The tables are reloaded as well, so the player values start fresh for this level.
		GameCanvas.loadTables();
		GameCanvas.loadLevel(9);
		return canvas;
	}

	// A room 40 columns wide: floor rows 17-19 (top at y 272), walls in columns 0 and 39, the hero
	// at (x, y), then the given records and sections.
	static String room(int x, int y, String more)
	{
		StringBuffer b = new StringBuffer("@tiles\n");
		for(int r = 0; r < 20; r++)
		{
			for(int c = 0; c < 40; c++)
				b.append(r >= 17 || c == 0 || c == 39 ? " 6" : " 31");
			b.append('\n');
		}
		// The hero record is kind 0 with id 1; the records in more follow it.
		return b.append("@room\n0 0 640 320\n@actors\n0 1 ").append(x).append(' ').append(y)
			.append(" 0 0 160 0 0 0 0 0 0 0 0\n").append(more).append('\n').toString();
	}

	// The first live actor of a kind, or null.
	static Actor find(int kind)
	{
		// Only the first actorCount entries are live.
		for(int i = 0; i < GameCanvas.actorCount; i++)
		{
			if(GameCanvas.actors[i].kind == kind)
				return GameCanvas.actors[i];
		}
		return null;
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
		// getKeyCode turns the game action into the device key code that the event queue expects.
		display().keyPressed(canvas.getKeyCode(gameAction));
		// Delivery through the queue happens later, so the call waits until held changes.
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
		// Gives up after 200 waits of 10 ms (about 2 s) without failing, for example when the key
		// changes no bit of held.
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
