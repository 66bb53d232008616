#!/usr/bin/env python3
"""Writes every resource the game loads into src/main/resources/.

The texts and numbers of the case stand below in readable form; the art is blank placeholders of
the sizes the code draws them at. Run from the repository root: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---- main: labels ----
LABELS = [
    'Continue', 'New game', 'Help', 'Instructions',                      # 0-3 title menu
    'Select', 'Exit', 'Cancel', 'Next', 'Start', 'OK', 'Done', 'View',   # 4-11 soft keys
    'Save',                                                              # 12 PDA right key
    'Map', 'Leads', 'Items', 'Evidence', 'Tools',                        # 13-17 PDA menu
    'Hint', 'Next lead', 'Pages', 'Solution', 'Progress',                # 18-22 tools menu
    'Main menu', 'Help', 'Instructions', 'PDA', 'Leads', 'People',       # 23-28 titles
    'Evidence', 'Evidence', 'Tools', 'Hint', 'Next lead', 'Solution',    # 29-34
    'Pages', 'Progress', 'Case closed', 'Suspects',                      # 35-38
    'Loading...',                                                        # 39
    'Press 5',                                                           # 40
    'A saved case exists. Starting a new one will replace it.',          # 41
    'Nobody is here.',                                                   # 42
    'Name:', 'Age:', 'Job:', 'Seen:', 'Place:',                          # 43-47 item detail
    'Nothing new for now.',                                              # 48
    'No solution yet.',                                                  # 49
    'From:', 'Date: ', 'Note: ',                                         # 50-52 page fields
    'New lead: ', 'Lead checked: ',                                      # 53-54 event prefixes
    'Empty',                                                             # 55
    'You need more facts first.',                                        # 56
    'You are not ready to close the case.',                              # 57
    'Ask the suspect one last time.',                                    # 58
    'This is done already.',                                             # 59
    'There is nothing to do here.',                                      # 60
    'Not yet analysed.',                                                 # 61
    '@ analysed: @',                                                     # 62
    'Result: @',                                                         # 63
    'Leave', 'Ask', 'Show a lead', 'Act', 'Back',                        # 64-68 column hints
    'Right! ', 'Wrong. ',                                                # 69-70 verdicts
    'The killer was @. @',                                               # 71
    'New place: @',                                                      # 72
    'Back',                                                              # 73
    '..',                                                                # 74
    'Sound', 'On', 'Off',                                                # 75-77
]

# ---- main: replies when a lead is shown ----
REPLIES = [
    'The lab confirms it.',                                   # 0 lab, first time
    'Fine. I will show you the real account.',                # 1 bank clerk, bank letter
    'I never read letters.',                                  # 2 barman, bank letter
    'Yes, he paid me with that money.',                       # 3 barman, withdrawal
    'A cut hand? The sailor came in bleeding.',               # 4 barman, injured hand
    'That money paid for his bandages.',                      # 5 nurse, withdrawal
    'I sold him that watch. Here is the ticket.',             # 6 pawnbroker, smuggled goods
    'The watch! I saw it on the sailor.',                     # 7 guard, silver watch
    'I know nothing about that.',                             # 8-11 no match
    'Never seen it.',
    'Ask someone else.',
    'No idea.',
    'The lab has checked that already.',                      # 12 lab, again
    'I told you all I know.',                                 # 13 pawnbroker, again
]

# ---- main: the 13 leads, one per stage bit ----
LEADS = ['Broken lock', 'Torn receipt', 'Blood stain', 'Bank letter', 'Big withdrawal',
         'Bar matches', 'Smuggled goods', 'Train ticket', 'Pawn ticket', 'Silver watch',
         'Cut hand', 'Mill key', 'Last letter']

# ---- main: solution lines, one per choice bit ----
SOLUTION = ['The victim knew about smuggling at the harbour.',
            'The sailor hid at the old mill.',
            'The sailor killed him for the money.']

# (stage, item in stage) of each suspect, and the culprit's index among them
SUSPECTS = [(5, 0), (5, 1), (6, 0), (8, 0)]
CULPRIT = 1
EVIDENCE_SLOTS = 21
# map width, height, and the offset of the locked mark from a place's centre
MAP_DIMENSIONS = [118, 94, 2, -9]

# ---- gt: evidence names and findings (finding 19 is the hint, 16 the next lead) ----
EVIDENCE = [
    ('Time of death', 'He died near midnight.'),
    ('Scream', 'The sailor was out at midnight.'),
    ('Car', 'The car belongs to the barman.'),
    ('Lock marks', 'The lock was forced with a knife.'),
    ('Receipt', 'It is from the harbour bar.'),
    ('Blood sample', 'Not the victim\'s blood.'),
    ('Footprint', 'A sailor\'s boot.'),
    ('Bank statement', 'Grey paid large sums each month.'),
    ('Matchbox', 'From the harbour bar.'),
    ('Warehouse', 'Goods came in at night.'),
    ('Smuggled goods', 'Stolen watches went to the pawn shop.'),
    ('Night visit', 'A sailor was treated at midnight.'),
    ('Ticket', 'Bought the day after the murder.'),
    ('Watches', 'One was pawned by the sailor.'),
    ('Trip', 'The sailor meant to flee with the money.'),
    ('Watch', 'The guard saw the sailor wear it.'),
    ('Mill', 'Bring the sailor to the interview room.'),
    ('Mill key', 'It opens the sailor\'s hiding place.'),
    ('Last letter', 'Grey wrote he feared the sailor.'),
    ('Cut hand', 'Show the cut hand at the lab and at the bar.'),
    ('Payment', 'The sailor paid with Grey\'s money.'),
]

# ---- the 12 places: name, button icon, map x, map y, map cell, override flag ----
# Map cells are row * 4 + column; column 0 is at the left.
def place(name, icon, col, row, override=0):
    return (name, icon, 17 + 28 * col, 12 + 23 * row, row * 4 + col, override)

PLACES = [
    place('Grey\'s shop', 0, 2, 1),
    place('Police office', 1, 3, 0),
    place('Grey\'s flat', 2, 1, 1),
    place('Crime lab', 3, 2, 0),
    place('Bank', 4, 0, 0),
    place('Harbour bar', 5, 3, 2, 1),
    place('Warehouse', 6, 2, 2),
    place('Station', 7, 1, 0),
    place('Pawn shop', 8, 0, 1),
    place('Hospital', 9, 1, 2),
    place('Old mill', 10, 0, 2, 1),
    place('Interview room', 11, 3, 1, 1),
]

INTROS = [
    'Paul Grey, a shopkeeper, was found dead in his shop. Look around and ask.',
    'Your office. Read the pages and use your tools here.',
    'Grey\'s flat above the shop. His landlady lives here too.',
    'The crime lab. Show leads to the chief to have them checked.',
    'Grey\'s bank. The clerk knows his accounts.',
    'A bar at the harbour. Sailors drink here.',
    'A warehouse by the docks. A guard watches it.',
    'The station. Trains leave every hour.',
    'A pawn shop near the harbour.',
    'The hospital. A nurse works the night shift.',
    'An old mill by the river. The miller lives here.',
    'The interview room. The suspect waits.',
    'The sailor stole from Grey for months. When Grey threatened to go to the police, '
    'he killed him. Now name the killer.',
]

# ---- people and things: name, alias, age, job, seen, description; sheet cells; repeatable;
# slot group sizes; weight (leads needed); cost (answers needed); then (question, answer) pairs
ITEMS = [
    ('Victim', 'Paul Grey', '54', 'Shopkeeper', 'Dead', 'Found on the floor.', 0, 0, 0,
     [3], 0, 1, [('Wounds?', 'A knife wound.'), ('Hands?', 'Clean.'),
                 ('Pockets?', 'A torn receipt.')]),
    ('Back door', 'Door', '-', '-', 'Open', 'The back door of the shop.', 1, 1, 0,
     [5], 0, 3, [('Handle?', 'Wiped clean.'), ('Frame?', 'Scratched.'),
                 ('Floor?', 'A muddy footprint.'), ('Lock?', 'Broken from outside.'),
                 ('Step?', 'A blood stain.')]),
    ('Mrs Hill', 'Ann Hill', '70', 'Neighbour', 'At home', 'She lives next door.', 2, 2, 1,
     [3], 0, 3, [('What did you hear?', 'A scream at midnight.'),
                 ('What did you see?', 'A car drove away.'),
                 ('When?', 'Just after midnight.')]),
    ('Mrs Lee', 'Rose Lee', '61', 'Landlady', 'At home', 'She rents the flat to Grey.', 3, 3, 1,
     [4, 2], 0, 3, [('Visitors?', 'None lately.'), ('His post?', 'A box of bar matches.'),
                    ('Money?', 'He paid rent late.'), ('Letters?', 'One from the bank.'),
                    ('The mill?', 'He went there often.'),
                    ('The hour?', 'He left at midnight.')]),
    ('Dr Stone', 'Mary Stone', '45', 'Lab chief', 'At work', 'She runs the crime lab.', 4, 4, 1,
     [2], 8, 0, [('How are you?', 'Busy.'), ('Can you help?', 'Show me your leads.')]),
    ('Mr Park', 'Jim Park', '38', 'Bank clerk', 'At work', 'He handles Grey\'s account.', 5, 5, 1,
     [5, 4, 1], 1, 3, [('His account?', 'Private.'), ('Any trouble?', 'None.'),
                       ('Loans?', 'No.'), ('Visits?', 'Monthly.'), ('Alone?', 'Yes.'),
                       ('Where did it go?', 'To the harbour bar.'),
                       ('Who took it?', 'A sailor, with Grey.'),
                       ('How often?', 'Each month.'),
                       ('Last sum?', 'A big withdrawal.'),
                       ('Anything else?', 'No.')]),
    ('Barman', 'Tom Bay', '50', 'Barman', 'At the bar', 'He owns the harbour bar.', 6, 6, 1,
     [4, 2, 4], 2, 2, [('Know Grey?', 'A regular.'), ('Last night?', 'Busy.'),
                       ('Your car?', 'Parked here.'), ('Sailors?', 'Many.'),
                       ('The goods?', 'Stored at the warehouse.'),
                       ('Who paid you?', 'Grey paid me to ship goods by train.'),
                       ('His friends?', 'Only the sailor.'), ('Fights?', 'One, with the sailor.'),
                       ('Debts?', 'Grey owed no one.'),
                       ('Where is he?', 'The sailor? Gone since the murder.')]),
    ('Sailor', 'Jack Reed', '33', 'Sailor', 'At the harbour', 'He works the cargo ships.', 7, 7, 1,
     [3, 3], 0, 1, [('Where were you?', 'On my ship.'),
                    ('At midnight?', 'Out for a walk.'),
                    ('Knew Grey?', 'Barely.'),
                    ('The watch?', 'A gift.'), ('The money?', 'I earned it.'),
                    ('Did you kill him?', 'Yes. He would have told the police.')]),
    ('Guard', 'Sam Cole', '42', 'Guard', 'At the warehouse', 'He guards the warehouse.', 8, 8, 1,
     [3, 3], 1, 2, [('Night shift?', 'Every night.'),
                    ('Anything odd?', 'Goods come in at night.'),
                    ('Who brings them?', 'Sailors.'), ('Who owns them?', 'No idea.'),
                    ('Seen it before?', 'Maybe.'),
                    ('Who wore it?', 'The sailor, the day after.')]),
    ('Crates', 'Crates', '-', '-', 'Stacked', 'Crates in the warehouse.', 9, 9, 0,
     [1], 0, 0, [('Open them?', 'Smuggled watches.')]),
    ('Clerk', 'Ben Fry', '29', 'Ticket clerk', 'At the station', 'He sells the tickets.', 10, 10, 1,
     [3, 3], 0, 1, [('Busy today?', 'Always.'),
                    ('Any sailors?', 'One bought a ticket.'),
                    ('To where?', 'The coast.'),
                    ('Cash?', 'He paid in cash.'), ('Luggage?', 'A suitcase.'),
                    ('Where did he stay?', 'He spoke of the old mill.')]),
    ('Suitcase', 'Suitcase', '-', '-', 'Left', 'Left behind at the station.', 11, 11, 0,
     [2], 0, 1, [('Open it?', 'Bundles of money.'), ('Label?', 'No name.')]),
    ('Mr Gold', 'Eli Gold', '66', 'Pawnbroker', 'In his shop', 'He runs the pawn shop.', 12, 12, 1,
     [2], 1, 1, [('Business?', 'Slow.'), ('Pawned watches?', 'One, by a sailor.')]),
    ('Nurse', 'Kate Moss', '36', 'Nurse', 'At work', 'She works nights.', 13, 13, 1,
     [3, 2], 1, 2, [('Last night?', 'A sailor came with a cut.'),
                    ('Patients?', 'Many.'), ('Tired?', 'Very.'),
                    ('His name?', 'He did not say.'),
                    ('How did he pay?', 'With cash from the bank, and a train ticket fell out.')]),
    ('Record', 'Record', '-', '-', 'On file', 'The night record.', 14, 14, 0,
     [2], 0, 1, [('Read it?', 'Cut hand, knife wound.'), ('Signed?', 'No.')]),
    ('Miller', 'Joe Mill', '58', 'Miller', 'At the mill', 'He owns the old mill.', 15, 15, 1,
     [2], 0, 0, [('Visitors?', 'A sailor stayed here.'), ('Where now?', 'Gone.')]),
    ('Inspector', 'Ray Kent', '52', 'Inspector', 'At the office', 'Your chief.', 16, 16, 1,
     [2], 0, 0, [('Orders?', 'Find the killer.'), ('Help?', 'Use your tools.')]),
    ('Diary', 'Diary', '-', '-', 'On the desk', 'Grey\'s diary.', 17, 17, 0,
     [1], 0, 0, [('Read it?', 'Pages are torn out.')]),
    ('Mill door', 'Door', '-', '-', 'Locked', 'A heavy door.', 18, 18, 0,
     [1], 0, 0, [('Open it?', 'It needs a key.')]),
]

# Items of each place, by index into ITEMS
PLACE_ITEMS = [[0, 1, 2], [16], [3, 17], [4], [5], [6, 7], [8, 9], [10, 11], [12], [13, 14],
               [15, 18], [7]]

HELP_TITLES = ['Title menu', 'Places', 'People', 'Leads', 'Evidence', 'PDA', 'Tools', 'Keys']
HELP_TEXTS = [
    'Solve one case.', 'Visit places, ask', 'people, find leads', 'and evidence.', '',
    'On a place, pick', 'a person, then ask', 'a question or show', 'a lead.', '',
    'Up and down move.', 'Select or 5 picks.', 'Done goes back.',
]

# Pages: title, sender, date, note
PAGES = [
    ('Case file', 'Inspector', 'Monday', 'Grey was killed at night.'),
    ('Lab note', 'Dr Stone', 'Monday', 'Bring leads to the lab.'),
    ('Bank note', 'Mr Park', 'Tuesday', 'Grey had an account.'),
    ('Tip', 'Unknown', 'Tuesday', 'Ask at the bank.'),
]

SUSPECT_FILES = [
    'Tom Bay runs the harbour bar. He shipped goods for Grey.',
    'Jack Reed works on cargo ships. He was seen near the shop.',
    'Sam Cole guards the warehouse at night.',
    'Eli Gold runs the pawn shop and buys anything.',
]

CHARSET = ' ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,:;!?\'"-()@%/+*#'


def char_width(ch):
    if ch in ' .,:;!\'|':
        return 3
    if ch in 'ijl()':
        return 3
    if ch in 'MWmw@%':
        return 7
    return 5


# ---- writers ----
def section_strings(strings):
    out = struct.pack('>iB', len(strings), 0)
    for s in strings:
        data = s.encode('utf-8')
        out += struct.pack('>H', len(data)) + data
    return out


def section_bytes(data):
    return struct.pack('>iB', len(data), 1) + bytes(b & 0xFF for b in data)


def write(name, sections):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(bytes([len(sections)]) + b''.join(sections))


def blank_idat(width, height, depth, index):
    # every pixel holds the same palette index
    per_byte = 8 // depth
    value = 0
    for _ in range(per_byte):
        value = (value << depth) | index
    row = b'\0' + bytes([value]) * ((width * depth + 7) // 8)
    return zlib.compress(row * height, 9)


def chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)


def png(name, width, height, rgb):
    ihdr = struct.pack('>IIBBBBB', width, height, 1, 3, 0, 0, 0)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', ihdr) + chunk(b'PLTE', bytes(rgb))
            + chunk(b'IDAT', blank_idat(width, height, 1, 0)) + chunk(b'IEND', b''))
    with open(os.path.join(OUT, name + '.png'), 'wb') as f:
        f.write(data)


# 16 flat colours; a frame is (width, height, palette index)
PALETTE = [0x000000, 0xFFFFFF, 0x999999, 0x666666, 0xCCCCCC, 0x334466, 0x8899AA, 0xBB9977,
           0x445566, 0x778899, 0xAA5533, 0x55AA55, 0x3366CC, 0xCCAA33, 0x993333, 0xDDDDDD]


def image_set(frames, palette=PALETTE):
    depth = 4
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    out = struct.pack('>h', len(plte)) + plte + bytes([len(frames)])
    for width, height, index in frames:
        idat = blank_idat(width, height, depth, index)
        out += bytes([depth, 0]) + struct.pack('>HHH', width, height, len(idat)) + idat
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    assert len(LABELS) == 78 and len(LEADS) == 13 and len(EVIDENCE) == EVIDENCE_SLOTS
    type_map = [v for pair in SUSPECTS for v in pair]
    write('main', [section_strings(LABELS), section_strings(REPLIES), section_strings(LEADS),
                   section_strings(SOLUTION), section_bytes(type_map),
                   section_bytes([EVIDENCE_SLOTS, CULPRIT]), section_bytes(MAP_DIMENSIONS)])
    write('fd', [section_bytes([char_width(c) for c in CHARSET]), section_strings([CHARSET])])
    sheet_width = sum(char_width(c) for c in CHARSET)
    write('fi', [section_bytes(image_set([(sheet_width, 12, 1)])),
                 section_bytes([0, 0, 0, 0x33, 0x33, 0x33]),
                 section_bytes([0xF0, 0xF0, 0xF0, 0xCC, 0xCC, 0xCC])])

    records, labels, titles, answers = [], [], [], []
    for (name, alias, age, job, seen, desc, col, row, rep, groups, weight, cost, qa) in ITEMS:
        assert sum(groups) == len(qa)
        records += [row, col, rep, len(groups)] + groups + [len(titles), weight, cost]
        labels += [name, alias, age, job, seen, desc]
        titles += [q for q, _ in qa]
        answers += [a for _, a in qa]
    stages = []
    for (_, icon, x, y, cell, override) in PLACES:
        stages += [icon, x, y, 0, cell, override]
    members = []
    for items in PLACE_ITEMS:
        members += [len(items)] + items
    write('conf', [section_bytes(records), section_bytes(stages), section_bytes(members)])
    write('lp', [section_strings(labels), section_strings([p[0] for p in PLACES])])
    write('qa', [section_strings(titles), section_strings(answers)])
    write('gt', [section_strings([e[0] for e in EVIDENCE]),
                 section_strings([e[1] for e in EVIDENCE])])
    write('hlp', [section_strings(HELP_TITLES), section_strings(HELP_TEXTS)])
    write('intro', [section_strings(INTROS)])
    write('mp', [section_strings([s for page in PAGES for s in page])])
    write('fs', [section_strings(SUSPECT_FILES)])

    png('cmcc', 128, 128, [255, 255, 255])
    png('dsp', 128, 128, [255, 255, 255])
    png('sp', 128, 128, [0x55, 0x66, 0x77])
    png('bm', 2, 12, [0x99, 0x99, 0x99])
    png('ch', 32 * len(ITEMS), 33, [0xCC, 0xCC, 0xCC])
    png('m', 118, 94, [0x88, 0x99, 0x77])
    png('b1', 160, 190, [0x77, 0x77, 0x66])
    png('b2', 160, 38, [0x77, 0x77, 0x66])
    png('Icon-pda', 15, 15, [0x33, 0x66, 0xCC])
    png('Icon-ok', 15, 15, [0x55, 0xAA, 0x55])

    with open(os.path.join(OUT, 'pr.img'), 'wb') as f:
        f.write(image_set([(128, 128, 5)]))
    # c.img: slider caps, map cursor, locked mark, map place, then the row, column, message,
    # evidence and side-strip icons
    frames = [(3, 3, 2), (3, 3, 2), (11, 11, 14), (7, 7, 10), (9, 9, 0), (16, 16, 15),
              (15, 15, 6), (16, 16, 9), (16, 16, 8), (15, 15, 12), (16, 16, 3), (15, 15, 13),
              (16, 12, 5), (15, 15, 11), (15, 15, 3), (22, 23, 7)]
    with open(os.path.join(OUT, 'c.img'), 'wb') as f:
        f.write(image_set(frames))
    with open(os.path.join(OUT, 'pda.img'), 'wb') as f:
        f.write(image_set([(15, 15, i) for i in (12, 13, 11, 10, 9)]))


if __name__ == '__main__':
    main()
