/*
 * Saves and restores one script-driven sprite move to a stream, so write and read must keep the
 * same field order and widths. The screen is stored as its index in GameWorld.soundChannels. The
 * start time is stored relative to App.elapsedStart, so a move in progress resumes with the same
 * time left.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A sprite moved by a script (GameWorld.claimAnimation / stepAnimation).
public final class AnimSlot {
    public int count; // thing + 1, 0 = free
    public Screen screen;
    public int startTime;
    public int duration;
    public int startX;
    public int startY;
    public int startZ;
    public int endX;
    public int endY;
    public int endZ;
    public int startScale;
    public int endScale;
    public int flags; // 1 = do not resume the screen when done
    public int wobble; // mirror flips over the move, in 1/32

    public final void write(DataOutputStream out) throws IOException {
        int owner;
        // Scans the first 19 channels for this screen; if none matches, the loop ends with owner
        // 19.
        for(owner = 0; owner < 19 && GameWorld.soundChannels[owner] != screen; owner++) {
        }
        out.writeShort(count);
        out.writeByte(owner);
        // Example: startTime 10500 with elapsedStart 10000 writes 500; read with elapsedStart 2000
        // gives 2500.
        out.writeInt(startTime - App.elapsedStart);
        out.writeInt(duration);
        // Coordinates and scales are written as 16-bit values, and readShort sign-extends them
        // back.
        out.writeShort(startX);
        out.writeShort(startY);
        out.writeShort(startZ);
        out.writeShort(endX);
        out.writeShort(endY);
        out.writeShort(endZ);
        out.writeShort(startScale);
        out.writeShort(endScale);
        out.writeByte(flags);
        out.writeShort(wobble);
    }

    public final void read(DataInputStream in) throws IOException {
        count = in.readShort();
        screen = GameWorld.soundChannels[in.readByte()];
        startTime = App.elapsedStart + in.readInt();
        duration = in.readInt();
        startX = in.readShort();
        startY = in.readShort();
        startZ = in.readShort();
        endX = in.readShort();
        endY = in.readShort();
        endZ = in.readShort();
        startScale = in.readShort();
        endScale = in.readShort();
        flags = in.readByte();
        wobble = in.readShort();
    }
}
