/*
 * Keeps user settings as a single lazily created instance backed by a record store named
 * "settings", with one record per field. The constructor's load reads whatever records exist by
 * position and fills the in-memory fields, then appends default records until fifteen exist, so
 * setters can overwrite a fixed record id. Each setter encodes its value the same way load decodes
 * it. Most setters write the record first and then update the field, while addEntry changes its
 * array before writing. Getters only return the in-memory fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Stores user settings
 *
 */
public final class Settings {
    /**
     * Version string mixed into the device id; the static block sets it once when the class loads.
     */
    public static String VERSION;
    static{
        String version = "0.0.155";
        if(null == version) VERSION = "1.2.3";
        else VERSION = version;
    }

    private String userName;
    private String password;
    private int selectedIndex;
    private byte availability;
    private byte volume;
    private byte fontSize;
    private byte speed;
    /**
     * Newest entry first; after load completes the array has 20 slots, with nulls after the stored
     * count.
     */
    private Entry[] entries;
    private boolean enabled;
    /**
     * Holds the rounded time since the last sync in milliseconds, as computed by setSyncTime, not
     * a clock reading.
     */
    private long lastSyncTime;
    private byte sharing;
    private String deviceId;
    private boolean notify;

    /**
     * Opened once by load; a non-null value is what makes a second load return early.
     */
    private RecordStore store;
    /**
     * Read from, or defaulted into, record 4; no method in this class changes it after load.
     */
    private int count;
    private byte contrast;
    private Settings(){
        load();
    }

    private static Settings instance;
    /**
     * Created on the first call, which opens and reads the record store; later calls return the
     * same object.
     */
    public static Settings getInstance(){
        if(instance == null){
            instance = new Settings();
        }
        return instance;
    }

