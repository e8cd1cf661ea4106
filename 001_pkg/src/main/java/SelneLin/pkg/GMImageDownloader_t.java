/*
 * A background thread keeps a shared queue of pending tile downloads. Each pass it hands idle
 * entries to proxies that are not in error, then sweeps finished entries out of the queue. Init
 * must be called once to start that thread, and DownloadGMImage adds entries either at the tail or
 * in priority order. A failed entry is retried, rebuilt from a lower zoom tile on its own thread,
 * blamed on its proxy, or moved to the failed list, which refuses that tile until Reset. The queue
 * and proxy list are guarded by locking on the vectors themselves, and each pass updates the
 * status label, the downloaded total and the Processed flag.
 */
package SelneLin.pkg;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JLabel;

public class GMImageDownloader_t implements Runnable{
  private Thread thread;
  /**
   * Set true at the end of every pass of run; setProcessed clears it, so a caller can tell when a
   * full pass has happened since.
   */
  private boolean Processed;
  boolean Synchro=false;
  private JLabel jLabelStatus=null;
  private Vector GMImageList=null;
  private Vector GMImageFailed=null;
  private Vector ProxyList=null;
  private int Downloaded=0;
  /**
   * Recomputed by run on every pass as the number of proxies not in error, so the increments in
   * addProxyList only matter until the next pass.
   */
  private int NbActiveProxy=1;
  private Config_t Config=null;
  DisplayPanel_t DisplayPanel=null;
    
  public GMImageDownloader_t(){
    GMImageList=new Vector();
    GMImageFailed=new Vector();
    ProxyList=new Vector();
    // The list starts with a default placeholder proxy, which addProxyList drops as soon as a real
    // proxy is added.
    ProxyList.add(new Proxy_t());
    // The thread is created here but only started in Init; Thread.start throws
    // IllegalThreadStateException if Init runs a second time.
    thread=new Thread(this); 
  }
  
  public void Init(DisplayPanel_t DisplayPanel,JLabel jLabelStatus,Config_t Config){
    this.DisplayPanel=DisplayPanel;
    this.jLabelStatus=jLabelStatus;
    this.Config=Config;
    thread.start();
  }
  
  /**
   * Drops queued entries that are not processing, clears every proxy's error flag and forgets past
   * failures, so those tiles can be queued again.
   */
  public void Reset(){
    KillDownloadingImage();
    initProxy();
    GMImageFailed.clear();
  }

  public void initProxyList(){
    ProxyList.clear();
    ProxyList.add(new Proxy_t());
  }  
  
  public void addProxyList(Proxy_t Proxy){
    // When the head is the default placeholder, it is removed so the first real proxy replaces it;
    // later proxies are appended, e.g. default, then A, then B gives [A, B].
    if(((Proxy_t)ProxyList.get(0)).isDefault())
      ProxyList.clear();
    else
      NbActiveProxy++;
    ProxyList.add(Proxy);
  }

  /**
   * Entries are "host:port" strings; pos>0 rejects those with no colon or an empty host, and an
   * entry whose port fails to parse is skipped without notice.
   */
  public void addProxyList(Vector proxies){
    synchronized(ProxyList){
    initProxyList();
    for(int i=0;i!=proxies.size();i++){
      String pr=(String)proxies.get(i);
      int pos=pr.indexOf(":");
      if(pos>0){
        try{
          // NumberFormat.parse reads a leading number and ignores trailing text, so "proxy:8080x"
          // still yields port 8080.
          Proxy_t proxy=new Proxy_t(pr.substring(0,pos),NumberFormat.getInstance().parse(pr.substring(pos+1)).intValue());
          addProxyList(proxy);
        }catch(ParseException e){
        }
      }
    }
    }
  }

  private GMSingleImageDownloader_t GMImageList(int i){
    return (GMSingleImageDownloader_t)GMImageList.get(i);
  }
    
  private GMSingleImageDownloader_t GMImageFailed(int i){
    return (GMSingleImageDownloader_t)GMImageFailed.get(i);
  }
    
