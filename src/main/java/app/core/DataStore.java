package app.core;

public abstract interface DataStore
{
	public abstract long readValue(short type, int index, long defaultValue);

	public abstract Record getRecord(int packedIndex);

	public abstract String getString(int index);

	/**
	 * oldSize is passed alongside the replacement record when an existing record is overwritten.
	 */
	public abstract void setRecord(int packedIndex, Record record, int oldSize);

	public abstract void putRecord(int packedIndex, Record record);

	public abstract void writeBytes(short set, int tag, int value, byte[] data);

	public abstract void flush();
}
