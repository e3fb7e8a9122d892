#!/usr/bin/env python3
"""Builds the game's data files under src/main/resources from the readable sources in data/.

    python3 tools/mkres.py

data/db.txt        the /db tables (screens, cells, chains, events, masks, game tables)
data/strings.tsv   the texts: id, English, German (one string file per language: /en, /de)
data/sprites.txt   the sprite frame sizes
data/check.txt     the string-fit limits of /$check
data/spells.tsv    the spells (effects, mana costs, who learns them)
data/world.txt     the attunement, first-rune and map-scenery modules
The sprite sheets, fonts, splash images and the sound track are placeholders made here: plain
blocks of the sizes the code draws, each sprite cell its own colour, and one short MIDI tune.
"""
import colorsys
import os
import re
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
LANGS = ['en', 'de']


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def be(value, width):
    """Big-endian, width bytes; the game sign-extends only the first byte."""
    return (value & ((1 << (8 * width)) - 1)).to_bytes(width, 'big') if width > 0 else b''


# ---- /db -------------------------------------------------------------------------------------

def screen_row(f):
    col0 = f.get('frame', 0) | f.get('exit', 0) << 8 | f.get('entry', 0) << 16 | f.get('once', 0) << 24
    col1 = f.get('redraw', 0) | f.get('music', 255) << 8 | f.get('timer', 0) << 16
    col2 = f.get('kind', 0) | f.get('layer', 0) << 8 | f.get('text', 0) << 16
    return [col0, col1, col2]


def step_value(f):
    return f.get('cond', 0) | f.get('cmd', 0) << 8 | (f.get('next', 0) & 0xffff) << 16


def fields(words):
    out = {}
    for w in words:
        k, v = w.split('=')
        out[k] = int(v, 0)
    return out


def parse_db(path):
    tables = {}
    cur = None
    chains = []
    for raw in open(path, encoding='utf-8'):
        line = raw.split('#', 1)[0].strip()
        if not line:
            continue
        words = line.split()
        if words[0] == 'table':
            n = int(words[1])
            i = words.index('widths')
            widths, rest = [], words[i + 1:]
            while rest and re.match(r'^-?\d+$', rest[0]):
                widths.append(int(rest.pop(0)))
            opts = {rest[j]: rest[j + 1:] for j in range(len(rest)) if rest[j] in ('rows', 'fill')}
            rows = int(opts['rows'][0]) if 'rows' in opts else 0
            fill = [int(v, 0) for v in opts['fill'][:len(widths)]] if 'fill' in opts else [0] * len(widths)
            cur = {'widths': widths, 'rows': [list(fill) for _ in range(rows)], 'fill': fill}
            tables[n] = cur
        elif words[0] == 'screen':
            cur['rows'][int(words[1])] = screen_row(fields(words[2:]))
        elif words[0] == 'cell':
            cur['rows'][int(words[1])] = [int(words[2].split('=')[1])]
        elif words[0] == 'on':
            # on <screen> <event> cond= cmd= next=: event handler, keyed by screen | event << 16
            key = int(words[1]) | (int(words[2]) << 16)
            cur['rows'].append([key, step_value(fields(words[3:]))])
        elif words[0] == 'chain':
            # chain <code>: cond= cmd= next= | cond= ... : tried in order until a condition holds
            steps = [fields(s.split()) for s in line.split(':', 1)[1].split('|')]
            chains.append((int(words[1].rstrip(':')), steps))
        elif words[0] == 'row':
            idx = int(words[1].rstrip(':'))
            vals = [int(v, 0) for v in words[2:]]
            while len(cur['rows']) <= idx:
                cur['rows'].append(list(cur['fill']))
            cur['rows'][idx] = vals
        else:
            raise ValueError('bad line: ' + line)
    if chains:
        t2 = tables[2]['rows']
        t3 = tables[3]['rows']
        for code, steps in sorted(chains):
            while len(t2) <= code - 141:
                t2.append([0])
            t2[code - 141] = [len(t3)]
            t3.extend([[step_value(s)] for s in steps])
    return tables


def encode_db(tables):
    out = bytearray(b'\0\0\0')
    out.append(max(tables) + 1)
    for n in range(max(tables) + 1):
        t = tables.get(n, {'widths': [4], 'rows': []})
        out.append(len(t['widths']))
        out += bytes(w & 255 for w in t['widths'])
        out += be(len(t['rows']), 2)
        for row in t['rows']:
            for w, v in zip(t['widths'], row + [0] * (len(t['widths']) - len(row))):
                out += be(v, w)
    return bytes(out)


# ---- string files ----------------------------------------------------------------------------

