# Writes the game's placeholder resources (/m, /a, /s, /z, /s.bin, /r.bin and the PNGs) into this
# directory, or into the directory given as the first argument. Python 3, standard library only.
import os
import struct
import sys
import zlib

OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.dirname(os.path.abspath(__file__))
os.makedirs(OUT, exist_ok=True)


def w(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u8(v): return struct.pack('>B', v & 0xff)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def s32(v): return struct.pack('>i', v)
def s64(v): return struct.pack('>q', v)


def utf(s):
    b = s.encode('utf-8')
    return u16(len(b)) + b


def table(recs):
    ends, end = b'', 0
    for r in recs:
        end += len(r)
        ends += s32(end)
    return u16(len(recs)) + ends + b''.join(recs)


NSTAGE, NSPRITE, NSEQ = 11, 42, 42
LANE_Y = [168, 184, 208, 164, 214]
COLS, ROWS, TW, TH = 50, 108, 16, 2
MAP_W = COLS * TW

# /r.bin: texts, events
TEXTS = []


def text(s):
    TEXTS.append(s)
    return len(TEXTS) - 1


def cmd(op, *a):
    return (op, a)


def assemble(items):
    labels, n = {}, 0
    for it in items:
        if isinstance(it, str):
            labels[it] = n
        else:
            n += 1
    out = []
    for it in items:
        if isinstance(it, str):
            continue
        op, a = it
        out.append((op, tuple(labels[x] if isinstance(x, str) else x for x in a)))
    return out


END, IF_FLAG, SET_FLAG = 0, 10, 11
F_ANSWER, F_NPC_DONE = 0, 1
NFLAGS = 16
EV_CHAPTER = [0, 1, 2]
EV_EXIT = 3
EV_NPC = EV_EXIT + NSTAGE
EV_ARENA = EV_NPC + 1
EV_TUTORIAL = EV_ARENA + 1

events = {}
for c in range(3):
    events[EV_CHAPTER[c]] = assemble([cmd(2, text('Chapter %d begins.' % (c + 1)), -1), cmd(8, 3 * c, 0)])
for k in range(NSTAGE):
    if k in (2, 5):
        ev = [cmd(22, k + 1)]
    elif k in (8, 9):
        ev = [cmd(19)]
    elif k == 10:
        ev = [cmd(22, 0)]
    else:
        ev = [cmd(8, k + 1, 0)]
    events[EV_EXIT + k] = assemble(ev)
events[EV_NPC] = assemble([
    cmd(IF_FLAG, F_NPC_DONE, 1, 'bye'),
    cmd(2, text('Hello, traveller.'), -1),
    cmd(13, F_ANSWER, text('Take this gift?')),
    cmd(IF_FLAG, F_ANSWER, 1, 'later'),
    cmd(14, 19, 0, 1),
    cmd(15, 50),
    cmd(SET_FLAG, F_NPC_DONE, 1),
    'bye',
    cmd(2, text('Good luck.'), -1),
    cmd(END),
    'later',
    cmd(2, text('Come back later.'), -1),
])
events[EV_ARENA] = assemble([cmd(3, text('Enemies ahead!'), 1)])
events[EV_TUTORIAL] = assemble([cmd(2, text('Arrows: move.|5: attack.|Fire: talk, doors.'), -1)])

r = u16(NFLAGS) + u16(len(TEXTS)) + b''.join(utf(t) for t in TEXTS)
r += u16(len(EV_CHAPTER)) + b''.join(s16(e) for e in EV_CHAPTER)
r += u16(len(events))
for i in range(len(events)):
    ev = events[i]
    r += u16(len(ev)) + b''.join(u8(op) + u8(len(a)) + b''.join(s16(x) for x in a) for op, a in ev)
w('r.bin', r)

# /s: units per stage (Unit.load)
ACTIVE = 0x08
PLAYER_BOX = (-8, -40, 8, 0)
SMALL_BOX = (-8, -16, 8, 0)
BIG_BOX = (-12, -48, 12, 0)
DOOR_BOX = (-16, -48, 16, 0)
TRIGGER_BOX = (-8, -184, 8, 36)


def unit(kind, state, flags, x, y, box, payload):
    l, t, rt, b = box
    body = u8(kind) + u8(state) + u8(flags) + u8(0) + s16(x) + s16(y)
    body += s16(x + l) + s16(y + t) + s16(x + rt) + s16(y + b) + b''.join(s16(v) for v in payload)
    return kind, s16(len(body)) + body


def combat(hp, lane, rank, power, bonus, extra=()):
    # hp, agility, speed, nearRange, armor, attackRange2, cooldown2, attackMode2, debuffTimer,
    # attackPower, bonus, evasion, frameMark, lane, accuracy, extraStats[6], params
    return [hp, 0, 2, 100, 0, 30, 20, 0, 3, power, bonus, 0, rank, lane, 0] + [-1] * 6 + list(extra)


BOSS = {2: 1, 5: 2, 8: 3}
BOSS_SPAWNS = {1: (19, 36), 2: (41,), 3: (36, 40)}


def stage(k):
    u = [unit(0, 2, ACTIVE, 40, LANE_Y[1], PLAYER_BOX, [1])]
    for kd in (5, 6, 8, 27, 34, 35, 37, 38):
        u.append(unit(kd, 0, 0, 0, LANE_Y[1], SMALL_BOX, [1, 0]))
    u.append(unit(22, 0, 0, 0, LANE_Y[1], SMALL_BOX, [1, 0]))
    u.append(unit(31, 0, 0, 0, LANE_Y[1], SMALL_BOX, [1, -1]))
    boss = BOSS.get(k)
    for kd in BOSS_SPAWNS.get(boss, ()):
        if kd == 19:
            u.append(unit(19, 0, 0, 0, LANE_Y[1], PLAYER_BOX, combat(30, 1, -1, 10, 10)))
        else:
            u.append(unit(kd, 0, 0, 0, LANE_Y[1], SMALL_BOX, [1, 15]))
    u.append(unit(22, 18, ACTIVE, 100, LANE_Y[1], SMALL_BOX, [1, 0]))
    u.append(unit(30, 0, ACTIVE, 140, LANE_Y[1], TRIGGER_BOX, [EV_TUTORIAL if k == 10 else EV_ARENA]))
    u.append(unit(30, 1, ACTIVE, 180, LANE_Y[1], TRIGGER_BOX, [-1, 100, 460, 1]))
    for kd, x, ln in ((11, 280, 1), (12, 340, 0), (11, 400, 2)):
        u.append(unit(kd, 0, ACTIVE, x, LANE_Y[ln], PLAYER_BOX, combat(40, ln, 1, 10, 100)))
    u.append(unit(26, 0, ACTIVE, 500, LANE_Y[1], PLAYER_BOX, [1, EV_NPC]))
    u.append(unit(32, 0, ACTIVE, 560, LANE_Y[1], DOOR_BOX, [1, 0]))
    if boss:
        u.append(unit(30, 1, ACTIVE, 620, LANE_Y[1], TRIGGER_BOX, [-1, 600, MAP_W, 2]))
        u.append(unit(boss, 0, ACTIVE, 720, LANE_Y[1], BIG_BOX, combat(300, 1, 2, 15, 500, [1])))
    for ln in (0, 1, 2):
        u.append(unit(25, 0, ACTIVE, 780, LANE_Y[ln], DOOR_BOX, [ln, EV_EXIT + k]))
    kinds = set(kd for kd, _ in u)
    return kinds, u16(len(u)) + b''.join(rec for _, rec in u)


stages = [stage(k) for k in range(NSTAGE)]
w('s', table([rec for _, rec in stages]))


# /m: sprite mask and lane floors per stage
def map_rec(kinds):
    mask = 0
    for kd in kinds:
        mask |= 1 << kd
    tiles = bytearray([0xff] * (COLS * ROWS))
    # Each lane's floor is a band of 2-px rows, 8 px deep from the lane's Y: a standing player ends
    # a frame 2 px below the lane's Y, and a saved game loads him there, on a tile's top.
    for lane in (0, 1, 2):
        for row in range(LANE_Y[lane] // TH, (LANE_Y[lane] + 8) // TH):
            for c in range(COLS):
                tiles[row * COLS + c] = lane
    return s64(mask) + u8(0) + u16(COLS) + u16(ROWS) + u8(TW) + u8(TH) + bytes(tiles)


w('m', table([map_rec(kinds) for kinds, _ in stages]))


# /a: sprites (SpriteDef.load), all cut from /spr0.png
def frame_for(kind):
    if kind == 0:
        return (0, 0, 16, 32, -8, -32)
    if kind in (1, 2, 3, 4) or 11 <= kind <= 21:
        return (16, 0, 16, 32, -8, -32)
    if kind == 22:
        return (32, 0, 16, 16, -8, -16)
    if kind in (23, 24, 25, 26, 32, 33):
        return (32, 0, 16, 32, -8, -32)
    return (48, 0, 16, 16, -8, -16)


def sprite(kind):
    # The aim cursor (kind 5) lasts while its sequence runs: 3 x 10 ticks, time to choose a skill.
    ticks = 10 if kind == 5 else 1
    body = u8(0) + u16(1) + b''.join(s16(v) for v in frame_for(kind))
    body += u16(NSEQ) + (u16(3) + s16(0 | ticks << 10) * 3) * NSEQ
    return s16(len(body)) + body


w('a', u16(NSPRITE) + b''.join(sprite(k) for k in range(NSPRITE)))

# /z: UI texts
z = ['Prologue page %d.' % (i + 1) for i in range(24)]
z += ['-']
z += ['Ending page %d.' % (i + 1) for i in range(18)]
z += ['The End']
z += ['-']
z += ['Arrows: move|5: attack|*: aim|$|HP|$|MP|$|EXP']
z += ['Tip %d: keep moving.' % (i + 1) for i in range(24)]
w('z', s16(len(z)) + b''.join(utf(s) for s in z))


# /s.bin: three MIDI tracks
def midi(notes):
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += bytes([0x00, 0x90, n, 0x60, 0x60, 0x80, n, 0x00])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + s32(6) + u16(0) + u16(1) + u16(96) + b'MTrk' + s32(len(ev)) + ev


tracks = [midi([60, 64, 67, 72]), midi([57, 60, 64, 69]), midi([62, 65, 69, 74])]
offs, off = [], 0
for t in tracks:
    offs.append(off)
    off += len(t)
offs.append(off)
w('s.bin', s32(len(offs)) + b''.join(s32(o) for o in offs) + b''.join(tracks))


# PNGs: solid placeholders, RGBA
def png(name, width, height, colour=(96, 96, 96, 255), columns=None):
    rows = []
    for _ in range(height):
        row = b'\x00'
        for x in range(width):
            c = columns[x // 16] if columns else colour
            row += bytes(c)
        rows.append(row)

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)

    w(name, b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
      + chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))


SIZES = {
    'yidong.png': (64, 32), 'sina.png': (64, 32), 'logo.png': (96, 48),
    'confirm.png': (34, 14), 'ui.png': (106, 61),
    'beijing.png': (176, 220), 'beijingtiao.png': (176, 40), 'beijingjiao.png': (53, 50),
    'zitishitou.png': (8, 8), 'ziti.png': (124, 96), 'caidan1.png': (15, 13),
    'map.png': (176, 220), 'jian.png': (12, 12),
    'shuzi.png': (150, 26), 'shuzida.png': (210, 26), 'number.png': (250, 21), 'zhan.png': (24, 20),
    'level3_lumian2.png': (176, 100),
}
COLOURS = {'level3_lumian2.png': (110, 80, 50, 255)}
for lv in (1, 2, 3):
    SIZES['level%d_bj1.png' % lv] = (176, 220)
    SIZES['level%d_bj2.png' % lv] = (176, 120)
    SIZES['level%d_lumian.png' % lv] = (176, 100)
    COLOURS['level%d_bj1.png' % lv] = (40, 60, 100, 255)
    COLOURS['level%d_bj2.png' % lv] = (50, 80, 60, 255)
    COLOURS['level%d_lumian.png' % lv] = (110, 80, 50, 255)
for name, (wd, ht) in SIZES.items():
    png(name, wd, ht, COLOURS.get(name, (96, 96, 96, 255)))
png('spr0.png', 64, 32, columns=[(40, 80, 220, 255), (210, 40, 40, 255), (220, 200, 40, 255), (150, 150, 150, 255)])
