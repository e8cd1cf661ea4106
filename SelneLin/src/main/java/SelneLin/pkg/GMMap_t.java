/*
 * Holds one map tile, identified by tile coordinates, zoom and display type, and derives from it a
 * cache file path, a download URL and an in-memory image. The constructor runs the coordinates
 * through GPSPoint_t to get normalized coordinates and the tile name, and getName and getURLName
 * build on these. Cache root, old-cache layout flag, URL templates and language are static and
 * shared by every instance, so setCachePath and setUrlVersion must run before names, URLs or
 * images are used. getImage reads the cache file and can fall back to a subsampled copy, while
 * saveImage and deleteImage write or remove that same file.
 */
package SelneLin.pkg;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Google Map Class storing a square Google Map from a uniq defined by its address and image type
 */
public class GMMap_t {
    
    // display TYPES
    public static final int GOOGLE_SAT = 1;
    /**
     * Display type codes are grouped by provider in tens: Google 1 to 4, then 11 to 15, 21 to 23,
     * 31 to 33 and 41.
     */
    public static final int GOOGLE_ROAD = 2;
    public static final int GOOGLE_SAT_ROAD = 3;
    public static final int GOOGLE_TERRAIN = 4;
    
    public static final int OMS_SAT = 11;
    public static final int OMS_ROAD = 12;
    public static final int OMS_MAPNIK_ROAD = 13;
    public static final int OMS_CYCLEMAP_ROAD = 14;
    public static final int OMS_PISTE = 15;
    
    public static final int YAHOO_SAT = 21;
    public static final int YAHOO_ROAD = 22;
    public static final int YAHOO_SAT_ROAD = 23;
    
    public static final int VE_SAT = 31;
    public static final int VE_ROAD = 32;
    public static final int VE_SAT_ROAD = 33;
    
    /**
     * Length of UrlVersion and the number of templates setUrlVersion copies; getURLName reads
     * indices 0 to 14 only.
     */
    public static final int NB_FORMAT = 15;
    
    public static final int GEOPORTAIL_SAT = 41;
    
    // Image source types
    public static final int FROM_GOOGLE_SAT = 0;
    /**
     * Source type values returned by getFromType; each display type maps to one of them.
     */
    public static final int FROM_GOOGLE = 1;
    public static final int FROM_OMS = 2;
    public static final int FROM_YAHOO = 3;
    public static final int FROM_VE = 4;
    public static final int FROM_GEOPORTAIL = 0;
    public static final int NB_FROM_TYPE = 5; // number of distinct source types
    
    /**
     * Filled lazily by getGMId from GPSPoint and stays null when the constructor rejected the
     * coordinates.
     */
    private String GMId = null;
    private int Zoom;
    private int Type;
    private BufferedImage Image = null;
    private int GMX;
    private int GMY;
    /**
     * Normalized coordinates at this zoom, used for the new cache layout and the *GMX*, *GMY*,
     * *YMY* and *VEId* URL values.
     */
    private int GMNormX;
    private int GMNormY;
    /**
     * Only stored and returned here.
     */
    private int Priority = 0;
    
    /**
     * Left null when setFromGM rejects the coordinates; getGMId then returns null, and getURLName
     * and getImage return null too.
     */
    private GPSPoint_t GPSPoint = null;
    
    /**
     * When true, getName adds ".ss" before the extension so a subsampled copy is read or written
     * instead of the normal tile.
     */
    private boolean SubSampled = false;
    
    /**
     * Templates indexed per type in getURLName; they contain placeholders such as *GMId* that are
     * filled per tile.
     */
    private static String UrlVersion[];
    private static String Language;
    
    private static String CachePath = null;
    /**
     * Decided by setCachePath; affects only the four Google types in getName.
     */
    private static boolean useOldCache = true;
    
    /**
     * If a "Google" directory already exists under the cache root, getName uses the old layout
     * keyed by tile name; otherwise Google tiles go under "GM" with normalized coordinates. The
     * check runs once per call, so a directory created later is not noticed until setCachePath is
     * called again.
     */
    public static void setCachePath(String aCachePath) {
        CachePath = aCachePath;
        
        File file = new File(CachePath + "/Google");
        if (file.exists() && file.isDirectory()) {
            useOldCache = true;
        } else {
            useOldCache = false;
        }
    }
    
