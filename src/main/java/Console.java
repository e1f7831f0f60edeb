import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

// Record stores (one record per store) and the facing codes of the map data.
public final class Console {

    // facing code 0..3 -> view angle (GameWorld.startLevel's table)
    private static final short[] CODE_ANGLES = {128, 0, 64, 192};
    // quarter turn (0, 64, 128, 192) -> facing code
    private static final byte[] QUARTER_CODES = {1, 2, 0, 3};

    // The record of store name, as a stream; throws when the store is missing or empty
    public static final DataInputStream openStream(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            // Only the first enumerated record is read; the bytes are copied out before finally
            // closes the store, which it does even when reading throws.
            return new DataInputStream(new ByteArrayInputStream(rs.enumerateRecords(null, null, false).nextRecord()));
        } finally {
            rs.closeRecordStore();
        }
    }

    // Writes data as the record of store name, creating the store
    public static final void saveData(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            // The first save adds the record and later ones overwrite it, so the store always
            // holds one record.
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(rs.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * True when store name exists and holds a record; any failure answers false.
     */
    public static final boolean hasRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            int n = rs.getNumRecords();
            rs.closeRecordStore();
            return n > 0;
        } catch (Exception ex) {
            return false;
        }
    }

    // Deletes store name; a missing store is no error
    public static final void deleteStore(String name) throws RecordStoreException {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreNotFoundException ex) {
        }
    }

    // Empties store name, keeping (or making) the store so the save set stays whole; ignores every error
    public static final void deleteRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            RecordEnumeration e = rs.enumerateRecords(null, null, false);
            while (e.hasNextElement())
                rs.deleteRecord(e.nextRecordId());
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // The facing code 0..3 nearest to view angle (0..255)
    public static final int nearestCode(int angle) {
        // Rounds to the nearest quarter turn: +32 then >>6 gives 0..4, and & 3 folds 4 back to 0.
        // Angle 100 gives 132 >> 6 = 2 (128), code 0; 240 gives 4 & 3 = 0 (angle 0), code 1.
        return QUARTER_CODES[(angle + 32) >> 6 & 3];
    }

    // The view angle a camera keyframe takes for a facing code of the map data
    public static final int packColor(int code) {
        // Code & 3 keeps any int in range; packColor(nearestCode(a)) is a rounded to the nearest
        // quarter turn.
        return CODE_ANGLES[code & 3];
    }
}
