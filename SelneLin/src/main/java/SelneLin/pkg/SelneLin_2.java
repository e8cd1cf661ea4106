/*
 * Runs the main window of a map viewer and area downloader. It loads Config_t, checks the
 * command-line options, builds the Swing controls and a DisplayPanel_t, and keeps them in step
 * with Config through UpdateDisplay, which almost every handler calls after changing a setting.
 * Mouse handlers on the map pan, zoom, recentre or drag out a rectangular area, and the corner
 * fields, zoom sliders and split fields edit the same Config values. The Start button, or
 * --download on the command line from a background thread, hands the area, zoom and output options
 * to GMGrabber, which also serves the cache-removal menu items. A second background thread,
 * started and stopped from the Shared position menu, polls the shared position manager every five
 * seconds and can recentre the view; zoom levels live in Config one above the slider value.
 */
package SelneLin.pkg;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileFilter;

public class SelneLin_2 extends javax.swing.JFrame 
{

	/** Creates new form main */
	public SelneLin_2(String[] args) 
	{
		// Only testArgs reads this array; the arg_* fields it fills are acted on by
		// processArgsThread at the end of the constructor.
		this.args=args;
		// Kept so the anonymous Runnable in updateSharedPositionThread can pass the frame as
		// dialog parent, since inside that class this names the Runnable.
		This=this;
		TrackMgr = new TrackMgr_t();
		tools=new Tools();
		Config=new Config_t();

		// Config has to be loaded before anything else reads it; an invalid configuration ends the
		// process with status 1 before any window is built.
		Config.load();

		// Test si c'est valide
		if (Config.isValide()==false)
			System.exit(1);

		// Options are checked here, before any widget exists, so a bad option prints the usage and
		// exits at once; the actions they ask for run only later, in processArgsThread.
		testArgs();

		Tools.setDisplayUnit(Config.getDisplayUnit());

		MousePos = new GPSPoint_t();
		
		
		// The downloader comes first because the image loader takes it in its constructor; both
		// are wired to the panel and status labels further down, once the widgets exist.
		GMImageDownloader =new GMImageDownloader_t();
		ImageLoader = new GMImageLoader_t(Config,GMImageDownloader);
		// The four verifiers must exist before initComponents, which installs them on the corner
		// text fields; the boolean is true for the two latitude fields and false for the two
		// longitude fields.
		TopLatitudeVerifier=new CoordVerifier_t(this,true);
		TopLongitudeVerifier=new CoordVerifier_t(this,false);
		BottomLatitudeVerifier=new CoordVerifier_t(this,true);
		BottomLongitudeVerifier=new CoordVerifier_t(this,false);
		
		// initComponents builds the toolbar and info rows; myInitComponents then adds the map
		// panel into the grid row between them and packs again, so this order cannot be swapped.
		initComponents();
		
		myInitComponents();
		
		// Centres the frame on screen from its packed size, e.g. a 1920x1080 screen and a 950x700
		// window give the position (485, 190).
		setLocation((int)(Toolkit.getDefaultToolkit().getScreenSize().getWidth()-getWidth())/2, (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight()-getHeight())/2);

		// Runs while GeneralInit is still true, so the slider positions it sets from Config are
		// ignored by the slider listeners instead of being written back.
		InitDisplay();

		// Passes the Config selection corners and MousePos, the same objects the mouse and focus
		// handlers below change through set().
		DisplayPanel.Init(this, ImageLoader,Config.getTopLeft(),Config.getBottomRight(), MousePos, TrackMgr,Config.getGPSPointManager());
		// The downloader reports to jLabelStatus and the loader to jLabelLoader, the two
		// right-hand labels of the info row.
		GMImageDownloader.Init(DisplayPanel,jLabelStatus,Config);

		ImageLoader.Init(jLabelLoader);
		GMImageDownloader.addProxyList(Config.getProxyList());
		// From here on every slider change is written back to Config and triggers UpdateDisplay.
		GeneralInit=false;
		// Applies the saved centre, level and map type now that the panel has been initialised.
		DisplayPanel.setVue(Config.getDisplayCenter(),Config.getDisplayZoomLevel(),Config.getDisplayType());
		
		// setState fires the item listeners only on a real change, so a saved true here runs
		// jFollowSharedPosItemStateChanged and, on the next line,
		// jUpdateSharedPosItemStateChanged, which starts the polling thread.
		jFollowSharedPos.setState(Config.isFollowSharedPos());
		jUpdateSharedPos.setState(Config.isUpdateSharedPos());
		// Started last so that a --project load and a --download work on a fully initialised
		// display.
		processArgsThread();
	}
	
	/**
	 * Walks args once: --project and --output consume the following argument, --download is a
	 * flag, anything else is rejected. displayHelp ends the process with System.exit(1), so a
	 * missing value after --project or --output never reaches args[i]. Example: "--project a.nmv
	 * --download" passes the loop but fails the final check because --output was not given.
	 */
	private void testArgs()
	{

	    int i=0;
		while (i!=args.length)
		{
			if (args[i].equals("--project"))
			{
				i++;
				if (i==args.length)
					displayHelp("Project file name not defined;");
				arg_project=args[i];
			}
			else
			if (args[i].equals("--output"))
			{
				i++;
				if (i==args.length)
					displayHelp("Output name not defined!");
				arg_output=args[i];
			}
			else
			if (args[i].equals("--download"))
			{
				arg_download=true;
			}
			else
				displayHelp("Invalid arg "+args[i]);

		    i++;
        }

		// --download needs both values, since processArgsThread first loads the project and then
		// writes the image.
		if (arg_download && arg_project==null)
			displayHelp("Project file name not defined;");
		if (arg_download && arg_output==null)
			displayHelp("Output name not defined!");
	}
	
	/**
	 * Runs the command-line actions on a new thread rather than the event thread, so a long
	 * download does not block the window's event handling. With no options the thread only prints
	 * its start message and ends. A project that cannot be read ends the process through
	 * displayHelp, and after a --download the process exits with status 0 whatever downloadArea
	 * did.
	 */
	public void processArgsThread()
	{
		Runnable processArgs = new Runnable(){
	      public void run() {
	    	  
	  	    System.out.println("processArgs thread started...");
	  	    
	    	  // Short-circuit evaluation: loadProject runs only when --project was given.
	    	  if (arg_project!=null && loadProject(arg_project)==false)
	    		  displayHelp("Unable to read "+arg_project);
	    	  
	    	  if (arg_download)
	    	  {
	    		  downloadArea(arg_output);
	    		  // In command line download mode the process ends after the download, with exit
	    		  // status 0.
	    		  System.exit(0);
	    	  }
	      }
		};
		
	 	Thread thread = new Thread(processArgs);
	 	thread.start();
	}
	
	/**
	 * Starts and returns the polling thread; the caller keeps it in SharedPositionThread and stops
	 * it with interrupt(). Each round asks the manager to update, recentres when following is on,
	 * forces a repaint and sleeps 5000 ms. An interrupt arriving during the sleep, or one left
	 * pending from earlier in the round, makes sleep throw, which clears the manager and ends the
	 * thread.
	 */
	public Thread updateSharedPositionThread()
	{
		Runnable SharedPosition = new Runnable(){
	      public void run() {

	    	  System.out.println("SharedPosition thread syarted...");
	    	  while (true)
	    	  {
	    		  // update returns null on success or an error text; on error the thread shows the
	    		  // text, turns the option off in Config, runs the menu handler and ends without
	    		  // clearing the manager.
	    		  String msg=Config.getSharedPosMgr().update(This);
	    		  if (msg!=null)
	    		  {
	    			  JOptionPane.showMessageDialog(This, msg, "Error", JOptionPane.ERROR_MESSAGE);
	    			  Config.setUpdateSharedPos(false);
	    			  jUpdateSharedPosItemStateChanged(null);
	    			  return;
	    		  }
		    	  if (DisplayPanel != null)
		    	  {
			    	  CenterSharedPos();
			    	  DisplayPanel.ForceRepaint();
		    	  }
	    		  System.out.println("Update SharedPosition...");
	    		  
	    		  // The pause is what spaces the polls five seconds apart; the sleep is also the
	    		  // only point where an interrupt is noticed.
	    		  try {
						Thread.sleep(5000);
				  } catch (InterruptedException e) {
	    			  System.out.println("SharedPosition thread killed!");
			    	  Config.getSharedPosMgr().clear();
					return;
				}
	    	  }
	      }
		};
		
	 	Thread thread = new Thread(SharedPosition);
	 	thread.start();
	 	
	 	return(thread);
	}
	
