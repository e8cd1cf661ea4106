/*
 * Holds the loaded tracks and builds them from files: Load picks a reader from the file extension,
 * ignoring case, and each reader appends Track_t objects made of TrackSegment_t lists of points.
 * In NGT files a new segment starts when the colour changes or a break flag is seen; in GPX files
 * track, segment and point elements map one to one. UpdateMinMax, clear and nbPoint walk the
 * tracks and delegate to each one. FastDispZoom is only stored and returned here.
 */
package SelneLin.pkg;

import java.awt.Cursor;
import java.io.BufferedReader;
import java.io.FileReader;
import java.text.NumberFormat;
import java.util.Vector;

import javax.swing.JFrame;

public class TrackMgr_t
{
  /**
   * A point with this status bit set makes the next NGT point open a new segment.
   */
  static int BREAK_START=1<<0;

  private Vector Tracks=null;
  private int FastDispZoom=-1;

  public TrackMgr_t()
  {
    Tracks=new Vector();
  }

  public void addSegment(Track_t track)
  {
    Tracks.add(track);
  }

  public int size()
  {
    return Tracks.size();
  }

  public Track_t get(int idx)
  {
    return(Track_t)Tracks.get(idx);
  }

  /**
   * The track and an empty first segment are added before reading, so they remain, with any points
   * read so far, even when reading fails; the wait cursor shows meanwhile. Returns true only when
   * the whole file was read.
   */
  private boolean LoadFromNGT(JFrame MainFrame,String Name)
  {
    Track_t track=null;
    TrackSegment_t segment=null;
    boolean Res=false;
    BufferedReader reader=null;
    track=new Track_t(Name);
    Tracks.add(track);
    Tools.Print("Add track "+Name);
    segment=new TrackSegment_t();
    track.addSegment(segment);
    MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    System.out.println("Loading "+Name);
    try
    {
      reader=new BufferedReader(new FileReader(Name));
      String line;
      while ((line=reader.readLine())!=null)
      {
        if (line.startsWith("GPSMap|Trace|Trc"))
        {
          // Fields start at offset 18 and are separated by '|', longitude before latitude, both
          // multiplied by 180.
          int pos=18;
          int end=line.indexOf("|",pos);
          double Lon=Tools.ParseDouble(line.substring(pos,end))*180.0;
          end=line.indexOf("|",pos=end+1);
          double Lat=Tools.ParseDouble(line.substring(pos,end))*180.0;
          end=line.indexOf("|",pos=end+1);
          float Speed=Tools.ParseFloat(line.substring(pos,end));
          end=line.indexOf("|",pos=end+1);
          float Altitude=Tools.ParseFloat(line.substring(pos,end));
          end=line.indexOf("|",pos=end+1);
          int Course=NumberFormat.getInstance().parse(line.substring(pos,end)).intValue();
          end=line.indexOf("|",pos=end+1);
          float Signal=Tools.ParseFloat(line.substring(pos,end));
          end=line.indexOf("|",pos=end+1);
          int Divider=NumberFormat.getInstance().parse(line.substring(pos,end)).intValue();
          end=line.indexOf("|",pos=end+1);
          int Status=NumberFormat.getInstance().parse(line.substring(pos,end)).intValue();
          end=line.indexOf("|",pos=end+1);
          int Color=NumberFormat.getInstance().parse(line.substring(pos,end)).intValue();
          end=line.indexOf("|",pos=end+1);
          double Time=Tools.ParseDouble(line.substring(pos,end));
          // Bias is optional: with no '|' after the time field it stays 0.
          end=line.indexOf("|",pos=end+1);
          int Bias=0;
          if (end!=-1)
          {
            Bias=NumberFormat.getInstance().parse(line.substring(pos,end)).intValue();
          }
          // The first point gives its colour to the initial segment, which was created with colour
          // -1.
          if (segment.getColor()==-1)
          {
            segment.setColor(Color);
          }
          // Example: colours 3,3,5 yield segments [3,3] and [5]; a point whose predecessor carries
          // BREAK_START also opens a new segment.
          if ((segment.getColor()!=Color) || ((segment.size()>0) && segment.get(segment.size()-1).isStatusFlag(BREAK_START)))
          {
            segment=new TrackSegment_t();
            segment.setColor(Color);
            track.addSegment(segment);
          }
          segment.addPoint(Lat,Lon,Speed,Altitude,Course,Signal,Divider,Status,Time,Bias);
        }
      }
      reader.close();
      Res=true;
    }
    catch(Exception e)
    {
      System.out.println("Error reading ngt:"+e);
      try { if (reader!=null) reader.close(); } catch(Exception f) { }
    }
    MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    System.out.println(Name+"Loaded");
    print();
    return Res;
  }

