/*
 * Holds one shared position: its name, ID and crypt key, its GPS point, and the flags that the
 * manager reads after each poll. Setters mark the entry updated only when the value changes, and
 * check asks the server whether the ID and key are accepted. toString and fromString convert the
 * entry to and from XML, with the key passed through PassCrypt_t. updateGPSPoint reads this ID's
 * element from a server reply into the GPS point and sets toRemove, invalidCrypt and changed.
 */
package SelneLin.pkg;

import java.util.Date;

public class SharedPosition_t {
  public static String ERROR_CNT_MSG="Unable to connect to shared position server";
  private String Name="";
  private String ID="";
  private String Crypt="";
  /**
   * -1 until the table draws this entry.
   */
  private int row=-1;
  private boolean updated=false;
  private GPSPoint_t GPSPoint=null;
  private boolean toRemove=false;
  private boolean invalidCrypt=false;
  private boolean changed=false;

  public SharedPosition_t(){ GPSPoint=new GPSPoint_t(); }

  /**
   * Copies name, ID and key only; it gets a fresh GPS point, and its row and flags are left at
   * their defaults.
   */
  public SharedPosition_t(SharedPosition_t SharedPos){
    Name=SharedPos.getName();
    ID=SharedPos.getID();
    Crypt=SharedPos.getCrypt();
    GPSPoint=new GPSPoint_t();
  }

  /**
   * Assigns the fields directly, so unlike the setters it does not mark the entry updated, and it
   * keeps the GPS point.
   */
  public void set(SharedPosition_t SharedPos){
    Name=SharedPos.getName();
    ID=SharedPos.getID();
    Crypt=SharedPos.getCrypt();
  }

  public String getName(){ return Name; }

  public void setName(String Name){
    if (!this.Name.equals(Name)) setUpdated(true);
    this.Name = Name;
  }

  public String getID(){ return ID; }

  public void setID(String ID){
    if (!this.ID.equals(ID)) setUpdated(true);
    this.ID = ID;
  }

  public String getCrypt(){ return Crypt; }

  public void setCrypt(String Crypt){
    if (!this.Crypt.equals(Crypt)) setUpdated(true);
    this.Crypt = Crypt;
  }

  public boolean isUpdated(){ return updated; }

  public void setUpdated(boolean updated){ this.updated = updated; }

  public int getRow(){ return row; }

  public void setRow(int row){ this.row=row; }

  /**
   * Returns null only when the reply has an ok tag; otherwise the error text, then the warning
   * text, the exception text, or "Unknown reason".
   */
  public String check(){
    String UrlToGet;
    String buf,error,warning,ans;

    UrlToGet=SharedPositionManager_t.CtrlURL+"?action=position.check&id0="+getID()+"&crypt=".concat(Tools.URLEncode(getCrypt()));
    System.out.println("Open Connection to test ID");
    try{
      buf = Tools.getXMLRespond(UrlToGet);
      error=Tools.getTag(buf,"error");
      if (error!=null) return error;
      warning=Tools.getTag(buf,"warning");
      if (warning!=null) return warning;
      ans=Tools.getTag(buf,"ok");
      if (ans!=null) return null;
    }catch(Exception e){ System.out.println("Unable check Id:"+e.toString()); return e.toString();}
    return "Unknown reason";
  }

  /**
   * The key is written encrypted; name and ID are written as they are.
   */
  @Override public String toString(){
    PassCrypt_t passCrypt=new PassCrypt_t();
    String cr=passCrypt.encrypt(getCrypt());
    return ("<sharedpos>" +
            "<name>"+getName()+"</name>"+
            "<id>"+getID()+"</id>"+
            "<crypt>"+cr+"</crypt>"+
            "</sharedpos>"
           );
  }

