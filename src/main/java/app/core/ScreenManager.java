/*
 * Keeps static display and startup state for a MIDlet: a registry of screens by id, and a stack of
 * displaced screens that pushScreen and popScreen use for navigation. Startup runs once on a
 * background thread. It initializes the engine, starts the game, then calls ensureStarted on the
 * midlet, which must be a SlotMachine. The midlet and dataStore fields must be set before
 * navigation or effect playback. It also offers base64 tables and stream-reading helpers.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

import unnamed.SlotMachine;

public class ScreenManager implements Runnable
{
	public static MIDlet midlet;
	public static int screenId = 1042;
	public static DataStore dataStore;

	private static Hashtable screens = new Hashtable();
	private static Stack screenStack = new Stack();
	public static ScreenManager instance = new ScreenManager();
	public static boolean started = false;
	private static Displayable currentScreen;
	/**
	 * Counts pushScreen calls minus popScreen calls, and decides whether setScreen shows a screen
	 * at once or stacks it.
	 */
	private static int screenDepth;
	private static boolean screenChanged;
	private static byte[] buffer;
	static
	{
		buffer = new byte[32];
	}

	public static void initialize()
	{
		Engine.initialize();
		Input.setMode(8);
	}

	public static void startGame()
	{
		Engine.start();
		playEffect(3);
	}

	public static void registerScreen(int id, Screen screen)
	{
		screens.put(new Integer(id), screen);
	}

	public static Screen getScreen(int id)
	{
		return (Screen) screens.get(new Integer(id));
	}

	public static void setScreen(Display display, Displayable screen)
	{
		screenChanged = true;
		// At depth zero the screen is shown immediately. Inside a pushed screen it is only
		// stacked, so the next popScreen shows it.
		if (screenDepth == 0)
		{
			currentScreen = screen;
			Display.getDisplay(midlet).setCurrent(screen);
		} else
		{
			screenStack.push(screen);
		}
	}

	public static void pushScreen(Displayable screen)
	{
		Display display = Display.getDisplay(midlet);
		// wait until any alert on screen has gone before remembering the current screen
		do
		{
			Displayable displayable = display.getCurrent();
			// While an Alert is current this polls every 500 ms, so an alert is never saved as the
			// screen to return to. A null current screen is not stored.
			if (displayable instanceof Alert) try
			{
				Thread.sleep(500);
			} catch (InterruptedException ie)
			{
			}
			else
			{
				if (displayable != null) screenStack.push(displayable);
				break;
			}
		} while (true);
		currentScreen = screen;
		display.setCurrent(screen);
		// Depth rises even when nothing was stacked, because the current screen was null.
		screenDepth++;
	}

	public static void popScreen()
	{
		Display display = Display.getDisplay(midlet);
		currentScreen = null;
		if (!screenStack.empty())
		{
			currentScreen = (Displayable) screenStack.pop();
			// An Alert on the stack is shown with the entry beneath it as its follow-up screen.
			// That entry must exist, or Stack.pop throws EmptyStackException.
			if (currentScreen instanceof Alert)
			{
				Alert alert = (Alert) currentScreen;
				currentScreen = (Displayable) screenStack.pop();
				display.setCurrent(alert, currentScreen);
			} else
			{
				display.setCurrent(currentScreen);
			}
		}
		// Depth drops even when the stack was empty and nothing was shown.
		screenDepth--;
	}

	public static boolean canDisplay(Canvas canvas)
	{
		return false;
	}

	public static boolean isSupported(String feature)
	{
		return false;
	}

	public static void showError(String message, Throwable e)
	{
		Alert alert = new Alert("error", message, null, AlertType.ERROR);
		// The alert stays until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}

	public static DataInputStream newDataStream(byte[] array, int offset, int length)
	{
		return new DataInputStream(new ByteArrayInputStream(array, offset, length));
	}

	public void launch()
	{
		// Once startup has run, the caller's thread runs directly. The first launch starts a new
		// thread so initialization happens off the caller's thread.
		if (ScreenManager.started)
		{
			run();
		} else
		{
			new Thread(this).start();
		}
	}

	public void run()
	{
		if (!ScreenManager.started)
		{
			// The flag is set before initialization, so later runs go straight to ensureStarted.
			ScreenManager.started = true;
			ScreenManager.initialize();
			ScreenManager.startGame();
		}
		((SlotMachine) ScreenManager.midlet).ensureStarted();
	}

	// reads and discards n bytes in chunks of the shared buffer
	public static final void skipBytes(DataInput in, int n) throws IOException
	{
		// For example, n = 70 with the 32-byte buffer reads 32, 32, then 6 bytes. A zero or
		// negative n reads nothing, and an early end of input throws from readFully.
		while (n > 0)
		{
			int numBytes = Math.min(n, ScreenManager.buffer.length);
			in.readFully(ScreenManager.buffer, 0, numBytes);
			n -= numBytes;
		}
	}

	public static final char[] BASE64_CHARS = new char[64];
	public static final byte[] BASE64_DECODE;

	// base64 alphabet and its reverse lookup table (-1 for characters outside the alphabet)
	static
	{
		int o = 0;
		char c;
		// Upper-case letters, then lower-case letters, then digits fill the first 62 slots, and
		// '+' and '/' complete the 64.
		for (c = 65; c <= 90; ++c) BASE64_CHARS[o++] = c;
		for (c = 97; c <= 122; ++c) BASE64_CHARS[o++] = c;
		for (c = 48; c <= 57; ++c) BASE64_CHARS[o++] = c;
		BASE64_CHARS[o++] = '+';
		BASE64_CHARS[o++] = '/';
		BASE64_DECODE = new byte[128];
		for (int i = 0; i < BASE64_DECODE.length; ++i) BASE64_DECODE[i] = (byte) -1;
		// Each alphabet character has a code below 128, so it indexes the table directly.
		for (int i = 0; i < 64; ++i) BASE64_DECODE[BASE64_CHARS[i]] = (byte) i;
	}

	public static void playEffect(int id)
	{
		// The second argument is read from dataStore, type 1, index 200, defaulting to 2. The
		// looped variant reads index 300 instead.
		Sound2.playSound(id, (int) ScreenManager.dataStore.readValue((short) 1, 200, 2), false);
	}

	public static void playEffectLooped(int id)
	{
		Sound2.playSound(id, (int) ScreenManager.dataStore.readValue((short) 1, 300, 2), true);
	}
}