    /**
     * Groups display types by provider; for example OMS_PISTE (15) returns FROM_OMS (2). An
     * unknown type prints a message and returns -1.
     */
    public static int getFromType(int Type) {
        switch (Type) {
            case GOOGLE_SAT:
                return FROM_GOOGLE_SAT;
            case GOOGLE_ROAD:
            case GOOGLE_TERRAIN:
            case GOOGLE_SAT_ROAD:
                return FROM_GOOGLE;
            case OMS_ROAD:
            case OMS_SAT:
            case OMS_MAPNIK_ROAD:
            case OMS_CYCLEMAP_ROAD:
            case OMS_PISTE:
                return FROM_OMS;
            case YAHOO_ROAD:
            case YAHOO_SAT:
            case YAHOO_SAT_ROAD:
                return FROM_YAHOO;
            case VE_ROAD:
            case VE_SAT:
            case VE_SAT_ROAD:
                return FROM_VE;
            case GEOPORTAIL_SAT:
                return FROM_GEOPORTAIL;
            default:
                System.out.println("Invalid From type (getSourceFromType):" + Type);
                return -1;
        }
    }
    
    /**
     * When setFromGM rejects the coordinates the constructor returns early, leaving GPSPoint null
     * and Zoom, Type and the coordinates at 0, so getGMId, getURLName and getImage all return null
     * for this object.
     */
    public GMMap_t(int GMX, int GMY, int Zoom, int Type) {
        GPSPoint = new GPSPoint_t();
        if (!GPSPoint.setFromGM(GMX, GMY, Zoom)) {
            GPSPoint = null;
            return;
        }
        this.GMX = GMX;
        this.GMY = GMY;
        GMNormX = GPSPoint.getGMNormX(Zoom);
        GMNormY = GPSPoint.getGMNormY(Zoom);
        this.Zoom = Zoom;
        this.Type = Type;
        GMId = null;
    
    }
    
    /**
     * The name is computed once and cached; with a null GPSPoint every call returns null.
     */
    public String getGMId() {
        if (GMId == null) {
            if (GPSPoint == null) {
                return null;
            }
            GMId = GPSPoint.getGMName(Zoom);
        }
        return GMId;
    }
    
    public int getZoom() {
        return Zoom;
    }
    
    public int getType() {
        return Type;
    }
    
    public int getFromType() {
        return getFromType(Type);
    }
    
    /**
     * return the file name for the cache<br>
     * <i>base</i>/<i>Zoom</i>/<i>GMNormX</i>/<i>GMNormY</i>.<i>ext</i>
     * (old Google cache: Google/<i>type</i>/<i>Zoom</i>/<i>GMId</i>.<i>ext</i>)<br>
     * The path is relative to CachePath
     *
     * @return file name relative to CachePath
     */
    public String getName() {
        // Zoom is padded to two digits, so zoom 7 gives "07" and zoom 12 gives "12".
        String Zm;
        if (Zoom < 10) {
            Zm = "0" + Zoom;
        } else {
            Zm = "" + Zoom;
        }
        
        String SS;
        // A subsampled tile sits beside the normal one, e.g. ".../9.ss.png" next to ".../9.png".
        if (SubSampled) {
            SS = ".ss";
        } else {
            SS = "";
        }
        
        String base = null;
        String ext = null;
        
        switch (Type) {
            case GOOGLE_SAT:
                // Old layout returns at once, e.g. Google/kh/07/<name>.jpg, and skips the
                // normalized-coordinate path below.
                if (useOldCache) {
                    return "Google" + File.separator + "kh" + File.separator + Zm + File.separator
                            + getGMId() + SS + ".jpg";
                } else {
                    base = "GM" + File.separator + "kh";
                    ext = "jpg";
                }
                break;
            case GOOGLE_ROAD:
                if (useOldCache) {
                    return "Google" + File.separator + "mt" + File.separator + Zm + File.separator
                            + getGMId() + SS + ".png";
                } else {
                    base = "GM" + File.separator + "mt";
                    ext = "png";
                }
                break;
            case GOOGLE_TERRAIN:
                if (useOldCache) {
                    return "Google" + File.separator + "rl" + File.separator + Zm + File.separator
                            + getGMId() + SS + ".jpg";
                } else {
                    base = "GM" + File.separator + "rl";
                    ext = "jpg";
                }
                break;
            case GOOGLE_SAT_ROAD:
                if (useOldCache) {
                    return "Google" + File.separator + "tt" + File.separator + Zm + File.separator
                            + getGMId() + SS + ".png";
                } else {
                    base = "GM" + File.separator + "tt";
                    ext = "png";
                }
                break;
            case OMS_ROAD:
                base = "OMS" + File.separator + "mt";
                ext = "png";
                break;
            case OMS_MAPNIK_ROAD:
                base = "OMS" + File.separator + "MAPNIK" + File.separator + "mt";
                ext = "png";
                break;
            case OMS_CYCLEMAP_ROAD:
                base = "OMS" + File.separator + "CYCLEMAP" + File.separator + "mt";
                ext = "png";
                break;
            case OMS_PISTE:
                base = "OMS" + File.separator + "PISTE" + File.separator + "mt";
                ext = "png";
                break;
            case OMS_SAT:
                base = "OMS" + File.separator + "kh";
                ext = "png";
                break;
            case YAHOO_SAT:
                base = "YM" + File.separator + "kh";
                ext = "jpg";
                break;
            case YAHOO_ROAD:
                base = "YM" + File.separator + "mt";
                ext = "png";
                break;
            case YAHOO_SAT_ROAD:
                base = "YM" + File.separator + "tt";
                ext = "png";
                break;
            case VE_SAT:
                base = "VE" + File.separator + "kh";
                ext = "jpg";
                break;
            case VE_ROAD:
                base = "VE" + File.separator + "kh";
                ext = "png";
                break;
            case VE_SAT_ROAD:
                base = "VE" + File.separator + "tt";
                ext = "png";
                break;
            case GEOPORTAIL_SAT:
                base = "VE" + File.separator + "mt";
                ext = "png";
                break;
            default:
                base = null;
                ext = null;
                break;
        }
        
        // Example: OMS_ROAD at zoom 5 with normalized coordinates 3 and 9, not subsampled, gives
        // OMS/mt/05/3/9.png with the platform separator. An unknown type yields null, which
        // getImage, saveImage and deleteImage treat as failure.
        if (base != null) {
            return base + File.separator + Zm + File.separator + GMNormX + File.separator + GMNormY
                    + SS + "." + ext;
        }
        return null;
    }
    
