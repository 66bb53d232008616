/*
 * Holds the mutable state of one case and applies its rules: integer bit masks record stages,
 * offered choices, resolved choices, route entries and flags, while the Stage array from
 * loadConfig holds per-node data. Player actions enter through applyChoice, resolveTarget,
 * tryAdvance, completeStep and updateCurrent, which set bits, activate nodes and append packed
 * entries to history; describeEntry and popHistory turn those entries into text. unlockedMask,
 * unlockBits and activeChoices are derived from nodes and rebuilt rather than saved. initialize
 * must run before anything reads nodes, and saveState and loadState must keep the same field
 * order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

public class GameState {
  public static final Random random = new Random();
  private final GameController engine;
  /**
   * Index into nodes of the node the player is at; every per-node switch keys on it.
   */
  public byte currentNode;
  public Stage[] nodes;
  /**
   * Bit i is set when nodes[i].type is nonzero; rebuilt by recomputeMask.
   */
  public int unlockedMask;
  /**
   * Nibble n holds the index of the active node whose mapCell is n; unused nibbles stay 0xF
   * because recomputeMask starts from -1.
   */
  public long unlockBits;
  /**
   * Items whose repeatable and selected flags are both set, or null when there are none.
   */
  public Item[] activeChoices;
  /**
   * Number of units countUnlocked can reach; getProgress and isComplete compare against it.
   */
  private int totalCount;
  public boolean endReached;
  public static boolean soundOn = true;
  public boolean hasSave;
  private int stageMask;
  /**
   * Only bits 0 to 2 are ever set, by getOptions, one each for nodes 5, 10 and 11.
   */
  private int choiceMask;
  /**
   * Choice bits whose step tryAdvance has already carried out.
   */
  private int resolvedMask;
  private int routeMask;
  /**
   * Bits are only added through flipFlag, and each new bit is logged with kind 4.
   */
  private int flagMask;
  private Vector history;
  /**
   * -1 means nothing pending; applyChoice sets it at node 5 and updateCurrent consumes it.
   */
  private byte pendingNode;

  /**
   * Loads the saved state at once, so engine.strings must already be usable.
   */
  public GameState(GameController engine) {
    this.engine = engine;
    initialize(true);
  }

  /**
   * The culprit's suspect index is read from lengthMap[1].
   */
  public int culpritIndex() {
    return engine.strings.lengthMap[1];
  }

  public boolean isCulprit(int suspect) {
    return culpritIndex() == suspect;
  }

  public void setHasSave(boolean save) {
    // A new game over a save starts a fresh case, as after the verdict.
    if (!save) {
      initialize(false);
    }
    hasSave = save;
  }

  /**
   * typeMap must hold (node, item) index pairs; entries {2, 0, 5, 1} yield item 0 of nodes[2],
   * then item 1 of nodes[5].
   */
  public Item[] collectSuspects() {
    Item[] items = new Item[engine.strings.typeMap.length / 2];
    int index = 0;
    for (int i = 0; i < engine.strings.typeMap.length; i += 2) {
      Stage stage = nodes[engine.strings.typeMap[i]];
      items[index++] = stage.getItems()[engine.strings.typeMap[i + 1]];
    }
    return items;
  }

  /**
   * Integer percentage: 9 of 36 units gives 25. totalCount must be nonzero.
   */
  public int getProgress() {
    return countUnlocked() * 100 / totalCount;
  }

  private boolean isComplete() {
    return countUnlocked() == totalCount;
  }

  /**
   * A unit is one set bit in flagMask or stageMask.
   */
  private int countUnlocked() {
    return BitUtils.bitCount(flagMask) + BitUtils.bitCount(stageMask);
  }

  /**
   * Requires max > min; the remainder's magnitude is below max - min, so the result lies in
   * min..max-1. For min 4 and max 8 the values are 4 to 7.
   */
  public int randomInRange(int min, int max) {
    return min + Math.abs(random.nextInt() % (max - min));
  }

  /**
   * Decodes an entry built by logEvent: kind 3 with value 60 is stored as 196668 (3 << 16 plus 60)
   * and becomes labels[60]. Any other kind, including the 0 that popHistory returns on an empty
   * history, gives an empty string.
   */
  public String describeEntry(int entry) {
    byte kind = (byte) (entry >> 16 & 0xFF);
    int index = entry & 0xFFFF;
    StringBuffer buffer = new StringBuffer();

    switch (kind) {
      // Kind 1 comes from unlockNode and kind 2 from setStageBits; both name a menu item.
      case 1:
        buffer.append(engine.strings.labels[54]).append(engine.strings.menuItems[index]);
        break;
      case 2:
        buffer.append(engine.strings.labels[53]).append(engine.strings.menuItems[index]);
        break;
      case 3:
        buffer.append(engine.strings.labels[index]);
        break;
      // Kind 4 comes from flag bits; category and label share the index in the two text arrays.
      case 4:
        Object[] texts = engine.strings.loadTexts();
        String category = ((String[]) texts[0])[index];
        String label = ((String[]) texts[1])[index];
        buffer.append(engine.font.fillPlaceholders(engine.strings.labels[62], new String[]{category, label}));
        break;
      // Kind 5 comes from activate and names the activated node.
      case 5:
        buffer.append(engine.font.fillPlaceholders(engine.strings.labels[72],
            new String[]{nodes[index].name}));
        break;
      default:
    }
    return buffer.toString();
  }

  /**
   * Nodes 5, 10 and 11 own choices 0, 1 and 2. Elsewhere, once the choice is resolved, or before
   * getOptions has offered it, only a message is logged. Otherwise the node is marked forced, its
   * effects are applied, and the choice goes into resolvedMask so it cannot run twice.
   */
  public void tryAdvance() {
    int choice = -1;
    switch (currentNode) {
      case 5:
        choice = 0;
        break;
      case 10:
        choice = 1;
        break;
      case 11:
        choice = 2;
        break;
    }
    if (choice == -1) {
      logEvent((byte) 3, 60);
    } else if (BitUtils.isBitSet(choice, resolvedMask)) {
      logEvent((byte) 3, 59);
    } else if (!BitUtils.isBitSet(choice, choiceMask)) {
      if (choice == 2) {
        logEvent((byte) 3, 57);
      } else {
        logEvent((byte) 3, 56);
      }
    } else {
      getCurrentNode().forced = true;
      if (currentNode == 5) {
        setStageBits(6);
        setStageBits(7);
        setStageBits(8);
        activate((byte) 8);
        activate((byte) 9);
      } else if (currentNode == 10) {
        setStageBits(11);
        setStageBits(12);
        setFlagBit(20);
        setRouteBit(16);
      } else if (currentNode == 11) {
        logEvent((byte) 3, 58);
      }
      resolvedMask = BitUtils.setBit(choice, resolvedMask);
    }
  }

  /**
   * Removes and returns the newest entry, or 0 when history is empty.
   */
  public int popHistory() {
    int size = history.size();
    int value = 0;
    if (size > 0) {
      value = ((Integer) history.lastElement()).intValue();
      history.removeElementAt(size - 1);
    }
    return value;
  }

  /**
   * There is no early exit: when several nodes hold the item, the last one in array order wins.
   * Returns null when none holds it.
   */
  public Stage findOwner(Item item) {
    Stage owner = null;
    for (int i = 0; i < nodes.length; i++) {
      if (nodes[i].indexOf(item) != -1) {
        owner = nodes[i];
      }
    }
    return owner;
  }

  /**
   * Available only once stage bit 10 is set; reading it also sets flag 19.
   */
  public String getHint() {
    if (BitUtils.isBitSet(10, stageMask)) {
      setFlagBit(19);
      return ((String[]) engine.strings.loadTexts()[1])[19];
    } else {
      return null;
    }
  }

  /**
   * Offered only after node 10 reaches type 2, and reading it activates node 11 and sets flag 16.
   */
  public String getNextPrompt() {
    if (nodes[10].type == 2) {
      activate((byte) 11);
      setFlagBit(16);
      return ((String[]) engine.strings.loadTexts()[1])[16];
    } else {
      return null;
    }
  }

  /**
   * Bits are only added, so an option once offered stays offered; option 2 also needs isComplete.
   * Returns null while no bit is set.
   */
  public String[] getOptions() {
    if (nodes[5].type == 2) {
      choiceMask = BitUtils.setBit(0, choiceMask);
    }
    if (nodes[10].type == 2) {
      choiceMask = BitUtils.setBit(1, choiceMask);
    }
    if (nodes[11].type == 2 && isComplete()) {
      choiceMask = BitUtils.setBit(2, choiceMask);
    }
    return filterByMask(engine.strings.menuLabels, choiceMask);
  }

  public final short[] collectSlots() {
    int count = BitUtils.bitCount(routeMask);
    short[] slots = null;
    if (count > 0) {
      slots = new short[count];
      int index = 0;
      for (int i = 0; i < engine.strings.lengthMap[0]; i++) {
        if (BitUtils.isBitSet(i, routeMask)) {
          // Index 5 with its flag set is stored as 5 + 256 = 261.
          int flag = BitUtils.isBitSet(i, flagMask) ? 1 : 0;
          // low byte: slot index, high byte: whether its flag is set
          slots[index++] = (short) (i + (flag << 8));
        }
      }
    }
    return slots;
  }

  /**
   * slot counts positions among the set route bits. Labels[63], filled with the second text, is
   * appended when that entry's flag is set, and labels[61] otherwise.
   */
  public String describeSlot(int slot) {
    int index = BitUtils.nthSetBit(slot, routeMask);
    Object[] texts = engine.strings.loadTexts();
    StringBuffer buffer = new StringBuffer(((String[]) texts[0])[index]);
    buffer.append(".\n***\n");
    if (BitUtils.isBitSet(index, flagMask)) {
      buffer.append(engine.font.fillPlaceholders(engine.strings.labels[63], new String[]{
          ((String[]) texts[1])[index]
      }));
    } else {
      buffer.append(engine.strings.labels[61]);
    }
    return buffer.toString();
  }

  /**
   * Page n is entries 4n to 4n+3, so page 2 copies entries 8 to 11. Reading page 3 also activates
   * node 4 and sets flag 6.
   */
  public final String[] getPage(int index) {
    String[] strings = engine.strings.getMenuPages();
    String[] page = new String[4];
    System.arraycopy(strings, index * 4, page, 0, page.length);
    if (index == 3) {
      activate((byte) 4);
      setFlagBit(6);
    }
    return page;
  }

  /**
   * A position at or past the visible count gets labels[68] instead of a menu item.
   */
  public String getLabel(int index) {
    if (index >= countVisible()) {
      return engine.strings.labels[68];
    }
    return engine.strings.menuItems[BitUtils.nthSetBit(index, stageMask)];
  }

  public int countVisible() {
    return BitUtils.bitCount(stageMask);
  }

  public String[] getVisibleNames() {
    return filterByMask(engine.strings.menuItems, stageMask);
  }

  /**
   * The stage picked from the visible list is matched against the current node, and a recognised
   * pairing returns a fixed wrappedText entry and applies its effect. The last two entries serve
   * as the failure texts at nodes 3 and 8. Anything unmatched takes a random entry from length-6
   * to length-3, for example 14 to 17 with 20 entries.
   */
  public String[] resolveTarget(int index, Item item) {
    int node = BitUtils.nthSetBit(index, stageMask);
    int target = -1;
    switch (currentNode) {
      case 3:
        if (node >= 0 && node <= 2 || node == 5 || node == 7 || node >= 10 && node <= 12) {
          // enableBit's result chooses between success and the failure text.
          if (item.enableBit(node)) {
            target = 0;
            unlockNode(node, false);
          } else {
            target = engine.strings.wrappedText.length - 2;
          }
        }
        break;
      case 4:
        if (node == 3) {
          target = 1;
          item.selectSlot(1);
          item.enableBit(node);
        }
        break;
      case 5:
        if (item == getCurrentNode().getItems()[0]) {
          if (node == 3) {
            target = 2;
            item.enableBit(node);
          } else if (node == 4) {
            target = 3;
            item.setSecondSlot(1);
            item.enableBit(node);
          } else if (node == 10) {
            target = 4;
            item.setSecondSlot(2);
            item.enableBit(node);
          }
        }
        break;
      case 6:
        if (item == getCurrentNode().getItems()[0] && node == 9) {
          target = 7;
          item.setSecondSlot(1);
          item.enableBit(node);
        }
        break;
      case 8:
        if (node == 6) {
          if (item.enableBit(node)) {
            target = 6;
            setStageBits(9);
            setFlagBit(10);
            item.enableBit(node);
          } else {
            target = engine.strings.wrappedText.length - 1;
          }
        }
        break;
      case 9:
        if (item == getCurrentNode().getItems()[0] && node == 4) {
          target = 5;
          item.setSecondSlot(1);
          item.enableBit(node);
        }
        break;
    }
    if (target == -1) {
      target = randomInRange(engine.strings.wrappedText.length - 6,
          engine.strings.wrappedText.length - 2);
    }
    return engine.strings.wrappedText[target];
  }

  public int countDiscovered() {
    return BitUtils.bitCount(unlockedMask);
  }

  /**
   * index counts positions among active nodes, not raw node numbers.
   */
  public Stage getNodeAt(int index) {
    return nodes[BitUtils.nthSetBit(index, unlockedMask)];
  }

  // unlockBits holds 16 nibbles grouped into 16-bit words
  public byte extractNibble(int nibble, int word) {
    // For word 2 and nibble 1 this reads bits 32 to 47, then bits 36 to 39 of unlockBits.
    short value = (short) (unlockBits >>> (word << 4) & 0xFFFFL);
    value = (short) (value >>> (nibble << 2));
    return (byte) (value & 0xF);
  }

  /**
   * Finds the first nibble holding currentNode and returns it as word << 16 | nibble-within-word,
   * the arguments extractNibble takes: nibble 6 gives word 1 and nibble 2, so 65538. With no match
   * the result stays 0.
   */
  public int findMatchingSlot() {
    int result = 0;
    int index = 0;
    while (index < 16) {
      if ((unlockBits >>> (index << 2) & 0xF) == currentNode) {
        int high = index >> 2;
        result = result | high << 16 | index - (high << 2);
        break;
      }
      index++;
    }
    return result;
  }

  /**
   * Order matters: masks and history are cleared, nodes come fresh from loadConfig, saved values
   * are laid over them, and only then are node 0, the derived masks and the action list rebuilt.
   */
  public void initialize(boolean load) {
    totalCount = engine.strings.menuItems.length + engine.strings.lengthMap[0];
    // Releasing the old array before System.gc lets it be reclaimed before loadConfig builds the
    // new one.
    nodes = null;
    hasSave = false;
    endReached = false;
    stageMask = 0;
    choiceMask = 0;
    resolvedMask = 0;
    routeMask = 0;
    flagMask = 0;
    history = new Vector(5, 1);
    pendingNode = -1;
    System.gc();
    nodes = engine.strings.loadConfig();
    if (load) {
      loadState();
    }
    // activate changes nothing when node 0 already has a nonzero type, so a loaded game keeps its
    // saved node.
    activate((byte) 0);
    recomputeMask();
    rebuildActions();
  }

  /**
   * A read failure is rethrown as IllegalStateException; finally closes the stream and ignores any
   * error from that close.
   */
  private void loadState() {
    DataInputStream stream = null;
    try {
      stream = engine.strings.readRecord(1);
      // Record 1 holds the sound flag and record 2 the game. Fields must be read in exactly
      // the order saveState writes them.
      soundOn = stream.readBoolean();
      stream.close();
      stream = engine.strings.readRecord(2);
      hasSave = stream.readBoolean();
      if (hasSave) {
        currentNode = stream.readByte();
        stageMask = stream.readInt();
        choiceMask = stream.readInt();
        resolvedMask = stream.readInt();
        routeMask = stream.readInt();
        flagMask = stream.readInt();
        // Each Stage.load must consume exactly what Stage.save wrote, because the history follows
        // in the same stream.
        for (int i = 0; i < nodes.length; i++) {
          nodes[i].load(stream);
        }
        int size = stream.readUnsignedByte();
        // The history length is stored in a single unsigned byte.
        for (int i = 0; i < size; i++) {
          history.addElement(new Integer(stream.readInt()));
        }
      }
    } catch (Throwable ex) {
      ex.printStackTrace();
      throw new IllegalStateException(ex.toString());
    } finally {
      try {
        stream.close();
      } catch (Exception e) {
      }
    }
  }

  /**
   * Record 1 gets one byte, read back by readBoolean. Record 2 holds hasSave, the node index, five
   * masks, each node's data and the history. The derived masks and the action list are not written
   * because initialize rebuilds them.
   */
  public void saveState() {
    DataOutputStream dataOut;
    try {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      buffer.write(soundOn ? 1 : 0);
      engine.strings.writeRecord(buffer.toByteArray(), 1);
      // Resetting reuses the buffer without carrying record 1's byte into record 2.
      buffer.reset();
      dataOut = new DataOutputStream(buffer);
      dataOut.writeBoolean(hasSave);
      dataOut.writeByte(currentNode);
      dataOut.writeInt(stageMask);
      dataOut.writeInt(choiceMask);
      dataOut.writeInt(resolvedMask);
      dataOut.writeInt(routeMask);
      dataOut.writeInt(flagMask);
      for (int i = 0; i < nodes.length; i++) {
        nodes[i].save(dataOut);
      }
      int size = history.size();
      dataOut.writeByte(size);
      for (int i = 0; i < size; i++) {
        dataOut.writeInt(((Integer) history.elementAt(i)).intValue());
      }
      engine.strings.writeRecord(buffer.toByteArray(), 2);
    } catch (Throwable ex) {
      ex.printStackTrace();
      throw new IllegalStateException(ex.toString());
    }
  }

  /**
   * Applies the unlocks tied to the current node, then loads its item text and returns it.
   */
  public Stage completeStep() {
    Stage current = getCurrentNode();
    switch (currentNode) {
      case 1:
      case 8:
        unlockNode(7, true);
        break;
      case 5:
        unlockNode(0, true);
        break;
      case 7:
        unlockNode(1, true);
        break;
      case 10:
        unlockNode(2, true);
        break;
      case 11:
        unlockNode(11, true);
        unlockNode(12, true);
        // Slot 1 is selected only once tryAdvance has resolved choice 2.
        if (BitUtils.isBitSet(2, resolvedMask)) {
          current.getItems()[0].selectSlot(1);
        }
    }
    engine.strings.loadItemText(current);
    return current;
  }

  public Stage getCurrentNode() {
    return nodes[currentNode];
  }

  /**
   * Node checks run before the type change. Cases testing type == 1 fire only on the first call
   * after activate, because a type of 1 is then promoted to 2. The node is reset on every call.
   */
  public void updateCurrent() {
    Stage current = getCurrentNode();
    switch (currentNode) {
      case 0:
        if (nodes[1].type == 0 && BitUtils.bitCount(routeMask) == 7) {
          current.disableAll();
          activate((byte) 1);
        }
        break;
      case 1:
        if (current.type == 1) {
          activate((byte) 2);
          activate((byte) 3);
        }
        break;
      case 4:
        if (current.getItems()[0].selectedIndex == 1
            && current.getItems()[0].getFlagCount() == 9) {
          current.getItems()[0].selectSlot(2);
        }
        break;
      case 5:
        // Disables the item index that applyChoice stored at slot 9.
        if (pendingNode != -1) {
          activate((byte) 6);
          activate((byte) 7);
          getCurrentNode().disable(pendingNode);
          pendingNode = -1;
        }
        break;
      case 8:
        if (current.type == 1) {
          applyToNode(1, nodes[7]);
        }
        break;
      case 10:
        if (current.type == 1) {
          nodes[2].getItems()[0].setSecondSlot(1);
        }
        break;
    }
    if (current.type == 1) {
      current.type = 2;
    }
    current.reset();
  }

  /**
   * Scans every item of every node; leaves null when nothing qualifies.
   */
  private void rebuildActions() {
    activeChoices = null;
    Vector vector = new Vector(18);
    for (int i = 0; i < nodes.length; i++) {
      Item[] items = nodes[i].getItems();
      if (items != null) {
        for (int j = 0; j < items.length; j++) {
          if (items[j].repeatable && items[j].selected) {
            vector.addElement(items[j]);
          }
        }
      }
    }
    if (vector.size() > 0) {
      activeChoices = new Item[vector.size()];
      vector.copyInto(activeChoices);
    }
  }

  /**
   * Acts only when isUnlockable(index) holds. Each index maps to a flag bit, some only when
   * another node is active or also unlockable. Events are logged only when that flag is newly set,
   * so repeat calls log nothing.
   */
  private final void unlockNode(int index, boolean logChange) {
    if (isUnlockable(index)) {
      int target = -1;
      switch (index) {
        case 0:
          if (nodes[5].type != 0) {
            target = 3;
          }
          break;
        case 1:
          if (nodes[7].type != 0) {
            target = 4;
          }
          break;
        case 2:
          if (nodes[10].type != 0) {
            target = 5;
          }
          break;
        case 5:
          if (isUnlockable(10)) {
            target = 8;
          }
          break;
        case 7:
          if (isUnlockable(10)) {
            target = 12;
          }
          break;
        case 10:
          if (isUnlockable(5)) {
            target = 8;
          }
          break;
        case 11:
          if (nodes[11].type != 0) {
            target = 17;
          }
          break;
        case 12:
          if (nodes[11].type != 0) {
            target = 18;
          }
          break;
      }
      if (target != -1 && flipFlag(target)) {
        logEvent((byte) 4, target);
        if (logChange) {
          logEvent((byte) 1, index);
        }
      }
    }
  }

  /**
   * Needs both the stage bit and the matching bit in the first item of node 3.
   */
  private final boolean isUnlockable(int index) {
    return BitUtils.isBitSet(index, stageMask) && nodes[3].getItems()[0].isBitSet(index);
  }

  /**
   * index -1 enables every item; any change then rebuilds the action list.
   */
  private final void applyToNode(int index, Stage stage) {
    if (index == -1) {
      stage.enableAll();
    } else {
      stage.enable(index);
    }
    rebuildActions();
  }

  private final void setFlagBit(int index) {
    if (flipFlag(index)) {
      logEvent((byte) 4, index);
    }
  }

  /**
   * Returns true only when the bit was not already set.
   */
  private final boolean flipFlag(int index) {
    int previous = flagMask;
    flagMask = BitUtils.setBit(index, flagMask);
    return previous != flagMask;
  }

  private final void setRouteBit(int index) {
    routeMask = BitUtils.setBit(index, routeMask);
  }

  /**
   * Only the first time a stage bit is set does it log and set the linked bits; stage 5, for
   * example, also sets flag 2 and route bit 8.
   */
  private final void setStageBits(int index) {
    int previous = stageMask;
    stageMask = BitUtils.setBit(index, stageMask);
    if (previous != stageMask) {
      logEvent((byte) 2, index);
      switch (index) {
        case 0:
          setRouteBit(3);
          break;
        case 1:
          setRouteBit(4);
          break;
        case 2:
          setRouteBit(5);
          break;
        case 3:
          setRouteBit(7);
          break;
        case 5:
          setFlagBit(2);
          setRouteBit(8);
          break;
        case 6:
          setRouteBit(10);
          break;
        case 7:
          setRouteBit(12);
          break;
        case 8:
          setRouteBit(11);
          break;
        case 9:
          setRouteBit(15);
          break;
        case 10:
          setRouteBit(19);
          break;
        case 11:
          setRouteBit(17);
          break;
        case 12:
          setRouteBit(18);
      }
    }
  }

  /**
   * Starting from -1 leaves every unused nibble at 0xF.
   */
  private void recomputeMask() {
    unlockBits = -1;
    unlockedMask = 0;
    // Each active node's index is stored in the nibble chosen by its map cell; a later node with
    // the same map cell overwrites an earlier one.
    for (byte nodeIndex = 0; nodeIndex < nodes.length; nodeIndex++) {
      if (nodes[nodeIndex].type != 0) {
        unlockedMask = BitUtils.setBit(nodeIndex, unlockedMask);
        unlockBits = packBits(unlockBits, nodeIndex, nodes[nodeIndex].mapCell);
      }
    }
  }

  // stores value in the given 4-bit slot of bits
  private long packBits(long bits, byte value, int nibble) {
    // Nibble 2 with value 5: the shift is 8, bits 8 to 11 are cleared, and 0x500 is ORed in.
    int shift = nibble * 4;
    return bits & ~(15L << shift) | ((long) value << shift);
  }

  // history entry: kind in the upper 16 bits, value in the lower 16 bits
  private void logEvent(byte kind, int value) {
    // value is cut to 16 bits, so values of 65536 or more lose their upper bits.
    history.addElement(new Integer((kind << 16) + (value & 0xFFFF)));
  }

  /**
   * Keeps items whose index bit is set, in index order; an empty mask gives null, which callers
   * receive as is.
   */
  private String[] filterByMask(String[] items, int mask) {
    int count = BitUtils.bitCount(mask);
    String[] result = null;
    if (count > 0) {
      result = new String[count];
      int index = 0;
      for (int i = 0; i < items.length; i++) {
        if (BitUtils.isBitSet(i, mask)) {
          result[index++] = items[i];
        }
      }
    }
    return result;
  }

  /**
   * nodes[1] opens only when all three choice bits are set and every unit is unlocked; other
   * stages decide through isSatisfied.
   */
  public boolean canEnter(Stage stage) {
    boolean result = false;
    if (stage == nodes[1]) {
      if (BitUtils.bitCount(choiceMask) == 3 && isComplete()) {
        result = true;
      }
    } else {
      result = stage.isSatisfied();
    }
    return result;
  }

  /**
   * One more than the item's mask: the extra last index is shown with labels[73] by
   * describeChoice.
   */
  public int countChoices(Item item) {
    return item.getMask() + 1;
  }

  public String describeChoice(int index, Item item) {
    if (index == item.getMask()) {
      return engine.strings.labels[73];
    }
    return item.getLabel(index);
  }

  /**
   * slot is the item's own slot for the chosen index. Each recognised node, item and slot
   * combination applies its effect and records the slot with setFlag; other combinations change
   * nothing. Sub-labels are returned for indexes below the mask, and null for the extra last
   * entry.
   */
  public String[] applyChoice(int index, Item item) {
    Stage current = getCurrentNode();
    int slot = item.getSlotIndex(index);
    int result = -1;

    switch (currentNode) {
      case 0:
        if (item == current.getItems()[0] && slot == 2) {
          setStageBits(1);
          result = slot;
        } else if (item == current.getItems()[1]) {
          if (slot == 2) {
            setRouteBit(6);
            result = slot;
          }
          if (slot == 3) {
            setStageBits(0);
            result = slot;
          } else if (slot == 4) {
            setStageBits(2);
            result = slot;
          }
        } else if (item == current.getItems()[2]) {
          if (slot == 0) {
            setRouteBit(1);
            result = slot;
          } else if (slot == 1) {
            setRouteBit(2);
            result = slot;
          } else if (slot == 2) {
            setRouteBit(0);
            result = slot;
          }
        }
        break;
      case 2:
        if (slot == 1) {
          setStageBits(5);
          result = slot;
        } else if (slot == 3) {
          setStageBits(3);
          result = slot;
        } else if (slot == 5) {
          setFlagBit(0);
          result = slot;
        }
        break;
      case 4:
        if (slot == 5) {
          activate((byte) 5);
          result = slot;
        } else if (slot == 6) {
          setFlagBit(7);
          result = slot;
        } else if (slot == 8) {
          setStageBits(4);
          result = slot;
        }
        break;
      case 5:
        if (item == current.getItems()[0]) {
          if (slot == 4) {
            activate((byte) 6);
            result = slot;
          } else if (slot == 5) {
            activate((byte) 7);
            result = slot;
          } else if (slot == 9) {
            pendingNode = 0;
            result = slot;
          }
        } else if (item == current.getItems()[1] && slot == 1) {
          setFlagBit(1);
          result = slot;
        }
        break;
      case 6:
        if (item == current.getItems()[0]) {
          if (slot == 1) {
            setFlagBit(9);
            result = slot;
          } else if (slot == 5) {
            setFlagBit(15);
            result = slot;
          }
        } else if (item == current.getItems()[1] && slot == 0) {
          setRouteBit(13);
          result = slot;
        }
        break;
      case 7:
        if (item == current.getItems()[0]) {
          if (slot == 1) {
            setRouteBit(14);
            result = slot;
          } else if (slot == 5) {
            activate((byte) 10);
            result = slot;
          }
        } else if (item == current.getItems()[1] && BitUtils.isBitSet(14, routeMask)) {
          setFlagBit(14);
          if (item.getFlagCount() == 0) {
            result = slot;
          }
        }
        break;
      case 8:
        // Needs route bit 13, which is set at node 6.
        if (item == current.getItems()[0] && slot == 1 && BitUtils.isBitSet(13, routeMask)) {
          setFlagBit(13);
          result = slot;
        }
        break;
      case 9:
        if (item == current.getItems()[0]) {
          if (slot == 0) {
            setFlagBit(11);
            result = slot;
          } else if (slot == 4) {
            nodes[7].getItems()[0].setSecondSlot(1);
            setRouteBit(20);
            result = slot;
          }
        } else if (item == current.getItems()[1] && slot == 0) {
          setStageBits(10);
          result = slot;
        }
        break;
      case 11:
        if (slot == 5) {
          // The case ends only when every unit is unlocked.
          if (isComplete()) {
            endReached = true;
            result = slot;
          }
        }
    }
    if (result != -1) {
      item.setFlag(result);
    }
    if (index < item.getMask()) {
      return item.getSubLabels(index);
    }
    return null;
  }

  /**
   * Only a node of type 0 is activated, so repeat calls do nothing. The derived masks are rebuilt
   * before anything reads them, node 0 is not logged, and node 7 gets only its first item enabled
   * while others get all.
   */
  private void activate(byte node) {
    Stage stage = nodes[node];
    if (stage.type == 0) {
      stage.type = 1;
      recomputeMask();
      if (node != 0) {
        logEvent((byte) 5, node);
      }
      if (node == 6) {
        setRouteBit(9);
      }
      if (node == 7) {
        applyToNode(0, stage);
      } else {
        applyToNode(-1, stage);
      }
    }
  }
}
