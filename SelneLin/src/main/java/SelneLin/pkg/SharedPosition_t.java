/*
 * Holds one shared-position entry, made of a name, an ID and a crypt value, plus the GPSPoint_t
 * last reported for it. toString and fromString write and read it as a small `<sharedpos>`
 * fragment, passing the crypt value through PassCrypt_t. check asks a remote service over HTTP
 * whether the ID is known. updateGPSPoint reads a server reply for the `<position>` element that
 * matches this ID and updates the point. It also records whether the entry should be removed, has
 * a rejected crypt, or changed its fixed or gray state; callers read these through isToRemove,
 * isInvalidCrypt and isChanged.
 */
package SelneLin.pkg;

import java.util.Date;

public class SharedPosition_t {

    private String Name;
    private String ID;
    private String Crypt;
    private int row = -1;
    /**
     * Raised by setName, setID or setCrypt when the value differs; it is lowered only through
     * setUpdated.
     */
    private boolean updated;
    private GPSPoint_t GPSPoint;

    /**
     * Set only when the server answers "Invalid ID"; nothing in this class resets it.
     */
    private boolean toRemove;
    private boolean invalidCrypt;
    /**
     * Reset at the start of every updateGPSPoint call, so isChanged reflects only the most recent
     * reply.
     */
    private boolean changed;

    public SharedPosition_t() {
        Name = "";
        ID = "";
        Crypt = "";
        row=-1;
        updated=false;
        toRemove = false;
        invalidCrypt=false;
        changed=false;
        GPSPoint = new GPSPoint_t();
    }

    /**
     * Copies name, ID and crypt only; the field initializers leave row at -1 and the flags false,
     * and the GPS point starts fresh.
     */
    public SharedPosition_t(SharedPosition_t SharedPos) {
        Name = SharedPos.getName();
        ID = SharedPos.getID();
        Crypt = SharedPos.getCrypt();
         GPSPoint = new GPSPoint_t();

    }

    /**
     * Overwrites the three strings without raising updated and without touching the GPS point or
     * row.
     */
    public void set(SharedPosition_t SharedPos) {
        Name = SharedPos.getName();
        ID = SharedPos.getID();
        Crypt = SharedPos.getCrypt();
    }

    public String getName() {
        return Name;
    }

    public void setName(String Name) {
        // Only a differing value raises updated; setting the same string leaves the flag as it
        // was.
        if (!this.Name.equals(Name)) {
            setUpdated(true);
        }
        this.Name = Name;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        if (!this.ID.equals(ID)) {
            setUpdated(true);
        }
        this.ID = ID;
    }

    public String getCrypt() {
        return Crypt;
    }