	/**
	 * Acts only when following is on. The manager fills TopLeft and BottomRight with the box to
	 * show, and when it returns false the view is left alone. ZoomOnArea writes the box centre
	 * into Config's display centre through its fourth argument, as in
	 * jZoomOnTracksActionPerformed, and returns a slider-scale zoom, so +1 gives a Config level.
	 * The view only zooms out to fit: if ZoomOnArea returns 12, SharedPosZoom becomes 13; at level
	 * 15 the view drops to 13 (slider 12), at level 10 it stays at 10.
	 */
	private void CenterSharedPos()
	{
		if (Config.isFollowSharedPos())
		{
			GPSPoint_t TopLeft=new GPSPoint_t();
			GPSPoint_t BottomRight=new GPSPoint_t();
			if (Config.getSharedPosMgr().updateDisplay(TopLeft, BottomRight))
			{
				// SharedPosZoom is remembered: zooming in beyond it later, by wheel or slider,
				// turns following off.
				SharedPosZoom=DisplayPanel.ZoomOnArea(TopLeft,BottomRight,jSliderDisplayZoom.getMaximum(),Config.getDisplayCenter())+1;
				if (SharedPosZoom<Config.getDisplayZoomLevel())
				{
					Config.setDisplayZoomLevel(SharedPosZoom);
				    // Setting the slider fires DisplayZoomChanged, which stores the same level
				    // again and redraws.
				    jSliderDisplayZoom.setValue(Config.getDisplayZoomLevel()-1);
				}
				UpdateDisplay();
			}
		}
	}

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    private void initComponents() {

        // The content pane's GridBagLayout has three rows: jPanel4 with the area, zoom, split,
        // size and Start panels at gridy 0, the map panel added by myInitComponents at gridy 1,
        // and the status row jPanelInfo at gridy 2.
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        jPanel4 = new javax.swing.JPanel();
        jPanelArea = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        TopLeftLatitude = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        TopLeftLongitude = new javax.swing.JTextField();
        jLabel4 = new javax.swing.JLabel();
        BottomRightLatitude = new javax.swing.JTextField();
        BottomRightLongitude = new javax.swing.JTextField();
        jSelectArea = new javax.swing.JToggleButton();
        jPanelZoom = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jSliderDisplayZoom = new javax.swing.JSlider();
        jLabelDisplayZoom = new javax.swing.JLabel();
        jLabel6 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jSliderGrabZoom = new javax.swing.JSlider();
        jLabelGrabZoom = new javax.swing.JLabel();
        jZoomArea = new javax.swing.JButton();
        jZoomUp = new javax.swing.JToggleButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jCheckSplit = new javax.swing.JCheckBox();
        jTextSplitW = new javax.swing.JTextField();
        jTextSplitH = new javax.swing.JTextField();
        jPanel5 = new javax.swing.JPanel();
        jLabel7 = new javax.swing.JLabel();
        jLabelSize = new javax.swing.JLabel();
        jLabelMemory = new javax.swing.JLabel();
        jLabelSplit = new javax.swing.JLabel();
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jPanelInfo = new javax.swing.JPanel();
        jLabelCoord = new javax.swing.JLabel();
        jLabelStatus = new javax.swing.JLabel();
        jLabelLoader = new javax.swing.JLabel();
        jMenuBar1 = new javax.swing.JMenuBar();
        jMenu1 = new javax.swing.JMenu();
        jMenuItem4 = new javax.swing.JMenuItem();
        jMenuItem5 = new javax.swing.JMenuItem();
        jSeparator5 = new javax.swing.JSeparator();
        jMenuItem1 = new javax.swing.JMenuItem();
        jMenuItem3 = new javax.swing.JMenuItem();
        jMenu3 = new javax.swing.JMenu();
        jMenuItem2 = new javax.swing.JMenuItem();
        jClearTracks = new javax.swing.JMenuItem();
        jSeparator4 = new javax.swing.JSeparator();
        jCenterOnTracks = new javax.swing.JMenuItem();
        jZoomOnTracks = new javax.swing.JMenuItem();
        jMenuItem11 = new javax.swing.JMenuItem();
        jMenu2 = new javax.swing.JMenu();
        jMAIN_GOOGLE_SAT = new javax.swing.JRadioButtonMenuItem();
        j_MAIN_GOOGLE_ROAD = new javax.swing.JRadioButtonMenuItem();
        jMAIN_GOOGLE_TERRAIN = new javax.swing.JRadioButtonMenuItem();
        jSeparator1 = new javax.swing.JSeparator();
        jMAIN_OMS_SAT = new javax.swing.JRadioButtonMenuItem();
        jMAIN_OMS_ROAD = new javax.swing.JRadioButtonMenuItem();
        jMAIN_OMS_MAPNIK_ROAD = new javax.swing.JRadioButtonMenuItem();
        jMAIN_OMS_CYCLEMAP_ROAD = new javax.swing.JRadioButtonMenuItem();
        jMAIN_OMS_PISTE = new javax.swing.JRadioButtonMenuItem();
        jSeparator2 = new javax.swing.JSeparator();
        jMAIN_YAHOO_SAT = new javax.swing.JRadioButtonMenuItem();
        jMAIN_YAHOO_ROAD = new javax.swing.JRadioButtonMenuItem();
        jSeparator3 = new javax.swing.JSeparator();
        jMAIN_VE_SAT = new javax.swing.JRadioButtonMenuItem();
        jMAIN_VE_ROAD = new javax.swing.JRadioButtonMenuItem();
        jMAIN_VE_SAT_ROAD = new javax.swing.JRadioButtonMenuItem();
        jSeparator6 = new javax.swing.JSeparator();
        jMenu4 = new javax.swing.JMenu();
        jSUB_NONE = new javax.swing.JRadioButtonMenuItem();
        jSUB_GOOGLE_SAT_ROAD = new javax.swing.JRadioButtonMenuItem();
        jSUB_YAHOO_SAT_ROAD = new javax.swing.JRadioButtonMenuItem();
        jMenu5 = new javax.swing.JMenu();
        jMenuItem12 = new javax.swing.JMenuItem();
        jMenuItem7 = new javax.swing.JMenuItem();
        jMenuItem6 = new javax.swing.JMenuItem();
        jMenuItem8 = new javax.swing.JMenuItem();
        jMenuItem9 = new javax.swing.JMenuItem();
        jMenu6 = new javax.swing.JMenu();
        jMenuItem10 = new javax.swing.JMenuItem();
        jUpdateSharedPos = new javax.swing.JCheckBoxMenuItem();
        jFollowSharedPos = new javax.swing.JCheckBoxMenuItem();

        // Both close paths end the process: windowClosing runs formWindowClosing first, which
        // saves Config and calls System.exit(0) itself.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("SelneLin V0.30");
        setIconImages(null);
        setMinimumSize(new java.awt.Dimension(740, 500));
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new java.awt.GridBagLayout());

        jPanel4.setMaximumSize(new java.awt.Dimension(10000, 80));
        jPanel4.setMinimumSize(new java.awt.Dimension(930, 80));
        jPanel4.setPreferredSize(new java.awt.Dimension(950, 80));
        jPanel4.setLayout(new java.awt.GridBagLayout());

        jPanelArea.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanelArea.setMaximumSize(new java.awt.Dimension(400, 80));
        jPanelArea.setMinimumSize(new java.awt.Dimension(270, 80));
        jPanelArea.setPreferredSize(new java.awt.Dimension(270, 80));
        jPanelArea.setLayout(new java.awt.GridBagLayout());

        jLabel1.setText("Top Left");
        jLabel1.setAlignmentY(0.0F);
        jLabel1.setMaximumSize(new java.awt.Dimension(75, 15));
        jLabel1.setMinimumSize(new java.awt.Dimension(75, 15));
        jLabel1.setPreferredSize(new java.awt.Dimension(75, 15));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(jLabel1, gridBagConstraints);

