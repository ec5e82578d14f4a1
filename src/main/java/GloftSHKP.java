import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: shows the game canvas and runs its frame loop.
public class GloftSHKP extends MIDlet
{
	static GloftSHKP instance;
	GameCanvas canvas;

	protected void startApp()
	{
		// Set on every start, because the test harness reaches the canvas through
		// GloftSHKP.instance.canvas.
		instance = this;
		// startApp runs again after each pause, so the canvas, and with it the game state, is made
		// only once.
		if(canvas == null)
			canvas = new Screen();
		GameCanvas.paused = false;
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	protected void pauseApp()
	{
		GameCanvas.paused = true;
	}

	protected void destroyApp(boolean unconditional)
	{
		if(canvas != null)
			canvas.stop();
	}

	// The shown canvas. Its key events feed GameCanvas.keyEvent; they are overridden here because
	// GameCanvas's callers use a static keyPressed(mask), which an instance keyPressed(int) in
	// GameCanvas would shadow.
	static final class Screen extends GameCanvas
	{
		protected void keyPressed(int code)
		{
			keyEvent(code, true);
		}

		protected void keyReleased(int code)
		{
			keyEvent(code, false);
		}
	}
}
