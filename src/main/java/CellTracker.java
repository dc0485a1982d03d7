/*
 * Works out where the device is from the mobile cell it is currently using. Cell identifiers come
 * from system properties and are folded into one int hash, which keys a table of saved locations
 * loaded lazily from the "generalsettings" PreferenceStore and written back to it. getLocation
 * falls back in turn from the mapping for the current cell to the last saved location, then to the
 * average of all mappings, then to a fixed default. reportLocation sends either the mapping or the
 * raw identifiers through RequestController and, if a listener is set, requests the place. The
 * table and the last location are static, so every caller shares them.
 */
import java.util.Enumeration;
import java.util.Hashtable;

public final class CellTracker
{
    /**
     * Set by saveLocation and setLastLocation; getLocation uses it when the current cell has no
     * mapping.
     */
    public static CellLocation2 lastLocation;
    private static CellLocation2 defaultLocation;

    static
    {
        defaultLocation = new CellLocation2();
        defaultLocation.zoom = new Byte((byte) 8);
        defaultLocation.position = new GeoPosition(51.49036f, -0.12394f);
    }

    /**
     * Keyed by Integer values from computeCellHash; null until loadMappings first runs and never
     * null afterwards.
     */
    private static Hashtable cellMappings;
    private static CellTracker instance;

    /**
     * Hash seen by the last hasCellChanged call; because it starts at 0, the first call reports a
     * change unless the current hash is itself 0.
     */
    private int lastCellHash = 0;
    private LoadListener listener;
    private ContactInfo report;

    private CellTracker()
    {
    }

    public static CellTracker getInstance()
    {
        if (instance == null)
        {
            instance = new CellTracker();
        }
        return instance;
    }

    /**
     * Falls back to the "CellID" property when the first one is unset, and returns null if both
     * are unset. The hex value comes back in decimal, so "1A2B" becomes "6699"; text that is not
     * hex makes Integer.parseInt throw NumberFormatException.
     */
    public static String getCellId()
    {
        String rc = null;

        if ((rc = System.getProperty("com.sonyericsson.net.cellid")) == null)
        {
            if ((rc = System.getProperty("CellID")) == null)
            {
                return null;
            }
        }
        return "" + Integer.parseInt(rc, 16);
    }

    public static String getLac()
    {
        String rc = null;

        if ((rc = System.getProperty("com.sonyericsson.net.lac")) == null)
        {
            if ((rc = System.getProperty("LocAreaCode")) == null)
            {
                return null;
            }
        }
        return "" + Integer.parseInt(rc, 16);
    }

    public static String getCmnc()
    {
        return System.getProperty("com.sonyericsson.net.cmnc");
    }

    public static String getCmcc()
    {
        return System.getProperty("com.sonyericsson.net.cmcc");
    }

    /**
     * True only when all three properties exist, the home-network flag is exactly "false", and mcc
     * differs from cmcc ignoring case; any missing property gives false.
     */
    public static boolean isRoaming()
    {
        String mcc = System.getProperty("com.sonyericsson.net.mcc");
        String cmcc = System.getProperty("com.sonyericsson.net.cmcc");
        String homePlmn = System.getProperty("com.sonyericsson.net.isonhomeplmn");

        if (null == mcc || null == cmcc || null == homePlmn)
        {
            return false;
        }
        if ("false".equals(homePlmn) && !mcc.equalsIgnoreCase(cmcc))
        {
            return true;
        }
        return false;
    }

    /**
     * Combines cell id, LAC, MNC and MCC the way a list hash with multiplier 31 does, and each
     * null field adds 0. With all four missing the result goes 1, 31, 961, 29791, then 923521.
     * Mappings are keyed by this int alone, so cells whose fields give the same hash share one
     * entry.
     */
    private static int computeCellHash()
    {

        String cellId = getCellId();
        String lac = getLac();
        String cmnc;
        String cmcc;
        int result = 1;

        result = 31 * result + (cellId == null ? 0 : cellId.hashCode());
        result = 31 * result + (lac == null ? 0 : lac.hashCode());

        result = 31 * result + (((null == (cmnc = System.getProperty("com.sonyericsson.net.cmnc"))) ? 0 : cmnc.hashCode()));
        result = 31 * result + (((null == (cmcc = System.getProperty("com.sonyericsson.net.cmcc"))) ? 0 : cmcc.hashCode()));

        return result;
    }

    public final CellLocation2 getMappedLocation()
    {
        loadMappings();

        return (CellLocation2) cellMappings.get(new Integer(computeCellHash()));
    }

