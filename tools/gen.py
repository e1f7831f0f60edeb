#!/usr/bin/env python3
# Writes the game's data files (src/main/resources) from the readable sources in tools/data.
# Usage: python3 tools/gen.py. All numbers are little-endian.
import math, os, struct, zlib

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def rows(name):
    """Lines of tools/data/<name> without comments (#) and blanks, split into words."""
    for line in open(os.path.join(DATA, name), encoding="utf-8"):
        line = line.split("#", 1)[0].split()
        if line:
            yield line


def num(w):
    return int(w, 0)


def write(name, data):
    with open(os.path.join(RES, name), "wb") as f:
        f.write(data)


def arr(kind, values):
    fmt = {"b": "b", "B": "B", "s": "h", "i": "i"}[kind]
    return struct.pack("<h", len(values)) + b"".join(struct.pack("<" + fmt, v) for v in values)


def tables(extra):
    """tables.bin: 21 s16 offsets (from byte 42), then arrays 'n s16 values' in App.loadData's read order."""
    order = [1, 2, 3, 4, 7, 8, 11, 17, 0, 12, 15, 16, 5, 6, 18, 10, 19, 20]
    src = {}
    for r in rows("tables.txt"):
        if r[0] == "table":
            cur = src.setdefault(num(r[1]), [r[2], []])[1]
        else:
            cur.extend(num(w) for w in r)
    src.update(extra)
    src[20] = ["i", [int(round(math.sin(2 * math.pi * i / 256) * 65536)) for i in range(256)]]
    offs, body = [0] * 21, b""
    for i in order:
        offs[i] = len(body)
        body += arr(*src.get(i, ["b", []]))
    write("tables.bin", struct.pack("<21h", *offs) + body)


def idx(base, entries):
    """<base>.idx + <base><N>.bin: entries packed into files of at most 65535 bytes (ResourceReader.loadTable)."""
    files, recs, cur, fid = [], b"", b"", 0
    for e in entries:
        if cur and len(cur) + len(e) > 65535:
            recs += struct.pack("<bH", -1, len(cur))
            files.append(cur)
            cur, fid = b"", fid + 1
        recs += struct.pack("<bH", fid, len(cur))
        cur += e
    files.append(cur)
    write(base + ".idx", struct.pack("<h", len(entries)) + recs + struct.pack("<bH", -1, len(cur)))
    for i, f in enumerate(files):
        write("%s%d.bin" % (base, i), f)


def png(w, h, rgba=(0, 0, 0, 0)):
    """A plain PNG of one colour (a blank placeholder)."""
    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def images():
    """images.idx/images<N>.bin: one blank PNG per line 'index width height' of images.txt."""
    sizes = dict((num(r[0]), (num(r[1]), num(r[2]))) for r in rows("images.txt"))
    idx("images", [png(*sizes.get(i, (1, 1))) for i in range(max(sizes) + 1)])


def palettes():
    """palettes.bin: s16 count, then 16 RGB565 colours per palette (one palette per line of hex RGB)."""
    pals = [[num("0x" + c) for c in r] for r in rows("palettes.txt")]
    rgb565 = lambda c: ((c >> 19) & 31) << 11 | ((c >> 10) & 63) << 5 | ((c >> 3) & 31)
    write("palettes.bin", struct.pack("<h", len(pals)) + b"".join(struct.pack("<16H", *map(rgb565, p)) for p in pals))


TEXT1 = {}  # bank 1 texts (text1.txt): text -> id


def text1(s):
    """Bank 1 id of a text (entity names, level hints); ids stay below 256 (entities store them as bytes)."""
    if s not in TEXT1:
        TEXT1[s] = len(TEXT1) + 1
    assert TEXT1[s] < 256
    return TEXT1[s]


