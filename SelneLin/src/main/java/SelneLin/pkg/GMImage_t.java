/*
 * Composes a map view from 256-pixel tiles fetched through the image loader around a center point
 * and zoom level. It can resample the picture row by row so that latitude runs linearly down the
 * screen, and it draws the track manager's segments on top. The setters for center, zoom, display
 * type and size clear the Rendered flag, and Render redraws only while that flag is false; Paint
 * calls Render before copying the buffer to a Graphics. RemoveCache walks the same tiles to evict
 * them from the loader. The finished buffer can be saved as JPEG or as 24-, 16- or 8-bit BMP, and
 * SaveMAP writes a text calibration file that gives the image's corner coordinates.
 */
package SelneLin.pkg;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JFrame;
import javax.swing.JProgressBar;

public class GMImage_t
{
    /**
     * Tile source; getGMImage and RemoveImage are the only calls made on it here.
     */
    private GMImageLoader_t ImageLoader;
    private BufferedImage BufferImage; // Final Map image buffer
    private BufferedImage FixedBufferImage = null; // buffer used to convert image in linear latitude
    /**
     * View width in pixels; setSize sets it and Height to 0 when it is given a non-positive size.
     */
    private int Width;
    /**
     * setCenter updates this object through set instead of replacing the reference, so getCenter
     * always returns the same instance.
     */
    private GPSPoint_t Center=new GPSPoint_t();
    /**
     * Starts at 1 in the constructor; the 1<<(Zoom-1) shifts used below need Zoom of at least 1 to
     * give a positive tile count.
     */
    private int Zoom=0;
    private int DisplayType;
    /**
     * True while BufferImage matches the current center, zoom, type and size; every change clears
     * it, and a cleared flag makes the next Render redraw.
     */
    private boolean Rendered=true;
    /**
     * Passed unchanged to every getGMImage call; changing it does not clear Rendered.
     */
    private boolean DownloadMode=false;
    private int Height;
    private JFrame MainFrame;
    /**
     * Set by Interrupt and never cleared in this class; once it is set, every later Render and
     * RemoveCache stops at its first tile.
     */
    private boolean Interrupted=false;
    private boolean FixMaps=false;
    private TrackMgr_t TrackMgr=null;
    /**
     * Cached center and zoom scale for the fast converters, filled by InitFastCvt.
     */
    private double FastCenterX=0,FastCenterY=0;
    private int FastScale=0;
    /**
     * Read only by setSize; a resize made while it is set drops both buffers, so Paint and Render
     * return at once.
     */
    private boolean NoPaint=false;
    /**
     * When set, track segments are thinned so that all tracks together draw about 2000 points.
     */
    private boolean NoDispTrack=false;

    public GMImage_t(JFrame MainFrame,GMImageLoader_t ImageLoader,TrackMgr_t TrackMgr)
    {
        Zoom=1;
        this.MainFrame=MainFrame;
        this.ImageLoader=ImageLoader;
        this.TrackMgr=TrackMgr;
    }

    /**
     * Buffers are reallocated only when the size really changes, so repeated calls with the same
     * size keep the rendered image. A non-positive size clears the dimensions and BufferImage, but
     * FixedBufferImage is kept.
     */
    public void setSize(int Width,int Height)
    {
        if ((Width>0) && (Height>0))
            {
            if ((this.Width!=Width) || (this.Height!=Height))
                {
                if (NoPaint)
                    {
                    BufferImage=null;
                    FixedBufferImage=null;
                    } else {
                    BufferImage=new BufferedImage(Width,Height,BufferedImage.TYPE_3BYTE_BGR);
                    if (FixMaps)
                        FixedBufferImage=new BufferedImage(Width,Height,BufferedImage.TYPE_3BYTE_BGR);
                    }
                Rendered=false;
                }
            this.Width=Width;
            this.Height=Height;
            } else {
            this.Width=0;
            this.Height=0;
            BufferImage=null;
            }
    }

    /**
     * A tile is 256 pixels, and the screen center Height/2 maps to the center's tile Y. For
     * example, with Height 600 and y 428, the result is the center's tile Y plus (428-300)/256 =
     * 0.5.
     */
    public double getGMYFromY(int y)
    {
        return (((y-Height/2)/256.0)+getCenter().getGMY(Zoom));
    }

    public double getGMXFromX(int x)
    {
        return (((x-Width/2)/256.0)+getCenter().getGMX(Zoom));
    }

    /**
     * Inverse of getGMYFromY; the int cast truncates toward zero, so points a fraction of a pixel
     * off can land one pixel apart on either side of the center.
     */
    public int getYFromGMY(double GMY)
    {
        return (int)((GMY-getCenter().getGMY(Zoom))*256f+Height/2);
    }

    public int getXFromGMX(double GMX)
    {
        return (int)((GMX-getCenter().getGMX(Zoom))*256f+Width/2);
    }


