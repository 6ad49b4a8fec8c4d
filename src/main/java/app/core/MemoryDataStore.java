package app.core;

import java.util.Hashtable;

import unnamed.SlotMachine;

/**
 * A DataStore kept in memory. Records stand under their packed index: set or type in the high 16
 * bits, tag or index in the low 16.
 */
public class MemoryDataStore implements DataStore
{
	private Hashtable records = new Hashtable();

	private static int pack(short set, int index)
	{
		return set << 16 | index & 65535;
	}

	public long readValue(short type, int index, long defaultValue)
	{
		Record record = getRecord(pack(type, index));
		return record == null ? defaultValue : record.value;
	}

	public Record getRecord(int packedIndex)
	{
		return (Record) records.get(new Integer(packedIndex));
	}

	public String getString(int index)
	{
		return SlotMachine.getString(index);
	}

	public void setRecord(int packedIndex, Record record, int oldSize)
	{
		putRecord(packedIndex, record);
	}

	public void putRecord(int packedIndex, Record record)
	{
		records.put(new Integer(packedIndex), record);
	}

	public void writeBytes(short set, int tag, int value, byte[] data)
	{
		putRecord(pack(set, tag), new Record(value, data));
	}

	public void flush()
	{
		// a store in memory has nothing to write
	}
}
