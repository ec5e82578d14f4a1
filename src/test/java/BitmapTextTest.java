import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The generated font (make_sprites.py): glyph frames 8 high with 3 transparent columns right of
// the ink, drawn 2 px closer, so a glyph advances ink + 1: 'H' 4 + 1, 'i' 1 + 1, '1' 2 + 1, other
// digits 3 + 1, the space and unmapped characters 6 - 2.
public class BitmapTextTest
{
	SpriteFont font;

	@BeforeClass
	public static void device()
	{
		SpriteFontTest.device();
	}

	@AfterClass
	public static void dropDevice() throws Exception
	{
		SpriteFontTest.dropDevice();
	}

	// Loaded the way GameCanvas loads fonts[0].
	@Before
	public void loadFont() throws Exception
	{
		font = new SpriteFont();
		// Set up in the same order GameCanvas uses for fonts[0]: the char map and map mode are
		// given before initialize.
		font.load(SpriteFontTest.resource("/sprites/font.bin"), 0);
		font.cacheImages = true;
		font.charMap = SpriteFontTest.resource("/sprites/font.map");
		font.mapMode = 0;
		font.initialize();
	}

	@Test
	public void measuresGlyphAdvancesAndTheLastGlyphsFrame()
	{
		assertEquals(8, font.getLineHeight());
		// 'H' advances 5 and the last glyph counts its whole frame, so 'i' adds ink 1 plus 3 blank
		// columns, 4: 9 in all.
		assertEquals(5 + 4, font.textWidth("Hi".getBytes()));
		// A trailing space adds nothing to the measured width.
		assertEquals(5 + 4, font.textWidth("Hi ".getBytes()));
		assertEquals(6 + 6 + 2, font.textWidth("MW".getBytes()));
		// 'i' advances 2, then the last glyph 'l' counts its 4-column frame: 2 + 4 = 6.
		assertEquals(2 + 2 + 2, font.textWidth("il".getBytes()));
		// '@' is not in the font: it measures as a space
		assertEquals(5 + 4 + 4, font.textWidth("H@i".getBytes()));
		// a substituted number measures as it is drawn: 'H', then the frame of '7'
		SpriteFont.setIntArg(7, 0);
		// The frame of '7' is ink 3 plus 3 blank columns: 5 + 6 = 11.
		assertEquals(5 + 6, font.textWidth("H^d".getBytes()));
		// an argument letter the font does not know stands for no text
		assertEquals(font.textWidth("H".getBytes()), font.textWidth("H^q".getBytes()));
	}

	@Test
	public void wrapsAtTheLastSpaceThatFitsAndAtNewLines()
	{
		short[] breaks = new short[8];
		byte[] text = "aaa bbb ccc".getBytes();
		// the range ends one before the end, as drawWrapped passes it; each break is the index
		// of the character that ends a line
		assertEquals(3, font.wrapText(text, 0, text.length - 1, 24, breaks));
		// The first break is -1, before index 0; 3 and 7 are the spaces, and 10 is the last index
		// of the range.
		assertArrayEquals(new short[] {-1, 3, 7, 10}, copy(breaks, 4));
		text = "aa\nbb".getBytes();
		assertEquals(2, font.wrapText(text, 0, text.length - 1, 100, breaks));
		// The newline at index 2 ends the first line; 4 is the end of the range.
		assertArrayEquals(new short[] {-1, 2, 4}, copy(breaks, 3));
	}

	static short[] copy(short[] a, int n)
	{
		short[] b = new short[n];
		System.arraycopy(a, 0, b, 0, n);
		return b;
	}

	// "^d" takes the next int argument, grouped by threes with spaces in number format 0; the
	// unmapped '@' draws the space's blank frame.
	@Test
	public void drawsSubstitutedNumberAndLeavesUnmappedCharactersBlank()
	{
		GameCanvas.numberFormat = 0;
		SpriteFont.setIntArg(12345, 0);
		font.setActivePalette(3);
		// The image is exactly the 40 columns that drawText reports.
		Image image = Image.createImage(40, 8);
		assertEquals(40, font.drawText(image.getGraphics(), "Hi ^d@!".getBytes(), 0, 0, Graphics.TOP | Graphics.LEFT));
		int[] row = new int[40];
		// Row 3 of the 8-high line crosses the ink of every glyph used here.
		image.getRGB(row, 0, 40, 0, 3, 40, 1);
		StringBuffer seen = new StringBuffer();
		for(int i = 0; i < row.length; i++)
			seen.append(row[i] == 0xffffff00 ? 'Y' : row[i] == -1 ? '.' : '?');
		// H   i   space  1  2   space  3   4   5   @     !
		assertEquals("YYYY.Y.....YY.YYY.....YYY.YYY.YYY.....Y.", seen.toString());
		// the largest int, with all its digits and separators
		SpriteFont.setIntArg(Integer.MAX_VALUE, 0);
		// This pins the leading group at four digits, "2147", which measures one space narrower
		// than "2 147".
		assertEquals(font.textWidth("2147 483 647".getBytes()), font.textWidth("^d".getBytes()));
	}
}
