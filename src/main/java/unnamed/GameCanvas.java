package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/* Main canvas - custom soft-button headers */
public class GameCanvas extends FullCanvas
{
	/* ---- members ---- */
	public final GameController owner;
	private Command leftCommand;
	private Command rightCommand;
	private Image[] iconImages;
	private Image separatorImage;
	private int rightIconIndex;
	private int leftIconIndex;
	private int barHeight;
	/**
	 * The y coordinate of the top of the soft-key bar.
	 */
	private int barY;

	/* ---- constructor ---- */
	/* Hook up the back-reference */
	public GameCanvas(GameController owner)
	{
		this.owner = owner;
	}

	/* ---- icon loading ---- */
	/* Pregenerate framed icon images for each standard label */
	public void loadIcons()
	{
		// Switch to bold font for icons
		this.owner.font.setStyle((byte)1);
		// Allocate icon slots
		this.iconImages = new Image[9];
		this.iconImages[0] = this.createIcon(this.owner.strings.labels[4]);  // select
		this.iconImages[1] = this.createIcon(this.owner.strings.labels[5]);  // back
		this.iconImages[2] = this.createIcon(this.owner.strings.labels[6]);  // cancel
		this.iconImages[3] = this.createIcon(this.owner.strings.labels[9]);  // ok
		this.iconImages[4] = this.createIcon(this.owner.strings.labels[10]); // done
		this.iconImages[5] = this.createIcon(this.owner.strings.labels[7]);  // next
		this.iconImages[6] = this.createIcon(this.owner.strings.labels[8]);  // start
		this.iconImages[7] = this.createIcon(this.owner.strings.labels[12]); // save
		this.iconImages[8] = this.createIcon(this.owner.strings.labels[11]); // view
		// Top of the soft-key bar
		this.barY = 127 - this.barHeight;
		// Load separator image for bottom bar
		this.separatorImage = this.owner.strings.loadPng("bm");
	}

	/* Create a framed text label icon */
	private final Image createIcon(String label)
	{
		// Measure text
		int textWidth = this.owner.font.getTextWidth(label);
		// Pad by 4 px wide for left/right border
		int width = textWidth + 4;
		// 2-px tall for top/bottom border
		this.barHeight = this.owner.font.lineHeight + 2;
		if (width < 44)
		{
			// Each icon is at least 44 px wide so the soft keys keep a minimum size for short
			// labels.
			width = 44;
		}
		// Render text on background
		Image image = this.owner.font.renderToImage(label, 3359846, width, this.barHeight, (width - textWidth) / 2);
		Graphics g = image.getGraphics();
		// Light gray top/left edge
		g.setColor(13421772);
		// Drawn one pixel past the image size, so only the top and left edges land inside the
		// image.
		g.drawRect(0, 0, width, this.barHeight);
		// Black bottom/right edge
		g.setColor(0);
		// Shifted by -1, so only the bottom and right edges land inside the image.
		g.drawRect(-1, -1, width, this.barHeight);
		return image;
	}

	/* ---- command management ---- */
	/* Map commands to label indices for the icon lookup */
	public void addCommand(Command command)
	{
		int type = command.getCommandType();
		String label = command.getLabel();
		// Any type other than OK goes to the right slot. A label that matches none of the entries
		// leaves the icon index unchanged.
		if (type == Command.OK) // left soft key
		{
			this.leftCommand = command;
			if (label.equals(this.owner.strings.labels[4]))
			{
				this.leftIconIndex = 0; // select
			}
			else if (label.equals(this.owner.strings.labels[9]))
			{
				this.leftIconIndex = 3; // ok
			}
			else if (label.equals(this.owner.strings.labels[8]))
			{
				this.leftIconIndex = 6; // start
			}
			else if (label.equals(this.owner.strings.labels[11]))
			{
				this.leftIconIndex = 8; // view
			}
		}
		else // right soft key
		{
			this.rightCommand = command;
			if (label.equals(this.owner.strings.labels[5]))
			{
				this.rightIconIndex = 1; // back
			}
			else if (label.equals(this.owner.strings.labels[6]))
			{
				this.rightIconIndex = 2; // cancel
			}
			else if (label.equals(this.owner.strings.labels[10]))
			{
				this.rightIconIndex = 4; // done
			}
			else if (label.equals(this.owner.strings.labels[7]))
			{
				this.rightIconIndex = 5; // next
			}
			else if (label.equals(this.owner.strings.labels[12]))
			{
				this.rightIconIndex = 7; // save
			}
		}
	}

