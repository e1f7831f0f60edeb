/*
 * Decodes little-endian resource data through one static 256-byte buffer and a cursor. fillBuffer
 * loads bytes from a stream and resets the cursor, and the read methods consume values and advance
 * it. The second mode opens "/tables.bin", reads a 21-entry header of offsets and serves typed
 * arrays by index. seekPos tracks how far past the header the stream has gone, so tables must be
 * requested with non-decreasing offsets between openTables and closeTables. All of this state is
 * static and shared by every caller.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{
	public static int version = 1;
	
	/**
	 * The length of 256 also sets the chunk size used by readChunks and by the array readers.
	 */
	public static final byte[] buffer = new byte[256];
	public static int readPos = 0;

	private static InputStream stream;
	private static short[] seekTable;
	private static int seekPos;

	/**
	 * Loops because InputStream.read may return fewer bytes than asked. Each read lands at offs
	 * plus the bytes already read, and the loop stops early at end of stream.
	 */
	public static final int readFully(InputStream stream, byte[] data, int offs, int len) throws IOException
	{
		int remaining = len;

		int n;
		while (remaining > 0)
		{
			if ((n = stream.read(data, offs + len - remaining, remaining)) < 0)
			{
				break;
			}

			remaining -= n;
		}

		return len;
	}

	public static final void fillBuffer(InputStream stream, int len) throws IOException
	{
		readPos = 0;
		readFully(stream, buffer, 0, len);
	}

	public static final void readChunks(InputStream stream, int len) throws IOException
	{
		// Discards len bytes in buffer-sized pieces; for example, len 600 reads 256, 256, then 88.
		for (int pos = 0; pos < len; pos += buffer.length)
		{
			fillBuffer(stream, pos + buffer.length > len ? len - pos : buffer.length);
		}
	}

	public static final byte readByte()
	{
		return buffer[readPos++];
	}

	public static final short peekByte(int pos)
	{
		return (short)(buffer[pos] & 0xFF);
	}

	public static final short readUnsignedByte()
	{
		return (short)(buffer[readPos++] & 0xFF);
	}

	public static final short peekShort(int pos)
	{
		// Low byte first and the cursor does not move; bytes 0x34, 0x12 give 0x1234. The result is
		// signed, so values above 0x7FFF come back negative.
		return (short)((buffer[pos] & 0xFF) + ((buffer[pos + 1] << 8) & 0xFF00));
	}

	public static final short readShort()
	{
		short val = (short)((buffer[readPos] & 0xFF) + ((buffer[readPos + 1] << 8) & 0xFF00));
		readPos += 2;
		return val;
	}

	public static final int readUnsignedShort()
	{
		int val = ((buffer[readPos] & 0xFF) + ((buffer[readPos + 1] << 8) & 0xFF00));
		readPos += 2;
		return val;
	}

	public static final int readInt()
	{
		int v = ((buffer[readPos + 3] << 24) & 0xFF000000) | ((buffer[readPos + 2] << 16) & 0xFF0000) | ((buffer[readPos + 1] << 8) & 0xFF00) | (buffer[readPos + 0] & 0xFF);
		readPos += 4;
		return v;
	}

	public static final short readScaledByte()
	{
		// Unsigned byte times 8; for example, 200 becomes 1600.
		short val = (short)((buffer[readPos] & 0xFF) << 3);
		readPos++;
		return val;
	}

	/**
	 * Builds count triples of (fileId, offset, size) from 3-byte records, each a signed id byte
	 * and an unsigned short offset. A nonzero offset sets the size of the previously stored entry,
	 * as this offset minus that entry's offset. A record with id -1 is not stored, but its offset
	 * can still close the entry before it. The first record needs offset 0, since otherwise index
	 * i*3-1 would be -1.
	 */
	public static final int[] loadTable(String fileName) throws IOException
	{
		InputStream s = App.getResourceLogged(fileName);

		// read entry count
		fillBuffer(s, 2);
		int count = readShort();
		int[] table = new int[count * 3];
		int data = 0;
		int i = 0;

		do
		{
			// 255 bytes is a multiple of 3, so a record never splits across two fills.
			data = buffer.length - 1;

			if (i * 3 + data > count * 3)
			{
				// Example with count 100: the first fill reads 255 bytes and stores 85 entries.
				// Then 255+255 > 300, so the next fill reads (100-85)*3 = 45 bytes.
				data = (count - i) * 3;
			}

			fillBuffer(s, data);

			for (int index = 0; index < data; index += 3)
			{
				byte fileId = readByte();
				int off;

				// each record is a flag byte followed by an offset;
				// an entry's size is the next offset minus its own

				if ((off = readUnsignedShort()) != 0)
				{
					table[i * 3 - 1] = off - table[i * 3 - 2];
				}

				if (fileId != -1)
				{
					table[i * 3 + 0] = fileId;
					table[i * 3 + 1] = off;
					i++;
				}
			}
		}
		while (i != count);

		// close off last entry
		fillBuffer(s, 3);
		// The trailing record's id byte is ignored; only its offset is needed, to size the last
		// stored entry.
		readByte();
		table[i * 3 - 1] = readUnsignedShort() - table[i * 3 - 2];
		s.close();
		return table;
	}

	public static final InputStream openTables() throws Exception
	{
		InputStream stream = App.getResourceLogged("/tables.bin");
		// 0x2A bytes is 42, exactly the 21 two-byte header offsets read below.
		readFully(stream, buffer, 0, 0x2A);

		seekTable = new short[21];

		for (int i = 0; i < seekTable.length; i++)
		{
			seekTable[i] = peekShort(i * 2);
		}

		// Offsets count from the end of the header, which is where the stream now sits.
		seekPos = 0;
		return ResourceReader.stream = stream;
	}

	public static final void seekTo(int index) throws Exception
	{
		int target = seekTable[index];

		// The stream can only skip forward, so an earlier offset cannot be reached.
		if (target < seekPos)
		{
			throw new Exception("seekTable seeking backwards");
		}

		// Example: seekPos 100 and target 340 skip 256 and then 84 bytes.
		readChunks(stream, target - seekPos);
		seekPos = target;
	}

	public static final void closeTables()
	{
		try
		{
			// Close errors are ignored, and the references are dropped either way.
			stream.close();
		}
		catch (Exception ex)
		{
		}
		stream = null;
		seekTable = null;
		System.gc();
	}

	/**
	 * Each table is a 2-byte little-endian length followed by its data. Any failure is reported
	 * through App.showError, and the method returns whatever was assigned, null if the failure
	 * came before allocation.
	 */
	public static final byte[] readByteArray(int index)
	{
		byte[] data = null;

		try
		{
			seekTo(index);

			fillBuffer(stream, 2);
			// A length above 32767 reads as negative, and the resulting array exception falls into
			// the catch below.
			data = new byte[readShort()];

			readFully(stream, data, 0, data.length);
			// Advancing seekPos past the length and data keeps the next seekTo distance correct.
			seekPos += 2 + data.length;
		}
		catch (Exception ex)
		{
			App.showError(ex, 0x4D);
		}

		return data;
	}

	public static final short[] readShortArray(int index)
	{
		short[] data = null;
		int count;

        // fetch count
		try
		{
			seekTo(index);

			fillBuffer(stream, 2);
			data = new short[readShort()];

			// Two bytes per element. Every chunk is even because 256 and count both are, so no
			// short splits across fills. Example: 200 shorts are 400 bytes, read as 256 and then
			// 144.
			count = data.length * 2;

            // read data
			int chunk = 0;
			int dest = 0;

			for (int i = 0; i < count; i += chunk)
			{
				chunk = buffer.length;

				if (i + chunk > count)
				{
					chunk = count - i;
				}

				fillBuffer(stream, chunk);

				for (int j = 0; j < chunk; j += 2)
				{
					data[dest++] = readShort();
				}
			}

			seekPos += 2 + count;
		}
		catch (Exception ex)
		{
			App.showError(ex, 0x4D);
		}

		return data;
	}

	public static final int[] readIntArray(int index)
	{
		int[] data = null;

		try
		{
			seekTo(index);
			fillBuffer(stream, 2);

			data = new int[readShort()];
			// Four bytes per element, and 256 is divisible by 4, so no int splits across fills.
			int count = data.length * 4;
			int chunk = 0;
			int dest = 0;

			for (int i = 0; i < count; i += chunk)
			{
				chunk = buffer.length;

				if (i + chunk > count)
				{
					chunk = count - i;
				}

				fillBuffer(stream, chunk);

				for (int j = 0; j < chunk; j += 4)
				{
					data[dest++] = readInt();
				}
			}

			seekPos += 2 + count;
		}
		catch (Exception ex)
		{
			App.showError(ex, 0x4D);
		}

		return data;
	}
}
