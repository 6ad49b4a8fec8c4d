/*
 * Holds one static mode, shared by every caller, that setMode overwrites.
 */
package app.core;

public class Input
{
	public static int mode;

	public static void setMode(int mode)
	{
		Input.mode = mode;
	}
}
