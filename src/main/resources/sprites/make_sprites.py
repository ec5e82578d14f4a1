#!/usr/bin/env python3
"""Writes the placeholder sprites <id>.bin and the font (font.bin, font.map) into this folder.

Run from anywhere: python3 make_sprites.py. Standard library only; the output is the same on
every run. All art is flat colour: every frame is a block in the sprite's colour, with a darker
strip on its right (front) side and a lighter band whose row differs from frame to frame.

File layout (SpriteFont.loadFrames), all numbers little-endian:
  2 bytes        skipped by the loader (written as 0)
  u32 flags      0x01000000 only: palettes and pixel data follow; no source rectangles (2, 0x20),
                 no 16-bit part offsets (0x400), no per-part palette byte (0x4000), no embedded
                 image (0x20000000), no frame remaps (0x40000000)
  u16 frames     then per frame: 1 skipped byte, width, height
  u16 parts      then per part: frame, x offset, y offset (signed bytes), flags (0: not flipped)
  u16 0          no part values (only fonts in mapMode 1 use them)
  u16 sequences  then per sequence: part count, 0, u16 first part, 0
  u16 entries    then per frame entry: sequence, delay in ticks, x offset, y offset, flags (0)
  u16 anims      then per animation: entry count, 0, u16 first entry
  u16 0x8888     palette entries are 32-bit ARGB
  u8 palettes, u8 colours, then palettes x colours x u32
  u16 0x64f0     pixel runs: each byte is a colour index in the low bits and (run length - 1)
                 above them; the index takes as many bits as colours - 1 needs
  per frame: u16 length, run bytes (rows top to bottom, left to right)

Sprites: one part per frame, placed at (-w/2, -h), so the drawing origin is the bottom centre
(x-w/2..x+w/2, y-h..y) and mirrors about it. Sequence s shows frame s % frames (there are as many
sequences as animations, for code that draws a sequence by number). Animation a has its own
frame entries k = 0..frames-1, showing sequence k for DELAY ticks.
Font (mapMode 0): part n shows frame n at (0, 0); font.map holds the part number for each
character code, 0xff (-1) for characters the font lacks, which SpriteFont draws as a space.
"""
import os
import struct

# id, frame width, frame height, colour (RGB), animations, frames per animation
SPRITES = [
    (0, 24, 40, 0x3070d0, 136, 2),   # hero; 136 animations cover sequence 75 + action up to 135
    (1, 24, 24, 0xc04040, 100, 2),
    (2, 24, 32, 0x40a040, 100, 2),
    (3, 32, 32, 0x806040, 100, 2),
    (4, 16, 16, 0xd0a030, 100, 2),
    (5, 20, 24, 0x9050b0, 100, 2),
    (6, 24, 28, 0x40a0a0, 100, 2),
    (7, 32, 24, 0xa0a0a0, 100, 2),
    (8, 16, 24, 0xd07030, 100, 2),
    (9, 28, 32, 0x606080, 100, 2),
    (10, 16, 16, 0x50c050, 100, 2),
    (11, 24, 16, 0xc05090, 100, 2),
    (12, 32, 32, 0x705030, 100, 2),
    (13, 20, 20, 0x30a0e0, 100, 2),
    (14, 8, 6, 0xc0b090, 100, 2),    # effect: dust
    (15, 6, 6, 0xffe040, 100, 2),    # effect: sparks / hit mark
    (16, 96, 16, 0x907040, 100, 2),  # seesaw plank (kind 140)
]
# animations with more steps than the sprite's frames: sprite id -> {animation: steps}; each hero
# animation reaches the step its action acts on: the strike (17) and the use (27) at step 3, the
# combo blows (comboHitFrames) at steps 2, 2 and 1 of 25, 26 and 27
LONGER = {0: {17: 4, 25: 3, 26: 3, 27: 4}}
DELAY = 3           # ticks per frame entry
PALETTES = 8        # palette 2 is used for effects 14 and 15, 3 and 6 for the font
# tint mixed into the base colour for palettes 1..7 (palette 0 is the colour itself)
TINTS = [None, 0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x808080]
# font ink colour per palette: white, grey, black, yellow, red, green, orange, cyan
FONT_INK = [0xffffff, 0xa0a0a0, 0x000000, 0xffff00, 0xff4040, 0x40ff40, 0xff8000, 0x40ffff]

FONT_HEIGHT = 8     # glyph frame height and so the line height (frame 0)
FONT_PAD = 3        # transparent columns right of the ink; SpriteFont draws glyphs 2 px closer
SPACE_WIDTH = 6     # frame width of the space (advance 4 with the -2 spacing)
UNMAPPED = "@#^~"      # left out; "#", "^" and "~" are text controls that are never drawn

HERE = os.path.dirname(os.path.abspath(__file__))


def u16(v):
    return struct.pack("<H", v)


def mix(c, t, amount=0.5):
    out = 0
    for shift in (16, 8, 0):
        a, b = (c >> shift) & 0xff, (t >> shift) & 0xff
        out |= int(a + (b - a) * amount) << shift
    return out