  public void run(){
    Tools tools=new Tools();
    try{
      boolean repaint=false;
      while(true){
        System.gc();

        // The loop runs until the thread is interrupted; each pass first waits the configured
        // delay.
        Thread.sleep(Config_t.getThreadDelay());
        int NbDownloading=0;
        int lNbActiveProxy=0;
        synchronized(ProxyList){
        for(int i=0;i!=ProxyList.size();i++){
          Proxy_t Proxy=(Proxy_t)ProxyList.get(i);
          if(!Proxy.isInError())
            lNbActiveProxy++;
        }
        }
        NbActiveProxy=lNbActiveProxy;
          
        // The whole scheduling and sweep hold the queue lock, so DownloadGMImage and the lookups
        // block until the pass finishes.
        synchronized(GMImageList){
          for(int i=0;i!=GMImageList.size();i++){
            GMSingleImageDownloader_t GMImage=(GMSingleImageDownloader_t)GMImageList(i);
            if(GMImage.isProcessing())
              NbDownloading++;
          }
          if(GMImageList.size()>0){
            System.out.println("-----------------------------------");
            synchronized(ProxyList){
            for(int i=0;i!=ProxyList.size();i++){
              Proxy_t Proxy=(Proxy_t)ProxyList.get(i);
              if(!Proxy.isInError()){
                for(int j=0;j!=GMMap_t.NB_FROM_TYPE;j++){
                  if(j!=0)
                    System.out.print(",");
                  System.out.print(Proxy.getFromTypeCounter(j));
                }
                for(int j=0;j!=GMImageList.size();j++){
                  GMSingleImageDownloader_t GMImage=(GMSingleImageDownloader_t)GMImageList(j);
                  // Each proxy in turn may start any live idle entry, provided its counter for
                  // that entry is below the configured per-type limit.
                  if(GMImage.isAlive()&&!GMImage.isProcessing()&&(Proxy.getFromCounter(GMImage.getType())<Config.getNbDownloadPerFromType(GMImage.getFromType()))){
                    GMImage.setProxy(Proxy);
                    GMImage.start();
                  }
                }
                System.out.print("/");
                for(int j=0;j!=GMMap_t.NB_FROM_TYPE;j++){
                  if(j!=0)
                    System.out.print(",");
                  System.out.print(Proxy.getFromTypeCounter(j));
                }
              }else
                System.out.print("In error");
              System.out.println("");
            }
            }
            boolean end;
            // Each removal or restart breaks out and rescans from index 0, because removing at i
            // shifts later entries; the loop ends only after a full scan finds nothing to do.
            do{
              end=true;
              for(int i=0;i!=GMImageList.size();i++){            
                GMSingleImageDownloader_t GMImage=(GMSingleImageDownloader_t)GMImageList(i);
                if(!GMImage.isAlive()&&!GMImage.isProcessing()){
                  if(GMImage.isFailed()){
                    // With no usable proxy the sweep stops and failed entries stay queued for a
                    // later pass.
                    if(NbActiveProxy==0){
                      end=true;
                      break;
                    }else if(GMImage.Retry()){
                      Downloaded+=GMImage.getDownloaded();
                      end=false;
                      break;
                    }else if(GMImage.isIsSubSampleNeeded()){
                      if(GMImage.isSubSamplingAllowed()){
                        final GMSingleImageDownloader_t fGMImage=GMImage;
                        // Build the missing tile from the lower zoom level in the background
                        Runnable ProcessSS=new Runnable(){
                          public void run(){
                            if(DisplayPanel.getImageBuffer().getImageLoader().CreateGMSSImage(fGMImage.getGMMap())!=null)
                              fGMImage.setIsFailed(false);
                            else
                              fGMImage.setIsFailed(true);
                            fGMImage.setIsSubSampleNeeded(false);
                            fGMImage.setIsProcessing(false);
                          }
                        };
                        // Marked processing before the thread starts so the rescan skips it; the
                        // thread clears the flag and sets the result, and a later pass removes the
                        // entry.
                        GMImage.setIsProcessing(true);
                        new Thread(ProcessSS).start();
                        end=false;
                        break;
                      }else{
                        // Subsampling is not allowed, so the tile is recorded as failed and then
                        // removed from the queue below.
                        GMImageFailed.add(GMImage);
                      }
                    }else if(!GMImage.isIsNull()){
                      // A failure with a non-null result is blamed on the proxy, which is excluded
                      // from scheduling until a success or initProxy clears it.
                      System.out.println("Invalidating "+GMImage.getProxy().toString());
                      GMImage.getProxy().setInError(true);
                    }else{
                      GMImageFailed.add(GMImage);
                    }
                  }else{
                    GMImage.getProxy().setInError(false);
                  }
                  // Counted once, as it leaves the queue
                  Downloaded+=GMImage.getDownloaded();
                  GMImage.destroy();
                  GMImageList.remove(i);
                  end=false;
                  repaint=true;
                  break;
                }       
              }
            }while(!end);
          }
        }
        if(repaint){
          // The repaint request is kept until postRepaint accepts it, so it is retried on later
          // passes.
          if(DisplayPanel.postRepaint())
            repaint=false;
        } 
        // The label shows running and queued counts, e.g. "2/9 download on 1 proxy, Total: "
        // followed by the formatted total.
        jLabelStatus.setText(NbDownloading+"/"+GMImageList.size()+" download on "+NbActiveProxy+" proxy, Total: "+tools.getSize(Downloaded));
        Processed=true;
      }
    }catch (InterruptedException e){
    }
  }
  
