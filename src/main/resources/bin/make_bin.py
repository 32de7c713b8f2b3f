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
    for name in ("machinegun.amr", "handgun.amr", "boom2.amr"):
        write(name, b"#!AMR\n" + bytes([0x7C]) * 10)
    write("num_s.png", digit_strip(2, 0xFF4040))
    write("num_l.png", digit_strip(3, 0xFFD040))


# ---- animations: TileMap.readFrom / ImageSheet.read ----

def sheet(frames, colours):
    """An ImageSheet: frames (w, h, colour index) side by side in one indexed PNG."""
    height = max(h for w, h, c in frames)
    width = sum(w for w, h, c in frames)
    rows = [[0] * width for _ in range(height)]
    x = 0
    places = []
    for w, h, c in frames:
        for yy in range(h):
            for xx in range(w):
                edge = xx in (0, w - 1) or yy in (0, h - 1)
                rows[yy][x + xx] = c + 1 if edge and w > 2 and h > 2 else c
        places.append((x, 0))
        x += w
    image = png(width, height, rows, colours)
    plte_len = 3 * len(colours)
    palette = b"".join(struct.pack(">BBB", c >> 16 & 255, c >> 8 & 255, c & 255) for c in colours)
    out = struct.pack(">h", len(frames))
    out += b"".join(struct.pack(">hh", w, h) for w, h, c in frames)
    out += b"".join(struct.pack(">hh", px, py) for px, py in places)
    out += struct.pack(">bbh", 1, 1, plte_len) + palette + struct.pack(">i", len(image)) + image
    return out


NOBOX = (0, 0, 0, 0)


def F(dur, body, hit=NOBOX, event=0, drawn=None):
    """A frame: ticks, body box, attack box, event (damage << 12 | push << 8 | hold << 4 | reaction),
    and the rectangle drawn for the body where it differs from the box."""
    return (dur, body, hit, event, drawn or body)


def A(frames, v=(0, 0, 0, 0)):
    """An action: its frames and its velocity record (vx, vy, ax, ay in pixels a tick)."""
    return (frames, v)