        jLabel2.setText("Latitude");
        jLabel2.setMaximumSize(new java.awt.Dimension(80, 20));
        jLabel2.setMinimumSize(new java.awt.Dimension(80, 20));
        jLabel2.setPreferredSize(new java.awt.Dimension(80, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(jLabel2, gridBagConstraints);

        TopLeftLatitude.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        // Each corner field has its own CoordVerifier_t from the constructor; the matching
        // focusLost handler applies the value only when that verifier reports it as verified.
        TopLeftLatitude.setInputVerifier(TopLatitudeVerifier);
        TopLeftLatitude.setMaximumSize(new java.awt.Dimension(80, 20));
        TopLeftLatitude.setMinimumSize(new java.awt.Dimension(80, 20));
        TopLeftLatitude.setPreferredSize(new java.awt.Dimension(80, 20));
        TopLeftLatitude.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                TopLeftLatitudeFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(TopLeftLatitude, gridBagConstraints);

        jLabel3.setText("Longitude");
        jLabel3.setMaximumSize(new java.awt.Dimension(80, 20));
        jLabel3.setMinimumSize(new java.awt.Dimension(80, 20));
        jLabel3.setPreferredSize(new java.awt.Dimension(80, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(jLabel3, gridBagConstraints);

        TopLeftLongitude.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        TopLeftLongitude.setInputVerifier(TopLongitudeVerifier);
        TopLeftLongitude.setMaximumSize(new java.awt.Dimension(80, 20));
        TopLeftLongitude.setMinimumSize(new java.awt.Dimension(80, 20));
        TopLeftLongitude.setPreferredSize(new java.awt.Dimension(80, 20));
        TopLeftLongitude.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                TopLeftLongitudeFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(TopLeftLongitude, gridBagConstraints);

        jLabel4.setText("Bottom Right");
        jLabel4.setMaximumSize(new java.awt.Dimension(75, 15));
        jLabel4.setMinimumSize(new java.awt.Dimension(75, 15));
        jLabel4.setPreferredSize(new java.awt.Dimension(75, 15));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(jLabel4, gridBagConstraints);

        BottomRightLatitude.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        BottomRightLatitude.setInputVerifier(BottomLatitudeVerifier);
        BottomRightLatitude.setMaximumSize(new java.awt.Dimension(80, 20));
        BottomRightLatitude.setMinimumSize(new java.awt.Dimension(80, 20));
        BottomRightLatitude.setPreferredSize(new java.awt.Dimension(80, 20));
        BottomRightLatitude.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                BottomRightLatitudeFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(BottomRightLatitude, gridBagConstraints);

        BottomRightLongitude.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        BottomRightLongitude.setInputVerifier(BottomLongitudeVerifier);
        BottomRightLongitude.setMaximumSize(new java.awt.Dimension(80, 20));
        BottomRightLongitude.setMinimumSize(new java.awt.Dimension(80, 20));
        BottomRightLongitude.setPreferredSize(new java.awt.Dimension(80, 20));
        BottomRightLongitude.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                BottomRightLongitudeFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(BottomRightLongitude, gridBagConstraints);

        jSelectArea.setText("Select Area");
        jSelectArea.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jSelectArea.setMaximumSize(new java.awt.Dimension(90, 30));
        jSelectArea.setMinimumSize(new java.awt.Dimension(90, 30));
        jSelectArea.setPreferredSize(new java.awt.Dimension(90, 30));
        // A ChangeListener fires on any change of the button model, including setSelected from
        // code such as the mouse handlers, so the mutual reset also runs then.
        jSelectArea.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jSelectAreaStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        jPanelArea.add(jSelectArea, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        jPanel4.add(jPanelArea, gridBagConstraints);

        jPanelZoom.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanelZoom.setMaximumSize(new java.awt.Dimension(280, 80));
        jPanelZoom.setMinimumSize(new java.awt.Dimension(280, 80));
        jPanelZoom.setPreferredSize(new java.awt.Dimension(280, 80));
        jPanelZoom.setLayout(new java.awt.GridBagLayout());

        jLabel5.setText("Zoom level");
        jLabel5.setAlignmentY(0.0F);
        jLabel5.setMaximumSize(new java.awt.Dimension(75, 23));
        jLabel5.setMinimumSize(new java.awt.Dimension(75, 23));
        jLabel5.setPreferredSize(new java.awt.Dimension(75, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        jPanelZoom.add(jLabel5, gridBagConstraints);

        // Slider values run 1 to 20 and map to Config zoom levels 2 to 21; the listener is added
        // after setValue(1), so building the slider does not call DisplayZoomChanged.
        jSliderDisplayZoom.setMajorTickSpacing(1);
        jSliderDisplayZoom.setMaximum(20);
        jSliderDisplayZoom.setMinimum(1);
        jSliderDisplayZoom.setPaintTicks(true);
        jSliderDisplayZoom.setSnapToTicks(true);
        jSliderDisplayZoom.setValue(1);
        jSliderDisplayZoom.setAlignmentY(1.0F);
        jSliderDisplayZoom.setMaximumSize(new java.awt.Dimension(300, 25));
        jSliderDisplayZoom.setMinimumSize(new java.awt.Dimension(170, 23));
        jSliderDisplayZoom.setPreferredSize(new java.awt.Dimension(170, 23));
        jSliderDisplayZoom.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                DisplayZoomChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(1, 0, 1, 0);
        jPanelZoom.add(jSliderDisplayZoom, gridBagConstraints);

        jLabelDisplayZoom.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelDisplayZoom.setAutoscrolls(true);
        jLabelDisplayZoom.setMaximumSize(new java.awt.Dimension(20, 20));
        jLabelDisplayZoom.setMinimumSize(new java.awt.Dimension(20, 20));
        jLabelDisplayZoom.setPreferredSize(new java.awt.Dimension(20, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        jPanelZoom.add(jLabelDisplayZoom, gridBagConstraints);

        jLabel6.setText("Display");
        jLabel6.setMaximumSize(new java.awt.Dimension(75, 23));
        jLabel6.setMinimumSize(new java.awt.Dimension(75, 23));
        jLabel6.setPreferredSize(new java.awt.Dimension(75, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanelZoom.add(jLabel6, gridBagConstraints);

        jLabel8.setText("Download");
        jLabel8.setMaximumSize(new java.awt.Dimension(75, 23));
        jLabel8.setMinimumSize(new java.awt.Dimension(75, 23));
        jLabel8.setPreferredSize(new java.awt.Dimension(75, 23));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.weightx = 1.0;
        jPanelZoom.add(jLabel8, gridBagConstraints);

        // Same 1 to 20 range as the display slider; Config stores the grab level as slider value +
        // 1 as well.
        jSliderGrabZoom.setMajorTickSpacing(1);
        jSliderGrabZoom.setMaximum(20);
        jSliderGrabZoom.setMinimum(1);
        jSliderGrabZoom.setPaintTicks(true);
        jSliderGrabZoom.setSnapToTicks(true);
        jSliderGrabZoom.setValue(1);
        jSliderGrabZoom.setAlignmentY(1.0F);
        jSliderGrabZoom.setMaximumSize(new java.awt.Dimension(300, 25));
        jSliderGrabZoom.setMinimumSize(new java.awt.Dimension(170, 23));
        jSliderGrabZoom.setPreferredSize(new java.awt.Dimension(170, 23));
        jSliderGrabZoom.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                GrabZoomChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(1, 0, 1, 0);
        jPanelZoom.add(jSliderGrabZoom, gridBagConstraints);

        jLabelGrabZoom.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelGrabZoom.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        jLabelGrabZoom.setMaximumSize(new java.awt.Dimension(20, 20));
        jLabelGrabZoom.setMinimumSize(new java.awt.Dimension(20, 20));
        jLabelGrabZoom.setPreferredSize(new java.awt.Dimension(20, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 2;
        jPanelZoom.add(jLabelGrabZoom, gridBagConstraints);

        // A plain button: each click runs jZoomAreaActionPerformed once, instead of arming a mode
        // like the two toggle buttons.
        jZoomArea.setText("Area");
        jZoomArea.setMaximumSize(new java.awt.Dimension(85, 23));
        jZoomArea.setMinimumSize(new java.awt.Dimension(85, 23));
        jZoomArea.setPreferredSize(new java.awt.Dimension(85, 23));
        jZoomArea.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jZoomAreaActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        jPanelZoom.add(jZoomArea, gridBagConstraints);

        // A toggle that arms one zoom step: the next press on the map zooms in around that point
        // and DisplayPanelMousePressed clears it again.
        jZoomUp.setText("Zoom +");
        jZoomUp.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jZoomUp.setMaximumSize(new java.awt.Dimension(200, 23));
        jZoomUp.setMinimumSize(new java.awt.Dimension(85, 23));
        jZoomUp.setPreferredSize(new java.awt.Dimension(85, 23));
        jZoomUp.addChangeListener(new javax.swing.event.ChangeListener() {
            public void stateChanged(javax.swing.event.ChangeEvent evt) {
                jZoomUpStateChanged(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.weightx = 1.0;
        jPanelZoom.add(jZoomUp, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        jPanel4.add(jPanelZoom, gridBagConstraints);

        jPanel2.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel2.setMaximumSize(new java.awt.Dimension(160, 74));
        jPanel2.setMinimumSize(new java.awt.Dimension(160, 74));
        jPanel2.setPreferredSize(new java.awt.Dimension(160, 74));
        jPanel2.setLayout(new java.awt.GridBagLayout());

        jLabel9.setText("Max. Width");
        jLabel9.setMaximumSize(new java.awt.Dimension(70, 20));
        jLabel9.setMinimumSize(new java.awt.Dimension(70, 20));
        jLabel9.setPreferredSize(new java.awt.Dimension(70, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jLabel9, gridBagConstraints);

        jLabel10.setText("Max. Height");
        jLabel10.setMaximumSize(new java.awt.Dimension(70, 20));
        jLabel10.setMinimumSize(new java.awt.Dimension(70, 20));
        jLabel10.setPreferredSize(new java.awt.Dimension(70, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jLabel10, gridBagConstraints);

        // The check box writes Config through its action listener; UpdateDisplay sets it back from
        // Config with setSelected, which fires no action event, so the two cannot call each other
        // in a loop.
        jCheckSplit.setLabel("Split");
        jCheckSplit.setMaximumSize(new java.awt.Dimension(140, 30));
        jCheckSplit.setMinimumSize(new java.awt.Dimension(140, 30));
        jCheckSplit.setPreferredSize(new java.awt.Dimension(140, 30));
        jCheckSplit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckSplitActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jCheckSplit, gridBagConstraints);

        jTextSplitW.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jTextSplitW.setMaximumSize(new java.awt.Dimension(50, 20));
        jTextSplitW.setMinimumSize(new java.awt.Dimension(50, 20));
        jTextSplitW.setPreferredSize(new java.awt.Dimension(50, 20));
        // The split sizes are read only when the field loses focus, not on each keystroke;
        // pressing Enter alone does not apply them.
        jTextSplitW.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextSplitWFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jTextSplitW, gridBagConstraints);

        jTextSplitH.setHorizontalAlignment(javax.swing.JTextField.CENTER);
        jTextSplitH.setMaximumSize(new java.awt.Dimension(50, 20));
        jTextSplitH.setMinimumSize(new java.awt.Dimension(50, 20));
        jTextSplitH.setPreferredSize(new java.awt.Dimension(50, 20));
        jTextSplitH.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTextSplitHFocusLost(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        jPanel2.add(jTextSplitH, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        jPanel4.add(jPanel2, gridBagConstraints);

        jPanel5.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel5.setMaximumSize(new java.awt.Dimension(140, 74));
        jPanel5.setMinimumSize(new java.awt.Dimension(140, 74));
        jPanel5.setPreferredSize(new java.awt.Dimension(140, 74));
        jPanel5.setRequestFocusEnabled(false);
        jPanel5.setLayout(new java.awt.GridBagLayout());

        jLabel7.setText("Size:");
        jLabel7.setMaximumSize(new java.awt.Dimension(100, 16));
        jLabel7.setMinimumSize(new java.awt.Dimension(100, 16));
        jLabel7.setPreferredSize(new java.awt.Dimension(100, 16));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel5.add(jLabel7, gridBagConstraints);

        jLabelSize.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelSize.setMaximumSize(new java.awt.Dimension(100, 18));
        jLabelSize.setMinimumSize(new java.awt.Dimension(100, 18));
        jLabelSize.setPreferredSize(new java.awt.Dimension(100, 18));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel5.add(jLabelSize, gridBagConstraints);

        jLabelMemory.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelMemory.setMaximumSize(new java.awt.Dimension(100, 18));
        jLabelMemory.setMinimumSize(new java.awt.Dimension(100, 18));
        jLabelMemory.setPreferredSize(new java.awt.Dimension(100, 18));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel5.add(jLabelMemory, gridBagConstraints);

        jLabelSplit.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        jLabelSplit.setMaximumSize(new java.awt.Dimension(100, 18));
        jLabelSplit.setMinimumSize(new java.awt.Dimension(100, 18));
        jLabelSplit.setPreferredSize(new java.awt.Dimension(100, 18));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel5.add(jLabelSplit, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        jPanel4.add(jPanel5, gridBagConstraints);

        jPanel1.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jPanel1.setPreferredSize(new java.awt.Dimension(80, 50));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        jButton1.setFont(new java.awt.Font("Tahoma", 1, 18));
        jButton1.setLabel("Start");
        jButton1.setMargin(new java.awt.Insets(2, 2, 2, 2));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(jButton1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.weighty = 1.0;
        jPanel4.add(jPanel1, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(jPanel4, gridBagConstraints);

        jPanelInfo.setMaximumSize(new java.awt.Dimension(550, 20));
        jPanelInfo.setMinimumSize(new java.awt.Dimension(550, 20));
        jPanelInfo.setPreferredSize(new java.awt.Dimension(550, 20));
        jPanelInfo.setLayout(new java.awt.GridBagLayout());

        jLabelCoord.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jLabelCoord.setMaximumSize(new java.awt.Dimension(180, 20));
        jLabelCoord.setMinimumSize(new java.awt.Dimension(180, 20));
        jLabelCoord.setPreferredSize(new java.awt.Dimension(180, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        jPanelInfo.add(jLabelCoord, gridBagConstraints);

        jLabelStatus.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jLabelStatus.setMaximumSize(new java.awt.Dimension(300, 20));
        jLabelStatus.setMinimumSize(new java.awt.Dimension(300, 20));
        jLabelStatus.setPreferredSize(new java.awt.Dimension(320, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weighty = 1.0;
        jPanelInfo.add(jLabelStatus, gridBagConstraints);

        jLabelLoader.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        jLabelLoader.setMaximumSize(new java.awt.Dimension(240, 20));
        jLabelLoader.setMinimumSize(new java.awt.Dimension(240, 20));
        jLabelLoader.setPreferredSize(new java.awt.Dimension(240, 20));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.VERTICAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        gridBagConstraints.weighty = 1.0;
        jPanelInfo.add(jLabelLoader, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        getContentPane().add(jPanelInfo, gridBagConstraints);

        jMenu1.setText("Project");

        jMenuItem4.setText("Save project");
        jMenuItem4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem4ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem4);

        jMenuItem5.setText("Load Project");
        jMenuItem5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem5ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem5);
        jMenu1.add(jSeparator5);

        jMenuItem1.setText("Configuration");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem1);

        jMenuItem3.setText("Exit");
        jMenuItem3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem3ActionPerformed(evt);
            }
        });
        jMenu1.add(jMenuItem3);

        jMenuBar1.add(jMenu1);

        jMenu3.setText("Track");

        jMenuItem2.setText("Load");
        jMenuItem2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem2ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem2);

        jClearTracks.setText("Clear All");
        jClearTracks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jClearTracksActionPerformed(evt);
            }
        });
        jMenu3.add(jClearTracks);
        jMenu3.add(jSeparator4);

        jCenterOnTracks.setText("Center on tracks");
        jCenterOnTracks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCenterOnTracksActionPerformed(evt);
            }
        });
        jMenu3.add(jCenterOnTracks);

        jZoomOnTracks.setText("Zoom on tracks");
        jZoomOnTracks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jZoomOnTracksActionPerformed(evt);
            }
        });
        jMenu3.add(jZoomOnTracks);

        jMenuItem11.setText("Select area from track");
        jMenuItem11.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem11ActionPerformed(evt);
            }
        });
        jMenu3.add(jMenuItem11);

        jMenuBar1.add(jMenu3);

        jMenu2.setText("Main Display");

        // The main-source items share buttonGroup1, so picking one deselects the others;
        // UpdateDisplay reselects the item that matches Config after each change.
        buttonGroup1.add(jMAIN_GOOGLE_SAT);
        jMAIN_GOOGLE_SAT.setSelected(true);
        jMAIN_GOOGLE_SAT.setText("Google - Satellite");
        jMAIN_GOOGLE_SAT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_GOOGLE_SATActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_GOOGLE_SAT);

        buttonGroup1.add(j_MAIN_GOOGLE_ROAD);
        j_MAIN_GOOGLE_ROAD.setText("Google - Road");
        j_MAIN_GOOGLE_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                j_MAIN_GOOGLE_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(j_MAIN_GOOGLE_ROAD);

        buttonGroup1.add(jMAIN_GOOGLE_TERRAIN);
        jMAIN_GOOGLE_TERRAIN.setText("Google - Terrain");
        jMAIN_GOOGLE_TERRAIN.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_GOOGLE_TERRAINActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_GOOGLE_TERRAIN);
        jMenu2.add(jSeparator1);

        buttonGroup1.add(jMAIN_OMS_SAT);
        jMAIN_OMS_SAT.setText("Open Aerial");
        jMAIN_OMS_SAT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_OMS_SATActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_OMS_SAT);

        buttonGroup1.add(jMAIN_OMS_ROAD);
        jMAIN_OMS_ROAD.setText("OpenStreetMap");
        jMAIN_OMS_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_OMS_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_OMS_ROAD);

        buttonGroup1.add(jMAIN_OMS_MAPNIK_ROAD);
        jMAIN_OMS_MAPNIK_ROAD.setText("OpenStreetMap - MAPNIK");
        jMAIN_OMS_MAPNIK_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_OMS_MAPNIK_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_OMS_MAPNIK_ROAD);

        buttonGroup1.add(jMAIN_OMS_CYCLEMAP_ROAD);
        jMAIN_OMS_CYCLEMAP_ROAD.setText("OpenStreetMap - CYCLE MAP");
        jMAIN_OMS_CYCLEMAP_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_OMS_CYCLEMAP_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_OMS_CYCLEMAP_ROAD);

        buttonGroup1.add(jMAIN_OMS_PISTE);
        jMAIN_OMS_PISTE.setText("OpenStreetMap - PISTE");
        jMAIN_OMS_PISTE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_OMS_PISTEActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_OMS_PISTE);
        jMenu2.add(jSeparator2);

        buttonGroup1.add(jMAIN_YAHOO_SAT);
        jMAIN_YAHOO_SAT.setText("Yahoo - Satellite");
        jMAIN_YAHOO_SAT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_YAHOO_SATActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_YAHOO_SAT);

        buttonGroup1.add(jMAIN_YAHOO_ROAD);
        jMAIN_YAHOO_ROAD.setText("Yahoo - Road");
        jMAIN_YAHOO_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_YAHOO_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_YAHOO_ROAD);
        jMenu2.add(jSeparator3);

