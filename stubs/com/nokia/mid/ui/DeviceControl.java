// Stand-in for the Nokia phone API (Nokia UI API), which no registry serves.
package com.nokia.mid.ui;

/**
 * The backlight: it keeps the level it was last given.
 */
public class DeviceControl
{
	public static int lightLevel;

	public static void setLights(int num, int level)
	{
		lightLevel = level;
	}
}
