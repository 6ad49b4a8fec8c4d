package app.core;

/**
 * The entry that a DataStore keeps: an int value and its bytes.
 */
public class Record
{
	public int value;
	public byte[] data;

	public Record(int value, byte[] data)
	{
		this.value = value;
		this.data = data;
	}
}
