package SelneLin.pkg;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;

import javax.swing.JLabel;

/**
 * Gets tile images from a small recent-use cache, from disk, or by queuing a download, and merges
 * two-layer types into one image.
 */
public class GMImageLoader_t {

	// Handle

	Config_t Config = null;
	private GMImageDownloader_t GMImageDownloader = null;
	private ImageFilter filter = null;
	private JLabel jLabelLoader = null;

	// Cache
	private static final int CACHE_SIZE = 200;
	private GMMap_t[] CacheGMMap;

	// Constructor
	public GMImageLoader_t(Config_t Config,
			GMImageDownloader_t GMImageDownloader) {
		// Parent
		this.Config = Config;
		this.GMImageDownloader = GMImageDownloader;

		// Filter applied to the overlay image
		this.filter = new RGBImageFilter() {
			public final int filterRGB(int x, int y, int rgb) {
				if ((rgb) == 0)
					return 0x00FFFFFF & (rgb);
				else
					return (rgb);
			}
		};
		
		//Create the cache
		CacheGMMap = new GMMap_t[CACHE_SIZE];
        for (int i=0;i!=CACHE_SIZE;i++)
                CacheGMMap[i]=null;
	}

	// Initialization
	public void Init(JLabel jLabelLoader) {
		this.jLabelLoader = jLabelLoader;
	}

	// To reset all
	public void Reset() {
        for (int i=0;i!=CACHE_SIZE;i++)
               CacheGMMap[i]=null;
		this.GMImageDownloader.Reset();
	}

	// Start a new gradbar
	public void InitGrad() {
		// delete the image in waiting list
		this.GMImageDownloader.KillDownloadingImage();

		// Vide le cache d'image
		Reset();
	}

	public GMBufferedImage_t getGMImage(GMMap_t GMMap, boolean DownLoadMode) {
		if (GMMap.getGMId() == null) // L'image n'existe pas
			return new GMBufferedImage_t(null, false);

		// Check if the image is in downloading/Add it if not
		if (this.GMImageDownloader.isGMImageDownloading(GMMap)) // Downloading
			return new GMBufferedImage_t(null, false);
		else {
			BufferedImage img = null;

			try {
				// Add it (Return img if found)
				img = GMMap.getImage(this.Config.isSubSamplingAllowed());
				if (img == null)
					if (!this.GMImageDownloader.DownloadGMImage(GMMap,
							DownLoadMode))
						return new GMBufferedImage_t(null, true);
			} catch (Exception e) {
				// Image corrompue -> Deleter
				System.out.println("Unable to open " + GMMap.getName()
						+ " -> Delete!");
				GMMap.deleteImage();
			}

			return new GMBufferedImage_t(img, false);
		}
	}

	public void RemoveImage(int GMX, int GMY, int Zoom, int Type) {
		GMMap_t GMMap;

		// Type packs two layers: the low byte is the main layer, the higher bits the overlay, e.g.
		// 0x0201 gives main 1 and overlay 2.
		GMMap = new GMMap_t(GMX, GMY, Zoom, Type & 0x000000FF);
		GMMap.deleteImage();
		if (Type > 0x000000FF) {
			GMMap = new GMMap_t(GMX, GMY, Zoom, Type >> 8);
			GMMap.deleteImage();
		}
	}
	
	private synchronized GMMap_t getGMImageFromCache(GMMap_t GMMap) {
		int i = 0;
		GMMap_t cached = null;
        while (i!=CACHE_SIZE)
        {
        	if(CacheGMMap[i] == null)
        		return null;
        	if (CacheGMMap[i].equals(GMMap)) 
        	{
        		cached = CacheGMMap[i];
        		// A hit moves to the front, e.g. a hit at index 3 shifts entries 0..2 to 1..3.
        		for (int j=i;j>0;j--)
        			CacheGMMap[j] = CacheGMMap[j-1];
        		CacheGMMap[0] = cached;
        		return cached;
        	}
        	i++;
        }
        return null;
    }
	
	private synchronized void addToCache(GMMap_t GMMap)
	{
		// The last slot is dropped. There is no duplicate check; this is only reached after a
		// cache miss.
		for (int i=CACHE_SIZE-1;i>0;i--)
			CacheGMMap[i]= CacheGMMap[i-1];
		CacheGMMap[0]=GMMap;
	}

