/*
 * Downloads one tile on its own thread and writes it to that tile's cache file. start registers
 * the tile's type with the proxy, builds the URL with *RND* replaced by a number 0 to 3, and
 * launches run. run opens the connection, finds a JPEG or PNG signature in the first buffer, drops
 * any bytes before it, streams the rest to disk, and sets status flags that other code polls.
 * setProxy must be called before start, since the constructor leaves Proxy null; the early returns
 * and the normal end of run each call Proxy.dec, matching the Proxy.add in start.
 */
package SelneLin.pkg;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.CRC32;

/**
 * Google Map Single Image Downloader Class
 */
public class GMSingleImageDownloader_t implements Runnable {
    
    private Thread thread = null;
    /**
     * isAlive stays true until run ends or until Retry; isProcessing is true from start until run
     * ends; isSubSampleNeeded flags a response that asks for the subsampled copy.
     */
    private boolean isAlive;
    private boolean isProcessing;
    private boolean isFailed;
    private boolean isSubSampleNeeded;
    
    private String OutFileName = null;
    private Proxy_t Proxy = null;
    private String URLFName = null;
    /**
     * Bytes read in the current run, reset at its start.
     */
    private int Downloaded = 0;
    
    private GMMap_t GMMap;
    /**
     * Milliseconds slept after a download before the flags are cleared and the proxy count is
     * lowered.
     */
    int Delay = 0;
    
    /**
     * The output path is fixed here from GMMap.getName(), so changing the map's type or subsampled
     * flag later does not move the file.
     */
    public GMSingleImageDownloader_t(String CachePath, GMMap_t GMMap, int Delay) {
        isAlive = true;
        this.Delay = Delay;
        isProcessing = false;
        isFailed = false;
        isSubSampleNeeded = false;
        this.GMMap = GMMap;
        
        Proxy = null;
        
        OutFileName = CachePath + File.separator + GMMap.getName();
    }
    
    /**
     * Proxy.add runs before the thread starts so the count is already raised when run lowers it.
     * The tile's type must have a URL template, and "\\*RND\\*" escapes the asterisks for the
     * regex.
     */
    public void start() {
        isProcessing = true;
        Proxy.add(GMMap.getType());
        
        URLFName = GMMap.getURLName().replaceAll("\\*RND\\*", "" + (int) (Math.random() * 4));
        
        thread = new Thread(this);
        thread.start();
    }
    
    /**
     * Dropping the reference does not interrupt the thread; run continues to completion.
     */
    public void destroy() {
        if (thread != null) {
            thread = null;
        }
    }
    
    /**
     * For the Geoportail host GeoPortail_t is initialized with the proxy first, and Proxy.setup
     * runs before the URL is opened.
     */
    private DataInputStream OpenURL(String URLFName) throws IOException {
        if (URLFName.startsWith("http://visu-2d.geoportail.fr")) {
            GeoPortail_t.InitGeoPortail(Proxy);
        }
        
        Proxy.setup();
        
        URL url = new URL(URLFName);
        URLConnection connection = url.openConnection();
        connection.setDoInput(true);
        connection.setRequestProperty("Cookie", "SelneLin");
        connection.connect();
        
        return new DataInputStream(connection.getInputStream());
    }
    
