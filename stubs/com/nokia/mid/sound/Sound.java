// Stand-in for the Nokia phone API (Nokia UI API), which no registry serves.
package com.nokia.mid.sound;

/**
 * A silent sound: it keeps its gain and whether it is playing, and tells its listener of each
 * change (0 playing, 1 stopped). lastPlayed is the sound the speaker was last told to play.
 */
public class Sound
{
	public static Sound lastPlayed;
	public int gain;
	public boolean playing;
	public int loops;
	private SoundListener listener;

	public Sound(byte[] data, int type)
	{
	}

	public void play(int loop)
	{
		playing = true;
		loops = loop;
		lastPlayed = this;
		if (listener != null) listener.soundStateChanged(this, 0);
	}

	public void stop()
	{
		playing = false;
		if (listener != null) listener.soundStateChanged(this, 1);
	}

	public void setGain(int gain)
	{
		this.gain = gain;
	}

	public void setSoundListener(SoundListener listener)
	{
		this.listener = listener;
	}
}
