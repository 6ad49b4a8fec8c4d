package app.core;

public class Engine
{
	public static void initialize()
	{
		ScreenManager.dataStore = new MemoryDataStore();
	}

	public static void start()
	{
		// The game loop runs in GameCanvas and the store is ready after initialize, so nothing
		// more is started.
	}
}