    public void run() {
        FileOutputStream fo = null;
        DataInputStream fi = null;
        
        Downloaded = 0;
        System.out.println("Downloading " + Proxy.toString() + "|" + URLFName + " proxy ");
        
        // A proxy already in error skips the download and marks the job failed.
        if (!Proxy.isInError()) {
            try {
                try {
                    final int MaxPngHeadSrc = 400; //max offset searched for a valid image header
                    
                    // A 64 KiB buffer; the header search only runs on the first read.
                    byte buf[] = new byte[65536];
                    boolean init = true;
                    CRC32 CRC = new CRC32();
                    int Size = 0;
                    
                    fi = OpenURL(URLFName);
                    int bytesRead;
                    
                    while ((bytesRead = fi.read(buf)) != -1) {
                        Downloaded += bytesRead;
                        
                        int Start = 0;
                        
                        //read init, search for a valid file header
                        if (init) {
                            // Fewer than 4 bytes on the first read fails at once; no file exists
                            // yet, and because this returns, the flags and Proxy.dec are handled
                            // here and Delay is skipped.
                            if (bytesRead < 4) {
                                isFailed = true;
                                isAlive = false;
                                isProcessing = false;
                                System.out.println("Fail 1 download " + Proxy.toString() + "|"
                                        + URLFName);
                                Proxy.dec(GMMap.getType());
                                return;
                            }
                            
                            boolean found = false;
                            
                            // Looks for "JFIF" at offset 6 from a JPEG start or the PNG signature
                            // at offset 0, trying start offsets below 400; e.g. 20 junk bytes
                            // before a PNG give Start 20, and bytes 0 to 19 are dropped.
                            for (Start = 0; (Start < MaxPngHeadSrc) && (Start < bytesRead - 8);
                                 Start++) {
                                if ((buf[Start + 6] == 'J') && (buf[Start + 7] == 'F')
                                        && (buf[Start + 8] == 'I') && (buf[Start + 9] == 'F')
                                        || ((buf[Start + 0] == (byte) 0x89) &&
                                            (buf[Start + 1] == 'P') &&
                                            (buf[Start + 2] == 'N') &&
                                            (buf[Start + 3] == 'G'))) {
                                    found = true;
                                    break;
                                }
                            }
                            
                            // With no signature found the first buffer is printed as text and the
                            // job fails without creating a file.
                            if (!found) {
                                System.out.print("Fail 2 download " + Proxy.toString() + "|"
                                        + URLFName + " ");
                                String str = new String(buf);
                                System.out.println(str);
                                isFailed = true;
                                isAlive = false;
                                isProcessing = false;
                                Proxy.dec(GMMap.getType());
                                return;
                            }
                            
                            File fl = new File(OutFileName);
                            File fd = new File(fl.getParent());
                            if (!fd.exists()) {
                                fd.mkdirs();
                            }
                            fo = new FileOutputStream(OutFileName); //will be created if not
                            init = false;
                        }
                        
                        // After the first read init is false and Start stays 0, so later buffers
                        // are written whole.
                        fo.write(buf, Start, bytesRead - Start);
                        Size += bytesRead - Start;
                        CRC.update(buf, Start, bytesRead - Start);
                    }
                    // The written content is matched against a fixed CRC and size; a match marks
                    // the job failed and subsampling needed, so the file is deleted below.
                    if ((CRC.getValue() == 3962698695L) &&
                        (Size == 1033)) { //fast test for SS required
                        isSubSampleNeeded = true;
                        isFailed = true;
                        System.out.println("SS required for " + Proxy.toString() + "|" + URLFName);
                    }
                } catch (IOException e) {
                    isFailed = true;
                    System.out.println("Fail 3 download " + Proxy.toString() + "|" + URLFName);
                    System.out.println(" as " + e.getMessage());
                    System.out.println(" as " + e.getCause());
                    System.out.println(" as " + e.getLocalizedMessage());
                    // An IOException whose message is empty or equals the URL is also treated as
                    // needing the subsampled copy.
                    if ((e.getMessage() != null) &&
                        (e.getMessage().toString().equals("") ||
                         e.getMessage().toString().equals(URLFName))) {
                        isSubSampleNeeded = true;
                        System.out.println("SS required for " + Proxy.toString() + "|"
                                + URLFName);
                    }
                } finally {
                    // Both streams are closed whether the download worked or not; the output is
                    // flushed before closing.
                    try {
                        if (fi != null) {
                            fi.close();
                        }
                    } catch (IOException e) {
                        System.out.println("Unable to close input for " + Proxy.toString() + "|"
                                + URLFName);
                    }
                    
                    try {
                        if (fo != null) {
                            fo.flush();
                            fo.close();
                        }
                    } catch (IOException e) {
                        System.out.println("Unable to close output for " + Proxy.toString() + "|"
                                + URLFName);
                    }
                }
                // Reached after success and after an IOException; the sleep happens before the
                // proxy count is lowered.
                Thread.sleep(Delay);
            } catch (InterruptedException e) {
                System.out.println("InterruptedException for " + Proxy.toString() + "|" + URLFName);
            }
        } else {
            System.out.println("Fail 4 download " + Proxy.toString() + "|" + URLFName);
            isFailed = true;
        }
        // Removes a partial or unwanted file; the file may not exist.
        if (isFailed) {
            System.out.println("Failed! Deleting " + OutFileName);
            File fl = new File(OutFileName);
            fl.delete();
        }
        // Flags are cleared before Proxy.dec, so a poller sees the job finished when the proxy
        // slot frees.
        isAlive = false;
        isProcessing = false;
        Proxy.dec(GMMap.getType());
        System.out.println("End download " + Proxy.toString() + "|" + URLFName + " proxy ");
    }
    
    public boolean isAlive() {
        return isAlive;
    }
    
    /**
     * compare 2 GMDownloder based on their GMMap value
     *
     * @param GMSingleImageDownloader
     * @return true if equals
     */
    public boolean equals(GMSingleImageDownloader_t GMSingleImageDownloader) {
        // Two downloaders match when their tiles match in coordinates, zoom and type, per
        // GMMap_t.equals.
        if (!GMMap.equals(GMSingleImageDownloader.getGMMap())) {
            return false;
        }
        return true;
    }
    
    public String getURLName() {
        return GMMap.getURLName();
    }
    
    /**
     * Returns the tile's cache path relative to the cache root.
     */
    public String toString() {
        return GMMap.getName();
    }
    
    public boolean isProcessing() {
        return isProcessing;
    }
    
    public boolean isFailed() {
        return isFailed;
    }
    
    /**
     * Resets the flags so the job looks new again; isSubSampleNeeded is left as is, and a new
     * download begins only when start is called again.
     */
    public void Retry() {
        isProcessing = false;
        isFailed = false;
        isAlive = true;
        System.out.println("Retry of " + URLFName);
    }
    
    public boolean isIsSubSampleNeeded() {
        return isSubSampleNeeded;
    }
    
    public Proxy_t getProxy() {
        return Proxy;
    }
    
    public int getType() {
        return GMMap.getType();
    }
    
    public int getFromType() {
        return GMMap.getFromType();
    }
    
    public void setProxy(Proxy_t Proxy) {
        this.Proxy = Proxy;
    }
    
    public int getDownloaded() {
        return Downloaded;
    }
    
    public GMMap_t getGMMap() {
        return GMMap;
    }
    
    /**
     * Lets a caller override a flag that run sets.
     */
    public void setIsProcessing(boolean isProcessing) {
        this.isProcessing = isProcessing;
    }
    
    public void setIsSubSampleNeeded(boolean isSubSampleNeeded) {
        this.isSubSampleNeeded = isSubSampleNeeded;
    }
    
    public void setIsFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }
}
