/** Name argument buffer of Unit's messages (Text holds it). */
public final class Buffers {
    /**
     * The same object as Text.scratchBuffer, so a write through either name is seen through both.
     */
    public static final StringBuffer scratchBuffer = Text.scratchBuffer;
}