    /**
     * Writes X in base 62, taking digits from Key, most significant first; X of 0 or less gives an
     * empty string.
     */
    private String getGeoportalNumber(int X) {
        final String Key[] = {"X", "u", "P", "4", "N", "G", "Z", "8", "n", "g", "I", "c", "j", "K",
                              "M",
                              "7", "W", "Q", "T", "b", "2", "q", "C", "1", "e", "h", "O", "o",
                              "t",
                              "L", "H", "9", "z", "s", "m", "a", "w", "J", "S", "Y", "l", "A",
                              "i",
                              "f", "U", "v", "y", "r", "k", "E", "D", "x", "3", "6", "5", "F",
                              "p",
                              "0", "V", "R", "d", "B"};
        String key = "";
        
        // Each pass prepends the digit for X % 62; for X = 63 the first pass adds Key[1], X
        // becomes 1, the second adds Key[1] again, giving two digits.
        for (; X > 0; X /= 62) {
            key = Key[X % 62] + key;
        }
        
        return key;
    }
    
    /**
     * Shifts X and Y relative to a zoom-dependent origin, then joins a zoom code, a sign code, the
     * digit count of X, and the base-62 digits of X and Y. Zm must be from 2 to 24 to keep the
     * shift non-negative and Nbr[24 - Zm] in range.
     */
    private String getGeoportalKey(int Zm, int X, int Y) {
        final String Sign[] = {"2", "A", "9", "r"};
        final String Nbr[] = {"x", "G", "3", "r", "8", "k", "T", "Q", "m", "Y", "I", "c", "j", "K",
                              "M",
                              "7", "W", "b", "2", "q", "t", "L", "H", "9", "f"};
        String key = "";
        
        // Origin is 2^(Zm-2) for X and half that for Y; e.g. Zm 4 gives 4 and 2, so X 5 becomes 1
        // and Y 1 becomes -1.
        int base = 1 << (Zm - 2);
        X -= base;
        Y -= (base / 2);
        key += Nbr[24 - Zm];
        
        // Bit 2 marks a negative X and bit 1 a negative Y, so s runs 0 to 3 and picks one Sign
        // entry; the values are then made positive.
        int s = 0;
        if (X < 0) {
            s |= 2;
            X = -X;
        }
        if (Y < 0) {
            s |= 1;
            Y = -Y;
        }
        key += Sign[s];
        
        // The length of X's digits is written before them so the X and Y digit strings can be
        // split apart.
        String sX = getGeoportalNumber(X);
        key += Nbr[sX.length()];
        key += sX;
        
        key += getGeoportalNumber(Y);
        
        return key;
    }
    
