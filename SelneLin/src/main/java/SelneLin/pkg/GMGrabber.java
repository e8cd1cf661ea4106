/*
 * A modal dialog that runs one of two long jobs on a worker thread and shows its progress. One job
 * downloads a map area at one zoom level, optionally split into a grid of sub-maps, and saves each
 * one to disk. The other deletes the cached data for the area over a range of zoom levels. main
 * copies all parameters into fields, starts the chosen job from the window-opened event, and then
 * blocks in setVisible until the worker hides the dialog. The worker and the Cancel handler share
 * the Download thread, the current downloadImage and the volatile Interrupt flag.
 */
package SelneLin.pkg;

import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class GMGrabber extends JDialog {
    /**
     * Action codes passed to main to choose which job starts when the dialog opens.
     */
    public final static int DO_GRAB			= 1;
    public final static int DO_REMOVE_CACHE	= 2;
    
    /** Creates new form GMGrabber */
    public GMGrabber(Frame parent) {
	super(parent, true);
	initComponents();
	// Centers the dialog on screen, which needs the size that pack set in initComponents; for
	// example, a 1920-pixel-wide screen and a 300-pixel dialog give x = 810.
	setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()-getWidth())/2, (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()-getHeight())/2);
    }

    /**
     * Download the map in a separate thread
     */
    public void DoGrab() {
        // Removing only selects the wording of the Cancel confirmation.
        Removing = false;
        final GMGrabber fdialog = this;
        Download = new Thread() {
            public void run() {
        	try {
		    int	 result = MapExists.UNKNOWN;
		    int x1 = (int)(TopLeft.getGMX(Zoom)*256+0.5);
		    int x2 = (int)(BottomRight.getGMX(Zoom)*256+0.5);
		    int y1 = (int)(TopLeft.getGMY(Zoom)*256+0.5);
		    int y2 = (int)(BottomRight.getGMY(Zoom)*256+0.5);
		    int W = x2 - x1;
		    int H = y2 - y1;
        	    int cnt = 0;
		    System.out.println("----------------------------------------------");
		    System.out.println("Getting "+x1+"-"+x2+" / "+y1+"-"+y2+" = "+W+"x"+H);
		    int limitW = SplitW;
		    int limitH = SplitH;
		    if(!Split) {
			limitW = W;
			limitH = H;
		    }
        	    // Ceiling division gives the grid size, and limitW and limitH are then evened out;
        	    // for example, W=1000 and SplitW=300 give nbX=4 and limitW=250, instead of columns
        	    // of 300, 300, 300 and 100. Without Split the limits equal W and H, so there is
        	    // one sub-map.
        	    int nbX = (W+limitW-1)/limitW;
        	    int nbY = (H+limitH-1)/limitH;
        	    limitW = (W+nbX-1)/nbX;
		    limitH = (H+nbY-1)/nbY;
		    System.out.println(" limit "+limitW+"x"+limitH);
        	    
        	    jGrabProgress.setMinimum(0);
        	    jGrabProgress.setMaximum(nbX * nbY);
        	    ImageLoader.InitGrad();
        	    // Both loops step by the evened limits and stop early on a thread interrupt or the
        	    // Cancel flag; cnt counts sub-maps for the outer progress bar.
        	    for(int y=0, Y1 = y1; (Y1 < y2) && !isInterrupted() && !Interrupt; y++, Y1 += limitH) {
        		for(int x=0, X1 = x1; (X1 < x2) && !isInterrupted() && !Interrupt; x++, X1 += limitW) {
        		    String tName;
        		    if(Split)
        			tName = Name + "_x" + x + "y" + y;
        		    else
        			tName = Name;
			    jGrabProgress.setValue(cnt); cnt++;
			    // Sub-maps that are not the last of a row get one extra pixel in width
			    int w = x2 - X1;
			    if(limitW < w)
				w = limitW + 1;
			    int h = y2 - Y1;
			    if(limitH < h)
				h = limitH;
			    GPSPoint_t Center = new GPSPoint_t();
			    int X2 = X1 + w;
			    int Y2 = Y1 + h;
			    System.out.println(tName+" ******************************************************");
			    System.out.println(tName+" : SubGetting "+X1+"-"+X2+" / "+Y1+"-"+Y2+" = "+w+"x"+h);
			    // Empty sub-maps are skipped before any image is allocated.
			    if((w<=0) || (h<=0))
				continue;
			    // A collection is requested before each new large image; the previous sub-map's
			    // image was released at the end of the last pass.
			    System.gc();
			    Center.setFromGM((X1+X2)/512., (Y1+Y2)/512., Zoom);
			    downloadImage = new GMImage_t(null, ImageLoader, TrackMgr);
			    downloadImage.setDownloadMode(true);
			    downloadImage.setSize(w, h);
			    downloadImage.setZoom(Zoom);
			    downloadImage.setCenter(Center);
			    downloadImage.setDisplayType(DisplayType);
			    downloadImage.setFixMaps(FixMaps);
			    boolean process = true;
			    // result persists across sub-maps: once the answer is ALWAYS or NEVER, no further
			    // prompt appears, while YES or NO apply only to the current sub-map.
			    if(downloadImage.exists(Path, tName, SaveFormat)) {
				if((result != MapExists.NEVER) && (result != MapExists.ALWAYS)) {
				    MapExists mapexists = new MapExists(tName);
				    result = mapexists.main();
				}
				if((result == MapExists.NO) || (result == MapExists.NEVER))
				    process = false;
			    }
			    if(process) {
        			// ZProxy counts proxy resets; once it reaches 0, the sub-map is saved even if
        			// Render has not reported completion.
        			int ZProxy = 10;
				// Each pass re-renders. If no proxy is active, the proxies are reset and the loop
				// waits 10 seconds. If the render succeeds or retries run out, the image is saved.
				// Otherwise the loop polls the downloader until its queue is empty or no proxy is
				// left, then tries again.
				while(true) {
				    jSubGrabStatus.setText(tName+" : Building Map...");
				    System.out.println(tName+" : Building Map...");
				    if(Interrupt) {
        				System.out.println(tName+" : Interrupted!");
				        break;
				    }
				    downloadImage.ForceToRender();
				    if(ImageLoader.getGMImageDownloader().getNbActiveProxy() == 0) {
					// The status text is kept so that it can be restored after the proxy-reset
					// wait.
					String tmp = jSubGrabStatus.getText();
					jSubGrabStatus.setText("Reseting proxy ("+ZProxy+")...");
					ImageLoader.getGMImageDownloader().initProxy();
				        ZProxy--;
				        try {
				    	    Thread.sleep(10000);
				        } catch(InterruptedException e) {
        				    System.out.println(tName+" : Sl Interrupted!");
				            Interrupt = true;
				            break;
				        }				
					jSubGrabStatus.setText(tmp);
				    }
        			    if(downloadImage.Render( jSubGrabProgress ) || (ZProxy == 0)) {
					jSubGrabStatus.setText(tName+" : Saving as "+GMImage_t.SAVEFORMAT_NAME[SaveFormat]+"...");
        				downloadImage.Save(Path, tName, SaveFormat, SaveQuality, Dither);
        				downloadImage.SaveMAP(Path, SaveFormat, tName);
				        break;
				    }
				    jSubGrabStatus.setText(tName+" : Downloading...");
	        		    jSubGrabProgress.setMinimum(0);
	        		    int nbMaxToDownload=0;
	        		    int nbToDownload=0;
				    // The highest queue size seen is the bar maximum, so progress is that maximum
				    // minus what remains; for example, 40 queued and then 25 left shows 15 of 40.
				    do{
					try {
				    	    Thread.sleep(Tools.DEFAUT_DELAY);
					} catch(InterruptedException e) {
        				    System.out.println(tName+" : Sl Interrupted!");
				            Interrupt = true;
				            // This break only leaves the polling loop; the outer loop then sees
				            // Interrupt at its top and stops.
				            break;
				        }
					nbToDownload = ImageLoader.getGMImageDownloader().getImageToDownload();
					if(nbToDownload > nbMaxToDownload) {
					    nbMaxToDownload = nbToDownload;
					    jSubGrabProgress.setMaximum(nbMaxToDownload);
					}
					jSubGrabProgress.setValue(nbMaxToDownload-nbToDownload);
				    }while((nbToDownload != 0) && (ImageLoader.getGMImageDownloader().getNbActiveProxy() != 0));
				}
				// The image is interrupted after each processed sub-map, whether it was saved or
				// the work was cancelled.
				downloadImage.Interrupt();
			    } else {
			    	jSubGrabStatus.setText(tName+" : ignored...");
			    }
			    // Dropping the references lets the sub-map's memory be reclaimed before the next
			    // one is built.
			    downloadImage = null;
			    Center = null;
			}
		    }
		    if(downloadImage != null)
			downloadImage.Interrupt();
		    // Hiding the dialog releases the blocking setVisible call in main; the out-of-memory
		    // path below does the same, so the caller resumes in both cases.
		    fdialog.setVisible(false);
		    ImageLoader.getGMImageDownloader().KillDownloadingImage();
	    	} 
	        catch (OutOfMemoryError  err) {
            	    // Only OutOfMemoryError is caught; it is reported with a message and then gets
            	    // the same cleanup as a normal end.
            	    JOptionPane.showMessageDialog(null, "Map is to big! Try to increase -Xmx option of split the map!", "Out of memory error!", JOptionPane.ERROR_MESSAGE);
		    if(downloadImage != null)
			downloadImage.Interrupt();
		    fdialog.setVisible(false);
		    ImageLoader.getGMImageDownloader().KillDownloadingImage();
		}
            }
        };
        Download.start();
    }
    
    /**
     * Remove cache from disk in a separate thread
     */
    public void DoRemoveCache() {
        Removing = true;
        final GMGrabber fdialog = this;
        Download = new Thread() {
            public void run() {
        	    // Here the outer bar counts zoom levels rather than sub-maps.
        	    jGrabProgress.setMinimum(Zoom);
        	    jGrabProgress.setMaximum(LastZoom);
        	    ImageLoader.InitGrad();
		    int zm = Zoom;
		    // LastZoom is exclusive, and main guarantees it exceeds Zoom, so this != loop ends;
		    // for example, Zoom 12 and LastZoom 15 clean levels 12, 13 and 14.
		    while(zm != LastZoom) {
			jGrabProgress.setValue(zm);
			// Pixel bounds are recomputed for each level, because the same corners map to
			// different coordinates at each zoom.
			int x1 = (int)(TopLeft.getGMX(zm)*256+0.5);
			int x2 = (int)(BottomRight.getGMX(zm)*256+0.5);
			int y1 = (int)(TopLeft.getGMY(zm)*256+0.5);
			int y2 = (int)(BottomRight.getGMY(zm)*256+0.5);
			int W = x2 - x1;
			int H = y2 - y1;
			System.out.println("----------------------------------------------");
			System.out.println("Cleaning "+x1+"-"+x2+" / "+y1+"-"+y2+" = "+W+"x"+H+" zoom "+zm);
			GPSPoint_t Center = new GPSPoint_t();
			Center.setFromGM((x1+x2)/512., (y1+y2)/512., zm);
			downloadImage = new GMImage_t(null, ImageLoader, TrackMgr);
			// Unlike a download, the whole area is handled as one image per level, with painting
			// turned off.
			downloadImage.setNoPaint(true);
			downloadImage.setSize(W, H);
			downloadImage.setZoom(zm);
			downloadImage.setCenter(Center);
			downloadImage.setDisplayType(DisplayType);
			jSubGrabStatus.setText("Deleting cache for zoom "+(zm-1)+"...");
			// Cancel is checked once per level, so the level in progress finishes when RemoveCache
			// returns.
			if(Interrupt) {
	    			System.out.println("Deleting : Interrupted!");
			    	break;
			}
                        downloadImage.RemoveCache(jSubGrabProgress);
			zm++;
        	    }
		    if(downloadImage != null)
			downloadImage.Interrupt();
		    fdialog.setVisible(false);
		    ImageLoader.Reset();
            }
        };
        Download.start();
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        java.awt.GridBagConstraints gridBagConstraints;

        jGrabProgress = new javax.swing.JProgressBar();
        jSubGrabStatus = new javax.swing.JTextField();
        jSubGrabProgress = new javax.swing.JProgressBar();
        jCancel = new javax.swing.JButton();

        // The close button does nothing by itself; the windowClosing listener added in main routes
        // it to the Cancel confirmation.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Dowload");
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jGrabProgress.setPreferredSize(new java.awt.Dimension(300, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(jGrabProgress, gridBagConstraints);

        jSubGrabStatus.setEditable(false);
        jSubGrabStatus.setFont(new java.awt.Font("Tahoma", 1, 14));
        jSubGrabStatus.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jSubGrabStatus.setPreferredSize(new java.awt.Dimension(300, 27));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(jSubGrabStatus, gridBagConstraints);

        jSubGrabProgress.setPreferredSize(new java.awt.Dimension(300, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        getContentPane().add(jSubGrabProgress, gridBagConstraints);

        jCancel.setText("Cancel");
        jCancel.setPreferredSize(new java.awt.Dimension(300, 40));
        jCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCancelActionPerformed(evt);
            }
        });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(jCancel, gridBagConstraints);

        pack();
    }//GEN-END:initComponents

    /**
     * Shared by the Cancel button and by window closing, which passes a null event that is never
     * read. On confirmation it sets the flag, interrupts the thread to break its sleeps, and
     * interrupts the current image. The dialog itself is hidden later, by the worker.
     */
    private void jCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCancelActionPerformed
	String msg;
	if(Removing)
	    msg = "Do you can to cancel remove?";
	else
	    msg = "Do you can to cancel download?";
	if(JOptionPane.showConfirmDialog(this,msg,"Confirmation",JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION) {
	    if(Download != null) {
        	System.out.println("Interrupt download!");
		Interrupt = true;
	        Download.interrupt();
	    }
	    if(downloadImage != null) {
        	System.out.println("Interrupt downloadImage!");
		downloadImage.Interrupt();
	    }
	}
    }//GEN-LAST:event_jCancelActionPerformed
    
    /**
     * Stores the parameters, starts the requested action and shows the dialog
     */
    public void main(int Action, GMImageLoader_t ImageLoader, GPSPoint_t TopLeft, GPSPoint_t BottomRight, String Path, String Name, int Zoom, int LastZoom, int DisplayType, boolean Split, int SplitW, int SplitH, TrackMgr_t TrackMgr, boolean FixMaps, int SaveFormat, int SaveQuality, boolean Dither) {
	this.Action	= Action;
	this.TrackMgr	= TrackMgr;
        this.ImageLoader= ImageLoader;
	this.TopLeft	= TopLeft;
	this.BottomRight= BottomRight;
	this.Path	= Path;
	this.Name	= Name;
	this.Zoom	= Zoom;
	// Ensures at least one zoom level for the cache removal; for example, Zoom 14 with LastZoom 10
	// becomes 15, so only level 14 is cleaned.
	if(LastZoom <= Zoom)
	    LastZoom = Zoom+1;
	this.LastZoom	= LastZoom;
	this.Split	= Split;
	this.SplitW	= SplitW;
	this.SplitH	= SplitH;
	this.DisplayType= DisplayType;
	this.FixMaps	= FixMaps;
	this.SaveFormat	= SaveFormat;
	this.SaveQuality= SaveQuality;
	this.Dither	= Dither;
	// Closing the window goes through the same confirmation as the Cancel button. The work starts
	// once the dialog is open, so that the worker thread, which hides it at its end, never ends first.
	addWindowListener(new WindowAdapter () { public void windowClosing (WindowEvent e) { jCancelActionPerformed(null); }
	    public void windowOpened (WindowEvent e) {
	switch(Action) {
	case DO_GRAB:		DoGrab();
				break;
	case DO_REMOVE_CACHE:	DoRemoveCache();
				break;
	}
	    } } );
	// The dialog is modal, so this call blocks until the worker thread hides it.
	setVisible(true);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jCancel;
    private javax.swing.JProgressBar jGrabProgress;
    private javax.swing.JProgressBar jSubGrabProgress;
    private javax.swing.JTextField jSubGrabStatus;
    // End of variables declaration//GEN-END:variables
    private int Action				= -1;
    /**
     * The worker thread, null until a job starts; Cancel only interrupts it when it is set.
     */
    private Thread Download			= null;
    private GMImageLoader_t ImageLoader;
    private GPSPoint_t TopLeft;
    private GPSPoint_t BottomRight;
    private String Path;
    private String Name;
    private int Zoom;
    private int LastZoom;
    private boolean Split;
    private int SplitW;
    private int SplitH;
    private int DisplayType;
    /**
     * The image being built or cleaned, shared with Cancel so that it can be interrupted from the
     * event thread.
     */
    private GMImage_t downloadImage		= null;
    private GMImage_t fixeddownloadImage	= null;
    /**
     * Volatile because it is written on the event thread and read in the worker's loops.
     */
    private volatile boolean Interrupt			= false;
    private boolean FixMaps			= false;
    private TrackMgr_t TrackMgr;
    private int SaveFormat;
    private int SaveQuality;
    private boolean Dither;
    /**
     * Set by whichever job started last; it chooses the Cancel prompt wording.
     */
    private boolean Removing			= false;
}
