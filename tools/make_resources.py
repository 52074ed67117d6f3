#!/usr/bin/env python3
"""Writes the game's resource files into src/main/resources.

Placeholder art, music and texts made for this build: plain single-colour shapes, empty MIDI
tracks and short English texts. Run from the project's root: python3 tools/make_resources.py

File format (GameScreen.loadResource): int total length (counting itself), int block count, one
int start offset per block from the file's start, then the blocks. Handle = file << 16 | block.
"""
import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def write_file(name, blocks):
    start = 8 + 4 * len(blocks)
    offsets = []
    for block in blocks:
        offsets.append(start)
        start += len(block)
    data = struct.pack('>ii', start, len(blocks)) + b''.join(struct.pack('>i', o) for o in offsets)
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data + b''.join(blocks))


def utf(text):
    """One string block, as DataOutputStream.writeUTF writes it (plain ASCII here)."""
    raw = text.encode('ascii')
    return struct.pack('>H', len(raw)) + raw


# ── Images ────────────────────────────────────────────────────────────────────────────────────

def png(width, height, pixel):
    """A PNG (RGBA) where pixel(x, y) gives a 0xRRGGBB colour or None for transparent."""
    rows = b''
    for y in range(height):
        rows += b'\0'
        for x in range(width):
            c = pixel(x, y)
            rows += b'\0\0\0\0' if c is None else struct.pack('>I', c << 8 | 255)

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def inside(poly, x, y):
    """Even-odd test of the point (x, y) against a polygon of (x, y) corners."""
    hit = False
    for i in range(len(poly)):
        (x1, y1), (x2, y2) = poly[i], poly[i - 1]
        if (y1 > y) != (y2 > y) and x < x1 + (y - y1) * (x2 - x1) / (y2 - y1):
            hit = not hit
    return hit


def sprite(frame_w, frame_h, anchor_x, anchor_y, frames, shape, color, parts=None):
    """A sprite block: short n, n shorts of data, then the PNG of the frames side by side.

    shape(f, x, y) tells whether pixel (x, y) of frame f, measured from the anchor, is filled;
    parts(f) gives frame f's parts as (id, x, y, w, h) from the anchor."""
    data = [frame_w, frame_h, anchor_x, anchor_y, frames, 0]
    for f in range(frames):
        frame_parts = parts(f) if parts else []
        data.append(len(frame_parts))
        for part in frame_parts:
            data.extend(part)

    def pixel(x, y):
        f = x // frame_w
        return color if shape(f, x % frame_w - anchor_x + 0.5, y - anchor_y + 0.5) else None
    image = png(frame_w * frames, frame_h, pixel)
    return struct.pack('>h', len(data)) + b''.join(struct.pack('>h', v) for v in data) + image


CAR_FRAMES = 16
# The car seen from above, nose along +x: a box with a pointed front.
CAR_SHAPE = [(-10, -6), (6, -6), (10, 0), (6, 6), (-10, 6)]
CAR_COLORS = [0x2060E0, 0xD02020, 0xE08020, 0x8030C0, 0x20A0A0,
              0xC0C020, 0xE060A0, 0x806040, 0xB0B0B0, 0x40C040]


def car_corners(f):
    a = f * 2 * math.pi / CAR_FRAMES
    return [(x * math.cos(a) - y * math.sin(a), x * math.sin(a) + y * math.cos(a)) for x, y in CAR_SHAPE]


def car_hull(f):
    """Four 1x1 parts at the top, right, bottom and left extremes of the turned car."""
    corners = car_corners(f)
    pick = [min(corners, key=lambda c: c[1]), max(corners, key=lambda c: c[0]),
            max(corners, key=lambda c: c[1]), min(corners, key=lambda c: c[0])]
    return [(0, int(round(x)), int(round(y)), 1, 1) for x, y in pick]


def car_sprite(color):
    return sprite(24, 24, 12, 12, CAR_FRAMES, lambda f, x, y: inside(car_corners(f), x, y), color, car_hull)


def solid(f, x, y):
    return True


def ring(radius, width):
    return lambda f, x, y: radius - width <= (x * x + y * y) ** 0.5 <= radius


MARKER = 0xFFD000
ARROWS = {  # sprites 17..20: up, right, down, left
    'up': [(0, -7), (7, 6), (-7, 6)], 'right': [(7, 0), (-6, 7), (-6, -7)],
    'down': [(0, 7), (-7, -6), (7, -6)], 'left': [(-7, 0), (6, -7), (6, 7)]}


def arrow(direction):
    return sprite(16, 16, 8, 8, 1, lambda f, x, y: inside(ARROWS[direction], x, y), MARKER)