    /**
     * Return location or an average location based on temp.variable and/or cached locations
     * 
     * @return location
     */
    public final CellLocation2 getLocation()
    {
        // The order of fallbacks matters: a mapping for the current cell wins over the last saved
        // location, which in turn wins over the average.
        if (getMappedLocation() != null)
        {
            return getMappedLocation();
        }
        if (lastLocation != null)
        {
            return lastLocation;
        }
        /* calculate average location from existing mappings */

        loadMappings();

        if (cellMappings == null)
        {
            return defaultLocation;
        }
        else
        {
            // Example: mappings at (50, 0) and (52, 2) sum to (102, 2) and divide by size 2 to
            // give (51, 1). Only position is set on the result, and an empty table skips the
            // average, which keeps 0/0 out of it.
            float latitude = 0;
            float longitude = 0;
            CellLocation2 location = null;

            if (cellMappings.size() > 0)
            {
                for (Enumeration e = cellMappings.elements(); e.hasMoreElements();)
                {
                    location = (CellLocation2) e.nextElement();
                    latitude += location.position.latitude;
                    longitude += location.position.longitude;
                }

                CellLocation2 average = new CellLocation2();

                average.position = new GeoPosition((latitude / cellMappings.size()), (longitude / cellMappings.size()));
                return average;
            }
        }
        return defaultLocation;
    }

    public static CellLocation2 getLastLocation()
    {
        return lastLocation;
    }

    public static void setLastLocation(CellLocation2 aLastLocation)
    {
        CellTracker.lastLocation = aLastLocation;
    }

    /**
     * Reads the store only while cellMappings is null, so store changes made later are not reread
     * here; a stored table that is absent becomes an empty one.
     */
    private static void loadMappings()
    {
        if (cellMappings == null)
        {
            cellMappings = (Hashtable) PreferenceStore.getInstance("generalsettings").getValue("cellidmappings", null);
        }
        if (cellMappings == null)
        {
            cellMappings = new Hashtable();
        }
    }

    /**
     * Maps the current cell to location, writes the whole table back to the store, and makes
     * location the fallback for cells that have no mapping.
     */
    public final void saveLocation(CellLocation2 location)
    {
        loadMappings();
        cellMappings.put(new Integer(computeCellHash()), location);
        PreferenceStore.getInstance("generalsettings").putValue("cellidmappings", cellMappings);

        CellTracker.lastLocation = location;

        return;
    }

    /**
     * Stores the new hash when it differs, so the method returns true once per cell change and
     * false on later calls in the same cell.
     */
    public final boolean hasCellChanged()
    {
        if (lastCellHash != computeCellHash())
        {
            lastCellHash = computeCellHash();
            return true;
        }
        else
        {
            return false;
        }
    }

    /* reports the current cell or its mapped location */
    public final void reportLocation()
    {
        CellLocation2 mapping;

        report = new ContactInfo(null);
        report.presenceLocation = new CellLocation2();

        // With a mapping, the report carries it with kind set to 10; otherwise it carries the raw
        // cell id, LAC, MNC and MCC.
        if ((mapping = getMappedLocation()) != null)
        {
            report.presenceLocation = new CellLocation2(mapping);
            report.presenceLocation.kind = new Byte((byte) 10);
        }
        else
        {
            report.presenceLocation.cellId = CellTracker.getCellId();
            report.presenceLocation.lac = CellTracker.getLac();
            report.presenceLocation.mnc = CellTracker.getCmnc();
            report.presenceLocation.mcc = CellTracker.getCmcc();
        }
        report.presenceLocation.sharing = new Byte(Settings.getInstance().getSharing());

        report.availability = new Byte(Settings.getInstance().getAvailability());

        if (report.presenceLocation.cellId != null || report.presenceLocation.position != null || report.presenceLocation.lac != null || report.presenceLocation.mcc != null || report.presenceLocation.mnc != null || report.presenceLocation.sharing != null || report.availability != null)
        {
            // A sharing level of 0 removes position and description before sending, so that report
            // holds no coordinates.
            if (report.presenceLocation.sharing.byteValue() == 0)
            {
                report.presenceLocation.position = null;
                report.presenceLocation.description = null;
            }

            RequestController.getInstance().sendMessage(report);

            // The place request gets coordinates only when the report still holds a position;
            // longitude is passed before latitude.
            if (listener != null)
            {
                if (report.presenceLocation.position == null)
                {
                    RequestController.getInstance().requestPlace(listener, CellTracker.getCellId(), CellTracker.getLac(), CellTracker.getCmnc(), CellTracker.getCmcc(), new Float(0.0f));
                }
                else
                {
                    RequestController.getInstance().requestPlace(listener, CellTracker.getCellId(), CellTracker.getLac(), CellTracker.getCmnc(), CellTracker.getCmcc(), new Float(0.0f),
                            new Float(report.presenceLocation.position.longitude), new Float(report.presenceLocation.position.latitude));
                }
            }
        }
    }

    public final void setListener(LoadListener listener)
    {
        this.listener = listener;
    }
}
