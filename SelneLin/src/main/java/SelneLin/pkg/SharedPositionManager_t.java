/*
 * Keeps the list of shared positions this client follows, mirrors each one's point into the
 * GPSPointManager_t and refreshes the optional table after each change. It talks to a remote
 * position service over HTTP with UId as the reader id. getUId and updateUId obtain that id or
 * bind it to the pseudo in User, update polls positions in batches, and clear and remove ask the
 * server to drop them. Error replies come back as an "error" tag; most are only logged, while id
 * problems clear User and come back as a message string, with null meaning success.
 */
package SelneLin.pkg;

import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SharedPositionManager_t
{
  /**
   * Raw Vector of SharedPosition_t; get casts each element.
   */
  private Vector SharedPos = null;
  private SharedPositionTable_t SharedPositionTable = null;
  private GPSPointManager_t GPSPointManager = null;
  private String User = "";
  private String UId = "";

  public SharedPositionManager_t( GPSPointManager_t GPSPointManager )
  {
    SharedPos = new Vector();
    this.GPSPointManager = GPSPointManager;
  }

  public void setSharedPositionTable( SharedPositionTable_t SharedPositionTable )
  {
    this.SharedPositionTable = SharedPositionTable;
  }

  public int size()
  {
    return SharedPos.size();
  }
  public SharedPosition_t get(int row)
  {
    return (SharedPosition_t)SharedPos.get(row);
  }
  public void updateTable()
  {
    if( SharedPositionTable != null )
    	SharedPositionTable.fireTableDataChanged();
  }
  public void add( SharedPosition_t SharedPos )
  {
    this.SharedPos.add(SharedPos);
    this.GPSPointManager.add(SharedPos.getGPSPoint());
    updateTable();
  }
  public void remove( SharedPosition_t SharedPos )
  {
     // The server is asked to clear the entry before it is dropped locally; a failed request is
     // only logged and removal goes on.
     clear(SharedPos);
     this.SharedPos.remove(SharedPos);
     this.GPSPointManager.remove(SharedPos.getGPSPoint());
     updateTable();
  }
  public void clear( SharedPosition_t SharedPos )
  {
    String UrlToGet =
    		"http://nonishared.example/nonishared/?"+
    		"action=position.clear&rid="+UId
    		+"&id0="+SharedPos.getID();
    System.out.println("Open Connection to clear ID" );
    try
    {
      String buf = Tools.readFromUrl( UrlToGet );
      String error = Tools.getTag(buf,"error");
      if( error != null )
      {
        System.out.println(error);
      }
    }
    catch(Exception e)
    {
      System.out.println("Unable check Id:"+e.toString() );
    }
  }
  public void clear()
  {
    String UrlToGet =
    		"http://nonishared.example/nonishared/?"+
    		"action=position.clear&rid="+UId;
    System.out.println("Open Connection to clear" );
    try
    {
      String buf = Tools.readFromUrl( UrlToGet );
      String error = Tools.getTag(buf,"error");
      if( error != null )
      {
        System.out.println(error);
      }
    }
    catch(Exception e)
    {
      System.out.println("Unable check Id:"+e.toString() );
    }

    // Local points lose their FIXED flag whatever the server answered.
    for ( int k=0;k<SharedPos.size();k++)
      get(k).getGPSPoint().clearStatusFlag( GPSPoint_t.GPS_COORD_FIXED );

  }
  public void removeToRemove()
  {
    boolean found = true;
    // Restarts the scan after every removal because remove shifts the Vector's indexes; ends when
    // a full pass finds nothing.
    do{
      found = false;
      for( int i = 0;i!=SharedPos.size();i++ )
      {
        SharedPosition_t sp = (SharedPosition_t)SharedPos.get(i);
        if( sp.isToRemove() )
        {
          remove( sp );
          found = true;
          break;
        }
      }
    }while(found);
  }
  
  public boolean exists( String ID )
  {
    for( int i = 0;i!=SharedPos.size();i++ )
    {
      SharedPosition_t sp = (SharedPosition_t)SharedPos.get(i);
      if( sp.getID().equals(ID) ) return true;
    }
    return false;
  }

  public boolean exists( String ID,SharedPosition_t ignore )
  {
    for( int i = 0;i!=SharedPos.size();i++ )
    {
      SharedPosition_t sp = (SharedPosition_t)SharedPos.get(i);
      // Compares by reference, so an entry can be checked for a duplicate ID against all the
      // others.
      if( sp != ignore )
        if( sp.getID().equals(ID) ) return true;
    }
    return false;
  }

  public void hidePoints( )
  {
    for( int i = 0;i!=SharedPos.size();i++  )
     get(i).getGPSPoint().clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
  }

  public String update( JFrame mother )
  {
    // Up to 10 IDs are sent per request; idx maps each batch slot back to its list index.
    int idx[] = new int[10];
    String Ids = "";
    int j = 0;

    if(UId.equals(""))
    {
      this.User = "";
      return "Pseudo not defined.";
    }
    for( int i = 0;i!=SharedPos.size();i++ )
    {
      SharedPosition_t sp = get(i);
      // Entries marked for removal or with an invalid crypt are not polled.
      if( (!sp.isToRemove())&&(!sp.isInvalidCrypt()))
      {
        idx[j] = i;
        Ids += "&id"+j+"="+sp.getID()+"&crypt"+j+"="+Tools.URLEncode(sp.getCrypt());
        j++;
      }
      // Sends a full batch, or whatever is pending at the last entry even if that entry was
      // skipped; 23 pollable entries give requests of 10, 10 and 3.
      if( (j!=0)&&( (j==idx.length)||(i==SharedPos.size()-1) ) )
      {
        String UrlToGet = 
        		"http://nonishared.example/nonishared/?"+
        		"action=position.get&rid="+UId+Ids;
        System.out.println("Open Connection to test ID" );
        String buf = "";
        String error = null;

        try
        {
          buf = Tools.readFromUrl(UrlToGet);
          error = Tools.getTag(buf,"error");
        }
        catch(Exception e)
        {
          error = e.toString();
        }
        if( error != null )
        {
          // An unknown reader id aborts the whole update, so later batches and removeToRemove do
          // not run.
          if(error.equals("Invalid RId"))
          {
            this.User = "";
            return "Pseudo not defined.";
          }
          else
            System.out.println(error);
          // Any other error grays out every point in this batch.
          for( int k = 0;k<j;k++ )
            get(idx[k]).getGPSPoint().setStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
        }
        else
        {
          boolean changed = false;
          for( int k = 0;k<j;k++ )
          {
            get(idx[k]).updateGPSPoint(buf);
            changed |= get(idx[k]).isChanged();
            if( get(idx[k]).isToRemove() )
              JOptionPane.showMessageDialog(mother,"Shared position "+get(idx[k]).getName()+" ("+get(idx[k]).getID()+") is invalid and will be removed from list!","Error",JOptionPane.ERROR_MESSAGE);
            if( get(idx[k]).isInvalidCrypt() )
              JOptionPane.showMessageDialog(mother,"Shared position "+get(idx[k]).getName()+" ("+get(idx[k]).getID()+") uses an invalid crypt key!","Error",JOptionPane.ERROR_MESSAGE);

          }
          // Any change beeps and makes the given frame visible.
          if( changed )
          {
            Toolkit.getDefaultToolkit().beep();
            mother.setVisible( true );
          }
        }
        j = 0;
        Ids = "";
      }
    }
    // Entries flagged during this pass are removed, which also sends a clear request for each.
    removeToRemove();
    return null;
  }

  public boolean updateDisplay( GPSPoint_t TopLeft,GPSPoint_t BottomRight )
  {
    boolean found = false;
    if( SharedPos.size()==0) return false;
    for( int i = 0;i<SharedPos.size();i++ )
    {
      GPSPoint_t pos = get(i).getGPSPoint();
      if( pos.isStatusFlag(GPSPoint_t.GPS_COORD_FIXED ) )
      {
        // The first fixed point seeds both corners by full copy. Then TopLeft keeps the largest
        // latitude and smallest longitude, and BottomRight the smallest latitude and largest
        // longitude: points (10,5) and (20,-3) give TopLeft (20,-3) and BottomRight (10,5).
        if( !found )
        {
          TopLeft.set( pos );
          BottomRight.set(pos);
          found = true;
        }
        if( pos.getLatitude()>TopLeft.getLatitude() )
          TopLeft.setLatitude( pos.getLatitude() );
        if( pos.getLongitude()<TopLeft.getLongitude() )
          TopLeft.setLongitude( pos.getLongitude() );
        if( pos.getLatitude()<BottomRight.getLatitude() )
          BottomRight.setLatitude( pos.getLatitude() );
        if( pos.getLongitude()>BottomRight.getLongitude() )
          BottomRight.setLongitude( pos.getLongitude() );
      }
    }
    // False when no point has the FIXED flag, and the corners are then untouched.
    return found;
  }

  public String getUser()
  {
    return User;
  }

  public void setUser( String User )
  {
    this.User = User;
  }

  public SharedPosition_t getFromRow(int row)
  {
    for( int i = 0;i!=SharedPos.size();i++ )
      if( get(i).getRow()==row)
        return get(i);
    return null;

  }

  public String getId()
  {
    return UId;
  }

  public void setId( String Id )
  {
    this.UId = Id;
  }

  private String getUId()
  {
    if(User.equals(""))
      return "Pseudo not defined";
    // Fetches an id only when none is known; null means an id is now available.
    if(UId.equals("") )
    {
      String UrlToGet = 
    		  "http://nonishared.example/nonishared/?"+
    		  "action=sys.reader.getId&name="+Tools.URLEncode(User);
      System.out.println("getUId" );
      try
      {
        String buf = Tools.readFromUrl( UrlToGet );
        String error = Tools.getTag(buf,"error");
        if( error != null )
        {
          this.User = "";
          return "Unable to check pseudo ("+error+")";
        }
        UId = Tools.getTag(buf,"rid");
        // A reply with no rid tag, or an empty one, resets both User and UId.
        if((UId == null)||(UId.equals("")))
        {
          this.UId = "";
          this.User = "";
          return "Unable to validate pseudo";
        }
      }
      catch(Exception e)
      {
        this.User = "";
        return "Unable to check pseudo "+e.toString();
      }
    }
    return null;
  }

  public String updateUId()
  {
    if(User.equals(""))
      return "Pseudo not defined";
    // Without an id this falls back to fetching one; otherwise the existing id is bound to the
    // current name.
    if(UId.equals("") )
    {
      return getUId();
    }
    try
    {
      String UrlToGet = 
      		"http://nonishared.example/nonishared/?"+
      		"action=sys.reader.setId&rid="+UId+"&name="+Tools.URLEncode(User);
      System.out.println("updateUId" );
      String buf = Tools.readFromUrl( UrlToGet );
      String error = Tools.getTag(buf,"error");
      // A server error clears both name and id, so the next call fetches a new id; a connection
      // failure clears only the name.
      if( error != null )
      {
        this.User = "";
        this.UId = "";
        return "Unable to update pseudo ("+error+")";
      }

    }
    catch(Exception e)
    {
      this.User = "";
      return "Unable to update pseudo "+e.toString();
    }
    return null;
  }

}
