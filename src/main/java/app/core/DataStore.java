/*
 * Declares indexed storage: typed value reads with a default, records by packed index, strings,
 * tagged byte writes and a flush.
 */
package app.core;

public interface DataStore
{
	public long readValue(short type, int index, long defaultValue);

	public Record getRecord(int packedIndex);

	public String getString(int index);

	public void setRecord(int packedIndex, Record record, int oldSize);

	public void putRecord(int packedIndex, Record record);

	public void writeBytes(short set, int tag, int value, byte[] data);

	public void flush();
}
