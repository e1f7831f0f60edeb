/*
 * Reads a count and then fixed 8-byte records from "/entities.bin" into a static array of
 * FrameHeader, and then searches that array linearly. The bytes go through ResourceReader's shared
 * buffer, two for the count and eight for each record. loadEntities must succeed before the
 * finders can return anything. Each finder returns the first match in file order, or null.
 */
import java.io.IOException;
import java.io.InputStream;

public final class EntityTable
{
	private static FrameHeader[] entities;
	public static int entityCount;

	public static final boolean loadEntities()
	{
		// Zeroed first so that, if reading the count fails, the finders loop over nothing.
		entityCount = 0;

		try
		{
			InputStream s = App.getResourceLogged("/entities.bin");
			ResourceReader.fillBuffer(s, 2);
			entityCount = ResourceReader.readShort();
			entities = new FrameHeader[entityCount];

			// Every slot is allocated before any record is read, so a read failure part way
			// through leaves entries with default field values rather than nulls.
			for (int i = 0; i < entityCount; i++)
			{
				entities[i] = new FrameHeader();
			}

			for (int i = 0; i < entityCount; i++)
			{
				FrameHeader e = entities[i];
				// Record layout: a little-endian short code, three signed bytes, then three
				// unsigned bytes.
				ResourceReader.fillBuffer(s, 8);
				e.entityCode = ResourceReader.readShort();
				e.flipX = ResourceReader.readByte();
				e.flipY = ResourceReader.readByte();
				e.alpha = ResourceReader.readByte();
				e.nameId = ResourceReader.readUnsignedByte();
				e.clipRight = ResourceReader.readUnsignedByte();
				e.descId = ResourceReader.readUnsignedByte();
			}

			s.close();
			return true;
		}
		catch (IOException ex)
		{
			App.showError(ex, 0x12);
		}

		return false;
	}

	public static final FrameHeader findEntity(int category, int subtype)
	{
		// Passes -1 as the variant, which makes findEntityExact ignore the alpha field.
		return findEntityExact(category, subtype, -1);
	}

	public static final FrameHeader findEntityExact(int category, int subtype, int variant)
	{
		for (int i = 0; i < entityCount; i++)
		{
			if (entities[i].flipX == category && entities[i].flipY == subtype && (variant == -1 || entities[i].alpha == variant))
			{
				return entities[i];
			}
		}

		return null;
	}

	public static final FrameHeader findEntityByCode(int searchCode)
	{
		for (int i = 0; i < entityCount; i++)
		{
			if (entities[i].entityCode == searchCode)
			{
				return entities[i];
			}
		}

		return null;
	}
}
