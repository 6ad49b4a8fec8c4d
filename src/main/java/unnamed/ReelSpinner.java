/*
 * Background thread that plays the SlotMachine sound indexed by state, on 100 ms ticks while
 * soundOn is set. States 4 to 7 advance only every eighth tick. setState queues a sound. Most
 * states play once and go idle, while state 2 restarts its sound every eight advances until the
 * state changes.
 */
package unnamed;

public class ReelSpinner implements Runnable
{
	public int state;
	public boolean idle;
	public int counter;
	public int holdTicks;
	private final SlotMachine machine;

	public ReelSpinner(SlotMachine machine)
	{
		this.machine = machine;
		idle = true;
		holdTicks = 0;
		counter = 0;
		state = 0;
		new Thread(this).start();
	}

	public void setState(int state)
	{
		this.state = state;
		idle = false;
	}

	public void run()
	{
		do
		{
			if (machine.soundOn)
			{
				if (state != 5 && state != 4 && state != 7 && state != 6)
				{
					advance();
				} else if (counter++ >= 7)
				{
					advance();
					counter = 0;
				}
			}
			try
			{
				Thread.sleep(100);
			} catch (Exception e)
			{
			}
		} while (true);
	}

	private void advance()
	{
		if (!idle)
		{
			if (state == 2)
			{
				if (holdTicks == 0)
				{
					SlotMachine.getSounds(machine)[state].stop();
					SlotMachine.getSounds(machine)[state].play(1);
				}
				if (holdTicks++ >= 7) holdTicks = 0;
			} else
			{
				SlotMachine.getSounds(machine)[state].play(1);
				// Clearing holdTicks makes the next state-2 sound start on its first advance.
				if (state == 3) holdTicks = 0;
				machine.spinSoundPlayed = false;
				idle = true;
			}
		}
	}
}
