/*
 * Static helpers used by the shared-position code. They parse and format numbers under the default
 * locale and format byte sizes. They clear directories recursively and rewrite query-string
 * attributes. They draw a labelled cross for a GPS point with Java2D and format speed and altitude
 * in the unit chosen through setDisplayUnit. The getTag family extracts text by plain substring
 * search, and readFromUrl fetches a reply as one string after Config_t's proxy setup. The only
 * shared state is the static Dot separator and DisplayUnit, which every formatSpeed and
 * formatAltitude call reads.
 */
package SelneLin.pkg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Tools {

    static int DEFAUT_DELAY = 500;
    /**
     * Formats 1.1 under the default locale and keeps the character at index 1, which is the
     * locale's decimal separator, for example "," when the output is "1,1".
     */
    private static String Dot = new DecimalFormat("0.0").format(1.1).substring(1, 2);

    /**
     * Both '.' and ',' are turned into the locale separator, so "48.2" and "48,2" both parse as
     * 48.2 in any locale. The backslash escapes the separator inside the replaceAll replacement
     * string.
     */
    static double ParseDouble(String Val) throws Exception {
        Val = Val.replaceAll("\\.", "\\" + Dot);
        Val = Val.replaceAll("\\,", "\\" + Dot);
        Val = Val.trim();
        return NumberFormat.getInstance().parse(Val).doubleValue();
    }

    /**
     * No separator rewriting happens here, and longValue drops any fraction the locale parser
     * accepted.
     */
    static Long ParseLong(String Val) throws Exception {
        Val = Val.trim();
        return NumberFormat.getInstance().parse(Val).longValue();
    }

    static float ParseFloat(String Val) throws Exception {
        Val = Val.replaceAll("\\.", "\\" + Dot);
        Val = Val.replaceAll("\\,", "\\" + Dot);
        Val = Val.trim();
        return NumberFormat.getInstance().parse(Val).floatValue();
    }

    /**
     * Normalizes separators like ParseFloat but returns the string, with leading spaces stripped
     * before the final trim.
     */
    static String FormatFloat(String Val) {
        Val = Val.replaceAll("\\.", "\\" + Dot);
        Val = Val.replaceAll("\\,", "\\" + Dot);
        while (Val.startsWith(" ")) {
            Val = Val.substring(1);
        }
        Val = Val.trim();
        return Val;
    }

    /**
     * Converts commas to dots regardless of locale, giving a dot-decimal string.
     */
    static String FormatAsDotFloat(String Val) {
        Val = Val.replaceAll("\\,", "\\.");
        while (Val.startsWith(" ")) {
            Val = Val.substring(1);
        }
        Val = Val.trim();
        return Val;
    }

    /**
     * Below 1024 bytes the plain count is returned without a unit. Larger sizes show three
     * decimals, cut to four characters. For example, 1536 gives "1.500", cut to "1.50", then "1.50
     * Kb". 123456789 gives "117.737", cut to "117.", and the trailing separator is dropped to give
     * "117 Mb".
     */
    public String getSize(long Size) {
        String Dn = "";
        String Unit = "";
        if (Size < 1024) {
            Dn = "" + Size;
        } else {
            DecimalFormat df = new DecimalFormat("#0.000");
            if (Size < 1024 * 1024) {
                Dn = df.format((double) Size / 1024);
                Unit = " Kb";
            } else {
                Dn = df.format((double) Size / 1024 / 1024);
                Unit = " Mb";
            }
        }
        int i = 4;
        if (Dn.length() < 4) {
            i = Dn.length();
        }
        Dn = Dn.substring(0, i);

        // Both separators are checked because DecimalFormat follows the default locale.
        if (Dn.endsWith(",") || Dn.endsWith(".")) {
            Dn = Dn.substring(0, 3);
        }
        return Dn + Unit;
    }

    static boolean deleteDir(String path) {
        File file = new File(path);
        return deleteDir(file);
    }

    /**
     * Deletes all files and subdirectories under dir. Returns true if all
     * deletions were successful.
     */
    static boolean deleteDir(File file) {
        boolean succ = true;
        // listFiles returns null for a path that is not a directory or cannot be read. The
        // directory itself is not deleted, only its contents.
        File[] list = file.listFiles();
        if (list == null) {
            return false;
        }
        // Subdirectories are emptied before delete is called on them. Because of &=, one failure
        // makes the result false while the loop still tries the remaining entries.
        for (int i = 0; i != list.length; i++) {
            if (list[i].isDirectory()) {
                succ &= deleteDir(list[i]);
            }
            succ &= list[i].delete();
        }
        return succ;

    }

    /**
     * With an empty or null value, each occurrence of attr is removed together with the text back
     * to the nearest preceding '&'; with no '&' before it (index 0 aside), attr alone is removed. A
     * non-empty value that contains attr loops forever.
     */
    static String replaseAttr(String str, String attr, String val) {
        int p;
        if (val == null) {
            val = "";
        }
        if (val.equals("")) {
            System.out.println(str + ":" + attr + "<=>" + val);
            // Trace: "a=1&b=2" with attr "b=2" finds p=4 and scans back to the '&' at 3, giving
            // "a=1".
            while ((p = str.indexOf(attr)) != -1) {
                System.out.println(str + ":" + attr + "<=>" + val + " :" + p);
                // remove also the preceding '&'
                for (int i = p; i > 0; i--) {
                    if (str.charAt(i) == '&') {
                          System.out.println(str + ":" + attr + "<=>" + val + " :" + p+"-"+i);
                   str = str.substring(0, i) + str.substring(p + attr.length());
                   break;
                    }
                }
                // True only when no '&' was found before p, because the cut above shifts the text
                // otherwise. An example is attr at index 0, where the back-scan loop does not run.
                if (str.startsWith(attr, p)) {
                    str = str.substring(0, p) + str.substring(p + attr.length());
                }

            }
        } else {
            while ((p = str.indexOf(attr)) != -1) {
                // Each pass replaces the first remaining occurrence, from left to right.
                str = str.substring(0, p) + val + str.substring(p + attr.length());
            }
        }
        return str;
    }

    /**
     * Draws a wide white X first and the coloured X over it, so the cross appears outlined in
     * white; each arm reaches size pixels from the centre.
     */
    static void drawCross(Graphics2D g, int cx, int cy, int size, int width, Color c) {
        g.setStroke(new BasicStroke(width + 2));
        g.setColor(Color.WHITE);
        g.drawLine(cx - size, cy - size, cx + size, cy + size);
        g.drawLine(cx + size, cy - size, cx - size, cy + size);

        g.setStroke(new BasicStroke(width));
        g.setColor(c);
        g.drawLine(cx - size, cy - size, cx + size, cy + size);
        g.drawLine(cx + size, cy - size, cx - size, cy + size);

    }

    static void drawText(Graphics2D g, int cx, int cy, String s, Color c) {
        g.setColor(c);
        char[] chr = s.toCharArray();
        g.drawChars(chr, 0, chr.length, cx, cy);
    }

    /**
     * s and prefix are parallel, and null entries in s are skipped. The box is 14 px wider than
     * the widest prefixed line and 15 px tall per line plus 7. It sits above the point unless it
     * would reach the top edge, and then it is drawn below; for 3 lines at cy=40, h=52 gives
     * by=-12, so by becomes 40. It is moved left of the point if it would pass the right edge.
     */
    static void drawString(Graphics g, int gwidth, int gheight, int cx, int cy, String[] s, String[] prefix, Color c) {
        int dw = 10;
        int dh = 15;
        int nbs = 0;

        for (int i = 0; i != s.length; i++) {
            if (s[i] != null) {
                nbs++;
                String str;
                str = prefix[i] + s[i];
                dw = Math.max(dw, g.getFontMetrics().stringWidth(str));
            }
        }

        dw += 14;

        int h = dh * nbs + 7;
        int by = cy - h;
        if (by <= 0) {
            by = cy;
        }
        int bx = cx;
        if (bx + dw >= gwidth) {
            bx = cx - dw;
        }
        g.setColor(Color.WHITE);
        g.fillRoundRect(bx, by, dw, h, 10, 10);
        g.setColor(c);
        g.drawRoundRect(bx, by, dw, h, 10, 10);

        // j starts at 1, so the first baseline lies one line height below the box top.
        int j = 1;
        for (int i = 0; i != s.length; i++) {
            if (s[i] != null) {
                ((Graphics2D) g).drawString(prefix[i] + s[i], bx + 7, by + j * dh);
                j++;
            }

        }

    }

    static void drawPoint(Graphics g, int gwidth, int gheight, GPSPoint_t Point, Color c, boolean LatLon) {
        if (Point != null) {
             // Lat and lon entries become null when LatLon is false, so drawString leaves those
             // lines out; each entry is drawn after the prefix at the same index in pr.
             String[] s = {Point.getName(),Point.getTimeAsString(),LatLon?Point.getLatitudeAsText():null,LatLon ? Point.getLongitudeAsText() : null, Point.getSpeedAsString(), Point.getAltitudeAsString(),  Point.getTimeAsString()};
            String[] pr = {"", "", "Lat=", "Lon=", "Speed=", "Altitude=", "Date="};
            drawString(g, gwidth, gheight, Point.getDispX(), Point.getDispY(), s, pr, c);
            drawCross((Graphics2D) g, Point.getDispX(), Point.getDispY(), 5, 2, c);

        }
    }

    public final static int DISPLAY_METRIC=0;
    public final static int DISPLAY_ANGLO_SAXON =1;
    public final static int DISPLAY_MARINE =2;
    /**
     * Shared by every formatSpeed and formatAltitude call until setDisplayUnit changes it.
     */
    private static int DisplayUnit = DISPLAY_METRIC;
    
     /**
      * Multipliers from km to miles, km to nautical miles, and metres to feet.
      */
     private static float MI_FACT = 0.62137f;
     private static float MN_FACT = 0.53997f;
     private static float FEET_FACT = 3.28083f;

     public static void setDisplayUnit(int aDisplayUnit) {
         DisplayUnit=aDisplayUnit;
     }
      
      public static String formatSpeed(float Speed) {
                String unit=null;
                switch(DisplayUnit) {
                    case DISPLAY_METRIC:
                        unit="km/h";
                        break;
                    case DISPLAY_ANGLO_SAXON:
                        unit="mi/h";
                        Speed *=MI_FACT;
                    break;
                    case DISPLAY_MARINE:
                        unit="nd";
                        Speed *=MN_FACT;
                     break;
                    default:
                        break;
                }
                // Truncates to tenths. Values below 10.0 keep one decimal, so 5.67 gives
                // "5.6km/h". Larger values lose the decimal through integer division, so 123.4
                // gives 1234 and then "123km/h".
                int spd = (int) (Speed * 10);
                if (spd <= 99) {
                    return (spd / 10f) + unit;
                } else {
                    return (spd / 10) + unit;
                }
            }

      public static String formatAltitude(float Altitude) {
                String unit=null;
                switch(DisplayUnit) {
                    case DISPLAY_METRIC:
                        unit="m";
                        break;
                    case DISPLAY_ANGLO_SAXON:
                    case DISPLAY_MARINE:
                        unit="ft";
                        Altitude *=FEET_FACT;
                     break;
                    default:
                        break;
                }              
 
                // Always truncated to one decimal, so 12.37 gives 123 and then "12.3m".
                int alt = (int) (Altitude * 10);
                 return (alt / 10f) + unit;
            }

    /**
     * Uses the first opening and the first closing tag, so nested same-name tags are not handled,
     * and an opening tag carrying attributes is not matched. For example,
     * getTag("<r><ok>1</ok></r>", "ok") returns "1".
     */
    static String getTag(String str, String tag) {
        // search for start
        int start = str.indexOf("<" + tag + ">");

        if (start == -1) {
            return null;
        }

        int end = str.indexOf("</" + tag + ">");
        if (end == -1) {
            return null;
        }
        // tag.length() + 2 skips the '<' and '>' around the tag name.
        return str.substring(start + tag.length() + 2, end);
    }

    /**
     * Looks only at the first "<tag " element; attrib must occur before that element's first '>'.
     * A quoted value runs to the next quote and an unquoted one to the next space, or to '>' when
     * no space follows. For example, `<position id="42" >` with id gives "42".
     */
    static String getTagAttrib(String str, String tag, String attrib) {
        // search for start

        String sr = "<" + tag + " ";

        int start = str.indexOf(sr);

        if (start == -1) {
            return null;
        }

        int end = str.indexOf(">", start);
        if (end == -1) {
            return null;
        }
        int ats;
        int ats1;
        int ate = -1;
        // search attrib
        ats1 = str.indexOf(attrib + "=", start);
        if (ats1 == -1 || ats1 >= end) {
            return null;
        }

        ats = ats1 + attrib.length() + 1;
        if (str.charAt(ats) == '"') {
            ats++;
            ate = str.indexOf("\"", ats);
        } else {
            ate = str.indexOf(" ", ats);
            if (ate == -1) {
                ate = end;
            }
        }
        if (ate == -1) {
            return null;
        }

        return str.substring(ats, ate);
    }

    static String getTag(String str, String tag, String attrib, String attribvalue) {
        // search for start
        String sr = "<" + tag + " " + attrib + "=\"" + attribvalue + "\" >";
        int start = str.indexOf(sr);

        if (start == -1) {
            return null;
        }

        // The closing tag is searched from the match onward, so an earlier closing tag of the same
        // name is ignored.
        int end = str.indexOf("</" + tag + ">", start);
        if (end == -1) {
            return null;
        }
        return str.substring(start + sr.length(), end);
    }

    static String readFromUrl(String urlToGet) throws Exception {

        Print("Open Connection :" + urlToGet);
        StringBuffer buf = new StringBuffer("");

        // Proxy setup runs before the URL is opened, on every call.
        Config_t.getMainProxy().setup();

        URL url = new URL(urlToGet);
        // try-with-resources closes the stream even when reading throws; the exception still
        // reaches the caller.
        try (InputStream is = url.openStream()) {
        // Decodes with the platform default charset and drops line breaks, so multi-line replies
        // arrive as one line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String version;
        while ((version = reader.readLine()) != null) {
            buf.append(version);
        }
        }
        Print("Result:\n" + buf.toString());
        return buf.toString();

    }

    /**
     * Form-encodes as UTF-8, so a space becomes '+'; null is returned if encoding throws.
     */
    static String URLEncode(String url) {
        try {
            return URLEncoder.encode(url, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

     /**
      * Output appears only while Config_t.DEBUG is true.
      */
     static void Print(String s) {
            if (Config_t.DEBUG) {
                System.out.println(s);
            }
        }
}
