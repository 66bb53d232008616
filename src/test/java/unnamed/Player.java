package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import ng.CrimeScene;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as the host does, and plays it with key
 * codes on the GameCanvas. Screen numbers are GameController's and MenuScreen's own states.
 */
public class Player
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_5 = 53;

	public final GameCanvas canvas;
	public final GameController game;

	private Player(GameCanvas canvas)
	{
		this.canvas = canvas;
		this.game = canvas.owner;
	}

	/** Starts the MIDlet; a key press cuts the splash screens short. */
	public static Player start() throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		Thread host = new Thread()
		{
			public void run()
			{
				org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "ng.CrimeScene"});
			}
		};
		host.setDaemon(true);
		host.start();
		long deadline = System.currentTimeMillis() + 20000;
		while (CrimeScene.display == null || !(CrimeScene.display.getCurrent() instanceof GameCanvas))
		{
			check(deadline);
			Thread.sleep(20);
		}
		Player player = new Player((GameCanvas) CrimeScene.display.getCurrent());
		player.canvas.keyPressed('1');
		player.canvas.keyReleased('1');
		while (player.top() != 3)
		{
			check(deadline);
			Thread.sleep(20);
		}
		return player;
	}

	/** Starts the MIDlet and opens the title menu. */
	public static Player atTitleMenu() throws Exception
	{
		Player player = start();
		player.press(KEY_5);
		return player;
	}

	/** Starts a new case and reads the intro, up to stage 0's screen. */
	public static Player newCase() throws Exception
	{
		Player player = atTitleMenu();
		player.choose(0);
		player.press(FIRE);
		return player;
	}

	/** Starts a new case, finds one lead on stage 0, then saves and leaves from the PDA menu. */
	public static Player afterSaving() throws Exception
	{
		Player player = newCase();
		player.ask(0, 2);
		player.leave();
		player.press(SOFT_RIGHT);
		return player;
	}

	/** Starts a new case and asks stage 0 the questions that open the police office on leaving. */
	public static Player afterStageZero() throws Exception
	{
		Player player = newCase();
		int[][] questions = {{0, 2}, {1, 2}, {1, 3}, {1, 4}, {2, 0}, {2, 1}, {2, 2}};
		for (int i = 0; i < questions.length; i++)
		{
			player.ask(questions[i][0], questions[i][1]);
		}
		player.leave();
		return player;
	}

	private static void check(long deadline)
	{
		if (System.currentTimeMillis() > deadline)
		{
			throw new AssertionError("the game did not get there in time");
		}
	}

	public static Object field(Object target, String name)
	{
		try
		{
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(target);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	private int number(Object target, String name)
	{
		return ((Number) field(target, name)).intValue();
	}

	/** GameController's state: 3 "press 5", 5 title menu, 7/8 help, 9 warning, 10 in the game. */
	public int top()
	{
		return number(game, "state");
	}

	/** MenuScreen's state, while in the game. */
	public int screen()
	{
		return number(game.mainMenu, "state");
	}

	/** The cursor of the current list, or of the current column on the stage screen. */
	public int cursor()
	{
		if (top() != 10)
		{
			return number(game, "selectedIndex");
		}
		int selected = number(game.mainMenu, "selected");
		if (screen() == 2)
		{
			return (selected >> (8 * (column() - 1))) & 0xFF;
		}
		return selected;
	}

	public int column()
	{
		return number(game.mainMenu, "column");
	}

	public void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		settle();
	}

	/** Waits until the key is handled and the screen is built, over three frames. */
	public void settle()
	{
		long deadline = System.currentTimeMillis() + 10000;
		long last = game.frameStartTime;
		int quiet = 0;
		while (quiet < 3)
		{
			check(deadline);
			try
			{
				Thread.sleep(2);
			}
			catch (InterruptedException e)
			{
			}
			// a key release with no key wakes the game loop, so the frames come without waiting
			canvas.keyReleased(0);
			if (game.frameStartTime != last)
			{
				last = game.frameStartTime;
				quiet = idle() ? quiet + 1 : 0;
			}
		}
	}

	private boolean idle()
	{
		int top = top();
		return number(game, "pendingKeyCode") == 0 && game.pendingCommand == null
				&& ((Boolean) field(game, "stepDone")).booleanValue() && top != 0 && top != 4
				&& (top != 10 || (screen() != 0 && ((Boolean) field(game.mainMenu, "built")).booleanValue()));
	}

	/** Moves the cursor down to the entry and picks it with fire. */
	public void choose(int index)
	{
		for (int i = 0; i < 40 && cursor() != index; i++)
		{
			press(DOWN);
		}
		if (cursor() != index)
		{
			throw new AssertionError("no entry " + index);
		}
		press(FIRE);
	}

	/** Reads each event message in turn and returns them; Select goes back each time. */
	public Vector messages()
	{
		Vector texts = new Vector();
		for (int i = 0; i < 40 && top() == 10 && screen() == 22; i++)
		{
			texts.addElement(join(game.lines));
			press(FIRE);
		}
		if (top() == 10 && screen() == 22)
		{
			throw new AssertionError("stuck on the message screen: Select does not go back");
		}
		return texts;
	}

	public static String join(String[] lines)
	{
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; lines != null && i < lines.length; i++)
		{
			buffer.append(i > 0 ? " " : "").append(lines[i]);
		}
		return buffer.toString();
	}

	/** On the stage screen: asks the active item its question at that position; returns the answer. */
	public String ask(int item, int position)
	{
		Item target = game.gameState.getCurrentNode().getItem(item);
		choose(item);
		choose(0);
		int index = 0;
		while (index < target.getMask() && target.getSlotIndex(index) != position)
		{
			index++;
		}
		if (index == target.getMask())
		{
			throw new AssertionError("question " + position + " is not open");
		}
		return answer(index);
	}

	/** On the stage screen: shows the active item a lead; returns its reply. */
	public String show(int item, int lead)
	{
		choose(item);
		choose(1);
		if (column() != 3)
		{
			throw new AssertionError("no lead entry: leads found on this screen show when it is next entered");
		}
		String[] visible = game.gameState.getVisibleNames();
		int index = 0;
		while (!visible[index].equals(game.strings.menuItems[lead]))
		{
			index++;
		}
		return answer(index);
	}

	private String answer(int index)
	{
		choose(index);
		messages();
		String answer = join(game.lines);
		// back to column 1
		for (int i = 0; i < 10 && column() > 1; i++)
		{
			press(SOFT_RIGHT);
		}
		if (column() > 1)
		{
			throw new AssertionError("stuck in column " + column() + " of the stage screen: the right soft key does not step back");
		}
		return answer;
	}

	/** From the stage screen, leaves for the PDA menu through the last column-1 entry. */
	public void leave()
	{
		choose((number(game.mainMenu, "itemCount") & 0xFF) - 1);
	}

	/** From the PDA menu: opens the map, moves the cursor to the place and enters it. */
	public void enter(int node)
	{
		choose(0);
		messages();
		int row = game.gameState.nodes[node].mapCell / 4;
		int col = game.gameState.nodes[node].mapCell % 4;
		for (int i = 0; i < 30 && game.gameState.currentNode != node; i++)
		{
			// toward the place's row first, then its column; another key where that one is stuck
			int selected = number(game.mainMenu, "selected");
			int[] keys = {selected >> 16 < row ? DOWN : UP, (selected & 0xFFFF) < col ? RIGHT : LEFT,
					selected >> 16 < row ? UP : DOWN, (selected & 0xFFFF) < col ? LEFT : RIGHT};
			for (int k = 0; k < keys.length && number(game.mainMenu, "selected") == selected; k++)
			{
				if (k > 0 || selected >> 16 != row)
				{
					press(keys[k]);
				}
			}
		}
		press(FIRE);
		if (screen() == 1)
		{
			press(FIRE);
		}
		messages();
	}
}
