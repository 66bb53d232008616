/*
 * Runs a 128x128 menu and game UI as a numbered state machine. update() builds each state's
 * content once and, in some states, polls the game state for a queued event. paint() redraws only
 * the regions whose dirty bits are set, and onKey(), advance() and goBack() move between states. A
 * state change sets nextState and calls reset(), which parks the screen in state 0 so that the
 * next update() enters nextState and rebuilds it. The GameController holds the shared text lines,
 * option strings, label images, background image, scroll position and soft commands, and reset()
 * clears them. State 2 is a three-column stage screen that packs its selection and counts one byte
 * per column; the event message (state 22) snapshots these into the saved* fields and pendingState
 * so the interrupted screen can be rebuilt where it was.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuScreen
{
  /**
   * Supplies the font, strings, game state, canvas and the shared lines, options, icons,
   * background and scroll fields that this screen fills and that reset() clears.
   */
  private final GameController core;

  /**
   * State that update() switches to on its next call while state is 0; callers set it just before
   * reset().
   */
  private byte nextState;
  /**
   * Current screen number. Both update() and paint() switch on it, and 0 is the one-frame
   * transition state.
   */
  private byte state;
  /**
   * False from reset() until update() has built the current state. paint() shows the splash until
   * it is true, and states with an else branch poll for events only once it is set.
   */
  private boolean built;
  /**
   * Active stage-screen column, 1 to 3. reset() sets 0, and goBack treats 0 like column 1.
   */
  private byte column;
  /**
   * Images for the current state. In state 2 element 0 is the item sheet. In states 7, 14 and 19
   * each row has two faces, plain at i*2 and selected at i*2+1. In states 3 and 10 each row has
   * one image.
   */
  private Image[] icons;

  // On the stage screen selected and itemCount hold one byte per column
  private int selected;
  /**
   * Example: four active items with something visible give 6 + 0x0300 = 0x0306, so column 1 has 6
   * entries and column 2 has 3. selectItem writes the column-3 count into bits 16 to 23. In state
   * 17 this field is the progress target, and in states 4, 7, 8 and 14 it is the row count.
   */
  private int itemCount;

  /**
   * Title marquee: scrollX is the x of scrollImage, textWidth its width, and scrollDir the step of
   * -1 or 1 per move. setTitle sets scrolling when the title is at least as wide as its box.
   */
  private int scrollX;
  private int textWidth;
  private boolean scrolling;
  private byte scrollDir;
  private Image scrollImage;
  /**
   * Centred help text for the info bar. Every selectItem call clears it, and column-1 and column-2
   * selections set it again.
   */
  private String hint;
  /**
   * Codes from collectSlots in state 8. The low byte indexes the description texts, and the high
   * byte picks the row icon in paintCardSlot.
   */
  private short[] codes;
  /**
   * State to return to when the event message (22) is confirmed. advance() also stores 21 here so
   * that state 23 knows the game ended.
   */
  private byte pendingState;
  /**
   * Row carried across a reset into the next state, with -1 meaning none. Detail states 9, 11, 16,
   * 20 and 21 read it as the index of the entry to show. List states restore their selection from
   * it and then set it back to -1.
   */
  private int savedSelection;
  /**
   * savedColumn, savedCount and savedText hold the stage-screen column, packed counts and popup
   * lines snapshotted before the event message; zero or null means nothing is saved.
   */
  private byte savedColumn;
  private int savedCount;
  private String[] savedText;
  /**
   * Nonzero value from popHistory that opened the event message; state 22 passes it to
   * describeEntry.
   */
  private int event;
  /**
   * X of the running marquee for the selected row or the info text. paintCardSlot, paintGrid and
   * paintInfo lower it by one per draw, and selectItem and reset() give it its start value.
   */
  private int textOffset;
  // Buffered label text
  private String infoText;
  /**
   * Dirty bits read by paint(): 0x01 full repaint, 0x02 content area, 0x04 title, 0x08 left bar,
   * 0x10 right bar, 0x20 popup text, 0x40 item picture, 0x80 info bar, 0x100 info-bar slider. Each
   * part flips its own bit with toggleFlag once drawn.
   */
  private int flags;
  /**
   * Frame time of the last popup or event-text draw; paintPopup and the state-22 paint wait until
   * 100 ms have passed since it.
   */
  private long lastFrameTime;
  /**
   * Frame time of the last title move, which limits the marquee to one pixel per 100 ms.
   */
  private long lastScroll;

  // Current stage
  private Stage stage;

  // Title bar geometry
  private int boxX;
  private int boxY;
  private int boxWidth;
  private int boxHeight;
  private int textY;

  public MenuScreen(GameController controller)
  {
    core = controller;
  }

  // Startup

  public final void enter()
  {
    // reset() runs first so that the chosen nextState is entered on the next update() with all
    // per-screen data cleared.
    reset();

    // Without a save the game starts with the intro of node 0 (state 1). With a save it opens the
    // map screen (state 4).
    if (!core.gameState.hasSave)
    {
      nextState = 1;
      core.gameState.currentNode = 0;
    }
    else
    {
      nextState = 4;
    }

    // Drops any selection, return state or popup text left from a previous session so that no
    // screen restores it.
    savedSelection = -1;
    pendingState = 0;
    savedText = null;
  }

  public final void update()
  {
    // State 0 lasts one frame: reset() puts the screen in 0 and the next update enters nextState.
    // Every other state builds its content once, guarded by built. Some states then poll for an
    // event message on later updates.
    switch (state)
    {
      case 0:
        state = nextState;
        break;

      case 1:

        if (!built)
        {
          stage = core.gameState.getCurrentNode();

          // Only stages of type 1 show intro text. Any other type calls advance(), which goes
          // straight to state 2 through reset(). The wrap width of 76 matches the popup box that
          // paintPopup draws into.
          if (stage.type == 1)
          {
            core.lines = core.font.wrapText(
                core.strings.getIntroText(core.gameState.currentNode), 76, (byte) 2);

            setTitle(stage.name);
            buildBackground(1);
            // Bit 0x20 makes paintPopup draw the wrapped intro inside the stage box.
            flags |= 0x0020;

            updateCommands();
            built = true;
          }
          else
          {
            advance();
          }
        }
        break;

      case 2:

        if (!built)
        {
          stage = core.gameState.completeStep();

          buildBackground(2);

          // A nonzero savedCount means the screen is being rebuilt after the event message, so the
          // packed counts are restored instead of recounted.
          if (savedCount != 0)
          {
            itemCount = savedCount;
            savedCount = 0;
          }
          else
          {
            // Column 1 gets the active items plus two fixed entries. Column 2 gets three entries
            // when something is visible and two otherwise. Stages with no active items get no
            // column-2 count.
            itemCount = stage.getActiveCount() + 2;

            if (stage.getActiveCount() > 0)
            {
              if (core.gameState.countVisible() > 0)
              {
                itemCount += 0x0300;
              }
              else
              {
                itemCount += 0x0200;
              }
            }
          }

          if (stage.getActiveCount() > 0)
          {
            if (savedColumn != 0)
            {
              column = savedColumn;
              savedColumn = 0;
            }
            else
            {
              column = 1;
            }

            // A saved packed selection is put back whole. selectItem(getSlot(column)) then re-runs
            // the current column's selection to rebuild its hint and flags, and in column 2 the
            // column-3 count. selectItem sets the title only in column 1, so columns 2 and 3 take
            // the title of the column-1 item here.
            if (savedSelection != -1)
            {
              selected = savedSelection;
              selectItem(getSlot(column));

              if (column != 1)
              {
                setTitle(stage.getItem(getSlot(1)).label);
              }

              if (savedText != null)
              {
                core.lines = savedText;
                savedText = null;
              }
            }
            else
            {
              selectItem(0);
            }

            // One sheet image serves both the list faces and the item picture drawn by
            // paintItemPicture.
            icons = new Image[1];
            icons[0] = core.strings.getCheckImage();
          }
          else
          {
            // With no active items, itemCount is 2: column 1 has only its two fixed entries and
            // there is no column-2 count. The box shows the stage name and the text of labels[42].
            setTitle(stage.name);
            flags |= 0x0020;

            core.lines = core.font.wrapText(core.strings.labels[42], 76, (byte) 2);

            column = 1;
            selectItem(0);
          }

          if (savedSelection != -1)
          {
            savedSelection = -1;
          }

          updateCommands();
          built = true;
        }
        else
        {
          // Once built, each update polls for a queued event. A nonzero event snapshots
          // the packed selection, the column, the packed counts and the popup text, then opens
          // state 22. State 22 returns here through pendingState.
          event = core.gameState.popHistory();

          if (event != 0)
          {
            savedSelection = selected;
            savedColumn = column;
            savedCount = itemCount;
            savedText = core.lines;

            reset();

            pendingState = 2;
            nextState = 22;
          }
          else if (core.gameState.endReached)
          {
            reset();
            nextState = 18;
          }
        }
        break;

      case 3:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[26]);

          // Node 1 gets a fifth menu entry, labels[17], which advance() maps to the sub menu
          // (state 10).
          if (core.gameState.currentNode == 1)
          {
            itemCount = 5;
          }
          else
          {
            itemCount = 4;
          }

          // core.icons must be allocated here because layoutLabels writes one rendered label image
          // per option into it.
          core.options = new String[itemCount];
          core.icons = new Image[itemCount];
          icons = new Image[itemCount];

          core.options[0] = core.strings.labels[13];
          core.options[1] = core.strings.labels[16];
          core.options[2] = core.strings.labels[14];
          core.options[3] = core.strings.labels[15];

          if (core.gameState.currentNode == 1)
          {
            core.options[4] = core.strings.labels[17];
          }

          // The PDA images replace the array made above. layoutLabels leaves icons alone outside
          // state 10, and paintGrid draws icons[i] at the left of each row.
          icons = core.strings.getPdaImages();

          // Width 95 matches paintGrid(25, 95, 15, 3) in paint(), so the truncated rows fit the
          // grid cells.
          layoutLabels(95, 15);

          if (savedSelection != -1)
          {
            selected = savedSelection;
            savedSelection = -1;
          }

          selectItem(selected);

          updateCommands();

          built = true;
        }
        break;

      case 4:

        if (!built)
        {
          int slotIndex;

          buildBackground(4);

          if (savedCount != 0)
          {
            itemCount = savedCount;
            savedCount = 0;
          }
          else
          {
            // The discovered-node count is recounted only on a fresh entry; after the event
            // message the saved count is used instead.
            itemCount = core.gameState.countDiscovered();
          }

          // Without a saved cursor the start cell comes from findMatchingSlot. The value is the
          // packed row << 16 | column form that moveCursor and selectItem use.
          if (savedSelection == -1)
          {
            slotIndex = core.gameState.findMatchingSlot();
          }
          else
          {
            slotIndex = savedSelection;
            savedSelection = -1;
          }

          selectItem(slotIndex);
          updateCommands();

          built = true;
        }
        else
        {
          event = core.gameState.popHistory();

          if (event != 0)
          {
            savedSelection = selected;
            savedCount = itemCount;
            reset();

            pendingState = 4;
            nextState = 22;
          }
        }
        break;

      case 6:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[27]);

          String[] names = core.gameState.getVisibleNames();

          if (names != null)
          {
            // Each visible name is wrapped to 104 pixels with a separator line between names. With
            // no names core.lines stays null, and paintText shows labels[55].
            core.lines = wrapText(names, 104);
          }

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 7:

      case 19:

        if (!built)
        {
          buildBackground(3);

          Item[] list;
          String header;

          // States 7 and 19 share one list layout: 7 lists the active choices and 19 the suspects.
          if (state == 7)
          {
            list = core.gameState.activeChoices;
            header = core.strings.labels[28];
          }
          else
          {
            list = core.gameState.collectSuspects();
            header = core.strings.labels[38];
          }

          if (list != null)
          {
            // With a null list, itemCount stays 0 and core.options stays null. paintList then
            // shows labels[55], and selectItem returns at once.
            itemCount = list.length;

            core.options = new String[itemCount];
            // Two faces per row: buildCardFaces fills i*2 with the plain face and i*2+1 with the
            // selected face, as paintList reads them.
            icons = new Image[itemCount * 2];

            Image ribbonImg = core.strings.getCheckImage();

            int ci = 0;
            while (ci < itemCount)
            {
              core.options[ci] = core.font.truncateText(
                  list[ci].label, 95, core.strings.labels[74]);

              buildCardFaces(list[ci], ribbonImg, ci * 2, icons);

              ci++;
            }
          }

          setTitle(header);

          if (savedSelection != -1)
          {
            selected = savedSelection;
            savedSelection = -1;
          }

          selectItem(selected);

          flags |= 0x0002;
          updateCommands();

          built = true;
        }
        break;

      case 8:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[29]);

          codes = core.gameState.collectSlots();

          if (codes != null)
          {
            itemCount = codes.length;

            String[] descs = ((String[]) core.strings.loadTexts()[0]);

            // options holds two halves. Index si is the row text truncated to 89 pixels, and si +
            // itemCount is the full text plus a space, which paintCardSlot scrolls for the
            // selected row. Example: with 3 codes, the full text of row 1 is at index 4.
            core.options = new String[itemCount << 1];

            int si = 0;
            while (si < itemCount)
            {
              // Only the low byte of a code picks the description; paintCardSlot reads the high
              // byte.
              int slotCode = codes[si] & 0x00FF;

              core.options[si] = core.font.truncateText(descs[slotCode], 89,
                  core.strings.labels[74]);

              core.options[si + itemCount] = new StringBuffer().append(descs[slotCode])
                  .append(" ").toString();

              si++;
            }

            if (savedSelection != -1)
            {
              selected = savedSelection;
              savedSelection = -1;
            }

            selectItem(selected);
          }

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 9:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[30]);

          // savedSelection is the row chosen in state 8. It stays set so that goBack to state 8
          // reselects that row.
          String text = core.gameState.describeSlot(savedSelection);

          if (text != null)
          {
            core.lines = core.font.wrapText(text, 108, (byte) 2);
          }

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 10:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[31]);

          itemCount = 5;
          core.options = new String[itemCount];

          core.font.setStyle((byte) 1);

          core.icons = new Image[itemCount];
          icons = new Image[itemCount];

          core.options[0] = core.strings.labels[18];
          core.options[1] = core.strings.labels[19];
          core.options[2] = core.strings.labels[20];
          core.options[3] = core.strings.labels[21];
          core.options[4] = core.strings.labels[22];

          // Width 94 matches paintGrid(26, 94, 16, 2). In state 10 layoutLabels also renders a
          // number image for each row into icons.
          layoutLabels(94, 16);

          if (savedSelection != -1)
          {
            selected = savedSelection;
            savedSelection = -1;
          }

          selectItem(selected);

          updateCommands();

          built = true;
        }
        else
        {
          event = core.gameState.popHistory();

          if (event != 0)
          {
            savedSelection = selected;
            reset();

            pendingState = 10;
            nextState = 22;
          }
        }
        break;

      case 11:

        if (!built)
        {
          buildBackground(3);

          // savedSelection indexes activeChoices as chosen in state 7 and stays set so that the
          // way back reselects the row. The six fields are wrapped together with separator lines
          // between them.
          Item entry = core.gameState.activeChoices[savedSelection];

          setTitle(entry.label);

          core.lines = new String[6];
          core.lines[0] = new StringBuffer().append(core.strings.labels[43])
              .append(" ").append(entry.alias).toString();
          core.lines[1] = new StringBuffer().append(core.strings.labels[44])
              .append(" ").append(entry.tooltip).toString();
          core.lines[2] = new StringBuffer().append(core.strings.labels[45])
              .append(" ").append(entry.imageName).toString();
          core.lines[3] = new StringBuffer().append(core.strings.labels[46])
              .append(" ").append(entry.soundName).toString();
          core.lines[4] = new StringBuffer().append(core.strings.labels[47])
              .append(" ").append(core.gameState.findOwner(entry).name).toString();
          core.lines[5] = entry.description;

          core.lines = wrapText(core.lines, 104);

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 12:

      case 13:

        if (!built)
        {
          buildBackground(3);

          String msg;

          if (state == 12)
          {
            setTitle(core.strings.labels[32]);
            msg = core.gameState.getHint();
          }
          else
          {
            setTitle(core.strings.labels[33]);
            msg = core.gameState.getNextPrompt();
          }

          // A null hint or prompt falls back to labels[48], so the text area always has content.
          if (msg == null)
          {
            msg = core.strings.labels[48];
          }

          core.lines = core.font.wrapText(msg, 108, (byte) 2);

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 14:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[35]);

          String[] pages = core.strings.getMenuPages();

          // Menu pages come in groups of four strings per entry: the title first, then the three
          // fields shown by state 16. Example: 12 strings give 3 entries. Strings beyond the last
          // full group of four are not listed.
          itemCount = pages.length / 4;
          core.options = new String[itemCount];

          icons = new Image[itemCount * 2];

          int itemIdx = 0;

          while (itemIdx < itemCount)
          {
            core.options[itemIdx] = core.font.truncateText(pages[itemIdx * 4],
                95, core.strings.labels[74]);

            // Two highlight tiles per row, black for a plain row and yellow for the selected row.
            buildHighlightImages(itemIdx * 2, icons);

            itemIdx++;
          }

          if (savedSelection != -1)
          {
            selected = savedSelection;
            savedSelection = -1;
          }

          selectItem(selected);

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        else
        {
          event = core.gameState.popHistory();

          if (event != 0)
          {
            savedSelection = selected;
            reset();

            pendingState = 14;
            nextState = 22;
          }
        }
        break;

      case 15:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[34]);

          String[] solution = core.gameState.getOptions();

          // A null solution falls back to labels[49].
          if (solution != null)
          {
            core.lines = wrapText(solution, 104);
          }
          else
          {
            core.lines = core.font.wrapText(core.strings.labels[49], 108, (byte) 2);
          }

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 16:

        if (!built)
        {
          buildBackground(3);

          // page holds the four strings of the entry chosen in state 14: page[0] is the title, and
          // page[1] to page[3] follow labels[50] to labels[52].
          String[] page = core.gameState.getPage(savedSelection);

          setTitle(page[0]);

          core.lines = new String[3];
          core.lines[0] = new StringBuffer().append(core.strings.labels[50]).append(" ")
              .append(page[1]).toString();
          core.lines[1] = new StringBuffer().append(core.strings.labels[51])
              .append(page[2]).toString();
          core.lines[2] = new StringBuffer().append(core.strings.labels[52])
              .append(page[3]).toString();

          core.lines = wrapText(core.lines, 104);

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 17:

        if (!built)
        {
          buildBackground(3);
          setTitle(core.strings.labels[36]);

          // itemCount is the target value. On later updates selected climbs one step per update
          // towards it, and paintProgress draws each step.
          itemCount = core.gameState.getProgress();

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        else if (selected < itemCount)
        {
          selected++;
        }
        break;

      case 18:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[37]);

          // Intro text index 12 serves as the ending message.
          core.lines = core.font.wrapText(
              core.strings.getIntroText(12), 104, (byte) 2);

          flags |= 0x0002;

          updateCommands();

          built = true;
        }
        break;

      case 20:

        if (!built)
        {
          buildBackground(3);

          // savedSelection is the suspect row from state 19. Its label is the title and getString
          // of the same index is the text. It stays set so that the way back reselects that row.
          setTitle(core.gameState.collectSuspects()[savedSelection].label);

          core.lines = core.font.wrapText(core.strings.getString(savedSelection),
              104, (byte) 2);

          flags |= 0x0002;
          updateCommands();

          built = true;
        }
        break;

      case 21:

        if (!built)
        {
          buildBackground(3);

          setTitle(core.strings.labels[37]);

          StringBuffer sb = new StringBuffer();

          // labels[69] or labels[70] opens the verdict, depending on whether the chosen suspect is
          // the culprit. labels[71] then gets the culprit's label and text filled into its
          // placeholders.
          sb.append(core.strings.labels[core.gameState.isCulprit(savedSelection) ? 69 : 70]);

          // Cleared so that the chosen row does not carry beyond the end of the game.
          savedSelection = -1;

          int culprit = core.gameState.culpritIndex();

          String[] args =
          {
              core.gameState.collectSuspects()[culprit].label,
              core.strings.getString(culprit)
          };

          sb.append(core.font.fillPlaceholders(core.strings.labels[71], args));

          core.lines = core.font.wrapText(sb.toString(), 104, (byte) 2);

          flags |= 0x0002;
          updateCommands();

          built = true;
        }
        break;

      case 22:

        if (!built)
        {
          // Type 22 draws the stage frame with the message panel on top. The wrap width of 111
          // matches the text area the state-22 paint uses.
          buildBackground(22);

          core.lines = core.font.wrapText(core.gameState.describeEntry(event), 111, (byte) 2);

          updateCommands();

          built = true;
        }
        break;

      case 23:

        // Arriving from state 21 reinitialises the game and drops the save. Any other path, such
        // as back from the main menu, keeps the save. Either way the state is then saved and
        // control goes to core.requestState4().
        if (pendingState == 21)
        {
          core.gameState.initialize(false);
          core.gameState.hasSave = false;
        }
        else
        {
          core.gameState.hasSave = true;
        }

        core.gameState.saveState();
        core.requestState4();
        break;

      default:
        break;
    }
  }

  /**
   * Renders each option, before truncation, into core.icons at its full text width plus 8, then
   * truncates core.options in place to width - 4. paintGrid draws the truncated text for plain
   * rows and the full image for the selected row, scrolling it when wider than the cell. In state
   * 10 it also writes number images " 1" to " n" into icons. core.options and core.icons must
   * already be arrays of equal length.
   */
  private void layoutLabels(int width, int spacing)
  {
    int i = 0;

    while (i < core.options.length)
    {
      int labelWidth = core.font.getTextWidth(core.options[i]) + 8;

      core.icons[i] = core.font.renderToImage(
          core.options[i], 0x00112233, labelWidth, spacing, 4);

      if (state == 10)
      {
        icons[i] = core.font.renderToImage(
            new StringBuffer().append(" ").append(i + 1).toString(),
            0x00112233, 17, spacing, 2);
      }

      // Truncation must follow rendering, or the selected-row image would show the cut text.
      core.options[i] = core.font.truncateText(
          core.options[i], width - 4, core.strings.labels[74]);

      i++;
    }
  }

  /**
   * Writes two 15x15 tiles into iconSet at idx and idx + 1: slots[6] over black for a plain row
   * and over yellow for the selected row.
   */
  private void buildHighlightImages(int idx, Image[] iconSet)
  {
    int i = 0;

    while (i < 2)
    {
      Image img = Image.createImage(15, 15);
      Graphics g = img.getGraphics();

      g.setColor(i == 0 ? 0 : 0xCCCC00);
      g.fillRect(0, 0, 15, 15);
      g.drawImage(core.slots[6], 0, 0, Graphics.LEFT | Graphics.TOP);

      iconSet[idx + i] = img;

      i++;
    }
  }

  /**
   * Writes two 15x15 faces into iconSet at idx and idx + 1 for paintList, dark grey behind the
   * face for a plain row and light grey for the selected row.
   */
  private void buildCardFaces(Item entry, Image sheet, int idx, Image[] iconSet)
  {
    int i = 0;

    while (i < 2)
    {
      Image img = Image.createImage(15, 15);
      Graphics g = img.getGraphics();

      g.setColor(i == 0 ? 0x666666 : 0xCCCCCC);
      g.fillRect(0, 0, 15, 15);

      g.setClip(2, 1, 10, 13);
      // The clip and offset show the 10x13 cell at sheet x = 10 * faceIndex, y = 20.
      g.drawImage(sheet, 2 - (10 * entry.faceIndex), 1 - 20, Graphics.LEFT | Graphics.TOP);

      iconSet[idx + i] = img;

      i++;
    }
  }

  /**
   * Wraps each source string to maxWidth and joins the results into one array, with a "***" line
   * between entries but not after the last. Example: strings that wrap to 2, 1 and 3 lines give 2
   * + 1 + 3 + 2 = 8 lines. An empty source gives an empty array, and a null source throws because
   * its length is read.
   */
  private String[] wrapText(String[] source, int maxWidth)
  {
    Vector list = new Vector(source.length * 2, 5);

    int i = 0;

    while (i < source.length)
    {
      String[] wrapped = core.font.wrapText(source[i], maxWidth, (byte) 2);

      int j = 0;

      while (j < wrapped.length)
      {
        list.addElement(wrapped[j]);
        j++;
      }

      if (i < source.length - 1)
      {
        list.addElement("***");
      }

      i++;
    }

    String[] result = new String[list.size()];
    list.copyInto(result);

    return result;
  }

  // Column navigation on the stage screen
  private void handleKey(int key)
  {
    // FIRE confirms and key 48 steps back one column; goBack sends 48. Every handled key ends
    // with a full-repaint request.
    if (state != 2 || itemCount == 0)
    {
      return;
    }

    // Example: column 1 with 6 entries has slots 0 to 3 for items, 4 for the advance entry and 5
    // for the exit entry, so atEnd holds only at slot 5.
    int slotSel = getSlot(column);
    int slotTotal = getSlotCount(column);
    boolean atEnd = (slotSel == slotTotal - 1);

    switch (column)
    {
      case 1:
        if (key == Canvas.FIRE)
        {
          // The last column-1 entry leaves for the main menu. The entry before it asks the game
          // state to advance. Any other entry opens column 2.
          if (atEnd)
          {
            nextState = 3;
            core.gameState.updateCurrent();
            reset();
          }
          else if (slotSel == slotTotal - 2)
          {
            core.gameState.tryAdvance();
          }
          else
          {
            column = 2;
            selectItem(0);
          }
        }
        break;

      // In column 2 any key other than 48 acts as confirm: the last row goes back to column 1, and
      // any other row opens column 3 at its first row.
      case 2:
        if (key == 48)
        {
          column = 1;
          hint = null;
        }
        else if (atEnd)
        {
          handleKey(48);
        }
        else
        {
          column = 3;
          selectItem(0);
        }
        break;

      // Stepping back from column 3 drops the result text and flips the popup bit. It then
      // re-selects the column-2 row to restore that row's hint and column-3 count.
      case 3:
        if (key == 48)
        {
          column = 2;
          core.lines = null;

          toggleFlag(0x0020);
          selectItem(getSlot(2));
        }
        else if (key == Canvas.FIRE)
        {
          if (atEnd)
          {
            handleKey(48);
          }
          else
          {
            // Column-2 row 0 applies the chosen choice to the column-1 item, and any other row
            // resolves a target. The returned lines become the popup text, shown from the top.
            core.scrollOffset = 0;
            Item stageItem = stage.getItem(getSlot(1));

            if (getSlot(2) == 0)
            {
              core.lines = core.gameState.applyChoice(slotSel, stageItem);
            }
            else
            {
              core.lines = core.gameState.resolveTarget(slotSel, stageItem);
            }
          }
        }
        break;

      default:
        break;
    }

    // The full-repaint bit redraws every region for the new column, including bars that selectItem
    // did not mark.
    flags |= 0x01;
  }

  /**
   * Applies a new selection for the current state. It clamps or wraps the index, updates the
   * title, hint or info text, marks the regions to redraw and stores the index. On the stage
   * screen only the current column's byte of selected changes. With itemCount 0 it only clears the
   * hint.
   */
  private void selectItem(int index)
  {
    hint = null;

    if (itemCount == 0)
    {
      return;
    }

    switch (state)
    {
      case 2:
      {
        int slotTotal = getSlotCount(column);

        switch (column)
        {
          case 1:
            // Column 1 holds the stage's active items followed by two fixed entries, at slotTotal -
            // 2 and slotTotal - 1. Moving past either end wraps around.
            index = clampIndex(index, true, 0, slotTotal - 1);

            if (index < slotTotal - 2)
            {
              setTitle(stage.getItem(index).label);
            }
            else if (index < slotTotal - 1)
            {
              setTitle(stage.name);
              hint = core.strings.labels[67];
            }
            else
            {
              setTitle(stage.name);
              hint = core.strings.labels[64];
            }

            flags |= 0x0008;
            flags |= 0x0040;
            flags |= 0x0080;
            selected = index;
            break;

          case 2:
            index = clampIndex(index, true, 0, slotTotal - 1);

            flags |= 0x0010;
            flags |= 0x0080;

            // Keeps the column-1 byte, writes the column-2 byte, and drops the column-3 byte and
            // count so that values from a previously chosen row are gone. Example: selected
            // 0x000302 with index 1 becomes 0x000102.
            selected &= 0x00FF;
            selected += (index << 8);
            itemCount &= 0x0000FFFF;

            // Row 0 takes the item's choice count. Row slotTotal - 2 takes the visible count plus
            // one, the extra row being the one handleKey treats as the end. With only two rows
            // both tests point at row 0, which takes the first branch, and row 1 is the back row.
            if (index == 0)
            {
              itemCount += ((core.gameState.countChoices(
                  stage.getItem(getSlot(1)))) << 16);
              hint = core.strings.labels[65];
            }
            else if (index == slotTotal - 2)
            {
              itemCount += ((core.gameState.countVisible() + 1) << 16);
              hint = core.strings.labels[66];
            }
            else
            {
              hint = core.strings.labels[68];
            }
            break;

          case 3:
            // Column 3 does not wrap: the index stops at the first or last row.
            index = clampIndex(index, false, 0, slotTotal - 1);

            flags |= 0x0080;
            flags |= 0x0020;
            flags |= 0x0100;
            flags |= 0x0040;

            core.lines = null;

            StringBuffer sb = new StringBuffer();
            // The info text is numbered from 1, so row 0 reads "1. " plus its text. textOffset 6
            // starts its marquee at the left edge of the info bar.
            sb.append(index + 1).append(". ");

            if (getSlot(2) == 0)
            {
              sb.append(core.gameState.describeChoice(index, stage.getItem(getSlot(1))));
            }
            else
            {
              sb.append(core.gameState.getLabel(index));
            }

            infoText = sb.toString();
            textOffset = 6;

            selected &= 0x0000FFFF;
            selected += (index << 16);
            break;

          default:
            break;
        }
        break;
      }

      case 3:
      case 7:
      case 8:
      case 10:
      case 14:
      case 19:

        // The marquee start matches each state's text x: 25 and 26 are the x passed to paintGrid
        // for states 3 and 10, and 29 is where paintCardSlot draws row text.
        if (state == 3)
        {
          textOffset = 25;
        }
        else if (state == 10)
        {
          textOffset = 26;
        }
        else if (state == 8)
        {
          textOffset = 29;
        }

        index = clampIndex(index, true, 0, itemCount - 1);
        flags |= 0x0002;
        selected = index;
        break;

      // On the map the index is the packed row << 16 | column cell. The value stored in that cell
      // becomes the current node, and that node's name becomes the title.
      case 4:

        core.gameState.currentNode = core.gameState.extractNibble(index & 0xFFFF, index >> 16);
        stage = core.gameState.getCurrentNode();

        setTitle(stage.name);

        flags |= 0x0002;
        selected = index;
        break;

      default:
        break;
    }
  }

  /**
   * Keeps index within min..max, jumping to the other end when wrap is set. Example with max 5:
   * index 6 gives 0 with wrap and 5 without, and index -1 gives 5 with wrap and 0 without. A
   * negative max, as for an empty column, returns the index unchanged.
   */
  private int clampIndex(int index, boolean wrap, int min, int max)
  {
    if (max < 0)
    {
      return index;
    }

    if (index > max)
    {
      index = wrap ? min : max;
    }
    else if (index < min)
    {
      index = wrap ? max : min;
    }

    return index;
  }

  // Selection getters
  private int getSlot(int level)
  {
    // Reads the selected row of column level from byte level - 1 of selected. Outside state 2, or
    // for any other level, it returns 0.
    int result = 0;

    if (state == 2)
    {
      switch (level)
      {
        case 1:
          result = selected & 0x000000FF;
          break;

        case 2:
          result = (selected >> 8) & 0x000000FF;
          break;

        case 3:
          result = (selected >> 16) & 0x000000FF;
          break;

        default:
          break;
      }
    }

    return result;
  }

  /**
   * Unpacks a column's entry count from itemCount in the same way, in state 1 or 2 only; elsewhere
   * it returns 0.
   */
  private int getSlotCount(int level)
  {
    int result = 0;

    if ((state == 2) || (state == 1))
    {
      switch (level)
      {
        case 1:
          result = itemCount & 0x000000FF;
          break;

        case 2:
          result = (itemCount >> 8) & 0x000000FF;
          break;

        case 3:
          result = (itemCount >> 16) & 0x000000FF;
          break;

        default:
          break;
      }
    }

    return result;
  }

  // Drawing
  private void setTitle(String text)
  {
    // Lays out the title box and renders the text into scrollImage for paintScrollList. States 1
    // and 2 use the narrow box between the side bars, and other states use the full-width bar.
    // Narrower text is centred: 40 pixels in the 124-wide box at x 2 start at 2 + 84 / 2 = 44.
    // Text at least as wide starts one pixel inside the box and scrolls. Null text gives a
    // one-pixel image in the stroke colour.
    int strokeColor;

    if (state != 2 && state != 1)
    {
      boxWidth = 124;
      boxHeight = 14;
      boxX = 2;
      boxY = 3;
      textY = 5;
      strokeColor = 0x334466;
    }
    else
    {
      boxWidth = 77;
      boxHeight = 15;
      boxX = 26;
      boxY = 2;
      textY = 4;
      strokeColor = 0x000000;
    }

    if (text != null)
    {
      // The style is set before measuring so that the measured width and the rendered image agree.
      core.font.setStyle((byte) 1);

      textWidth = core.font.getTextWidth(text);

      if (textWidth >= boxWidth)
      {
        scrollX = boxX + 1;
        scrollDir = -1;
        scrolling = true;
      }
      else
      {
        scrollX = boxX + (boxWidth - textWidth) / 2;
        scrolling = false;
      }

      scrollImage = core.font.renderToImage(text, strokeColor, textWidth,
          core.font.lineHeight, 0);
    }
    else
    {
      textWidth = 1;
      scrolling = false;
      scrollImage = Image.createImage(textWidth, core.font.lineHeight);

      Graphics g = scrollImage.getGraphics();
      g.setColor(strokeColor);
      g.fillRect(0, 0, textWidth, core.font.lineHeight);
    }

    flags |= 0x0004;
  }

  /**
   * Renders the static frame for a state into core.background, which every region restores from
   * through core.paintBackground. Types 1, 2 and 22 draw the stage layout with side tile columns,
   * picture box, popup box and info bar, and type 22 adds the message panel on top. Other types
   * draw the menu layout: a title bar and either the map (type 4) or a plain content panel.
   */
  private void buildBackground(int type)
  {
    Image iconImage = null;

    switch (type)
    {
      // Falls through to case 22 after loading the stage's button image.
      case 1:
      case 2:
        iconImage = core.strings.getButtonImage(stage.icon);

      case 22:
      {
        core.background = Image.createImage(128, 128);
        Graphics g = core.background.getGraphics();

        g.setColor(0x999988);
        g.fillRect(0, 0, 128, 128);

        g.setColor(0x000000);
        g.fillRect(23, 1, 82, 90);

        // The icon is dropped and collection requested right after drawing, since only the
        // composed background is kept.
        if (iconImage != null)
        {
          g.drawImage(iconImage, 24, 54, Graphics.LEFT | Graphics.TOP);
          iconImage = null;

          System.gc();
        }

        g.setColor(0xEEEEEE);
        g.fillRect(24, 18, 80, 35);

        int tileHeight = core.slots[15].getHeight();
        // One row more than fits, so the tiles cover the 92-pixel band. Example: 20-pixel tiles
        // give 1 + 4 = 5 rows, clipped at 92.
        int tileRows = (1 + 92 / tileHeight);

        int tileY = 0;

        g.setClip(0, tileY, 128, 92);

        int ri = 0;

        while (ri < tileRows)
        {
          g.drawImage(core.slots[15], 0, tileY, Graphics.LEFT | Graphics.TOP);
          // The right tile column starts at x 106, 22 pixels from the right edge.
          g.drawImage(core.slots[15], 128 - 22, tileY, Graphics.LEFT | Graphics.TOP);
          tileY += tileHeight;
          ri++;
        }

        int edgeWidth = core.slots[15].getWidth();

        g.setColor(0x525552);
        g.drawLine(0, 0, edgeWidth - 2, 0);
        g.drawLine(128 - edgeWidth, 0, 128 - 2, 0);

        int bottomY = 128 - 37;

        g.setColor(0x000000);
        g.drawLine(0, bottomY, edgeWidth - 2, bottomY);
        g.drawLine(128 - edgeWidth, bottomY, 128 - 2, bottomY);

        g.setColor(0xCCCCCC);
        g.setClip(24, 2, 79, 14);
        g.drawRect(24, 2, 80, 15);

        g.setClip(0, 0, 128, 128);

        g.setColor(0x000000);
        g.fillRect(1, 92, 125, 21);

        g.setColor(0xCCCCCC);
        g.drawRect(1, 92, 125, 21);

        if (type == 22)
        {
          g.setColor(0xCCCCCC);
          g.fillRect(4, 4, 119, 108);

          g.setColor(0x000000);
          g.drawRect(4, 4, 119, 108);

          g.drawLine(6, 24, 121, 24);
          g.drawLine(6, 104, 121, 104);
          g.drawImage(core.slots[12], 10, 9, Graphics.LEFT | Graphics.TOP);
        }
        break;
      }

      default:
      {
        core.background = Image.createImage(128, 128);
        Graphics g = core.background.getGraphics();

        g.setColor(0xBB9977);
        g.fillRect(0, 0, 128, 128);

        int barY = 3;

        g.setColor(0x334466);
        g.fillRect(0, barY, 128, 14);

        g.setColor(0x000000);
        g.drawLine(0, barY, 128, barY);
        barY += 13;
        g.drawLine(0, barY, 128, barY);

        if (type == 4)
        {
          g.drawImage(core.strings.getMainImage(), 5, 20, Graphics.LEFT | Graphics.TOP);

          System.gc();

          int i = 0;

          // Each discovered node gets a marker at its map position. When canEnter is false, a
          // second image is added, offset by mapDimensions[2] and [3].
          while (i < core.gameState.countDiscovered())
          {
            Stage node = core.gameState.getNodeAt(i);
            // mapX and mapY are offsets from the map origin at (5, 20).
            int nodeX = 5 + node.mapX;
            int nodeY = 20 + node.mapY;

            g.drawImage(core.slots[4], nodeX, nodeY, Graphics.HCENTER | Graphics.VCENTER);

            if (!core.gameState.canEnter(node))
            {
              g.drawImage(core.slots[3], nodeX + core.strings.mapDimensions[2],
                  nodeY + core.strings.mapDimensions[3], Graphics.LEFT | Graphics.TOP);
            }

            i++;
          }
        }
        else
        {
          g.setColor(0x334466);
          g.fillRect(5, 19, 118, 94);

          g.setColor(0xAAAAAA);
          g.drawRect(5, 19, 118 - 1, 94 - 1);
        }

        core.paintBorder(g);
        break;
      }
    }
  }

  /**
   * Draws only what the flags mark: the whole background when 0x01 is set, then the title marquee,
   * then the state's own regions. Bit 0x01 is flipped off last, so every region drawn in this call
   * sees it through hasFlag.
   */
  public void paint(Graphics g)
  {
    if (!built)
    {
      core.paintSplash(g);
      return;
    }

    paintBackground(g);
    paintScrollList(g);

    switch (state)
    {
      // State 2 falls through to state 1 so that the stage screen also draws its popup text.
      case 2:
        paintItemPicture(g);
        paintInfo(g);
        paintLeftBar(g);
        paintRightBar(g);

      case 1:
        paintPopup(g);
        break;

      case 3:
        paintGrid(25, 95, 15, 3, g);
        break;

      case 4:
        paintCursor(g);
        break;

      case 6:
      case 9:
      case 12:
      case 13:
      case 15:
      case 18:
      case 20:
      case 21:
        paintText(core.strings.labels[55], Graphics.HCENTER, g);
        break;

      case 7:
      case 19:
        paintList(26, 22, 15, 3, 94, g);
        break;

      case 8:
        paintCardSlot(g);
        break;

      case 10:
        paintGrid(26, 94, 16, 2, g);
        break;

      case 11:
      case 16:
        paintText(core.strings.labels[55], Graphics.LEFT, g);
        break;

      case 14:
        paintList(26, 22, 15, 3, 94, g);
        break;

      case 17:
        paintProgress(g);
        break;

      case 22:
        // The event message redraws at most once per 100 ms.
        if (core.frameStartTime - lastFrameTime < 100L)
        {
          break;
        }

        core.paintBackground(4, 27, 119, 74, g);

        core.scrollOffset = core.drawTextLines(core.lines, 8, 27, 111, 74,
            Graphics.HCENTER, g, core.scrollOffset);

        lastFrameTime = core.frameStartTime;
        break;

      default:
        break;
    }

    if ((flags & 0x0001) != 0)
    {
      toggleFlag(0x0001);
    }
  }

  /**
   * A region is due when its own bit or the full-repaint bit 0x01 is set.
   */
  private boolean hasFlag(int mask)
  {
    return (flags & mask) != 0 || (flags & 0x0001) != 0;
  }

  /**
   * Flips the bits with XOR, so a set bit is cleared and a clear bit is set.
   */
  private void toggleFlag(int mask)
  {
    flags ^= mask;
  }

  /**
   * Draws a vertical bar for selected out of 100 in a 90x80 frame, with the value as centred text.
   * Example: 50 gives a bar 40 pixels high from y 66 to 106. The content bit stays set while
   * selected is below itemCount, so the bar redraws as update() raises it.
   */
  public void paintProgress(Graphics g)
  {
    if (!hasFlag(0x0002))
    {
      return;
    }

    core.paintBackground(5, 19, 118, 94, g);

    String sp = new StringBuffer().append(selected).append("%").toString();

    int barH = (selected * 80) / 100;

    int barY = 106 - barH;

    g.setColor(0x0000FF);
    g.fillRect(19, barY, 90, barH);

    g.setColor(0x000000);
    g.drawRect(19, 26, 90, 80);

    core.font.setStyle((byte) 1);

    int tx = 19 + (90 - core.font.getTextWidth(sp)) / 2;
    int ty = 26 + (80 - core.font.lineHeight) / 2;

    core.font.drawText(sp, tx, ty, false, g);

    if (selected >= itemCount)
    {
      toggleFlag(0x0002);
    }
  }

  /**
   * Draws up to viewHeight / (rowHeight + padding) rows. Once the selected row passes the first
   * page, it becomes the last visible row. Example: 94 / 18 gives 5 rows, and selected 7 shows
   * rows 3 to 7. The selected row gets its selected face and an underline, and a null options
   * array shows labels[55].
   */
  private void paintList(int textX, int startY, int rowHeight, int padding,
      int viewHeight, Graphics g)
  {
    if (!hasFlag(0x0002))
    {
      return;
    }

    core.paintBackground(5, 19, 118, 94, g);

    if (core.options != null)
    {
      int visibleRows = viewHeight / (rowHeight + padding);

      int startIdx = (selected - visibleRows) + 1;

      if (startIdx <= 0)
      {
        startIdx = 0;
      }

      int endIdx = startIdx + visibleRows;

      if (endIdx > core.options.length)
      {
        endIdx = core.options.length;
      }

      core.font.setStyle((byte) 1);

      int textOffsetY = (rowHeight - core.font.lineHeight) >> 1;

      int i = startIdx;

      while (i < endIdx)
      {
        int iconIdx = (selected == i) ? ((i * 2) + 1) : (i * 2);

        g.drawImage(icons[iconIdx], 5 + 3, startY, Graphics.LEFT | Graphics.TOP);

        core.font.drawText(core.options[i], textX, startY + textOffsetY, true, g);

        if (selected == i)
        {
          int underlineW = core.font.getTextWidth(core.options[i]);
          int underlineY = startY + textOffsetY + core.font.lineHeight + 1;

          g.setColor(0xCCCCCC);
          g.drawLine(textX, underlineY, textX + underlineW, underlineY);
        }

        startY += rowHeight + padding;
        i++;
      }

      core.paintVerticalSlider(selected, core.options.length - 1, 120, 19, 94, g, 0x999999);
    }
    else
    {
      int msgX = 10 + (108 - core.font.getTextWidth(core.strings.labels[55])) / 2;
      int msgY = 26 + (80 - core.font.lineHeight) / 2;

      core.font.drawText(core.strings.labels[55], msgX, msgY, false, g);
    }

    toggleFlag(0x0002);
  }

  /**
   * Draws the slot list of state 8 as five rows 18 pixels apart. Each row's icon depends on the
   * high byte of its code. The selected row shows its full text on a dark strip in a clipped
   * marquee, and the content bit stays set while that text scrolls.
   */
  private void paintCardSlot(Graphics g)
  {
    if (!hasFlag(0x0002))
    {
      return;
    }

    core.paintBackground(5, 19, 118, 94, g);

    int yPos = 19 + 3;
    boolean scrollAnim = false;

    if (core.options != null)
    {
      int visibleRows = 5;
      int startIdx = (selected - visibleRows) + 1;

      if (startIdx <= 0)
      {
        startIdx = 0;
      }

      int endIdx = startIdx + visibleRows;

      if (endIdx > itemCount)
      {
        endIdx = itemCount;
      }

      core.font.setStyle((byte) 1);

      int textOffsetY = (15 - core.font.lineHeight) >> 1;
      int innerW = 85;

      int i = startIdx;

      while (i < endIdx)
      {
        int slotCode = (codes[i] >>> 8) & 0xFF;
        int iconIdx = (slotCode == 1) ? 13 : 14;

        g.drawImage(core.slots[iconIdx], 5 + 3, yPos, Graphics.LEFT | Graphics.TOP);

        if (selected == i)
        {
          g.setColor(0x112233);
          g.fillRect(5 + 20, yPos, 98 - 5, 15);

          g.setClip(8 + 20, yPos, innerW + 2, 15);

          core.font.drawText(core.options[i + itemCount], textOffset, yPos + textOffsetY, true, g);

          int labelW = core.font.getTextWidth(core.options[i + itemCount]);

          if (labelW > innerW)
          {
            scrollAnim = true;

            core.font.drawText(core.options[i + itemCount], textOffset + labelW + 5 * 2,
                yPos + textOffsetY, true, g);

            // A second copy follows 10 pixels behind the first. When it reaches x 25 the offset
            // jumps back to 25, so the loop restarts where that copy stood.
            textOffset--;

            if (textOffset + labelW + 5 * 2 <= 25)
            {
              textOffset = 25;
            }
          }

          g.setClip(5, 19, 118, 94);
        }
        else
        {
          core.font.drawText(core.options[i], 5 + 20 + 4, yPos + textOffsetY, true, g);
        }

        yPos += 18;
        i++;
      }

      core.paintVerticalSlider(selected, itemCount - 1, 120, 19, 94, g, 0x999999);
    }
    else
    {
      int msgX = 10 + (108 - core.font.getTextWidth(core.strings.labels[55])) / 2;
      int msgY = 26 + (80 - core.font.lineHeight) / 2;

      core.font.drawText(core.strings.labels[55], msgX, msgY, false, g);
    }

    if (!scrollAnim)
    {
      toggleFlag(0x0002);
    }
  }

  /**
   * Draws core.lines in a six-line window, or the empty message when lines are null. It redraws on
   * the content bit or a pending scroll. A key stored in scrollDirection moves the offset by half
   * a window, 30 pixels for a 10-pixel line height, and drawScrollingText returns the offset to
   * keep.
   */
  private void paintText(String empty, int align, Graphics g)
  {
    if (!hasFlag(0x0002) && core.scrollDirection == 0)
    {
      return;
    }

    core.paintBackground(5, 19, 118, 94, g);

    core.font.setStyle((byte) 1);

    int viewHeight = 6 * core.font.lineHeight;

    if (core.lines == null)
    {
      int tx = 10 + (108 - core.font.getTextWidth(empty)) / 2;
      int ty = 26 + (viewHeight - core.font.lineHeight) / 2;

      core.font.drawText(empty, tx, ty, false, g);
    }
    else
    {
      int totalHeight = core.lines.length * core.font.lineHeight;
      int halfView = viewHeight >> 1;

      core.scrollOffset += core.scrollDirection * halfView;
      core.scrollDirection = 0;

      core.scrollOffset = core.drawScrollingText(core.lines, 10, 26, 108, viewHeight,
          align, g, core.scrollOffset, halfView, totalHeight);

      core.paintVerticalSlider(core.scrollOffset, totalHeight - viewHeight, 120, 19, 94, g,
          0x999999);
    }

    toggleFlag(0x0002);
  }

  /**
   * Draws the rows of states 3 and 10: the row image at the left, truncated text for plain rows,
   * and the full rendered label on a dark cell for the selected row. A label wider than width - 8
   * scrolls with a second copy right behind it, and the content bit stays set meanwhile. The
   * slider appears only when there are more options than visible rows.
   */
  private void paintGrid(int x, int width, int cellHeight, int gap, Graphics g)
  {
    if (!hasFlag(0x0002))
    {
      return;
    }

    core.paintBackground(5, 19, 118, 94, g);

    int visibleRows = 94 / (cellHeight + gap);
    int startIdx = (selected - visibleRows) + 1;

    if (startIdx <= 0)
    {
      startIdx = 0;
    }

    int endIdx = startIdx + visibleRows;

    if (endIdx > core.options.length)
    {
      endIdx = core.options.length;
    }

    core.font.setStyle((byte) 3);

    int textOffsetY = (cellHeight - core.font.lineHeight) >> 1;
    int yPos = 19 + 3;
    boolean textAnim = false;
    int innerW = width - 8;

    int i = startIdx;

    while (i < endIdx)
    {
      g.drawImage(icons[i], 5 + 3, yPos, Graphics.LEFT | Graphics.TOP);

      if (selected == i)
      {
        g.setColor(0x112233);
        g.fillRect(x, yPos, width, cellHeight);

        g.setClip(x + 5 - 1, yPos, innerW, cellHeight);

        g.drawImage(core.icons[i], textOffset, yPos, Graphics.LEFT | Graphics.TOP);

        int labelW = core.icons[i].getWidth();

        if (labelW > innerW)
        {
          textAnim = true;

          g.drawImage(core.icons[i], textOffset + labelW, yPos, Graphics.LEFT | Graphics.TOP);

          textOffset--;

          if (textOffset + labelW <= x)
          {
            textOffset = x;
          }
        }

        g.setClip(5, 19, 118, 94);
      }
      else
      {
        core.font.drawText(core.options[i], x + 5 - 1, yPos + textOffsetY, true, g);
      }

      yPos += cellHeight + gap;
      i++;
    }

    if (visibleRows < core.options.length)
    {
      core.paintVerticalSlider(selected, core.options.length - 1, 120, 19, 94, g, 0x999999);
    }

    if (!textAnim)
    {
      toggleFlag(0x0002);
    }
  }

  /**
   * Restores the map area and draws the cursor at the current stage's map position, using the same
   * origin (5, 20) as the node markers.
   */
  private void paintCursor(Graphics g)
  {
    if (!hasFlag(0x0002))
    {
      return;
    }

    core.paintBackground(5, 20, 118, 94, g);
    g.drawImage(core.slots[2], 5 + stage.mapX, 20 + stage.mapY,
        Graphics.HCENTER | Graphics.VCENTER);

    toggleFlag(0x0002);
  }

  /**
   * Draws core.lines in the 80x35 popup box at most once per 100 ms while bit 0x20 is set. This
   * method never clears that bit.
   */
  private void paintPopup(Graphics g)
  {
    if (!hasFlag(0x0020) || core.frameStartTime - lastFrameTime < 100L)
    {
      return;
    }

    core.paintBackground(24, 18, 80, 35, g);

    if (core.lines != null)
    {
      core.font.setStyle((byte) 2);

      core.scrollOffset = core.drawTextLines(core.lines, 26, 18, 76, 35,
          Graphics.HCENTER, g, core.scrollOffset);

      lastFrameTime = core.frameStartTime;
    }
  }

  /**
   * In column 3 draws infoText on a light panel. Text wider than 116 pixels scrolls with a second
   * copy 15 pixels behind; text that fits is drawn once and flips off 0x80 and 0x100. The slider
   * shows the column-3 row when that column has entries. In other columns the hint is centred, so
   * a 60-pixel hint starts at x 34.
   */
  private void paintInfo(Graphics g)
  {
    if (!hasFlag(0x0080))
    {
      return;
    }

    core.paintBackground(1, 92, 126, 22, g);

    if (column == 3)
    {
      g.setColor(0xEEEEEE);
      g.fillRect(1, 92, 125, 21);

      g.setColor(0xCCCCCC);
      g.drawRect(1, 92, 125, 21);

      if (hasFlag(0x0100))
      {
        int slotTotal = getSlotCount(3);

        if (slotTotal != 0)
        {
          int sliderX = 124;
          g.setClip(sliderX, 92, 4, 22);
          core.paintVerticalSlider(getSlot(3), slotTotal - 1, sliderX, 92, 22,
              g, 0xCCCCCC);
        }
        else
        {
          toggleFlag(0x0100);
        }
      }

      core.font.setStyle((byte) 2);

      int labelW = core.font.getTextWidth(infoText);

      g.setClip(1 + 4, 100, 118, core.font.lineHeight);

      core.font.drawText(infoText, textOffset, 100, true, g);

      if (labelW > 118 - 2)
      {
        core.font.drawText(infoText, textOffset + labelW + 5 * 3, 100, true, g);

        textOffset--;

        if (textOffset + labelW + 5 * 3 <= 5 + 1)
        {
          textOffset = 5 + 1;
        }
      }
      else
      {
        toggleFlag(0x0080);
        toggleFlag(0x0100);
      }
    }
    else if (hint != null)
    {
      core.font.setStyle((byte) 1);

      int hintW = core.font.getTextWidth(hint);

      core.font.drawText(hint, (128 - hintW) / 2, 100, true, g);

      toggleFlag(0x0080);
    }
  }

  /**
   * Only for an item row in column 1, not the two fixed entries: draws the item's picture and face
   * cells from the sheet in icons[0]. In column 3 with result text, slots[5] is drawn first.
   */
  private void paintItemPicture(Graphics g)
  {
    if (!hasFlag(0x0040) || stage.getActiveCount() <= 0)
    {
      return;
    }

    int top = 53;

    core.paintBackground(24, top, 81, 93 - top, g);

    int slotIdx = getSlot(1);

    if (slotIdx < getSlotCount(1) - 2 && icons[0] != null)
    {
      if (column == 3 && core.lines != null)
      {
        g.drawImage(core.slots[5], 48, 50, Graphics.LEFT | Graphics.TOP);
      }

      Item entry = stage.getItem(slotIdx);

      // The clip shows the 32x20 cell of the sheet at x = 32 * pictureIndex, y = 0.
      int slotX = 26 - 32 * entry.pictureIndex;
      int slotY = 69;

      g.setClip(26, 69, 32, 20);
      g.drawImage(icons[0], slotX, slotY, Graphics.LEFT | Graphics.TOP);

      // The clip shows the 10x13 cell at sheet x = 10 * faceIndex, y = 20, the same cell that
      // buildCardFaces uses.
      slotX = 36 - 10 * entry.faceIndex;
      slotY = 36;

      g.setClip(36, 56, 10, 13);
      g.drawImage(icons[0], slotX, slotY, Graphics.LEFT | Graphics.TOP);
    }

    toggleFlag(0x0040);
  }

  /**
   * In columns 2 and 3 draws one tile per column-2 row, with the selected row on yellow: slots[8]
   * for row 0, slots[7] for middle rows and slots[10] for the last. In column 1 it only restores
   * the background.
   */
  private void paintRightBar(Graphics g)
  {
    if (!hasFlag(0x0010))
    {
      return;
    }

    core.paintBackground(106, 0, 23, 92, g);

    if (column == 2 || column == 3)
    {
      int rowY = 5;
      int rowH = core.slots[8].getHeight();
      int rowW = core.slots[8].getWidth();

      int slotSel = getSlot(2);
      int slotTotal = getSlotCount(2);

      int ri = 0;

      while (ri < slotTotal)
      {
        int bg = (slotSel == ri) ? 0xCCCC00 : 0xFFFFFF;

        g.setColor(bg);
        g.fillRect(109, rowY, rowW, rowH);

        if (ri < slotTotal - 1)
        {
          int tileIdx = (ri == 0) ? 8 : 7;
          g.drawImage(core.slots[tileIdx], 109, rowY, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          g.drawImage(core.slots[10], 109, rowY, Graphics.LEFT | Graphics.TOP);
        }

        rowY += rowH + 1;
        ri++;
      }
    }

    toggleFlag(0x0010);
  }

  /**
   * In column 1 draws one tile per entry, with the selected entry on yellow: slots[6] for items,
   * slots[11] for the advance entry and slots[9] for the exit entry. Other columns get the bare
   * background.
   */
  private void paintLeftBar(Graphics g)
  {
    if (!hasFlag(0x0008))
    {
      return;
    }

    core.paintBackground(0, 0, 16 + 7, 92, g);

    if (column == 1)
    {
      int totalSlots = getSlotCount(1);
      int rowY = 5;
      int rowH = core.slots[6].getHeight();
      int rowW = core.slots[6].getWidth();

      int slotSel = getSlot(1);

      int ri = 0;

      while (ri < totalSlots)
      {
        int bg = (slotSel == ri) ? 0xCCCC00 : 0xFFFFFF;

        g.setColor(bg);
        g.fillRect(3, rowY, rowW, rowH);

        if (ri < totalSlots - 2)
        {
          g.drawImage(core.slots[6], 3, rowY, Graphics.LEFT | Graphics.TOP);
        }
        else if (ri < totalSlots - 1)
        {
          g.drawImage(core.slots[11], 3, rowY, Graphics.LEFT | Graphics.TOP);
        }
        else
        {
          g.drawImage(core.slots[9], 3, rowY, Graphics.LEFT | Graphics.TOP);
        }

        rowY += rowH + 1;
        ri++;
      }
    }

    toggleFlag(0x0008);
  }

  /**
   * Moves the title one pixel per 100 ms. Example with a 150-pixel title in the 77-pixel box at x
   * 26: it moves left from x 27 until its right edge passes x 93 at x -58, then right until x
   * passes 37, then left again. A title that fits is drawn once and flips off 0x04. State 22 skips
   * it.
   */
  private void paintScrollList(Graphics g)
  {
    if (!hasFlag(0x0004) || state == 22)
    {
      return;
    }

    if (core.frameStartTime - lastScroll < 100L)
    {
      return;
    }

    if (scrollImage == null)
    {
      return;
    }

    if (scrolling)
    {
      if ((scrollDir >= 0 || scrollX + textWidth < boxX + boxWidth - 10)
          && scrollX <= boxX + 11)
      {
        scrollDir = 1;
      }
      else
      {
        scrollDir = -1;
      }

      scrollX += scrollDir;
    }
    else
    {
      toggleFlag(0x0004);
    }

    core.paintBackground(boxX, boxY, boxWidth, boxHeight, g);
    g.drawImage(scrollImage, scrollX, textY, Graphics.LEFT | Graphics.TOP);
    lastScroll = core.frameStartTime;
  }

  /**
   * Restores the whole screen from core.background, only on a full repaint.
   */
  private void paintBackground(Graphics g)
  {
    if ((flags & 0x0001) == 0)
    {
      return;
    }

    core.paintBackground(0, 0, 128, 128, g);
  }

  /**
   * Routes a key by state. List states move the selection, the map moves the cursor, and text
   * states set scrollDirection for paintText. FIRE posts the state's command to
   * core.pendingCommand, except on the stage screen, where it goes to handleKey.
   */
  public void onKey(int key)
  {
    switch (state)
    {
      case 1:
      case 22:

        if (key == Canvas.FIRE)
        {
          core.pendingCommand = currentCommand();
        }
        break;

      case 2:
      {
        int slotSel = getSlot(column);

        if (key == Canvas.UP)
        {
          selectItem(slotSel - 1);
        }
        else if (key == Canvas.DOWN)
        {
          selectItem(slotSel + 1);
        }
        else if (key == Canvas.FIRE)
        {
          handleKey(key);
        }
        break;
      }

      case 3:
      case 7:
      case 8:
      case 10:
      case 14:
      case 19:

        if (key == Canvas.UP)
        {
          selectItem(selected - 1);
        }
        else if (key == Canvas.DOWN)
        {
          selectItem(selected + 1);
        }
        else if (key == Canvas.FIRE)
        {
          core.pendingCommand = currentCommand();
        }
        break;

      case 4:

        if (key == Canvas.UP)
        {
          selectItem(moveCursor(0, -1));
        }
        else if (key == Canvas.DOWN)
        {
          selectItem(moveCursor(0, 1));
        }
        else if (key == Canvas.LEFT)
        {
          selectItem(moveCursor(-1, 0));
        }
        else if (key == Canvas.RIGHT)
        {
          selectItem(moveCursor(1, 0));
        }
        else if (key == Canvas.FIRE)
        {
          core.pendingCommand = currentCommand();
        }
        break;

      case 6:
      case 11:
      case 12:
      case 13:
      case 15:
      case 16:
      case 18:
      case 20:
      case 21:

        if (key == Canvas.UP)
        {
          core.scrollDirection = -1;
        }
        else if (key == Canvas.DOWN)
        {
          core.scrollDirection = 1;
        }
        else if (key == Canvas.FIRE)
        {
          core.pendingCommand = currentCommand();
        }
        break;

      default:
        break;
    }
  }

  public void onKeyRelease(int key)
  {
  }

  // Looks for the next map cell that is not 15 in the given direction
  private int moveCursor(int dx, int dy)
  {
    // selected holds the map cell as row << 16 | column on a 4x4 grid. A vertical move scans
    // columns from the current one rightwards, stepping rows by dy until a cell other than 15. A
    // horizontal move scans rows from the current one upwards, stepping columns by dx. The first
    // hit wins, and with none the cursor stays. Example: DOWN from column 1, row 2 checks (1,3),
    // then (2,3), then (3,3).
    int row = selected >> 16;
    int newRow = row + dy;
    int col = selected & 0xFFFF;
    int newCol = col + dx;
    boolean found = false;

    if (dy != 0)
    {
      for (newCol = col; newCol < 4; newCol++)
      {
        for (; newRow >= 0 && newRow < 4; newRow += dy)
        {
          if (core.gameState.extractNibble(newCol, newRow) != 15)
          {
            found = true;
            break;
          }
        }

        if (found)
        {
          break;
        }

        newRow = row + dy;
      }
    }

    if (dx != 0)
    {
      found = false;

      for (newRow = row; newRow >= 0; newRow--)
      {
        for (; newCol >= 0 && newCol < 4; newCol += dx)
        {
          if (core.gameState.extractNibble(newCol, newRow) != 15)
          {
            found = true;
            break;
          }
        }

        if (found)
        {
          break;
        }

        newCol = col + dx;
      }
    }

    if (!found)
    {
      newCol = col;
      newRow = row;
    }

    // Replaces the high half with the row and then the low half with the column; the packed value
    // goes to selectItem.
    selected &= 0xFFFF;
    selected |= newRow << 16;
    selected &= ~0xFFFF;
    selected |= newCol;

    return selected;
  }

  // State machine control

  public void advance()
  {
    // Confirm action: picks nextState from the state and selection, stores savedSelection where
    // the next screen needs the chosen row, then resets. On the stage screen it acts as FIRE and
    // does not reset.
    boolean shouldReset = true;

    switch (state)
    {
      case 1:

        nextState = 2;
        break;

      case 2:

        handleKey(Canvas.FIRE);
        shouldReset = false;
        break;

      case 3:

        // Main-menu rows 0 to 4 open the map, slot list, name list, choice list and sub menu. Row
        // 2 keeps its index, which state 3 reads when the name list leaves through goBack's
        // default.
        switch (selected)
        {
          case 0:
            nextState = 4;
            break;

          case 1:
            nextState = 8;
            break;

          case 2:
            nextState = 6;
            savedSelection = selected;
            break;

          case 3:
            nextState = 7;
            break;

          case 4:
            nextState = 10;
            break;

          default:
            break;
        }
        break;

      case 4:

        nextState = 1;
        break;

      case 7:

        savedSelection = selected;
        nextState = 11;
        break;

      case 8:

        savedSelection = selected;
        nextState = 9;
        break;

      case 10:

        savedSelection = selected;

        // Sub-menu rows open hint, prompt, pages, solution and progress, keeping the row for the
        // way back. The page list is the exception: it starts at its first row, and goBack
        // supplies row 2 for the return.
        switch (selected)
        {
          case 0:
            nextState = 12;
            break;

          case 1:
            nextState = 13;
            break;

          case 2:
            nextState = 14;
            savedSelection = -1;
            break;

          case 3:
            nextState = 15;
            break;

          case 4:
            nextState = 17;
            break;

          default:
            break;
        }
        break;

      case 14:

        savedSelection = selected;
        nextState = 16;
        break;

      case 18:

        nextState = 19;
        break;

      case 19:

        savedSelection = selected;
        nextState = 21;
        break;

      case 21:

        // pendingState 21 tells state 23 to reinitialise the game and drop the save.
        pendingState = state;
        nextState = 23;
        break;

      case 22:

        // Returns from the event message to the screen that raised it.
        nextState = pendingState;
        pendingState = 0;
        break;

      default:
        break;
    }

    if (shouldReset)
    {
      reset();
    }
  }

  /**
   * Back action. Detail screens return to their list and lists to their menu, with savedSelection
   * set to the menu row they came from so that row is selected again.
   */
  public void goBack()
  {
    boolean shouldReset = true;

    switch (state)
    {
      case 2:

        // From the first column the stage screen returns to the map. Deeper columns step back one
        // column through handleKey(48) without a reset.
        if (column == 1 || column == 0)
        {
          nextState = 4;
          core.gameState.updateCurrent();
        }
        else
        {
          handleKey(48);
          shouldReset = false;
        }
        break;

      case 3:

        // Leaving the main menu goes to state 23 with pendingState not 21, so the save is kept.
        nextState = 23;
        break;

      case 7:

        savedSelection = 3;
        nextState = 3;
        break;

      case 8:

        savedSelection = 1;
        nextState = 3;
        break;

      case 9:

        nextState = 8;
        break;

      case 10:

        savedSelection = 4;
        nextState = 3;
        break;

      case 11:

        nextState = 7;
        break;

      case 14:

        // Sets the page list's sub-menu row, then falls through to the shared return to state 10.
        savedSelection = 2;

      case 12:
      case 13:
      case 15:
      case 17:

        nextState = 10;
        break;

      case 16:

        nextState = 14;
        break;

      case 19:

        // On the suspect list, back opens the selected suspect's text (state 20) instead of a
        // menu.
        savedSelection = selected;
        nextState = 20;
        break;

      case 20:

        nextState = 19;
        break;

      default:

        // Any other state, such as the map, returns to the main menu.
        nextState = 3;
        break;
    }

    if (shouldReset)
    {
      reset();
    }
  }

  // Shared helper functions
  private void reset()
  {
    // Every state change comes through here: callers set nextState, then reset. Reset clears all
    // per-screen data, drops images so they can be collected, removes every soft command and
    // requests a full repaint. pendingState and the saved* fields are left alone, so a sub-screen
    // or the event message can come back to where it left off.
    built = false;
    state = 0;
    column = 0;
    selected = 0;
    itemCount = 0;
    infoText = null;
    // 6 is the start x that paintInfo uses for its marquee.
    textOffset = 6;
    lastFrameTime = 0L;
    lastScroll = 0L;
    hint = null;
    codes = null;
    boxX = boxWidth = 0;
    boxY = 0;
    core.background = null;
    core.lines = null;
    core.scrollOffset = 0;
    core.scrollDirection = 0;
    core.icons = null;
    core.options = null;
    icons = null;
    scrollImage = null;
    stage = null;

    // Only the full-repaint bit remains, so the first paint after the build draws every region.
    flags = 0x0001;

    removeCommands();
    System.gc();
  }

  /**
   * Requests a full repaint on the next paint() without changing state.
   */
  public void markDirty()
  {
    flags |= 0x0001;
  }

  /**
   * Adds the state's confirm command, then a second one: save on the main menu, next on the
   * suspect list, none for the message screens 1, 18, 21 and 22, and done everywhere else. It runs
   * once per build, after reset() has removed all commands.
   */
  private void updateCommands()
  {
    Command cmd = currentCommand();

    if (cmd != null)
    {
      core.canvas.addCommand(cmd);
    }

    switch (state)
    {
      case 1:
      case 18:
      case 21:
      case 22:
        break;

      case 2:
        core.canvas.addCommand(core.doneCommand);
        break;

      case 3:
        core.canvas.addCommand(core.saveCommand);
        break;

      case 19:
        core.canvas.addCommand(core.nextCommand);
        break;

      default:
        core.canvas.addCommand(core.doneCommand);
        break;
    }
  }

  /**
   * Gives the command that FIRE posts in each state. The view command is returned only when the
   * list has rows, and states without a command return null.
   */
  private Command currentCommand()
  {
    Command cmd = null;

    switch (state)
    {
      case 1:
      case 18:
      case 21:
      case 22:
        cmd = core.okCommand;
        break;

      case 2:
      case 3:
      case 10:
      case 19:
        cmd = core.selectCommand;
        break;

      case 4:
        cmd = core.startCommand;
        break;

      case 7:
      case 8:
      case 14:
        if (itemCount > 0)
        {
          cmd = core.viewCommand;
        }
        break;

      default:
        break;
    }

    return cmd;
  }

  /**
   * Removes all seven commands this screen can add, so each state starts with only its own.
   */
  private void removeCommands()
  {
    core.canvas.removeCommand(core.doneCommand);
    core.canvas.removeCommand(core.saveCommand);
    core.canvas.removeCommand(core.nextCommand);
    core.canvas.removeCommand(core.selectCommand);
    core.canvas.removeCommand(core.okCommand);
    core.canvas.removeCommand(core.startCommand);
    core.canvas.removeCommand(core.viewCommand);
  }
}
