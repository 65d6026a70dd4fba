#!/usr/bin/env python3
"""Regenerates the game's data files. Run from the repo root: python3 tools/make_resources.py

Writes (Python 3 stdlib only; all art is blank placeholder art):
  src/main/resources/lang/languages.txt   "code=Native name" per line (en, de)
  src/main/resources/lang/<code>.txt      "<decimal id>=<text>", escape \\n only
  src/main/resources/r/<decimal id>       one file per non-string resource:
    images (0x02.., 0x22..)  PNG, one plain colour with a 1-px darker border
    MIDI (0x0B..)            silent format-0 file;  WAV (0x0D..) 0.1 s of 8-bit 8 kHz silence
    int arrays (0x25..)      s32 n, n x s32
    50332118                 LevelLoader index: s16 levelOffsets[11]; 2018 x {s16 slot; s8 transform}
    50332119+g (g=0..37)     animation group: frames, animations, bit list (see group())
    map streams              one per world (see write_map())
All binary data is big-endian (Java DataInputStream).
"""
import os, struct, zlib

ROOT = os.path.join('src', 'main', 'resources')
RDIR, LDIR = os.path.join(ROOT, 'r'), os.path.join(ROOT, 'lang')
N_TILES = 2018          # rows in the LevelLoader tile table = bit-list capacity
PACK = 570950141        # pack image id of tile slot 0
PIECES = ['spring', 'rope', 'fan', 'magnet', 'rocket', 'ladder', 'glue', 'bomb', 'balloon', 'anvil']
ICON_BASE = 33556992    # Icons.idFor(PIECES[k]) == ICON_BASE + k