  /**
   * Returns false if the sharedpos, name or id tag is missing or empty; fields assigned before the
   * failing check keep their new values. Flags and the GPS point are not touched.
   */
  public boolean fromString(String xml){
    try{
      String data;
      PassCrypt_t passCrypt=new PassCrypt_t();

      data=Tools.getTag(xml,"sharedpos");
      if (data==null){ System.out.println("sharedpos not found in"+xml); return false; }
      Name=Tools.getTag(data,"name");
      if ((Name==null)||(Name.equals(""))){ System.out.println("Name not found in"+xml); return false; }
      ID=Tools.getTag(data,"id");
      if ((ID==null)||(ID.equals(""))){ System.out.println("id not found in"+xml); return false; }
      Crypt=passCrypt.decrypt(Tools.getTag(data,"crypt"));
      return true;
    }catch(Exception e){}
    return false;
  }

  public GPSPoint_t getGPSPoint(){ return GPSPoint; }

  /**
   * Returns false when the reply has no element for this ID or one of the three status texts, and
   * true otherwise. changed starts false and is set only when the fixed state flips or grey is
   * cleared.
   */
  public boolean updateGPSPoint(String xml){
    changed=false;
    boolean fixed=GPSPoint.isStatusFlag(GPSPoint_t.GPS_COORD_FIXED);

    System.out.println("updateGPSPoint "+xml);

    // Picks the position element whose id attribute equals this ID, so one reply can serve a whole
    // batch.
    String res = Tools.getTag(xml,"position","id",getID());

    if (res==null){
      return false;
    }
    // Nothing shown here clears toRemove; the manager removes the entry after the poll.
    if (res.equalsIgnoreCase("Invalid ID")){
      GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
      toRemove=true;
      return false;
    }
    if (res.equalsIgnoreCase("No Data")){
      GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
      if (fixed) changed=true;
      return false;
    }
    // The manager skips this entry in later polls until setInvalidCrypt(false).
    if (res.equalsIgnoreCase("Invalid crypt")){
      GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
      invalidCrypt=true;
      return false;
    }
    System.out.println("ID:"+ID+" res="+res);
    String lat = Tools.getTag(res,"lat");
    String lon = Tools.getTag(res,"lon");
    String speed = Tools.getTag(res,"speed");
    Tools.getTag(res,"course");
    String alt = Tools.getTag(res,"alt");
    String gray = Tools.getTag(res,"gray");
    String time = Tools.getTag(res,"time");

    if ((lat!=null)&&(lon!=null)){
      try{
        GPSPoint.setName(Name);
        GPSPoint.set(Tools.ParseDouble(lat),Tools.ParseDouble(lon));
        if (speed!=null) GPSPoint.setSpeed(Tools.ParseFloat(speed));
        if (alt!=null) GPSPoint.setAltitude(Tools.ParseFloat(alt));
        // The time is in seconds and is converted to milliseconds for Date.
        if (time!=null) GPSPoint.setTime(new Date(Tools.ParseLong(time).longValue()*1000L));
        if ("1".equals(gray)) GPSPoint.setStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
        else{
          // Leaving the grey state counts as a change.
          if (GPSPoint.isStatusFlag(GPSPoint_t.GPS_COORD_GRAY)) changed=true;
          GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_GRAY);
        }
        GPSPoint.setStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
        // Going from unfixed to fixed counts as a change, e.g. the first good reply after "No
        // Data".
        if (!fixed) changed=true;
      }catch(Exception e){ GPSPoint.setStatusFlag(GPSPoint_t.GPS_COORD_GRAY); }
    }
    else{
      // Without lat and lon the point is unfixed, which is a change only if it was fixed before.
      GPSPoint.clearStatusFlag(GPSPoint_t.GPS_COORD_FIXED);
      if (fixed) changed=true;
    }
    return true;
  }

  public boolean isToRemove(){ return toRemove; }

  public boolean isInvalidCrypt(){ return invalidCrypt; }

  public void setInvalidCrypt(boolean invalidCrypt){ this.invalidCrypt = invalidCrypt; }

  public boolean isChanged(){ return changed; }
}