    /**
     * return the URN for a Google Map Image<br>
     * For Google Map: final URN for the image
     *
     * @return URN name
     */
    public String getURLName() {
        // Picks the template for Type and fills in tile-specific values; returns null when the
        // tile has no name or the type has no template. setUrlVersion must have run, since
        // UrlVersion and Language are read here.
        String Val = null;
        
        if (getGMId() == null) return null;
        
        // iZm counts zoom down from 18 (zoom 5 gives 13); iY flips the row inside 2^(Zoom-2) rows,
        // so zoom 5 with GMNormY 3 gives 8 - 3 - 1 = 4.
        int iZm = 18 - Zoom;
        int iY = (1 << (Zoom - 2)) - GMNormY - 1;
        
        String VEId = "";
        // Builds one digit per level from matching bits, Y bit worth 2 and X bit worth 1, lowest
        // bit last; Zoom 3 with X 1 and Y 2 gives "21".
        for (int i = 0; i < Zoom - 1; i++) {
            VEId = (((GMNormY >> i) & 0x1) << 1 | ((GMNormX >> i) & 0x1)) + VEId;
        }
        
        // Maps each type to its template index; GEOPORTAIL_SAT and unknown types reach the default
        // and give null.
        switch (Type) {
            case GOOGLE_SAT:
                Val = UrlVersion[0];
                break;
            case GOOGLE_ROAD:
                Val = UrlVersion[2];
                break;
            case GOOGLE_TERRAIN:
                Val = UrlVersion[3];
                break;
            case GOOGLE_SAT_ROAD:
                Val = UrlVersion[1];
                break;
            case OMS_ROAD:
                Val = UrlVersion[5];
                break;
            case OMS_MAPNIK_ROAD:
                Val = UrlVersion[12];
                break;
            case OMS_CYCLEMAP_ROAD:
                Val = UrlVersion[13];
                break;
            case OMS_PISTE:
                Val = UrlVersion[14];
                break;
            case OMS_SAT:
                Val = UrlVersion[4];
                break;
            case YAHOO_SAT:
                Val = UrlVersion[6];
                break;
            case YAHOO_ROAD:
                Val = UrlVersion[8];
                break;
            case YAHOO_SAT_ROAD:
                Val = UrlVersion[7];
                break;
            case VE_SAT:
                Val = UrlVersion[9];
                break;
            case VE_ROAD:
                Val = UrlVersion[11];
                break;
            case VE_SAT_ROAD:
                Val = UrlVersion[10];
                break;
            default:
                Val = null;
                break;
        }
        
        // Each placeholder is substituted in turn through Tools.replaseAttr.
        if (Val != null) {
            Val = Tools.replaseAttr(Val, "*GMId*", getGMId());
            Val = Tools.replaseAttr(Val, "*GMX*", "" + GMNormX);
            Val = Tools.replaseAttr(Val, "*GMY*", "" + GMNormY);
            
            Val = Tools.replaseAttr(Val, "*ZM1*", "" + (Zoom - 1));
            Val = Tools.replaseAttr(Val, "*IZM*", "" + iZm);
            Val = Tools.replaseAttr(Val, "*ZM*", "" + Zoom);
            Val = Tools.replaseAttr(Val, "*YMY*", "" + iY);
            Val = Tools.replaseAttr(Val, "*VEId*", VEId);
            
            Val = Tools.replaseAttr(Val, "*LAN*", Language);
            String tmp = "";
            // An empty language leaves *LAN-LAN* empty; "fr" gives "fr-fr".
            if (!Language.equals("")) {
                tmp = Language + "-" + Language;
            }
            Val = Tools.replaseAttr(Val, "*LAN-LAN*", tmp);
        } else {
            System.out.println("URL=null:" + Type);
        }
        
        return Val;
    }
    
    /**
     * Loads the cache file on the first call only; once Image is set it is returned whatever the
     * flag says.
     */
    public BufferedImage getImage(boolean SubSamplingAllowed) {
        if (getGMId() == null) return null;
        // A read failure is swallowed, and ImageIO.read returns null when no reader fits, so a
        // missing or unreadable file just leaves Image null.
        if ((Image == null) && (CachePath != null)) {
            String name = getName();
            if (name == null) {
                return null;
            }
            try {
                Image = javax.imageio.ImageIO.read(new File(
                        CachePath + File.separator + name));
            } catch (IOException e) {}
            
            // Fallback sets SubSampled so getName points at the ".ss" file and recurses with
            // false, so only one level of fallback happens. If that also fails the flag is reset
            // so the name refers to the normal file again.
            if ((Image == null) && !SubSampled && SubSamplingAllowed) {
                SubSampled = true;
                Image = getImage(false);
                if (Image == null) {
                    SubSampled = false;
                }
            }
        }
        
        return Image;
    }
    