  /**
   * Reads the whole file into one buffer, lines joined by spaces, then scans nested trk, trkseg
   * and trkpt ranges by index; each search starts after the previous element, and an inner element
   * counts only if it begins before the outer closing tag. Tracks are named Name.0, Name.1 and so
   * on.
   */
  private boolean LoadFromGPX(JFrame MainFrame,String Name)
  {
    Track_t track=null;
    TrackSegment_t segment=null;
    int nbTrack=0;
    boolean Res=false;
    BufferedReader reader=null;
    StringBuffer gpx=new StringBuffer("");
    MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    System.out.println("Loading "+Name);
    try
    {
      reader=new BufferedReader(new FileReader(Name));
      String line;
      while ((line=reader.readLine())!=null)
      {
        gpx.append(line);
        gpx.append(" ");
      }
      reader.close();
    }
    catch(Exception e)
    {
      // A read error is only printed; parsing goes on over whatever text was read.
      System.out.println("Error reading ngt:"+e);
      try { if (reader!=null) reader.close(); } catch(Exception f) { }
    }
    int trkend=0;
    int trkstart=0;
    int sgmtend=0;
    int sgmtstart=0;
    int ptend=0;
    int ptstart=0;
    while (true)
    {
      trkstart=gpx.indexOf("<trk",trkend);
      if (trkstart==-1)
      {
        break;
      }
      trkend=gpx.indexOf("</trk>",trkstart);
      // A track without a closing tag stops the scan and is not added.
      if (trkend==-1)
      {
        System.out.println("Error parsing "+Name+": End of trk not found!");
        break;
      }
      track=new Track_t(Name+"."+nbTrack);
      nbTrack++;
      sgmtend=trkstart;
      sgmtstart=trkstart;
      while (true)
      {
        sgmtstart=gpx.indexOf("<trkseg",sgmtend);
        if ((sgmtstart==-1) || (sgmtstart>trkend))
        {
          break;
        }
        sgmtend=gpx.indexOf("</trkseg>",sgmtstart);
        if ((sgmtend==-1) || (sgmtend>trkend))
        {
          System.out.println("Error parsing "+Name+": End of trkseg not found!");
          break;
        }
        segment=new TrackSegment_t();
        // Colour 256+8 decodes as width 2 and colour index 8 in TrackSegment_t.
        segment.setColor(256+8);
        ptend=sgmtstart;
        ptstart=sgmtstart;
        while (true)
        {
          ptstart=gpx.indexOf("<trkpt",ptend);
          if ((ptstart==-1) || (ptstart>sgmtend))
          {
            break;
          }
          ptend=gpx.indexOf("</trkpt>",ptstart);
          if ((ptend==-1) || (ptend>sgmtend))
          {
            System.out.println("Error parsing "+Name+": End of trkpt not found!");
            break;
          }
          String pointxml=gpx.substring(ptstart,ptend);
          String slat=Tools.getTagAttrib(pointxml,"trkpt","lat");
          String slon=Tools.getTagAttrib(pointxml,"trkpt","lon");
          String salt=Tools.getTag(pointxml,"ele");
          String scourse=Tools.getTag(pointxml,"course");
          String sspeed=Tools.getTag(pointxml,"speed");
          // A point with a missing or unparsable lat or lon is skipped; ele, course and speed are
          // optional.
          try
          {
            double lat=Tools.ParseDouble(slat);
            double lon=Tools.ParseDouble(slon);
            GPSPoint_t point=new GPSPoint_t(lat,lon);
            if (salt!=null)
            {
              point.setAltitude(Tools.ParseFloat(salt));
            }
            if (scourse!=null)
            {
              point.setCourse(NumberFormat.getInstance().parse(scourse).intValue());
            }
            if (sspeed!=null)
            {
              point.setSpeed(Tools.ParseFloat(sspeed));
            }
            segment.addPoint(point);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        // The segment is added even when a trkpt had no closing tag and the point loop stopped
        // early.
        track.addSegment(segment);
      }
      Tracks.add(track);
    }
    Res=true;
    MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    System.out.println(Name+"Loaded");
    print();
    return Res;
  }

  public void print()
  {
    System.out.println(Tracks.size()+" tracks:");
    Track_t track;
    TrackSegment_t segment;
    int i;
    for(i=0;i!=Tracks.size();i++)
    {
      track=get(i);
      System.out.println("  "+i+") "+track.size()+" segments");
      for(int j=0;j!=track.size();j++)
      {
        segment=track.get(j);
        System.out.println("    "+j+") "+segment.size()+" points");
      }
    }
  }

  /**
   * Files with any other extension return false without changing Tracks.
   */
  public boolean Load(JFrame MainFrame,String Name)
  {
    if (Name.toUpperCase().endsWith(".NGT"))
    {
      return LoadFromNGT(MainFrame,Name);
    }
    if (Name.toUpperCase().endsWith(".GPX"))
    {
      return LoadFromGPX(MainFrame,Name);
    }
    return false;
  }

  /**
   * TL and BR must be seeded by the caller; each track widens them in place to cover its points.
   */
  public void UpdateMinMax(GPSPoint_t TL,GPSPoint_t BR)
  {
    for(int i=0;i!=size();i++)
    {
      Track_t track=get(i);
      track.UpdateMinMax(TL,BR);
    }
  }

  /**
   * Each track is emptied before the list itself is cleared.
   */
  public void clear()
  {
    int i=0;
    for(i=0;i!=size();i++)
    {
      Track_t track=get(i);
      track.clear();
    }
    Tracks.clear();
  }

  public int nbPoint()
  {
    int i=0;
    int nbpt=0;
    for(i=0;i!=size();i++)
    {
      Track_t track=get(i);
      nbpt+=track.nbPoint();
    }
    return nbpt;
  }

  public int getFastDispZoom()
  {
    return FastDispZoom;
  }

  public void setFastDispZoom(int FastDispZoom)
  {
    this.FastDispZoom=FastDispZoom;
  }
}