def read_strings(path):
    texts = {lang: {} for lang in LANGS}
    for raw in open(path, encoding='utf-8'):
        if raw.startswith('#') or not raw.strip():
            continue
        cols = raw.rstrip('\n').split('\t')
        for lang, text in zip(LANGS, cols[1:]):
            texts[lang][int(cols[0])] = text
    return texts


def java_utf(text):
    data = bytearray()
    for ch in text:
        c = ord(ch)
        if 0 < c < 0x80:
            data.append(c)
        elif c < 0x800:
            data += bytes([0xc0 | c >> 6, 0x80 | c & 63])
        else:
            data += bytes([0xe0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return be(len(data), 2) + bytes(data)


def encode_strings(texts):
    out = bytearray(b'\0\0\0') + be(len(texts), 2)
    for sid in sorted(texts):
        block = java_utf(texts[sid])
        out += be(sid, 2) + be(len(block), 2) + block
    return bytes(out)


# ---- PNG (placeholder art) -------------------------------------------------------------------

def png(width, height, rgb=(255, 255, 255)):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes(rgb) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---- sprites, fonts, sheets (placeholder art) ------------------------------------------------

FONT_FRAME = 40          # the glyph strip every font draws from
GLYPH_W, GLYPH_H = 6, 10
RANGES = [(32, 126), (160, 255)]


def read_sprites(path):
    """frame -> (width, height, cells, colours): the cell size the code draws, how many cells the
    strip holds, and the colours its cells are given (none listed: colours made from the frame
    number)."""
    sizes = {}
    for raw in open(path, encoding='utf-8'):
        line = re.split(r'#(?=\s|$)', raw, 1)[0].split()   # a comment's '#' stands before a space
        if line:
            colours = [tuple(int(v[i:i + 2], 16) for i in (1, 3, 5)) for v in line[4:]]
            sizes[int(line[0])] = tuple(int(v) for v in line[1:4]) + (colours,)
    return sizes


def cell_colours(frame, cells, listed):
    """A plain colour for each cell: the listed ones, else hues spread from the frame's number."""
    out = list(listed)
    for c in range(len(out), cells):
        hue = (frame * 0.618 + c * 0.137) % 1.0
        out.append(tuple(int(255 * v) for v in colorsys.hsv_to_rgb(hue, 0.55, 0.9)))
    return out


def sheet_pixels(width, height, cells, glyphs):
    """Plain art: every cell is one plain block (cell c is palette index c + 1), glyphs with a
    transparent border, so a strip of glyphs shows where each character stands."""
    pixels = bytearray(width * height)
    cell_w = width // cells
    for c in range(cells):
        for y in range(1 if glyphs else 0, height - (1 if glyphs else 0)):
            for x in range(cell_w - (1 if glyphs else 0)):
                pixels[y * width + c * cell_w + x] = c + 1
    return bytes(pixels)


def encode_outfits_and_images(sizes):
    frames = sorted(sizes)
    outfits = bytearray(b'\0\0\0') + be(len(frames), 2)
    for i, _ in enumerate(frames):
        outfits += bytes([0]) + be(i, 2)             # orientation 0, its own sheet (group i)
    outfits += be(max(frames) + 1, 2)
    for f in range(max(frames) + 1):
        w, h, cells, _ = sizes.get(f, (1, 1, 1, []))
        head = be(f, 2) + bytes([20, 0, 0, 0, w, h])  # its own palette, TOP|LEFT, no steps, cell size
        outfits += head + bytes([0]) + be(1, 2) + be(frames.index(f) if f in sizes else 0, 2)
    # A palette for each frame: index 0 transparent, index c + 1 the plain colour of cell c.
    outfits += be(max(frames) + 1, 2)
    for f in range(max(frames) + 1):
        w, h, cells, listed = sizes.get(f, (1, 1, 1, []))
        colours = [(0, 0, 0)] + cell_colours(f, cells, listed)
        outfits += be(len(colours), 2) + b''.join(bytes(rgb) for rgb in colours) + be(0, 2)
    images = bytearray(b'\0' * 5)
    for f in frames:
        w, h, cells, _ = sizes[f]
        images += be(w * cells, 2) + be(h, 2) + sheet_pixels(w * cells, h, cells, f == FONT_FRAME)
    return bytes(outfits), bytes(images)


def glyph_block(values):
    """A glyph block: total size, range count, then each range with one byte per character."""
    body = bytearray([len(RANGES)])
    for (lo, hi), vals in zip(RANGES, values):
        body += be(lo, 2) + be(hi, 2) + bytes(v & 255 for v in vals)
    return be(sum(len(v) for v in values), 2) + bytes(body)


def encode_fnt():
    # Glyph numbers are signed bytes, so the strip holds 128 cells: one for each of 32..126, and
    # the 33 cells after them shared by the characters 160..255.
    glyph = [[-1 if ch == 32 else ch - 32 for ch in range(32, 127)],
             [-1 if ch == 160 else 95 + (ch - 160) % 33 for ch in range(160, 256)]]
    no_shadow = [[-1] * (hi - lo + 1) for lo, hi in RANGES]
    out = bytearray(b'\0\0\0') + bytes([1])                   # one glyph set
    out += b'\0\0' + glyph_block(glyph) + glyph_block(no_shadow)
    out += bytes(len(LANGS))                                  # no per-language glyph changes
    out += bytes([11])
    for _ in range(11):
        # bitmap font: advance, spacing outside the set, y offset, baseline terms, shadow dy,
        # glyph frame, no shadow, shadow frame, no width table, glyph set 0
        record = bytes([1, GLYPH_W, 255, 0, 2, 0, 0, FONT_FRAME, 0, 0, 0, 0])
        out += b'\0\0' + be(len(record), 2) + record
    return bytes(out)


# ---- sound ---------------------------------------------------------------------------------

def midi_tune():
    """A short standard MIDI file: one track playing a rising arpeggio."""
    events = bytearray()
    for note in (60, 64, 67, 72):
        events += bytes([0x00, 0x90, note, 90]) + bytes([0x60, 0x80, note, 0])
    events += bytes([0x00, 0xff, 0x2f, 0x00])
    header = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96)
    return header + b'MTrk' + struct.pack('>I', len(events)) + bytes(events)


def encode_audio():
    """Track 1: the music (looped, channel 1, MIDI); the other 14 slots are empty."""
    out = bytearray(b'\0\0\0') + bytes([15])
    for track in range(15):
        if track != 1:
            out.append(0)
            continue
        tune = midi_tune()
        out += bytes([1, 1, 1, 1, 0, 0, 0xff]) + be(len(tune), 4) + tune
    return bytes(out)


def encode_check(path):
    out = bytearray()
    for raw in open(path, encoding='utf-8'):
        v = raw.split('#', 1)[0].split()
        if v:
            sid, width, height, font_a, font_b, kind = (int(x) for x in v)
            out += be(sid, 2) + be(width, 2) + be(height, 2) + bytes([font_a, font_b, kind & 255])
    return bytes(out + be(-1, 2))


# ---- data modules ----------------------------------------------------------------------------

def write_modules(spells_path, world_path):
    effects, costs, classes = bytearray(), bytearray(), bytearray()
    for raw in open(spells_path, encoding='utf-8'):
        if raw.startswith('#') or not raw.strip():
            continue
        cols = raw.rstrip('\n').split('\t')
        effects += bytes(int(v) & 255 for v in (cols[1] + ' ' + cols[2]).split())
        costs += bytes(int(v) & 255 for v in cols[3].split())
        classes += bytes([int(cols[4]), int(cols[5])])
    write('spelleffects', bytes(effects))
    write('spellmanarequirements', bytes(costs))
    write('spellclassesandlevels', bytes(classes))
    props = bytearray()
    for raw in open(world_path, encoding='utf-8'):
        words = raw.split('#', 1)[0].split()
        if not words:
            continue
        if words[0] == 'attunement':
            write('attunementdifficulties', bytes(int(v) for v in words[1:]))
        elif words[0] == 'firstrunes':
            write('firstrunes', bytes(int(v) for v in words[1:]))
        elif words[0] == 'prop':
            props += b''.join(be(int(v), 4) for v in words[1:])
    write('minimizedworldmap', bytes(props))


def main():
    os.makedirs(OUT, exist_ok=True)
    write('db', encode_db(parse_db(os.path.join(ROOT, 'data', 'db.txt'))))
    texts = read_strings(os.path.join(ROOT, 'data', 'strings.tsv'))
    for lang in LANGS:
        write(lang, encode_strings(texts[lang]))
    outfits, images = encode_outfits_and_images(read_sprites(os.path.join(ROOT, 'data', 'sprites.txt')))
    write('outfits', outfits)
    write('images', images)
    write('fnt', encode_fnt())
    write('$check', encode_check(os.path.join(ROOT, 'data', 'check.txt')))
    write('audio', encode_audio())
    write_modules(os.path.join(ROOT, 'data', 'spells.tsv'), os.path.join(ROOT, 'data', 'world.txt'))
    for name in ('splash1', 'splash2', 'splash3', 'splash4'):
        write(name + '.png', png(240, 320))
    write('advertisement.png', png(240, 320))
    write('grey_overlay.png', png(236, 318, (128, 128, 128)))


if __name__ == '__main__':
    main()