  public boolean isGMImageDownloading(GMMap_t GMMap){  
    // The wrapper is built only to be compared with queued entries through equals.
    GMSingleImageDownloader_t GMImage=new GMSingleImageDownloader_t(GMMap);
    return isGMImageDownloading(GMImage);
  }

  public boolean isGMImageDownloading(GMSingleImageDownloader_t GMImage){  
    synchronized(GMImageList){
      for(int i=0;i!=GMImageList.size();i++){            
        if(GMImageList(i).equals(GMImage))
          return true;
      }
    }
    return false;
  }
  
  public boolean isGMImageFailed(GMMap_t GMMap){  
    GMSingleImageDownloader_t GMImage=new GMSingleImageDownloader_t(GMMap);
    return isGMImageFailed(GMImage);
  }

  public boolean isGMImageFailed(GMSingleImageDownloader_t GMImage){  
    synchronized(GMImageList){
      for(int i=0;i!=GMImageFailed.size();i++){            
        if(GMImageFailed(i).equals(GMImage))
          return true;
      }
    }
    return false;
  }
    
  public boolean DownloadGMImage(GMMap_t GMMap,boolean DownLoadMode){
    GMSingleImageDownloader_t GMImage=new GMSingleImageDownloader_t(GMMap);
    // A tile already in the failed list is refused, and the caller gets false.
    if(isGMImageFailed(GMImage))
      return false;
    
    synchronized(GMImageList){
      if(DownLoadMode)
        GMImageList.add(GMImage);
      else{
        int i=0;
        // Priority mode inserts before the first entry whose priority is not higher: with
        // priorities [5,3,1], a new 3 stops at index 1 and goes ahead of the existing 3.
        for(;(i<GMImageList.size())&&(GMMap.getPriority()<GMImageList(i).getGMMap().getPriority());i++);
        GMImageList.add(i,GMImage);
      }
    }
    return true;
  }
    
  public void KillDownloadingImage(){
    synchronized(GMImageList){
      for(int i=0;i!=GMImageList.size();i++){
        if(!GMImageList(i).isProcessing()){
          GMImageList(i).destroy();
          GMImageList.remove(i);
          // Stepping back after a removal keeps the entry that shifted into slot i from being
          // skipped; entries still processing stay queued.
          i--;
        }
      }
    }
  }

  public int getImageToDownload(){
    return GMImageList.size();
  }
      
  public void initProxy(){
    synchronized(ProxyList){
    for(int i=0;i!=ProxyList.size();i++){
      Proxy_t Proxy=(Proxy_t)ProxyList.get(i);
      Proxy.setInError(false);
    }
    }
  }

  public boolean isProcessed(){
    return Processed;    
  }
  
  public void setProcessed(){
    Processed=false;
  }
  
  public int getNbActiveProxy(){
    return NbActiveProxy;    
  }
}
