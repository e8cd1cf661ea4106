/*
 * Keeps the list of shared positions, adds each one's GPS point to the GPS point manager, and
 * makes the attached table model redraw whenever an entry is added or removed. Server calls need a
 * reader id (UId) that getUId or updateUId obtains for the user name in User. update asks the
 * server for positions in batches of up to ten and passes each reply to the positions, then drops
 * the entries marked for removal. The clear methods ask the server to clear positions and unfix
 * the local points, and updateDisplay computes the box around the fixed points.
 */
package SelneLin.pkg;

import java.awt.Toolkit;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class SharedPositionManager_t {
  public static String CtrlURL = "http://shared-positions.example/";
  /**
   * Holds SharedPosition_t entries; index order is what get(row) returns, and the table shows it
   * reversed.
   */
  private Vector SharedPos = null;

  private SharedPositionTable_t SharedPositionTable = null;
  private GPSPointManager_t GPSPointManager=null;
  /**
   * An empty string means "not set"; most failed server calls reset User to "" so a caller must
   * enter the name again.
   */
  private String User="";
  private String UId="";

  public SharedPositionManager_t(GPSPointManager_t GPSPointManager){
    SharedPos=new Vector();
    this.GPSPointManager=GPSPointManager;
  }

  public void setSharedPositionTable(SharedPositionTable_t SharedPositionTable){ this.SharedPositionTable = SharedPositionTable;}

  public int size(){ return SharedPos.size(); }

  public SharedPosition_t get(int row){ return(SharedPosition_t)SharedPos.get(row);}

  public void updateTable(){
    if (SharedPositionTable!=null) SharedPositionTable.fireTableDataChanged();
  }

  /**
   * Also gives the position's GPS point to the GPS point manager, so the point is handled there
   * too.
   */
  public void add(SharedPosition_t SharedPos){
    this.SharedPos.add(SharedPos);
    this.GPSPointManager.add(SharedPos.getGPSPoint());
    updateTable();
  }

  /**
   * The server clear is sent first; a failure there is only printed, and the entry is still
   * removed locally.
   */
  public void remove(SharedPosition_t SharedPos){
    clear(SharedPos);
    this.SharedPos.remove(SharedPos);
    this.GPSPointManager.remove(SharedPos.getGPSPoint());
    updateTable();
  }

  public void clear(SharedPosition_t SharedPos){
    String buf,error;
    String UrlToGet=CtrlURL+"?action=position.clear&rid="+UId+"&id0="+SharedPos.getID();
    System.out.println("Open Connection to clear ID");
    try{
      buf = Tools.getXMLRespond(UrlToGet);
      error=Tools.getTag(buf,"error");
      if (error!=null) System.out.println(error);
    }catch(Exception e){ System.out.println("Unable check Id:"+e.toString()); }
  }

  /**
   * The fixed flag is cleared on every local point whatever the server answers.
   */
  public void clear(){
    String buf,error;
    String UrlToGet=CtrlURL+"?action=position.clear&rid="+UId;
    System.out.println("Open Connection to clear");
    try{
      buf = Tools.getXMLRespond(UrlToGet);
      error=Tools.getTag(buf,"error");
      if (error!=null) System.out.println(error);
    }catch(Exception e){ System.out.println("Unable check Id:"+e.toString()); }
    for(int k=0;k<this.SharedPos.size();k++){
      get(k).getGPSPoint().clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
    }
  }

  /**
   * Starts the scan again after each removal because remove shifts later indices; it stops after a
   * full pass that finds no marked entry. Each removal also sends a server clear.
   */
  public void removeToRemove(){
    boolean found=true;
    do{
      found=false;
      for(int i=0;i!=this.SharedPos.size();i++){
        SharedPosition_t sp=(SharedPosition_t)this.SharedPos.get(i);
        if (sp.isToRemove()){
          this.remove(sp);
          found=true;
          break;
        }
      }
    }while(found);
  }

  public boolean exists(String ID){
    for(int i=0;i!=this.SharedPos.size();i++){
      SharedPosition_t sp=(SharedPosition_t)this.SharedPos.get(i);
      if (sp.getID().equals(ID)) return true;
    }
    return false;
  }

  /**
   * Compares by reference, so an entry being edited can check its new ID for duplicates without
   * matching itself.
   */
  public boolean exists(String ID, SharedPosition_t ignore){
    for(int i=0;i!=this.SharedPos.size();i++){
      SharedPosition_t sp=(SharedPosition_t)this.SharedPos.get(i);
      if ((sp!=ignore)&&(sp.getID().equals(ID))) return true;
    }
    return false;
  }

  /**
   * Same local effect as clear() but with no server request.
   */
  public void hidePoints(){
    for(int i=0;i!=this.SharedPos.size();i++){
      get(i).getGPSPoint().clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
    }
  }

   /**
    * Returns null when done, or a message; with no reader id nothing is requested.
    */
   public String update(JFrame mother){
    // idx maps batch slot k to the list index of that position; j counts used slots.
    int []idx=new int[10];
    String Ids="";
    int j=0;

    if (UId.equals("")){
      User="";
      return "Pseudo not defined.";
    }

    // Positions are requested from the server in batches of idx.length
    for(int i=0;i!=this.SharedPos.size();i++){
      SharedPosition_t sp=get(i);
      // Entries already marked for removal or with a bad crypt key are not requested again.
      if ((!sp.isToRemove())&&(!sp.isInvalidCrypt())){
        idx[j]=i;
        Ids=Ids+"&id"+j+"="+sp.getID()+"&crypt"+j+"="+Tools.URLEncode(sp.getCrypt());
        j++;
      }
      // Sends when the batch is full or the last list element is reached, even if that element was
      // skipped; with 23 eligible entries the requests hold 10, 10 and 3. j!=0 avoids an empty
      // request.
      if ((j!=0)&&((j==idx.length)||(i==this.SharedPos.size()-1))){
        String UrlToGet=CtrlURL+"?action=position.get&rid="+UId+Ids;
        String buf="";
        String error=null;
        System.out.println("Open Connection to test ID");
        try{
          buf = Tools.getXMLRespond(UrlToGet);
          error=Tools.getTag(buf,"error");
        }catch(Exception e){ error=e.toString(); }
        if (error!=null){
          if (error.equals("Invalid RId")){
            User="";
            return "Pseudo not defined.";
          }
          System.out.println(error);
          // Any other error, including a failed connection, greys the whole batch but keeps its
          // entries.
          for(int k=0;k<j;k++) get(idx[k]).getGPSPoint().setStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
        }
        else{
          // If any entry in the batch changed, the frame beeps and is made visible.
          boolean changed=false;
          for(int k=0;k<j;k++){
            get(idx[k]).updateGPSPoint(buf);
            changed|=get(idx[k]).isChanged();
            // showMessageDialog is modal, so processing waits for each dialog to be closed.
            if (get(idx[k]).isToRemove())   JOptionPane.showMessageDialog(mother,"Shared position "+get(idx[k]).getName()+" ("+get(idx[k]).getID()+") is invalid and will be removed from list!","Error", JOptionPane.ERROR_MESSAGE);
            if (get(idx[k]).isInvalidCrypt()) JOptionPane.showMessageDialog(mother,"Shared position "+get(idx[k]).getName()+" ("+get(idx[k]).getID()+") uses an invalid crypt key!","Error", JOptionPane.ERROR_MESSAGE);
          }
          if (changed){
            Toolkit.getDefaultToolkit().beep();
            mother.setVisible(true);
          }
        }
        j=0;
        Ids="";
      }
    }
    // Removal waits until after the loop so the indices stored in idx stay valid for every batch.
    removeToRemove();
    return null;
  }

   // Look for the max position & update min and max
  public boolean updateDisplay(GPSPoint_t TopLeft, GPSPoint_t BottomRight){
    GPSPoint_t pos;
    boolean found=false;

    // With no entries the corners are left untouched.
    if (SharedPos.size()==0) return false;

    for(int i=0; i<SharedPos.size(); i++){
      pos=get(i).getGPSPoint();
      // Only fixed points count; the first one seeds both corners.
      if (pos.isStatusFlag(GPSPoint_t.GPS_COORD_FIXED)){
        if (!found){
          TopLeft.set(pos);
          BottomRight.set(pos);
          found=true;
        }
        // TopLeft takes the largest latitude and smallest longitude, BottomRight the opposite:
        // points (10,5) and (12,3) give TopLeft (12,3) and BottomRight (10,5).
        if (pos.getLatitude()>TopLeft.getLatitude())   TopLeft.setLatitude(pos.getLatitude());
        if (pos.getLongitude()<TopLeft.getLongitude())   TopLeft.setLongitude(pos.getLongitude());
        if (pos.getLatitude()<BottomRight.getLatitude())  BottomRight.setLatitude(pos.getLatitude());
        if (pos.getLongitude()>BottomRight.getLongitude()) BottomRight.setLongitude(pos.getLongitude());
      }
    }
    return found;
  }

  public String getUser(){ return User;}
  public void setUser(String User){ this.User=User;}

  /**
   * Depends on the row numbers that the table stores in setRow while drawing; returns null if no
   * entry has that row.
   */
  public SharedPosition_t getFromRow(int row){
    for(int i=0;i!=this.SharedPos.size();i++) if (get(i).getRow()==row) return get(i);
    return null;
  }

  public String getId(){ return UId;}
  public void setId(String Id){ this.UId=Id;}

  /**
   * Returns null when a reader id is already set or the server returns a non-empty rid for User.
   * Otherwise it returns a message: a server error clears User, and a missing rid clears both User
   * and UId.
   */
  private String getUId(){
    String UrlToGet;
    String buf,error;

    if (User.equals("")) return "Pseudo not defined";

    if (UId.equals("")){
      UrlToGet=CtrlURL+"?action=sys.reader.getId&name="+Tools.URLEncode(User);
      System.out.println("getUId");
      try{
        buf = Tools.getXMLRespond(UrlToGet);
        error=Tools.getTag(buf,"error");
        if (error!=null){
          User="";
          return "Unable to check pseudo ("+error+")";
        }
        UId=Tools.getTag(buf,"rid");
        if ((UId!=null)&&(!UId.equals(""))) return null;
        UId="";
        User="";
      }catch(Exception e){
        User="";
        return "Unable to check pseudo "+e.toString();
      }
      return "Unable to validate pseudo";
    }
    return null;
  }

  /**
   * Without a reader id this delegates to getUId; otherwise it sends User as the new name for the
   * existing id. A server error clears User and UId, while an exception clears only User.
   */
  public String updateUId(){
    String UrlToGet;
    String buf,error;

    if (User.equals("")) return "Pseudo not defined";
    if (UId.equals("")) return getUId();

    try{
      UrlToGet=CtrlURL+"?action=sys.reader.setId&rid="+UId+"&name="+Tools.URLEncode(User);
      System.out.println("updateUId");
      buf = Tools.getXMLRespond(UrlToGet);
      error=Tools.getTag(buf,"error");
      if (error==null) return null;
      User="";
      UId="";
      return "Unable to update pseudo ("+error+")";
    }catch(Exception e){
      User="";
      return "Unable to update pseudo "+e.toString();
    }
  }
}
