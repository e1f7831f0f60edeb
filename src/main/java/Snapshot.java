public final class Snapshot
{
	public static int version = 1;
	
	public int height;
	public int depth;
	public int offset;
	public short[] counts = new short[6];
	public int width;
}