    /**
     * Each field has a fixed record: id is position plus one. 1 user name, 2 password, 3 selected
     * index, 4 count, 5 volume, 6 availability, 7 contrast, 8 font size, 9 speed, 10 entries, 11
     * enabled, 12 last sync, 13 sharing, 14 device id, 15 notify.
     */
    private void load() {
        // if this method has already been called
        if(store != null){
            // The store is already open, so the fields are already loaded.
            return;
        }
        try {
            // open a record store for the settings
            // if no record store exists, initialise default values
            store = RecordStore.openRecordStore("settings", true);

            // Existing records are read in order; a store holding fewer fields keeps its values
            // and gets only the missing records appended below.
            int records = store.getNumRecords();
            // unpack the fields from each record
            for (int i = 0; i < records; i++) {
                // Assumes record id i+1 holds field i, which holds when every record was added in
                // sequence by this method and none was deleted.
                ByteArrayInputStream bin = new ByteArrayInputStream(store
                        .getRecord(i+1));
                DataInputStream din = new DataInputStream(bin);

                switch(i){
                    case 0: userName = din.readUTF();
                        break;
                    case 1: password = din.readUTF();
                        break;
                    case 2:
                        selectedIndex = din.readInt();
                        break;
                    case 3: count = din.readInt();
                        break;
                    case 4:
                        volume = din.readByte();
                        break;
                    case 5: availability = din.readByte();
                        break;
                    case 6: contrast = din.readByte();
                        break;
                    case 7:
                        fontSize = din.readByte();
                        break;
                    case 8: speed = din.readByte();
                        break;
                    case 9:
                        // assign each entry with the contents of it's
                        // respective record
                        final int numberOfRecords = din.readInt();
                        // The array size is fixed at 20 whatever the stored count; addEntry keeps
                        // at most 20.
                        entries = new Entry[20];
                        for (int j = 0; j < numberOfRecords; j++) {
                            entries[j] = new Entry(this);
                            entries[j].name = din.readUTF();
                            entries[j].offset = din.readLong();
                            entries[j].kind = din.readByte();
                        }
                        break;

                    case 10:
                        enabled = din.readBoolean(); break;
                    case 11:
                        lastSyncTime = din.readLong();
                        break;
                    case 12:
                        sharing = din.readByte();
                        break;
                    case 13:
                        deviceId = din.readUTF();
                        break;
                    case 14:
                        notify = din.readBoolean();
                        break;
                }
                din.close();
                bin.close();
            }
            // Generated before the defaults are written, so record 14 gets a real id; on a fresh
            // store userName is still null here, so only the time, platform and version go into
            // it.
            if(deviceId == null){
                deviceId = generateDeviceId();
            }

            // Appends defaults for each field index from the existing count up to 14, so a fresh
            // store gets all fifteen records and a shorter one gets just the tail. Numeric fields
            // write their current in-memory values, which are the Java defaults because nothing
            // was read for them.
            for (int i = records; i < 15; i++) {
                // pack the objects into their respective records
                ByteArrayOutputStream myStream = new ByteArrayOutputStream();
                DataOutputStream dataOutputStream = new DataOutputStream(
                        myStream);

                switch (i) {
                    case 0:
                        // The user name and password records start as empty strings, but both
                        // fields stay null in memory until setCredentials.
                        dataOutputStream.writeUTF("");
                    break;
                    case 1:
                        dataOutputStream.writeUTF("");
                    break;
                    case 2:
                        dataOutputStream.writeInt(selectedIndex);
                    break;
                    case 3:
                        dataOutputStream.writeInt(count);
                    break;
                    case 4:
                        dataOutputStream.writeByte(volume);
                    break;
                    case 5:
                        dataOutputStream.writeByte(availability);
                    break;
                    case 6:
                        dataOutputStream.writeByte(contrast);
                    break;
                    case 7:
                        dataOutputStream.writeByte(fontSize);
                    break;
                    case 8:
                        dataOutputStream.writeByte(speed);
                    break;
                    case 9:
                        // Stores a count of 0 entries; the in-memory array is still sized 20 to
                        // match the read branch.
                        dataOutputStream.writeInt(0);
                        entries = new Entry[20];
                    break;
                    case 10:
                        dataOutputStream.writeBoolean(enabled);
                    break;
                    case 11:
                        dataOutputStream.writeLong(lastSyncTime);
                    break;
                    case 12:
                        dataOutputStream.writeByte(sharing);
                    break;
                    case 13:
                        dataOutputStream.writeUTF(deviceId);
                    break;
                    case 14:
                        dataOutputStream.writeBoolean(notify);
                    break;
                }

                // add the record to the store
                final byte[] record = myStream.toByteArray();
                // addRecord assigns the next record id, which is what lines this record up with
                // field index i.
                store.addRecord(record, 0, record.length);

                dataOutputStream.close();
                myStream.close();
            }

        } catch (RecordStoreException e) {
            // Errors are only printed; fields not yet read keep their defaults, and later setters
            // may fail if their records are missing.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the name and regenerates the device id only when the name differs (a null stored name
     * always differs), then always writes the password. Returns false on any write error; a
     * failure after the name write leaves the new name and id saved while the password is not.
     */
    public final boolean setCredentials(String _userName, String _password) {
        boolean ok = false;
        try {
            // the device id only needs to be regenerated if the user name changes
            if (!_userName.equals(userName)) {
                writeString(1, _userName);
                userName = _userName;
                // Regenerated after userName is assigned, so the new id includes the new name's
                // characters.
                deviceId = generateDeviceId();
                writeString(14, deviceId);
            }
            writeString(2, _password);
            password = _password;
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return ok;
    }

    public final String getUserName() {
        return userName;
    }

    public final String getPassword() {
        return password;
    }

    
    /**
     * Overwrites an existing record with a writeUTF string, the same encoding load reads back with
     * readUTF.
     */
    private void writeString(int recordId, String string) throws IOException, RecordStoreException {
        // add the record to the store
        final ByteArrayOutputStream myStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(
                myStream);
        dataOutputStream.writeUTF(string);
        final byte[] record = myStream.toByteArray();
        store.setRecord(recordId, record, 0, record.length);

        dataOutputStream.close();
        myStream.close();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Rewrites record 3 as a four-byte int; an unchanged index returns true without a store
     * access.
     */
    public final boolean setSelectedIndex(int _index) {
        boolean ok = false;
        // no need to waste a record store access, if the new index === the
        // current index
        if (selectedIndex != _index) {
            try {
                final ByteArrayOutputStream myStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(
                        myStream);
                dataOutputStream.writeInt(_index);
                final byte[] record = myStream.toByteArray();
                store.setRecord(3, record, 0, record.length);
                dataOutputStream.close();
                myStream.close();
                selectedIndex = _index;
                ok = true;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            ok = true;
        }
        return ok;
    }
    
    public final byte getAvailability() {
        return availability;
    }

    /**
     * Stores the byte raw in record 6; a single raw byte is exactly what readByte in load expects.
     */
    public final boolean setAvailability(byte _availability) {
        byte[] data;
        boolean ok = false;
        // only update if new availability is different to current availability
        if (availability != _availability) {
            try {
                data = new byte[1];
                data[0] = _availability;
                store.setRecord(6, data, 0, 1);
                availability = _availability;
                ok = true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Inserts the new entry at the front, shifting the rest back one slot, then rewrites record 10
     * as a count followed by name, offset and kind for each entry. For example, with [A, B, null,
     * ...], A moves to slot 1 and B to slot 2, the count becomes 3 and the array is [new, A, B,
     * ...].
     */
    public final boolean addEntry(String name, long offset, byte kind) {
        boolean ok = false;
        final Entry entry = new Entry(this);
        entry.name = name;
        entry.offset = offset;
        entry.kind = kind;
        int numberOfRecords = 1; // count is 1 for the new entry

        // Starts at 18 so slot 19 receives slot 18's entry and the old slot 19 entry falls off.
        for (int i = 18; i >= 0; i--) {
            entries[i + 1] = entries[i];
            // count the existing entries
            if (entries[i] != null) {
                numberOfRecords++;
            }
        }
        entries[0] = entry;

        // pack the entries into the relevant record
        final ByteArrayOutputStream bin = new ByteArrayOutputStream();
        final DataOutputStream dataout = new DataOutputStream(bin);
        // The array is already changed here, so if the write fails memory holds the new entry
        // while the store does not, and false is returned.
        try {
            dataout.writeInt(numberOfRecords);
            // Relies on non-null entries being contiguous from slot 0, which front insertion
            // keeps.
            for (int i = 0; i < numberOfRecords; i++) {
                dataout.writeUTF(entries[i].name);
                dataout.writeLong(entries[i].offset);
                dataout.writeByte(entries[i].kind);
            }
            final byte[] data = bin.toByteArray();
            store.setRecord(10, data, 0, data.length);
            dataout.close();
            bin.close();
            ok = true;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        return ok;
    }

    
    /**
     * Returns the internal array itself, so changes made by the caller alter this object's
     * in-memory state; unused slots are null.
     */
    public final Entry[] getEntries() {
        return entries;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Rewrites record 11; returns true without writing when the value is unchanged, and false when
     * the write fails.
     */
    public final boolean setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            try {
                final ByteArrayOutputStream myStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(
                        myStream);
                dataOutputStream.writeBoolean(enabled);
                final byte[] record = myStream.toByteArray();
                store.setRecord(11, record, 0, record.length);
                this.enabled = enabled;
                return true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // return the bool; if no change was necessary just return true
            // without running the code
            return false;
        }
        return true;
    }

    /**
     * Reads lastSyncTime through the shared instance, which is this object once getInstance has
     * created it.
     */
    public final long getTimeSinceSync() {
        return System.currentTimeMillis() - getInstance().lastSyncTime;
    }

    /**
     * Takes a timestamp in seconds, rounds the time elapsed since then to the nearest half hour,
     * and stores that span in milliseconds in record 12. Unlike the other setters, it writes even
     * when the value is unchanged.
     */
    public final boolean setSyncTime(long retrivedTimestamp) {
        boolean ok = false;
        // compare the retrived timestamp to the current system time, to get the difference
        final long diff = System.currentTimeMillis() - (retrivedTimestamp * 1000);
        // Hours since the sync; 2.5 hours ago gives a diff of 9,000,000, so wholeHours is 2.5,
        // halfHours 5, hoursSince 2.5 and lastSync 9,000,000.
        final float wholeHours = diff / (3600 * 1000f);
        float halfHours = wholeHours * 2; // multiply by two so we can round to the nearest whole number
        // For halfHours of at least 1, the remainder by its integer part is its fraction, so a
        // fraction of 0.5 or more rounds up. For example, a diff of 9,900,000 gives 2.75 hours and
        // halfHours 5.5, with remainder 0.5, so halfHours becomes 6.5, rounded 6, hoursSince 3.0
        // and lastSync 10,800,000.
        if((halfHours % (int)halfHours) >= 0.5){
            halfHours++;
        }
        final int rounded = (int)halfHours;
        final float hoursSince = rounded/2f;
        
        // convert to millisconds
        long lastSync = (long)(hoursSince *(3600 * 1000));
        
        try {
            final ByteArrayOutputStream myStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(
                    myStream);
            dataOutputStream.writeLong(lastSync);
            final byte[] record = myStream.toByteArray();
            store.setRecord(12, record, 0, record.length);
            lastSyncTime = lastSync;
            ok = true;
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ok;
    }
    

    public final byte getSharing() {
        return sharing;
    }

    /**
     * Stores the byte raw in record 13; an unchanged value returns true without writing.
     */
    public final boolean setSharing(byte sharing) {
        boolean ok = false;
        if (this.sharing != sharing) {
            try {
                store.setRecord(13, new byte[]{sharing}, 0, 1);
                this.sharing = sharing;
                ok = true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        } else {
            ok = true;
        }
        return ok;
    }

    /**
     * Builds the id from the current time in hex, then the hex code of each character of the user
     * name, the platform property and VERSION, cut to 32 characters. For example, a time of 255
     * gives ff, and a name letter a adds 61.
     */
    private String generateDeviceId() {
        StringBuffer sb = new StringBuffer();
        long now = System.currentTimeMillis();
        sb.append(Long.toString(now, 16));
        
        if(userName != null){
            for(int i = 0;i < userName.length();i++){
                sb.append(Integer.toString(userName.charAt(i), 16));
            }
        }
        final String model = System.getProperty("microedition."+"platform");
        if(model != null){
            for(int i = 0;i < model.length();i++){
                sb.append(Integer.toString(model.charAt(i), 16));
            }
        }
        if(VERSION != null){
            for(int i = 0;i < VERSION.length();i++){
                sb.append(Integer.toString(VERSION.charAt(i), 16));
            }
        }
        // Truncation keeps the first 32 characters, so the time and name take precedence over the
        // platform and version.
        if(sb.length() > 32){
            sb.setLength(32);
        }
        return sb.toString();
    }
    
    public final String getDeviceId() {
        return deviceId;
    }

    public final boolean isNotify() {
        return notify;
    }

    /**
     * Rewrites record 15, with the same handling as setEnabled: true without writing when
     * unchanged, false when the write fails.
     */
    public final boolean setNotify(boolean notify) {
        boolean ok = false;
        if (this.notify != notify) {
            try {
                final ByteArrayOutputStream myStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(
                        myStream);
                dataOutputStream.writeBoolean(notify);
                final byte[] record = myStream.toByteArray();
                store.setRecord(15, record, 0, record.length);
                this.notify = notify;
                ok = true;
            } catch (RecordStoreException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            ok = true;
        }
        return ok;
    }
}
