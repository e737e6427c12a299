#!/usr/bin/env python3
"""Makes the puzzle data that res/xml/puzzlesinfo.xml names, all from the same piece outlines.

Run from the project's root: python3 tools/make_puzzles.py  (needs cjpeg, Debian's
libjpeg-turbo-progs, for the pictures). For each size (type, columns, rows, width, height) it
writes, in the portrait layout of width x height pixels:

res/raw/<type>_shape   the pieces as PuzzleFactory reads them, big-endian: short piece count; per
                       piece a short vertex count and float x, y pairs (the outline, clockwise on
                       screen), then a short count of further contours (0 here). Neighbours share
                       the vertices of their common cut exactly, tab included.
res/raw/<type>_map     bzip2 of the occlusion map, then four edge maps:
                       occlusion: width*height bytes, row by row; the darkening (0..255) of the
                         picture along the cuts between pieces.
                       edge map of rotation r (0..3): width*height*2 bytes, row by row, two per
                         pixel: the lightening, then the darkening (0..255) of a bevel along each
                         piece's outline, lit from the screen's top left while the piece is shown
                         turned by r quarter turns clockwise.
res/raw/<type>_shape_image  a PNG of the piece outlines on a light, mostly clear ground, for the
                       creator's frame.
assets/<type>/*.jig    the bundled puzzles: three UTF strings (type, title, artist) as Java's
                       DataOutputStream writes them, then a JPEG; plain placeholder pictures,
                       one portrait (width x height) and one landscape (height x width).
"""
import bz2, math, os, random, struct, subprocess, zlib

SIZES = [("p12", 3, 4, 300, 400), ("p35", 5, 7, 400, 560)]
PICTURES = [  # file, title, artist, landscape, background, shape colour
    ("a_harbour.jig", "Harbour", "Placeholder", False, (40, 90, 160), (240, 200, 60)),
    ("b_meadow.jig", "Meadow", "Placeholder", True, (60, 140, 70), (200, 50, 60)),
]
BEVEL = 3


def edge(p0, p1, sign):
    """The cut from p0 to p1: straight, or with a dovetail tab on the side given by sign."""
    if sign == 0:
        return [p0, p1]
    (x0, y0), (x1, y1) = p0, p1
    dx, dy = x1 - x0, y1 - y0
    nx, ny = -dy * sign, dx * sign
    pts = [(0.0, 0.0), (0.38, 0.0), (0.32, 0.22), (0.68, 0.22), (0.62, 0.0), (1.0, 0.0)]
    return [(x0 + dx * t + nx * s, y0 + dy * t + ny * s) for t, s in pts]


def f32(v):
    return struct.unpack(">f", struct.pack(">f", v))[0]


def outlines(cols, rows, w, h, rnd):
    cw, ch = w / cols, h / rows
    corner = lambda c, r: (f32(c * cw), f32(r * ch))
    horizontal = {}  # cut below row r at column c, left to right
    vertical = {}    # cut right of column c at row r, top to bottom
    for r in range(rows + 1):
        for c in range(cols):
            sign = 0 if r in (0, rows) else rnd.choice((-1, 1))
            horizontal[c, r] = [(f32(x), f32(y)) for x, y in edge(corner(c, r), corner(c + 1, r), sign)]
    for c in range(cols + 1):
        for r in range(rows):
            sign = 0 if c in (0, cols) else rnd.choice((-1, 1))
            vertical[c, r] = [(f32(x), f32(y)) for x, y in edge(corner(c, r), corner(c, r + 1), sign)]
    pieces = []
    for r in range(rows):
        for c in range(cols):
            top = horizontal[c, r][:-1]
            right = vertical[c + 1, r][:-1]
            bottom = horizontal[c, r + 1][::-1][:-1]
            left = vertical[c, r][::-1][:-1]
            pieces.append(top + right + bottom + left)
    return pieces