def entities():
    """entities.bin (EntityTable): s16 count, then s16 code, s8 kind, sub, variant, u8 name, long name, description.
    Returns the packed monster names by 3*type+variant (table 19)."""
    ents, names = [], [0x400] * 51
    for line in open(os.path.join(DATA, "entities.txt"), encoding="utf-8"):
        if line.strip() and not line.startswith("#"):
            w = [p.strip() for p in line.split("|")]
            code, kind, sub, var = map(num, w[0].split())
            ids = [text1(t) for t in w[1:]]
            ents.append(struct.pack("<hbbbBBB", code, kind, sub, var, *ids))
            if kind == 2:
                names[3 * sub + var] = 0x400 | ids[0]
    write("entities.bin", struct.pack("<h", len(ents)) + b"".join(ents))
    return names


def frames(c):
    """Frames of sprite code c (Renderer.addFrameTextures)."""
    if 38 <= c <= 40:
        return 11
    if 17 <= c <= 22 or 44 <= c <= 46 or c == 57:
        return 10
    if 17 <= c <= 64:
        return 9
    return 3 if c in (3, 4, 5, 142, 144) else 2 if c in (1, 2, 6, 7, 8, 9, 10, 11, 121, 143, 145, 147) else 1


SHAPES = {  # opaque pixels (x, y) of the 64x64 sprite frames; row 63 stands on the floor
    "monster": lambda x, y: (x - 32) ** 2 + (y - 16) ** 2 <= 49 or ((x - 32) / 12.0) ** 2 + ((y - 40) / 16.0) ** 2 <= 1
    or (y >= 52 and (24 <= x <= 28 or 36 <= x <= 40)),
    "weapon": lambda x, y: (30 <= x <= 33 and 16 <= y <= 63) or (24 <= x <= 39 and 50 <= y <= 53),
    "item": lambda x, y: (24 <= x <= 39 and 46 <= y <= 63) or (29 <= x <= 34 and 40 <= y <= 45),
    "coin": lambda x, y: (x - 32) ** 2 + (y - 57) ** 2 <= 36,
    "dot": lambda x, y: (x - 32) ** 2 + (y - 32) ** 2 <= 16,
    "plate": lambda x, y: 26 <= x <= 37 and 24 <= y <= 39,
    "remains": lambda x, y: ((x - 32) / 20.0) ** 2 + ((y - 58) / 5.0) ** 2 <= 1,  # a monster's frame 8 (dead)
}