def animation(actions, colour):
    """One TileMap: actions is {id: A(...)}; each box is drawn as a plain rectangle in colour."""
    count = max(actions) + 1
    bodies, hits, cells, vels, images = [NOBOX], [NOBOX], [], [], []

    def index(lst, item):
        if item not in lst:
            lst.append(item)
        return lst.index(item)

    frame_shorts = []
    motions, frame_counts, offsets = [], [], []
    for a in range(count):
        frames, v = actions.get(a, A([F(1, NOBOX)]))
        motions.append(index(vels, v))
        frame_counts.append(len(frames))
        offsets.append(len(frame_shorts))
        for dur, body, hit, event, drawn in frames:
            cell = index(cells, (index(bodies, body), index(hits, hit), drawn))
            frame_shorts += [dur << 10 | cell, event]
    offsets.append(len(frame_shorts))
    # sheet frames: one per box size, body in colour 1, attack boxes in colour 3
    entries, sizes, cell_offsets = [], [], []
    for body_i, hit_i, drawn in cells:
        cell_offsets.append(len(entries))
        n = 0
        for box, c in ((drawn, 1), (hits[hit_i], 3)):
            if box[2] > box[0]:
                ref = index(images, (box[2] - box[0], box[3] - box[1], c))
                entries.append(ref << 18 | (box[0] & 0x1FF) << 9 | (box[1] & 0x1FF))
                n += 1
        sizes.append(n)
    cell_offsets.append(len(entries))
    if not images:
        images.append((1, 1, 0))
    out = struct.pack(">b", 1) + sheet(images, [0, colour, shade(colour), 0xFF3030, 0xFFA0A0])
    out += struct.pack(">h", len(images)) + b"".join(struct.pack(">h", i) for i in range(len(images)))
    out += struct.pack(">h", len(cells)) + bytes(b for cell in cells for b in cell[:2]) + bytes(sizes)
    out += b"".join(struct.pack(">h", o) for o in cell_offsets)
    out += struct.pack(">h", len(entries)) + b"".join(struct.pack(">i", e) for e in entries)
    out += struct.pack(">h", count) + bytes(motions) + bytes(frame_counts) + b"".join(struct.pack(">h", o) for o in offsets)
    out += struct.pack(">h", len(frame_shorts) // 2) + b"".join(struct.pack(">H", f & 0xFFFF) for f in frame_shorts)
    out += struct.pack(">hh", len(bodies), len(hits))
    out += b"".join(struct.pack(">hhhh", *b) for b in bodies) + b"".join(struct.pack(">hhhh", *b) for b in hits)
    out += struct.pack(">h", len(vels)) + b"".join(struct.pack(">bbbbb", *v, 0) for v in vels)
    return out


def shade(colour):
    return (colour >> 1) & 0x7F7F7F


# ---- the player (class 0): action ids as Player2, ActionTables and GameData play them ----

STAND = (-9, -47, 9, 0)
CROUCH = (-9, -31, 9, 0)
LOW = (-9, -23, 9, 0)
HANG = (-18, 17, 0, 64)
CLIMB = (8, -47, 26, 0)
SWING = (-9, 1, 9, 48)
LADDER = (-7, 0, 7, 31)     # on the ladder the box hangs below the hands, as Player2's ladder code moves it
ON_LADDER = (-7, -16, 7, 31)
UPRIGHT = (-7, -47, 7, 0)
LADDER_PUNCH = (4, -24, 24, 0)
PUNCH = (6, -40, 26, -24)
KICK = (6, -24, 28, -8)
MUZZLE = (7, -36, 12, -32)
LOW_MUZZLE = (7, -22, 12, -18)
HIT = 10 << 12 | 2 << 8 | 2 << 4 | 2      # 10 damage, pushed 2, held 2 ticks, plays action 2
GRAVITY = 1


def player():
    fall = A([F(2, STAND)], (0, 0, 0, GRAVITY))
    act = {
        0: A([F(3, STAND), F(3, STAND)]), 1: A([F(3, STAND), F(3, STAND)]),
        2: A([F(4, LOW), F(4, LOW)], (-2, 0, 0, 0)), 3: A([F(4, LOW), F(4, LOW)], (2, 0, 0, 0)),
        4: A([F(4, STAND), F(4, STAND)]), 5: A([F(4, STAND), F(4, STAND), F(4, STAND)]),
        6: A([F(3, STAND), F(3, STAND)], (2, 0, 0, 0)),
        9: A([F(2, STAND), F(2, STAND)], (5, 0, 0, 0)),
        10: A([F(2, STAND), F(2, STAND)], (3, 0, -1, 0)),
        11: A([F(2, CROUCH)]), 12: A([F(3, CROUCH), F(3, CROUCH)], (1, 0, 0, 0)),
        13: A([F(2, LOW), F(2, LOW), F(2, LOW), F(2, LOW)], (4, 0, 0, 0)),
        15: A([F(1, STAND)], (3, -9, 0, GRAVITY)), 16: A([F(8, STAND)], (3, -9, 0, GRAVITY)), 17: fall,
        18: A([F(2, CROUCH), F(2, STAND)]),
        20: A([F(1, STAND)], (5, -8, 0, GRAVITY)), 21: A([F(8, STAND)], (5, -8, 0, GRAVITY)), 22: fall,
        23: A([F(2, CROUCH), F(2, STAND)], (2, 0, 0, 0)),
        25: fall, 27: fall,
        28: A([F(3, STAND), F(3, LOW)], (-1, 0, 0, GRAVITY)), 29: A([F(4, LOW), F(20, LOW)]), 30: A([F(20, LOW)]),
        35: A([F(4, HANG)]), 39: A([F(3, HANG)]),
        37: A([F(3, HANG), F(3, CLIMB)]), 38: A([F(3, HANG), F(3, HANG)]),
        40: A([F(3, LADDER, drawn=ON_LADDER), F(3, LADDER, drawn=ON_LADDER)]),
        41: A([F(3, STAND), F(3, STAND)]),
        42: A([F(3, LADDER, drawn=UPRIGHT), F(3, LADDER, drawn=UPRIGHT)]),
        43: A([F(2, LADDER, drawn=ON_LADDER)], (0, 4, 0, 0)),
        44: A([F(2, LADDER, drawn=ON_LADDER), F(1, LADDER, LADDER_PUNCH, HIT, ON_LADDER), F(3, LADDER, drawn=ON_LADDER)]),
        45: A([F(3, LADDER, drawn=ON_LADDER), F(3, LADDER, drawn=ON_LADDER)], (4, -4, 0, GRAVITY)),
        47: A([F(3, LADDER, drawn=ON_LADDER)]),
        48: A([F(4, LOW)]), 49: A([F(3, LOW), F(3, LOW)], (1, 0, 0, 0)), 50: A([F(3, LOW)]), 51: A([F(3, LOW)]),
        52: A([F(4, LOW), F(4, LOW)]), 53: A([F(3, LOW), F(3, LOW)]),
        54: A([F(3, LOW)]), 55: A([F(4, LOW)]), 56: A([F(3, LOW), F(3, LOW)], (1, 0, 0, 0)),
        57: A([F(3, LOW), F(3, LOW)]), 58: A([F(3, LOW)]),
        59: A([F(2, SWING)]), 60: A([F(4, SWING)]), 61: A([F(3, SWING), F(3, SWING)], (2, 0, 0, 0)), 62: A([F(3, SWING)]),
        63: A([F(4, SWING), F(1, SWING, PUNCH, HIT), F(4, SWING)]),
        68: A([F(4, STAND), F(4, STAND), F(4, STAND)], (0, -4, 0, 0)), 69: A([F(4, STAND)], (0, 0, 0, GRAVITY)),
        70: A([F(3, STAND)]),
        71: A([F(4, SWING)]), 72: A([F(3, SWING)]), 73: A([F(3, SWING)]), 75: A([F(3, SWING)]), 76: A([F(3, SWING)]),
        77: A([F(3, STAND), F(3, STAND)], (1, 0, 0, 0)), 78: A([F(3, STAND), F(3, STAND)], (-1, 0, 0, 0)),
        79: A([F(3, STAND)]), 80: A([F(3, STAND)]),
        81: A([F(3, STAND), F(3, CLIMB)]),
        118: A([F(2, STAND), F(2, STAND, MUZZLE, 1 << 12), F(3, STAND)]),
        121: A([F(3, STAND)]),
        123: A([F(2, STAND), F(1, STAND, PUNCH, HIT), F(3, STAND)]),
        124: A([F(2, STAND), F(1, STAND, PUNCH, HIT), F(4, STAND)]),
        125: A([F(2, STAND), F(1, STAND, KICK, HIT), F(4, STAND)]),
        126: A([F(1, STAND), F(1, STAND, PUNCH, HIT), F(4, STAND)], (3, 0, 0, 0)),
        127: A([F(3, STAND), F(3, STAND)]),
    }
    for base in (84, 104):   # guns: draw, low draw, ..., as GameData.weaponActions
        act[base] = A([F(2, STAND), F(2, STAND)])
        act[base + 1] = A([F(2, STAND)])
        act[base + 2] = A([F(2, CROUCH), F(2, CROUCH)])
        act[base + 3] = A([F(2, CROUCH)])
        act[base + 5] = A([F(3, STAND), F(3, STAND)], (2, 0, 0, 0))
        act[base + 8] = A([F(3, CROUCH), F(3, CROUCH)], (1, 0, 0, 0))
        act[base + 9] = A([F(1, STAND), F(1, STAND, MUZZLE), F(3, STAND)])
        act[base + 11] = A([F(1, CROUCH), F(1, CROUCH, LOW_MUZZLE), F(3, CROUCH)])
        act[base + 12] = A([F(5, STAND), F(5, STAND)])
        act[base + 13] = A([F(5, CROUCH), F(5, CROUCH)])
    return animation(act, 0x40A0FF)


# ---- the other classes ----

def effects():
    """Class 7 (AttackBehavior) and 91 (HoldBehavior): shots, flashes, casings, explosions."""
    shot = (-3, -1, 3, 1)
    spark = (-4, -4, 4, 4)
    blast = (-24, -40, 24, 0)
    act = {0: A([F(2, spark)]), 12: A([F(2, spark)]), 22: A([F(3, spark)]), 23: A([F(3, spark)]),
           34: A([F(1, shot, shot)]), 36: A([F(1, shot, shot)]), 47: A([F(3, spark)]), 48: A([F(3, spark)]),
           76: A([F(2, (-1, -1, 2, 1))], (0, 0, 0, 1)), 77: A([F(2, (-1, -1, 2, 1))]),
           1: A([F(1, shot, shot)], (6, 0, 0, 0)), 2: A([F(1, shot, shot)], (6, 0, 0, 0)),
           31: A([F(2, blast, blast), F(3, blast), F(3, blast)])}
    return animation(act, 0xFFE060)


def soldier():
    """Class 1 (EnemyAi): the melee soldier."""
    body = (-7, -47, 7, 0)
    low = (-7, -23, 7, 0)
    punch = (6, -40, 24, -24)
    hit = 8 << 12 | 2 << 8 | 2 << 4 | 0
    act = {0: A([F(4, body)]), 2: A([F(4, body), F(4, body)], (-1, 0, 0, 0)), 4: A([F(6, low)], (-3, -4, 0, 1)),
           5: A([F(6, low)], (-2, 0, 0, 1)), 6: A([F(6, low)]), 8: A([F(4, body)]), 9: A([F(6, body), F(6, body)]), 10: A([F(4, body)]),
           11: A([F(3, body), F(1, body, punch, hit), F(3, body)]), 12: A([F(4, body), F(4, body)], (1, 0, 0, 0)),
           13: A([F(3, body), F(3, body)], (4, 0, 0, 0)), 14: A([F(4, body)]),
           15: A([F(3, body), F(1, body, punch, hit), F(4, body)]), 16: A([F(3, body), F(1, body, punch, hit), F(3, body)]),
           17: A([F(3, body), F(1, body, punch, hit), F(4, body)]), 18: A([F(6, low)], (-1, 0, 0, 0)),
           19: A([F(20, low)]), 20: A([F(6, low)], (-1, 0, 0, 0)), 21: A([F(6, low)], (-2, -3, 0, 1)),
           22: A([F(20, low)]), 23: A([F(20, low)]), 25: A([F(4, body)]), 26: A([F(4, body), F(4, body)])}
    return animation(act, 0xE04040)


def crate():
    box = (-12, -24, 12, 0)
    return animation({0: A([F(4, box)]), 2: A([F(4, box)], (0, 0, 0, 1))}, 0xA07030)


def platform():
    """Class 12 (Walker): a moving platform."""
    return animation({0: A([F(4, (-24, -8, 24, 0))])}, 0x30C0C0)


def spring():
    return animation({0: A([F(4, (-12, -8, 12, 0))]), 1: A([F(2, (-12, -16, 12, 0)), F(4, (-12, -16, 12, 0))])}, 0x30E030)


def crumbling():
    """Class 14 (PatrolActor): stands on the tiles it fills, shakes, falls, comes back."""
    box = (0, 0, 48, 15)
    return animation({0: A([F(4, box)]), 1: A([F(2, box), F(2, box)]), 2: A([F(4, box)], (0, 2, 0, 1))}, 0xC08040)


def rope():
    """Class 17 (MoveBehavior): action 0 a segment, 1 the anchor."""
    return animation({0: A([F(4, (-2, 0, 2, 16))]), 1: A([F(4, (-4, -4, 4, 4))])}, 0xE0E0E0)


def stake():
    """Class 22 (SeekActor): 0 stuck, 1 vanishing, 2 flying."""
    box = (-10, -2, 10, 2)
    return animation({0: A([F(4, box)]), 1: A([F(3, box), F(3, box)]), 2: A([F(1, box, box)], (8, 0, 0, 0))}, 0xF0A0F0)


# ---- levels: map.bin (TileMap2.loadLevel) and the actor records in game.bin ----

# map characters: (attribute as stored in map.bin, tile); loadLevel turns 12 into solid 10 and 14 into one-way 17
TILES = {".": (0, 0), "#": (12, 1), "L": (11, 2), "H": (2, 3), "W": (3, 4), "=": (14, 5), "~": (0, 6), "-": (0, 7)}
TILE_COLOURS = [0x102040, 0x707070, 0xB0B0B0, 0x806020, 0x9040C0, 0xC0A060, 0x2060C0, 0xC0C040]


class Level:
    def __init__(self, cols, rows, floor):
        self.cols, self.rows, self.floor = cols, rows, floor
        self.grid = [["." for _ in range(cols)] for _ in range(rows)]
        self.fill(0, floor, cols, rows, "#")
        self.fill(0, 0, 1, rows, "#")
        self.fill(cols - 1, 0, cols, rows, "#")
        self.actors = []
        self.scenes = []

    def fill(self, c0, r0, c1, r1, ch):
        for r in range(r0, r1):
            for c in range(c0, c1):
                self.grid[r][c] = ch

    def actor(self, cls, x, y, action=0, area=None, params=(), flags=8, mode=0):
        """Adds an actor record; returns its actor id."""
        area = area or (x - 16, y - 48, x + 16, y)
        rec = [cls, 0, flags, mode, 0, -1, 0, action, x, y] + list(area) + list(params)
        self.actors.append(rec + [0] * (24 - len(rec)))
        return len(self.actors) - 1

    def player(self):
        """The player's record; its area is the whole level, so he stays in view after a checkpoint drops his 0x100."""
        return self.actor(0, 3 * T, self.floor * T - 1, action=4, flags=8 | 0x100, area=(0, 0, self.cols * T, self.rows * T),
                          params=(100,))

    def block(self):
        attrs = [TILES[ch][0] for row in self.grid for ch in row]
        tiles = [TILES[ch][1] for row in self.grid for ch in row]
        return (struct.pack(">BBbbbb", self.cols, self.rows, 16, 16, 0, 0) + bytes(tiles)
                + bytes([255] * len(tiles)) + bytes(attrs))


def tileset():
    """The base layer's ImageSheet: one plain 16x16 tile a colour, the ladder with rails and rungs."""
    n = len(TILE_COLOURS)
    rows = [[0] * (16 * n) for _ in range(16)]
    for r in range(16):
        for t in range(n):
            for x in range(16):
                colour = t + 1
                if t == 3:
                    colour = 4 if x in (2, 13) or (r % 4 == 0 and 2 <= x <= 13) else 1
                rows[r][t * 16 + x] = colour
    image = png(16 * n, 16, rows, [0] + TILE_COLOURS)
    palette = b"".join(struct.pack(">BBB", c >> 16 & 255, c >> 8 & 255, c & 255) for c in [0] + TILE_COLOURS)
    out = struct.pack(">h", n) + b"".join(struct.pack(">hh", 16, 16) for _ in range(n))
    out += b"".join(struct.pack(">hh", 16 * i, 0) for i in range(n))
    out += struct.pack(">bbh", 1, 1, len(palette)) + palette + struct.pack(">i", len(image)) + image
    return (struct.pack(">b", 1) + out + struct.pack(">B", n) + bytes(b for i in range(n) for b in (0, i))
            + struct.pack(">B", n) + bytes(b for i in range(n) for b in (i, 0)))


def map_bin(levels):
    blocks = [lv.block() for lv in levels]
    offsets = [sum(len(b) for b in blocks[:i]) for i in range(len(blocks) + 1)]
    table = struct.pack(">b", len(levels)) + b"".join(struct.pack(">i", o) for o in offsets)
    tiles = tileset()
    objects = struct.pack(">bBB", 0, 0, 0)
    return (table + table + b"".join(blocks)
            + struct.pack(">Bii", 1, 0, len(tiles)) + tiles
            + struct.pack(">Bii", 1, 0, len(objects)) + objects)


BODY = (-9, -47, 9, 0)
KNOCKED = (-9, -23, 9, 0)


def shooter():
    """Class 2 (EnemyActor): patrols and fires a long shot."""
    beam = (9, -36, 140, -30)
    return animation({0: A([F(4, BODY)]), 2: A([F(4, BODY), F(4, BODY)]), 3: A([F(4, BODY), F(4, BODY)], (1, 0, 0, 0)),
                      4: A([F(4, BODY)]), 5: A([F(4, BODY)]), 6: A([F(3, BODY), F(1, BODY, beam), F(3, BODY)]), 7: A([F(6, BODY)]),
                      8: A([F(6, BODY)]), 9: A([F(4, BODY)]), 10: A([F(4, KNOCKED), F(8, KNOCKED)])}, 0xE08020)


def charger():
    """Class 3 (PlayerActor): runs at the player and blows up."""
    return animation({0: A([F(4, BODY)]), 4: A([F(6, KNOCKED)], (-3, -4, 0, 1)), 5: A([F(6, KNOCKED)], (-2, 0, 0, 1)),
                      10: A([F(4, BODY), F(4, BODY)]), 11: A([F(6, BODY)]), 12: A([F(4, BODY), F(4, BODY)], (1, 0, 0, 0)),
                      13: A([F(4, BODY), F(4, BODY)], (5, 0, 0, 0)), 14: A([F(4, BODY)], (2, 0, 0, 0)),
                      16: A([F(4, KNOCKED)]), 17: A([F(6, KNOCKED)]), 21: A([F(4, BODY)]), 22: A([F(4, BODY)])}, 0xC040C0)


def heavy():
    """Class 4 (ChaseAI): a heavy that walks, or vanishes and appears next to the player."""
    big = (-12, -55, 12, 0)
    club = (10, -40, 34, -10)
    return animation({0: A([F(6, big)]), 2: A([F(4, big), F(4, big)]), 3: A([F(4, big), F(4, big)], (1, 0, 0, 0)),
                      4: A([F(6, big)]), 6: A([F(4, (-12, -30, 12, 0)), F(4, (-4, -8, 4, 0))]),
                      7: A([F(4, (-4, -8, 4, 0)), F(4, (-12, -30, 12, 0))]), 8: A([F(6, big)]),
                      9: A([F(2, big), F(2, big, club), F(4, big)]), 10: A([F(8, big)]), 11: A([F(6, big)]),
                      15: A([F(6, (-12, -25, 12, 0)), F(10, (-12, -25, 12, 0))])}, 0x802020)


def barrel():
    """Class 5 (AttackAi): kicked, it rolls into the enemies ahead and breaks."""
    box = (-10, -20, 10, 0)
    return animation({0: A([F(4, box)]), 3: A([F(4, box)]), 6: A([F(2, box, box)], (6, 0, 0, 1)),
                      9: A([F(3, box), F(3, (-10, -8, 10, 0))])}, 0x906030)


def trap():
    """Class 6 (TimedShooter): waits, warns, strikes."""
    return animation({0: A([F(3, (-16, -40, 16, 0)), F(3, (-16, -40, 16, 0))]), 1: A([F(4, (-16, -4, 16, 0))]),
                      2: A([F(2, (-16, -8, 16, 0)), F(2, (-16, -4, 16, 0))])}, 0xA0A0A0)


def laser():
    """Class 8 (Patroller): the emitter; its beam is a trace."""
    box = (-6, -6, 6, 6)
    return animation({0: A([F(4, box)]), 1: A([F(4, box)]), 2: A([F(3, box), F(3, box)]), 3: A([F(4, box)])}, 0xFF2020)


def hazard():
    """Class 16 (Spawner): a vent that burns now and then."""
    return animation({0: A([F(1, (-16, -32, 16, 0)), F(2, (-16, -8, 16, 0))]), 1: A([F(4, (-16, -4, 16, 0))])}, 0xFF8000)


def container():
    """Class 19 (Shooter): breaks and drops its loot."""
    box = (-12, -24, 12, 0)
    return animation({0: A([F(4, box)]), 1: A([F(3, box), F(3, (-12, -8, 12, 0))]), 2: A([F(4, box)])}, 0x60A060)


def pickup():
    """Class 20 (PickupActor): health, money, ammo, special; each lying, then taken."""
    box = (-6, -12, 6, 0)
    act = {}
    for kind in range(4):
        act[2 * kind] = A([F(4, box)])
        act[2 * kind + 1] = A([F(3, (-4, -20, 4, -8))])
    return animation(act, 0xF0F060)


def prop():
    """Class 21 (IdleBehavior): breaks on one hit and flies off."""
    box = (-8, -40, 8, 0)
    return animation({0: A([F(4, box)]), 1: A([F(4, box)], (2, -4, 0, 1))}, 0x70B0F0)


def door():
    """Class 23 (TransitionHandlerA): 6 shut (opens with '5'), 5 opening, 4 open; 1 opening and 2 open when switched."""
    shut = (-8, -48, 8, 0)
    open_ = (-8, -48, -4, 0)
    return animation({1: A([F(4, shut), F(4, open_)]), 2: A([F(4, open_)]), 4: A([F(4, open_)]),
                      5: A([F(4, shut), F(4, open_)]), 6: A([F(4, shut)])}, 0x8080FF)


def switch():
    """Class 24 (TriggerActor): 0 a plate, 1 pressed, 2 down; 3 a switch, 4 thrown, 5 over."""
    return animation({0: A([F(4, (-12, -4, 12, 0))]), 1: A([F(3, (-12, -2, 12, 0))]), 2: A([F(4, (-12, -2, 12, 0))]),
                      3: A([F(4, (-4, -20, 4, 0))]), 4: A([F(3, (-4, -20, 8, -12))]), 5: A([F(4, (0, -20, 8, -12))])}, 0x40FF40)


def bubble():
    """Class 26 (MenuScreen): the speech bubble over the actor it follows."""
    box = (-24, -40, 24, -28)
    small = (-8, -34, 8, -30)
    act = {}
    for enter, shown, leave in ((0, 1, 2), (6, 7, 8), (3, 1, 5)):
        act[enter] = A([F(2, small), F(2, box)])
        act[shown] = A([F(4, box)])
        act[leave] = A([F(2, box), F(2, small)])
    return animation(act, 0xF0F0F0)


def marker():
    """Class 25 (InteractAi): 9 a checkpoint, 10 the exit."""
    return animation({9: A([F(8, (-4, -40, 4, 0))]), 10: A([F(8, (-12, -48, 12, 0))])}, 0xFFFFFF)


# ---- the game: class tables, levels, animations ----

ANIMS = [player, effects, soldier, None, crate, platform, spring, crumbling, rope, stake,
         shooter, charger, heavy, barrel, trap, laser, hazard, container, pickup, prop, door, switch, marker, bubble]
CLASS_ANIMS = {0: 0, 1: 2, 7: 1, 15: 1, 91: 1, 11: 4, 12: 5, 13: 6, 14: 7, 17: 8, 22: 9,
               2: 10, 3: 11, 4: 12, 5: 13, 6: 14, 8: 15, 16: 16, 19: 17, 20: 18, 21: 19, 23: 20, 24: 21, 25: 22,
               26: 23, 28: 17}
CLASS_TYPES = {0: 8, 1: 15, 2: 15, 3: 15, 4: 15, 5: 2, 7: 2, 91: 2, 11: 18, 19: 3, 21: 3, 22: 2, 24: 2}
CLASS_LAYERS = {26: 5, 28: 2, 9: 6, 0: 4, 1: 3, 2: 3, 3: 3, 4: 3, 5: 2, 19: 2, 20: 2, 21: 2, 23: 1, 24: 1, 25: 1, 7: 5, 15: 5, 91: 5, 22: 5, 11: 2, 12: 1, 13: 1, 14: 1, 17: 1}
STRINGS = ["宝箱"]
T = 16


def level1():
    lv = Level(170, 40, 26)
    floor = 26 * T - 1
    lv.player()
    # crawl tunnel under a block with ledges
    lv.fill(8, 21, 14, 24, "#")
    lv.grid[21][8] = lv.grid[21][13] = "L"
    # a one-way platform with a ladder through it
    lv.fill(15, 18, 31, 19, "=")
    lv.fill(17, 18, 18, 26, "H")
    lv.grid[18][15] = lv.grid[18][30] = "L"
    # a container beside the ladder's top, to hit from the ladder
    lv.actor(19, 18 * T, 18 * T - 1, area=(17 * T, 14 * T, 20 * T, 18 * T), params=(-1,))
    # crate
    lv.actor(11, 34 * T, floor, area=(33 * T, 24 * T, 36 * T, 26 * T))
    # camera zones: X held from col 39 to 46, then an arena held until its soldier is dead
    lv.actor(9, 43 * T, 20 * T, flags=0, area=(39 * T, 0, 47 * T, 40 * T), params=(1, 0, 0, 0, 0))
    soldier = lv.actor(1, 56 * T, floor, action=12, area=(47 * T, 0, 61 * T, 40 * T), params=(30, 0, 0, 0, 0, 0, 1))
    lv.actor(9, 54 * T, 21 * T, flags=0, area=(47 * T, 0, 61 * T, 40 * T), params=(1, 1, 0, 0, 1, soldier, -1, -1, -1))
    # wall run: the marker in front of a wall with ledges on top
    lv.fill(66, 20, 68, 26, "#")
    lv.grid[20][66] = lv.grid[20][67] = "L"
    lv.grid[25][65] = "W"
    # a deep pit with a rope over it
    lv.fill(70, 26, 77, 38, ".")
    lv.grid[26][69] = lv.grid[26][77] = "L"
    lv.actor(17, 73 * T, 12 * T, action=0, area=(73 * T - 1, 12 * T, 73 * T + 1, 25 * T + 4), params=(1,))
    # a moving platform over a second pit
    lv.fill(86, 26, 93, 38, ".")
    lv.grid[26][85] = lv.grid[26][93] = "L"
    lv.actor(12, 86 * T + 8, floor + 8, area=(84 * T, 20 * T, 96 * T, 27 * T), params=(0, 2, 112, 3))
    # zones: a bar to hang on, an anchor, water
    lv.fill(98, 20, 107, 21, "-")
    lv.actor(18, 102 * T, 20 * T + 8, action=0, flags=0, area=(98 * T, 20 * T, 107 * T, 20 * T + 10))
    lv.grid[20][111] = "-"
    lv.actor(18, 111 * T + 8, 20 * T + 8, action=2, flags=0, area=(111 * T + 7, 20 * T + 40, 111 * T + 9, 20 * T + 46))
    # a spring pad that throws the player onto a one-way ledge
    lv.actor(13, 116 * T, floor, area=(115 * T, 25 * T, 117 * T, 26 * T))
    lv.fill(122, 19, 129, 20, "=")
    # a crumbling platform over a shallow pit
    lv.fill(134, 26, 137, 29, ".")
    lv.grid[26][133] = lv.grid[26][137] = "L"
    lv.actor(14, 134 * T, 26 * T, area=(134 * T, 25 * T, 137 * T, 26 * T), params=(10, 60))
    # water
    lv.fill(145, 26, 153, 30, "~")
    lv.actor(18, 149 * T, 26 * T, action=3, flags=0, area=(145 * T, 26 * T, 153 * T, 30 * T))
    # a cutscene: the player walks on while the view is letterboxed; then a word from him, and a chest
    director = lv.actor(10, 155 * T, floor, flags=0, area=(155 * T, 0, 156 * T, 40 * T))
    lv.scenes.append((director, [(director, [(0, 1, 155 * T, floor, 0), (24, 2, 155 * T, floor, 0), (25, 0, 155 * T, floor, 8)]),
                                 (0, [(0, 4, 155 * T, floor, 0), (20, 4, 159 * T, floor, 0), (25, 4, 159 * T, floor, 8)])]))
    lv.actor(26, 158 * T, floor, action=0, area=(158 * T, 0, 160 * T, 40 * T), params=(0, 0, 14, 0))
    reward = lv.actor(27, 0, 0, flags=0, area=(0, 0, 0, 0), params=(0, 0, 5, 3, 10, 6, 2, 15, -100, 0))
    lv.actor(28, 161 * T, floor, action=0, area=(160 * T, 0, 162 * T, 40 * T))
    lv.actors[-1][5] = reward
    # the checkpoint after the arena and the exit at the end
    lv.actor(25, 63 * T, floor, action=9, area=(62 * T, 20 * T, 64 * T, 26 * T))
    lv.actor(25, 164 * T, floor, action=10, area=(163 * T, 20 * T, 166 * T, 26 * T))
    return lv


def level2():
    lv = Level(170, 40, 26)
    floor = 26 * T - 1

    def near(col):
        return ((col - 8) * T, 0, (col + 8) * T, 40 * T)

    lv.player()
    # enemies: a patrolling shooter, a charger that blows up, a heavy that teleports
    lv.actor(2, 16 * T, floor, action=3, mode=1, area=near(16), params=(48, 150, 0, 0, 20, 20, 30, 20, 5, 20))
    lv.actor(3, 32 * T, floor, action=12, area=near(32), params=(20, 50, 10, 30, 30, 25, 40))
    lv.actor(4, 48 * T, floor, action=3, mode=1, area=near(48), params=(40, 10, 150, 60, 0, 120, 1))
    # a barrel to kick into a soldier
    lv.actor(5, 60 * T, floor, action=0, area=(59 * T, 24 * T, 61 * T, 26 * T), params=(0, 30))
    lv.actor(1, 70 * T, floor, action=9, area=near(64), params=(30, 50, 10, 30, 30, 25, 1))
    # hazards: a delayed trap, a wall to run up as on level 1, a beam down across the way, a turning laser, a vent
    lv.actor(6, 80 * T, floor, action=1, area=(79 * T, 24 * T, 81 * T, 26 * T), params=(20, 10, 0))
    lv.fill(85, 20, 87, 26, "#")
    lv.grid[20][85] = lv.grid[20][86] = "L"
    lv.grid[25][84] = "W"
    lv.grid[19][91] = "#"    # the beam's mount; it shines down to the floor, off for 60 ticks, on for 20
    lv.actor(8, 91 * T + 8, 20 * T + 6, action=1, area=near(91), params=(4, 0, 0, 0, 0, 0, 60, 20, 10))
    lv.actor(8, 98 * T, 21 * T, action=1, area=near(98), params=(2, 0, 0, 2, 0, 3, 0, 0, 5))
    lv.actor(16, 106 * T, floor, action=1, area=(105 * T, 24 * T, 107 * T, 26 * T), params=(10, 30, 0, 0))
    # a container that drops the health kept out of sight above it, pickups, a prop
    loot = lv.actor(20, 114 * T, 2 * T, action=0, flags=0, area=near(114), params=(0, 30, 0))
    lv.actor(19, 114 * T, floor, action=0, area=near(114), params=(loot,))
    for i, (value, kind) in enumerate(((20, 0), (100, 1), (24, 2), (1, 3))):
        lv.actor(20, (120 + 2 * i) * T, floor, action=2 * kind, area=near(120 + 2 * i), params=(0, value, kind))
    lv.actor(21, 130 * T, floor, action=0, area=near(130))
    # a pressure plate that opens a door, and a door opened with '5'
    switched = lv.actor(23, 140 * T, floor, action=6, area=near(140))
    lv.actor(24, 136 * T, floor, action=0, area=(135 * T, 24 * T, 137 * T, 26 * T), params=(switched, -1))
    lv.actor(23, 146 * T, floor, action=6, area=near(146))
    lv.actor(25, 160 * T, floor, action=10, area=(159 * T, 20 * T, 162 * T, 26 * T))
    return lv


def game_bin(levels):
    n = 92
    out = struct.pack(">h", n)
    out += bytes(CLASS_ANIMS.get(c, -1) & 255 for c in range(n))
    out += bytes(CLASS_TYPES.get(c, 0) for c in range(n))
    out += bytes(CLASS_LAYERS.get(c, 0) for c in range(n))
    out += struct.pack(">h", len(STRINGS)) + b"".join(struct.pack(">H", len(t.encode())) + t.encode() for t in STRINGS)
    out += struct.pack(">b", len(levels))
    for lv in levels:
        data = [v for rec in lv.actors for v in rec]
        out += struct.pack(">hh", len(lv.actors), len(data))
        out += b"".join(struct.pack(">h", 24 * i) for i in range(len(lv.actors)))
        out += b"".join(struct.pack(">h", v) for v in data)
        out += struct.pack(">b", len(lv.scenes))
        for director, tracks in lv.scenes:
            out += struct.pack(">hb", director, len(tracks))
            for actor, keys in tracks:
                # a key: time (3 ticks a unit), action, unused, x, y, flags
                script = b"".join(struct.pack(">hbbhhb", t, a, 0, x, y, f) for t, a, x, y, f in keys)
                out += struct.pack(">hh", actor, len(script)) + script
    return out


def blank():
    return animation({0: A([F(1, NOBOX)])}, 0)


if __name__ == "__main__":
    menu_data()
    levels = [level1(), level2()]
    write("map.bin", map_bin(levels))
    write("game.bin", game_bin(levels))
    write("anim.bin", struct.pack(">b", len(ANIMS)) + b"".join((make or blank)() for make in ANIMS))
