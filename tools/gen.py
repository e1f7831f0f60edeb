#!/usr/bin/env python3
# Writes the game's data files (src/main/resources) from the readable sources in tools/data.
# Usage: python3 tools/gen.py   (from the project root). All numbers are little-endian.
import os, struct, zlib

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


def tables():
    """tables.bin: 21 s16 offsets (from byte 42), then arrays 'n s16 values' in App.loadData's read order."""
    order = [1, 2, 3, 4, 7, 8, 11, 17, 0, 12, 15, 16, 5, 6, 18, 10, 19, 20]
    src = {}
    for r in rows("tables.txt"):
        if r[0] == "table":
            cur = src.setdefault(num(r[1]), [r[2], []])[1]
        else:
            cur.extend(num(w) for w in r)
    src[20] = ["i", [int(round(__import__("math").sin(6.283185307179586 * i / 256) * 65536)) for i in range(256)]]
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


# @@data@@
def menus(res=RES):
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
    a = [w for p in scr for w in p]
    with open(os.path.join(res, "menus.bin"), "wb") as f:
        f.write(struct.pack("<HH%dI%dI" % (len(a), len(its)), len(a), len(its), *(a + its)))

if __name__ == "__main__":
    os.makedirs(RES, exist_ok=True)
    for step in (tables, palettes, images):
        step()