def follow_timer(f, x, y):
    """Sprite 24, 8 frames: a ring whose filled share grows with the frame."""
    share = (math.atan2(x, -y) % (2 * math.pi)) / (2 * math.pi)
    return (x * x + y * y) ** 0.5 <= 9 and (share * 8 < f + 1 or (x * x + y * y) ** 0.5 >= 7)


def r3():
    blocks = [b''] * 91
    tile = lambda color: sprite(40, 40, 20, 20, 1, solid, color)
    blocks[63] = tile(0x505050)     # tile 0, road (also drawn for tile 40, which is never shown)
    blocks[64] = tile(0x6A6A6A)     # tile 15, road crossing
    blocks[65] = tile(0x2E6B2E)     # tile 39, wall (park)
    for t in range(10):             # cars of types 0..9
        blocks[66 + t] = car_sprite(CAR_COLORS[t])
    for b in range(76, 81):         # sprites 12..16, icons that are animated but never drawn
        blocks[b] = sprite(8, 8, 4, 4, 1, solid, MARKER)
    blocks[81] = arrow('up')        # sprite 17
    blocks[82] = arrow('right')     # sprite 18
    blocks[83] = arrow('down')      # sprite 19
    blocks[84] = arrow('left')      # sprite 20
    blocks[85] = sprite(12, 12, 6, 6, 1, lambda f, x, y: abs(x) + abs(y) <= 6, MARKER)        # 22
    blocks[86] = sprite(16, 16, 8, 8, 1, lambda f, x, y: abs(x) + abs(y) <= 8, MARKER)        # 21
    blocks[87] = sprite(32, 32, 16, 16, 1, ring(15, 3), MARKER)                             # 25
    blocks[88] = sprite(32, 32, 16, 16, 1, lambda f, x, y: max(abs(x), abs(y)) >= 13, MARKER)  # 26
    blocks[89] = sprite(20, 20, 10, 10, 1, ring(9, 2), MARKER)                              # 23
    blocks[90] = sprite(20, 20, 10, 10, 8, follow_timer, MARKER)                            # 24
    return blocks


# ── Levels ────────────────────────────────────────────────────────────────────────────────────
# '#' wall (tile 39), '.' road (tile 0), ',' crossing (tile 15), a..e a building of style 0..4
# over tile-40 cells. Roads are two cells wide; the road graph's nodes are the top-left cells of
# the crossings.
CITY = """
##########################
#,,....,,....,,....,,..,,#
#,,....,,....,,....,,..,,#
#..aaaa..bbbb..####..cc..#
#..aaaa..bbbb..####..cc..#
#..aaaa..bbbb..####..dd..#
#..aaaa..bbbb..####..dd..#
#,,....,,....,,....,,..,,#
#,,....,,....,,....,,..,,#
#..####..cccc..eeee..aa..#
#..####..cccc..eeee..aa..#
#..####..cccc..eeee..bb..#
#..####..cccc..eeee..bb..#
#,,....,,....,,....,,..,,#
#,,....,,....,,....,,..,,#
#..dddd..aaaa..bbbb..##..#
#..dddd..aaaa..bbbb..##..#
#..dddd..aaaa..bbbb..##..#
#..dddd..aaaa..bbbb..##..#
#,,....,,....,,....,,..,,#
#,,....,,....,,....,,..,,#
#..eeee..####..cccc..dd..#
#..eeee..####..cccc..dd..#
#,,....,,....,,....,,..,,#
#,,....,,....,,....,,..,,#
##########################
"""
CROSSINGS = [1, 7, 13, 19, 23]
CITY_GRID = [(x, y) for y in CROSSINGS for x in CROSSINGS]
# Mission 5's route, a loop in index order: each node is straight down a road from the one before.
RACE_LOOP = [(1, 1), (13, 1), (13, 7), (23, 7), (23, 23), (13, 23), (13, 13), (1, 13)]


def tiles(rows):
    codes = {'#': 39, '.': 0, ',': 15}
    return [[codes.get(c, 40) for c in row] for row in rows]


def buildings(rows):
    """Each rectangle of one letter is a building: x, y, w, h (world units), depth, height,
    style 0..4 (the letter) and colours 0..3."""
    seen = set()
    result = []
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            if c in 'abcde' and (x, y) not in seen:
                w = 1
                while x + w < len(row) and row[x + w] == c:
                    w += 1
                h = 1
                while y + h < len(rows) and rows[y + h][x] == c:
                    h += 1
                seen.update((x + i, y + j) for i in range(w) for j in range(h))
                n = len(result)
                result.append((x * 512, y * 512, w * 512, h * 512, n % 3, 1 + n % 2, 'abcde'.index(c), n % 4))
    return result


