// Stand-in for the Nokia phone API (Nokia UI API), which no registry serves.
package com.nokia.mid.sound;

public interface SoundListener
{
	public void soundStateChanged(Sound sound, int event);
}
