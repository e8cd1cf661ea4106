/*
 * A launcher thread that reads the latest version name and byte size from a remote file and picks
 * the local jar with the matching prefix whose name sorts last. It downloads the remote jar when
 * its name or size differs, retrying up to five times. It then finds a heap size by running the
 * jar with --test, starts the jar in its own process and exits. The label and progress bar passed
 * in report each phase.
 */
package beltanex;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class Starter extends Thread {
	private JLabel              jStatus;
	JProgressBar 				jProgress;
	
	public Starter(JLabel jStatus, JProgressBar jProgress) {
		this.jStatus  		= jStatus;
		this.jProgress  	= jProgress;
	}

	public void run() {
        // Sets five-second connect and read timeouts so an unreachable server does not stall
        // startup.
        System.setProperty("sun.net.client.defaultConnectTimeout", "5000");
        System.setProperty("sun.net.client.defaultReadTimeout",    "5000");
		
		jProgress.setValue(0);
		try {
			// On regarde la version
			jStatus.setText("Getting last version...");
			System.out.println("Getting last version of SelneLin...");
			
			String  UrlVerionFile = "http://downloads.example/Download/SelneLin.ver";
			String 	version = "";
			String 	size	= "*";

			String  cur_version = "";
			String  cur_size	= "*";
			
	        try {
	          URL url = new URL(UrlVerionFile);
	          try (InputStream is = url.openStream()) {
	          BufferedReader bis = new BufferedReader(new InputStreamReader(is));
	          version = bis.readLine();
	          size    = bis.readLine();
	          }
	          // A name with a folder part would leave this folder
	          if (version == null || size == null || !new File(version).getName().equals(version)) version = "";
	          System.out.println("Found:"+version+" / "+size);
	        }
	        catch (Exception e) {
                System.out.println("Unable to connect to get Verion:"+UrlVerionFile+":"+e.toString());
	        }
	        
	        jStatus.setText("Getting local version...");
			System.out.println("Getting local version of SelneLin...");

			File   fld = new File(".");
			String list[] = fld.list();
			for(int i=0; i!= list.length;i++) {
				if (list[i].toUpperCase().endsWith(".JAR")) {
					if (list[i].toUpperCase().startsWith("SELNELINV")) {
						// Names are compared as text ignoring case, so the name that sorts last is
						// kept.
						if (cur_version.equals("") || (list[i].compareToIgnoreCase(cur_version)>0)) {
							cur_version = list[i];
						}
					}	
				}
			}	
			if (!cur_version.equals("")) {
				File   cfl =  new File(cur_version);
				// The size is kept as text so it can be compared with the second line of the
				// remote file; with no local jar it stays "*".
				cur_size   = ""+cfl.length();
			}
			System.out.println("Found:"+cur_version+" / "+cur_size);
			
			// Check local
			if ( !version.equals("") && (!version.equals(cur_version) || !size.equals(cur_size))) {
				try {
					for(int retry = 0 ; retry != 5; retry++) {
						jStatus.setText("Download "+version+(retry==0?"":(" (retry"+(retry+1)+")"))+"...");
						System.out.println("Download "+version+(retry==0?"":(" (retry"+(retry+1)+")"))+"...");
						String URLFName = "http://downloads.example/Download/"+version;
							System.out.println("Open Connection "+URLFName);
					        URL url = new URL(URLFName);

					        URLConnection connection = url.openConnection();
					        jProgress.setMaximum(connection.getContentLength());                   
					        try (DataInputStream input = new DataInputStream (connection.getInputStream());
							     FileOutputStream fo = new FileOutputStream(version)) {
						    System.out.println("Connection openned "+URLFName);

						    byte[] buf = new byte[65536];
							int Downloaded  = 0; 
						    int bytesRead;
						    while ((bytesRead = input.read(buf)) != -1) {
						    	Downloaded += bytesRead;
			                    jProgress.setValue(Downloaded);
						        fo.write(buf, 0, bytesRead);
						    }
						    // On the fifth attempt a wrong size clears the version, so startup
						    // falls back to the local jar.
						    if (!size.equals(""+Downloaded) && retry == 4) version="";
						    if ( size.equals(""+Downloaded)) break;
					        System.out.println("Invalid size: "+Downloaded+"/"+size+"!!!");
					        } catch (IOException e) {
					        	// An IOException on the last attempt goes to the outer handler,
					        	// which also clears the version.
					        	if (retry == 4) throw e;
					        	System.out.println("Error "+e.toString());
					        }
					}
				} catch (Exception e) {
					System.out.println("Error "+e.toString());
					jStatus.setText("Error "+e.toString());
					// An interrupt during this sleep jumps to the outer handler and straight to
					// exit.
					sleep(1000);
					version = "";
				}
		        jStatus.setText("Last version downloaded!");
		        
			}
			// Not available try to start with the current one
			if (version.equals(""))  version=cur_version;
			// Not available, exit
			if (version.equals("")) {
				jStatus.setText("Unable to start SelneLin!");
				sleep(2000);
				System.exit(0);
			}

			// Detect RAM Memory
			jStatus.setText("Starting "+version);

			// Binary search on the heap: min holds the largest size known to pass --test and max
			// the smallest known to fail. For example, a pass at 1600 gives min 1600 and a next
			// probe of 2848, while a failure gives max 1600 and a next probe of 927.
			int min =  255;
            int max = 4096;
            int avr = 1600;

		    jProgress.setMaximum(8);
			for(int i=0;i!=8;i++) {
				try {
					Runtime r = Runtime.getRuntime();
					String[] exe = {"java", "-Xmx"+avr+"m", "-jar", version, "--test"};
					System.out.println("Testing "+String.join(" ", exe));
					Process p = r.exec(exe);
					p.waitFor();
					System.out.println("Return "+p.exitValue());
					if (p.exitValue()==0) {
						min = avr;
					} else {
						max = avr;
					}
					avr = (min + max)/2;
				} catch (Exception e) {
					// A failed launch leaves both bounds unchanged, so the same size is probed
					// again.
					System.out.println("erreur d'execution "+e.toString());			
				}
				jProgress.setValue(i+1);
			}
			
			jStatus.setText("Starting "+version+" ("+min+"Mb)");
			// Start
			try {
				Runtime r = Runtime.getRuntime();
				// Uses min, the largest size that passed, or 255 if none passed.
				String[] exe = {"java", "-Xmx"+min+"m", "-jar", version};
				System.out.println("Starting "+String.join(" ", exe));
				r.exec(exe);
			} catch (Exception e) {
				System.out.println("erreur d'execution "+e.toString());			
			}
			sleep(2000);
		} catch (InterruptedException intEx) {  }
		
		// Ends the launcher in every case, including after an interrupt.
		System.exit(0);		
	}
}
