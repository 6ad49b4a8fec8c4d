package app.core;

import java.io.InputStream;

import com.nokia.mid.sound.Sound;

public class Sound2
{
	/**
	 * Plays /sounds/id.ott once, or looping when loop is set. A missing file is skipped quietly.
	 */
	public static void playSound(int id, int volume, boolean loop)
	{
		try
		{
			InputStream is = Sound2.class.getResourceAsStream(new StringBuffer().append("/sounds/").append(id).append(".ott").toString());
			byte[] data = new byte[id == 0 ? 150 : 100];
			is.read(data);
			is.close();
			Sound sound = new Sound(data, 1);
			sound.setGain(volume);
			sound.play(loop ? 0 : 1);
		} catch (Exception e)
		{
		}
	}
}
