/*
 * Resolves tile requests into images through a 200-entry most-recently-used cache, the tile's
 * stored image, and the downloader queue when the image is missing. A Type above 255 carries two
 * layers: the low byte is the main layer and the bits from 8 up are an overlay drawn onto it. A
 * result with a null image means the tile is not ready yet, and the second constructor argument is
 * true only when the downloader refuses a tile that already failed. CreateGMSSImage builds a
 * substitute tile by enlarging a quarter of the tile one zoom level lower.
 */
package SelneLin.pkg;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.swing.JLabel;

public class GMImageLoader_t {
  
  Config_t Config=null;
  
  private GMImageDownloader_t GMImageDownloader=null;
  private ImageFilter filter = null;  

  private JLabel jLabelLoader=null;

  /**
   * The cache keeps the most recent entry at index 0; insertion shifts everything right, so null
   * slots only ever sit at the tail.
   */
  private final static int CACHE_SIZE=200;
  private GMMap_t CacheGMMap[];

  /**
   * These colours are compared as whole ARGB values including the opaque alpha byte, so only
   * exactly these two opaque near-white pixels become transparent.
   */
  private int DEFAULT_TRS_1=0xfff8f8f8;
  private int DEFAULT_TRS_2=0xfffcfcfc;

  public GMImageLoader_t(Config_t Config,GMImageDownloader_t GMImageDownloader){
    this.Config=Config;
    this.GMImageDownloader=GMImageDownloader;

    // Makes the near-white background pixels of the overlay transparent
    filter = new RGBImageFilter() {
      public final int filterRGB(int x, int y, int rgb) {
        // tmp is set just before each overlay is filtered, so only the first pixel filtered after
        // that gets logged.
        if(tmp){
          System.out.println("Coloris "+Integer.toHexString(rgb));
          tmp=false;
        }
        // Masking keeps the colour and zeroes the alpha, e.g. 0xfff8f8f8 becomes 0x00f8f8f8.
        if(rgb==DEFAULT_TRS_1||rgb==DEFAULT_TRS_2)
          return 0x00ffffff & rgb;
        return rgb;
      }
    };
  
    CacheGMMap=new GMMap_t[CACHE_SIZE];
    for(int i=0;i!=CACHE_SIZE;i++)
      CacheGMMap[i]=null;
  }
  
  public void Init(JLabel jLabelLoader){
    this.jLabelLoader=jLabelLoader;
  }

  /**
   * Empties the cache and resets the downloader, which also clears its failed list and proxy
   * errors.
   */
  public void Reset(){
    for(int i=0;i!=CACHE_SIZE;i++)
      CacheGMMap[i]=null;
    GMImageDownloader.Reset();
  }
  
  public void InitGrad(){
    GMImageDownloader.KillDownloadingImage();
    Reset();
  }

  public GMBufferedImage_t getGMImage(GMMap_t GMMap,boolean DownLoadMode){
    if(GMMap.getGMId()==null)
      return new GMBufferedImage_t(null,false);

    // A tile already queued is reported as not ready rather than queued a second time.
    if(GMImageDownloader.isGMImageDownloading(GMMap))
      return new GMBufferedImage_t(null,false);

    BufferedImage img=null;
    try{
      img=GMMap.getImage(GMMap.isSubSamplingAllowed());
      if(img==null)
        if(!GMImageDownloader.DownloadGMImage(GMMap,DownLoadMode))
          return new GMBufferedImage_t(null,true);
    }catch(Exception e){
      // An image that cannot be read is deleted and null is returned, so a later request queues it
      // again.
      System.out.println("Unable to open "+GMMap.getName()+" -> Delete!");
      GMMap.deleteImage();
    }
    return new GMBufferedImage_t(img,false);
  }

  public void RemoveImage(int GMX,int GMY,int Zoom,int Type){
    GMMap_t GMMap=new GMMap_t(GMX,GMY,Zoom,Type & 0xff,true);
    GMMap.deleteImage();
    // For a two-layer Type, e.g. 0x1002, both the 0x02 file and the 0x10 file are deleted.
    if(Type>255){
      GMMap=new GMMap_t(GMX,GMY,Zoom,Type >> 8,true);
      GMMap.deleteImage();
    }
  }
  
  private synchronized GMMap_t getGMImageFromCache(GMMap_t GMMap){
    for(int i=0;i!=CACHE_SIZE;i++){
      if(CacheGMMap[i]==null)
        break;
      if(CacheGMMap[i].equals(GMMap)){
        GMMap_t CBI=CacheGMMap[i];
        // Move-to-front: entries 0 to i-1 shift right by one and the hit takes slot 0.
        for(int j=i;j>0;j--)
          CacheGMMap[j]=CacheGMMap[j-1];
        CacheGMMap[0]=CBI;
        return CBI;
      }
    }
    return null;
  }
  
  private synchronized void addToCache(GMMap_t GMMap){
    // Shifting everything right drops the last entry once all 200 slots are full.
    for(int i=CACHE_SIZE-1;i>0;i--)
      CacheGMMap[i]=CacheGMMap[i-1];
    CacheGMMap[0]=GMMap;
  }

