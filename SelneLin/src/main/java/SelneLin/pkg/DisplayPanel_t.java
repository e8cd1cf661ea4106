/*
 * Draws the map view: a GMImage_t buffer paints the background, then the panel overlays fixed GPS
 * points, an optional crosshair at the current position with the nearest track point, and a red
 * rectangle between TopLeft and BottomRight. Init must run before painting, because paintComponent
 * uses the points and manager it stores. The view setters act only when the buffer reports a
 * change; they then stop the running image download and force a render and an immediate repaint.
 * postRepaint does the same render on a background thread, one at a time.
 */
package SelneLin.pkg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class DisplayPanel_t extends JPanel 
{
	private GMImage_t ImageBuffer = null;
	private GMImage_t downloadImage = null;
	private GPSPoint_t TopLeft = null;
	private GPSPoint_t BottomRight = null;
	private GPSPoint_t CurrentPos = null;
	private boolean DisplayCurrent = false;
	private boolean Painting = false;
	private volatile boolean PostPainting = false;
	private GPSPointManager_t GPSPointManager = null;

    public void Init(JFrame MainFrame,GMImageLoader_t ImageLoader,GPSPoint_t TopLeft,GPSPoint_t BottomRight,GPSPoint_t CurrentPos,TrackMgr_t TrackMgr,GPSPointManager_t GPSPointManager)
    {
		ImageBuffer = new GMImage_t(MainFrame,ImageLoader,TrackMgr);
		this.GPSPointManager = GPSPointManager;
		this.TopLeft = TopLeft;
		this.BottomRight = BottomRight;
		this.CurrentPos = CurrentPos;
    }
    
    @Override
    public synchronized void paintComponent(Graphics g) 
    {
    	Painting = true;
        super.paintComponent(g);
		if(ImageBuffer==null) 
		{
			Painting = false;
			return;
		}
		// The buffer is resized to the panel on each paint so that its pixel conversions match the
		// current size.
		ImageBuffer.setSize(getWidth(), getHeight());
		
		ImageBuffer.Paint(g);

		
		// The current position is converted to panel pixels at the buffer's zoom even when the
		// crosshair is hidden, because cx and cy also pick the track point below.
		int cx = ImageBuffer.getXFromGMX(CurrentPos.getGMX(ImageBuffer.getZoom()));
		int cy = ImageBuffer.getYFromGMY(CurrentPos.getGMY(ImageBuffer.getZoom()));
		if(DisplayCurrent)
		{
			g.setColor(Color.blue);
		    g.drawLine(0, cy, getWidth(), cy);
		    g.drawLine(cx, 0, cx, getHeight());
		}
		
		for(int i=0;i!=GPSPointManager.size();i++)
		{
			GPSPoint_t Point = GPSPointManager.get(i);
			// status flag 1: point is displayed, flag 2: point drawn greyed
			if(Point.isStatusFlag(GPSPoint_t.GPS_COORD_FIXED))
			{
				Color cl;
				if(Point.isStatusFlag(GPSPoint_t.GPS_COORD_GRAY)) cl = Color.gray; else cl = Color.BLUE;
				// The point's panel position is stored on it before Tools.drawPoint receives it.
				Point.setDisp(ImageBuffer.getXFromGMX(Point.getGMX(ImageBuffer.getZoom())),ImageBuffer.getYFromGMY(Point.getGMY(ImageBuffer.getZoom())));
				Tools.drawPoint(g, getWidth(), getHeight(), Point, cl,false);
			}
		}
		// The track point at the crosshair position is drawn in black whether or not
		// DisplayCurrent is set.
		GPSPoint_t Point = ImageBuffer.getTrackPoint(cx, cy);
		Tools.drawPoint(g, getWidth(), getHeight(), Point, Color.BLACK,true);
		
		g.setColor(Color.BLACK);
		int x = ImageBuffer.getXFromGMX(TopLeft.getGMX(ImageBuffer.getZoom()));
		int y = ImageBuffer.getYFromGMY(TopLeft.getGMY(ImageBuffer.getZoom()));
		int dx = ImageBuffer.getXFromGMX(BottomRight.getGMX(ImageBuffer.getZoom()))-x;
		int dy = ImageBuffer.getYFromGMY(BottomRight.getGMY(ImageBuffer.getZoom()))-y;
		// drawRect needs a non-negative size. For example, with x=300 and a far corner at 100,
		// dx=-200 becomes x=100 and dx=200.
		if(dx<0)
		{
			x += dx; dx = -dx;
		}
		if(dy<0)
		{
			y += dy; dy = -dy;
		}
		((Graphics2D)g).setStroke(new BasicStroke(1f));
		g.setColor(Color.RED);
		g.drawRect(x, y, dx, dy);
		Painting = false;
    }
	
	public GMImage_t getImageBuffer() 
	{
		return ImageBuffer;
	}

	public void setImageBuffer(GMImage_t ImageBuffer) 
	{
		this.ImageBuffer = ImageBuffer;
	}

	public void ForceRepaint() 
	{
		ImageBuffer.ForceToRender();
		Repaint();
	}
	
	public void Repaint() 
	{
		// Paints on the event thread: a paint from another thread deadlocks with it.
		if(SwingUtilities.isEventDispatchThread())
			paintImmediately(0,0,getWidth(),getHeight());
		else
			try {
				// This blocks until the event thread has run Repaint, which then takes the
				// paintImmediately branch.
				SwingUtilities.invokeAndWait(this::Repaint);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch(java.lang.reflect.InvocationTargetException e) {
				e.printStackTrace();
			}
	}

    
    public synchronized boolean postRepaint() 
    {
    	// Returns false while an earlier background repaint is running. Because this method holds
    	// the panel's lock until the new thread has set the flag, a second call cannot start
    	// another thread before the first one has marked itself running.
    	if(PostPainting) return false;
    	
    	Runnable ProcessRepaint = new Runnable() 
    	{
    	    @Override
    	    public void run() 
    	    {
    	    	PostPainting = true;
    	    	ImageBuffer.ForceToRender();
    	    	DisplayPanel_t.this.Repaint();
    	    	// Taken once postRepaint, which waits for the flag, has returned
    	    	synchronized(DisplayPanel_t.this) { PostPainting = false; }
    	    }
    	};
	
    	new Thread(ProcessRepaint).start();
    	
    	// wait until the repaint thread has started
    	while(!PostPainting)
    	{
    		// The flag is polled every millisecond. An interrupt ends the wait early, and the
    		// method still returns true.
    		try 
    		{
				Thread.sleep(1);
			} 
    		catch (InterruptedException e) {break;
			}
    	}
    	
    	return true;
    }

	public void setZoom(int Zoom) 
	{
		if(ImageBuffer==null) return;
		if(ImageBuffer.setZoom(Zoom))
		{
			ImageBuffer.getImageLoader().getGMImageDownloader().KillDownloadingImage(); 
			ForceRepaint();
		}
	}

	public void setDisplayType(int DisplayType) 
	{
		if(ImageBuffer==null) return;
		if(ImageBuffer.setDisplayType(DisplayType)) 
		{
			ImageBuffer.getImageLoader().getGMImageDownloader().KillDownloadingImage();
			ForceRepaint();
		}
	}

	public void setCenter(GPSPoint_t Center) 
	{
		if(ImageBuffer==null) return;
		if(ImageBuffer.setCenter(Center)) 
		{
			ImageBuffer.getImageLoader().getGMImageDownloader().KillDownloadingImage();
			ForceRepaint();
		}
	}

	public void setVue(GPSPoint_t Center,int Zoom, int DisplayType)
	{
		if(ImageBuffer==null) return;
		// All three settings are applied before the result is tested, so a single render covers
		// any combination of changes.
		boolean res1 = ImageBuffer.setZoom(Zoom);
		boolean res2 = ImageBuffer.setCenter(Center);
		boolean res3 = ImageBuffer.setDisplayType(DisplayType);
		if(res1|res2|res3)
		{
			ImageBuffer.getImageLoader().getGMImageDownloader().KillDownloadingImage();
			ForceRepaint();
		}
	}

	public double getGMYFromY(int y) 
	{
		// Returns 0 when no buffer exists yet.
		if(ImageBuffer==null) return 0;
		return ImageBuffer.getGMYFromY(y);
	}

	public double getGMXFromX(int x) 
	{
		if(ImageBuffer==null) return 0;
		return ImageBuffer.getGMXFromX(x);
	}
	
	public boolean isDisplayCurrent() 
	{
		return DisplayCurrent;
	}

	public void setDisplayCurrent(boolean DisplayCurrent) 
	{
		this.DisplayCurrent = DisplayCurrent;
	}

	/**
	 * Sets Ctr to the plain average of the corners and returns the largest zoom at which the area
	 * fits both panel sides, from floor(log2(side / span at zoom 1 / 256)). For example, a width
	 * of 1024 and an x span of 0.5 give 1024/0.5/256 = 8, so zx=3. A zero span keeps Max for that
	 * side. The smaller side wins, and the result is clamped to 1..Max.
	 */
	public int ZoomOnArea(GPSPoint_t TL,GPSPoint_t BR,int Max,GPSPoint_t Ctr) 
	{
		Ctr.set((TL.getLatitude()+BR.getLatitude())/2,(TL.getLongitude()+BR.getLongitude())/2);
		int zx=Max,zy=Max;
		double dx = Math.abs(TL.getGMX(1)-BR.getGMX(1));
		if(dx!=0) 
		{
			dx = getWidth()/dx/256;
			zx = (int)(java.lang.Math.log(dx)/java.lang.Math.log(2));
		}
		double dy = Math.abs(TL.getGMY(1)-BR.getGMY(1));
		if(dy!=0) 
		{
			dy = getHeight()/dy/256;
			zy = (int)(java.lang.Math.log(dy)/java.lang.Math.log(2));
		}
		if(zy<zx) zx=zy;
		if(zx<1) zx = 1;
		if(zx>Max) zx = Max;
		
		return zx;
	}

	public void setNoDispTrack(boolean NoDispTrack) 
	{
		ImageBuffer.setNoDispTrack(NoDispTrack);
	}

}