    /**
     * Valid only after InitFastCvt and while the center and zoom stay unchanged. The point's fast
     * coordinate is multiplied by FastScale so it can be compared with FastCenterY, a coordinate
     * at the current zoom.
     */
    public int getFastYFromGMY(double GMY)
    {
        return (int)((GMY*FastScale-FastCenterY)*256f+Height/2);
    }

    public int getFastXFromGMX(double GMX)
    {
        return (int)((GMX*FastScale-FastCenterX)*256f+Width/2);
    }

    /**
     * FastScale is 2^(Zoom-1); Zoom 3 gives 4.
     */
    private void InitFastCvt()
    {
        FastCenterX=getCenter().getGMX(Zoom);
        FastCenterY=getCenter().getGMY(Zoom);
        FastScale=1<<(Zoom-1);
    }

    public boolean Render()
    {
        return Render(null);
    }
    
    /**
     * Synchronized so that a redraw and any other synchronized caller on this object do not
     * overlap. It returns false without drawing when there is no buffer or nothing has changed.
     * Otherwise the result is true only if every visible tile loaded or was reported invalid.
     */
    synchronized public boolean Render(JProgressBar jProgress)
    {
        if (BufferImage==null)
            return false;
        if (Rendered)
            return false;
        // The Y axis is flipped with 2^(Zoom-1)-Y, so a higher py draws a tile higher on screen.
        // The integer parts select the center tile, and dx and dy become the negative fractional
        // offsets inside it.
        double dx=getCenter().getGMX(Zoom);
        double dy=(1<<(Zoom-1))-getCenter().getGMY(Zoom);
        // Example: a center tile X of 10.25 gives GMX 10, dx -0.25 and x -64, so tile 10 is drawn
        // at Width/2-64 and the center lies 64 pixels into it, exactly at Width/2.
        int GMX=(int)dx;
        int GMY=(int)dy;
        dx=GMX-dx;
        dy=GMY-dy;

        // Retreive map boundaries (Lat-Lon)
        GPSPoint_t PT=new GPSPoint_t();
        // The view is Width/256 tiles wide, so the corners lie Width/512 tiles either side of the
        // center. Lat1 and Y1 belong to the top-left corner, and Lat2 and Y2 to the bottom-right.
        PT.setFromGM(getCenter().getGMX(Zoom)-Width/512.0,getCenter().getGMY(Zoom)-Height/512.0,Zoom);
        double Lon1=PT.getLongitude();
        double Lat1=PT.getLatitude();
        double Y1=PT.getGMY(Zoom);
        PT.setFromGM(getCenter().getGMX(Zoom)+Width/512.0,getCenter().getGMY(Zoom)+Height/512.0,Zoom);
        double Lon2=PT.getLongitude();
        double Lat2=PT.getLatitude();
        double Y2=PT.getGMY(Zoom);
        
        if (MainFrame!=null)
            MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        Graphics2D gc=(Graphics2D)BufferImage.getGraphics();
        // Tiles that fail to load leave this cleared background showing.
        gc.clearRect(0,0,Width,Height);
        boolean Success=true;
        int x=(int)(256f*dx);
        int y=(int)(256f*dy);
        int nbdownload=0;
        long tic=System.currentTimeMillis();
        // (Height+511)/512 is Height/512 rounded up. For example, Height 600 gives rows -2 to 2,
        // or 1280 pixels, which covers the view whatever the fractional offset.
        int str=-(Height+511)/512;
        int end=(Height+511)/512;
        if (jProgress!=null)
            {
            jProgress.setMinimum(str);
            // With FixMaps on, the resampling pass moves the bar from end to 1.5*end, so the
            // maximum is stretched to match.
            jProgress.setMaximum((int)(end*(FixMaps?1.5:1.0)));
            }
        for (int py=str;py<=end;py++)
            {
            if (jProgress!=null)
                jProgress.setValue(py);
            for (int px=-(Width+511)/512;px<=(Width+511)/512;px++)
                {
                // Checked before each tile so a long download can stop early; Rendered stays
                // false, so a later call redraws from scratch.
                if (Interrupted)
                    {
                    Rendered=false;
                    if (MainFrame!=null)
                        MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return false;
                    }
                nbdownload++;
                int posx=Width/2+x+px*256;
                int posy=Height/2-256-y-py*256;
                // Only tiles that overlap the view at least in part are requested from the loader.
                if ((posx>-256) && (posx<Width) && (posy>-256) && (posy<Height))
                    {
                    GMBufferedImage_t img=ImageLoader.getGMImage(GMX+px,GMY+py,Zoom,DisplayType,DownloadMode);
                    // A tile reported invalid is skipped without failing the render; any other
                    // failure makes the result false, but the other tiles are still drawn.
                    if (img.isOk())
                        {
                        gc.drawImage(img.getBufferImage(),posx,posy,null);
                        img=null;
                        } else if (img.isInvalid()==false) Success=false;
                    }
                }
            }
        // Resampling reads from a copy of the tile picture and writes back into BufferImage. For
        // each output row j, it takes a latitude linear between Lat1 and Lat2, converts it to a
        // tile Y, and scales that between Y1 and Y2 to find the source row Py.
        if (FixMaps)
            {
            Graphics fixgc=FixedBufferImage.getGraphics();
            fixgc.drawImage(BufferImage,0,0,null);
            for (int j=0;j!=Height;j++)
                {
                if (jProgress!=null)
                    jProgress.setValue((int)(end+j*end*0.5/(Height-1)));
                double Py=(double)j/Height;
                Py=Py*(Lat2-Lat1)+Lat1;
                PT.setLatitude(Py);
                Py=PT.getGMY(Zoom);
                // Py is a fractional source row; the two rows around it are blended by their
                // distance.
                Py=(Py-Y1)/(Y2-Y1)*Height;
                for (int i=0;i!=Width;i++)
                    {
                    int C1,C2,C3;
                    C1=FixedBufferImage.getRGB(i,(int)(Py));
                    // The last source row has no row below it, so it is blended with itself.
                    if ((int)(Py+1)>=Height)
                        C2=C1;
                        else C2=FixedBufferImage.getRGB(i,(int)(Py+1));
                    C3=0;
                    // Example: Py 10.25 gives 75 percent of row 10 and 25 percent of row 11.
                    double fact=Py-(int)(Py);
                    // Blue, then green, then red are taken from the low byte. Each result goes
                    // into bits 16-23 after C3 shifts right by 8, so after three passes red is in
                    // bits 16-23, green in 8-15 and blue in 0-7.
                    for (int c=0;c!=3;c++)
                        {
                        C3>>=8;
                        int cl=(int)(((C1&0xFF) * (1-fact) + (C2&0xFF) * fact));
                        C3|=(cl<<16);
                        C1>>=8;
                        C2>>=8;
                        }
                    BufferImage.setRGB(i,j,C3);
                    }
                }
           }
        // Tracks are drawn after resampling so the lines are not blurred. With FixMaps on,
        // positions use the same linear latitude and longitude scale as the resampled picture.
        if (TrackMgr!=null)
            {
            for (int i=0;i!=TrackMgr.size();i++)
                {
                Track_t track=TrackMgr.get(i);
                for (int j=0;j!=track.size();j++)
                    {
                    TrackSegment_t segment=track.get(j);
                    if (segment.size()>1)
                        {
                        int nbp=segment.size();
                        if (NoDispTrack)
                            {
                            // Each segment keeps its share of 2000 points. For example, 500 of
                            // 10000 points in total gives 100, with at least 2 so a line can still
                            // be drawn.
                            nbp=nbp*2000/TrackMgr.nbPoint();
                            if (nbp<2) nbp=2;
                            }
                        int X[]=new int[nbp];
                        int Y[]=new int[nbp];
                        InitFastCvt();
                        for (int k=0;k!=nbp;k++)
                            {
				        // Spreads the picks evenly and always includes both ends. For example,
				        // with 500 points and nbp 100, k 0 gives 0, k 50 gives 252 and k 99 gives
				        // 499.
				        int idx=k*(segment.size()-1)/(nbp-1);
                            GPSPoint_t Point=segment.get(idx);
                            if (FixMaps)
    	                        {
        	                    X[k]=(int)((Point.getLongitude()-Lon1)/(Lon2-Lon1)*Width);
        	                    Y[k]=(int)((Point.getLatitude()-Lat1)/(Lat2-Lat1)*Height);
    	                        } else {
                                X[k]=getFastXFromGMX(Point.getFastGMX());
                                Y[k]=getFastYFromGMY(Point.getFastGMY());
                                }
        	                // The stored screen position is what getTrackPoint later hit-tests
        	                // against.
        	                Point.setDisp(X[k],Y[k]);
                            }
                        // A white line two pixels wider is drawn first, so the colored line on top
                        // gets an outline that stands out on any map background.
                        gc.setStroke(new BasicStroke(segment.getWidth()+2));
                        gc.setColor(Color.WHITE);
                        gc.drawPolyline(X,Y,nbp);
                        gc.setStroke(new BasicStroke(segment.getWidth()));
                        // The segment's color index selects an entry of Palette, so it must lie in
                        // that array's range.
                        gc.setColor(Palette[segment.getColorIdx()]);
                        gc.drawPolyline(X,Y,nbp);
                        }
                    }
                }
            }
        
        // The buffer is marked current even if some tiles failed; only the return value reports
        // the failure.
        Rendered=true;
        if (MainFrame!=null)
            MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        return Success;
    }