	// Function used to return the image, donwload it if needed and merge it if
	// needed
	// Img downloaded <-> false
	// Img not downloaded <-> true
	public GMBufferedImage_t getGMImage(int GMX, int GMY, int Zoom, int Type,
			boolean DownLoadMode) {

		GMMap_t GMMap = new GMMap_t(GMX, GMY, Zoom, Type);

		if (GMMap.getGMId() == null) // L'image n'existe pas
			return new GMBufferedImage_t(null, false);
		
		//Check in the cache if we can load it
		if(DownLoadMode == false)
		{
			GMMap_t cache = getGMImageFromCache(GMMap);
			if(cache != null)
				return new GMBufferedImage_t(cache.getImage(), false);
		}

		GMBufferedImage_t MainImg = null;
		GMBufferedImage_t SubImg = null;

		// Image composee de deux couches ?
		if (Type > 0x000000FF) {
			MainImg = getGMImage(GMX, GMY, Zoom, Type & 0x000000FF,
					DownLoadMode);
			SubImg = getGMImage(GMX, GMY, Zoom, Type >> 8, DownLoadMode);
			if (SubImg.isOk() == false)
				return SubImg;
		} else
			MainImg = getGMImage(GMMap, DownLoadMode);

		// L'image n'est pas encore prete
		if (MainImg.isOk()==false)
			return MainImg;

		// Check if need to add a second image
		if (SubImg != null) {
			ImageProducer ip = new FilteredImageSource(SubImg.getBufferImage()
					.getSource(), filter);
			Image fimg = Toolkit.getDefaultToolkit().createImage(ip);

			// Concatenation des 2 images
			BufferedImage Temp = new BufferedImage(256, 256,
					BufferedImage.TYPE_4BYTE_ABGR);
			Temp.getGraphics().drawImage(MainImg.getBufferImage(), 0, 0, null);
			Temp.getGraphics().drawImage(fimg, 0, 0, null);

			// On enregistre l'image
			GMMap.setImage(Temp);
		} else
			GMMap.setImage(MainImg.getBufferImage());
		
		//We add the image to the cache if not in downloading mode
		if(DownLoadMode == false)
			addToCache(GMMap);
		
		return new GMBufferedImage_t(GMMap.getImage(), false);
	}

	// Create a subsampled image from the parent image at the lower zoom
	public GMMap_t CreateGMSSImage(GMMap_t GMMap) {
		// Zoom 1 has no lower level to build from.
		if (GMMap.getZoom() == 1)
			return null;

		if (GMMap.getGMId() == null) // L'image n'existe pas
			return null;

		GMMap_t SSGMMap;
		// One tile at zoom-1 covers 2x2 tiles here, e.g. 5,8 at zoom 4 comes from 2,4 at zoom 3.
		SSGMMap = new GMMap_t(GMMap.getGMX() / 2, GMMap.getGMY() / 2, GMMap
				.getZoom() - 1, GMMap.getType());
		SSGMMap.setPriority(1);

		GMBufferedImage_t ssImage = null;

		System.out.println("CreateGMSSImage " + GMMap.getName() + " form "
				+ SSGMMap.getName());

		try {
			// Blocks until the parent tile is ready or listed as failed; the caller is the thread
			// started by the downloader.
			do {
				ssImage = getGMImage(SSGMMap, false);
				if (ssImage.isOk() == false)
				{
					 if (this.GMImageDownloader.isGMImageFailed(SSGMMap))
			         {
						 System.out.println("CreateGMSSImage " + GMMap.getName() +" failed");
				         return null;
			         }
					 Thread.sleep(Config.getThreadDelay());
				}
			} while (ssImage.isOk() == false);
		} catch (InterruptedException e) {
			return null;
		}

		BufferedImage res = new BufferedImage(256, 256,
				BufferedImage.TYPE_4BYTE_ABGR);
		Graphics gc = res.getGraphics();
		
		int dx = GMMap.getGMX() & 1;
		// An even GMY takes the lower half of the parent, so the tile rows run the opposite way to
		// image rows. For 5,8 this gives dx=1, dy=1: the 128x128 quarter at 128,128 is scaled up
		// to 256x256.
		int dy = 1-(GMMap.getGMY() & 1);

		System.out.println("CreateGMSSImage " + GMMap.getName() + " "+" "+dx+","+dy+" form "
				+ SSGMMap.getName());

		gc.drawImage(ssImage.getBufferImage(), 0, 0, 256, 256, dx*128, dy*128, dx*128+128,
				dy*128+128, null);

		GMMap.setImage(res);
		GMMap.setSubSampled(true);
		// Written to disk so later requests load it like a downloaded tile.
		GMMap.saveImage();
		
		try {
			Thread.sleep(this.Config.getThreadDelay());
		} catch (InterruptedException e) {
		}
		
		System.out.println("CreateGMSSImage " + GMMap.getName() + " " +GMMap.getZoom()+" Done");
		return GMMap;
	}

	// Return the Google map image downloader
	public GMImageDownloader_t getGMImageDownloader() {
		return GMImageDownloader;
	}

}