TEXELS = {  # palette index of a wall texel (u along the wall, v down)
    "stone": lambda u, v: 3 if v % 16 == 0 or (u + 16 * (v // 16 % 2)) % 32 == 0 else 9 + (u * 7 + v * 13) % 5,
    "planks": lambda u, v: 2 if v % 16 == 0 else 8 + 2 * (v // 16 % 2) + (u * 5 + v) % 3,
    "exit": lambda u, v: (4 if u in (16, 47) or v == 8 else 15) if 16 <= u <= 47 and v >= 8 else 9 + (u * 7 + v * 13) % 5,
    "door": lambda u, v: 5 if u < 4 or u > 59 else 15 if 50 <= u <= 53 and 30 <= v <= 33 else 3 if u % 8 == 0
    else 10 + (v * 5 + u) % 3,
}


def nibbles(t):
    """One ignored byte, then two 4-bit texels per byte, low nibble first."""
    t = t + [0] * (len(t) & 1)
    return b"\0" + bytes(t[i] | t[i + 1] << 4 for i in range(0, len(t), 2))


def shape(sid, f):
    """shapes record (column bit masks of the opaque rows) and its stexels (opaque texels column by column)."""
    px = [(x, y) for x in range(64) for y in range(64) if f(x, y)]
    x0, x1, y0, y1 = min(p[0] for p in px), max(p[0] for p in px), min(p[1] for p in px), max(p[1] for p in px)
    row_bytes, bits, tex, runs = (y1 - y0 + 8) // 8, b"", [], 0
    for x in range(x0, x1 + 1):
        col = [f(x, y) for y in range(y0, y1 + 1)]
        bits += bytes(sum(1 << b for b in range(8) if 8 * i + b < len(col) and col[8 * i + b]) for i in range(row_bytes))
        runs += 1 + sum(1 for i in range(len(col)) if col[i] and (i == 0 or not col[i - 1]))
        tex += [4 if not (f(x - 1, y) and f(x + 1, y) and f(x, y - 1) and f(x, y + 1)) else 15 - y * 6 // 64
                for y in range(y0, y1 + 1) if f(x, y)]
    need = 4 + (x1 - x0 + 1) + runs
    return struct.pack("<iHHbbbb", sid, 0, need, x0, x1, y0, y1) + bits, nibbles(tex)


def art():
    """mappings.bin, shapes, wtexels and stexels from art.txt (Renderer.loadMappings, loadShapes, loadTextures)."""
    pats, textures, codes, blocks = [], [], [0] * 192, []
    for r in rows("art.txt"):
        if r[0] == "texture":
            pats += [r[1]] if r[1] not in pats else []
            textures.append((pats.index(r[1]), num(r[2])))
        elif r[0] == "code":
            codes[num(r[1])] = num(r[2])
        elif r[0] == "sprite":
            blocks.append((num(r[1]), num(r[2]), r[3], num(r[4])))
        else:
            blocks.insert(0, (-1, -1, r[1], num(r[2])))
    names = sorted(set(b[2] for b in blocks) | {"remains"})
    frm, first = [(names.index(blocks[0][2]), blocks[0][3])] * 11, [0] * 256
    for first_code, last_code, name, pal in blocks[1:]:
        for c in range(first_code, last_code + 1):
            first[c] = len(frm)
            frm += [(names.index("remains" if name == "monster" and k == 8 else name), pal) for k in range(frames(c))]
    assert len(frm) <= 475
    write("mappings.bin", struct.pack("<4h", len(textures), len(frm), 192, 256)
          + b"".join(struct.pack("<hh", *t) for t in textures + frm) + struct.pack("<192h256h", *(codes + first)))
    idx("wtexels", [nibbles([TEXELS[p](u, v) for u in range(64) for v in range(64)]) for p in pats])
    recs = [shape(i, SHAPES[s]) for i, s in enumerate(names)]
    idx("shapes", [r[0] for r in recs])
    idx("stexels", [r[1] for r in recs])


def bsp(floor, lines):
    """BSP of a level (Renderer.renderSector, findSubsector; node 0 the root): areas are split along tile edges crossed
    by at most two openings, so that rooms behind walls are culled and their monsters do not see the player.
    Returns the nodes [minX, minY, maxX, maxY (tiles), flags (1 x, 2 y, 0 leaf), split (8 units), child >=, child <
    or leaf first line, count] and the line order (each line with the floor tile on its right, or across its tile)."""
    sgn = lambda v: (v > 0) - (v < 0)
    tile = [((x1 + x2) // 2 - sgn(y2 - y1)) // 8 + ((y1 + y2) // 2 + sgn(x2 - x1)) // 8 * 32 for x1, y1, x2, y2, s, f in lines]
    nodes, order = [], []

    def build(x0, y0, x1, y1):
        fl = [(x, y) for y in range(y0, y1) for x in range(x0, x1) if floor(x, y)]
        n, best = len(nodes), None
        nodes.append([min(p[0] for p in fl), min(p[1] for p in fl), max(p[0] for p in fl) + 1, max(p[1] for p in fl) + 1])
        for axis in (0, 1):
            for k in range((x0, y0)[axis] + 1, (x1, y1)[axis]):
                lo = [p for p in fl if p[axis] < k]
                cut = sum(1 for p in lo if p[axis] == k - 1 and floor(p[0] + 1 - axis, p[1] + axis))
                if lo and len(lo) < len(fl) and cut <= 2 and (best is None or (cut, abs(2 * len(lo) - len(fl))) < best[0]):
                    best = (cut, abs(2 * len(lo) - len(fl))), axis, k
        if best is None:
            mine = [i for i in range(len(lines)) if x0 <= tile[i] % 32 < x1 and y0 <= tile[i] // 32 < y1]
            nodes[n] += [0, 0, len(order), len(mine)]
            order.extend(mine)
        else:
            axis, k = best[1:]
            nodes[n] += [axis + 1, 8 * k, build(*((k, y0, x1, y1), (x0, k, x1, y1))[axis]), build(*((x0, y0, k, y1), (x0, y0, x1, k))[axis])]
        return n
    build(0, 0, 32, 32)
    return nodes, order


def levels():
    """maps.idx/maps<N>.bin from levels.txt: 25 segments per level (Renderer.loadLevel, loadNext) with a BSP of its
    areas (bsp), a wall line on each floor edge, one line across each door, the things and the tile events (gold tiles
    hold their amount as a command 47 for Unit.countFood).
    Returns the segment of each level's part k (GameController.mapSegmentTable, table 15)."""
    sprites, lvls, cur, chests, cams = {}, [], None, {}, {}
    for line in open(os.path.join(DATA, "levels.txt"), encoding="utf-8"):
        line = line.rstrip("\r\n")
        if cur is not None and line.strip():
            cur[3].append(line)
        elif line.startswith("level"):
            lvls.append(list(map(num, line.split()[1:3])) + [None, []])
        elif line.startswith("text"):
            lvls[-1][2], cur = text1(line[5:].strip()), lvls[-1]
        elif not line.strip():
            cur = None
        elif line.startswith("sprite"):
            w = line.split("#")[0].split()
            sprites[w[1]] = (num(w[2]), num(w[3]) if len(w) > 3 else 0)
        elif line.startswith("chest"):
            w = line.split()
            chests[len(lvls)] = (num(w[1]), num(w[2]) | 0x8000 * (w[3:] == ["done"]))
        elif line.startswith("camera"):
            w = line.split()
            cams[len(lvls)] = (num(w[2]) * 32 + num(w[1]), num(w[3]), [list(map(num, k.split(","))) for k in w[4:]])
    segs, once, unlock = [], 0x2000f00f, text1("Click. A door unlocks.")
    for n, (facing, wall, hint, grid) in enumerate(lvls, 1):
        at = lambda x, y: grid[y - 1][x - 1] if 1 <= y <= len(grid) and 1 <= x <= len(grid[y - 1]) else " "
        floor = lambda x, y: at(x, y) not in "# "
        lines, things, events, plates, locked, block, start = [], [], {}, [], [], bytearray(256), 0
        for y in range(32):
            for x in range(32):
                c, t = at(x, y), y * 32 + x
                if not floor(x, y) or c in "DL":
                    block[t // 4] |= 1 << t % 4 * 2
                if not floor(x, y):
                    continue
                for dx, dy, e in ((0, -1, (0, 0, 1, 0)), (1, 0, (1, 0, 1, 1)), (0, 1, (1, 1, 0, 1)), (-1, 0, (0, 1, 0, 0))):
                    if not floor(x + dx, y + dy):
                        lines.append((8 * (x + e[0]), 8 * (y + e[1]), 8 * (x + e[2]), 8 * (y + e[3]), 0x11 * (c == "E"), 0))
                if c in "DL":  # two-sided door, a unit that keeps its state (0x80 locked), drawn from slot 2 (code 19) or 3 (code 18)
                    f, s = 0x1007 | 0x80 * (c == "L"), 0x22 + 0x11 * (c == "L")
                    if floor(x, y - 1):
                        lines.append((8 * x, 8 * y + 4, 8 * x + 8, 8 * y + 4, s, f | 0x20))
                    else:
                        lines.append((8 * x + 4, 8 * y, 8 * x + 4, 8 * y + 8, s, f | 0x40))
                    locked += [len(lines) - 1] * (c == "L")
                if c in sprites:
                    things.append((8 * x + 4, 8 * y + 4) + sprites[c])
                start = t if c == "@" else start
                plates += [t] * (c == "P")
                events[t] = {"E": [(5, n | 0x80000000, 0xf00f)], "T": [(2, 1 << 16 | hint, once)],
                             "%": [(8, 307 << 16 | 100, 0xf00f)], "&": [(8, 308 << 16 | 100, 0xf00f)], "$": [(47, (15 + 5 * n) << 8 | 4, 0)]}.get(c)
        nodes, order = bsp(floor, lines)
        locked, lines = [order.index(i) for i in locked], [lines[i] for i in order]
        for t in plates:
            events[t] = [(13, i, once) for i in locked] + [(2, 1 << 16 | unlock, once)] + [  # its click (sound 4) ahead
                (3, (t // 32 + dy) << 24 | (t % 32 + dx) << 16 | 4, once) for dx, dy in ((0, -1), (1, 0), (0, 1), (-1, 0))]
        if n in chests:  # what the chest holds (Unit.announceAction reads key 32): a quest (254), gold (4)
            events[32] = [(47, chests[n][1] << 8 | 254, 0), (47, chests[n][0] << 8 | 4, 0)]
        if n in cams:  # a camera path (GameWorld.buildTileGroups): key time (53), keys (54); the first key starts it
            t, ms, keys = cams[n]
            events[t] = [(53, ms, 0)] + [(54, x | y << 8 | z << 16 | f << 24, once * (k == 0)) for k, (x, y, z, f) in enumerate(keys)]
        heads, cmds = [], []
        for t in sorted(k for k in events if events[k]):
            heads.append(t | len(cmds) << 10 | len(events[t]) << 20)
            cmds += events[t]
        col = lambda items, i, fmt: struct.pack("<%d%s" % (len(items), fmt), *[r[i] for r in items])
        segs += [struct.pack("<BihBBBBBBBBHBHHBBb16B6h", 9, n, 0, 0x18, 0x18, 0x20, 0x40, 0x34, 0x28, 0, 0, start, facing,
                             0, 0, 0, 64, 0, *([wall, 5, 19, 18] + [255] * 12), len(nodes), len(lines), len(things), 0,
                             len(heads), len(cmds)) + bytes(block)]
        segs += [col(nodes, i, "B") for i in range(6)] + [col(nodes, i, "h") for i in (6, 7)]
        segs += [col(lines, i, "B") for i in range(5)] + [col(lines, 5, "H")]
        segs += [col(things, i, "B") for i in range(3)] + [col(things, 3, "H"), b"", b""]
        segs += [struct.pack("<%dI" % len(heads), *heads), col(cmds, 0, "B"), col(cmds, 1, "I"), col(cmds, 2, "I")]
    idx("maps", segs)
    return list(range(len(segs)))


def extras():
    """mg_en.txt (MoreGamesMenu) with a blank image per page, and silent /snd0..7.wav (Sound; 8 kHz 8-bit mono)."""
    mg = open(os.path.join(DATA, "mg_en.txt"), encoding="utf-8").read()
    write("mg_en.txt", mg.encode("utf-8"))
    for name in [e.strip() for e in mg.replace("~", "\n").split("\n") if e.strip()][8::4]:
        write(name.lower() + ".png", png(64, 48, (96, 96, 96, 255)))
    wav = b"RIFF" + struct.pack("<I", 836) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 8000, 1, 8)
    for n in range(8):
        write("snd%d.wav" % n, wav + b"data" + struct.pack("<I", 800) + b"\x80" * 800)


def texts():
    """text1.txt: bank 1 (entity names and level hints), one 'id=text' a line."""
    write("text1.txt", ("# Bank 1: entity names and descriptions, level hints (written by tools/gen.py)\n"
                        + "".join("%d=%s\n" % (i, s) for s, i in sorted(TEXT1.items(), key=lambda e: e[1]))).encode("utf-8"))


def menus():
    """menus.bin: u16 screen ints, u16 item ints, then the screen pairs [back<<16|id, layout<<24|count<<16|start]
    and the item pairs [label<<16|style, token<<16|desc] of menus.txt (MenuScreens.loadMenus, runScript)."""
    scr, its = [], []
    for r in rows("menus.txt"):
        if r[0] == "screen":
            scr.append([(num(r[2]) & 0xffff) << 16 | num(r[1]), num(r[3]) << 24 | len(its)])
        else:
            label, style, token, desc = map(num, r)
            its += [label << 16 | style, (token & 0xffff) << 16 | desc]
            scr[-1][1] += 1 << 16
    screen_words = [w for p in scr for w in p]
    write("menus.bin", struct.pack("<HH%dI%dI" % (len(screen_words), len(its)), len(screen_words), len(its), *(screen_words + its)))


if __name__ == "__main__":
    os.makedirs(RES, exist_ok=True)
    names = entities()
    tables({15: ["s", levels()], 19: ["s", names]})
    for step in (palettes, images, art, extras, menus, texts):
        step()