	/* Remove by slot; icon slots go back to -1 (empty) */
	public void removeCommand(Command command)
	{
		// Does nothing for a command that is not currently in either slot.
		if (this.leftCommand != null && this.leftCommand == command)
		{
			this.leftCommand = null;
			this.leftIconIndex = -1;
		}
		else if (this.rightCommand != null && this.rightCommand == command)
		{
			this.rightCommand = null;
			this.rightIconIndex = -1;
		}
	}

	/* Stub - canvas doesn't need to listen on its own */
	public void setCommandListener(CommandListener listener) {}

	/* ---- key handling ---- */
	/* Remap soft keys to commands, pass everything else through */
	public void keyPressed(int keyCode)
	{
		// Soft keys never reach onKeyPressed, so they do not set inputReceived.
		if (keyCode == -6) // LSK
		{
			this.dispatchCommand(this.leftCommand);
		}
		else if (keyCode == -7) // RSK
		{
			this.dispatchCommand(this.rightCommand);
		}
		else
		{
			this.owner.onKeyPressed(keyCode);
		}
	}

	/* Release just forward to update handler */
	public void keyReleased(int keyCode)
	{
		this.owner.onKeyReleased(keyCode);
	}

	/* Map physical keys to standard game actions */
	public int getGameAction(int keyCode)
	{
		int action = super.getGameAction(keyCode);
		// The digit keys 2, 4, 5, 6 and 8 also map to the directions and to fire.
		if (action == UP || keyCode == KEY_NUM2)
		{
			action = UP;
		}
		else if (action == DOWN || keyCode == KEY_NUM8)
		{
			action = DOWN;
		}
		else if (action == LEFT || keyCode == KEY_NUM4)
		{
			action = LEFT;
		}
		else if (action == RIGHT || keyCode == KEY_NUM6)
		{
			action = RIGHT;
		}
		else if (action == FIRE || keyCode == KEY_NUM5)
		{
			action = FIRE;
		}
		return action;
	}

	private final void dispatchCommand(Command command)
	{
		if (command != null)
		{
			this.owner.commandAction(command, this);
		}
	}

	/* ---- painting ---- */
	/* Render game content, then draw the soft-key labels bar */
	public void paint(Graphics graphics)
	{
		// Delegate main render
		this.owner.paintState(graphics);
		// Restricts drawing to the bar so the game content above it is left untouched.
		graphics.setClip(0, this.barY, 128, this.barHeight + 1);
		// Centre separator
		if (this.separatorImage != null && (this.leftCommand != null || this.rightCommand != null))
		{
			// When one slot is empty, a separator is also drawn at that edge below.
			graphics.drawImage(this.separatorImage, 64, 116, Graphics.TOP | Graphics.HCENTER);
		}
		// Left icon
		if (this.leftCommand != null && this.leftIconIndex >= 0)
		{
			graphics.drawImage(this.iconImages[this.leftIconIndex], 0, 127, Graphics.BOTTOM | Graphics.LEFT);
		}
		else if (this.separatorImage != null && this.rightCommand != null)
		{
			// separator at the left edge
			graphics.drawImage(this.separatorImage, 1, 116, Graphics.TOP | Graphics.LEFT);
		}
		// Right icon
		if (this.rightCommand != null && this.rightIconIndex >= 0)
		{
			graphics.drawImage(this.iconImages[this.rightIconIndex], 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
		}
		else if (this.separatorImage != null && this.leftCommand != null)
		{
			// separator at the right edge
			graphics.drawImage(this.separatorImage, 126, 116, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/* Fill rect with arbitrary ARGB by setting direct-graphics color first */
	public void fillColorRect(int argb, int x, int y, int width, int height, Graphics graphics)
	{
		// DirectGraphics takes an alpha value from the top byte, which plain Graphics.setColor
		// cannot do.
		DirectUtils.getDirectGraphics(graphics).setARGBColor(argb);
		graphics.fillRect(x, y, width, height);
	}

	/* Lifecycle hooks forwarded to owner */
	public void hideNotify()
	{
		// Forces a full redraw when the canvas is next shown.
		this.owner.markAllDirty();
	}

	public void showNotify()
	{
		this.owner.onShow();
	}
}
