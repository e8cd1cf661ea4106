/*
 * A named track made of segments kept in insertion order; UpdateMinMax, clear and nbPoint forward
 * to every segment, and clear also empties the segment list.
 */
package SelneLin.pkg;

import java.util.Vector;

public class Track_t
{
  static int BREAK_START=1<<0;

  private Vector Points=null;
  private Vector Segments=null;
  private String Name="";

  public Track_t(String name)
  {
    Points=new Vector();
    Segments=new Vector();
    Name=name;
  }

  /**
   * Each add is logged through Tools.Print when debugging is on.
   */
  public void addSegment(TrackSegment_t segment)
  {
    Tools.Print("Add segment to "+Name);
    Segments.add(segment);
  }

  public int size()
  {
    return Segments.size();
  }

  public TrackSegment_t get(int idx)
  {
    return(TrackSegment_t)Segments.get(idx);
  }

  public String getName()
  {
    return Name;
  }

  public void setName(String Name)
  {
    this.Name=Name;
  }

  public void UpdateMinMax(GPSPoint_t TL,GPSPoint_t BR)
  {
    for(int j=0;j!=size();j++)
    {
      TrackSegment_t segment=get(j);
      segment.UpdateMinMax(TL,BR);
    }
  }

  public void clear()
  {
    int j=0;
    for(j=0;j!=size();j++)
    {
      TrackSegment_t segment=get(j);
      segment.clear();
    }
    Segments.clear();
  }

  public int nbPoint()
  {
    int j=0;
    int nbpt=0;
    for(j=0;j!=size();j++)
    {
      TrackSegment_t segment=get(j);
      nbpt+=segment.nbPoint();
    }
    return nbpt;
  }

}