    /**
     * Uses the display positions stored by the last Render. A point counts only when it lies
     * within 7 pixels on both axes, and the nearest one by squared distance wins, with ties
     * keeping the earlier point. The result is null when no point qualifies or there is no track
     * manager.
     */
    public GPSPoint_t getTrackPoint(int cx,int cy)
    {
        GPSPoint_t find=null;
        int min=0;
        if (TrackMgr!=null)
            {
            for (int i=0;i!=TrackMgr.size();i++)
                {
                Track_t track=TrackMgr.get(i);
                for (int j=0;j!=track.size();j++)
                    {
                    TrackSegment_t segment=track.get(j);
	                for (int k=0;k!=segment.size();k++)
	                    {
        	            GPSPoint_t Point=segment.get(k);
        	            int dx=Math.abs(Point.getDispX()-cx);
        	            if (dx<8)
        	                {
            	            int dy=Math.abs(Point.getDispY()-cy);
            	            if (dy<8)
    	                        {
    	                        int dst=dx*dx+dy*dy;
    	                        if ((find==null) || (dst<min))
    	                            {
    	                            min=dst;
    	                            find=Point;
                                    }
        	                    }
        	                }
        	            }
        	        }
        	    }
    	    }
        return find;
	    }

    /**
     * Walks the same tile grid as Render and asks the loader to remove each visible tile. It
     * leaves the picture buffer and, on normal completion, the Rendered flag unchanged.
     */
    public void RemoveCache(JProgressBar jProgress)
    {
        double dx=getCenter().getGMX(Zoom);
        double dy=(1<<(Zoom-1))-getCenter().getGMY(Zoom);
        int GMX=(int)dx;
        int GMY=(int)dy;
        dx=GMX-dx;
        dy=GMY-dy;

        // Retreive map boundaries (Lat-Lon)
        GPSPoint_t PT=new GPSPoint_t();
        PT.setFromGM(getCenter().getGMX(Zoom)-Width/512.0,getCenter().getGMY(Zoom)-Height/512.0,Zoom);
        double Lon1=PT.getLongitude();
        double Lat1=PT.getLatitude();
        double Y1=PT.getGMY(Zoom);
        PT.setFromGM(getCenter().getGMX(Zoom)+Width/512.0,getCenter().getGMY(Zoom)+Height/512.0,Zoom);
        double Lon2=PT.getLongitude();
        double Lat2=PT.getLatitude();
        double Y2=PT.getGMY(Zoom);
        
        if (MainFrame!=null)
            MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        int x=(int)(256f*dx);
        int y=(int)(256f*dy);
        int str=-(Height+511)/512;
        int end=(Height+511)/512;
        if (jProgress!=null)
            {
            jProgress.setMinimum(str);
            jProgress.setMaximum((int)(end*(FixMaps?1.5:1.0)));
            }
        for (int py=str;py<=end;py++)
            {
            if (jProgress!=null)
                jProgress.setValue(py);
            for (int px=-(Width+511)/512;px<=(Width+511)/512;px++)
                {
                if (Interrupted)
                    {
                    Rendered=false;
                    if (MainFrame!=null)
                        MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    return;
                    }
                // Uses the same position test as Render, so exactly the tiles that Render would
                // request are removed.
                int posx=Width/2+x+px*256;
                int posy=Height/2-256-y-py*256;
                if ((posx>-256) && (posx<Width) && (posy>-256) && (posy<Height))
                    ImageLoader.RemoveImage(GMX+px,GMY+py,Zoom,DisplayType);
                }
            }
        if (MainFrame!=null)
            MainFrame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     * Makes the next Render or Paint redraw even though center, zoom and type are unchanged.
     */
    public void ForceToRender()
    {
        Rendered=false;
    }

    /**
     * Redraws only when something changed since the last render, then copies the buffer; whether
     * the tiles loaded is not reported here.
     */
    public void Paint(Graphics g)
    {
        if (BufferImage==null)
            return;
        Render();
        g.drawImage(BufferImage,0,0,null);
    }

    public GPSPoint_t getCenter()
    {
        return Center;
    }

    /**
     * Latitude and longitude are compared exactly; the return value tells callers whether a
     * repaint is needed.
     */
    public boolean setCenter(GPSPoint_t Center)
    {
        if ((Center.getLatitude()!=this.Center.getLatitude())
            || (Center.getLongitude()!=this.Center.getLongitude()))
            {
            getCenter().set(Center);
            Rendered=false;
            return true;
            } else return false;
    }

    public int getZoom()
    {
        return Zoom;
    }

    /**
     * No range check is made; the value must stay at least 1 for the tile arithmetic.
     */
    public boolean setZoom(int Zoom)
    {
     if (this.Zoom!=Zoom)
         {
         this.Zoom=Zoom;
         Rendered=false;
         return true;
         }
     return false;
    }

    public boolean setDisplayType(int DisplayType)
    {
     if (this.DisplayType!=DisplayType)
         {
         this.DisplayType=DisplayType;
         Rendered=false;
         return true;
         }
     return false;
    }

    public int getDisplayType()
    {
        return DisplayType;
    }

    public GMImageLoader_t getImageLoader()
    {
        return ImageLoader;
    }

    public JFrame getMainFrame()
    {
        return MainFrame;
    }


    /**
     * SaveFormat indexes SAVEFORMAT_EXT, so a value outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException. For example, a path maps, a name a and BMP8 give maps/a.bmp
     * where the separator is a slash.
     */
    public String getFileName(String Path,String name,int SaveFormat)
    {
        return Path+File.separator+name+SAVEFORMAT_EXT[SaveFormat];
    }

    /**
     * True only if both the calibration file and the image exist. The three BMP formats share one
     * extension, so this cannot tell them apart.
     */
    public boolean exists(String Path,String name,int SaveFormat)
    {
        File Mapfile=new File(getFileMapName(Path,name));
        if (Mapfile.exists()==false)
            return false;
        File file=new File(getFileName(Path,name,SaveFormat));
        return file.exists();
    }

    /**
     * Returns true unless writing throws an IOException, which is swallowed and turns into false.
     */
    public boolean Save(String Path,String name,int SaveFormat,int SaveQuality,boolean Dither)
    {
        String fName=getFileName(Path,name,SaveFormat);
        try
            {
            switch(SaveFormat)
                {
                case SAVEFORMAT_JPEG:
                    {
                    System.out.println("Saving "+fName);
                    Iterator iter = ImageIO.getImageWritersByFormatName("JPG");
                    if (iter.hasNext())
                        {
                        ImageWriter writer = (ImageWriter) iter.next();
                        ImageWriteParam iwp = writer.getDefaultWriteParam();
                        iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                        // The quality is a percentage mapped to 0 to 1; for example, 85 becomes
                        // 0.85.
                        iwp.setCompressionQuality(SaveQuality/100f);
                        // The stream writes over an existing file without shortening it.
                        new File(fName).delete();
                        FileImageOutputStream output 
                        = new FileImageOutputStream(new File(fName));
                        writer.setOutput(output);
                        IIOImage image = new IIOImage(BufferImage, null, null);
                        writer.write(null, image, iwp);
                        output.close();
                        writer.dispose();
                        }
                    }
                    break;
                case SAVEFORMAT_BMP24:
                    {
                    System.out.println("Saving "+fName);
                    ImageIO.write(BufferImage,"bmp",new File(fName));
                    }
                    break;
                case SAVEFORMAT_BMP16:
                    {
                    System.out.println("Saving "+fName);
                    // Drawing into a 565 image converts each pixel to 16 bits before the BMP is
                    // written.
                    BufferedImage Temp2=new BufferedImage(Width,Height,BufferedImage.TYPE_USHORT_565_RGB);
                    Temp2.getGraphics().drawImage(BufferImage,0,0,null);
                    ImageIO.write(Temp2,"bmp",new File(fName));
                    }
                    break;
                case SAVEFORMAT_BMP8:
                    {
                        // Create 2 palettes
                        System.out.println("Creating palette for "+fName);
                        // ColorUsed first counts pixels per 15-bit color, 5 bits per channel. It
                        // then holds the compacted counts and finally the nearest palette index
                        // for each 15-bit color. ColorUsed2 holds the second nearest.
                        int ColorUsed[]=new int[32768];
                        int ColorUsed2[]=new int[32768];
                        int nbcol=0;
                        int i,j,m,midx;
                        for (i=0;i!=32768;i++)
                            {
                            ColorUsed[i]=0;
                            ColorUsed2[i]=0;
                            }
                        for (int y=0;y!=Height;y++)
                            for (int x=0;x!=Width;x++)
                                {
                                int rgb=BufferImage.getRGB(x,y);
                                // + binds tighter than >>, so 3 is added to each channel before
                                // its low 3 bits are dropped, and the result is capped at 31. For
                                // example, red 0xFE gives 257>>3 = 32, capped to 31, while 13
                                // gives 2.
                                int r=(rgb&0xFF0000)+0x30000>>19; if (r>0x1F) r=0x1F;
                                int g=(rgb&0xFF00)+0x300>>11; if (g>0x1F) g=0x1F;
                                int b=(rgb&0xFF)+0x3>>3; if (b>0x1F) b=0x1F;
                                m=(r<<10)+(g<<5)+b;
                                if (ColorUsed[m]==0) nbcol++;
                                ColorUsed[m]++;
                                }
                        byte ColorsR[]=new byte[nbcol];
                        byte ColorsG[]=new byte[nbcol];
                        byte ColorsB[]=new byte[nbcol];
                        for (i=0;i!=nbcol;i++) { ColorsR[i]=0; ColorsG[i]=0; ColorsB[i]=0; }
                        j=0;
                        // Moves the distinct colors into the first nbcol slots in ascending order
                        // of index. This is possible because j never passes i, and each color is
                        // widened back to 8 bits (31 becomes 248).
                        for (i=0;i!=32768;i++)
                            if (ColorUsed[i]>0)
                                {
                                ColorsR[j]=(byte)((i>>10)<<3);
                                ColorsG[j]=(byte)(((i>>5)&0x1F)<<3);
                                ColorsB[j]=(byte)((i&0x1F)<<3);
                                ColorUsed[j]=ColorUsed[i];
                                j++;
                                }
                        // Greedy chaining: the nearest remaining color after slot i is swapped
                        // into slot i+1, so neighbours in the list look alike. This costs about
                        // nbcol squared halved distance tests.
                        for (i=0;i<nbcol-2;i++)
                            if (ColorUsed[i]>0)
                                {
                                m=0x1000000;
                                midx=-1;
                                for (j=i+1;j<nbcol;j++)
                                    if (ColorUsed[j]>0)
                                        {
                                        int dr=(ColorsR[i]&0xFF)-(ColorsR[j]&0xFF);
                                        int dg=(ColorsG[i]&0xFF)-(ColorsG[j]&0xFF);
                                        int db=(ColorsB[i]&0xFF)-(ColorsB[j]&0xFF);
                                        int d=dr*dr+dg*dg+db*db;
                                        if (d<m)
                                            {
                                            m=d;
                                            midx=j;
                                            }
                                        }
                                if (midx!=-1)
                                    {
                                    int d=ColorUsed[i+1]; ColorUsed[i+1]=ColorUsed[midx]; ColorUsed[midx]=d;
                                    byte Col;
                                    Col=ColorsR[i+1]; ColorsR[i+1]=ColorsR[midx]; ColorsR[midx]=Col;
                                    Col=ColorsG[i+1]; ColorsG[i+1]=ColorsG[midx]; ColorsG[midx]=Col;
                                    Col=ColorsB[i+1]; ColorsB[i+1]=ColorsB[midx]; ColorsB[midx]=Col;
                                    }
                                }
                        
                        byte PalR[]=new byte[256]; // Converted color (Closest 1)
                        byte PalG[]=new byte[256];
                        byte PalB[]=new byte[256];
                        for (i=0;i!=256;i++) { PalR[i]=0; PalG[i]=0; PalB[i]=0; }

                        int nbpal=0;
                        // With 256 or more colors, the chain is cut into 256 consecutive runs and
                        // the most used color of each run becomes a palette entry. For example,
                        // with 1000 colors, entry 1 scans indexes 3 to 6. With fewer colors, every
                        // color is used as it is, and the rest of the palette stays black.
                        if (nbcol>=256)
                            {
                            for (i=0;i!=256;i++)
                                {
                                j=i*(nbcol-1)/256;
                                int k=(i+1)*(nbcol-1)/256;
                                m=ColorUsed[j]; midx=j;
                                while (j<k)
                                    {
                                    if (ColorUsed[j]>m)
                                        { m=ColorUsed[j]; midx=j; }
                                    j++;
                                    }
                                PalR[i]=ColorsR[midx];
                                PalG[i]=ColorsG[midx];
                                PalB[i]=ColorsB[midx];
                                }
                            nbpal=256;
                            } else {
                            for (i=0;i!=nbcol;i++)
                                { PalR[i]=ColorsR[i]; PalG[i]=ColorsG[i]; PalB[i]=ColorsB[i]; }
                            nbpal=nbcol;
                            }

                        // Create closest arrays
                        for (i=0;i!=32768;i++)
                            {
                            int r=(i>>10)<<3;
                            int g=((i>>5)&0x1F)<<3;
                            int b=(i&0x1F)<<3;
                            m=0x1000000;
                            midx=0;
                            for (j=0;j!=nbpal;j++)
                                {
                                int dr=r-(PalR[j]&0xFF);
                                int dg=g-(PalG[j]&0xFF);
                                int db=b-(PalB[j]&0xFF);
                                int d=dr*dr+dg*dg+db*db;
                                if (d<m) { m=d; midx=j; }
                                }
                            ColorUsed[i]=midx;
                            
                            // Second best closest
                            int midx2=midx;
                            m=0x1000000;
                            for (j=0;j!=nbpal;j++)
                                {
                                if (j!=midx)
                                    {
                                    int dr=r-(PalR[j]&0xFF);
                                    int dg=g-(PalG[j]&0xFF);
                                    int db=b-(PalB[j]&0xFF);
                                    int d=dr*dr+dg*dg+db*db;
                                    if (d<m) { m=d; midx2=j; }
                                    }
                                }
                            ColorUsed2[i]=midx2;
                            }
                        
                        // The model always has 256 entries, but only the first nbpal are ever
                        // chosen as pixel colors.
                        IndexColorModel Model=new IndexColorModel(8,256,PalR,PalG,PalB);
                        BufferedImage Temp=new BufferedImage(Width,Height,BufferedImage.TYPE_BYTE_INDEXED,Model);

                        // Copy pixels
                        
                        for (int y=0;y!=Height;y++)
                            for (int x=0;x!=Width;x++)
                                {
                                int rgb=BufferImage.getRGB(x,y);
                                int r=(rgb&0xFF0000)+0x30000>>19; if (r>0x1F) r=0x1F;
                                int g=(rgb&0xFF00)+0x300>>11; if (g>0x1F) g=0x1F;
                                int b=(rgb&0xFF)+0x3>>3; if (b>0x1F) b=0x1F;
                                m=(r<<10)+(g<<5)+b;
                                midx=ColorUsed[m];
                                // The pixel switches to the second-nearest entry with probability
                                // d/(d+d2), using full 8-bit distances. For example, d 10 and d2
                                // 30 give a 25 percent chance. k is forced to 1 so that two exact
                                // matches do not divide by zero.
                                if (Dither)
                                    {
                                    rgb=BufferImage.getRGB(x,y);
                                    r=(rgb&0xFF0000)>>16;
                                    g=(rgb&0xFF00)>>8;
                                    b=rgb&0xFF;
                                    int dr=(PalR[midx]&0xFF)-r;
                                    int dg=(PalG[midx]&0xFF)-g;
                                    int db=(PalB[midx]&0xFF)-b;
                                    int d=(int)Math.sqrt(dr*dr+dg*dg+db*db);
                                    int midx2=ColorUsed2[m];
                                    dr=(PalR[midx2]&0xFF)-r;
                                    dg=(PalG[midx2]&0xFF)-g;
                                    db=(PalB[midx2]&0xFF)-b;
                                    int d2=(int)Math.sqrt(dr*dr+dg*dg+db*db);

                                    // Add simple noise dithering
                                    int k=d+d2; if (k==0) k=1;
                                    if (Math.random()<((double)d)/k)
                                        midx=midx2;
                                    }
                                r=PalR[midx]&0xFF;
                                g=PalG[midx]&0xFF;
                                b=PalB[midx]&0xFF;
                                rgb=(r<<16)|(g<<8)|b;
                                // The color written is exactly a palette entry, so the indexed
                                // image stores a pixel showing that color.
                                Temp.setRGB(x,y,rgb);
                                }

                        System.out.println("Saving "+fName);
                        ImageIO.write(Temp,"bmp",new File(fName));
                    }
                    break;
                }
            System.out.println("Done");
            return true;
            }
            catch(IOException e) { }
        return false;
    }

    public String getFileMapName(String Path,String name)
        {
        return Path+File.separator+name+".map";
        }

    /**
     * Writes a fixed-layout text file that ties the image's four pixel corners to the latitude and
     * longitude of the view corners. Any IOException is swallowed and returns false.
     */
    public boolean SaveMAP(String Path,int SaveFormat,String name)
        {
        GPSPoint_t TL=new GPSPoint_t();
        GPSPoint_t BR=new GPSPoint_t();

        String fname=getFileMapName(Path,name);
        // The corners are worked out in pixels at the current zoom: the center tile coordinate
        // times 256, plus or minus half the view, truncated to whole pixels.
        double cx=getCenter().getGMX(Zoom)*256;
        double cy=getCenter().getGMY(Zoom)*256;
        int x1=(int)(cx-Width/2);
        int y1=(int)(cy-Height/2);
        int x2=(int)(cx+Width/2);
        int y2=(int)(cy+Height/2);
        System.out.println("Saving:("+cx+","+cy+") "+Width+"x"+Height+" ("+x1+","+y1+")-("+x2+","+y2+")");
        TL.setFromGM(x1/256.0,y1/256.0,Zoom);
        BR.setFromGM(x2/256.0,y2/256.0,Zoom);
        System.out.println(TL.toString()+" - "+BR.toString());
        System.out.println(TL.getLongitudeAsOZIText()+" , "+TL.getLatitudeAsOZIText()
            +" - "+BR.getLongitudeAsOZIText()+" , "+BR.getLatitudeAsOZIText());
        try
            {
            PrintWriter writer=new PrintWriter(
                new BufferedWriter(
                    new FileWriter(fname)));
            writer.println("OziExplorer Map Data File Version 2.2");
            writer.println(name);
            writer.println(name+SAVEFORMAT_EXT[SaveFormat]);
            writer.println("1 ,Map Code,");
            writer.println("WGS 84,,   0.0000,   0.0000,WGS 84");
            writer.println("Reserved 1");
            writer.println("Reserved 2");
            writer.println("Magnetic Variation,,,E");
            writer.println("Map Projection,Mercator,PolyCal,No,AutoCalOnly,No,BSBUseWPX,No");
            // Corner points list latitude before longitude, while the MMPLL lines below list
            // longitude first.
            writer.println("Point01,xy,0,0,in, deg,"+TL.getLatitudeAsOZIText()+","+TL.getLongitudeAsOZIText()+", grid,,,,N");
            writer.println("Point02,xy,"+Width+",0,in, deg,"+TL.getLatitudeAsOZIText()+","+BR.getLongitudeAsOZIText()+", grid,,,,N");
            writer.println("Point03,xy,"+Width+","+Height+",in, deg,"+BR.getLatitudeAsOZIText()+","+BR.getLongitudeAsOZIText()+", grid,,,,N");
            writer.println("Point04,xy,0,"+Height+",in, deg,"+BR.getLatitudeAsOZIText()+","+TL.getLongitudeAsOZIText()+", grid,,,,N");
            writer.println("Projection Setup,,,,,,,,,,");
            writer.println("Map Feature = MF ; Map Comment = MC     These follow if they exist");
            writer.println("Track File = TF      These follow if they exist");
            writer.println("Moving Map Parameters = MM?    These follow if they exist");
            writer.println("MM0,No");
            writer.println("MMPNUM,4");
            writer.println("MMPXY,1,0,0");
            writer.println("MMPXY,2,"+Width+",0");
            writer.println("MMPXY,3,"+Width+","+Height);
            writer.println("MMPXY,4,0,"+Height);
            writer.println("MMPLL,1,"+TL.getLongitudeAsText()+","+TL.getLatitudeAsText());
            writer.println("MMPLL,2,"+BR.getLongitudeAsText()+","+TL.getLatitudeAsText());
            writer.println("MMPLL,3,"+BR.getLongitudeAsText()+","+BR.getLatitudeAsText());
            writer.println("MMPLL,4,"+TL.getLongitudeAsText()+","+BR.getLatitudeAsText());
            writer.println("MOP,Map Open Position,0,0");
            writer.println("IWH,Map Image Width/Height,"+Width+","+Height);
            // The longitude span in degrees divided by 180 and multiplied by pi is in radians. The
            // cosine of the mean latitude shortens it to the parallel's length, and the division
            // by Width gives the length per pixel. For example, 0.01 degrees at the equator over
            // 1000 pixels gives about 1.1095.
            double PixelScale=(BR.getLongitude()-TL.getLongitude())/180
                *Math.cos(((TL.getLatitude()+BR.getLatitude())*Math.PI/180)/2);
            PixelScale=PixelScale*6356752.314*Math.PI;/* Map earth size */
            PixelScale/=Width;
            
            // DecimalFormat follows the default locale's decimal separator; the text then passes
            // through Tools.FormatAsDotFloat before it is written.
            DecimalFormat df=new DecimalFormat("#0.0000");
            writer.println("MM1B,"+Tools.FormatAsDotFloat(df.format(PixelScale)));
            writer.close();
            return true;
            }
            catch(IOException e) { }
        return false;
        }

    /**
     * Affects only tile requests made after this call; the current picture is not marked for
     * redraw.
     */
    public void setDownloadMode(boolean DownloadMode)
    {
        this.DownloadMode=DownloadMode;
    }

    /**
     * Render and RemoveCache check this flag between tiles, so they stop at the next tile rather
     * than immediately.
     */
    public void Interrupt()
    {
        Interrupted=true;
    }

    /**
     * Width and Height must already be positive, because BufferedImage rejects zero dimensions.
     * Rendered is left as it is, so the change appears on the next redraw.
     */
    public void setFixMaps(boolean FixMaps)
    {
        this.FixMaps=FixMaps;
        if (FixMaps)
            FixedBufferImage=new BufferedImage(Width,Height,BufferedImage.TYPE_3BYTE_BGR);
            else FixedBufferImage=null;
    }

    /**
     * Read only when setSize sees a new size, so calling this alone does not free or create
     * buffers.
     */
    public void setNoPaint(boolean NoPaint)
    {
        this.NoPaint=NoPaint;
    }

    public void setNoDispTrack(boolean NoDispTrack)
    {
        this.NoDispTrack=NoDispTrack;
    }


    /**
     * Indexed by each segment's color index in Render, so valid indexes are 0 to 20.
     */
    static Color[] Palette=
        {
            new Color(0xA0A0A0), // gris
            new Color(0xFFA0A0), // Orange
            new Color(0xFFFFA0), // Jaune
            new Color(0x00FFA0), // Vert
            new Color(0xA0FFFF), // Bleu ciel
            new Color(0xA0A0FF), // Bleu
            new Color(0xFFA0FF), // Rose
            new Color(0x606060), // Gris fonce
            new Color(0xFF0000), // Rouge
            new Color(0xFFFF00), // Jaune
            new Color(0x00FF00), // Vert
            new Color(0x00FFFF), // Bleu ciel
            new Color(0x0000FF), // Bleu
            new Color(0xFF00FF), // Magenta
            new Color(0x404040), // Gris fonce
            new Color(0x800000), // Rouge fonce
            new Color(0x808000), // Jaune gris
            new Color(0x008000), // Vert fonce
            new Color(0x008080), // Bleu canard
            new Color(0x000080), // Bleu fonce
            new Color(0x800080) // Pourpre
        };

    /**
     * These codes index SAVEFORMAT_EXT and SAVEFORMAT_NAME and select the branch in Save.
     */
    public static final int SAVEFORMAT_JPEG=0;
    public static final int SAVEFORMAT_BMP24=1;
    public static final int SAVEFORMAT_BMP16=2;
    public static final int SAVEFORMAT_BMP8=3;
    final static public String[] SAVEFORMAT_EXT={".jpg",".bmp",".bmp",".bmp"};
    final static public String[] SAVEFORMAT_NAME={"Jpeg image","BMP 24b image","BMP 16b image","BMP 8b image"};

}
