/*
 * Parses a packed little-endian sprite resource from a byte array into frame sizes, part lists
 * grouped into sequences, timed animation steps, palettes and per-frame compressed pixel streams,
 * then draws frames either by decoding pixels on each call or through Images cached per palette. A
 * frame is drawn by paintFrame resolving an animation step to a sequence, paintSequence walking
 * that sequence's parts, paintPart recursing into nested sequences or calling drawFrame, and
 * drawFrame reaching decodePixels under the shared activePalette. The same instance serves as a
 * bitmap font: initialize reads charMap and mapMode, so both need values first. drawText and
 * drawWrapped then measure, wrap and draw byte strings glyph by glyph, with '^', '~' and '#' bytes
 * acting as markup. Argument arrays, highlight flags, the line-break table and the pixel scratch
 * buffer are static and shared by every instance.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * Instance fields hold one parsed resource and its drawing state, while the text-argument arrays,
 * highlight flags and scratch buffers are static, so two fonts that format text in turn share the
 * same argument indices.
 */
final class SpriteFont
{

    /**
     * Passes imageIndex -1, so in the embedded-image layout (flag 0x20000000) no palette index
     * matches and no Image is created; the other layouts never read imageIndex.
     */
    final void load(byte data[], int offset)
    {
        loadFrames(data, offset, -1);
    }

    /**
     * Sections are read strictly in order: header, frames, parts, sequence bounds, sequences,
     * animation entries, animations, then either one embedded image or palettes, compression,
     * pixel streams and remap sets. Any exception, such as reading past the end of data, ends
     * parsing quietly and keeps whatever tables were filled so far.
     */
    final void loadFrames(byte data[], int offset, int imageIndex)
    {
        try
        {
            System.gc();
            // The first two bytes after offset are skipped; the 32-bit flags word starts at offset
            // + 2.
            int pos = offset + 1;
            pos++;
            // Little-endian assembly, lowest byte first: the bytes 01 00 00 20 give 0x20000001.
            int format = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            flags = format;
            frameCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if(frameCount > 0)
            {
                // Source coordinates are used only by the embedded-image layout; bit 0x20 stores
                // them as 16-bit values, otherwise bit 2 stores one byte each.
                if((format & 2) != 0)
                {
                    srcX = new short[frameCount];
                    srcY = new short[frameCount];
                }
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for(int frame = 0; frame < frameCount; frame++)
                {
                    // The first byte of each frame record is not kept.
                    pos++;
                    if((format & 0x20) != 0)
                    {
                        srcX[frame] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        srcY[frame] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    } else
                    if((format & 2) != 0)
                    {
                        srcX[frame] = (short)(data[pos++] & 0xff);
                        srcY[frame] = (short)(data[pos++] & 0xff);
                    }
                    // Widths and heights are stored as signed bytes, and every reader masks them
                    // with 0xff, giving 0..255 pixels.
                    frameWidths[frame] = data[pos++];
                    frameHeights[frame] = data[pos++];
                }

            }
            int extraIndex = 0;
            int partTotal = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            // With bit 0x4000 each part carries one extra byte, read between the third and fourth
            // stored bytes and kept apart in partPalettes.
            if((flags & 0x4000) != 0)
                partPalettes = new byte[partTotal];
            if(partTotal > 0)
            {
                // Four bytes per part: frame low byte, x offset, y offset, flags. Flag bits 0xc0
                // supply frame bits 8-9, bit 0x10 marks a nested sequence, and the low four bits
                // are flip bits.
                partData = new byte[partTotal << 2];
                int dataIndex = 0;
                // With 0x400 each offset takes two bytes in the file, but the cast keeps only the
                // low byte, so 0x0105 is stored as 5. Java evaluates the two reads left to right,
                // so the low byte is read first.
                if((flags & 0x400) != 0)
                {
                    while(dataIndex < partData.length)
                    {
                        partData[dataIndex++] = data[pos++];
                        partData[dataIndex++] = (byte)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        partData[dataIndex++] = (byte)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        if((flags & 0x4000) != 0)
                            partPalettes[extraIndex++] = data[pos++];
                        partData[dataIndex++] = data[pos++];
                    }
                } else
                {
                    while(dataIndex < partData.length)
                    {
                        partData[dataIndex++] = data[pos++];
                        partData[dataIndex++] = data[pos++];
                        partData[dataIndex++] = data[pos++];
                        if((flags & 0x4000) != 0)
                            partPalettes[extraIndex++] = data[pos++];
                        partData[dataIndex++] = data[pos++];
                    }
                }
            }
            // Four bytes per entry; byte 2 of each entry is read back as a width by getGlyphWidth.
            int count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if(count > 0)
            {
                // Copied verbatim, four bytes per sequence; buildSequenceBounds fills this table
                // only when the file has none.
                sequenceBounds = new byte[count << 2];
                System.arraycopy(data, pos, sequenceBounds, 0, sequenceBounds.length);
                pos += sequenceBounds.length;
            }
            // Sequence records are five bytes: part count, a skipped byte, the 16-bit index of the
            // first part, and a signed byte that is summed into partPrefix.
            count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if(count > 0)
            {
                partCounts = new byte[count];
                partStart = new short[count];
                // partPrefix[seq + 1] is the running total of those bytes, so bytes 3 and 2 give
                // 0, 3, 5.
                short prefixSum = 0;
                partPrefix = new short[count + 1];
                partPrefix[0] = 0;
                for(int seq = 0; seq < count; seq++)
                {
                    partCounts[seq] = data[pos++];
                    pos++;
                    partStart[seq] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    prefixSum += data[pos++];
                    partPrefix[seq + 1] = prefixSum;
                }

            }
            // Five bytes per animation step: sequence low byte, delay, signed x offset, signed y
            // offset, and flags whose 0xc0 bits give sequence bits 8-9 and whose low four bits are
            // flip bits.
            count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if(count > 0)
            {
                frameEntries = new byte[count * 5];
                System.arraycopy(data, pos, frameEntries, 0, frameEntries.length);
                pos += frameEntries.length;
            }
            // Animation records are four bytes: step count, a skipped byte, and the 16-bit index
            // of the first step in frameEntries.
            count = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if(count > 0)
            {
                animLengths = new byte[count];
                animStart = new short[count];
                for(int anim = 0; anim < count; anim++)
                {
                    animLengths[anim] = data[pos++];
                    pos++;
                    animStart[anim] = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }

            }
            // Without frames there is no image or pixel data to read, so parsing stops here.
            if(frameCount <= 0)
            {
                System.gc();
                return;
            }
            // Embedded-image layout: the block holds one encoded image followed by palettes. For
            // each palette the colour and alpha bytes are written into data at fixed positions
            // inside that image before it is decoded.
            if((flags & 0x20000000) != 0)
            {
                images = new Image[1][];
                for(int n = 0; n < 1; n++)
                {
                    int imageLength = ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) & 0xffff;
                    int imageStart = pos;
                    pos += imageLength;
                    int imagePalettes;
                    // paletteCount only grows, so it keeps the largest palette count seen.
                    if((imagePalettes = data[pos++] & 0xff) > paletteCount)
                        paletteCount = imagePalettes;
                    images[0] = new Image[imagePalettes];
                    int colorCount;
                    // A stored colour count of 0 means 256.
                    if((colorCount = data[pos++] & 0xff) == 0)
                        colorCount = 256;
                    for(int pal = 0; pal < imagePalettes; pal++)
                    {
                        byte colorBytes[] = new byte[colorCount * 3 + 4];
                        System.arraycopy(data, pos, colorBytes, 0, colorBytes.length);
                        pos += colorBytes.length;
                        byte alphaBytes[] = new byte[colorCount + 4];
                        System.arraycopy(data, pos, alphaBytes, 0, alphaBytes.length);
                        pos += alphaBytes.length;
                        // patch the palette into the embedded image data before decoding it
                        System.arraycopy(colorBytes, 0, data, 41 + imageStart, colorBytes.length);
                        System.arraycopy(alphaBytes, 0, data, 41 + colorBytes.length + 8 + imageStart, alphaBytes.length);
                        // Only the palette equal to imageIndex becomes an Image. data itself is
                        // modified, so afterwards the caller's array holds the last palette
                        // written.
                        if(imageIndex == pal)
                            images[0][pal] = Image.createImage(data, imageStart, imageLength);
                    }

                }

                return;
            }
            // No palette remap applies until setRemapSet is called.
            remapSet = -1;
            // Here bit 0x20000000 is known to be clear, so this returns exactly when 0x1000000 is
            // also clear, and no palettes or pixels are read.
            if((flags & 0x20000000) == 0 && (flags & 0x1000000) == 0)
                return;
            // The short cast makes values above 0x7fff negative; 0x8888 is read as -30584, which
            // is why one of the format constants below is negative.
            short colorFormat = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            paletteCount = data[pos++] & 0xff;
            int colorCount;
            if((colorCount = data[pos++] & 0xff) == 0)
                colorCount = 256;
            // Each palette entry is an ARGB int. An unrecognised colorFormat leaves its palette
            // all zeros, which means fully transparent black.
            palettes = new int[paletteCount][];
            for(int pal = 0; pal < paletteCount; pal++)
            {
                palettes[pal] = new int[colorCount];
                if(colorFormat == -30584)
                {
                    // Four bytes per colour, taken directly as a little-endian ARGB value.
                    for(int c = 0; c < colorCount; c++)
                        palettes[pal][c] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);

                } else
                if(colorFormat == 17476)
                {
                    for(int c = 0; c < colorCount; c++)
                    {
                        // Four 4-bit fields, with each nibble repeated to fill its 8-bit channel
                        // and the top nibble becoming alpha: 0xF80C becomes 0xFF8800CC.
                        int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        palettes[pal][c] = (color & 0xf000) << 16 | (color & 0xf000) << 12 | (color & 0xf00) << 12 | (color & 0xf00) << 8 | (color & 0xf0) << 8 | (color & 0xf0) << 4 | (color & 0xf) << 4 | color & 0xf;
                    }

                } else
                if(colorFormat == 21781)
                {
                    for(int c = 0; c < colorCount; c++)
                    {
                        int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        // Bit 0x8000 selects opaque over fully transparent, and the three 5-bit
                        // fields move to the top of their 8-bit channels: 0xFC00 becomes
                        // 0xFFF80000.
                        int alpha = -16777216;
                        if((color & 0x8000) != 32768)
                            alpha = 0;
                        palettes[pal][c] = alpha | (color & 0x7c00) << 9 | (color & 0x3e0) << 6 | (color & 0x1f) << 3;
                    }

                } else
                if(colorFormat == 25861)
                {
                    for(int c = 0; c < colorCount; c++)
                    {
                        // Five, six and five bit channels, always opaque except the single value
                        // 63519, which gets alpha 0. For example 0x07E0 becomes 0xFF00FC00.
                        int color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        int alpha = -16777216;
                        if(color == 63519)
                            alpha = 0;
                        palettes[pal][c] = alpha | (color & 0xf800) << 8 | (color & 0x7e0) << 5 | (color & 0x1f) << 3;
                    }

                }
            }