def grid_links(nodes):
    """Neighbours of each node: the nearest node straight up, right, down and left, or -1."""
    links = []
    for x, y in nodes:
        found = []
        for dx, dy in ((0, -1), (1, 0), (0, 1), (-1, 0)):
            ahead = [i for i, (nx, ny) in enumerate(nodes)
                     if (nx - x) * dx > 0 and ny == y or (ny - y) * dy > 0 and nx == x]
            found.append(min(ahead, key=lambda i: abs(nodes[i][0] - x) + abs(nodes[i][1] - y)) if ahead else -1)
        links.append(found)
    return links


def loop_links(nodes):
    return [[(i + 1) % len(nodes), (i - 1) % len(nodes), -1, -1] for i in range(len(nodes))]


def level(mission, target, timer, player, enemy, cars, start, angle, waypoints, grid, links, rows=CITY):
    rows = rows.split()
    out = struct.pack('>bhibbbbbbbb', mission, target, timer, player, enemy, cars, start[0], start[1], angle,
                      len(rows[0]), len(rows))
    out += bytes(t for row in tiles(rows) for t in row)
    houses = buildings(rows)
    out += struct.pack('>b', len(houses)) + b''.join(struct.pack('>8i', *h) for h in houses)
    out += struct.pack('>b', len(waypoints)) + b''.join(struct.pack('>bb', *w) for w in waypoints)
    out += struct.pack('>b', len(grid))
    out += b''.join(struct.pack('>6b', x, y, *l) for (x, y), l in zip(grid, links))
    return out


def r4():
    city = grid_links(CITY_GRID)
    return [
        # stage 0, mission 1: six checkpoints in 80 s; six traffic cars
        level(1, 6, 80000, 0, -1, 6, (1, 1), 0,
              [(10, 7), (23, 4), (16, 19), (4, 23), (1, 10), (8, 13)], CITY_GRID, city),
        # stage 1, mission 2: stay ahead of two pursuers for 15 s, shake both off, then reach the
        # garage at waypoint 0
        level(2, 15, 99999, 0, 8, 2, (13, 13), 0, [(1, 23)], CITY_GRID, city),
        # stage 2, mission 3: catch three runners in 99 s; four traffic cars
        level(3, 3, 99000, 0, 6, 4, (1, 1), 0, [(19, 19), (23, 1), (1, 23)], CITY_GRID, city),
        # stage 3, mission 4: hold the flag 20 s in all against three cars, within 99 s
        level(4, 20, 99000, 0, 3, 3, (13, 13), 0, [], CITY_GRID, city),
        # stage 4, mission 5: two laps of the loop against three cars
        level(5, 2, 99999, 0, 8, 3, (1, 1), 0, [], RACE_LOOP, loop_links(RACE_LOOP)),
        # stage 5, mission 6: tail the car from waypoint 0 past ten crossings; four traffic cars
        level(6, 10, 99999, 0, 1, 4, (13, 2), 1, [(13, 7)], CITY_GRID, city),
        # stage 6, mission 0: free drive among ten traffic cars for 60 s
        level(0, 1, 60000, 0, -1, 10, (1, 1), 0, [], CITY_GRID, city),
    ]


# ── Texts and music ───────────────────────────────────────────────────────────────────────────

BRIEFINGS = {
    0: 'Checkpoints: drive through six checkpoints in order before the time runs out. '
       'The arrow at the screen edge points to the next one. Steer with 4 and 6.',
    4: 'Pursuit: two cars are after you. Stay out of their way for 15 seconds.',
    6: 'Now shake them off: get far ahead of each pursuer until it loses you.',
    7: 'You lost them. Drive to the garage at the arrow.',
    8: 'Catch: ram the marked car. Catch three of them before the time runs out.',
    12: 'Keep away: you hold the flag. Keep it 20 seconds in all. A car that touches you '
        'takes it; ram the holder to win it back.',
    16: 'Race: two laps of the marked route against three cars. Only first place wins.',
    18: 'Lap done.',
    20: 'Tail: stay 4 to 5 squares from the marked car while it passes ten crossings. '
        'Five seconds out of range and it is gone.',
    24: 'Free drive: cruise the city until the time runs out. Mind the traffic.',
}

# A MIDI file with one empty track.
EMPTY_MIDI = b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', 4) + b'\x00\xff\x2f\x00'


def main():
    os.makedirs(OUT, exist_ok=True)
    write_file('r1', [b''] * 8 + [EMPTY_MIDI] * 5)
    write_file('r2', [b'', b'', png(240, 78, lambda x, y: 0x404040)])
    write_file('r3', r3())
    write_file('r4', r4())
    names = [b''] * 131
    names[0] = names[130] = utf('English')
    names[1] = utf('en')
    names[2] = utf('OK')
    write_file('l0_0', names)
    write_file('l0_1', [utf(BRIEFINGS[i]) if i in BRIEFINGS else b'' for i in range(25)])
    write_file('l0_2', [utf('Mission complete!'), utf('Mission failed. Try again.')])


if __name__ == '__main__':
    main()
