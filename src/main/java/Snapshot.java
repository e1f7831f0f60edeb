/**
 * Holds plain fields, including a six-slot short array, and has no behaviour.
 */
public final class Snapshot
{
	public static int version = 1;
	
	public int flags;
	public int thing;
	public int vertex;
	public short[] counts = new short[6];
	public int width;
}