        buttonGroup1.add(jMAIN_VE_SAT);
        jMAIN_VE_SAT.setText("Virtual Earth - Satellite");
        jMAIN_VE_SAT.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_VE_SATActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_VE_SAT);

        buttonGroup1.add(jMAIN_VE_ROAD);
        jMAIN_VE_ROAD.setText("Virtual Earth - Road");
        jMAIN_VE_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_VE_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_VE_ROAD);

        buttonGroup1.add(jMAIN_VE_SAT_ROAD);
        jMAIN_VE_SAT_ROAD.setText("Virtual Earth - Satellite + Road");
        jMAIN_VE_SAT_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMAIN_VE_SAT_ROADActionPerformed(evt);
            }
        });
        jMenu2.add(jMAIN_VE_SAT_ROAD);
        jMenu2.add(jSeparator6);

        jMenuBar1.add(jMenu2);

        jMenu4.setText("Sub Display");

        buttonGroup2.add(jMenu4);
        // The sub-display items share buttonGroup2 in the same way, and UpdateDisplay enables or
        // disables the two non-empty ones.
        buttonGroup2.add(jSUB_NONE);
        jSUB_NONE.setSelected(true);
        jSUB_NONE.setText("None");
        jSUB_NONE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSUB_NONEActionPerformed(evt);
            }
        });
        jMenu4.add(jSUB_NONE);

        buttonGroup2.add(jSUB_GOOGLE_SAT_ROAD);
        jSUB_GOOGLE_SAT_ROAD.setText("Google - Road");
        jSUB_GOOGLE_SAT_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSUB_GOOGLE_SAT_ROADActionPerformed(evt);
            }
        });
        jMenu4.add(jSUB_GOOGLE_SAT_ROAD);

        buttonGroup2.add(jSUB_YAHOO_SAT_ROAD);
        jSUB_YAHOO_SAT_ROAD.setText("Yahoo - Road");
        jSUB_YAHOO_SAT_ROAD.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jSUB_YAHOO_SAT_ROADActionPerformed(evt);
            }
        });
        jMenu4.add(jSUB_YAHOO_SAT_ROAD);

        jMenuBar1.add(jMenu4);

        jMenu5.setText("Cache");

        jMenuItem12.setText("Remove cache for display");
        jMenuItem12.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem12ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem12);

        jMenuItem7.setText("Remove cache for selected area at display zoom");
        jMenuItem7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem7ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem7);

        jMenuItem6.setText("Remove cache for selected area at download zoom");
        jMenuItem6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem6ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem6);

        jMenuItem8.setText("Remove cache for selected area at all zooms");
        jMenuItem8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem8ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem8);

        jMenuItem9.setText("Remove all cache");
        jMenuItem9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem9ActionPerformed(evt);
            }
        });
        jMenu5.add(jMenuItem9);

        jMenuBar1.add(jMenu5);

        jMenu6.setText("Shared position");

        jMenuItem10.setText("Shared position list");
        jMenuItem10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem10ActionPerformed(evt);
            }
        });
        jMenu6.add(jMenuItem10);

        jUpdateSharedPos.setText("Display shared position");
        jUpdateSharedPos.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                jUpdateSharedPosMouseMoved(evt);
            }
        });
        // An item listener fires on every state change, whether from a click or from setState in
        // code, which is how the constructor and the checks in jUpdateSharedPosItemStateChanged
        // reach it.
        jUpdateSharedPos.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jUpdateSharedPosItemStateChanged(evt);
            }
        });
        jMenu6.add(jUpdateSharedPos);

        jFollowSharedPos.setText("Display follow shared positions");
        jFollowSharedPos.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                jFollowSharedPosItemStateChanged(evt);
            }
        });
        jMenu6.add(jFollowSharedPos);

        jMenuBar1.add(jMenu6);

        setJMenuBar(jMenuBar1);
        getAccessibleContext().setAccessibleName("SelneLin V0.03");

        pack();
    }
    
	/**
	 * Builds the map panel and routes its click, press, release, drag, move and wheel events to
	 * the DisplayPanelMouse handlers below. It has to run after initComponents: the constraints
	 * place the panel at gridy 1 between the toolbar row and the info row, with both weights at 1
	 * so it takes all spare space when the window grows, and pack runs again so the frame includes
	 * it.
	 */
	private void myInitComponents() 
	{
		DisplayPanel=new DisplayPanel_t();
		DisplayPanel.setLayout(null);
		DisplayPanel.setBorder(new EtchedBorder());
		// 640x600 is only the preferred size used by pack; the weights let the panel grow beyond
		// it.
		DisplayPanel.setPreferredSize(new java.awt.Dimension(640, 600));
		DisplayPanel.addMouseListener(new java.awt.event.MouseAdapter()
	        {
	            public void mouseClicked(java.awt.event.MouseEvent evt) {
	                DisplayPanelMouseClicked(evt);
	            }
	            public void mousePressed(java.awt.event.MouseEvent evt) {
	                DisplayPanelMousePressed(evt);
	            }
	            public void mouseReleased(java.awt.event.MouseEvent evt) {
	                DisplayPanelMouseReleased(evt);
	            }
	        });
		DisplayPanel.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			public void mouseDragged(java.awt.event.MouseEvent evt) {
                DisplayPanelMouseDragged(evt);
            }
            public void mouseMoved(java.awt.event.MouseEvent evt) {
                DisplayPanelMouseMoved(evt);
            }
        });
		DisplayPanel.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
                DisplayPanelMouseWheelMoved(evt);
            }
       });

        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        getContentPane().add(DisplayPanel, gridBagConstraints);	
		
	    pack();
	}    	
	
	/**
	 * Wheel zoom in slider units, clamped to 1..slider maximum, keeping the current centre.
	 * Rotation -1 at level 10 gives z = 9 + 1 = 10, so level 11 and slider 10. Setting the slider
	 * fires DisplayZoomChanged, which redraws; at a clamped limit the slider value does not
	 * change, so nothing is redrawn.
	 */
	private void DisplayPanelMouseWheelMoved(MouseWheelEvent evt)
	{
    	int WE=evt.getWheelRotation();
    	if (WE!=0)
    	{
    		int z=Config.getDisplayZoomLevel()-1;
    		z-=WE;
    		if (z<1)
    			z=1;
    		if (z>jSliderDisplayZoom.getMaximum())
    			z=jSliderDisplayZoom.getMaximum();
    		Config.setDisplayZoomLevel(z+1);
            jSliderDisplayZoom.setValue(Config.getDisplayZoomLevel()-1);
            // Zooming in past the level chosen to fit the shared positions turns following off,
            // otherwise the next poll would zoom back out.
            if (Config.getDisplayZoomLevel()>SharedPosZoom)
            	jFollowSharedPos.setState(false);
    	}
	}	
	
	/**
	 * Converts the pointer through the panel's pixel-to-map conversion at the current display
	 * level, shows the result in the info row, and sets the panel's display-current flag only
	 * while Select Area is on, then repaints.
	 */
	private void DisplayPanelMouseMoved(MouseEvent evt)
	{
        MousePos.setFromGM(DisplayPanel.getGMXFromX(evt.getX()),DisplayPanel.getGMYFromY(evt.getY()),Config.getDisplayZoomLevel());
		jLabelCoord.setText(MousePos.toString());
        if (jSelectArea.isSelected())
        	DisplayPanel.setDisplayCurrent(true);
        else
        	DisplayPanel.setDisplayCurrent(false);
    	DisplayPanel.Repaint();
	}
        
    /**
     * Dragging either stretches the selection or pans. With Select Area on, the bottom-right
     * corner follows the pointer and UpdateDisplay refreshes the corner fields and size labels.
     * Otherwise, when no zoom mode is armed and a pointer position was recorded, the centre moves
     * by the pointer's travel since the last event: pressing at x=100 and dragging to x=110 gives
     * dx = -10. MouseX and MouseY are updated after every event, so each step moves only by the
     * latest delta.
     */
    private void DisplayPanelMouseDragged(MouseEvent evt)
    {
        MousePos.setFromGM(DisplayPanel.getGMXFromX(evt.getX()),DisplayPanel.getGMYFromY(evt.getY()),Config.getDisplayZoomLevel());
        DisplayPanel.setDisplayCurrent(false);
        if (jSelectArea.isSelected())
        {
			Config.getBottomRight().set(MousePos);
			UpdateDisplay();
        	DisplayPanel.setDisplayCurrent(true);
        	DisplayPanel.Repaint();
        }
        else
        if (jZoomUp.isSelected()==false && jZoomArea.isSelected()==false && MouseX!=-1)
        {
        	int dx=-evt.getX()+MouseX;
			int dy=-evt.getY()+MouseY;
			// Any manual pan stops following the shared positions, otherwise the next poll would
			// recentre the view.
			jFollowSharedPos.setState(false);
			// Move takes pixel offsets at the current level; the panel's no-track flag is raised
			// only around setCenter and lowered right after it.
			Config.getDisplayCenter().Move(dx,dy,Config.getDisplayZoomLevel());
           	DisplayPanel.setNoDispTrack(true);
			DisplayPanel.setCenter(Config.getDisplayCenter());
           	DisplayPanel.setNoDispTrack(false);
        }
        MouseX=evt.getX();
        MouseY=evt.getY();
    }
    
    /**
     * A double click recentres on the clicked point, or on the track point under the pointer when
     * the image buffer finds one there, using that point's own display coordinates so the centre
     * lands exactly on it. Single clicks only refresh MousePos and the last pointer position.
     */
    private void DisplayPanelMouseClicked(MouseEvent evt) 
    {
        MousePos.setFromGM(DisplayPanel.getGMXFromX(evt.getX()),DisplayPanel.getGMYFromY(evt.getY()),Config.getDisplayZoomLevel());
        if (evt.getClickCount()==2)
        {
        	GPSPoint_t Point=DisplayPanel.getImageBuffer().getTrackPoint(evt.getX(),evt.getY());
        	if (Point!=null)
            {
        		MousePos.setFromGM(DisplayPanel.getGMXFromX(Point.getDispX()),DisplayPanel.getGMYFromY(Point.getDispY()),Config.getDisplayZoomLevel());
            }
        
			jFollowSharedPos.setState(false);
			Config.getDisplayCenter().set(MousePos);
			DisplayPanel.setCenter(Config.getDisplayCenter());
		} 
        MouseX=evt.getX();
        MouseY=evt.getY();
    }  	
    
    /**
     * A press starts a selection or applies an armed zoom step. For a selection both corners are
     * set to the press point, an empty box that the drag then stretches. For Zoom +, the view is
     * centred on the press point and raised one level, clamped like the wheel zoom, and the slider
     * change redraws. Both toggles are cleared afterwards, so Zoom + acts once per arming.
     */
    private void DisplayPanelMousePressed(MouseEvent evt) 
    {
        MousePos.setFromGM(DisplayPanel.getGMXFromX(evt.getX()),DisplayPanel.getGMYFromY(evt.getY()),Config.getDisplayZoomLevel());
        DisplayPanel.setDisplayCurrent(false);
    	if (jSelectArea.isSelected())
    	{
			Config.getTopLeft().set(MousePos);
			Config.getBottomRight().set(MousePos);
			Config.fixSelected();
			DisplayPanel.setDisplayCurrent(true);
			UpdateDisplay();
			DisplayPanel.Repaint();
       	}
    	else
    	if (jZoomUp.isSelected())
    	{
			jFollowSharedPos.setState(false);
			Config.getDisplayCenter().set(MousePos);
			int z=Config.getDisplayZoomLevel()-1;
			if (jZoomUp.isSelected())
				z++;
			else
				z--;
			if (z<1)
				z=1;
			if (z>jSliderDisplayZoom.getMaximum())
				z=jSliderDisplayZoom.getMaximum();
			Config.setDisplayZoomLevel(z+1);
			jSliderDisplayZoom.setValue(Config.getDisplayZoomLevel()-1);
			jZoomUp.setSelected(false);
			jZoomArea.setSelected(false);
    	}
        MouseX=evt.getX();
        MouseY=evt.getY();
    }  			
    
    /**
     * Releasing ends a selection: Select Area is switched off, so each new selection needs the
     * button again, and the final box goes through fixSelected and UpdateDisplay. MouseX = -1
     * marks that no button is held, which stops DisplayPanelMouseDragged from panning until the
     * next press.
     */
    private void DisplayPanelMouseReleased(MouseEvent evt) 
    {
        DisplayPanel.setDisplayCurrent(false);
    	if (jSelectArea.isSelected())
    	{
    		jSelectArea.setSelected(false);
       		Config.fixSelected();
       		UpdateDisplay();
    	}

    	DisplayPanel.ForceRepaint();
    	
    	MouseX=-1;
    	MouseY=-1;
        
    }      
    
	/**
	 * Shared by the window close event and the Exit menu item, which passes null; evt is not read.
	 * Config is saved first, then the polling thread is interrupted and System.exit(0) ends the
	 * process.
	 */
	private void formWindowClosing(java.awt.event.WindowEvent evt) 
	{ 
		Config.save();
		if (SharedPositionThread!=null)
		{
			SharedPositionThread.interrupt();
			SharedPositionThread=null;
		}
	    setVisible(false);
	    dispose();
	    System.exit(0);
	}    

	/**
	 * Keeps the modes exclusive: any change of Zoom + clears Select Area and the Area button's
	 * selection, and jSelectAreaStateChanged below does the reverse.
	 */
	private void jZoomUpStateChanged(ChangeEvent evt)
	{
		jSelectArea.setSelected(false);
		jZoomArea.setSelected(false);
    }       

	private void jSelectAreaStateChanged(ChangeEvent evt)
    {
		jZoomArea.setSelected(false);
		jZoomUp.setSelected(false);
    }       
	/**
	 * The verifier sets its verified flag when it accepts the text; clearing it here applies the
	 * value once per accepted edit, and a field left with rejected text changes nothing. The three
	 * handlers below repeat this pattern for the other corner coordinates.
	 */
	private void BottomRightLongitudeFocusLost(FocusEvent evt)
	{
		if (BottomLongitudeVerifier.isVerified())
		{
			BottomLongitudeVerifier.setVerified(false);
       		Config.getBottomRight().setLongitude(BottomLongitudeVerifier.getValue());
			Config.fixSelected();
			UpdateDisplay();
			DisplayPanel.Repaint();
		}
	}
	private void BottomRightLatitudeFocusLost(FocusEvent evt)
	{
		if (BottomLatitudeVerifier.isVerified())
		{
			BottomLatitudeVerifier.setVerified(false);
       		Config.getBottomRight().setLatitude(BottomLatitudeVerifier.getValue());
			Config.fixSelected();
			UpdateDisplay();
			DisplayPanel.Repaint();
		}
	}

	private void TopLeftLongitudeFocusLost(FocusEvent evt)
    {
		if (TopLongitudeVerifier.isVerified())
		{
			TopLongitudeVerifier.setVerified(false);
       		Config.getTopLeft().setLongitude(TopLongitudeVerifier.getValue());
			Config.fixSelected();
			UpdateDisplay();
			DisplayPanel.Repaint();
       	}
    }   	
	
	private void TopLeftLatitudeFocusLost(FocusEvent evt)
    {
		if (TopLatitudeVerifier.isVerified())
		{
			TopLatitudeVerifier.setVerified(false);
			Config.getTopLeft().setLatitude(TopLatitudeVerifier.getValue());
			Config.fixSelected();
			UpdateDisplay();
			DisplayPanel.Repaint();
       	}
    }   	
	
	/**
	 * Slider value v becomes grab level v+1, e.g. slider 17 stores 18 and UpdateDisplay shows 17
	 * again. The GeneralInit check skips the events InitDisplay causes while the constructor runs.
	 */
	private void GrabZoomChanged(ChangeEvent evt)
    {
		if (GeneralInit)
			return;
    	Config.setGrapZoomLevel(jSliderGrabZoom.getValue()+1);
        UpdateDisplay();
    }   	

	/**
	 * Also the path by which wheel, Zoom + and zoom-to-fit changes reach the screen, because those
	 * handlers set the slider after updating Config. Raising the level above SharedPosZoom stops
	 * following.
	 */
	private void DisplayZoomChanged(ChangeEvent evt)
    {
		if (GeneralInit)
			return;
    	Config.setDisplayZoomLevel(jSliderDisplayZoom.getValue()+1);
        if (Config.getDisplayZoomLevel()>SharedPosZoom)
        	jFollowSharedPos.setState(false);
        UpdateDisplay();
    }   	

	private void jCheckSplitActionPerformed(ActionEvent evt)
    {
		Config.setSplit(jCheckSplit.isSelected());
        UpdateDisplay();
    }   

	/**
	 * NumberFormat parses in the default locale and stops at the first character it cannot use, so
	 * "512px" gives 512 and "512.9" gives 512 after intValue(); text with no leading number throws
	 * ParseException and is ignored, and the next UpdateDisplay rewrites the field from Config.
	 */
	private void jTextSplitWFocusLost(FocusEvent evt)
	{
		try {
			Config.setSplitW(NumberFormat.getInstance().parse(jTextSplitW.getText()).intValue());
	        UpdateDisplay();
		} catch (ParseException e) {
		}
	}
	
	/**
	 * Same parsing rules as jTextSplitWFocusLost, for the maximum part height.
	 */
	private void jTextSplitHFocusLost(FocusEvent evt)
	{
		try {
			Config.setSplitH(NumberFormat.getInstance().parse(jTextSplitH.getText()).intValue());
	        UpdateDisplay();
		} catch (ParseException e) {
		}
	}
	
	/**
	 * Each main-source handler stores the new type, calls the downloader's initProxy and redraws;
	 * UpdateDisplay then reselects the menu item and enables the sub-display items only for the
	 * types that allow them.
	 */
	private void jMAIN_GOOGLE_SATActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.GOOGLE_SAT);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void j_MAIN_GOOGLE_ROADActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.GOOGLE_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMAIN_GOOGLE_TERRAINActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.GOOGLE_TERRAIN);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMAIN_OMS_ROADActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.OMS_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMenuItem3ActionPerformed(ActionEvent evt) 
	{                                           
		formWindowClosing(null);
	} 	
	
	/**
	 * Opens the configuration dialog, then reapplies what it may have changed: display unit, image
	 * loader state, proxy list, a full repaint and a refresh of all controls.
	 */
	private void jMenuItem1ActionPerformed(ActionEvent evt) 
	{                                           
		ConfigDisplay_t ConfigDisplay=new ConfigDisplay_t(this,Config);
		ConfigDisplay.main();
		// Runs on the event thread right after the dialog returns.
		Config.getUrlVersionFromWeb();

		Tools.setDisplayUnit(Config.getDisplayUnit());
		ImageLoader.Reset();
		GMImageDownloader.addProxyList(Config.getProxyList());
		DisplayPanel.ForceRepaint();
		UpdateDisplay();
	}

    /**
     * Command-line entry: the name given to --output, relative or absolute.
     */
    private boolean downloadArea(String image)
    {
    	return(downloadArea(new File(image)));
    }
    
    
    /**
     * Turning the file absolute first matters for a bare name like "my_image": its getParentFile()
     * is null, while the absolute form has the working directory as parent. That directory becomes
     * the default grab path and Config is saved before the grab. The save-format extension is
     * stripped when the lower-cased name ends with it, e.g. with ".jpg" as the extension
     * "Area.JPG" becomes "Area". The method returns true in every case.
     */
    private boolean downloadArea(File file)
    {
		file=new File(file.getAbsolutePath());

		String Path=file.getParentFile().getAbsolutePath();
		
		Config.setDefaultGrabPath(Path);
		Config.save();
		
		String Name=file.getName();
		if (Name.toLowerCase().endsWith(Config.getSaveFormatExt()))
			Name=Name.substring(0, Name.length()-Config.getSaveFormatExt().length());
		
		// Arguments after the two corners: output directory and base name, grab zoom, -1 where the
		// all-zooms cache removal passes an upper zoom, display type, split flag and sizes,
		// tracks, then the fix-maps, format, quality and dither settings.
		GMGrabber Grabber=new GMGrabber(this);
		// DO_GRAB downloads and assembles the selected area at the download zoom; the same entry
		// point with DO_REMOVE_CACHE removes cache files.
		Grabber.main(GMGrabber.DO_GRAB,ImageLoader,Config.getTopLeft(),Config.getBottomRight(),Path,Name,Config.getGrapZoomLevel(),-1,Config.getDisplayType(),Config.isSplit(),Config.getSplitW(),Config.getSplitH(),TrackMgr,Config.isFixMaps(),Config.getSaveFormat(),Config.getSaveQuality(),Config.isDither());		

		DisplayPanel.ForceRepaint();
		
		return(true);
		
    }
	/**
	 * Asks for the output image with a save dialog that lists only the current save format and
	 * starts in the last grab directory; cancelling does nothing.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) 
	{                                           

	 	// Directories are accepted so the user can browse through folders; files pass only with
	 	// the save-format extension in lower case.
	 	FileFilter ImageFileFilter=new FileFilter()
	 	{
	 		public boolean accept (File file)
			{
				if (file.isDirectory())
					return true;
				String nomFichier=file.getName().toLowerCase();
				return nomFichier.endsWith(Config.getSaveFormatExt());
			}
	 		
	 		public String getDescription()
	 		{
	 			return Config.getSaveFormatName();
	 		}

	 	};
	 	
// Affichage du fileChooser sauvegarde
		JFileChooser fc=new JFileChooser(new File(Config.getDefaultGrabPath()));
		fc.setFileFilter(ImageFileFilter);
		fc.setAcceptAllFileFilterUsed(false);
		int returnVal =fc.showSaveDialog(this);
			
		if (returnVal==JFileChooser.APPROVE_OPTION) 
			downloadArea(fc.getSelectedFile());
	} 	
	
	private void jMAIN_YAHOO_SATActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.YAHOO_SAT);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMAIN_YAHOO_ROADActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.YAHOO_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	/**
	 * Lets the user pick a track file; both filters are added next to the default accept-all
	 * filter, and directories pass them so the user can browse. On success the repaint and
	 * UpdateDisplay enable the track menu items, which depend on TrackMgr.nbPoint().
	 */
	private void jMenuItem2ActionPerformed(ActionEvent evt) 
	{                                           

		FileFilter NGTFileFilter=new FileFilter()
	 	{
	 		public boolean accept (File file)
			{
				if (file.isDirectory())
					return true;
				String nomFichier=file.getName().toLowerCase();
				return nomFichier.endsWith(".ngt");
			}
	 		
	 		public String getDescription()
	 		{
	 			return "NoniGPSPlot Tracks";
	 		}

	 	};
	 	
		FileFilter GPXFileFilter=new FileFilter()
		{
	 		public boolean accept (File file)
			{
				if (file.isDirectory())
					return true;
				String nomFichier=file.getName().toLowerCase();
				return nomFichier.endsWith(".gpx");
			}
	 		
	 		public String getDescription()
	 		{
	 			return "GPX file";
	 		}

	 	};
		
// Affichage du fileChooser ouverture
		JFileChooser fc=new JFileChooser(new File(Config.getDefaultTrackPath()));
		fc.addChoosableFileFilter(GPXFileFilter);
		fc.addChoosableFileFilter(NGTFileFilter);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		int returnVal =fc.showOpenDialog(this);
			
		if (returnVal==JFileChooser.APPROVE_OPTION) 
		{
			// The folder is remembered before loading, so it is kept even when the load fails.
			Config.setDefaultTrackPath(fc.getSelectedFile().getParentFile().getAbsolutePath());
			String Name=fc.getSelectedFile().getAbsolutePath();
			if (TrackMgr.Load(this,Name))
			{
				DisplayPanel.ForceRepaint();
				UpdateDisplay();
			}
			else
				JOptionPane.showMessageDialog(this, "Unable to load "+Name);
		}
	} 	
	
	/**
	 * Sub type 0 is what UpdateDisplay reads as no sub display.
	 */
	private void jSUB_NONEActionPerformed(ActionEvent evt) 
	{                                           
		Config.setSubDisplayType(0);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jSUB_GOOGLE_SAT_ROADActionPerformed(ActionEvent evt) 
	{                                           
		Config.setSubDisplayType(GMMap_t.GOOGLE_SAT_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMAIN_OMS_SATActionPerformed(ActionEvent evt) 
    {                                           
	    Config.setMainDisplayType(GMMap_t.OMS_SAT);
    	GMImageDownloader.initProxy();
    	UpdateDisplay();
    } 	
	private void jSUB_YAHOO_SAT_ROADActionPerformed(ActionEvent evt) 
    {                                           
		Config.setSubDisplayType(GMMap_t.YAHOO_SAT_ROAD);
    	GMImageDownloader.initProxy();
    	UpdateDisplay();
    } 

	private void jMAIN_VE_SATActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.VE_SAT);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMAIN_VE_ROADActionPerformed(ActionEvent evt) 
    {                                           
		Config.setMainDisplayType(GMMap_t.VE_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	private void jMAIN_VE_SAT_ROADActionPerformed(ActionEvent evt) 
    {                                           
		Config.setMainDisplayType(GMMap_t.VE_SAT_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	

	/**
	 * The corners start inverted, top-left at latitude -90 and longitude 180, bottom-right at
	 * latitude 90 and longitude -180, the usual seed for a running min/max, and
	 * TrackMgr.UpdateMinMax fills in the track bounds. The centre is the plain midpoint: tracks
	 * spanning latitudes 45 to 46 and longitudes 5 to 7 give 45.5, 6. The zoom level is kept, and
	 * UpdateDisplay disables the menu item while no track points are loaded.
	 */
	private void jCenterOnTracksActionPerformed(ActionEvent evt) 
    {                                           
		GPSPoint_t TL=new GPSPoint_t();
		GPSPoint_t BR=new GPSPoint_t();
		TL.set(-90.0,180.0);
		BR.set(90.0,-180.0);
		TrackMgr.UpdateMinMax(TL,BR);
				
		GPSPoint_t Ctr=new GPSPoint_t();
		Ctr.set((TL.getLatitude()+BR.getLatitude())/2, (TL.getLongitude()+BR.getLongitude())/2);
		jFollowSharedPos.setState(false);
		Config.getDisplayCenter().set(Ctr);
		UpdateDisplay();
		DisplayPanel.ForceRepaint();
	} 

	/**
	 * Same bounds as jCenterOnTracksActionPerformed, but ZoomOnArea also picks the zoom, returned
	 * on the slider scale, and fills Ctr with the centre; +1 converts it to a Config level and
	 * setting the slider redraws.
	 */
	private void jZoomOnTracksActionPerformed(ActionEvent evt) 
    {                                           
		GPSPoint_t TL=new GPSPoint_t();
		GPSPoint_t BR=new GPSPoint_t();
		TL.set(-90.0,180.0);
		BR.set(90.0,-180.0);
		TrackMgr.UpdateMinMax(TL,BR);
				
		GPSPoint_t Ctr=new GPSPoint_t();
		int Zm=DisplayPanel.ZoomOnArea(TL,BR,jSliderDisplayZoom.getMaximum(),Ctr);
		jFollowSharedPos.setState(false);
		Config.getDisplayCenter().set(Ctr);
		Config.setDisplayZoomLevel(Zm+1);
		jSliderDisplayZoom.setValue(Config.getDisplayZoomLevel()-1);
		UpdateDisplay();
		DisplayPanel.ForceRepaint();
	} 
	
	/**
	 * After clearing, UpdateDisplay re-reads the point count and enables the track items only if
	 * points remain.
	 */
	private void jClearTracksActionPerformed(ActionEvent evt) 
	{                                           
		TrackMgr.clear();
		DisplayPanel.ForceRepaint();
		UpdateDisplay();
	} 

	/**
	 * Fits the view to the selected area, with the same ZoomOnArea contract as
	 * jZoomOnTracksActionPerformed.
	 */
	private void jZoomAreaActionPerformed(ActionEvent evt) 
	{                                           
		GPSPoint_t Ctr=new GPSPoint_t();
		int Zm=DisplayPanel.ZoomOnArea(Config.getTopLeft(),Config.getBottomRight(),jSliderDisplayZoom.getMaximum(),Ctr);
		jFollowSharedPos.setState(false);
		Config.getDisplayCenter().set(Ctr);
		Config.setDisplayZoomLevel(Zm+1);
		jSliderDisplayZoom.setValue(Config.getDisplayZoomLevel()-1);
		UpdateDisplay();
		DisplayPanel.ForceRepaint();
    } 
	  
	/**
	 * Saves the current Config as a project file; ".nmv" is appended when the lower-cased name
	 * lacks it, so "trip" becomes "trip.nmv" while "Trip.NMV" is kept as typed. The folder becomes
	 * the default project path before saving.
	 */
	private void jMenuItem4ActionPerformed(ActionEvent evt) 
	{                                           

	 	FileFilter ProjectFileFilter=new FileFilter()
	 	{
	 		public boolean accept (File file)
			{
				if (file.isDirectory())
					return true;
				String nomFichier=file.getName().toLowerCase();
				return nomFichier.endsWith(".nmv");
			}
	 		
	 		public String getDescription()
	 		{
	 			return "SelneLin Project";
	 		}

	 	};
	 	
// Affichage du fileChooser sauvegarde
		JFileChooser fc=new JFileChooser(new File(Config.getDefaultProjectPath()));
		fc.setFileFilter(ProjectFileFilter);
		fc.setAcceptAllFileFilterUsed(false);
		int returnVal =fc.showSaveDialog(this);
			
		if (returnVal==JFileChooser.APPROVE_OPTION) 
		{
			String Path=fc.getSelectedFile().getParentFile().getAbsolutePath();
			Config.setDefaultProjectPath(Path);
			String Name=fc.getSelectedFile().getAbsolutePath();
			if (!Name.toLowerCase().endsWith(".nmv"))
				Name+=".nmv";

			Config.save(Name,false);
			JOptionPane.showMessageDialog(this, "Project saved!");
		}
    } 	

	
	/**
	 * Used by --project with the path string.
	 */
	private boolean loadProject(String project)
	{
		return(loadProject(new File(project)));
	}
	
	/**
	 * Returns false without touching the display when the file is missing or Config.load rejects
	 * it. The folder is stored as the default project path before the load is tried. On success
	 * the loader is reset, the proxies are re-added, the panel is repainted and InitDisplay moves
	 * both sliders to the loaded levels; after startup those slider changes fire their listeners
	 * and redraw.
	 */
	private boolean loadProject(File file)
	{
		if (file.exists()==false)
			return(false);
		
		file=new File(file.getAbsolutePath());

		String Path=file.getParentFile().getAbsolutePath();
		Config.setDefaultProjectPath(Path);

		if (Config.load(file.getAbsolutePath())==false)
			return(false);
		
	   ImageLoader.Reset();
	   GMImageDownloader.addProxyList(Config.getProxyList());
	   DisplayPanel.ForceRepaint();
	   InitDisplay();
	   return(true);
	}
	/**
	 * Open dialog limited to .nmv files; a message box reports the result of loadProject.
	 */
	private void jMenuItem5ActionPerformed(ActionEvent evt) 
	{                                           

	 	FileFilter ProjectFileFilter=new FileFilter()
	 	{
	 		public boolean accept (File file)
			{
				if (file.isDirectory())
					return true;
				String name=file.getName().toLowerCase();
				return name.endsWith(".nmv");
			}
	 		
	 		public String getDescription()
	 		{
	 			return "SelneLin Project";
	 		}

	 	};
	 	
// Affichage du fileChooser ouverture
		JFileChooser fc=new JFileChooser(new File(Config.getDefaultProjectPath()));
		fc.setFileFilter(ProjectFileFilter);
		fc.setAcceptAllFileFilterUsed(false);
		int returnVal =fc.showOpenDialog(this);
			
		if (returnVal==JFileChooser.APPROVE_OPTION) 
		{
			if (loadProject(fc.getSelectedFile()))
				JOptionPane.showMessageDialog(this, "Project loaded!");
			else
				JOptionPane.showMessageDialog(this, "Unable to load Project!");
		}
	} 	
	
	private void jMAIN_OMS_MAPNIK_ROADActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.OMS_MAPNIK_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	
	private void jMAIN_OMS_CYCLEMAP_ROADActionPerformed(ActionEvent evt) 
	{                                           
		Config.setMainDisplayType(GMMap_t.OMS_CYCLEMAP_ROAD);
		GMImageDownloader.initProxy();
		UpdateDisplay();
	} 	
	
	/**
	 * showConfirmDialog returns 0 (YES_OPTION) only for Yes, so No or closing the dialog returns
	 * early. The wait cursor is shown around the removal, which covers the selected area at the
	 * current display level only.
	 */
	private void jMenuItem7ActionPerformed(ActionEvent evt) 
	{                  
		
		if (JOptionPane.showConfirmDialog(this, "Do you wan to remove cache for selected area at display zoom?", "Confirmation", JOptionPane.YES_NO_OPTION)!=0)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		GMGrabber Grabber=new GMGrabber(this);
		Grabber.main(GMGrabber.DO_REMOVE_CACHE,ImageLoader,Config.getTopLeft(),Config.getBottomRight(),null,null,Config.getDisplayZoomLevel(),-1,Config.getDisplayType(),false,-1,-1,null,false,0,0,false);		
		setCursor(Cursor.getDefaultCursor());
		DisplayPanel.ForceRepaint();
    } 	
	
	/**
	 * Same as the display-zoom removal, but at the grab zoom level.
	 */
	private void jMenuItem6ActionPerformed(ActionEvent evt) 
	{                  
		if (JOptionPane.showConfirmDialog(this, "Do you wan to remove cache for selected area at download zoom?", "Confirmation", JOptionPane.YES_NO_OPTION)!=0)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		GMGrabber Grabber=new GMGrabber(this);
		Grabber.main(GMGrabber.DO_REMOVE_CACHE,ImageLoader,Config.getTopLeft(),Config.getBottomRight(),null,null,Config.getGrapZoomLevel(),-1,Config.getDisplayType(),false,-1,-1,null,false,0,0,false);		
		setCursor(Cursor.getDefaultCursor());
		DisplayPanel.ForceRepaint();
    } 
	/**
	 * Removes the cache for the selected area across zooms by passing 2 and the slider maximum + 2
	 * (22 with a maximum of 20) where the single-zoom calls pass a level and -1.
	 */
	private void jMenuItem8ActionPerformed(ActionEvent evt) 
	{
		if (JOptionPane.showConfirmDialog(this, "Do you wan to remove cache for selected area at all zooms (can be very long)?", "Confirmation", JOptionPane.YES_NO_OPTION)!=0)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		GMGrabber Grabber=new GMGrabber(this);
		Grabber.main(GMGrabber.DO_REMOVE_CACHE,ImageLoader,Config.getTopLeft(),Config.getBottomRight(),null,null,2,jSliderDisplayZoom.getMaximum()+2,Config.getDisplayType(),false,-1,-1,null,false,0,0,false);		
		setCursor(Cursor.getDefaultCursor());
		DisplayPanel.ForceRepaint();
	}
	/**
	 * Deletes the whole cache folder, recreates it with mkdir, which makes only the last folder so
	 * its parent must still exist, then sets GMMap_t's cache path again and resets the image
	 * loader.
	 */
	private void jMenuItem9ActionPerformed(ActionEvent evt) 
	{                  

		if (JOptionPane.showConfirmDialog(this, "Do you wan to remove all cache (can be very long)?", "Confirmation", JOptionPane.YES_NO_OPTION)!=0)
			return;
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		File file=new File(Config.getCachePath());
		Tools.deleteDir(file);
		file.mkdir();
		GMMap_t.setCachePath(Config.getCachePath());
		setCursor(Cursor.getDefaultCursor());
		ImageLoader.Reset();
		DisplayPanel.ForceRepaint();
    } 	
	
	private void jMAIN_OMS_PISTEActionPerformed(ActionEvent evt) 
    {                                           
		Config.setMainDisplayType(GMMap_t.OMS_PISTE);
		GMImageDownloader.initProxy();
		UpdateDisplay();
    } 	

	/**
	 * Opens the shared position list editor; jUpdateSharedPosItemStateChanged also calls it with
	 * null so the user can add a missing entry.
	 */
	private void jMenuItem10ActionPerformed(ActionEvent evt) 
    {                  
		SharePositionListDisplay_t SharedPosListDisplay=new SharePositionListDisplay_t(this,Config.getSharedPosMgr());
		SharedPosListDisplay.main();
    } 

	private void jUpdateSharedPosMouseMoved(MouseEvent evt) 
    {                                           
    } 
	
	/**
	 * Turning the option on needs at least one shared position and a non-empty user name; for each
	 * missing one the list dialog opens so the user can fix it, and if it is still missing the box
	 * is unticked and the method returns. That setState(false) fires this handler again with the
	 * box off, which stores false and hides the points. Otherwise the state is stored and the
	 * polling thread is started when on, or interrupted and dropped when off.
	 */
	private void jUpdateSharedPosItemStateChanged(ItemEvent evt) 
    {                                           
		// Check list of positions
		if (jUpdateSharedPos.getState())
		{
			if (Config.getSharedPosMgr().size()==0)
			{
				JOptionPane.showMessageDialog(this, "You have to setup at least one shared position!", "Error", JOptionPane.ERROR_MESSAGE);
				jMenuItem10ActionPerformed(null);
				if (Config.getSharedPosMgr().size()==0)
				{
					jUpdateSharedPos.setState(false);
					return;
				}
			}
			if (Config.getSharedPosMgr().getUser().equals(""))
			{
				JOptionPane.showMessageDialog(this, "You have to defined your speudo!", "Error", JOptionPane.ERROR_MESSAGE);
				jMenuItem10ActionPerformed(null);
				if (Config.getSharedPosMgr().getUser().equals(""))
				{
					jUpdateSharedPos.setState(false);
					return;
				}
			}
		}
		
		Config.setUpdateSharedPos(jUpdateSharedPos.getState());
		
		if (Config.isUpdateSharedPos()==false && SharedPositionThread!=null)
		{
			SharedPositionThread.interrupt();
			SharedPositionThread=null;
		}
		else
		if (Config.isUpdateSharedPos())
			SharedPositionThread=updateSharedPositionThread();
		
		// Hiding runs on every call that ends with the option off, including the one caused by
		// unticking the box above.
		if (!Config.isUpdateSharedPos())
			Config.getSharedPosMgr().hidePoints();
    } 
		
	/**
	 * Stores the choice; when turned on, the view is centred and zoomed to the shared positions at
	 * once instead of waiting for the next poll.
	 */
	private void jFollowSharedPosItemStateChanged(ItemEvent evt) 
    {                                           
		Config.setFollowSharedPos(jFollowSharedPos.getState());
		CenterSharedPos();
		DisplayPanel.ForceRepaint();
    } 

	
	/**
	 * Sets the selected area to the tracks' bounds plus a margin of 5% of the smaller span on
	 * every side. Example: bounds 0.4 degrees high and 1.0 wide use 0.4 for both, so 0.02 degrees
	 * is added above, below, left and right, giving 0.44 by 1.04.
	 */
	private void jMenuItem11ActionPerformed(ActionEvent evt) 
	{                                           
		GPSPoint_t TL=new GPSPoint_t();
		GPSPoint_t BR=new GPSPoint_t();
		TL.set(-90.0,180.0);
		BR.set(90.0,-180.0);
		TrackMgr.UpdateMinMax(TL,BR);
				
		double fact=0.05;
		double dLat=TL.getLatitude()-BR.getLatitude();
		double dLon=BR.getLongitude()-TL.getLongitude();
		
		if (dLon<dLat)
			dLat=dLon;
		else
			dLon=dLat;
		
		TL.setLatitude(TL.getLatitude()+dLat*fact);
		TL.setLongitude(TL.getLongitude()-dLon*fact);
		BR.setLatitude(BR.getLatitude()-dLat*fact);
		BR.setLongitude(BR.getLongitude()+dLon*fact);
		
		Config.setTopLeft(TL);
		Config.setBottomRight(BR);

		UpdateDisplay();
		DisplayPanel.ForceRepaint();
	} 
	
	/**
	 * Removes the cache for what is on screen: the panel's pixel corners (0,0) and (width,height)
	 * are converted back to positions at the display level, and only that level is cleared,
	 * without a confirmation.
	 */
	private void jMenuItem12ActionPerformed(ActionEvent evt) 
	{                  
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		GMGrabber Grabber=new GMGrabber(this);

		GPSPoint_t TopLeft=new GPSPoint_t();
		TopLeft.setFromGM(DisplayPanel.getGMXFromX(0),DisplayPanel.getGMYFromY(0),Config.getDisplayZoomLevel(),true);
		GPSPoint_t BottomRight=new GPSPoint_t();
		BottomRight.setFromGM(DisplayPanel.getGMXFromX(DisplayPanel.getWidth()),DisplayPanel.getGMYFromY(DisplayPanel.getHeight()),Config.getDisplayZoomLevel(),true);
		
		Grabber.main(GMGrabber.DO_REMOVE_CACHE,ImageLoader,TopLeft,BottomRight,null,null,Config.getDisplayZoomLevel(),-1,Config.getDisplayType(),false,-1,-1,null,false,0,0,false);		
		
		setCursor(Cursor.getDefaultCursor());
		DisplayPanel.ForceRepaint();
    } 	
	
	/**
	 * Prints an optional error header and the usage text, then always ends the process with status
	 * 1, also for --help; testArgs relies on it not returning.
	 */
	private static void displayHelp(String error)
	{
		if (error!=null)
		{
			System.out.println("");
			System.out.println("");
			System.out.println(error);
			System.out.println("");
			System.out.println("Usage");
		}
	    System.out.println("SelneLin");
	    System.out.println(" --project {project file name .nmv}");
	    System.out.println("     Set the project");
	    System.out.println(" --output {output image name}");
	    System.out.println("     Set the output image name");
	    System.out.println(" --download");
	    System.out.println("     Start download (requires project and output)");
	    System.out.println("");
	    System.out.println("Ex:");
	    System.out.println("java -Xmx1G -jar SelneLin.jar --project my_file.nmv --output my_image --download");
	    System.exit(1);
    }
	/**
	 * @param args the command line arguments
	 */
	public static void main(String args[]) 
	{

	    // --test returns before any config or window is created, and --help prints the usage;
	    // whichever comes first wins. Other options are left to testArgs in the constructor.
	    int i=0;
		while (i!=args.length)
		{
			if (args[i].equals("--test"))
				return;
			
			if (args[i].equals("--help"))
			{
				displayHelp(null);
				return;
			}

		    i++;
		}
			
	  // Copied to a final local so the anonymous Runnable may capture it; the frame is then built
	  // and shown on the event dispatch thread, as Swing requires.
	  final String[] fargs=args;
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() 
            {
                new SelneLin_2(fargs).setVisible(true);
            }
        });
    }
	
	/**
	 * Pushes Config into every control and recomputes the download size. dx and dy are the
	 * selection's extent at the grab level: getGMX and getGMY differences scaled by 256. Memory is
	 * estimated at three bytes per pixel, doubled when fix maps is on; the long cast keeps it from
	 * overflowing, e.g. 30000 x 30000 x 3 is 2.7e9, beyond int range. Radio and check items are
	 * set with setSelected, which fires no action event, so the menu handlers do not run again.
	 */
	public void UpdateDisplay()
	{
		jLabelDisplayZoom.setText(""+(Config.getDisplayZoomLevel()-1));
		jLabelGrabZoom.setText(""+(Config.getGrapZoomLevel()-1));
		
		TopLeftLatitude.setText(Config.getTopLeft().getLatitudeAsText());
		TopLeftLongitude.setText(Config.getTopLeft().getLongitudeAsText());
		BottomRightLatitude.setText(Config.getBottomRight().getLatitudeAsText());
		BottomRightLongitude.setText(Config.getBottomRight().getLongitudeAsText());

		DisplayPanel.setVue(Config.getDisplayCenter(),Config.getDisplayZoomLevel(),Config.getDisplayType());

    	int dx=(int)(Config.getBottomRight().getGMX(Config.getGrapZoomLevel())*256.0-Config.getTopLeft().getGMX(Config.getGrapZoomLevel())*256.0);
    	int dy=(int)(Config.getBottomRight().getGMY(Config.getGrapZoomLevel())*256.0-Config.getTopLeft().getGMY(Config.getGrapZoomLevel())*256.0);
    	
        String Mm=tools.getSize(((long)dx)*dy*3*(Config.isFixMaps()?2:1));
    	
    	// Parts per axis use a ceiling division, with at least one part, and the extent is shared
    	// evenly: dx = 5000 with split width 2000 gives nbX = (5000 + 1999) / 2000 = 3 parts of
    	// (5000 + 2) / 3 = 1667 pixels, shown as "3x1667".
    	if (Config.isSplit())
    	{
    		int nbX=(dx+Config.getSplitW()-1)/Config.getSplitW();
    		int nbY=(dy+Config.getSplitH()-1)/Config.getSplitH();
    		
    		if (nbX==0)
    			nbX=1;
    		if (nbY==0)
    			nbY=1;
    		
    		int W=(dx+nbX-1)/nbX;
    		int H=(dy+nbY-1)/nbY;
    		
    		jLabelSplit.setText(nbX+"x"+W+" X "+nbY+"x"+H);
            // The memory label gains the part count and the size of one part, e.g. 6 parts for a 3
            // by 2 split.
            Mm+=" / "+(nbX*nbY)+"x"+tools.getSize(((long)W)*H*3*(Config.isFixMaps()?2:1));
    	}
    	else
    		jLabelSplit.setText("");
    		
    	jLabelSize.setText(dx+" X "+dy);
        jLabelMemory.setText(Mm);
        jTextSplitW.setText(""+Config.getSplitW());
        jTextSplitH.setText(""+Config.getSplitH());
		jCheckSplit.setSelected(Config.isSplit());

		// The split size fields are editable only while splitting is on.
		jTextSplitW.setEnabled(Config.isSplit());
		jTextSplitH.setEnabled(Config.isSplit());
		
		boolean Enable=false;
		// The low 8 bits of the display type hold the main source; only the cases that set Enable
		// allow a sub display, and the two sub items are enabled to match.
		switch (Config.getDisplayType()&0xff)
		{
			case GMMap_t.GOOGLE_SAT: jMAIN_GOOGLE_SAT.setSelected(true);
					 Enable=true;
				     break;
			case GMMap_t.GOOGLE_ROAD: j_MAIN_GOOGLE_ROAD.setSelected(true);
		     		break;
			case GMMap_t.GOOGLE_TERRAIN: jMAIN_GOOGLE_TERRAIN.setSelected(true);
		     		break;
			case GMMap_t.OMS_SAT: jMAIN_OMS_SAT.setSelected(true);
					 Enable=true;
					 break;
			case GMMap_t.OMS_ROAD: jMAIN_OMS_ROAD.setSelected(true);
	 	     		 break;
			case GMMap_t.OMS_MAPNIK_ROAD: jMAIN_OMS_MAPNIK_ROAD.setSelected(true);
	 	     		 break;
			case GMMap_t.OMS_CYCLEMAP_ROAD: jMAIN_OMS_CYCLEMAP_ROAD.setSelected(true);
	 	     		 break;
			case GMMap_t.OMS_PISTE: jMAIN_OMS_PISTE.setSelected(true);
	 	     		 break;
			case GMMap_t.YAHOO_SAT: jMAIN_YAHOO_SAT.setSelected(true);
			 		 Enable=true;
			 		 break;
			case GMMap_t.YAHOO_ROAD: jMAIN_YAHOO_ROAD.setSelected(true);
	 	     		 break;
			case GMMap_t.VE_SAT: jMAIN_VE_SAT.setSelected(true);
			 		 Enable=true;
			 		 break;
			case GMMap_t.VE_ROAD: jMAIN_VE_ROAD.setSelected(true);
	 	     		 break;
			case GMMap_t.VE_SAT_ROAD: jMAIN_VE_SAT_ROAD.setSelected(true);
	 	     		 break;	 	     		 
		}
		
		jSUB_NONE.setEnabled(true);
		jSUB_GOOGLE_SAT_ROAD.setEnabled(Enable);
		jSUB_YAHOO_SAT_ROAD.setEnabled(Enable);

		// The bits above the low 8 hold the sub display, 0 meaning none.
		switch (Config.getDisplayType()>>8)
		{
			case 0 :  jSUB_NONE.setSelected(true);
	    		 break;
			case GMMap_t.GOOGLE_SAT_ROAD:  jSUB_GOOGLE_SAT_ROAD.setSelected(true);
		     break;
			case GMMap_t.YAHOO_SAT_ROAD:  jSUB_YAHOO_SAT_ROAD.setSelected(true);
		     break;
		}
		
		// Track actions are enabled only while at least one track point is loaded.
		int nbpts=TrackMgr.nbPoint();
		jCenterOnTracks.setEnabled(nbpts>0);
		jZoomOnTracks.setEnabled(nbpts>0);
		jClearTracks.setEnabled(nbpts>0);
		jMenuItem11.setEnabled(nbpts>0);

	}
	
	/**
	 * Moves both sliders to Config's levels (slider = level - 1) and refreshes all controls. At
	 * startup GeneralInit makes the slider listeners ignore the change; after loading a project
	 * they react to it.
	 */
	public void InitDisplay()
	{
	    jSliderDisplayZoom.setValue(Config.getDisplayZoomLevel()-1);
	    jSliderGrabZoom.setValue(Config.getGrapZoomLevel()-1);
	    UpdateDisplay();
	}
	

	/**
	 * Frame reference for the polling thread's dialogs, set in the constructor.
	 */
	JFrame This=null;
	/**
	 * Pointer position of the last press, drag or click; -1 after release means no drag is in
	 * progress.
	 */
	int MouseX=-1,MouseY=-1;
	/**
	 * Config zoom level last chosen to fit the shared positions; 99 is above any slider level, so
	 * until a fit happens zooming in never turns following off.
	 */
	int SharedPosZoom=99;
	/**
	 * Running polling thread, or null when shared positions are not being updated.
	 */
	Thread SharedPositionThread=null;
	
	/**
	 * One verifier per corner field, read and reset by the matching focusLost handler.
	 */
	private CoordVerifier_t TopLatitudeVerifier;
	private CoordVerifier_t TopLongitudeVerifier;
	private CoordVerifier_t BottomLatitudeVerifier;
	private CoordVerifier_t BottomLongitudeVerifier;
	
	/**
	 * Last pointer position as a map point, handed to DisplayPanel in Init and updated by every
	 * mouse handler.
	 */
	private GPSPoint_t MousePos;
	private Tools tools;
	/**
	 * True while the constructor runs; the zoom slider listeners return early while it is set.
	 */
	private boolean GeneralInit=true;

// Afficheur d'image
	private GMImageLoader_t ImageLoader=null;
	/**
	 * Created in the constructor and given the panel, status label and Config by Init; initProxy
	 * is called again whenever the map source changes.
	 */
	GMImageDownloader_t GMImageDownloader=null;
	
// Control et configuration du programme
	private Config_t Config;

// Track
	private TrackMgr_t TrackMgr=null;

	/**
	 * Raw command-line options and the values testArgs takes from them; processArgsThread acts on
	 * the extracted values.
	 */
	String[] args = null;
	String arg_project = null;
	String arg_output=null;
	boolean arg_download=false;
	
	
// Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JTextField BottomRightLatitude;
    private javax.swing.JTextField BottomRightLongitude;
    private javax.swing.JTextField TopLeftLatitude;
    private javax.swing.JTextField TopLeftLongitude;
    private javax.swing.ButtonGroup buttonGroup1;
    private javax.swing.ButtonGroup buttonGroup2;
    private javax.swing.JButton jButton1;
    private javax.swing.JMenuItem jCenterOnTracks;
    private javax.swing.JCheckBox jCheckSplit;
    private javax.swing.JMenuItem jClearTracks;
    private javax.swing.JCheckBoxMenuItem jFollowSharedPos;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JLabel jLabel4;
    private javax.swing.JLabel jLabel5;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JLabel jLabelCoord;
    private javax.swing.JLabel jLabelDisplayZoom;
    private javax.swing.JLabel jLabelGrabZoom;
    private javax.swing.JLabel jLabelLoader;
    private javax.swing.JLabel jLabelMemory;
    private javax.swing.JLabel jLabelSize;
    private javax.swing.JLabel jLabelSplit;
    private javax.swing.JLabel jLabelStatus;
    private javax.swing.JRadioButtonMenuItem jMAIN_GOOGLE_SAT;
    private javax.swing.JRadioButtonMenuItem jMAIN_GOOGLE_TERRAIN;
    private javax.swing.JRadioButtonMenuItem jMAIN_OMS_CYCLEMAP_ROAD;
    private javax.swing.JRadioButtonMenuItem jMAIN_OMS_MAPNIK_ROAD;
    private javax.swing.JRadioButtonMenuItem jMAIN_OMS_PISTE;
    private javax.swing.JRadioButtonMenuItem jMAIN_OMS_ROAD;
    private javax.swing.JRadioButtonMenuItem jMAIN_OMS_SAT;
    private javax.swing.JRadioButtonMenuItem jMAIN_VE_ROAD;
    private javax.swing.JRadioButtonMenuItem jMAIN_VE_SAT;
    private javax.swing.JRadioButtonMenuItem jMAIN_VE_SAT_ROAD;
    private javax.swing.JRadioButtonMenuItem jMAIN_YAHOO_ROAD;
    private javax.swing.JRadioButtonMenuItem jMAIN_YAHOO_SAT;
    private javax.swing.JMenu jMenu1;
    private javax.swing.JMenu jMenu2;
    private javax.swing.JMenu jMenu3;
    private javax.swing.JMenu jMenu4;
    private javax.swing.JMenu jMenu5;
    private javax.swing.JMenu jMenu6;
    private javax.swing.JMenuBar jMenuBar1;
    private javax.swing.JMenuItem jMenuItem1;
    private javax.swing.JMenuItem jMenuItem10;
    private javax.swing.JMenuItem jMenuItem11;
    private javax.swing.JMenuItem jMenuItem12;
    private javax.swing.JMenuItem jMenuItem2;
    private javax.swing.JMenuItem jMenuItem3;
    private javax.swing.JMenuItem jMenuItem4;
    private javax.swing.JMenuItem jMenuItem5;
    private javax.swing.JMenuItem jMenuItem6;
    private javax.swing.JMenuItem jMenuItem7;
    private javax.swing.JMenuItem jMenuItem8;
    private javax.swing.JMenuItem jMenuItem9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanelArea;
    private javax.swing.JPanel jPanelInfo;
    private javax.swing.JPanel jPanelZoom;
    private javax.swing.JRadioButtonMenuItem jSUB_GOOGLE_SAT_ROAD;
    private javax.swing.JRadioButtonMenuItem jSUB_NONE;
    private javax.swing.JRadioButtonMenuItem jSUB_YAHOO_SAT_ROAD;
    /**
     * Select Area toggle: while on, a press and drag on the map define the area, and the release
     * turns it off.
     */
    private javax.swing.JToggleButton jSelectArea;
    private javax.swing.JSeparator jSeparator1;
    private javax.swing.JSeparator jSeparator2;
    private javax.swing.JSeparator jSeparator3;
    private javax.swing.JSeparator jSeparator4;
    private javax.swing.JSeparator jSeparator5;
    private javax.swing.JSeparator jSeparator6;
    /**
     * Display zoom slider; its value mirrors Config's display level minus one.
     */
    private javax.swing.JSlider jSliderDisplayZoom;
    private javax.swing.JSlider jSliderGrabZoom;
    private javax.swing.JTextField jTextSplitH;
    private javax.swing.JTextField jTextSplitW;
    private javax.swing.JCheckBoxMenuItem jUpdateSharedPos;
    private javax.swing.JButton jZoomArea;
    private javax.swing.JMenuItem jZoomOnTracks;
    /**
     * Zoom + toggle, cleared after one zoom step by DisplayPanelMousePressed.
     */
    private javax.swing.JToggleButton jZoomUp;
    private javax.swing.JRadioButtonMenuItem j_MAIN_GOOGLE_ROAD;
    // End of variables declaration//GEN-END:variables
	
	private DisplayPanel_t DisplayPanel;
}