def put(rid, data):
    with open(os.path.join(RDIR, str(rid)), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images
def png(w, h, rgb):
    """Opaque RGB PNG: plain colour rgb with a 1-px border at 60 % brightness."""
    dark = bytes(c * 6 // 10 for c in rgb)
    edge = b'\0' + dark * w
    mid = b'\0' + dark + bytes(rgb) * (w - 2) + dark if w > 1 else edge
    raw = b''.join(edge if y in (0, h - 1) else mid for y in range(h))

    def chunk(tag, body):
        return struct.pack('>I', len(body)) + tag + body + struct.pack('>I', zlib.crc32(tag + body) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


IMAGES = {  # id: (w, h, colour)
    33554713: (6, 6, (150, 140, 110)),       # selection corner
    33554714: (30, 30, (110, 120, 140)),     # piece slot frame
    33554716: (12, 12, (170, 150, 90)),      # menu pointer
    33554772: (100, 50, (120, 140, 120)),    # boot splash logo
    33554778: (200, 200, (90, 100, 120)),    # main menu frame
    33554789: (9, 5, (140, 150, 160)),       # info panel scroll down
    33554790: (9, 5, (160, 150, 140)),       # info panel scroll up
    33554801: (9, 5, (150, 160, 140)),       # menu/help scroll arrow
    33554802: (16, 16, (150, 110, 110)),     # left soft-key icon
    33554803: (240, 320, (40, 45, 60)),      # title background (dark)
    33554804: (12, 12, (170, 130, 80)),      # tutorial hint arrow
    33554809: (16, 16, (110, 150, 110)),     # right soft-key icon
    33554810: (16, 16, (110, 110, 150)),     # in-game menu soft-key icon
    587137369: (160, 40, (130, 110, 150)),   # title logo (language pack)
}
for k in range(9):  # info panel 9-slice tiles, exactly 32x32
    IMAGES[33554741 + k] = (32, 32, (100 + 5 * k, 110, 130 - 4 * k))
ICON_COLOURS = [(200, 60, 60), (160, 110, 60), (80, 170, 220), (200, 60, 200), (240, 140, 30),
                (140, 100, 50), (230, 230, 90), (60, 60, 60), (240, 120, 170), (120, 130, 140)]
for k, c in enumerate(ICON_COLOURS):  # piece icons, same order as PIECES
    IMAGES[ICON_BASE + k] = (24, 24, c)
UNIT_COLOURS = [(255, 60, 60), (60, 200, 60), (60, 120, 255), (255, 220, 40),
                (255, 60, 255), (40, 230, 230), (255, 140, 0), (240, 240, 240)]
PACK_TILES = [(10, 10, (250, 210, 30)), (12, 12, (200, 200, 220))] + \
             [(16, 16, c) for c in UNIT_COLOURS] + \
             [(40, 30, (90, 130, 100)), (20, 20, (200, 170, 60)), (8, 8, (230, 230, 230))]
for slot, spec in enumerate(PACK_TILES):  # tile index i == pack slot i (see index below)
    IMAGES[PACK + slot] = spec


# ---------------------------------------------------------------- sounds, int arrays
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + b'\x60\xff\x2f\x00'
SILENCE = b'\x80' * 800
WAV = (b'RIFF' + struct.pack('<I', 36 + len(SILENCE)) + b'WAVEfmt ' +
       struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + struct.pack('<I', len(SILENCE)) + SILENCE)
INT_ARRAYS = {622002433: [], 622002434: [], 622002435: []}


# ---------------------------------------------------------------- animation groups
def group(frames, anims):
    """frames: list of [(tile, dx, dy), ...] (frame 0 = empty); anims: list of [(frame, dur10ms), ...].
    One bit list (capacity 2018) marking every tile used by any frame."""
    out = struct.pack('>h', len(frames))
    used = set()
    for parts in frames:
        out += struct.pack('>b', len(parts))
        for t, dx, dy in parts:
            out += struct.pack('>hhh', t, dx, dy)
            used.add(t)
    out += struct.pack('>h', len(anims))
    for steps in anims:
        assert steps and all(f < len(frames) and d >= 1 for f, d in steps)
        out += struct.pack('>b', len(steps)) + b''.join(struct.pack('>hh', f, d) for f, d in steps)
    bits = bytearray((N_TILES + 7) // 8)
    for t in used:
        bits[t >> 3] |= 1 << (t & 7)
    return out + struct.pack('>bHh', 1, N_TILES, len(used)) + bytes(bits)


BLANK = [(0, 10)]


def groups():
    g = {k: group([[]], [BLANK] * 40) for k in range(38)}
    g[8] = group([[]], [BLANK] * 2)                                   # menu borders
    # 12: in-level UI. frame k = k score units (tile 0); anim 4 = score bar, anim 6 = sidebar
    frames = [[(0, -30 + 12 * j, -5) for j in range(k)] for k in range(6)]
    anims = [BLANK] * 7
    anims[4] = [(k, 10) for k in range(6)]
    anims[6] = [(0, 20), (0, 20)]
    g[12] = group(frames, anims)
    # 13: menus. frames 1-3 cursor, 4-9 world picture (w+1 stacked blocks), 10 badge, 11 arrow
    frames = [[]] + [[(12, dx, -4)] for dx in (-4, 0, 4)] + \
             [[(10, -20, -15 - 6 * j) for j in range(w + 1)] for w in range(6)] + \
             [[(11, -10, -10)], [(1, -6, -6)]]
    anims = [BLANK] * 7
    anims[0] = [(1, 5), (2, 5), (3, 5)]
    anims[1] = [(4 + w, 20) for w in range(6)]
    anims[3] = [(10, 30)]
    anims[5] = [(0, 10)] * 3
    anims[6] = [(11, 25), (0, 25)]
    g[13] = group(frames, anims)
    for c in range(8):                                                # 14..21: crew members
        g[14 + c] = group([[], [(2 + c, -8, -8)]], [[(1, 10)]] * 40)
    return g


def index():
    out = struct.pack('>11h', 1023, *([0] * 10))
    return out + b''.join(struct.pack('>hb', i if i < len(PACK_TILES) else 0, 0) for i in range(N_TILES))


# ---------------------------------------------------------------- maps
# world: (map id, piece names in slot order, orders (turn at which each piece earns 5 stars), unit colours)
WORLDS = [
    (50332047, ['spring', 'rope', 'fan'], [0, 2, 1], [0, 2]),
    (50332101, ['ladder', 'balloon', 'spring', 'magnet'], [2, 0, 3, 1], [1, 3]),
    (50332100, ['fan', 'rope', 'glue', 'rocket', 'anvil', 'balloon'], [3, 0, 5, 1, 4, 2], [4, 5, 6]),
    (50332103, ['magnet', 'bomb', 'ladder', 'spring', 'fan', 'glue'], [1, 4, 0, 2, 5, 3], [7, 0, 1]),
    (50332099, ['rocket', 'anvil', 'rope', 'balloon', 'bomb', 'ladder'], [5, 2, 0, 3, 1, 4], [2, 3, 4, 5]),
    (50332044, ['balloon', 'glue', 'magnet', 'spring', 'rocket', 'bomb', 'fan', 'anvil'],
     [6, 0, 3, 1, 7, 2, 5, 4], [6, 7, 0, 1]),
]


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def facing(x, y, tx, ty):  # 3 right, 2 left, 1 down, 0 up (as UnitMover's walk slots)
    return (3 if x < tx else 2) if abs(tx - x) > abs(ty - y) else (1 if y < ty else 0)


def write_map(mid, names, orders, colours):
    n, u = len(names), len(colours)
    assert sorted(orders) == list(range(n)) and all(p in PIECES for p in names)
    units = [(100 + k, 14 + c) for k, c in enumerate(colours)]
    start = [(40 + 32 * k, 280) for k in range(u)]
    # slot t: where the turn-t mover ends up; a zig-zag path from the left edge to the goal on the right
    slots = [(40 + (t + 1) * 400 // n, 260 - 120 * (t % 2) - 50 * (t % 3)) for t in range(n)]
    pos = list(start)
    moves = {}
    for t in range(n):                       # simulate the intended order
        rows = []
        movers = [t % u]
        if t % 2:  # odd turns: the crew member furthest behind follows to the previous slot
            k = min((k for k in range(u) if k != t % u), key=lambda k: pos[k][0])
            if pos[k] != slots[t - 1]:
                movers.append(k)
        for j, k in enumerate(movers):
            dest = slots[t] if j == 0 else slots[t - 1]
            x, y = pos[k]
            assert abs(dest[0] - x) < 300 and abs(dest[1] - y) < 300
            rows.append((k, 38 if j == 0 else 1, facing(x, y, *dest), x, y, dest))
            pos[k] = dest
        moves[t] = rows
    out = struct.pack('>B', n) + b''.join(utf(nm) + struct.pack('>B', o) for nm, o in zip(names, orders))
    out += struct.pack('>B', u) + b''.join(struct.pack('>hB', tid, grp) for tid, grp in units)
    out += struct.pack('>hH', n, len(slots)) + b''.join(struct.pack('>hh', x, y) for x, y in slots)
    out += struct.pack('>B', n + 1)
    out += struct.pack('>B', u) + b''.join(
        struct.pack('>hBBBBBhhhh', tid, 1, 0, grp, 0, 4, x, y, x, y) for (tid, grp), (x, y) in zip(units, start))
    for p in range(n):
        rows = moves[orders[p]]
        out += struct.pack('>B', len(rows))
        for k, anim, d, x, y, (tx, ty) in rows:
            out += struct.pack('>hBBBBBhhhh', units[k][0], 1, anim, units[k][1], d, 0, x, y, tx, ty)
    put(mid, out)


# ---------------------------------------------------------------- strings
TITLE = 'Gadget Builder'
KEYS_EN = ('Keys:\nArrows: move\nFire or 5: select a piece\n0: switch between look mode '
           '(arrows pan the view) and piece select\n3 / 9: scroll the piece description\n'
           'Left soft key: OK / select\nRight soft key: back / pause menu')
KEYS_DE = ('Tasten:\nPfeile: bewegen\nFeuer oder 5: Teil wählen\n0: zwischen Umschau '
           '(Pfeile verschieben die Ansicht) und Teilauswahl wechseln\n3 / 9: Teilebeschreibung blättern\n'
           'Linker Softkey: OK / wählen\nRechter Softkey: zurück / Pausenmenü')
IDEA_EN = ('Build a contraption that brings your crew to the goal. Every world gives you a set of gadget '
           'pieces. Choose them in the right order: each piece earns up to 5 stars when it is played '
           'at the right moment.')
IDEA_DE = ('Baue eine Maschine, die deine Crew ans Ziel bringt. Jede Welt gibt dir einen Satz '
           'Bauteile. Wähle sie in der richtigen Reihenfolge: Jedes Teil bringt bis zu 5 Sterne, '
           'wenn es im richtigen Moment gespielt wird.')
S = {  # id: (English, German)
    # menus and labels
    570360230: ('Play', 'Spielen'), 570360255: ('Play Demo', 'Demo spielen'),
    570360077: ('Buy Full Game', 'Vollversion kaufen'), 570360196: ('More Games', 'Mehr Spiele'),
    570360232: ('Options', 'Optionen'), 570360226: ('Help', 'Hilfe'), 570360070: ('About', 'Info'),
    570360246: ('Exit', 'Beenden'), 570360074: ('Main Menu', 'Hauptmenü'),
    570360094: ('High Scores', 'Bestenliste'), 570360105: ('Instructions', 'Anleitung'),
    570360221: ('Paused', 'Pause'), 570360218: ('Resume', 'Weiter'),
    570360084: ('Restart Level', 'Neu starten'), 570360199: ('Sound', 'Ton'),
    570360103: ('Vibration', 'Vibration'), 570360191: ('Reset Game', 'Zurücksetzen'),
    570360235: ('On', 'An'), 570360073: ('Off', 'Aus'), 570360248: ('Yes', 'Ja'), 570360239: ('No', 'Nein'),
    570360216: ('Continue', 'Weiter'), 570360268: ('Play Again', 'Nochmal'),
    # dialogs and messages
    570360099: ('Enable sound?', 'Ton einschalten?'),
    570360240: ('Exit the game?', 'Spiel beenden?'),
    570360211: ('Erase all saved progress?', 'Den gesamten Spielstand löschen?'),
    570360081: ('Restart this level?', 'Dieses Level neu starten?'),
    570360242: ('Quit to the main menu?', 'Zurück zum Hauptmenü?'),
    570360244: ('Visit the website for more games? The game will close.',
                'Webseite mit weiteren Spielen öffnen? Das Spiel wird beendet.'),
    570360140: ('Get more games at:|%0s', 'Mehr Spiele unter:|%0s'),
    570360241: ('Play the tutorial first?', 'Zuerst das Tutorial spielen?'),
    570360079: ('Loading...', 'Lädt...'), 570360200: ('Please wait...', 'Bitte warten...'),
    570360174: ('Press any key', 'Drücke eine Taste'), 570360071: ('Demo version', 'Demoversion'),
    570360113: ('Perfect!', 'Perfekt!'), 570360251: ('Great!', 'Super!'),
    570360143: ('Level complete', 'Level geschafft'),
    570360193: ('Demo: only xx worlds can be played.', 'Demo: nur xx Welten spielbar.'),
    570360087: ('Demo: xx seconds of play per level.', 'Demo: xx Sekunden Spielzeit pro Level.'),
    570360104: ('Thanks for playing the demo!', 'Danke fürs Spielen der Demo!'),
    570360076: ('Buy the full game to play every world.', 'Mit der Vollversion spielst du alle Welten.'),
    570360136: (IDEA_EN + '\n\n' + KEYS_EN, IDEA_DE + '\n\n' + KEYS_DE),
    570360192: (IDEA_EN + '\n\nStart with the tutorial to learn the keys. Look around the level first, '
                'then pick the piece that helps your crew right now.',
                IDEA_DE + '\n\nBeginne mit dem Tutorial, um die Tasten zu lernen. Sieh dir zuerst das '
                'Level an und wähle dann das Teil, das deiner Crew gerade hilft.'),
    570360189: ('%0s\nVersion %1s\n%2s\n%3s\n%4s', '%0s\nVersion %1s\n%2s\n%3s\n%4s'),
    570360102: ('(c) The Gadget Builder team', '(c) Das Gadget-Builder-Team'),
    570360106: ('Made by a small team of hobby builders.', 'Gemacht von einem kleinen Bastlerteam.'),
    570360213: ('Support: www.example.com', 'Hilfe: www.example.com'),
    570360222: (TITLE + '\nVersion #\n(c) The Gadget Builder team\nwww.example.com',
                TITLE + '\nVersion #\n(c) Das Gadget-Builder-Team\nwww.example.com'),
    570360220: ('Player', 'Spieler'),
    570360114: ('ABCDEFGHIJKLMNOPQRSTUVWXYZ',) * 2, 570360274: ('abcdefghijklmnopqrstuvwxyz',) * 2,
    570360127: ('0123456789',) * 2,
    # world names and stories (worlds 0..5)
    570360237: ('Tutorial', 'Tutorial'), 570360197: ('The Workshop', 'Die Werkstatt'),
    570360252: ('Windy Hills', 'Windige Hügel'), 570360078: ('Scrap Yard', 'Schrottplatz'),
    570360198: ('Sky Harbour', 'Himmelshafen'), 570360219: ('Gadget Tower', 'Der Bastelturm'),
    570360272: ('Welcome, builder! Your crew needs a way across. This short lesson shows you how '
                'pieces work.', 'Willkommen, Bastler! Deine Crew braucht einen Weg hinüber. Diese '
                'kurze Übung zeigt dir, wie Teile funktionieren.'),
    570360202: ('Chapter 1: The Workshop. Four pieces lie on the bench. Use them in the right order '
                'to get the crew to the door.', 'Kapitel 1: Die Werkstatt. Vier Teile liegen auf der '
                'Werkbank. Nutze sie in der richtigen Reihenfolge und bring die Crew zur Tür.'),
    570360194: ('Chapter 2: Windy Hills. The wind is strong up here. Six pieces will carry the crew '
                'over the hills.', 'Kapitel 2: Windige Hügel. Hier oben weht ein starker Wind. Sechs '
                'Teile bringen die Crew über die Hügel.'),
    570360233: ('Chapter 3: Scrap Yard. Old parts everywhere! Build a path through the piles of '
                'scrap.', 'Kapitel 3: Schrottplatz. Überall alte Teile! Baue einen Weg durch die '
                'Schrotthaufen.'),
    570360201: ('Chapter 4: Sky Harbour. The crew must reach the last airship before it leaves.',
                'Kapitel 4: Himmelshafen. Die Crew muss das letzte Luftschiff erreichen, bevor es '
                'ablegt.'),
    570360128: ('Chapter 5: Gadget Tower. Eight pieces, one tall tower. Show what you have learned!',
                'Kapitel 5: Der Bastelturm. Acht Teile, ein hoher Turm. Zeig, was du gelernt hast!'),
    # tutorial (Game.labels 0..6)
    570360133: ('Welcome! Press 0 to switch between the level view and your pieces.',
                'Willkommen! Drücke 0, um zwischen Levelansicht und deinen Teilen zu wechseln.'),
    570360132: ('Use the arrow keys to look around, then press 0.',
                'Sieh dich mit den Pfeiltasten um und drücke dann 0.'),
    570360135: ('Now pick a piece: move to it and press Fire.',
                'Wähle jetzt ein Teil: geh hin und drücke Feuer.'),
    570360134: ('Well done! Press 0 to continue.', 'Gut gemacht! Drücke 0, um weiterzumachen.'),
    570360130: ('Not that one! Select the FIRST piece and press Fire.',
                'Nicht dieses! Wähle das ERSTE Teil und drücke Feuer.'),
    570360129: ('Not that one! Select the THIRD piece and press Fire.',
                'Nicht dieses! Wähle das DRITTE Teil und drücke Feuer.'),
    570360131: ('Tutorial complete! Press OK (left soft key) to continue.',
                'Tutorial geschafft! Drücke OK (linker Softkey), um weiterzumachen.'),
}
PIECE_TEXT = {  # name: (English, German) description
    'spring': ('Spring: bounces a crew member up to a higher spot.',
               'Feder: schleudert ein Crewmitglied nach oben.'),
    'rope': ('Rope: lets the crew climb down or swing across a gap.',
             'Seil: damit klettert die Crew hinab oder schwingt über eine Lücke.'),
    'fan': ('Fan: blows light things and crew members sideways.',
            'Ventilator: pustet leichte Dinge und die Crew zur Seite.'),
    'magnet': ('Magnet: pulls metal parts and the crew towards it.',
               'Magnet: zieht Metallteile und die Crew an.'),
    'rocket': ('Rocket: a fast ride straight ahead. Hold on tight!',
               'Rakete: eine schnelle Fahrt geradeaus. Gut festhalten!'),
    'ladder': ('Ladder: a safe way up to the next ledge.',
               'Leiter: ein sicherer Weg auf den nächsten Sims.'),
    'glue': ('Glue: makes a piece stick where it lands.',
             'Kleber: lässt ein Teil dort haften, wo es landet.'),
    'bomb': ('Bomb: clears a wall out of the way. Keep the crew clear!',
             'Bombe: räumt eine Wand aus dem Weg. Crew auf Abstand!'),
    'balloon': ('Balloon: lifts a crew member gently into the air.',
                'Ballon: hebt ein Crewmitglied sanft in die Luft.'),
    'anvil': ('Anvil: a heavy weight that presses down a switch or lever.',
              'Amboss: ein schweres Gewicht, das Schalter und Hebel drückt.'),
}
DESC_IDS = [[570360138, 570360247, 570360203],
            [570360273, 570360075, 570360228, 570360139],
            [570360111, 570360115, 570360190, 570360254, 570360100, 570360271],
            [570360276, 570360236, 570360231, 570360215, 570360257, 570360107],
            [570360112, 570360188, 570360082, 570360229, 570360275, 570360269],
            [570360108, 570360142, 570360137, 570360126, 570360072, 570360109, 570360250, 570360214]]
for (_, names, orders, _), ids in zip(WORLDS, DESC_IDS):
    for sid, name, order in zip(ids, names, orders):
        en, de = PIECE_TEXT[name]
        if order == 0:
            en, de = en + ' Best played first.', de + ' Am besten als Erstes.'
        elif order == len(names) - 1:
            en, de = en + ' Best played last.', de + ' Am besten zum Schluss.'
        S[sid] = (en, de)


def write_lang():
    with open(os.path.join(LDIR, 'languages.txt'), 'w', encoding='utf-8', newline='\n') as f:
        f.write('en=English\nde=Deutsch\n')
    for col, code in enumerate(('en', 'de')):
        with open(os.path.join(LDIR, code + '.txt'), 'w', encoding='utf-8', newline='\n') as f:
            for sid in sorted(S):
                text = S[sid][col]
                assert text and '\r' not in text
                f.write('%d=%s\n' % (sid, text.replace('\\', '\\\\').replace('\n', '\\n')))


def main():
    os.makedirs(RDIR, exist_ok=True)
    os.makedirs(LDIR, exist_ok=True)
    for rid, (w, h, c) in IMAGES.items():
        put(rid, png(w, h, c))
    for rid in (184549811, 184549813, 184549802):
        put(rid, MIDI)
    for rid in (218104238, 218104253):
        put(rid, WAV)
    for rid, vals in INT_ARRAYS.items():
        put(rid, struct.pack('>i%di' % len(vals), len(vals), *vals))
    put(50332118, index())
    for g, data in groups().items():
        put(50332119 + g, data)
    for world in WORLDS:
        write_map(*world)
    write_lang()


if __name__ == '__main__':
    main()
