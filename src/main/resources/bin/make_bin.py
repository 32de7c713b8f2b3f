#!/usr/bin/env python3
"""Writes the game's data files in this folder: python3 make_bin.py

Art is blank placeholder: one plain colour per kind of thing.
"""
import os
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def write(name, data):
    with open(os.path.join(HERE, name), "wb") as f:
        f.write(data)


def chunk(kind, body):
    return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)


def png(width, height, pixels, palette):
    """Indexed PNG (8 bits a pixel, with a PLTE chunk); pixels is a list of rows of palette indexes."""
    raw = b"".join(b"\0" + bytes(row) for row in pixels)
    plte = b"".join(struct.pack(">BBB", c >> 16 & 255, c >> 8 & 255, c & 255) for c in palette)
    trns = bytes([0] + [255] * (len(palette) - 1))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 3, 0, 0, 0))
            + chunk(b"PLTE", plte) + chunk(b"tRNS", trns) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def plain_png(width, height, colour):
    return png(width, height, [[1] * width for _ in range(height)], [0, colour])


# 3x5 glyphs of the digit strips: 0-9, three blanks, '-'
GLYPHS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
          "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111",
          "000000000000000", "000000000000000", "000000000000000", "000111000"]


def digit_strip(scale, colour):
    width, height = 4 * scale, 5 * scale + 2
    rows = [[0] * (14 * width) for _ in range(height)]
    for n, glyph in enumerate(GLYPHS):
        glyph = glyph.ljust(15, "0")
        for y in range(5 * scale):
            for x in range(3 * scale):
                if glyph[(y // scale) * 3 + x // scale] == "1":
                    rows[y][n * width + x] = 1
    return png(14 * width, height, rows, [0, colour])


def midi():
    notes = [60, 64, 67, 72, 67, 64, 60, 55]
    track = b"\x00\xff\x51\x03\x07\xa1\x20"
    for note in notes:
        track += bytes([0, 0x90, note, 100, 0x83, 0x60, 0x80, note, 0])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 480) + b"MTrk" + struct.pack(">I", len(track)) + track


def menu_data():
    # uidata_n73.bin: no sub images, no frame sets
    write("uidata_n73.bin", struct.pack(">hh", 0, 0))
    # uires.bin: image 9 is the main menu background
    background = plain_png(240, 320, 0x203050)
    write("uires.bin", struct.pack(">hhhi", 15, 1, 9, len(background)) + background)
    write("menu.mid", midi())
    write("num_s.png", digit_strip(2, 0xFF4040))
    write("num_l.png", digit_strip(3, 0xFFD040))


if __name__ == "__main__":
    menu_data()
