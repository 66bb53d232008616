/*
 * Runs the game on one thread: it shows startup splash images, performs one loading step per frame
 * behind a progress bar, then loops at a fixed frame rate through a byte state machine. The states
 * are the press-5 prompt (3), a growing main menu (4 and 5), two scrolling text screens (7 and 8),
 * a confirmation shown when a save exists (9), the MenuScreen-driven mode (10), and exit (11).
 * Input callbacks only store the latest key or command and wake the loop, and updateState consumes
 * them on the game thread before paintState draws from the same fields. State changes go through
 * the requestState methods, which reset per-state data and pass through state 0, so a one-time
 * setup runs while stepDone is false. Two dirtyFlags bits decide whether the background and title
 * bar (bit 1) or the central box (bit 2) get redrawn.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.CrimeScene;

public class GameController implements Runnable, CommandListener
{
	private final CrimeScene manager;
	public final GameCanvas canvas;
	public ResourceLoader strings;
	public TextRenderer font;
	public GameState gameState;
	public MenuScreen mainMenu;
	public Behavior sound;
	/**
	 * Target milliseconds per frame; the loop waits only for whatever is left of it after update
	 * and paint.
	 */
	private int frameDelay;
	private int sleepTime;
	public boolean initialized;
	/**
	 * Bit 1 requests a full background and title redraw, and bit 2 (REPAINT_FULL) requests a box
	 * redraw; painters test a bit before clearing it with XOR, so the XOR always clears.
	 */
	private int dirtyFlags;
	private static final int REPAINT_FULL = 2;
	/**
	 * -1, 0 or 1, set by UP or DOWN in states 7 and 8; paintState applies it once as half a
	 * visible page and then resets it to 0.
	 */
	public byte scrollDirection;
	public int scrollOffset;
	public String[] lines;
	private int selectedIndex;
	public String[] options;
	/**
	 * Reused across states: the two blink images of the prompt in state 3, and the row images plus
	 * two sound-state labels of the menu in states 4 and 5.
	 */
	public Image[] icons;
	private Image title;
	/**
	 * The prompt position in state 3, and the growing box of states 4 to 9.
	 */
	private int boxX;
	private int boxY;
	private int boxWidth;
	private int boxHeight;
	/**
	 * 0 means no press is pending; a newer press before the next frame overwrites the stored one.
	 */
	private int pendingKeyCode;
	private int pendingReleaseKeyCode;
	public Command pendingCommand;
	public long frameStartTime;
	private Object lock;
	public Image background;
	/**
	 * Row height of the menu items; it is also the total that loadStep is measured against in the
	 * loading bar.
	 */
	private final int lineHeight;
	private static final byte STATE_PROGRESS = 2;
	public int loadStep;
	private byte state;
	private byte nextState;
	/**
	 * False from resetState until the current state's one-time setup has run; meanwhile paintState
	 * draws the loading label.
	 */
	private boolean stepDone;
	/**
	 * Slots 0 and 1 hold the slider end caps and slot 16 holds the rendered loading label; they
	 * are filled in loading steps 11 and 12.
	 */
	public Image[] slots;
	public Command backCommand;
	public Command cancelCommand;
	public Command nextCommand;
	public Command doneCommand;
	public Command saveCommand;
	public Command selectCommand;
	public Command startCommand;
	public Command okCommand;
	public Command viewCommand;

	public GameController(CrimeScene scene)
	{
        this.lock = new Object();
		manager = scene;

		try
		{
			// getAppProperty gives null for a missing attribute and parseInt then throws, so a
			// missing or non-numeric value falls back to 50 ms.
			this.frameDelay = Integer.parseInt(manager.getAppProperty("Speed-factor"));
		}
		catch (Exception e)
		{
			this.frameDelay = 50;
		}

		this.canvas = new GameCanvas(this);
		this.canvas.setCommandListener(this);
		this.lineHeight = 14;
		this.state = 0;
		CrimeScene.display.setCurrent(this.canvas);
	}

	/**
	 * Needs resources and font first, since the canvas renders its soft-key icons with the font.
	 * OK commands go to the left soft key, and the BACK and EXIT types go to the right.
	 */
	private void createCommands()
	{
		this.canvas.loadIcons();
		this.mainMenu = new MenuScreen(this);
		this.selectCommand = new Command(this.strings.labels[4], Command.OK, 1);
		this.startCommand = new Command(this.strings.labels[8], Command.OK, 1);
		this.okCommand = new Command(this.strings.labels[9], Command.OK, 1);
		this.viewCommand = new Command(this.strings.labels[11], Command.OK, 1);
		this.cancelCommand = new Command(this.strings.labels[6], Command.BACK, 2);
		this.nextCommand = new Command(this.strings.labels[7], Command.BACK, 2);
		// This EXIT-type command lands on the right soft key like the BACK types, and handleInput
		// treats it as quit.
		this.backCommand = new Command(this.strings.labels[5], Command.EXIT, 2);
		this.doneCommand = new Command(this.strings.labels[10], Command.BACK, 2);
		this.saveCommand = new Command(this.strings.labels[12], Command.BACK, 2);
	}
    public boolean inputReceived;
    public void run()
    {
        // One-time startup; state 1 paints each splash image centred on white while this thread
        // sleeps.
        if (!this.initialized)
        {
            this.strings = new ResourceLoader(this);
            this.dirtyFlags |= 1;
            this.initialized = true;  
            this.dirtyFlags |= REPAINT_FULL;
            // stepDone must be true here, or paintState would try to draw the loading label, which
            // is not rendered until loading step 12.
            this.stepDone = true;
            this.state = 1;
            
            try 
            {
                this.background = Image.createImage("/cmcc.png");
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                // The wait lasts up to 100 × 20 ms = 2 s and is cut short as soon as any key is
                // pressed.
                for (int t = 0; t < 100; t++) 
                { 
                    Thread.sleep(20); 
                    if (this.inputReceived) { break; }
                }
                this.dirtyFlags |= 1;
            } catch (Exception e) {}
            
            
            try 
            {
                this.background = this.strings.loadPng("dsp");
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                // Once a key has been pressed, this image is painted but not waited on, and the
                // progress image below is skipped.
                if (!this.inputReceived)
                {
                    Thread.sleep(2000); 
                }
                this.dirtyFlags |= 1;
            } catch (Exception e) {}
            
            if (!this.inputReceived)
            {
                this.background = this.strings.getProgressImage();
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                try { Thread.sleep(1000); } catch (Exception e) {}
                this.dirtyFlags |= 1;
            }

            // From here on, each frame runs one loading step, and "sp" becomes the background
            // behind the bar and the later screens.
            this.state = STATE_PROGRESS;
            try 
            {
                this.background = this.strings.loadPng("sp");
            } catch (Exception e) 
            { 
            	e.printStackTrace();
            }

        }

        // Loops until state 11 is set by the back command, then hands shutdown to the scene.
        while(this.state != 11)
        {
            this.frameStartTime = System.currentTimeMillis();
            // While the canvas is hidden, nothing is updated, so timed steps such as the menu
            // growth pause.
            if (this.canvas.isShown())
            {
                try 
                {
                	this.updateState();
                }
                catch (Exception e) 
                {
                	e.printStackTrace();
                }

                this.canvas.repaint();
                this.canvas.serviceRepaints();
            }

            synchronized(this.lock)
            {
                try
                {
                    // Example: with frameDelay 50 and 30 ms already spent, it waits 20 ms; the
                    // input callbacks call notifyAll, so wait returns early and the key is handled
                    // at once.
                    this.sleepTime = this.frameDelay - (int)(System.currentTimeMillis() - this.frameStartTime);
                    if (this.sleepTime > 0)
                    {
                        this.lock.wait(this.sleepTime);
                    }
                } 
                catch (Exception e)
                {
                }
            }
        }
        this.manager.shutdown();
    }

    /**
     * Each call runs one init step so the bar can advance between steps; it returns true only when
     * loadStep reaches 15, which also clears the loader's cache. Steps 1 and 13 do no work but
     * still move the bar.
     */
    private boolean stepLoading()
    {
        boolean isComplete = false; 
        switch(++this.loadStep) 
        {
            case 1:
            case 13: break;
            case 2: this.strings.initialize(0); break;
            case 3: this.strings.initialize(1); break;
            case 4: this.strings.initialize(2); break;
            case 5: this.strings.initialize(3); break;
            case 6: this.font = new TextRenderer(this.strings); break;
            case 7: this.gameState = new GameState(this); break;
            case 8: this.createCommands(); break;
            case 9: this.sound = new Behavior(); break;
            case 10: this.strings.wrapMenuText(this.font); break;
            // Copies 16 loader images and keeps slot 16 free for the loading label made in step
            // 12.
            case 11: this.slots = new Image[17]; System.arraycopy(this.strings.loadIcons(), 0, this.slots, 0, 16); break;
            case 12:
                String loadingText = this.strings.labels[39]; 
                this.font.setStyle((byte)2);    
                int textWidth = this.font.getTextWidth(loadingText) + 1;
                int lineHeight = this.font.lineHeight + 2;
                this.slots[16] = this.font.renderToImage(loadingText, 10066312, textWidth, lineHeight, 1);
                break;
            case 14:
                this.font.setStyle((byte)1);
                String promptText = this.strings.labels[40]; 
                int w = this.font.getTextWidth(promptText) + 1;
                int h = this.font.lineHeight + 2;         
                // Two renderings of the same prompt in different styles and colours, which
                // paintState alternates in state 3.
                this.icons = new Image[2]; 
                this.icons[0] = this.font.renderToImage(promptText, 3355443, w, h, 1); 
                this.font.setStyle((byte)2); 
                this.icons[1] = this.font.renderToImage(promptText, 13421772, w, h, 1); 
                // Centres the prompt horizontally, with its bottom edge 16 px above the bottom of
                // the screen.
                this.boxY = 128 - h - 16; 
                this.boxX = (128 - w) / 2; 
                break;
            default:
                isComplete = true; this.strings.clearCache(); 
        }
        return isComplete;
    }

	/**
	 * Consumes input first and then runs the current state's per-frame work, so a state change
	 * made here is painted in the same frame.
	 */
	private final void updateState()
	{
		this.handleInput();
		switch (this.state)
		{
			// Transit state set by resetState: it switches to the requested state now, and that
			// state's setup runs on the next update, after one frame that paints the loading
			// label.
			case 0:
				this.state = this.nextState;
				break;
			case STATE_PROGRESS:
				if (this.stepLoading())
				{
					this.state = 3;
					this.dirtyFlags |= 1;
				}
				break;
			case 4:
				if (!this.stepDone)
				{
					this.sound.onEnter();
					this.setTitle(this.strings.labels[23]);
					// count is the number of rows, and slot counts the rows from labels[1] to the
					// end, so options[count - slot] is the first of these whether or not a resume
					// row takes index 0. With a save and sound: count 5, slot 4, giving labels 0,
					// 1, 2, 3, 75. With neither: count 3, slot 3, giving labels 1, 2, 3.
					int count = 3;
					int slot = count;
					if (this.gameState.hasSave)
					{
						++count;
					}

					if (this.sound.isActive())
					{
						++count;
						++slot;
					}

					this.options = new String[count];
					this.font.setStyle((byte)1);
					if (this.gameState.hasSave)
					{
						this.options[0] = this.strings.labels[0];
					}

					this.options[count - slot] = this.strings.labels[1];
					this.options[count - --slot] = this.strings.labels[2];
					this.options[count - --slot] = this.strings.labels[3];
					if (this.sound.isActive())
					{
						this.options[count - 1] = this.strings.labels[75];
						// The two extra images after the option images are the toggle's state
						// labels. paintMenu picks one of them by the value of
						// GameState.soundOn.
						this.icons = new Image[count + 2];
						this.icons[count] = this.font.renderToImage(this.strings.labels[76], 1122867, -1, this.lineHeight, 0);
						this.icons[count + 1] = this.font.renderToImage(this.strings.labels[77], 1122867, -1, this.lineHeight, 0);
					}
					else
					{
						this.icons = new Image[count];
					}

					for (slot = 0; slot < this.options.length; ++slot)
					{
						// Rows are pre-rendered 108 px wide with the text 4 px in; paintMenu uses
						// these images only for the highlighted row.
						this.icons[slot] = this.font.renderToImage(this.options[slot], 1122867, 108, this.lineHeight, 4);
					}

					this.setSelectedIndex(0);
					// The box starts as a zero-size rectangle centred on (64, 69) and grows in the
					// else branch below.
					this.boxX = 64;
					this.boxY = 69;
					this.boxWidth = (64 - this.boxX) * 2;
					this.boxHeight = (69 - this.boxY) * 2;
					if (this.background == null)
					{
						this.background = this.strings.loadPng("sp");
					}

					this.stepDone = true;
				}
				else
				{
					// Each frame the box grows 4 px wider and 4 px taller around its centre until
					// it is 116 × 88. Width takes 29 frames (boxX goes from 64 to 6) and height
					// takes 22 (boxY goes from 69 to 25); after that the menu becomes interactive
					// in state 5.
					boolean resizing = false;
					if (this.boxWidth < 116)
					{
						this.boxX -= 2;
						this.boxWidth = (64 - this.boxX) * 2;
						resizing = true;
					}

					if (this.boxHeight < 88)
					{
						this.boxY -= 2;
						this.boxHeight = (69 - this.boxY) * 2;
						resizing = true;
					}

					if (!resizing)
					{
						this.state = 5;
						this.updateCommands();
					}

					this.dirtyFlags |= REPAINT_FULL;
				}
				break;
			case 7:
				if (!this.stepDone)
				{
					this.setTitle(this.strings.labels[24]);
					this.lines = this.strings.getHelpTitles();
					this.updateCommands();
					this.stepDone = true;
				}
				break;
			case 8:
				if (!this.stepDone)
				{
					this.setTitle(this.strings.labels[25]);
					this.lines = this.strings.getHelpTexts();
					this.updateCommands();
					this.stepDone = true;
				}
				break;
			case 9:
				if (!this.stepDone)
				{
					// With no save there is nothing to confirm, so this goes straight to state 10.
					if (this.gameState.hasSave)
					{
						this.setTitle(this.strings.labels[23]);
						this.lines = this.font.wrapText(this.strings.labels[41], 107, (byte)2);
						this.updateCommands();
						this.stepDone = true;
					}

					else 
					{
						this.requestState10();
					}
				}
				break;
			case 10:
				if (!this.stepDone)
				{
					// In state 10, MenuScreen takes over: enter runs once, then update runs every
					// frame.
					this.mainMenu.enter();
					this.stepDone = true;
				}
				else
				{
					this.mainMenu.update();
				}
				break;
		}
	}

	/**
	 * Renders the title once per state so paintTitleBar only has to draw the image; the image is
	 * as wide as the text, so it can be centred.
	 */
	private void setTitle(String text)
	{
		this.font.setStyle((byte)1);
		int width = this.font.getTextWidth(text);
		this.title = this.font.renderToImage(text, 3359846, width, this.font.lineHeight, 0);
	}

	private final void handleInput()
	{
		if (this.pendingKeyCode != 0)
		{
			int gameAction = this.canvas.getGameAction(this.pendingKeyCode);
			switch (this.state)
			{
				case 3:
					// The raw key code of '5' is checked here, not the game action.
					if (this.pendingKeyCode == Canvas.KEY_NUM5)
					{
						this.requestState4();
					}
					break;
				case 5:
					// Example with 4 rows: UP from 0 goes to 3, and DOWN from 3 goes to (3 + 1) %
					// 4 = 0.
					int index = this.selectedIndex;
					if (gameAction == Canvas.UP)
					{
						if (index == 0)
						{
							index = this.options.length - 1;
						}
						else
						{
							--index;
						}

						this.setSelectedIndex(index);
					}
					else if (gameAction == Canvas.DOWN)
					{
						this.setSelectedIndex((index + 1) % this.options.length);
					}
					else if (gameAction == Canvas.FIRE)
					{
						// FIRE becomes the default command, which the command block below handles
						// in this same call.
						this.pendingCommand = this.getDefaultCommand();
					}
					break;
				case 7:
				case 8:
					if (gameAction == Canvas.UP)
					{
						this.scrollDirection = -1;
					}
					else if (gameAction == Canvas.DOWN)
					{
						this.scrollDirection = 1;
					}
					break;
				case 9:
					if (gameAction == Canvas.FIRE)
					{
						this.pendingCommand = this.getDefaultCommand();
					}
					break;
				case 10:
					this.mainMenu.onKey(gameAction);
					break;
			}

			this.pendingKeyCode = 0;
		}

		// Releases are consumed only in state 10; in any other state the code stays stored until
		// state 10 or until a later release overwrites it.
		if (this.pendingReleaseKeyCode != 0 && this.state == 10)
		{
			this.mainMenu.onKeyRelease(this.canvas.getGameAction(this.pendingReleaseKeyCode));
			this.pendingReleaseKeyCode = 0;
		}

		if (this.pendingCommand != null)
		{
			if (this.pendingCommand == this.backCommand)
			{
				// The run loop sees state 11 at its next check and shuts the scene down.
				this.state = 11;
			}
			else if (this.pendingCommand == this.selectCommand)
			{
				if (this.state == 5)
				{
					// Rows are matched by their label text rather than by index, because which
					// rows exist depends on the save and sound checks.
					String option = this.options[this.selectedIndex];
					if (option.equals(this.strings.labels[0]))
					{
						this.requestState10();
					}
					else if (option.equals(this.strings.labels[1]))
					{
						this.requestState9();
					}
					else if (option.equals(this.strings.labels[2]))
					{
						this.requestState7();
					}
					else if (option.equals(this.strings.labels[3]))
					{
						this.requestState8();
					}
					else if (option.equals(this.strings.labels[75]))
					{
						GameState.soundOn = !GameState.soundOn;
						if (!GameState.soundOn)
						{
							this.sound.onTick();
						}
						else
						{
							this.sound.onEnter();
						}
						// Forces the menu to redraw so the toggle's state image changes.
						this.dirtyFlags |= REPAINT_FULL;
					}
				}
				else if (this.state == 10)
				{
					this.mainMenu.advance();
				}
			}
			else if (this.pendingCommand == this.cancelCommand)
			{
				// Cancel returns from states 7 and 8 to the menu, passes to MenuScreen in state
				// 10, and is ignored in other states.
				if (this.state != 7 && this.state != 8)
				{
					if (this.state == 10)
					{
						this.mainMenu.goBack();
					}
				}
				else
				{
					this.requestState4();
				}
			}
			else if (this.pendingCommand == this.doneCommand)
			{
				if (this.state == 9)
				{
					this.requestState4();
				}
				else if (this.state == 10)
				{
					this.mainMenu.goBack();
				}
			}
			else if (this.pendingCommand == this.okCommand)
			{
				if (this.state == 9)
				{
					// Confirming drops the existing save before state 10 begins.
					this.gameState.setHasSave(false);
					this.requestState10();
				}
				else if (this.state == 10)
				{
					this.mainMenu.advance();
				}
			}
			else if (this.pendingCommand != this.startCommand && this.pendingCommand != this.viewCommand)
			{
				// Start and view make MenuScreen advance and save and next make it go back,
				// whatever the state; any other command does nothing here.
				if (this.pendingCommand == this.saveCommand || this.pendingCommand == this.nextCommand)
				{
					this.mainMenu.goBack();
				}
			}
			else
			{
				this.mainMenu.advance();
			}

			// Clears the command after handling, so a soft key acts once per press.
			this.pendingCommand = null;
		}
	}

	/**
	 * Draws the full background and border, with the loading label centred on the 128 × 128
	 * screen.
	 */
	public final void paintSplash(Graphics graphics)
	{
		this.paintBackground(0, 0, 128, 128, graphics);
		this.paintBorder(graphics);
		graphics.drawImage(this.slots[16], (128 - this.slots[16].getWidth()) / 2, (128 - this.slots[16].getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
	}

	public void paintState(Graphics graphics)
	{
		// While a new state is being set up, the loading label image (slots[16]) is drawn instead
		// of the state's content.
		if (!this.stepDone)
		{
			// In state 0 this method draws nothing.
			if (this.state != 0)
			{
				this.paintSplash(graphics);
			}
		}
		else
		{
			switch (this.state)
			{
				case 1:
				{
			        this.paintBackground(0, 0, 128, 128, graphics); 
			    } 
			    break;
				case STATE_PROGRESS:
				{
					this.paintTitleBar(graphics);
					// Example: at loadStep 7 the bar fills 7 × 100 / 14 = 50 of its 100 px.
					this.paintProgressBar(14, 105, 100, this.loadStep, this.lineHeight, graphics);}				
					break;
				case 3:
				{
					this.paintTitleBar(graphics);
					// frameStartTime % 800 picks image 0 for the first 400 ms of each 800 ms cycle
					// and image 1 for the rest.
					graphics.drawImage(this.icons[this.frameStartTime % 800L < 400L ? 0 : 1], this.boxX, this.boxY, Graphics.TOP | Graphics.LEFT);
				}
				break;
				case 4:
				case 5:
				case 6:
					this.paintTitleBar(graphics);
					// The menu is redrawn only when REPAINT_FULL is set: by a selection change, a
					// growth frame, the sound toggle or a reset.
					if ((this.dirtyFlags & REPAINT_FULL) != 0)
					{
						this.paintMenu(graphics);
						this.dirtyFlags ^= REPAINT_FULL;
					}
					break;
				case 7:
				case 8:
				case 9:
				{
					this.paintTitleBar(graphics);
					if ((this.dirtyFlags & REPAINT_FULL) != 0 || this.scrollDirection != 0)
					{
						// Example with a 12 px font line: 72 px are visible and each UP or DOWN
						// scrolls 36 px.
						int visibleHeight = 6 * this.font.lineHeight;
						int scrollStep = visibleHeight / 2;
						this.scrollOffset += this.scrollDirection * scrollStep;
						this.scrollDirection = 0;
						this.paintListBox(graphics);
						this.font.setStyle((byte)1);
						int textHeight = this.lines.length * this.font.lineHeight;
						// The clamped offset is stored back, so DOWN presses past the end do not
						// pile up.
						this.scrollOffset = this.drawScrollingText(this.lines, 10, 29, 108, visibleHeight, Graphics.HCENTER, graphics, this.scrollOffset, scrollStep, textHeight);
						// The slider range is the hidden part of the text; it is zero or negative
						// when the text fits.
						this.paintVerticalSlider(this.scrollOffset, textHeight - visibleHeight, 119, 25, 88, graphics, 10066329);
						this.dirtyFlags ^= REPAINT_FULL;
					}
				}
				break;
				case 10:
					this.mainMenu.paint(graphics);
					break;
			}
		}
	}

	/**
	 * Restores the background under the box, tints it with an ARGB fill through the canvas's
	 * DirectGraphics helper, then outlines it. paintBackground leaves the clip set to the box for
	 * this drawing.
	 */
	private final void paintListBox(Graphics graphics)
	{
		this.paintBackground(this.boxX, this.boxY, this.boxWidth, this.boxHeight, graphics);
		this.canvas.fillColorRect(-583842714, this.boxX, this.boxY, this.boxWidth, this.boxHeight, graphics);
		graphics.setColor(11184810);
		graphics.drawRect(this.boxX, this.boxY, this.boxWidth - 1, this.boxHeight - 1);
	}

	private final void paintMenu(Graphics graphics)
	{
		this.paintListBox(graphics);
		this.font.setStyle((byte)3);
		// Centres the font's line within the 14 px row; for example, a 10 px line gets a 2 px
		// offset.
		int textOffset = (this.lineHeight - this.font.lineHeight) / 2;
		int y = 29;

		for (int index = 0; index < this.options.length; ++index)
		{
			if (this.selectedIndex == index)
			{
				graphics.drawImage(this.icons[index], 10, y, Graphics.TOP | Graphics.LEFT);
				if (this.sound.isActive() && index == this.options.length - 1)
				{
					// With sound on, length - 2 picks the labels[76] image, and with sound off,
					// length - 1 picks labels[77]; this state image appears only while the toggle
					// row is highlighted.
					graphics.drawImage(this.icons[this.icons.length - (GameState.soundOn ? 2 : 1)], 114, y, Graphics.TOP | Graphics.RIGHT);
				}
			}
			else
			{
				// Plain rows are drawn at x 14, which lines up with the 4 px text inset of the
				// highlighted image drawn at x 10.
				this.font.drawText(this.options[index], 14, y + textOffset, true, graphics);
			}

			y += 16;
		}
	}

	public final void paintBorder(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.drawRect(0, 0, 127, 127);
	}

	/**
	 * Redraws only when bit 1 is set and then clears that bit. States 2 and 3 skip the bar because
	 * no title has been rendered in them.
	 */
	private final void paintTitleBar(Graphics graphics)
	{
		if ((this.dirtyFlags & 1) != 0)
		{
			this.paintBackground(0, 0, 128, 128, graphics);
			if (this.state != STATE_PROGRESS && this.state != 3)
			{
				byte barTop = 5;
				byte barHeight = 17;
				// The bar runs from y 5 to y 21, with black lines at both edges and the title
				// centred in it.
				int titleX = (128 - this.title.getWidth()) / 2;
				int titleY = (barHeight - this.font.lineHeight) / 2 + barTop;
				graphics.setColor(3359846);
				graphics.fillRect(0, barTop, 128, barHeight);
				graphics.setColor(0);
				graphics.drawLine(0, barTop, 128, barTop);
				int bottomLine = barTop + (barHeight - 1);
				graphics.drawLine(0, bottomLine, 128, bottomLine);
				graphics.drawImage(this.title, titleX, titleY, Graphics.TOP | Graphics.LEFT);
			}

			this.paintBorder(graphics);
			this.dirtyFlags ^= 1;
		}
	}

	/**
	 * Leaves the clip set to the given rectangle; any caller that later draws outside that
	 * rectangle must reset the clip first.
	 */
	public void paintBackground(int x, int y, int width, int height, Graphics graphics)
	{
		graphics.setClip(x, y, width, height);
		switch (this.state)
		{
			case 1:
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, 128, 128);
				if (this.background != null)
				{
					// The image is centred vertically on y = 64, and the x value is computed so it is
					// also centred horizontally.
					graphics.drawImage(this.background, (128 - this.background.getWidth()) / 2, 64, Graphics.VCENTER | Graphics.LEFT);
				}
				break;
			default:
				if (this.background != null)
				{
					graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					// Plain fill used when no background image has been loaded.
					graphics.setColor(10066312);
					graphics.fillRect(0, 0, 128, 128);
				}
				break;
		}
	}

	/**
	 * The fill width is progress scaled against total; at progress 0 only the outline is drawn.
	 */
	public void paintProgressBar(int x, int y, int width, int progress, int total, Graphics graphics)
	{
		graphics.setClip(x, y, width, 5);
		graphics.clipRect(x, y, width, 5);
		graphics.setColor(16777215);
		graphics.drawRect(x, y, width, 5);
		if (progress > 0)
		{
			graphics.fillRect(x, y, progress * width / total, 5);
		}
	}

	/**
	 * Scrolls text upward by one pixel per call, starting with the lines at the bottom of the
	 * area, and returns the offset to pass to the next call.
	 */
	public final int drawTextLines(String[] text, int x, int y, int width, int height, int align, Graphics graphics, int offset)
	{
		// Example: with lineHeight 10, 5 lines and height 40, overflow = offset - 70, so offset
		// counts from 0 to 70 and then resets, at the point where the last line reaches y.
		int overflow = offset - text.length * this.font.lineHeight + this.font.lineHeight + this.font.lineHeight - height;
		if (overflow < 0)
		{
			++offset;
		}
		else
		{
			offset = 0;
		}

		int lineX = x;
		int lineY = y + height - this.font.lineHeight - offset;
		int bottom = y + height - this.font.lineHeight;

		for (int index = 0; index < text.length; ++index)
		{
			// Only lines whose top lies strictly between y and bottom are drawn; the rest are
			// skipped whole rather than clipped.
			if (lineY > y && lineY < bottom)
			{
				if (align == Graphics.RIGHT)
				{
					lineX = width - this.font.getTextWidth(text[index]);
				}
				else if (align == Graphics.HCENTER)
				{
					lineX = x + (width - this.font.getTextWidth(text[index])) / 2;
				}

				this.font.drawText(text[index], lineX, lineY, false, graphics);
			}

			lineY += this.font.lineHeight;
		}

		return offset;
	}

	public final int drawScrollingText(String[] text, int x, int y, int width, int height, int align, Graphics graphics, int offset, int step, int totalHeight)
	{
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		// Example with totalHeight 100 and step 36: offset 72 leaves 28, which is ≤ 36, so it
		// drops back to 36, while offset 36 leaves 64 and stays. A negative offset, or text that
		// fits, resets to 0.
		if (offset >= 0 && totalHeight > height)
		{
			if (totalHeight - offset <= step)
			{
				offset = offset - step;
			}
		}
		else
		{
			offset = 0;
		}

		int lineX = x;
		int lineY = y - offset;
		// The clip is widened by 1 px on each side so glyphs at the edges of the width are not cut
		// off.
		graphics.setClip(x - 1, y, width + 2, height);

		for (int index = 0; index < text.length; ++index)
		{
			if (align == Graphics.RIGHT)
			{
				lineX = width - this.font.getTextWidth(text[index]);
			}
			else if (align == Graphics.HCENTER)
			{
				lineX = x + (width - this.font.getTextWidth(text[index])) / 2;
			}

			this.font.drawText(text[index], lineX, lineY, true, graphics);
			lineY += this.font.lineHeight;
		}

		// Restores the caller's clip, which paintBackground had narrowed to the box.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		return offset;
	}

	public final void paintVerticalSlider(int position, int range, int x, int y, int height, Graphics graphics, int color)
	{
		byte cap = 3;
		int bottomCap = y + height - cap;
		graphics.setColor(color);
		graphics.fillRect(x, y, 3, height);
		graphics.drawImage(this.slots[0], x, y, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.slots[1], x, bottomCap + 1, Graphics.TOP | Graphics.LEFT);
		// No thumb is drawn when the text fits (range ≤ 0), which also avoids dividing by zero.
		if (range > 0)
		{
			// Scaled by 1000 and divided back down. Example: height 88 leaves 76 px of travel, and
			// position 36 of range 28 gives 97 (position 125); the clamp below pulls it back to
			// bottomCap - 6 = 104.
			int thumbOffset = (height - (cap + cap + 6)) * position * 1000 / range;
			thumbOffset /= 1000;
			position = y + cap + thumbOffset;
			if (position + 6 >= bottomCap)
			{
				position = bottomCap - 6;
			}

			graphics.setColor(2241348);
			graphics.fillRect(x, position, 3, 6);
		}
	}

	/**
	 * Each requestState method only records the target and resets; the state 0 case in updateState
	 * switches to the target on the next update.
	 */
	private final void requestState9()
	{
		this.nextState = 9;
		this.resetState();
	}

	private final void requestState10()
	{
		// Calls the sound hook before the MenuScreen mode starts.
		this.sound.onTick();
		this.nextState = 10;
		this.resetState();
	}

	public final void requestState4()
	{
		this.nextState = 4;
		this.resetState();
	}

	private final void requestState8()
	{
		this.nextState = 8;
		this.resetState();
	}

	private final void requestState7()
	{
		this.nextState = 7;
		this.resetState();
	}

	private void setSelectedIndex(int index)
	{
		this.selectedIndex = index;
		this.dirtyFlags |= REPAINT_FULL;
	}

	/**
	 * Setting dirtyFlags to 3 makes both layers repaint once the new state is set up. Removing the
	 * five commands that updateCommands adds clears their soft keys until the new state adds its
	 * own.
	 */
	private void resetState()
	{
		this.state = 0;
		this.lines = null;
		this.scrollOffset = 0;
		this.scrollDirection = 0;
		this.options = null;
		this.icons = null;
		this.stepDone = false;
		this.title = null;
		this.dirtyFlags = 3;
		this.removeAllCommands();
	}

	/**
	 * Called from the canvas's soft keys; the command is handled later on the game thread in
	 * handleInput, and notifyAll cuts the frame wait short.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		this.pendingCommand = command;
		synchronized(this.lock)
		{
			this.lock.notifyAll();
		}
	}

	public void onKeyPressed(int keyCode)
	{
        // This also ends the startup splash waits in run.
        this.inputReceived = true;
		this.pendingKeyCode = keyCode;
		synchronized(this.lock)
		{
			this.lock.notifyAll();
		}
	}

	public void onKeyReleased(int keyCode)
	{
		this.pendingReleaseKeyCode = keyCode;
		synchronized(this.lock)
		{
			this.lock.notifyAll();
		}
	}


	public void markAllDirty()
	{
		// Called when the canvas is hidden, so both layers are redrawn once it is shown again.
		this.dirtyFlags |= 3;
	}


	public void onShow()
	{
		// In state 10, MenuScreen keeps its own redraw state.
		if (this.state == 10)
		{
			this.mainMenu.markDirty();
		}
		else
		{
			this.dirtyFlags |= 3;
		}
	}

	public void stopSound()
	{
		this.sound.onExit();
	}

	/**
	 * The left soft key gets the default command (select in state 5, ok in state 9); the right one
	 * gets back in 5, cancel in 7 and 8, and done in 9. The canvas chooses the side from the
	 * command type.
	 */
	private final void updateCommands()
	{
		Command command = this.getDefaultCommand();
		if (command != null)
		{
			this.canvas.addCommand(command);
		}

		switch (this.state)
		{
			case 5:
				this.canvas.addCommand(this.backCommand);
				break;
			case 7:
			case 8:
				this.canvas.addCommand(this.cancelCommand);
				break;
			case 9:
				this.canvas.addCommand(this.doneCommand);
		}
	}

	/**
	 * Also the command that FIRE triggers in states 5 and 9; it is null in every other state.
	 */
	private final Command getDefaultCommand()
	{
		Command command = null;
		switch (this.state)
		{
			case 5:
				command = this.selectCommand;
				break;
			case 9:
				command = this.okCommand;
				break;
		}

		return command;
	}

	private final void removeAllCommands()
	{
		this.canvas.removeCommand(this.backCommand);
		this.canvas.removeCommand(this.cancelCommand);
		this.canvas.removeCommand(this.doneCommand);
		this.canvas.removeCommand(this.selectCommand);
		this.canvas.removeCommand(this.okCommand);
	}
}
