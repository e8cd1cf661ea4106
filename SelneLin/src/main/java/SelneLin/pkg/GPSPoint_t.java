/*
 * Holds one geographic position with optional track data (speed, altitude, course, signal, time)
 * and converts it between latitude/longitude degrees and a normalized Mercator tile space whose
 * side is 2^(Zoom-1) tiles. The latitude and longitude setters check ranges and drop the cached
 * tile values. setFromGM does the reverse conversion and keeps its normalized values, so
 * getGMX/getGMY return them exactly. Text forms serve display, a degree and decimal-minute output,
 * and a "(lat ; lon)" round trip through toString and fromString, which updateFromNoniShared uses
 * to apply a position read from a remote service.
 */
package SelneLin.pkg;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GPSPoint_t
{
  /**
   * Bit flags combined in Status; isStatusFlag, setStatusFlag and clearStatusFlag treat Status as
   * a mask.
   */
  static public final int GPS_COORD_FIXED=1;
  static public final int GPS_COORD_GRAY=2;
  
  private double Latitude = 0;
  private double Longitude = 0;
  /**
   * Normalized tile coordinates in [0,1]; they are used only while FromGM is true, or as the
   * snapshot written by setFast.
   */
  private double GMX = 0;
  private double GMY = 0;
  private int DispX = 0;
  private int DispY = 0;
  private int Status = 0;
  private String Name;
  
  private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");

  /**
   * True only after setFromGM; any accepted latitude or longitude set clears it, so getGMX/getGMY
   * recompute from degrees.
   */
  private boolean FromGM = false;

  /**
   * Sentinel meaning "not known" for Speed, Altitude, Signal and, cast to int, Course; the
   * AsString getters return null when they see it.
   */
  static float INV_VALUE=-999999;

  private float Speed = INV_VALUE;
  private float Altitude = INV_VALUE;
  private int Course = (int)INV_VALUE;
  private float Signal = INV_VALUE;
  private int Divider = 1;
  private int Color = 0;
  private Date Time = null;
  private int Bias = 0;
  private boolean Fast = false;
  public GPSPoint_t()
  {
  }
  public GPSPoint_t( String Name )
  {
    this.Name = Name;
  }
  public double getLatitude(){
    return Latitude;
  }
  /**
   * Out-of-range input is rejected and leaves both the stored latitude and FromGM untouched.
   */
  public boolean setLatitude(double Latitude) {
    if( ((Latitude < -90)||(Latitude > 90)))
      return false;
    this.Latitude = Latitude;
    FromGM = false;
    return true;
  }
  public double getLongitude(){
    return Longitude;
  }
  public boolean setLongitude(double Longitude) {
    if( ((Longitude < -180)||(Longitude > 180)))
     return false;
    this.Longitude = Longitude;;
    FromGM = false;
    return true;
  }
  public boolean set(double Latitude, double Longitude) {
    // The non-short-circuit & makes both setters run, so a valid longitude is stored even when the
    // latitude is rejected; the result is true only if both were accepted.
    return this.setLatitude(Latitude) & this.setLongitude(Longitude);
  }

  public boolean  set(double Latitude, double Longitude,float Speed,float Altitude,int Course,float Signal,int Divider,int Status,int Color,double Time,int Bias)
  {
    this.Speed=Speed;
    this.Altitude=Altitude;
    this.Course=Course;
    this.Signal=Signal;
    this.Divider=Divider;
    this.Color = Color;
    this.Status = Status;
    setNGPTime( Time,Bias );
    return set(Latitude, Longitude);
  }
  public boolean  set(double Latitude, double Longitude,float Speed,float Altitude,int Course,float Signal,int Divider,int Status,int Color,Date Time,int Bias)
  {
    this.Speed = Speed;
    this.Altitude = Altitude;
    this.Course = Course;
    this.Signal = Signal;
    this.Divider = Divider;
    this.Color = Color;
    this.Status = Status;
    this.Time = Time;
    this.Bias = Bias;
    return set(Latitude, Longitude);
  }
  public void set( GPSPoint_t Point )
  {
    // Copies through the Date overload, so the same Date instance is shared with Point; Name,
    // display position and tile state are not copied, and FromGM ends false.
    this.set( Point.getLatitude(),Point.getLongitude() ,Point.getSpeed(),Point.getAltitude(),Point.getCourse(),Point.getSignal(),
             Point.getDivider(),Point.getStatus(),Point.getColor(),Point.getTime(),Point.getBias());
  }

  //--- Return Lat/Lon as string
  public String getLatitudeAsText()
  {
    DecimalFormat df = new DecimalFormat("##0.000000");
    return Tools.FormatAsDotFloat(df.format(Latitude));
  }

  public String getLatitudeAsOZIText()
  {
    // Splits into degrees and decimal minutes with a hemisphere suffix: -12.5 gives Deg 12 and
    // minutes 0.5*60 = 30, so "12,30.00000,S" once the number passes through
    // Tools.FormatAsDotFloat.
    DecimalFormat df = new DecimalFormat("#0.00000");
    String NS = ",N";
    if(Latitude<0)NS = ",S";
    double Min = Math.abs(Latitude);
    int Deg = (int) Min;
    Min -= Deg;
    return ""+Deg+","+Tools.FormatAsDotFloat(df.format((Min) * 60))+NS;
  }

  public String getLongitudeAsText()
  {
    DecimalFormat df = new DecimalFormat("#0.000000");
    return Tools.FormatAsDotFloat(df.format(Longitude));
  }

  public String getLongitudeAsOZIText()
  {
    DecimalFormat df = new DecimalFormat("#0.00000");
    // Same split as the latitude form, with E for zero or positive and W for negative longitudes.
    String NS = ",E";
    if(Longitude<0)NS = ",W";
    double Min = Math.abs(Longitude);
    int Deg = (int) Min;
    Min -= Deg;
    return ""+Deg+","+Tools.FormatAsDotFloat(df.format((Min)*60))+NS;
  }

  //--- GM methods
  public GPSPoint_t( double Latitude,double Longitude )
  {
    // Range failures are ignored here, leaving 0 for a rejected coordinate.
    this.setLatitude(Latitude);
    this.setLongitude(Longitude);
  }
  public String getGMName( int Zoom )
  {
    int lGMX = (int) this.getGMX(Zoom);
    int lGMY = (int) this.getGMY(Zoom);

    StringBuffer name = new StringBuffer();

    // Tiles per side at this zoom; zoom 1 is a single tile.
    int Z = 1<<(Zoom-1);

    // A tile index outside 0..Z-1 is off the map; a point exactly on the right or bottom edge
    // (index Z) is rejected too.
    if( (lGMX<0)||(lGMX>=Z)||(lGMY<0)||(lGMY>=Z) )
    {
      //--- Points out of the earth.....
      return null;
    }
    // Each pass takes the lowest bit of x and y, picks a letter at index x bit * 2 + y bit and
    // shifts. Letters come out least significant first, hence the reverse: zoom 2, tile (1,0)
    // gives k=2 's' then k=0 't', reversed to "ts".
    for (int i = 0; i < Zoom; i++)
       {
         int k = (((lGMX & 0x01) << 1) | (lGMY & 0x01));
         name.append(QuadKey[k]);
         lGMX >>= 1;
         lGMY >>= 1;
       }
    name.reverse();
    return name.toString();
  }
    public int getGMNormX( int Zoom )
    {
      return (int)getGMX( Zoom);
    }
  public int getGMNormY( int Zoom )
  {
    int scale = 1<<(Zoom-1);
    // Flips the row so 0 is the bottom: zoom 3 has 4 rows and tile row 1 becomes 2.
    return (scale-1) - ((int)getGMY( Zoom));
  }
  public double getFastGMX()
  {
    // Returns the zoom-1 snapshot from setFast or the last setFromGM, not a fresh conversion.
    return GMX;
  }
  public double getGMX( int Zoom )
  {
    //--- Return GM coordinates
    int scale = 1 << (Zoom-1);
    // After setFromGM the stored normalized value is scaled directly, skipping the round trip
    // through degrees.
    if( FromGM )
      return  scale * GMX;
    // Linear in longitude: -180 maps to 0, 0 to 0.5 and 90 to 0.75, so at zoom 3 (scale 4)
    // longitude 90 gives 3.0.
    double Lon = 0.5 + Longitude/360.0;

    return scale * Lon;
  }
  public double getFastGMY()
  {
    return GMY;
  }
  public double getGMY( int Zoom )
  {
    //--- Return GM coordinates
    int scale = 1 << (Zoom-1);
    if( FromGM )
      return  scale * GMY;
    // Mercator y: latitude is negated so north lies toward 0. Latitude 0 gives 0.5, and the value
    // grows without bound toward the poles.
    double Lat = -Latitude/180.0*Math.PI;
    Lat =  0.5*Math.log((1.0+Math.sin(Lat)) / (1.0-Math.sin(Lat)));
    Lat =  0.5+Lat/(2.0*Math.PI);

    return scale * Lat;
  }

  public boolean setFromGM(double GMX, double GMY,int Zoom,boolean force )
  {
    int scale = 1 << (Zoom-1);
    // With force, out-of-range input is clamped to the map edges; without it the call returns
    // false and nothing changes.
    if(force)
    {
      if (GMY<0) GMY=0;
      if (GMY>scale) GMY=scale;
      if (GMX<0) GMX=0;
      if (GMX>scale) GMX=scale;
    }
    else
    {
      if (GMY<0) return false;
      if (GMY>scale) return false;
      if (GMX<0) return false;
      if (GMX>scale) return false;
    }

    // FromGM is cleared first and set last because each setter below clears it; the normalized
    // GMX/GMY kept here are then used as they are by getGMX/getGMY.
    FromGM = false;
    this.GMX = GMX / scale;
    double Lon = this.GMX ;
    Lon = (Lon - 0.5) * 360;
    this.setLongitude( Lon );
    this.GMY = GMY / scale;
    // Inverse Mercator: (exp(2L)-1)/(exp(2L)+1) is tanh(L), and the negated asin turns it back
    // into degrees; a normalized y of 0.5 gives latitude 0.
    double Lat = (this.GMY - 1 / 2.0) * 2.0 * Math.PI;
    double exp = Math.exp(2.0 * Lat);
    Lat = (exp - 1) / (exp + 1);
    Lat = -Math.asin(Lat) / Math.PI * 180.0;
    this.setLatitude(Lat);
    FromGM = true;
    return true;
  }
  public boolean setFromGM(double GMX, double GMY,int Zoom)
  {
    return setFromGM( GMX,GMY,Zoom,false);
  }
  private char[] QuadKey =
      {'t', 'q', 's', 'r',
  };

  public double getGMdX( int Zoom)
  {
    double x = getGMX( Zoom);
    // Returns minus the fractional tile offset, e.g. x 2.3 gives -0.3, so the value lies in (-1,0]
    // for points on the map.
    return ((int)x) - x;
  }
  public double getGMdY( int Zoom)
  {
    double y = getGMY( Zoom);
    return ((int)y) - y;
  }
  public void Move( int dx,int dy,int Zoom)
  {
    //--- Move the coordinate (dx/dy in pixels of a 256 pixel tile)
    double GMX = getGMX(Zoom);
    double GMY = getGMY(Zoom);
    // One tile is 256 pixels, so dx 128 moves half a tile at the given zoom. A move off the map is
    // rejected by setFromGM and leaves the point unchanged.
    GMX += dx/256.0;
    GMY += dy/256.0;
    setFromGM(GMX,GMY ,Zoom);
  }
  public String toString()
  {
    return "("+this.getLatitudeAsText()+" ; "+this.getLongitudeAsText()+")";
  }
  public boolean fromString( String str)
  {
    // Accepts the text toString produces. The parts before ";" and before ")" must each pass their
    // CoordVerifier_t, or false is returned with nothing changed.
    int start = str.indexOf("(");
    if( start == -1 ) return false;
     start++;
     int end = str.indexOf(";",start);
     if( end == -1 ) return false;
     CoordVerifier_t latcv = new CoordVerifier_t( true );
     if(!latcv.verify(str.substring(start,end) )) return false;
     start = end+1;
     // Stops when ";" is the last character, before substring is called past the end.
     if(start>=str.length())return false;
     end = str.indexOf(")",start);
     if( end == -1 ) return false;
     CoordVerifier_t loncv = new CoordVerifier_t( false );
     if(!loncv.verify(str.substring(start,end) )) return false;

     setLatitude( latcv.getValue());
     setLongitude( loncv.getValue());
     // Optional tags are read from the same string; a bad value is printed and skipped, and the
     // method still returns true.
     String time = Tools.getTag(str,"time");
     if( time != null )
     {
       try{
         // The time tag holds whole seconds since the epoch and is parsed with the default
         // locale's number format.
         long tm = NumberFormat.getInstance().parse(time).longValue();
         this.setTime( new Date(tm*1000));
       }catch(Exception e){
         System.out.print(e);
       }
     }
     String speed = Tools.getTag(str,"speed");
     if( speed != null )
     {
       try{
         float sp = NumberFormat.getInstance().parse(speed).floatValue();
         this.setSpeed(sp);
       }catch(Exception e){
         System.out.print(e);
       }
     }
     return true;

  }
  public void setStatus( int Flag )
  {
    this.Status = Flag;
  }
  public int getStatus()
  {
    return Status;
  }

  public boolean isStatusFlag( int Flag)
  {
   return  (this.Status&Flag)==Flag;
  }
  public void setStatusFlag( int Flag)
  {
    Status |= Flag;
  }
  public void  clearStatusFlag( int Flag)
  {
    Status &= (~Flag);
  }

  public float getSpeed()
  {
    return Speed;
  }
  public String getSpeedAsString()
  {
    if(Speed!=INV_VALUE)
      return Tools.formatSpeed(Speed);
    else
      return null;
  }
  public void setSpeed(float Speed)
  {
    this.Speed = Speed;
  }
  public float getAltitude()
  {
    return this.Altitude;
  }
  public void setAltitude(float Altitude)
  {
    this.Altitude = Altitude;
  }
  public String getAltitudeAsString()
  {
    if(Altitude!=INV_VALUE)
      return Tools.formatAltitude(Altitude);
    else
      return null;
  }
  public int getCourse()
  {
   return Course;
  }
  public void setCourse(int Course)
  {
    this.Course = Course;
  }
  public float getSignal()
  {
    return Signal;
  }
  public void setSignal(float Signal)
  {
    this.Signal = Signal;
  }
  public int getDivider()
  {
    return Divider;
  }
  public void setDivider(int Divider)
  {
    this.Divider = Divider;
  }
  public int getColor()
  {
    return Color;
  }
  public void setColor(int Color)
  {
    this.Color = Color;
  }
  public Date getTime()
  {
    return Time;
  }
  public String getTimeAsString()
  {
    if(Time==null)return null;
    return dateFormat.format(Time);
  }
  public void setNGPTime(double Time,int Bias)
  {
    this.Bias = Bias;
    // Time counts days, so 1.5 becomes 129600 seconds; Bias is added in hours to a fixed hour
    // offset before the total is turned into milliseconds.
    long tm = (long)(Time*(60*60*24));
    long toff = 60L*60L*(269424L+Bias);
    tm += toff;
    this.setTime( new Date( tm*1000) );
  }
  public void setTime(Date Time)
  {
    this.Time = Time;
  }
  public int getBias()
  {
    return Bias;
  }
  public void setBias(int Bias)
  {
    this.Bias  = Bias;
  }
  public void setFast()
  {
    // Zoom 1 has scale 1, so these are the normalized values; later position setters do not
    // refresh this snapshot.
    Fast = true;
    GMX = getGMX(1);
    GMY = getGMY(1);

  }
  public int getDispX()
  {
    return DispX;
  }
  public void setDisp(int DispX,int DispY)
  {
    this.DispX = DispX;
    this.DispY = DispY;
  }
  public int getDispY()
  {
    return DispY;
  }
  
  public boolean updateFromNoniShared(Proxy_t MainProxy)
  {
    BufferedReader reader;
    String UrlToGet;
    
    // A point without a name has nothing to look up and counts as success.
    if( Name == null ) return true;
    
    UrlToGet = 
    			   "http://nonishared.example/nonishared/readpos.php?"+
    			   "user="+Tools.URLEncode(Name)
    			   +"&rnd="+Math.random() ;
    System.out.println("Open Connection to get UrlVerion:"+UrlToGet );
    try
    {
      // Applies the proxy's JVM-wide connection settings before the URL is opened.
      MainProxy.setup( );
      URL url = new URL(UrlToGet );
      try (InputStream is = url.openStream())
      {
      reader = new BufferedReader(new InputStreamReader(is));
      // Only the first response line is used, and fromString's result is not checked, so an
      // unparsable line still returns true.
      String position = reader.readLine();
      System.out.println("Rec:'"+position+"'");
      if( position != null )
      {
        this.fromString( position );        
      }
      }
    }
    catch(Exception e)
    {
      // Any connection or read failure returns false and leaves the point's previous values.
      System.out.println("Unable to connect to get UrlVerion:"+UrlToGet );
      return false;
    }
    return true;
  }
  
  public String getName() {
	return Name;
  }
  public void setName( String Name )
  {
    this.Name = Name;  	
  }

}