    public void setCrypt(String Crypt) {
        if (!this.Crypt.equals(Crypt)) {
            setUpdated(true);
        }
        this.Crypt = Crypt;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
    // null: no error "xx": error message

      public String check() {
        String UrlToGet = "http://positions.example/nonishared/?action=position.check&id0=" + this.ID;

        System.out.println("Open Connection to test ID");
        try {
            String buf = Tools.readFromUrl(UrlToGet);

            // Tags are checked in the order error, warning, ok. A reply holding both an error and
            // an ok tag therefore returns the error text, and a reply with none of them returns
            // "Unknown reason".
            String error = Tools.getTag(buf, "error");
            if (error != null) {
                return error;
            }
            String warning = Tools.getTag(buf, "warning");
            if (warning != null) {
                return warning;
            }
            String ans = Tools.getTag(buf, "ok");
            if (ans != null) {
                return null;
            }
            return "Unknown reason";
        } catch (Exception e) {
            System.out.println("Unable check Id:" + e.toString());
            return e.toString();
        }
    }

     /**
      * Produces the same layout that fromString reads back, with the crypt value encrypted on the
      * way out.
      */
     public String toString() {
        PassCrypt_t passCrypt=new PassCrypt_t();

        String cr = passCrypt.encrypt(Crypt);

        return "<sharedpos>" + "<name>" + Name + "</name>"
                + "<id>" + ID + "</id>"
                + "<crypt>" + cr + "</crypt>"
                + "</sharedpos>";
    }

    /**
     * Name and ID must be present and non-empty; crypt may be absent, in which case decrypt
     * receives null. Fields assigned before a failing check keep their new values, and any
     * exception, including one from decrypt, yields false.
     */
    public boolean fromString(String xml) {
        try {
            PassCrypt_t passCrypt=new PassCrypt_t();
            String data = Tools.getTag(xml, "sharedpos");
            if (data == null) {
                System.out.println("sharedpos not found in" + xml);
                return false;
            }
            Name = Tools.getTag(data, "name");
            if (Name == null || Name.equals("")) {
                System.out.println("Name not found in" + xml);
                return false;
            }
            ID = Tools.getTag(data, "id");
            if (ID == null || ID.equals("")) {
                System.out.println("id not found in" + xml);
                return false;
            }
            Crypt = passCrypt.decrypt(Tools.getTag(data, "crypt"));
 
            return true;
        } catch (Exception e) {

            return false;
        }
    }

    public GPSPoint_t getGPSPoint() {
        return GPSPoint;
    }

    public boolean updateGPSPoint(String xml) {
        changed = false;
        // status flag 1: valid position, 2: gray
        boolean fixed = GPSPoint.isStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
        System.out.println("updateGPSPoint " + xml);
        // Matches only the exact opening `<position id="ID" >`, with a space before '>'. For ID
        // 42, the text between `<position id="42" >` and the next `</position>` is taken.
        String res = Tools.getTag(xml, "position", "id", ID);
        if (res == null) {
            return false;
        }
        // Removal is requested, but changed is not set for this case.
        if (res.equalsIgnoreCase("Invalid ID")) {
            GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
            toRemove = true;
            return false;
        }
         // changed is set only when the point was fixed before, that is, a fixed point became
         // unfixed.
         if (res.equalsIgnoreCase("No Data")) {
            GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
            if (fixed) changed = true;
            return false;
        }
         
          if (res.equalsIgnoreCase("Invalid crypt")) {
            GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
           invalidCrypt=true;
            return false;
        }
        System.out.println("ID:" + ID + " res=" + res);

        String lat = Tools.getTag(res, "lat");
        String lon = Tools.getTag(res, "lon");
        String speed = Tools.getTag(res, "speed");
        Tools.getTag(res, "course");
        String alt = Tools.getTag(res, "alt");
        String gray = Tools.getTag(res, "gray");
        String time = Tools.getTag(res, "time");

        // A reply without lat or lon is treated like "No Data", except that true is returned.
        if (lat == null || lon == null) {
            GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
             if (fixed) changed = true;
        } else {
            try {
                GPSPoint.setName(Name);
                GPSPoint.set(Tools.ParseDouble(lat), Tools.ParseDouble(lon));
                if (speed != null) {
                    GPSPoint.setSpeed(Tools.ParseFloat(speed));
                }
                if (alt != null) {
                    GPSPoint.setAltitude(Tools.ParseFloat(alt));
                }
                if (time != null) {
                    // The time tag is in seconds and Date expects milliseconds; ParseLong returns
                    // a Long, so the product is computed as long. For example, 1700000000 becomes
                    // 1700000000000.
                    GPSPoint.setTime(new Date(1000 * Tools.ParseLong(time)));
                }

                // A missing gray tag counts as not gray.
                if ("1".equals(gray)) {
                    GPSPoint.setStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
                } else {
                    // Leaving the gray state raises changed, while entering it does not.
                    if (GPSPoint.isStatusFlag(GPSPoint_t.GPS_COORD_GRAY)) changed = true;
                    GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
                }
                GPSPoint.setStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
                // Going from unfixed to fixed raises changed.
                if (!fixed) changed = true;
            } catch (Exception e) {
                // A value that fails to parse marks the point gray. Values already set before the
                // failure stay, and the fixed flag keeps its earlier state.
                GPSPoint.setStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
            }
        }
        return true;
     }

    public boolean isToRemove() {
        return toRemove;
    }

    public boolean isInvalidCrypt() {
        return invalidCrypt;
    }

    public void setInvalidCrypt(boolean invalidCrypt) {
        this.invalidCrypt = invalidCrypt;
    }

    public boolean isChanged() {
        return changed;
    }
}