def runs(pixels, colours):
    """Run bytes for compression 0x64f0: index in the low bits, run length - 1 above."""
    shift = (colours - 1).bit_length()
    longest = (0xff >> shift) + 1
    out = bytearray()
    i = 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and pixels[i + n] == pixels[i] and n < longest:
            n += 1
        out.append(pixels[i] | (n - 1) << shift)
        i += n
    return bytes(out)


def sprite_file(frames, parts, sequences, entries, anims, palettes, pixels):
    """frames: (w, h); parts: (frame, dx, dy); sequences: (first part, count); entries:
    (sequence, delay); anims: (first entry, count); palettes: lists of ARGB; pixels: index lists."""
    out = bytearray(b"\0\0")
    out += struct.pack("<I", 0x01000000)
    out += u16(len(frames))
    for w, h in frames:
        out += bytes((0, w, h))
    out += u16(len(parts))
    for frame, dx, dy in parts:
        out += struct.pack("<BbbB", frame, dx, dy, 0)
    out += u16(0)
    out += u16(len(sequences))
    for first, count in sequences:
        out += struct.pack("<BBHb", count, 0, first, 0)
    out += u16(len(entries))
    for seq, delay in entries:
        out += bytes((seq, delay, 0, 0, 0))
    out += u16(len(anims))
    for first, count in anims:
        out += struct.pack("<BBH", count, 0, first)
    colours = len(palettes[0])
    out += u16(0x8888) + bytes((len(palettes), colours))
    for pal in palettes:
        for argb in pal:
            out += struct.pack("<I", argb)
    out += u16(0x64f0)
    for p in pixels:
        data = runs(p, colours)
        out += u16(len(data)) + data
    return bytes(out)


def make_sprite(w, h, colour, nanims, nframes, longer={}):
    # colours: 0 transparent, 1 body, 2 front strip (darker), 3 band (lighter)
    palettes = []
    for p in range(PALETTES):
        body = colour if TINTS[p] is None else mix(colour, TINTS[p])
        palettes.append([0, 0xff000000 | body, 0xff000000 | mix(body, 0, 0.4),
                         0xff000000 | mix(body, 0xffffff, 0.5)])
    pixels = []
    strip = max(1, w // 4)
    band = max(1, h // 8)
    for k in range(nframes):
        top = (h // 4 + k * h // (2 * nframes)) % (h - band + 1)
        pixels.append([2 if x >= w - strip else 3 if top <= y < top + band else 1
                       for y in range(h) for x in range(w)])
    frames = [(w, h)] * nframes
    parts = [(k, -(w // 2), -h) for k in range(nframes)]
    sequences = [(s % nframes, 1) for s in range(nanims)]
    steps = [longer.get(a, nframes) for a in range(nanims)]
    entries = [(k % nframes, DELAY) for a in range(nanims) for k in range(steps[a])]
    anims = [(sum(steps[:a]), steps[a]) for a in range(nanims)]
    return sprite_file(frames, parts, sequences, entries, anims, palettes, pixels)


def glyph(ch):
    """(ink width, first ink row, last ink row) of the placeholder block for a character."""
    if ch in "il.,:;!'|Ij":
        width = 1
    elif ch in "ftr1()[]-\"":
        width = 2
    elif ch in "mwMW%&":
        width = 5
    elif ch.isupper():
        width = 4
    else:
        width = 3
    if ch in ".,":
        rows = (5, 6)
    elif ch in "-+=*":
        rows = (2, 4)
    elif ch in "'\"":
        rows = (0, 1)
    elif ch.islower():
        rows = (2, 6)
    else:
        rows = (0, 6)
    return width, rows[0], rows[1]


def make_font():
    chars = [chr(c) for c in range(33, 127) if chr(c) not in UNMAPPED]
    shapes = [None]                   # frame 0: the space, all transparent
    charmap = bytearray(b"\xff" * 256)
    charmap[32] = 0
    for ch in chars:
        g = glyph(ch)
        if g not in shapes:
            shapes.append(g)
        charmap[ord(ch)] = shapes.index(g)
    frames, pixels = [], []
    for g in shapes:
        if g is None:
            w = SPACE_WIDTH
            pixels.append([0] * (w * FONT_HEIGHT))
        else:
            ink, top, bottom = g
            w = ink + FONT_PAD
            pixels.append([1 if x < ink and top <= y <= bottom else 0
                           for y in range(FONT_HEIGHT) for x in range(w)])
        frames.append((w, FONT_HEIGHT))
    parts = [(n, 0, 0) for n in range(len(frames))]
    palettes = [[0, 0xff000000 | ink] for ink in FONT_INK]
    return sprite_file(frames, parts, [], [], [], palettes, pixels), bytes(charmap)


def main():
    for sid, w, h, colour, nanims, nframes in SPRITES:
        with open(os.path.join(HERE, "%d.bin" % sid), "wb") as f:
            f.write(make_sprite(w, h, colour, nanims, nframes, LONGER.get(sid, {})))
    font, charmap = make_font()
    with open(os.path.join(HERE, "font.bin"), "wb") as f:
        f.write(font)
    with open(os.path.join(HERE, "font.map"), "wb") as f:
        f.write(charmap)


if __name__ == "__main__":
    main()
