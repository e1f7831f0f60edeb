public final class FrameHeader {
  
  public static int version = 1;
  
  public short clipLeft;
  public short clipTop;
  public short clipRight;
  public short clipBottom;
  
  public byte flipX;
  
  public byte flipY;
  
  public byte alpha;
  
}
