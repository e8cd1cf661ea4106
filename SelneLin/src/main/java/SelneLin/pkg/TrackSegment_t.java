/*
 * An ordered list of points that share one packed colour value: the bits above the low 8 give the
 * line width minus one, and the low 8 give a colour index. Color stays -1 until set, and the
 * coordinate-taking addPoint copies the current Color into each new point, so setColor must come
 * first.
 */
package SelneLin.pkg;

import java.util.Vector;

public class TrackSegment_t
{
  private Vector Points=null;
  private int Color=-1;

  public TrackSegment_t()
  {
    Points=new Vector();
  }

  /**
   * Every point is marked with setFast before it is stored.
   */
  public void addPoint(GPSPoint_t point)
  {
    point.setFast();
    Points.add(point);
  }

  public GPSPoint_t addPoint(double Latitude,double Longitude,float Speed,float Altitude,int Course,float Signal,int Divider,int Status,double Time,int Bias)
  {
    GPSPoint_t Point=new GPSPoint_t();
    Point.set(Latitude,Longitude,Speed,Altitude,Course,Signal,Divider,Status,Color,Time,Bias);
    addPoint(Point);
    return Point;
  }

  public int size()
  {
    return Points.size();
  }

  public GPSPoint_t get(int idx)
  {
    return(GPSPoint_t)Points.get(idx);
  }

  /**
   * Widens a box in which TL holds the largest latitude and smallest longitude, and BR the
   * smallest latitude and largest longitude.
   */
  public void UpdateMinMax(GPSPoint_t TL,GPSPoint_t BR)
  {
    for(int k=0;k!=size();k++)
    {
      GPSPoint_t point=get(k);
      if (point.getLatitude()>TL.getLatitude())
      {
        TL.setLatitude(point.getLatitude());
      }
      if (point.getLongitude()<TL.getLongitude())
      {
        TL.setLongitude(point.getLongitude());
      }
      if (point.getLatitude()<BR.getLatitude())
      {
        BR.setLatitude(point.getLatitude());
      }
      if (point.getLongitude()>BR.getLongitude())
      {
        BR.setLongitude(point.getLongitude());
      }
    }
  }

  public int getColor()
  {
    return(Color);
  }

  public void setColor(int Color)
  {
    this.Color=Color;
  }

  /**
   * Example: 264 gives (264>>8)+1 = 2.
   */
  public int getWidth()
  {
    return((Color>>8)+1);
  }

  public int getColorIdx()
  {
    return(Color&255);
  }
  public void clear()
  {
    Points.clear();
  }

  public int nbPoint()
  {
    return Points.size();
  }
}