def rasterize(pieces, w, h):
    ids = [[-1] * w for _ in range(h)]
    for pid, poly in enumerate(pieces):
        n = len(poly)
        for y in range(h):
            yc = y + 0.5
            xs = []
            for i in range(n):
                (x0, y0), (x1, y1) = poly[i], poly[(i + 1) % n]
                if (y0 <= yc < y1) or (y1 <= yc < y0):
                    xs.append(x0 + (yc - y0) * (x1 - x0) / (y1 - y0))
            xs.sort()
            for a, b in zip(xs[0::2], xs[1::2]):
                for x in range(max(0, math.ceil(a - 0.5)), min(w, math.ceil(b - 0.5))):
                    ids[y][x] = pid
    return ids


def maps(ids, w, h):
    outline = bytearray(w * h)
    occlusion = bytearray(w * h)
    edges = [bytearray(w * h * 2) for _ in range(4)]
    for y in range(h):
        for x in range(w):
            own = ids[y][x]
            nx = ny = 0.0
            nearest = BEVEL + 1
            for oy in range(-BEVEL, BEVEL + 1):
                for ox in range(-BEVEL, BEVEL + 1):
                    px, py = x + ox, y + oy
                    if 0 <= px < w and 0 <= py < h and ids[py][px] != own:
                        d = math.hypot(ox, oy)
                        if d <= BEVEL:
                            nx, ny = nx + ox / d, ny + oy / d
                            nearest = min(nearest, d)
            if nearest > BEVEL:
                continue
            if nearest < 1.5:
                occlusion[y * w + x] = 70
            if nearest <= BEVEL:
                outline[y * w + x] = 1
            length = math.hypot(nx, ny) or 1.0
            nx, ny = nx / length, ny / length
            strength = (BEVEL + 1 - nearest) / BEVEL
            for r in range(4):
                # light comes from the screen's top left; in the board's frame of a piece shown
                # turned r quarters clockwise it comes from that direction turned back r quarters
                lx, ly = -1.0, -1.0
                for _ in range(r):
                    lx, ly = ly, -lx
                lit = (nx * lx + ny * ly) / math.sqrt(2)
                i = (y * w + x) * 2
                if lit > 0:
                    edges[r][i] = int(150 * lit * strength)
                else:
                    edges[r][i + 1] = int(150 * -lit * strength)
    return outline, occlusion, edges


def png(path, w, h, pixel):
    rows = b"".join(b"\0" + b"".join(bytes(pixel(x, y)) for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def utf(s):
    data = s.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def picture(w, h, background, colour):
    """A plain placeholder: one solid disc on a solid ground, as a JPEG."""
    radius = min(w, h) * 0.3
    ppm = bytearray(b"P6 %d %d 255\n" % (w, h))
    for y in range(h):
        for x in range(w):
            inside = math.hypot(x - w / 2, y - h / 2) <= radius
            ppm += bytes(colour if inside else background)
    return subprocess.run(["cjpeg", "-quality", "90"], input=bytes(ppm), capture_output=True, check=True).stdout


def main():
    for kind, cols, rows, w, h in SIZES:
        rnd = random.Random(kind)
        pieces = outlines(cols, rows, w, h, rnd)
        with open("src/main/res/raw/%s_shape" % kind, "wb") as f:
            f.write(struct.pack(">h", len(pieces)))
            for poly in pieces:
                f.write(struct.pack(">h", len(poly)))
                for x, y in poly:
                    f.write(struct.pack(">ff", x, y))
                f.write(struct.pack(">h", 0))
        ids = rasterize(pieces, w, h)
        outline, occlusion, edges = maps(ids, w, h)
        with open("src/main/res/raw/%s_map" % kind, "wb") as f:
            f.write(bz2.compress(bytes(occlusion) + b"".join(bytes(e) for e in edges), 9))
        png("src/main/res/raw/%s_shape_image" % kind, w, h,
            lambda x, y: (20, 20, 20, 255) if outline[y * w + x] else (255, 255, 255, 90))
        os.makedirs("src/main/assets/" + kind, exist_ok=True)
        for name, title, artist, landscape, background, colour in PICTURES:
            pw, ph = (h, w) if landscape else (w, h)
            with open("src/main/assets/%s/%s" % (kind, name), "wb") as f:
                f.write(utf(kind) + utf(title) + utf(artist) + picture(pw, ph, background, colour))


if __name__ == "__main__":
    main()
