/*
 * Full-screen canvas that hands painting to a SlotMachine and runs in one of two modes, chosen by
 * bit 4096 of flags. With that bit set, a thread repaints and updates the game every frameDelay ms
 * while gameRunning holds, and keys go to the machine. Without it, the thread waits up to timeout
 * ms, or until a key release, then passes flags | 1024 to handleCommand.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable
{
	private SlotMachine machine;
	private int timeout;
	private int flags;

	public GameCanvas(SlotMachine machine, int timeout, int flags)
	{
		this.machine = machine;
		this.timeout = timeout;
		this.flags = flags;
		new Thread(this).start();
	}

	public void paint(Graphics graphics)
	{
		machine.paint(graphics);
	}

	public void keyPressed(int keyCode)
	{
		if ((flags & 4096) != 0) machine.handleKey(keyCode);
	}

	public void keyRepeated(int keyCode)
	{
	}

	public void keyReleased(int keyCode)
	{
		if ((flags & 4096) != 0) machine.handleKeyRelease(keyCode);
		else
		{
			// A key release replaces the flags with 3 and wakes the waiting thread early, so
			// handleCommand then receives 1027.
			flags = 3;
			synchronized (this)
			{
				notifyAll();
			}
		}
	}

	public void run()
	{
		if ((flags & 4096) != 0)
		{
			do
			{
				if (!SlotMachine.gameRunning) return;
				if (SlotMachine.gameReady)
				{
					repaint();
					machine.updateGame();
					try
					{
						Thread.sleep(SlotMachine.frameDelay);
					} catch (Exception e)
					{
					}
				}
			} while (true);
		} else
		{
			synchronized (this)
			{
				try
				{
					wait(timeout);
				} catch (Exception e)
				{
				}
			}
			machine.handleCommand(flags | 1024, false);
		}
	}

	public void hideNotify()
	{
		// Leaving the screen only pauses the game and silences it when the screen state is 2.
		if (machine.getScreenState() == 2)
		{
			SlotMachine.paused = true;
			machine.soundOn = false;
		}
	}

	public void showNotify()
	{
		machine.getScreenState();
	}
}