    /**
     * Returns the held image without touching the cache.
     */
    public BufferedImage getImage() {
        return Image;
    }
    
    /**
     * The image format is chosen from Type alone. Returns false when there is no image or cache
     * path, when the name or type is unknown, or when the write fails.
     */
    public boolean saveImage() {
        if ((Image != null) && (CachePath != null)) {
            String name = getName();
            if (name == null) {
                return false;
            }
            String format = null;
            
            switch (Type) {
                case GOOGLE_SAT:
                case GOOGLE_TERRAIN:
                case OMS_SAT:
                case YAHOO_SAT:
                case VE_SAT:
                case GEOPORTAIL_SAT:
                    format = "jpeg";
                    break;
                case GOOGLE_ROAD:
                case GOOGLE_SAT_ROAD:
                case OMS_ROAD:
                case OMS_CYCLEMAP_ROAD:
                case OMS_MAPNIK_ROAD:
                case OMS_PISTE:
                case YAHOO_ROAD:
                case YAHOO_SAT_ROAD:
                case VE_ROAD:
                case VE_SAT_ROAD:
                    format = "png";
                    break;
            }
            if (format == null) {
                System.out.println("Invalid display type:" + Type);
                return false;
            }
            
            try {
                File fl = new File(CachePath + File.separator + name);
                // Parent directories are created first so a new zoom or column folder does not
                // make the write fail.
                File fd = new File(fl.getParent());
                if (!fd.exists()) {
                    fd.mkdirs();
                }
                
                // ImageIO.write returns false when no writer exists for the format, which is
                // reported as a failed save.
                if (!javax.imageio.ImageIO.write(Image, format, new File(
                        CachePath + File.separator + name))) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns true as soon as a path can be built; the result of File.delete is ignored, so a
     * missing file still gives true.
     */
    public boolean deleteImage() {
        if (CachePath == null) return false;
        
        String name = getName();
        if (name == null) {
            return false;
        }
        
        File fl = new File(CachePath + File.separator + name);
        fl.delete();
        
        return true;
    }
    
    public void setImage(BufferedImage Image) {
        this.Image = Image;
    }
    
    /**
     * test if 2 Google Map Images are similar based on GMX,GMY,Zoom,Type
     *
     * @param GMMap
     * @return true if the 2 Google Map are similar
     */
    public boolean equals(GMMap_t GMMap) {
        // Compares raw GMX, GMY, Zoom and Type, not normalized values or the image. It overloads
        // rather than overrides Object.equals, so only calls with a GMMap_t argument reach it, and
        // a null argument throws.
        if (GMX != GMMap.getGMX()) {
            return false;
        }
        if (GMY != GMMap.getGMY()) {
            return false;
        }
        if (Zoom != GMMap.getZoom()) {
            return false;
        }
        if (Type != GMMap.getType()) {
            return false;
        }
        return true;
    }
    
    public int getGMX() {
        return GMX;
    }
    
    public int getGMY() {
        return GMY;
    }
    
    /**
     * getName, getURLName and saveImage read Type on every call, so they follow the new type; GMId
     * and the normalized coordinates are unchanged.
     */
    public void forceType(int Type) {
        this.Type = Type;
    }
    
    // return downloading priority
    public int getPriority() {
        return Priority;
    }
    
    // Set downloading priority
    public void setPriority(int Priority) {
        this.Priority = Priority;
    }
    
    public boolean isSubSampled() {
        return SubSampled;
    }
    
    public void setSubSampled(boolean SubSampled) {
        this.SubSampled = SubSampled;
    }
    
    /**
     * Replaces the templates and language for all instances. The array needs at least NB_FORMAT
     * entries and the language must not be null, or this throws.
     */
    public static void setUrlVersion(String iUrlVersion[], String iLanguage) {
        Language = new String(iLanguage);
        
        UrlVersion = new String[NB_FORMAT];
        for (int i = 0; i != NB_FORMAT; i++) {
            UrlVersion[i] = new String(iUrlVersion[i]);
        }
    }
}
