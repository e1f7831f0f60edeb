/*
 * Holds one monster's state. Three 4-bit values, level, stage and code pack into a single int for
 * saving. The battle state is a Stats object, three unit slots, a target, counters and status
 * flags. resetAll clears the battle state through clearStatus but leaves the packed fields alone,
 * which only clearPacked zeroes.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Monster
{
	public static int version = 1;
	
	public byte nibble0;
	public byte nibble1;
	public byte nibble2;
	public int stage;
	public int level;
	public int code;
	public Stats stats = new Stats();
	public Unit slotA;
	public Unit slotB;
	public Unit slotC;
	public Unit targetUnit;
	public int index;
	public int turns;
	public int power;
	public short statusFlags;
	public short moveId;

	public final void clearStatus()
	{
		// Bit 0x4 makes the stats double back before the flags are wiped; clearing the flags first
		// would skip that step. Halving drops the low bit, so 7 halved and doubled comes back as
		// 6.
		if ((statusFlags & 0x4) != 0)
		{
			stats.scaleStats(false);
		}

		statusFlags = 0;
	}

	public final void resetAll()
	{
		clearStatus();
		targetUnit = null;
		slotA = null;
		slotB = null;
		slotC = null;
		power = 0;
		index = 0;
		turns = 0;
		statusFlags = 0;
		moveId = 0;
	}

	public final void writePacked(DataOutputStream out) throws IOException
	{
		// Bits 0-3, 4-7 and 8-11 hold the nibbles, 12-16 level, 17-21 stage and 22-31 code.
		// Nothing masks the values here, so each must already fit its width. Example: level 3,
		// stage 2, code 5 gives 12288 + 262144 + 20971520 = 21245952.
		int val = (nibble0) | ((nibble1) << 4) | ((nibble2) << 8) | ((level) << 12) | ((stage) << 17) | ((code) << 22);
		out.writeInt(val);
	}

	public final void readPacked(DataInputStream in) throws IOException
	{
		int val = in.readInt();
		nibble0 = (byte)(val & 0xF);
		nibble1 = (byte)((val >> 4) & 0xF);
		nibble2 = (byte)((val >> 8) & 0xF);
		level = ((val >> 12) & 0x1F);
		stage = ((val >> 17) & 0x1F);
		// The mask undoes the sign extension of the arithmetic shift, so a code with bit 31 set
		// still reads back as 0..1023.
		code = ((val >> 22) & 0x3FF);
	}

	public final void clearPacked()
	{
		nibble0 = 0;
		nibble1 = 0;
		nibble2 = 0;
		stage = 0;
		level = 0;
		code = 0;
	}
}