            // The value 25840 tested here is the same as 0x64f0 in decodePixels.
            compression = (short)((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if(compression == 25840)
            {
                // codeShift becomes the bit count of colorCount - 1 and codeMask becomes (1 <<
                // codeShift) - 1. For 16 colours the loop runs four times, giving shift 4 and mask
                // 15; for one colour both are 0.
                int bits = colorCount - 1;
                codeMask = 1;
                for(codeShift = 0; bits != 0; codeShift++)
                {
                    bits >>= 1;
                    codeMask <<= 1;
                }

                codeMask--;
            }
            if(frameCount > 0)
            {
                // A first pass only reads the length prefixes to record each frame's start offset
                // and the total size. That allows one exact-size pixelStream allocation before the
                // second pass copies the bytes.
                streamOffsets = new short[frameCount];
                int total = 0;
                int scan = pos;
                for(int frame = 0; frame < frameCount; frame++)
                {
                    int length = (data[scan++] & 0xff) + ((data[scan++] & 0xff) << 8);
                    // Offsets are stored as shorts and read back with & 0xffff, so a start offset
                    // up to 65535 reads correctly.
                    streamOffsets[frame] = (short)total;
                    scan += length;
                    total += length;
                }

                pixelStream = new byte[total];
                for(int frame = 0; frame < frameCount; frame++)
                {
                    int length = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                    System.arraycopy(data, pos, pixelStream, streamOffsets[frame] & 0xffff, length);
                    pos += length;
                }

            }
            if((flags & 0x40000000) != 0)
            {
                // Each remap set starts as identity and then overrides selected frames; drawFrame
                // picks a set through remapSet.
                int remapCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                remap = new int[remapCount][];
                for(int set = 0; set < remapCount; set++)
                {
                    remap[set] = new int[frameCount];
                    for(int frame = 0; frame < frameCount; frame++)
                        remap[set][frame] = frame;

                    // The stored value is a byte count; each pair takes four bytes as two 16-bit
                    // values, hence the division by 4.
                    int pairCount = ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) / 4;
                    for(int pair = 0; pair < pairCount; pair++)
                    {
                        int from = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        int to = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        // from must be below frameCount, because each set array has exactly
                        // frameCount entries.
                        remap[set][from] = to;
                    }

                }

            }
            System.gc();
            return;
        }
        catch(Exception exception)
        {
            return;
        }
    }

    /**
     * After this, decodePixels returns null, so only frames already held as Images can still draw.
     */
    final void releaseStream()
    {
        pixelStream = null;
        streamOffsets = null;
        System.gc();
    }

    /**
     * Fills images[iActivePalette] for frames iFirst through iLast inclusive, with -1 meaning the
     * last frame. A non-negative iSrcPalette copies another palette's Image references instead of
     * decoding. This is skipped for the embedded-image layout.
     */
    final void buildImages(int iActivePalette, int iFirst, int iLast, int iSrcPalette)
    {
        if((flags & 0x20000000) != 0)
            return;
        if(frameCount == 0)
            return;
        if(iLast == -1)
            iLast = frameCount - 1;
        // The outer array has paletteCount slots, so iActivePalette must be below paletteCount.
        if(images == null)
            images = new Image[paletteCount][];
        if(images[iActivePalette] == null)
            images[iActivePalette] = new Image[frameCount];
        if(iSrcPalette >= 0)
        {
            for(int frame = iFirst; frame <= iLast; frame++)
            {
                images[iActivePalette][frame] = images[iSrcPalette][frame];
            }

        } else
        {
            int savedPalette = activePalette;
            // decodePixels reads activePalette, so it is switched for the loop and restored
            // afterwards.
            activePalette = iActivePalette;
            for(int frame = iFirst; frame <= iLast; frame++)
            {
                int width = frameWidths[frame] & 0xff;
                int height = frameHeights[frame] & 0xff;
                if(width > 0 && height > 0)
                {
                    int pixels[] = decodePixels(frame, 0);
                    if(pixels != null)
                    {
                        // One pixel whose alpha is not 0xFF is enough to create the Image with
                        // alpha; a frame that is fully opaque gets false.
                        boolean hasAlpha = false;
                        int size = width * height;
                        for(int p = 0; p < size; p++)
                        {
                            if((pixels[p] & 0xff000000) == 0xff000000)
                                continue;
                            hasAlpha = true;
                            break;
                        }

                        images[iActivePalette][frame] = Image.createRGBImage(pixels, width, height, hasAlpha);
                    }
                }
            }

            activePalette = savedPalette;
        }
    }

    /**
     * Drops every cached Image; later draws decode again while the pixel stream is still loaded.
     */
    public final void clearImageCache()
    {
        releaseImages(0, -1);
    }

    /**
     * iLast == -1 means up to the end of each array, while any other iLast is exclusive. Only the
     * call (0, -1) also drops the per-palette arrays and the outer array.
     */
    private void releaseImages(int iFirst, int iLast)
    {
        boolean releaseAll = iFirst == 0 && iLast == -1;
        if(images != null)
        {
            for(int i = 0; i < images.length; i++)
            {
                if(images[i] != null)
                {
                    int end = iLast != -1 ? iLast : images[i].length;
                    for(int frame = iFirst; frame < end; frame++)
                        images[i][frame] = null;

                    if(releaseAll)
                        images[i] = null;
                }
            }

            if(releaseAll)
                images = null;
        }
    }

    /**
     * -1 turns remapping off; any other value must index remap when flag 0x40000000 is set.
     */
    final void setRemapSet(int iRemapSet)
    {
        remapSet = iRemapSet;
    }

    final int getRemapSet()
    {
        return remapSet;
    }

    /**
     * Byte 1 of step iStep in animation iAnim, used as an unsigned delay.
     */
    final int getFrameDelay(int iAnim, int iStep)
    {
        return frameEntries[(animStart[iAnim] + iStep) * 5 + 1] & 0xff;
    }

    final int getFrameCount(int iAnim)
    {
        return animLengths[iAnim] & 0xff;
    }

    /**
     * Sums the step delays; delays 2, 3 and 5 give 10.
     */
    final int getAnimDuration(int iAnim)
    {
        int frames = getFrameCount(iAnim);
        int duration = 0;
        for(int k = 0; k < frames; k++)
            duration += getFrameDelay(iAnim, k);

        return duration;
    }

    private int getPartCount(int iSequence)
    {
        return partCounts[iSequence] & 0xff;
    }

    private int getFrameWidth(int iFrame)
    {
        return frameWidths[iFrame] & 0xff;
    }

    private int getFrameHeight(int iFrame)
    {
        return frameHeights[iFrame] & 0xff;
    }

    /**
     * Byte 2 of a sequence bounds entry. buildSequenceBounds stores the right edge there, measured
     * from the origin, so it serves as the advance width.
     */
    private int getGlyphWidth(int iSequence)
    {
        return sequenceBounds[iSequence * 4 + 2] & 0xff;
    }

    /**
     * Output is left, top, right, bottom in 8.8 fixed point: iX and iY are in 1/256 pixel and the
     * offsets are whole pixels. Unlike paintFrame, this always applies the step's offsets and does
     * not move iX and iY by them.
     */
    final void getFrameBounds(int aiBounds[], int iIndex, int iStep, int iX, int iY, int iFlags, int iOffsetX, 
            int iOffsetY)
    {
        int entry = (animStart[iIndex] + iStep) * 5;
        // Sequence index from ten bits: the low byte plus the 0xc0 flag bits shifted up two
        // places, so byte 5 with flags 0x40 gives 261.
        iIndex = frameEntries[entry] & 0xff | (frameEntries[entry + 4] & 0xc0) << 2;
        if((iFlags & 1) != 0)
            iOffsetX += frameEntries[entry + 2];
        else
            iOffsetX -= frameEntries[entry + 2];
        if((iFlags & 2) != 0)
            iOffsetY += frameEntries[entry + 3];
        else
            iOffsetY -= frameEntries[entry + 3];
        // ^ binds more loosely than &, so the step's four flip bits are XORed into the caller's
        // flags, and matching flips cancel.
        getSequenceBounds(aiBounds, iIndex, iX, iY, iFlags ^ frameEntries[entry + 4] & 0xf, iOffsetX, iOffsetY);
    }

    /**
     * Unions the boxes of all parts, then places the union relative to iX and iY. A flip mirrors
     * the union about the origin. With no parts the sentinels stay as they are and width comes out
     * negative.
     */
    final void getSequenceBounds(int aiBounds[], int iSequence, int iX, int iY, int iFlags, int iOffsetX, 
            int iOffsetY)
    {
        int minX = 65280;
        int minY = 65280;
        int maxX = -65280;
        int maxY = -65280;
        int parts = partCounts[iSequence] & 0xff;
        for(int part = 0; part < parts; part++)
        {
            getPartBounds(aiBounds, iSequence, part, iX, iY, iFlags, iOffsetX, iOffsetY);
            if(aiBounds[0] < minX)
                minX = aiBounds[0];
            if(aiBounds[1] < minY)
                minY = aiBounds[1];
            if(aiBounds[2] > maxX)
                maxX = aiBounds[2];
            if(aiBounds[3] > maxY)
                maxY = aiBounds[3];
        }

        // Example: one 10x8 part at dx 2, dy 3 with no flags gives left 512 and right 3072. With
        // flag 1 originX becomes 3072, so the box runs from -3072 to -512.
        int width = maxX - minX;
        int height = maxY - minY;
        int originX = iOffsetX << 8;
        int originY = iOffsetY << 8;
        if((iFlags & 1) != 0)
            originX += minX + width;
        else
            originX -= minX;
        if((iFlags & 2) != 0)
            originY += minY + height;
        else
            originY -= minY;
        aiBounds[0] = iX - originX;
        aiBounds[1] = iY - originY;
        aiBounds[2] = aiBounds[0] + width;
        aiBounds[3] = aiBounds[1] + height;
    }

    private void getPartBounds(int aiBounds[], int iSequence, int iPart, int iX, int iY, int iFlags, int iOffsetX, 
            int iOffsetY)
    {
        // + binds tighter than <<, so this is (first part + iPart) * 4.
        int pos = partStart[iSequence] + iPart << 2;
        int partFlags = partData[pos + 3] & 0xff;
        int frame = partData[pos] & 0xff | (partFlags & 0xc0) << 2;
        // Offsets are signed bytes, so -3 becomes -768 in 8.8 units.
        int dx = partData[pos + 1] << 8;
        int dy = partData[pos + 2] << 8;
        if((partFlags & 0x10) != 0)
        {
            // A nested part takes the referenced sequence's box at the origin with the combined
            // flips, then moves it by the part's offset; aiBounds is reused as scratch for this.
            getSequenceBounds(aiBounds, frame, 0, 0, iFlags ^ partFlags & 0xf, iOffsetX, iOffsetY);
            aiBounds[0] = iX + dx + aiBounds[0];
            aiBounds[1] = iY + dy + aiBounds[1];
            aiBounds[2] = iX + dx + aiBounds[2];
            aiBounds[3] = iY + dy + aiBounds[3];
        } else
        {
            setBounds(aiBounds, frame, iX + dx, iY + dy);
        }
    }

    /**
     * Frame sizes in pixels are shifted into 8.8 units to match the positions.
     */
    private void setBounds(int aiBounds[], int iFrame, int iX, int iY)
    {
        aiBounds[0] = iX;
        aiBounds[1] = iY;
        aiBounds[2] = iX + ((frameWidths[iFrame] & 0xff) << 8);
        aiBounds[3] = iY + ((frameHeights[iFrame] & 0xff) << 8);
    }

    /**
     * Unless iFlags has bit 0x20, the step's signed offsets are applied with their sign set by the
     * flip. With no flip and an x offset of 4, iOffsetX becomes -4 and the sequence is drawn at iX
     * + 4; flag 1 draws it at iX - 4.
     */
    final void paintFrame(Graphics g, int iIndex, int iStep, int iX, int iY, int iFlags, int iOffsetX, 
            int iOffsetY)
    {
        int entry = (animStart[iIndex] + iStep) * 5;
        iIndex = frameEntries[entry] & 0xff | (frameEntries[entry + 4] & 0xc0) << 2;
        if((iFlags & 0x20) == 0)
        {
            if((iFlags & 1) != 0)
                iOffsetX += frameEntries[entry + 2];
            else
                iOffsetX -= frameEntries[entry + 2];
            if((iFlags & 2) != 0)
                iOffsetY += frameEntries[entry + 3];
            else
                iOffsetY -= frameEntries[entry + 3];
        }
        paintSequence(g, iIndex, iX - iOffsetX, iY - iOffsetY, iFlags ^ frameEntries[entry + 4] & 0xf, iOffsetX, iOffsetY);
    }

    /**
     * Parts are drawn in stored order, so later parts cover earlier ones.
     */
    final void paintSequence(Graphics g, int iSequence, int iX, int iY, int iFlags, int iOffsetX, 
            int iOffsetY)
    {
        int parts = partCounts[iSequence] & 0xff;
        for(int part = 0; part < parts; part++)
            paintPart(g, iSequence, part, iX, iY, iFlags, iOffsetX, iOffsetY);

    }

    /**
     * Draws one part, either as a frame or as a nested sequence, at the anchor moved by the part's
     * offset, which is mirrored when flipped.
     */
    private void paintPart(Graphics g, int iSequence, int iPart, int iX, int iY, int iFlags, 
            int iOffsetX, int iOffsetY)
    {
        int pos = partStart[iSequence] + iPart << 2;
        // In the per-part palette layout only top-level parts choose the palette; nested parts
        // keep the palette of their enclosing part. activePalette stays changed after return.
        if((flags & 0x4000) != 0 && !drawingNested)
            activePalette = partPalettes[partStart[iSequence] + iPart];
        int partFlags = partData[pos + 3] & 0xff;
        int frame = partData[pos] & 0xff | (partFlags & 0xc0) << 2;
        // With bit 0x20 the offsets come from sequence 0's part at the same index, while the frame
        // still comes from this sequence.
        if((iFlags & 0x20) != 0)
            pos = partStart[0] + iPart << 2;
        int x;
        if((iFlags & 1) != 0)
            x = iX - partData[pos + 1];
        else
            x = iX + partData[pos + 1];
        int y;
        if((iFlags & 2) != 0)
            y = iY - partData[pos + 2];
        else
            y = iY + partData[pos + 2];
        // Only the outermost nested call sets and clears drawingNested, so deeper nesting leaves
        // it true until that call returns.
        if((partFlags & 0x10) != 0)
        {
            if(!drawingNested)
            {
                drawingNested = true;
                paintSequence(g, frame, x, y, iFlags ^ partFlags & 0xf, iOffsetX, iOffsetY);
                drawingNested = false;
            } else
            {
                paintSequence(g, frame, x, y, iFlags ^ partFlags & 0xf, iOffsetX, iOffsetY);
            }
        } else
        {
            // When flipped, the offset already points to the mirrored anchor, so the frame's size
            // is subtracted to reach its top-left corner. With anchor 100, dx 10 and width 16, x
            // is 74, covering 74..90, the mirror image of 110..126.
            if((iFlags & 1) != 0)
                x -= frameWidths[frame] & 0xff;
            if((iFlags & 2) != 0)
                y -= frameHeights[frame] & 0xff;
            drawFrame(g, frame, x, y, iFlags ^ partFlags & 0xf);
        }
    }

    /**
     * Applies the active remap, skips empty frames, then draws the cached Image if present.
     * Otherwise it either blits freshly decoded pixels or, when cacheImages is set, builds and
     * caches the Image first.
     */
    final void drawFrame(Graphics g, int iFrameIndex, int iX, int iY, int iFlags)
    {
        if((flags & 0x40000000) != 0 && remapSet >= 0)
            iFrameIndex = remap[remapSet][iFrameIndex];
        int width = frameWidths[iFrameIndex] & 0xff;
        int height = frameHeights[iFrameIndex] & 0xff;
        if(width <= 0 || height <= 0)
            return;
        Image image = null;
        if((flags & 0x20000000) != 0)
            image = images[0][activePalette];
        else
        if(images != null && images[activePalette] != null)
            image = images[activePalette][iFrameIndex];
        if(image == null)
        {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            // Frames entirely outside the clip are dropped before any decoding; with a clip of
            // 0..176 a frame at x 180 returns here.
            if(iX + width < clipX || iY + height < clipY || iX >= clipX + clipWidth || iY >= clipY + clipHeight)
                return;
            if(!cacheImages)
            {
                int pixels[];
                // The flip is done during decoding on this path because drawPixels is given no
                // transform.
                if((pixels = decodePixels(iFrameIndex, iFlags)) == null)
                    return;
                if(width + iX <= 0 || height + iY <= 0)
                    return;
                if(iX > clipX + clipWidth || iY > clipY + clipHeight)
                    return;
                int pixelOffset = 0;
                int scanLength = width;
                // Rows above zero are skipped by moving pixelOffset down whole rows: iY -3 with
                // width 10 gives offset 30 and three fewer rows. scanLength keeps the full width,
                // so each row still starts at the correct index.
                if(iY < 0)
                {
                    pixelOffset = 0 - iY * width;
                    height += iY;
                    iY = 0;
                }
                if(iX < 0)
                {
                    pixelOffset -= iX;
                    width += iX;
                    iX = 0;
                }
                // The bottom and right edges are trimmed to the clip rectangle.
                if(iY + height > clipY + clipHeight)
                    height = (clipY + clipHeight) - iY;
                if(iX + width > clipX + clipWidth)
                    width = (clipX + clipWidth) - iX;
                try
                {
                    DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, pixelOffset, scanLength, iX, iY, width, height, 0, DirectGraphics.TYPE_INT_8888_ARGB);
                }
                catch(Error error)
                {
                    // An Error from the direct draw is shown as an Alert for 3000 ms on the
                    // application's display instead of being thrown on.
                    Alert alert = new Alert("Exception");
                    alert.setString((new StringBuffer()).append("UPDATE").append(error.toString()).toString());
                    alert.setTimeout(3000);
                    Display.getDisplay(GloftSHKP.instance).setCurrent(alert);
                }
                return;
            }
            // Caches just this frame under the current palette, then uses it.
            buildImages(activePalette, iFrameIndex, iFrameIndex, -1);
            image = images[activePalette][iFrameIndex];
        }
        int regionX = 0;
        int regionY = 0;
        // The embedded layout reads the frame's source position inside the shared image; the
        // per-frame layout draws the whole Image starting at 0, 0.
        if((flags & 0x20000000) != 0)
        {
            regionX = srcX[iFrameIndex];
            regionY = srcY[iFrameIndex];
        } else
        {
            width = frameWidths[iFrameIndex] & 0xff;
            height = frameHeights[iFrameIndex] & 0xff;
        }
        // Flip bit 1 mirrors horizontally and bit 2 vertically; both together turn the frame by
        // 180 degrees.
        if((iFlags & 1) != 0)
        {
            if((iFlags & 2) != 0)
                g.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_ROT180, iX, iY, 0);
            else
                g.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR, iX, iY, 0);
        } else
        if((iFlags & 2) != 0)
            g.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_MIRROR_ROT180, iX, iY, 0);
        else
            g.drawRegion(image, regionX, regionY, width, height, Sprite.TRANS_NONE, iX, iY, 0);
    }

    /**
     * Returns width*height ARGB pixels, row by row, for the frame under activePalette, flipped by
     * iFlip. It returns null when no stream or palette is loaded. For frames that fit, the result
     * is the shared static pixelBuffer, so the next decode overwrites it.
     */
    private int[] decodePixels(int iFrame, int iFlip)
    {
        if(pixelStream == null || streamOffsets == null)
            return null;
        int width = frameWidths[iFrame] & 0xff;
        int height = frameHeights[iFrame] & 0xff;
        int size = width * height;
        int pixels[];
        // 64x48 is exactly 3072 and reuses the buffer; 64x49 allocates a new array.
        if(size > pixelBuffer.length)
            pixels = new int[size];
        else
            pixels = pixelBuffer;
        int palette[];
        if((palette = palettes[activePalette]) == null)
            return null;
        byte stream[] = pixelStream;
        int pos = streamOffsets[iFrame] & 0xffff;
        int out = 0;
        int total = width * height;
        if(compression == 0x64f0)
        {
            // each byte holds a palette index in its low bits and a run length above them
            while(out < total)
            {
                int code = stream[pos++] & 0xff;
                int color = palette[code & codeMask];
                // The loop writes run + 1 copies. With codeShift 4, byte 0x23 gives colour index 3
                // written three times.
                for(int run = code >> codeShift; run-- >= 0;)
                    pixels[out++] = color;

            }

        } else
        if(compression == 0x27f1)
        {
            // A byte of 128 or more starts a run of (byte - 128) copies of the colour named by the
            // next byte; a smaller byte is a single pixel's index. So 0x85 0x07 writes five pixels
            // of colour 7.
            while(out < total) 
            {
                int code;
                if((code = stream[pos++] & 0xff) >= 128)
                {
                    int color = palette[stream[pos++] & 0xff];
                    for(code -= 128; code-- > 0; pixels[out++] = color);
                } else
                {
                    pixels[out++] = palette[code];
                }
            }
        } else
        if(compression == 0x56f2)
            while(out < total) 
            {
                // A byte of 128 or more is followed by (byte - 128) literal indices; a smaller
                // byte repeats the next index that many times. So 0x03 0x09 writes three pixels of
                // colour 9.
                int code;
                if((code = stream[pos++] & 0xff) >= 128)
                {
                    for(code -= 128; code-- > 0;)
                        pixels[out++] = palette[stream[pos++] & 0xff];

                } else
                {
                    int color = palette[stream[pos++] & 0xff];
                    while(code-- > 0) 
                        pixels[out++] = color;
                }
            }
        else
        if(compression == 0x1600)
            while(out < total) 
            {
                // Two 4-bit indices per byte, high nibble first; the mask removes the sign
                // extension of the byte shift.
                pixels[out++] = palette[stream[pos] >> 4 & 0xf];
                pixels[out++] = palette[stream[pos] & 0xf];
                pos++;
            }
        else
        if(compression == 1024)
            while(out < total) 
            {
                // Four 2-bit indices per byte, most significant pair first.
                pixels[out++] = palette[stream[pos] >> 6 & 3];
                pixels[out++] = palette[stream[pos] >> 4 & 3];
                pixels[out++] = palette[stream[pos] >> 2 & 3];
                pixels[out++] = palette[stream[pos] & 3];
                pos++;
            }
        else
        if(compression == 512)
            while(out < total) 
            {
                // Eight 1-bit indices per byte, most significant bit first.
                pixels[out++] = palette[stream[pos] >> 7 & 1];
                pixels[out++] = palette[stream[pos] >> 6 & 1];
                pixels[out++] = palette[stream[pos] >> 5 & 1];
                pixels[out++] = palette[stream[pos] >> 4 & 1];
                pixels[out++] = palette[stream[pos] >> 3 & 1];
                pixels[out++] = palette[stream[pos] >> 2 & 1];
                pixels[out++] = palette[stream[pos] >> 1 & 1];
                pixels[out++] = palette[stream[pos] & 1];
                pos++;
            }
        else
        if(compression == 0x5602)
        {
            // One byte per pixel, used directly as the palette index.
            while(out < total) 
                pixels[out++] = palette[stream[pos++] & 0xff];
        }
        // Swaps columns from both ends toward the middle in every row; with an odd width the
        // middle column stays in place.
        if((iFlip & 1) != 0)
        {
            int right = width - 1;
            for(int left = 0; left < right; left++, right--)
            {
                for(int row = 0; row < total; row += width)
                {
                    int tmp = pixels[row + left];
                    pixels[row + left] = pixels[row + right];
                    pixels[row + right] = tmp;
                }

            }

        }
        // Swaps whole rows from top and bottom toward the middle.
        if((iFlip & 2) != 0)
        {
            int bottom = (height - 1) * width;
            for(int top = 0; top < bottom; top += width)
            {
                for(int col = 0; col < width; col++)
                {
                    int tmp = pixels[top + col];
                    pixels[top + col] = pixels[bottom + col];
                    pixels[bottom + col] = tmp;
                }

                bottom -= width;
            }

        }
        return pixels;
    }

    /**
     * Selects the palette used by decoding, image lookup and text drawing; the value is not
     * range-checked.
     */
    final void setActivePalette(int iPalette)
    {
        activePalette = iPalette;
    }

    /**
     * Caches one frame's Image unless it already exists. activePalette is restored right after
     * decoding, before the Image is created.
     */
    private void ensureImage(int iActivePalette, int iFrameIndex)
    {
        if((flags & 0x20000000) != 0)
            return;
        if(frameCount == 0)
            return;
        if(images == null)
            images = new Image[paletteCount][];
        if(images[iActivePalette] == null)
            images[iActivePalette] = new Image[frameCount];
        if(images[iActivePalette][iFrameIndex] != null)
            return;
        int width = frameWidths[iFrameIndex] & 0xff;
        int height = frameHeights[iFrameIndex] & 0xff;
        if(width <= 0 || height <= 0)
            return;
        int savedPalette = activePalette;
        activePalette = iActivePalette;
        int pixels[] = decodePixels(iFrameIndex, 0);
        activePalette = savedPalette;
        if(pixels == null)
            return;
        boolean hasAlpha = false;
        int size = width * height;
        for(int p = 0; p < size; p++)
        {
            if((pixels[p] & 0xff000000) == 0xff000000)
                continue;
            hasAlpha = true;
            break;
        }

        images[iActivePalette][iFrameIndex] = Image.createRGBImage(pixels, width, height, hasAlpha);
    }

    /**
     * Walks the sequence's parts, recursing into nested ones, so every frame it uses is cached
     * under iPalette before drawing.
     */
    final void cacheFrameImages(int iPalette, int iSequence)
    {
        if((flags & 0x20000000) != 0)
            return;
        int parts = getPartCount(iSequence);
        for(int part = 0; part < parts; part++)
        {
            int pos = partStart[iSequence] + part << 2;
            int frame = partData[pos] & 0xff | (partData[pos + 3] & 0xc0) << 2;
            if((partData[pos + 3] & 0xff & 0x10) != 0)
                cacheFrameImages(iPalette, frame);
            else
                ensureImage(iPalette, frame);
        }

    }

    /**
     * Caches the frames of every step's sequence in the animation.
     */
    final void cacheAnimImages(int iPalette, int iAnim)
    {
        if((flags & 0x20000000) != 0)
            return;
        int frames = getFrameCount(iAnim);
        for(int i = 0; i < frames; i++)
        {
            int pos = (animStart[iAnim] + i) * 5;
            int frame = frameEntries[pos] & 0xff | (frameEntries[pos + 4] & 0xc0) << 2;
            cacheFrameImages(iPalette, frame);
        }

    }

    /**
     * Each glyph's advance is its width plus charSpacing, so -2 moves the next glyph two pixels
     * closer. The static argument arrays are reallocated here, which discards any arguments set
     * earlier through any instance.
     */
    final void initialize()
    {
        charSpacing = -2;
        lineHeight = getLineHeight();
        numberBuffer = new byte[14];
        intArgs = new int[6];
        stringArgs = new int[4];
        // With mapMode 1 glyph widths come from sequenceBounds, so they are built from the parts
        // when the file did not supply them.
        if(mapMode == 1)
            buildSequenceBounds();
        initSpaceWidth();
        resetHighlight();
        highlightMode = false;
    }

    private void initSpaceWidth()
    {
        if(mapMode == 1)
            spaceWidth = getGlyphWidth(getCharSequence(32));
        else
            spaceWidth = getFrameWidth(mapChar(32));
    }

    /**
     * If the last byte is nonzero the whole array counts as text; otherwise the length runs to the
     * first zero. So {65,66,0,0} and {65,66} both give 2, and an empty array gives 0.
     */
    static int stringLength(byte bText[])
    {
        if(bText.length == 0)
            return 0;
        int length = bText.length;
        if(bText[length - 1] != 0)
        {
            length = bText.length;
        } else
        {
            for(length = 0; length < bText.length && bText[length] != 0; length++);
        }
        return length;
    }

    /**
     * Negative bytes stand for codes 128..255 and are masked back into that range. Codes outside
     * charMap, or mapped to -1, fall back to the space. The part index found is turned into a
     * frame number by resolvePart.
     */
    private int mapChar(int iCh)
    {
        if(iCh < 0)
            iCh &= 0xff;
        if(iCh < 0 || iCh >= charMap.length)
            iCh = 32;
        if(charMap[iCh] == -1)
            iCh = 32;
        return resolvePart(charMap[iCh] & 0xff);
    }

    /**
     * Uses the same fallback as mapChar but returns the mapped sequence or part index itself.
     */
    private int getCharSequence(int iCh)
    {
        if(iCh < 0)
            iCh &= 0xff;
        if(iCh < 0 || iCh >= charMap.length)
            iCh = 32;
        if(charMap[iCh] == -1)
            iCh = 32;
        return charMap[iCh] & 0xff;
    }

    private int getCharWidth(int iCh)
    {
        if(iCh == 32)
            return spaceWidth;
        // Newline, '~', '#' and '^' are markup in drawLine and take no width.
        if(iCh == 10 || iCh == 126 || iCh == 35)
            return 0;
        if(iCh == 94)
            return 0;
        if(mapMode == 1)
        {
            iCh = getCharSequence(iCh);
            if(iCh == noChar)
                return 0;
            else
                return getGlyphWidth(iCh);
        }
        iCh = mapChar(iCh);
        if(iCh == noChar)
            return 0;
        else
            return getFrameWidth(iCh);
    }

    /**
     * Uses frame 0's height as the height of every line.
     */
    final int getLineHeight()
    {
        return getFrameHeight(0);
    }

    /**
     * Sums each glyph's advance plus spacing and removes the last spacing. Three 6-pixel glyphs
     * with spacing -2 give 12 + 2 = 14. Argument indices and the palette are restored because '^'
     * handling advances and changes them, so drawLine later consumes the same arguments.
     */
    private int measureText(byte bText[], int iStart, int iLength)
    {
        int width = 0;
        int end = iStart + iLength;
        int savedStringArg = stringArgIndex;
        int savedIntArg = intArgIndex;
        int savedPalette = activePalette;
        int pos = iStart;
        while(pos < end)
        {
            byte ch = bText[pos];
            pos++;
            // A space at the very end of the range is not measured. pos has already moved past the
            // space, so the start test never holds: a leading space is measured, as drawLine draws it.
            if(ch == 32 && (pos == end || pos == iStart))
                continue;
            int advance;
            if((advance = getCharWidth(ch)) > 0)
                width += advance + charSpacing;
            // '^' uses the next byte as an argument: a digit selects a palette, any other byte is
            // replaced by argument text whose width and the spacing after it are added, as drawLine
            // advances by both.
            if(ch == 94)
            {
                byte arg = bText[pos++];
                if(isTextArg(arg))
                    width += textWidth(resolveArg(arg)) + charSpacing;
            }
        }

        stringArgIndex = savedStringArg;
        intArgIndex = savedIntArg;
        setActivePalette(savedPalette);
        return width - charSpacing;
    }

    final int textWidth(byte bText[])
    {
        return measureText(bText, 0, stringLength(bText));
    }

    /**
     * These flags are static, so this resets highlighting for every instance.
     */
    static void resetHighlight()
    {
        highlightActive = false;
        highlightPalette = -1;
    }

    /**
     * Draws the bytes from iStartIdx for iCharCount bytes and returns how far x moved. Horizontal
     * alignment measures the text first; vertical alignment uses a single line height.
     */
    private int drawLine(Graphics g, byte bText[], int iX, int iY, int iAlignment, 
            int iStartIdx, int iCharCount)
    {
        int end = iStartIdx + iCharCount;
        int x = iX;
        int y = iY;
        int savedPalette = -1;
        // RIGHT moves left by the full width and HCENTER by half, so a 50-pixel line centred on 88
        // starts at 63.
        if((iAlignment & (Graphics.RIGHT | Graphics.HCENTER)) != 0)
        {
            int width = measureText(bText, iStartIdx, iCharCount);
            if((iAlignment & Graphics.RIGHT) != 0)
                x -= width;
            else
                x -= width >> 1;
        }
        if((iAlignment & (Graphics.BOTTOM | Graphics.VCENTER)) != 0)
        {
            int height = getLineHeight();
            if((iAlignment & Graphics.BOTTOM) != 0)
                y -= height;
            else
                y -= height >> 1;
        }
        for(; iStartIdx < end; iStartIdx++)
        {
            byte ch;
            if((ch = bText[iStartIdx]) == 94)
            {
                // The argument byte is consumed here. A digit switches the palette for the glyphs
                // that follow; any other byte draws the argument text top-left at the current x
                // and advances by its width.
                iStartIdx++;
                byte arg = bText[iStartIdx];
                if(isTextArg(arg))
                    x += drawText(g, resolveArg(arg), x, y, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            if(ch == 126)
            {
                // '~' turns highlighting on only inside drawHighlighted and only when a highlight
                // palette has been chosen; '#' turns it off.
                if(highlightMode && highlightPalette >= 0)
                    highlightActive = true;
                continue;
            }
            if(ch == 35)
            {
                if(highlightMode)
                    highlightActive = false;
                continue;
            }
            if(ch == 32)
            {
                x += spaceWidth + charSpacing;
                continue;
            }
            if(highlightMode && highlightActive && highlightPalette >= 0)
            {
                // The current palette is saved per glyph and restored after it, so the highlight
                // palette never outlives the glyph.
                savedPalette = activePalette;
                setActivePalette(highlightPalette);
            }
            int advance;
            if((advance = getCharWidth(ch)) > 0)
            {
                // Glyphs whose line lies wholly outside 0..208 vertically, or outside the clip,
                // allowing a margin of one line height, are not drawn, but x still advances.
                if(y + lineHeight >= 0 && y - lineHeight <= 208 && y + lineHeight >= g.getClipY() && y - lineHeight <= g.getClipY() + g.getClipHeight())
                {
                    if(mapMode == 1)
                        paintSequence(g, getCharSequence(ch), x, y, 0, 0, 0);
                    else
                        drawFrame(g, mapChar(ch), x, y, 0);
                }
                x += advance + charSpacing;
            }
            if(highlightMode && highlightActive && highlightPalette >= 0)
                setActivePalette(savedPalette);
        }

        return x - iX;
    }

    final int drawText(Graphics g, byte bText[], int iX, int iY, int iAlignment)
    {
        return drawLine(g, bText, iX, iY, iAlignment, 0, stringLength(bText));
    }

    /**
     * Bit 0x1000000 in iAlignment wraps by width, otherwise lines split only at newlines. Lines
     * iStartLine onward are drawn, with iLineCount <= 0 meaning all remaining lines. Returns the
     * number of lines requested.
     */
    final int drawWrapped(Graphics g, byte bText[], int iX, int iY, int iAlignment, 
            int iMaxWidth, int iStartLine, int iLineCount)
    {
        int y = iY;
        int length = stringLength(bText);
        int lines;
        if((iAlignment & 0x1000000) != 0)
        {
            lines = wrapText(bText, 0, length - 1, iMaxWidth, lineBreaks);
            wrapCount++;
        } else
        {
            lines = splitLines(bText, 0, length - 1, '\n', lineBreaks);
        }
        int lastLine = iLineCount <= 0 ? lines : iStartLine + iLineCount;
        int count = lastLine - iStartLine;
        // BOTTOM lifts the block by its full height. For VCENTER with line height 12 and three
        // lines, y moves up by 18 - 6 = 12, and drawLine lifts each line by another 6, so the
        // block spans y - 18 to y + 18.
        if((iAlignment & Graphics.BOTTOM) != 0)
            y -= lineHeight * count;
        else
        if((iAlignment & Graphics.VCENTER) != 0 && count > 1)
            y = (y - (lineHeight * (count - 1) + getLineHeight() >> 1)) + (getLineHeight() >> 1);
        for(; iStartLine < lastLine; iStartLine++)
        {
            // Line i starts just after break i and runs through break i + 1, so the break byte
            // itself is drawn: a space as a space, a newline with no width.
            drawLine(g, bText, iX, y, iAlignment, lineBreaks[iStartLine] + 1, lineBreaks[iStartLine + 1] - lineBreaks[iStartLine]);
            y += lineHeight;
        }

        return count;
    }

    /**
     * highlightMode is on only during this call. A negative iPalette keeps the earlier highlight
     * palette, and highlightActive carries over between calls until resetHighlight. Returns the
     * line count from drawWrapped.
     */
    final int drawHighlighted(Graphics g, byte bText[], int iX, int iY, int iAlignment, 
            int iMaxWidth, int iStartLine, int iLineCount, int iPalette)
    {
        highlightMode = true;
        if(iPalette >= 0)
            highlightPalette = iPalette;
        iX = drawWrapped(g, bText, iX, iY, iAlignment, iMaxWidth, iStartLine, iLineCount);
        highlightMode = false;
        return iX;
    }

    /**
     * Greedy wrap: asBreaks[0] is iStart - 1, each later entry is the index of the space or
     * newline that ends a line, and the last entry is iEnd. Returns the line count. With glyph and
     * space advances of 4 and a maximum of 20, "AA BB CC" with iEnd 7 gives breaks -1, 2, 7.
     */
    final int wrapText(byte bText[], int iStart, int iEnd, int iMaxWidth, short asBreaks[])
    {
        int lineCount = 0;
        asBreaks[0] = (short)(iStart - 1);
        int lineWidth = 0;
        int wordWidth = 0;
        int lastSpace = -1;
        int savedStringArg = stringArgIndex;
        int savedIntArg = intArgIndex;
        int savedPalette = activePalette;
        for(int pos = iStart; pos < iEnd; pos++)
        {
            byte ch = bText[pos];
            // For a palette-digit argument the advance stays that of '^' plus spacing; any other
            // argument uses the width of its text.
            int advance = getCharWidth(ch) + charSpacing;
            if(ch == 94)
            {
                pos++;
                byte arg = bText[pos];
                if(isTextArg(arg))
                    advance = textWidth(resolveArg(arg));
            }
            wordWidth += advance;
            lineWidth += advance;
            // a space may break the line unless it precedes '!' or '?'
            if(ch == 32 && bText[pos + 1] != 33 && bText[pos + 1] != 63)
            {
                lastSpace = pos;
                wordWidth = 0;
            }
            // Once the line reaches iMaxWidth it breaks at the last allowed space, and the width
            // of the word after that space starts the next line.
            if(lineWidth >= iMaxWidth && lastSpace != -1)
            {
                lineCount++;
                asBreaks[lineCount] = (short)lastSpace;
                lineWidth = wordWidth;
                lastSpace = -1;
                continue;
            }
            if(ch == 10)
            {
                wordWidth = 0;
                lineCount++;
                asBreaks[lineCount] = (short)pos;
                lineWidth = 0;
                lastSpace = -1;
            }
        }

        stringArgIndex = savedStringArg;
        intArgIndex = savedIntArg;
        setActivePalette(savedPalette);
        lineCount++;
        asBreaks[lineCount] = (short)iEnd;
        return lineCount;
    }

    /**
     * Uses the same break format as wrapText: "AB\nCD" with iEnd 4 gives -1, 2, 4.
     */
    private static int splitLines(byte bText[], int iStart, int iEnd, char cDelimiter, 
            short asBreaks[])
    {
        int lineCount = 0;
        asBreaks[0] = (short)(iStart - 1);
        for(; iStart < iEnd; iStart++)
            if(bText[iStart] == cDelimiter)
            {
                lineCount++;
                asBreaks[lineCount] = (short)iStart;
            }

        lineCount++;
        asBreaks[lineCount] = (short)iEnd;
        return lineCount;
    }

    /**
     * Follows a nested part one level to the first part of the referenced sequence. It returns
     * that part's frame low byte only, so the result is a frame from 0 to 255.
     */
    private int resolvePart(int iPart)
    {
        int glyphPart = iPart;
        if((partData[iPart << 2 | 3] & 0x10) != 0)
            glyphPart = partStart[partData[iPart << 2] & 0xff];
        return partData[glyphPart << 2] & 0xff;
    }

    /**
     * Computes each sequence's box at the origin and stores it as whole pixels by dropping the 8.8
     * fraction; each value is then cut to one byte.
     */
    private void buildSequenceBounds()
    {
        if(sequenceBounds == null)
        {
            int sequenceCount = getSequenceCount();
            sequenceBounds = new byte[sequenceCount * 4];
            int pos = 0;
            int bounds[] = new int[4];
            for(int k = 0; k < sequenceCount; k++)
            {
                getSequenceBounds(bounds, k, 0, 0, 0, 0, 0);
                for(int l = 0; l < 4; l++)
                    sequenceBounds[pos++] = (byte)(bounds[l] >> 8);

            }

        }
    }

    private int getSequenceCount()
    {
        return partCounts.length;
    }

    /**
     * Also rewinds the read index, so '^d' markers consume integer slots from 0 in order.
     */
    static void setIntArg(int iVal, int iIdx)
    {
        intArgs[iIdx] = iVal;
        intArgIndex = 0;
    }

    /**
     * Also rewinds the string index, so '^s' markers consume slots from 0 in order.
     */
    static void setStringArg(int iStr, int iIdx)
    {
        stringArgs[iIdx] = iStr;
        stringArgIndex = 0;
    }

    private boolean isTextArg(byte bArg)
    {
        // Bytes from 97 up are shifted down by 32, folding lowercase letters to uppercase. A digit
        // sets the palette as a side effect and reports false.
        int ch = bArg < 97 ? bArg : bArg - 97 + 65;
        if(ch >= 48 && ch <= 57)
        {
            setActivePalette(ch - 48);
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * 'd' formats the next integer argument and 's' fetches the next string argument. A string id
     * of -1 gives the MIDlet-Version application property, cached, or "0.0.0" if it cannot be
     * read. 'b' gives text 29, and any other byte gives empty text.
     */
    private byte[] resolveArg(byte bArg)
    {
        if(bArg == 100 || bArg == 68)
        {
            formatNumber(intArgs[intArgIndex]);
            intArgIndex++;
            // numberBuffer is shared and ends with a zero byte, so stringLength stops at the
            // formatted digits.
            return numberBuffer;
        }
        if(bArg == 115 || bArg == 83)
        {
            if(stringArgs[stringArgIndex] == -1)
            {
                if(versionBytes == null)
                    try
                    {
                        versionBytes = ((MIDlet)GloftSHKP.instance).getAppProperty("MIDlet-Version").getBytes();
                    }
                    catch(Exception exception)
                    {
                        versionBytes = "0.0.0".getBytes();
                    }
                stringArgIndex++;
                return versionBytes;
            }
            byte text[] = GameCanvas.getText(stringArgs[stringArgIndex]);
            stringArgIndex++;
            return text;
        }
        if(bArg == 98 || bArg == 66)
        {
            return GameCanvas.getText(29);
        } else
        {
            return emptyBytes();
        }
    }

    /**
     * Writes iVal's decimal digits, least significant first, with a separator every three digits,
     * then reverses them in place. Zero gives "0"; negative values give empty text because the
     * loop never runs.
     */
    private static void formatNumber(int iVal)
    {
        // The buffer holds fourteen bytes: the ten digits of the largest int, three separators and
        // the trailing zero.
        numberBuffer[numberBuffer.length - 1] = 0;
        if(iVal == 0)
        {
            numberBuffer[0] = 48;
            numberBuffer[1] = 0;
            return;
        }
        int digits = 0;
        int length = 0;
        for(; iVal > 0; iVal /= 10)
        {
            if(GameCanvas.numberFormat == -1 || GameCanvas.numberFormat == -1 || GameCanvas.numberFormat == -1 || GameCanvas.numberFormat == 0)
            {
                // In this branch no space is added when only one digit remains, so 1234 stays
                // "1234" while 12345 becomes "12 345".
                if(digits != 0 && digits % 3 == 0 && iVal >= 10)
                    numberBuffer[length++] = 32;
            } else
            if(digits != 0 && digits % 3 == 0)
                if(GameCanvas.numberFormat == -1)
                    numberBuffer[length++] = 44;
                else
                if(GameCanvas.numberFormat != -1 && GameCanvas.numberFormat != -1)
                    numberBuffer[length++] = 46;
                else
                    numberBuffer[length++] = 32;
            numberBuffer[length++] = (byte)(48 + iVal % 10);
            digits++;
        }

        numberBuffer[length] = 0;
        // digits were written least significant first, so reverse them
        int half = length / 2;
        for(int i = 0; i < half; i++)
        {
            length--;
            byte tmp = numberBuffer[length];
            numberBuffer[length] = numberBuffer[i];
            numberBuffer[i] = tmp;
        }

    }

    private static byte[] emptyBytes()
    {
        return new byte[0];
    }

    /**
     * Bits used: 2 and 0x20 for source coordinates, 0x400 for 16-bit part offsets, 0x4000 for
     * per-part palettes, 0x1000000 for palettes and pixels, 0x20000000 for the single embedded
     * image, 0x40000000 for remap sets.
     */
    int flags;

    int frameCount;

    /**
     * Position of each frame inside the embedded image; srcY holds the matching y values.
     */
    short srcX[];

    short srcY[];

    byte frameWidths[];

    byte frameHeights[];

    /**
     * Number of parts in each sequence; partStart holds the index of each sequence's first part.
     */
    byte partCounts[];

    short partStart[];

    /**
     * partPrefix[i] is the sum of the per-sequence byte over sequences below i; it has one entry
     * more than there are sequences.
     */
    short partPrefix[];

    byte sequenceBounds[];

    /**
     * Four bytes per part; the part index is shifted left by two to reach its record.
     */
    byte partData[];

    /**
     * One palette index per part, present only with flag 0x4000.
     */
    byte partPalettes[];

    byte animLengths[];

    /**
     * Index of each animation's first five-byte record in frameEntries.
     */
    short animStart[];

    byte frameEntries[];

    /**
     * remap[set][frame] gives the frame actually drawn under that set.
     */
    int remap[][];

    private int remapSet;

    int palettes[][];

    int paletteCount;

    /**
     * Shared by decoding, image lookup and text drawing; methods that change it for their own work
     * put it back afterwards.
     */
    private int activePalette;

    short compression;

    /**
     * codeMask and codeShift are used only by the run-length format whose palette index and run
     * share one byte.
     */
    int codeMask;

    int codeShift;

    /**
     * All frames' compressed bytes joined end to end; streamOffsets holds each frame's start as an
     * unsigned short.
     */
    byte pixelStream[];

    short streamOffsets[];

    /**
     * Indexed [palette][frame], or [0][palette] in the embedded-image layout.
     */
    Image images[][];

    /**
     * When false, drawFrame decodes and blits pixels on every draw without keeping an Image.
     */
    protected boolean cacheImages;

    boolean drawingNested = false;

    /**
     * Maps a character code to a sequence index in mapMode 1, or otherwise to a part index; -1
     * marks an unmapped code.
     */
    byte charMap[];

    static byte noChar = -1;

    /**
     * Shared break table for drawWrapped; each call overwrites it.
     */
    static short lineBreaks[] = new short[640];

    int charSpacing;

    int lineHeight;

    int spaceWidth;

    /**
     * 1 draws glyphs as sequences sized by sequenceBounds; any other value draws single frames.
     */
    int mapMode;

    private static int highlightPalette;

    private static boolean highlightActive;

    private static boolean highlightMode;

    static int wrapCount = 0;

    static byte numberBuffer[];

    static int intArgs[];

    static int stringArgs[];

    /**
     * Next argument slot that '^d' will consume; stringArgIndex is the same for '^s'.
     */
    static int intArgIndex;

    static int stringArgIndex;

    byte versionBytes[] = null;

    /**
     * Scratch pixel array shared by every instance for frames of at most 3072 pixels.
     */
    static int pixelBuffer[] = new int[3072];

}