  private boolean tmp;
  
  public GMBufferedImage_t getGMImage(int GMX,int GMY,int Zoom,int Type,boolean SubSamplingAllowed,boolean DownLoadMode){
    GMMap_t GMMap=new GMMap_t(GMX,GMY,Zoom,Type,SubSamplingAllowed);
    if(GMMap.getGMId()==null)
      return new GMBufferedImage_t(null,false);

    // Download mode neither reads from nor writes to the cache.
    if(!DownLoadMode){
      GMMap_t cache=getGMImageFromCache(GMMap);
      if(cache!=null)
        return new GMBufferedImage_t(cache.getImage(),false);
    }

    GMBufferedImage_t MainImg=null;
    GMBufferedImage_t SubImg=null;
    
    // Each layer is fetched by recursion with a single-layer type; an overlay that is not ready is
    // left out rather than delaying the main layer.
    if(Type>255){
      MainImg=getGMImage(GMX,GMY,Zoom,Type & 0xff,SubSamplingAllowed,DownLoadMode);
      SubImg=getGMImage(GMX,GMY,Zoom,Type >> 8,true,DownLoadMode);
      if(!SubImg.isOk())
        SubImg=null;
    }else
      MainImg=getGMImage(GMMap,DownLoadMode);
    
    if(!MainImg.isOk())
      return MainImg;
    
    if(SubImg!=null){
      BufferedImage Temp=new BufferedImage(256,256,BufferedImage.TYPE_INT_ARGB);
      Graphics2D grx=(Graphics2D)Temp.getGraphics();
      grx.drawImage(MainImg.getBufferImage(), 0, 0, null);

      SubImg.getBufferImage().getColorModel();
      
      switch(Type>>8){
        case 0x10:
          tmp=true;
          ImageProducer ip=new FilteredImageSource(SubImg.getBufferImage().getSource(), filter);
          Image fimg=Toolkit.getDefaultToolkit().createImage(ip);
          grx.drawImage(fimg,0,0,null);
          break;
        default:
          grx.drawImage(SubImg.getBufferImage(),0,0,null);
          break;
      }
      grx.dispose();

      GMMap.setImage(Temp);
    }else
      GMMap.setImage(MainImg.getBufferImage());
    
    // A composite missing its overlay is not cached, so a later call retries the overlay.
    if(!DownLoadMode&&(Type<=255||(SubImg!=null)))
      addToCache(GMMap);
    
    return new GMBufferedImage_t(GMMap.getImage(),false);
  }
  
  public GMMap_t CreateGMSSImage(GMMap_t GMMap){
    if(GMMap.getZoom()==1){
      System.out.println("CreateGMSSImage "+GMMap.getName()+" ignored");
      return null;
    }
    if(GMMap.getGMId()==null)
      return null;

    // The parent tile sits at half the coordinates one zoom level lower and gets priority 1 in the
    // queue.
    GMMap_t SSGMMap=new GMMap_t(GMMap.getGMX()/2,GMMap.getGMY()/2,GMMap.getZoom()-1,GMMap.getType(),GMMap.isSubSamplingAllowed());
    SSGMMap.setPriority(1);
    GMBufferedImage_t ssImg=null;
    System.out.println("CreateGMSSImage "+GMMap.getName()+" form "+SSGMMap.getName());
    try{
      // Polls every thread delay until the parent is available; it gives up with null if the
      // parent lands in the failed list or the thread is interrupted.
      while(!(ssImg=getGMImage(SSGMMap,false)).isOk()){
        if(GMImageDownloader.isGMImageFailed(SSGMMap)){
          System.out.println("CreateGMSSImage "+GMMap.getName()+" failed");
          return null;
        }
        Thread.sleep(Config_t.getThreadDelay());
      }
      
    }catch(InterruptedException e){
      return null;
    }
    BufferedImage res=new BufferedImage(256,256,BufferedImage.TYPE_INT_ARGB);
    Graphics gc=res.getGraphics();
    // dx picks the left or right half from GMX parity, and dy the lower half for even GMY; e.g.
    // GMX=5, GMY=6 gives dx=1, dy=1, source square (128,128)-(256,256).
    int dx=GMMap.getGMX()&1;
    int dy=1-(GMMap.getGMY()&1);
    System.out.println("CreateGMSSImage processing "+GMMap.getName()+" "+" "+dx+","+dy+" form "+SSGMMap.getName());
    // Scale the matching quarter of the lower zoom tile up to a full tile
    gc.drawImage(ssImg.getBufferImage(),0,0,256,256,dx*128,dy*128,dx*128+128,dy*128+128,null);
    GMMap.setImage(res);
    GMMap.setSubSampled(true);
    GMMap.saveImage();
    try{
      Thread.sleep(Config_t.getThreadDelay());
    }catch(InterruptedException e){
    }
    System.out.println("CreateGMSSImage "+GMMap.getName()+" "+GMMap.getZoom()+" Done");
    return GMMap;
  }

  public GMImageDownloader_t getGMImageDownloader(){
    return GMImageDownloader;
  }

}
