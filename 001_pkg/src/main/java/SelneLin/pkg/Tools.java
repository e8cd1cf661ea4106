/*
 * Static helpers for the package: number parsing and formatting, unit-aware speed and altitude
 * text, AWT drawing of outlined crosses and label boxes, string scans that pull tag text or
 * attributes out of XML, and URL downloads as text or bytes after the configured proxy is set up.
 * DisplayUnit is the shared state: setDisplayUnit writes it and the two format methods read it.
 */
package SelneLin.pkg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class Tools
{
  static int DEFAUT_DELAY=500;
  // Decimal separator of the default locale

  private static String Dot=new DecimalFormat("0.0").format(1.1).substring(1,2);
  /**
   * Both '.' and ',' are rewritten to Dot so either mark parses under the default locale; the
   * backslash keeps Dot literal in the replacement string. parse reads the longest numeric prefix,
   * so "2,5km" gives 2.5, and throws when there is none.
   */
  static double ParseDouble(String Val) throws Exception
  {
    Val=Val.replaceAll("\\.","\\"+Dot);
    Val=Val.replaceAll("\\,","\\"+Dot);
    Val=Val.trim();
    return NumberFormat.getInstance().parse(Val).doubleValue();
  }

  /**
   * No separator rewriting happens here; any fraction is dropped by longValue.
   */
  static Long ParseLong(String Val) throws Exception
  {
    Val=Val.trim();
    return NumberFormat.getInstance().parse(Val).longValue();
  }

  static float ParseFloat(String Val) throws Exception
  {
    Val=Val.replaceAll("\\.","\\"+Dot);
    Val=Val.replaceAll("\\,","\\"+Dot);
    Val=Val.trim();
    return NumberFormat.getInstance().parse(Val).floatValue();
  }

  static String FormatFloat(String Val)
  {
    Val=Val.replaceAll("\\.","\\"+Dot);
    Val=Val.replaceAll("\\,","\\"+Dot);
    while (Val.startsWith(" "))
    {
      Val=Val.substring(1);
    }

    Val=Val.trim();
    return Val;
  }

  /**
   * Commas become '.', giving text that does not depend on the locale: " 3,5 " yields "3.5".
   */
  static String FormatAsDotFloat(String Val)
  {
    Val=Val.replaceAll("\\,","\\.");
    while (Val.startsWith(" "))
    {
      Val=Val.substring(1);
    }

    Val=Val.trim();
    return Val;
  }

  /**
   * Under 1024 the raw count is returned with no unit; otherwise kilobytes or megabytes with three
   * decimals, cut to four characters. Example: 1536 gives "1.500", cut to "1.50 Kb"; 204800 gives
   * "200.", whose trailing separator is dropped to give "200 Kb".
   */
  public String getSize(long Size)
  {
    String Dn="";
    String Unit="";
    if (Size<1024)
    {
      Dn=Size+"";
    }
    else
    {
      DecimalFormat df=new DecimalFormat("#0.000");
      if (Size<1024*1024)
      {
        Dn=df.format(Size/1024.0);
        Unit=" Kb";
      }
      else
      {
        Dn=df.format((Size/1024.0)/1024.0);
        Unit=" Mb";
      }
    }
    int i=4;
    if (Dn.length()<i)
    {
      i=Dn.length();
    }
    Dn=Dn.substring(0,i);
    if (Dn.endsWith(",") || Dn.endsWith("."))
    {
      Dn=Dn.substring(0,3);
    }
    return Dn+Unit;
  }

  static boolean deleteDir(String path)
  {
    File file=new File(path);
    return deleteDir(file);
  }

  /**
   * Empties the directory depth-first, so each subdirectory is already empty when delete is called
   * on it; the directory passed in is left in place. listFiles returns null for a non-directory,
   * giving false, and failures are ANDed into succ so the remaining entries are still tried.
   */
  static boolean deleteDir(File file)
  {
    boolean succ=true;
    File[] list=file.listFiles();
    if (list==null)
    {
      return false;
    }
    for(int i=0;i!=list.length;i++)
    {
      if (list[i].isDirectory())
      {
        succ&=deleteDir(list[i]);
      }
      succ&=list[i].delete();
    }
    return succ;
  }

  /**
   * Replaces every occurrence of attr with val. When val is empty, it cuts from the nearest '&'
   * before attr through the end of attr, or attr alone when no '&' comes before it.
   */
  static String replaseAttr(String str,String attr,String val)
  {
    // A null val is handled as empty, which selects the cutting case.
    if (val==null)
    {
      val="";
    }
    if (val.equals(""))
    {
      // Special case: we can have &attr; or not --> remove the & function
      System.out.println(str+":"+attr+"<=>"+val);
      int p=-1;
      while ((p=str.indexOf(attr))!=-1)
      {
        System.out.println(str+":"+attr+"<=>"+val+" :"+p);
        // Example: "a&b=x" with attr "x" gives p=4 and an '&' at 1, so the result is "a".
        for(int i=p;i>0;i--)
        {
          if (str.charAt(i)=='&')
          {
            System.out.println(str+":"+attr+"<=>"+val+" :"+p+"-"+i);
            str=str.substring(0,i)+str.substring(p+attr.length());
            break;
          }
        }
        // When no '&' preceded the match, attr is still at p and is cut alone, so the loop
        // advances.
        if (str.startsWith(attr,p))
        {
          str=str.substring(0,p)+str.substring(p+attr.length());
        }
      };
      return str;
    }
    int p;
    while ((p=str.indexOf(attr))!=-1)
    {
      str=str.substring(0,p)+val+str.substring(p+attr.length());
    };
    return str;
  }

  static void drawCross(Graphics2D g,int cx,int cy,int size,int width,Color c)
  {
    g.setStroke(new BasicStroke(width+2));
    g.setColor(Color.WHITE);
    g.drawLine(cx-size,cy-size,cx+size,cy+size);
    g.drawLine(cx+size,cy-size,cx-size,cy+size);
    g.setStroke(new BasicStroke(width));
    g.setColor(c);
    g.drawLine(cx-size,cy-size,cx+size,cy+size);
    g.drawLine(cx+size,cy-size,cx-size,cy+size);
  }

  static void drawText(Graphics2D g,int cx,int cy,String s,Color c)
  {
    g.setColor(c);
    char[] chr=s.toCharArray();
    g.drawChars(chr,0,chr.length,cx,cy);
  }

  /**
   * Boxes the non-null entries of s, each after its matching prefix entry, one per 15-pixel line:
   * width is the widest line (at least 10) plus 14, height is 15 per line plus 7. The box sits
   * above (cx,cy), drops below it when its top would be at or above the top edge, and moves left
   * of cx when it would reach gwidth. Example: 3 lines give h=52, so at cy=40 the box starts at
   * y=40 instead of -12.
   */
  static void drawString(Graphics g,int gwidth,int gheight,int cx,int cy,String[] s,String[] prefix,Color c)
  {
    int dw=10;
    int dh=15;
    int nbs=0;
    for(int i=0;i!=s.length;i++)
    {
      if (s[i]!=null)
      {
        nbs++;
        String str=prefix[i]+s[i];
        dw=Math.max(dw,g.getFontMetrics().stringWidth(str));
      }
    }
    dw+=14;
    int h=dh*nbs+7;
    int by=cy-h;
    if (by<=0)
    {
      by=cy;
    }
    int bx=cx;
    if (bx+dw>=gwidth)
    {
      bx=cx-dw;
    }
    g.setColor(Color.WHITE);
    g.fillRoundRect(bx,by,dw,h,10,10);
    g.setColor(c);
    g.drawRoundRect(bx,by,dw,h,10,10);
    int j=1;
    for(int i=0;i!=s.length;i++)
    {
      if (s[i]!=null)
      {
        ((Graphics2D)g).drawString(prefix[i]+s[i],bx+7,by+j*dh);
        j++;
      }
    }
  }

  /**
   * When LatLon is false the lat/lon entries are null and drawString skips them; the cross is
   * drawn after the box so it stays visible.
   */
  static void drawPoint(Graphics g,int gwidth,int gheight,GPSPoint_t Point,Color c,boolean LatLon)
  {
    if (Point!=null)
    {
      String[] s=
      {
        Point.getName(),LatLon?Point.getLatitudeAsText():null,LatLon?Point.getLongitudeAsText():null,Point.getSpeedAsString(),Point.getAltitudeAsString(),Point.getTimeAsString()
      };
      String[] pr=
      {
        "","Lat=","Lon=","Speed=","Altitude=","Date="
      };
      drawString(g,gwidth,gheight,Point.getDispX(),Point.getDispY(),s,pr,c);
      drawCross((Graphics2D)g,Point.getDispX(),Point.getDispY(),5,2,c);
    }
  }

  private static int DisplayUnit=0;
  /**
   * Conversion factors from km/h to mi/h, from km/h to knots, and from metres to feet.
   */
  private static float MI_FACT=0.62137f;
  private static float MN_FACT=0.53997f;
  private static float FEET_FACT=3.28083f;

  public static void setDisplayUnit(int aDisplayUnit)
  {
    DisplayUnit=aDisplayUnit;
  }

  /**
   * Truncates to tenths after conversion; from 10 up, integer division also drops the tenth: 5.67
   * gives "5.6km/h", 12.3 gives "12km/h".
   */
  public static String formatSpeed(float Speed)
  {
    String unit=null;
    switch(DisplayUnit)
    {
      case DISPLAY_METRIC:
      {
        unit="km/h";
        break;
      }
      case DISPLAY_ANGLO_SAXON:
      {
        unit="mi/h";
        Speed*=MI_FACT;
        break;
      }
      case DISPLAY_MARINE:
      {
        unit="nd";
        Speed*=MN_FACT;
        break;
      }
    }
    int spd=(int)(Speed*10);
    if (spd<=99)
      return((spd)/10f)+unit;
    else
      return((spd)/10)+unit;
  }

  /**
   * Both non-metric modes use feet; the value is truncated to one decimal, so 123.46 m gives
   * "123.4m".
   */
  public static String formatAltitude(float Altitude)
  {
    String unit=null;
    switch(DisplayUnit)
    {
      case DISPLAY_METRIC:
      {
        unit="m";
        break;
      }
      case DISPLAY_ANGLO_SAXON:
      case DISPLAY_MARINE:
      {
        unit="ft";
        Altitude*=FEET_FACT;
        break;
      }
    }
    int alt=(int)(Altitude*10);
    return(alt)/10f+unit;
  }

  final static public int DISPLAY_METRIC=0;
  final static public int DISPLAY_ANGLO_SAXON=1;
  final static public int DISPLAY_MARINE=2;
  /**
   * When the nonigpsres element is missing, an error element is returned instead, so callers get
   * XML text either way; download failures still throw.
   */
  static String getXMLRespond(String req) throws Exception
  {
    String str=readFromUrl(req);
    String res=getTag(str,"nonigpsres");
    if (res!=null)
    {
      return res;
    }
    return "<error>"+SharedPosition_t.ERROR_CNT_MSG+"</error>";
  }

  /**
   * Only an opening tag without attributes matches. Example: "<ele>12</ele>" gives start 0, end 7,
   * and substring(5,7) = "12".
   */
  static String getTag(String str,String tag)
  {
    int start=str.indexOf("<"+tag+">");
    if (start==-1)
    {
      return null;
    }
    int end=str.indexOf("</"+tag+">");
    if (end==-1)
    {
      return null;
    }
    return str.substring(start+tag.length()+2,end);
  }

  /**
   * The attribute must come before the closing '>' of the first "<tag " found; a quoted value ends
   * at the next double quote, and an unquoted one at the next space, or at '>' when no space
   * follows.
   */
  static String getTagAttrib(String str,String tag, String attrib)
  {
    int start=str.indexOf("<"+tag+" ");
    if (start==-1)
    {
      return null;
    }
    int end=str.indexOf(">",start);
    if (end==-1)
    {
      return null;
    }
    int ats=str.indexOf(attrib+"=",start);
    if ((ats==-1) || ats>=end)
    {
      return null;
    }
    ats+=attrib.length()+1;
    int ate=-1;
    if (str.charAt(ats)=='"')
    {
      ats++;
      ate=str.indexOf("\"",ats);
    }
    else
    {
      ate=str.indexOf(" ",ats);
      if (ate==-1)
      {
        ate=end;
      }
    }
    if (ate==-1)
    {
      return null;
    }
    return str.substring(ats,ate);
  }
  
  /**
   * Matches only the exact text <tag attrib="attribvalue" >, including the space before '>'.
   */
  static String getTag(String str,String tag, String attrib, String attribvalue)
  {
    String sr="<"+tag+" "+attrib+"=\""+attribvalue+"\" >";
    int start=str.indexOf(sr);
    if (start==-1)
    {
      return null;
    }
    int end=str.indexOf("</"+tag+">",start);
    if (end==-1)
    {
      return null;
    }
    return str.substring(start+sr.length(),end);
  }
  
  /**
   * The proxy is set up before the URL opens; readLine strips line breaks, so the lines are joined
   * with no separator.
   */
  static String readFromUrl(String urlToGet) throws Exception 
  {
    Print("Open Connection :"+urlToGet);
    StringBuffer buf=new StringBuffer("");
    Config_t.getMainProxy().setup();
    URL url = new URL(urlToGet);
    try (InputStream is = url.openStream())
    {
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    String version;
    while ((version = reader.readLine()) != null) 
    {
      buf.append(version);
    }
    }
    Print("Result:\n"+buf.toString());
    return buf.toString();
  }

  static byte[] readBinaryFromUrl(String urlToGet) throws Exception 
  {
      return readBinaryFromUrl(urlToGet,Config_t.getMainProxy());
    }
  
  /**
   * The User-Agent header must be set before connect(). A FileNotFoundException, which HTTP
   * connections raise on a 404 for example, yields a one-byte array holding 0; other exceptions
   * propagate.
   */
  static byte[] readBinaryFromUrl(String urlToGet,Proxy_t proxy) throws Exception 
  {
    Print("downloading "+proxy.toString()+"|"+urlToGet);
    int BUF_SIZE=1024*256;
    byte[] buf=new byte[BUF_SIZE];
    byte[] result=null;
    proxy.setup();
    int size=0;
    try
    {
      java.net.URL url=new java.net.URL(urlToGet);
      java.net.URLConnection connection=url.openConnection();
        connection.setRequestProperty("User-Agent","Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10.4; en-US; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2");
      connection.connect();
      try (DataInputStream input=new DataInputStream(connection.getInputStream()))
      {
      int bytesRead;
      while ((bytesRead=input.read(buf,size,BUF_SIZE-size))!=-1)
      {
        size+=bytesRead;
        // A full buffer is doubled, so the next read has room
        if (size==BUF_SIZE)
        {
          // BUF_SIZE*=2 also enlarges the room given to later reads: 256 KiB, then 512 KiB, then 1
          // MiB.
          buf=java.util.Arrays.copyOf(buf,BUF_SIZE*=2);
        }
      }
      }
      result=new byte[size];
      for(int i=0;i<size;i++)
      {
        result[i]=buf[i];
      }
    }
    catch (FileNotFoundException e)
    {
      System.out.println("Unable to get "+urlToGet+" "+e.toString());
      result=new byte[]
      {
        0
      };
    }
    Print("  => "+result.length+"b from "+proxy.toString()+"|"+urlToGet);
    return result;
  }

  /**
   * Spaces become '+'; returns null when encoding throws.
   */
  static String URLEncode(String url)
  {
    try
    {
      return(java.net.URLEncoder.encode(url,"UTF-8"));
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  static void Print(String s)
  {
    if (Config_t.DEBUG)
    {
      System.out.println(s);
    }
  }
}
