/**
 * Plain data holder: four public short fields, three public byte fields and one static int, with
 * no methods.
 */
public final class FrameHeader {
  
  public static int version = 1;
  
  public short entityCode;
  public short nameId;
  public short clipRight;
  public short descId;
  
  public byte flipX;
  
  public byte flipY;
  
  public byte alpha;
  
}
