/*
 * Describes one HTTP proxy, or a direct connection when Port is -1, and installs it through JVM
 * system properties when setup is called before a request. It also keeps per-source-type counters,
 * indexed through GMMap_t.getFromType, that callers raise with add and lower with dec, and an
 * error state that needs repeated reports.
 */
package SelneLin.pkg;

import java.text.NumberFormat;
import java.text.ParseException;

public class Proxy_t
{
  private int Port;
  private String URL;
  private int[] FromTypeCounter;

  private void Alloc()
  {
    // One counter per from type, each starting at zero.
    FromTypeCounter = new int[GMMap_t.NB_FROM_TYPE];
    for( int i=0;i!=GMMap_t.NB_FROM_TYPE;i++)
      FromTypeCounter[i]=0;
  }

  public Proxy_t()
  {
    Port = -1;
    URL = "";
    Alloc();
  }

  public Proxy_t( String URL,int Port)
  {
    System.out.println("Adding proxy:"+URL+":"+Port );
    this.Port = Port;
    this.URL = URL;
    Alloc();
  }

  public Proxy_t( String proxy )
  {
    Port = -1;
    URL = "";
    Alloc();
    int pos = proxy.indexOf(":");
    // Expects "host:port". With no colon, or a colon first, it stays direct; a bad port leaves
    // Port at -1 while URL keeps the host text.
    if( pos > 0 )
     try{
       URL = proxy.substring(0,pos);
       Port = NumberFormat.getInstance().parse(proxy.substring(pos+1)).intValue();
       System.out.println("Adding proxy:"+URL+":"+Port );
     }catch(ParseException e){

     }
  }

  private int NbRetry = 3;
  private boolean isInError = false;

  public String toString()
  {
    return URL+":"+Port;
  }
  
  /**
   * These settings are process-wide, so the last proxy set up applies to every later connection;
   * both timeouts are 5000 ms.
   */
  public void setup()
  {
    //-------- Timeout set to 5s ----------
    System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
    System.setProperty("sun.net.client.defaultReadTimeout", "5000");
    if( Port == -1 )
    {
      // No proxy: the one set before must not stay in use
      System.getProperties().remove( "proxySet" );
      System.getProperties().remove( "proxyHost" );
      System.getProperties().remove( "proxyPort" );
      return;
    }
    System.getProperties().put( "proxySet", "true" );
    System.getProperties().put( "proxyHost", URL );
    System.getProperties().put( "proxyPort", ""+Port);
  }

  public boolean isInError()
  {
    return isInError;
  }
  public void setInError(boolean isInError)
  {
    // Only the third error report since the last reset sticks: NbRetry goes 3, 2, 1 with the flag
    // kept false, and reaching 0 stores true. Reporting no error restores 3.
    if( isInError )
      NbRetry--;
    else
      NbRetry = 3;

    if( NbRetry>0 )
      isInError = false;


    this.isInError = isInError;
  }
  public boolean isDefault()
  {
    return Port == -1;
  }

  synchronized public void add(int Type)
  {
    FromTypeCounter[GMMap_t.getFromType(Type)]++;
  }

  synchronized public void dec(int Type)
  {
    // Never drops below zero; an unmatched dec is only logged.
    if( FromTypeCounter[GMMap_t.getFromType(Type)]==0 )
      System.out.println("Proxy error.dec!");
    else
      FromTypeCounter[GMMap_t.getFromType(Type)]--;
  }
  public int getFromCounter(int Type)
  {
    return FromTypeCounter[GMMap_t.getFromType(Type)];
  }
  public int getFromTypeCounter(int FromType)
  {
    return FromTypeCounter[FromType];
  }

  public boolean isValide()
  {
    return Port!=-1;
  }

}
