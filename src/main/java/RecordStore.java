/*
 * Wraps jar resource loading and the javax.microedition.rms record store API in static helpers
 * that take a store name, open the store on each call and close it again before returning. Errors
 * in create, read and both writes are caught and dropped, so a caller sees a null from read or
 * simply no change. Assets keeps its whole save as one 16-byte record and uses intToBytes and
 * bytesToInt to pack and unpack each int. The rms class is written fully qualified everywhere
 * because this class has the same simple name.
 */
import java.io.DataInputStream;
import java.io.InputStream;

// jar resources and rms records.
public final class RecordStore {

    /**
     * Private so the class is only used through its static helpers.
     */
    private RecordStore() { }

    // open a jar resource, null where missing.
    public static DataInputStream openResource(String name) {

        // This class sits in the default package, so a name without a leading slash is looked up
        // from the jar root.
        InputStream in = RecordStore.class.getResourceAsStream(name);
        return in == null ? null : new DataInputStream(in);

    }

    public static boolean exists(String name) {

        // listRecordStores returns null when the suite has no stores yet, which is why the loop
        // condition checks for null first.
        String[] names = javax.microedition.rms.RecordStore.listRecordStores();

        for (int i = 0; names != null && i < names.length; i++) {

            if (names[i].equals(name)) {
                return true;
            }

        }

        return false;

    }

    public static void create(String name) {

        try {
            // Opening with true makes the store if it is absent; it is closed at once and stays
            // empty until write adds a record.
            javax.microedition.rms.RecordStore.openRecordStore(name, true).closeRecordStore();
        } catch (Exception e) { }

    }

    // read one record.
    public static byte[] read(String name, int id) {

        try {

            // Opening with false makes a missing store throw; the catch then leads to the null
            // return below.
            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(id);
            rs.closeRecordStore();
            return data;

        } catch (Exception e) { }

        return null;

    }

    // add a record.
    public static void write(String name, byte[] data) {

        try {

            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // addRecord appends a new record each time it is called, so Assets only uses this
            // overload when the store did not exist, and that first record gets id 1.
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();

        } catch (Exception e) { }

    }

    // set one record.
    public static void write(String name, int id, byte[] data) {

        try {

            javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore(name, true);
            // setRecord replaces an existing record; an id that does not exist throws, and the
            // catch drops it.
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();

        } catch (Exception e) { }

    }

    // big-endian conversions.
    public static int bytesToInt(byte b0, byte b1, byte b2, byte b3) {
        // Each byte is masked with 0xFF so a negative byte does not sign-extend into the higher
        // bytes; e.g. bytes 0, 0, 1, 44 give 256 + 44 = 300.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public static byte[] intToBytes(int i) {
        // Each cast keeps the low 8 bits of its shift, giving the inverse of bytesToInt; e.g. 300
        // becomes {0, 0, 1, 44}.
        return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
    }

}
