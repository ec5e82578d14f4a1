import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

public class SpriteFontTest
{
	/**
	 * Alpha is 0xff in every colour so each one equals what getRGB reads back from the painted
	 * image.
	 */
	static final int R = 0xffff0000, G = 0xff00ff00, B = 0xff0000ff, Y = 0xffffff00, C = 0xff00ffff, M = 0xffff00ff;

	// Palette 0 draws indices 1-3 red, green, blue; palette 1 yellow, cyan, magenta.
	static final int[] PALETTES = {0, R, G, B, 0, Y, C, M};

	// A sprite in SpriteFont's format: one 4x2 frame of raw 8-bit indices (rows 1 2 3 3 and 2 2 1 1)
	// placed at (-2, -2) by its part; one sequence of that part; one animation whose one frame entry
	// shows the sequence 1 px to the right for 5 ticks.
	static byte[] tinySprite()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		put(out, 0, 0, 0, 0, 0, 1);        // 2 skipped bytes, flags 0x01000000: palettes, pixels
		put(out, 1, 0, 0, 4, 2);           // 1 frame: skipped byte, width, height
		put(out, 1, 0, 0, -2, -2, 0);      // 1 part: frame, x, y, flags
		put(out, 0, 0);                    // no part values
		put(out, 1, 0, 1, 0, 0, 0, 0);     // 1 sequence: 1 part from part 0
		put(out, 1, 0, 0, 5, 1, 0, 0);     // 1 frame entry: sequence 0, 5 ticks, x offset 1
		put(out, 1, 0, 1, 0, 0, 0);        // 1 animation: 1 entry from entry 0
		put(out, 0x88, 0x88, 2, 4);        // 32-bit ARGB, 2 palettes of 4 colours
		for(int c : PALETTES)
			put(out, c, c >> 8, c >> 16, c >> 24);
		put(out, 0x02, 0x56, 8, 0, 1, 2, 3, 3, 2, 2, 1, 1); // raw indices, 8 bytes
		return out.toByteArray();
	}

	/**
	 * write keeps only the low 8 bits, so -2 goes out as 0xfe.
	 */
	static void put(ByteArrayOutputStream out, int... bytes)
	{
		for(int b : bytes)
			out.write(b);
	}

	static boolean ownDevice;

	// A MicroEmulator device without a running emulator, unless one is set up already; dropped
	// after the class so that the emulator, when a later test starts it, sets up its own.
	@BeforeClass
	public static void device()
	{
		if(DeviceFactory.getDevice() != null)
			return;
		ownDevice = true;
		final FontManager fonts = new J2SEFontManager();
		// A holder, because the context must return the display, which can only be made from that
		// context.
		final DeviceDisplay[] display = new DeviceDisplay[1];
		EmulatorContext context = new EmulatorContext()
		{
			public DisplayComponent getDisplayComponent() { return null; }
			public InputMethod getDeviceInputMethod() { return null; }
			public DeviceDisplay getDeviceDisplay() { return display[0]; }
			public FontManager getDeviceFontManager() { return fonts; }
			public InputStream getResourceAsStream(String name) { return null; }
			public boolean platformRequest(String url) { return false; }
		};
		display[0] = new J2SEDeviceDisplay(context);
		J2SEDevice device = new J2SEDevice();
		device.init(context);
		DeviceFactory.setDevice(device);
	}

	@AfterClass
	public static void dropDevice() throws Exception
	{
		if(!ownDevice)
			return;
		// setDevice(null) would fail on null, so the field is cleared directly
		Field device = DeviceFactory.class.getDeclaredField("device");
		device.setAccessible(true);
		// The field is static, so the target object is null.
		device.set(null, null);
		ownDevice = false;
	}

	static byte[] resource(String name) throws Exception
	{
		InputStream in = SpriteFontTest.class.getResourceAsStream(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A missing resource leaves in null, and the test fails here.
		for(int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toByteArray();
	}

	// Paints frame 0 of animation 0 with its origin at (4, 4) on a white 8x4 image; returns the
	// picture, one letter per pixel: R G B Y C M for those colours, '.' for white.
	static String paint(SpriteFont s, int flags)
	{
		// A new mutable MIDP image is white, which becomes '.'.
		Image image = Image.createImage(8, 4);
		s.paintFrame(image.getGraphics(), 0, 0, 4, 4, flags, 0, 0);
		int[] rgb = new int[32];
		// Scan length 8 equals the width, so rgb holds rows of 8 and a '|' goes before indices 8,
		// 16 and 24.
		image.getRGB(rgb, 0, 8, 0, 0, 8, 4);
		StringBuffer picture = new StringBuffer();
		for(int i = 0; i < rgb.length; i++)
			picture.append(i > 0 && i % 8 == 0 ? "|" : "").append("RGBYCM.".charAt(indexOf(new int[] {R, G, B, Y, C, M}, rgb[i])));
		return picture.toString();
	}

	/**
	 * Gives colours.length when there is no match, so any colour outside the list, not only white,
	 * shows as '.'.
	 */
	static int indexOf(int[] colours, int colour)
	{
		int i = 0;
		while(i < colours.length && colours[i] != colour)
			i++;
		return i;
	}

	static SpriteFont tiny()
	{
		SpriteFont s = new SpriteFont();
		s.load(tinySprite(), 0);
		return s;
	}

	@Test
	public void drawsTheFrameAtItsPartAndEntryOffsets()
	{
		// x runs from 4 - 2 + 1 = 3 to 6 and y from 4 - 2 = 2 to 3.
		assertEquals("........|........|...RGBB.|...GGRR.", paint(tiny(), 0));
	}

	@Test
	public void flippedFrameIsMirroredAboutTheOrigin()
	{
		// The unflipped box spans x -1..3 about the origin, so the mirrored box spans x -3..1,
		// which is image columns 1 to 4.
		assertEquals("........|........|.BBGR...|.RRGG...", paint(tiny(), 1));
	}

	@Test
	public void boundsAreTheDrawnBoxIn8_8()
	{
		SpriteFont s = tiny();
		int[] bounds = new int[4];
		s.getFrameBounds(bounds, 0, 0, 0, 0, 0, 0, 0);
		// Left -2 + 1 = -1, top -2, right -1 + 4 = 3, bottom -2 + 2 = 0, each shifted 8 bits.
		assertArrayEquals(new int[] {-1 << 8, -2 << 8, 3 << 8, 0}, bounds);
		s.getFrameBounds(bounds, 0, 0, 0, 0, 1, 0, 0);
		assertArrayEquals(new int[] {-3 << 8, -2 << 8, 1 << 8, 0}, bounds);
		s.getSequenceBounds(bounds, 0, 0, 0, 0, 0, 0);
		// Sequence bounds leave out the frame entry's x offset of 1.
		assertArrayEquals(new int[] {-2 << 8, -2 << 8, 2 << 8, 0}, bounds);
	}

	@Test
	public void eachPaletteDrawsItsOwnColours()
	{
		SpriteFont s = tiny();
		s.cacheImages = true;
		s.buildImages(1, 0, -1, -1);
		s.setActivePalette(1);
		assertEquals("........|........|...YCMM.|...CCYY.", paint(s, 0));
		// Switching back must restore palette 0's colours on the same sprite.
		s.setActivePalette(0);
		assertEquals("........|........|...RGBB.|...GGRR.", paint(s, 0));
	}

	// The generated sprites: at least 100 animations of 2 frames with a delay, 8 palettes, and
	// frames whose box has the origin at its bottom centre.
	@Test
	public void generatedSpritesLoadWithBottomCentreFrames() throws Exception
	{
		int[] bounds = new int[4];
		for(int id = 0; id < 16; id++)
		{
			SpriteFont s = new SpriteFont();
			s.load(resource("/sprites/" + id + ".bin"), 0);
			assertTrue(s.animLengths.length >= 100 && s.paletteCount >= 8);
			assertEquals(2, s.getFrameCount(99));
			assertTrue(s.getFrameDelay(99, 1) > 0);
			int w = s.frameWidths[0], h = s.frameHeights[0];
			s.getFrameBounds(bounds, 99, 1, 0, 0, 1, 0, 0);
			// For example, w = 5 and h = 10 give left -2, right 3 and top -10, so an odd width
			// puts its extra pixel to the right.
			assertArrayEquals(new int[] {-(w / 2) << 8, -h << 8, (w - w / 2) << 8, 0}, bounds);
		}
	}
}
