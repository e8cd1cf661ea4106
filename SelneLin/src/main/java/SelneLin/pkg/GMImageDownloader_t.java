/*
 * Runs a background worker that drains a queue of single-image download jobs: it hands each idle
 * job to a proxy with spare capacity for that job's source type, then removes jobs once they end.
 * Callers queue jobs with DownloadGMImage and query the queue and the failed list. Callers and the
 * worker coordinate through the Processing flag, which PauseProcess waits for and takes and
 * FreeProcess releases. A failed job gets one of three outcomes: a subsampling attempt on its own
 * thread, a retry while proxies remain active, or a move to the failed list so later requests for
 * that map return false. Init must come first, since it supplies the Config the loop reads and
 * starts the thread.
 */
package SelneLin.pkg;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Vector;

import javax.swing.JLabel;

public class GMImageDownloader_t implements Runnable {

	// Thread
	private Thread thread;
	/**
	 * Hand-made lock shared by the worker loop and PauseProcess/FreeProcess: while it is true,
	 * neither side should touch GMImageList or GMImageFailed. It is tested and taken under the
	 * object's lock, as PauseProcess does.
	 */
	volatile boolean Processing;
	/**
	 * Set true at the end of every worker pass and cleared by setProcessed, so a caller can tell
	 * that a full pass has run since it last cleared it.
	 */
	private boolean Processed;
	boolean Synchro = false;

	// Pointeur
	private JLabel jLabelStatus = null;
	/**
	 * Queued and running jobs, ordered by priority unless appended in download mode; read and
	 * changed only while Processing is held.
	 */
	private Vector GMImageList = null;
	/**
	 * Jobs that gave up; matched by equals in isGMImageFailed and emptied only by Reset, so a
	 * failed map stays refused until then.
	 */
	private Vector GMImageFailed = null;
	/**
	 * Never empty: a default Proxy_t placeholder sits here until a real proxy replaces it.
	 */
	private Vector ProxyList = null;

	// Counter
	private int Downloaded = 0;
	/**
	 * Recomputed each pass as the number of proxies not in error; addProxyList also bumps it
	 * between passes.
	 */
	private int NbActiveProxy = 1;

	// Param
	private Config_t Config = null;
	DisplayPanel_t DisplayPanel = null;

	// Constructor
	public GMImageDownloader_t() {

		this.GMImageList = new Vector();
		this.GMImageFailed = new Vector();
		this.ProxyList = new Vector();
		ProxyList.add(new Proxy_t());

		this.Processing = false;

		// Created here but started only in Init, because run reads Config on its first pass.
		thread = new Thread(this);

	}

	// Initialization
	public void Init(DisplayPanel_t DisplayPanel, JLabel jLabelStatus,
			Config_t Config) {

		this.DisplayPanel = DisplayPanel;
		this.jLabelStatus = jLabelStatus;
		this.Config = Config;

		thread.start();
	}

	// Reset all element
	public void Reset() {
		// Kills queued jobs, reactivates every proxy, then forgets failures, so maps refused
		// before can be queued again.
		KillDownloadingImage();
		initProxy();
		this.GMImageFailed.clear();
	}

	// Reset all proxy
	public void initProxyList() {
		this.ProxyList.clear();
		this.ProxyList.add(new Proxy_t()); // Default proxy
	}

	// Add a proxy
	public void addProxyList(Proxy_t Proxy) {
		// Only index 0 is checked: while it is the placeholder, the list is cleared so the first
		// real proxy replaces it; after that each addition raises the active count.
		if (((Proxy_t) this.ProxyList.get(0)).isDefault())
			this.ProxyList.clear();
		else
			this.NbActiveProxy++;
		this.ProxyList.add(Proxy);
	}

	// Add a proxy list
	public void addProxyList(Vector proxies) {
		// The whole rebuild holds the ProxyList lock, so the worker's proxy loops never see a
		// half-built list.
		synchronized (this.ProxyList) {
		initProxyList();
		for (int i = 0; i != proxies.size(); i++) {
			String pr = (String) proxies.get(i);
			// Entries are "host:port"; an entry with no colon or a leading colon is skipped.
			// Example: "name:8080" gives host "name", port 8080. A port that cannot be parsed
			// throws ParseException, and that entry is dropped.
			int pos = pr.indexOf(":");
			if (pos > 0) {

				try {
					Proxy_t proxy = new Proxy_t(pr.substring(0, pos),
							NumberFormat.getInstance().parse(
									pr.substring(pos + 1)).intValue());
					addProxyList(proxy);
				} catch (ParseException e) {
				}
			}
		}
		}

	}

	// Return GMImage by index -
	// IMPORTANT: the GMImageList vector must be lock before calling this
	// function
	private GMSingleImageDownloader_t GMImageList(int i) {
		return (GMSingleImageDownloader_t) this.GMImageList.get(i);
	}

	// Return GMImage by index -
	// IMPORTANT: the GMImageFailed vector must be lock before calling this
	// function
	private GMSingleImageDownloader_t GMImageFailed(int i) {
		return (GMSingleImageDownloader_t) this.GMImageFailed.get(i);
	}

	// Exec
	public void run() {

		Tools tools = new Tools();

		try {
			// Loop on all GMImage
			boolean repaint = false; // Buffer to know if some image have been
			// downloaded and so if a painting is needed
			while (true) {
				System.gc();

				// Paces the loop; an interrupt during this sleep ends the thread through the catch
				// below.
				Thread.sleep(this.Config.getThreadDelay());

				// Count active proxies
				int NbDownloading = 0;
				int lNbActiveProxy = 0;
				int i;
				synchronized (this.ProxyList) {
				for (i = 0; i != this.ProxyList.size(); i++) {
					Proxy_t Proxy = (Proxy_t) this.ProxyList.get(i);
					if (!Proxy.isInError())
						lNbActiveProxy++;
				}
				}
				this.NbActiveProxy = lNbActiveProxy;

				// Check if no processing
				boolean free;
				// Test and take happen under the same monitor PauseProcess holds. When a caller
				// owns the flag, this pass skips all job handling but still updates the status
				// label.
				synchronized (this) {
					free = !this.Processing;
					this.Processing = true;
				}
				if (free) {

					// --- Processing ---

					// Count download in progress
					for (i = 0; i != this.GMImageList.size(); i++) {
						// Counted before new jobs start, so the status shows jobs already running
						// when the pass began.
						GMSingleImageDownloader_t GMImage = GMImageList(i);
						if (GMImage.isProcessing())
							NbDownloading++;
					}

					// Check if something to do
					if (this.GMImageList.size() > 0) {
						// Download next image
						System.out
								.println("-----------------------------------");
						this.Processing = true;

						// On met a jour tout les proxies
						synchronized (this.ProxyList) {
						for (i = 0; i != this.ProxyList.size(); i++) {
							Proxy_t Proxy = (Proxy_t) this.ProxyList.get(i);
							System.out.print("Proxy("+Proxy.toString()+"):");
							if (!Proxy.isInError()) {

								int j;
								// Affiche les statues avant
								for (j = 0; j != GMMap_t.NB_FROM_TYPE; j++) {
									if (j != 0)
										System.out.print(",");
									System.out
											.print(Proxy.getFromTypeCounter(j));
								}

								// Traitement
								for (j = 0; j != this.GMImageList.size(); j++) {
									GMSingleImageDownloader_t GMImage = GMImageList(j);
									if (GMImage.isAlive()
											&& !GMImage.isProcessing()) {
										// A live, idle job is bound to this proxy and started only
										// while the proxy's counter for the job's type is below
										// the configured limit for its source type. Counters are
										// printed before and after, as "a,b,c/a,b,c".
										if (Proxy.getFromCounter(GMImage
												.getType()) < this.Config
												.getNbDownloadPerFromType(GMImage
														.getFromType())) {
											// On peut faire le telechargement
											GMImage.setProxy(Proxy);
											GMImage.start();
										}
									}
								}

								System.out.print("/");

								// Affiche les statues apres
								for (j = 0; j != GMMap_t.NB_FROM_TYPE; j++) {
									if (j != 0)
										System.out.print(",");
									System.out
											.print(Proxy.getFromTypeCounter(j));
								}
							} else {
								System.out.print("In error");
							}
							System.out.println("");
						}
						}

						boolean end;

						// Each removal or started action breaks out and rescans, because remove(i)
						// shifts indices; the loop ends when a full scan finds nothing to do.
						do {

							end = true;

							// Check if something to destroy
							for (i = 0; i != this.GMImageList.size(); i++) {
								GMSingleImageDownloader_t GMImage = GMImageList(i);
								// Verifie si on doit le detruire
								if (!GMImage.isAlive()
										&& !GMImage.isProcessing()) {
									if (GMImage.isFailed()) {

										if (GMImage.isIsSubSampleNeeded()) {
											if (this.Config
													.isSubSamplingAllowed()) {
												// This image can be subssampled !
												final GMSingleImageDownloader_t fGMImage = GMImage;
												// Runs on its own thread because CreateGMSSImage
												// waits, via isGMImageDownloading and PauseProcess,
												// for the lower-zoom tile. That wait needs this
												// worker to release Processing. Meanwhile the job is
												// marked processing, so scans skip it until the
												// runnable records the outcome.
												Runnable ProcessSS = new Runnable() {
													public void run() {
														if (GMImageDownloader_t.this.DisplayPanel
																.getImageBuffer()
																.getImageLoader()
																.CreateGMSSImage(
																		fGMImage
																				.getGMMap()) != null) {
															fGMImage
																	.setIsFailed(false);
														} else
															fGMImage
																	.setIsFailed(true);
														fGMImage
																.setIsSubSampleNeeded(false);
														fGMImage
																.setIsProcessing(false);

													}
												};
												GMImage.setIsProcessing(true);
												new Thread(ProcessSS).start();
												end = false;
												break;
											}
											else
												this.GMImageFailed.add(GMImage);
										} else {
											// On suppose que l'image etait peut
											// etre corrompue
											System.out.println("Invalidating " + GMImage.getProxy().toString());
											// A plain failure blames the proxy. While
											// NbActiveProxy, the count taken at the start of this
											// pass, is nonzero, the job stays queued and is
											// retried.
											GMImage.getProxy().setInError(true);
											if (this.NbActiveProxy != 0) {
												this.Downloaded += GMImage.getDownloaded();
												GMImage.Retry();
												end = false;
												break;
											}
											// With no active proxy left, the job is recorded as
											// failed and removed like a finished one.
											this.GMImageFailed.add(GMImage);
										}
									} else {
										// A success clears its proxy's error flag, so the next
										// pass counts that proxy as active again.
										GMImage.getProxy().setInError(false);
									}
									// Counted once, as it leaves the list
									this.Downloaded += GMImage.getDownloaded();
									GMImage.destroy();
									this.GMImageList.remove(i);
									end = false;
									// Stays set across passes until postRepaint returns true.
									repaint = true;
									break;
								}
							}
						} while (!end);
					}

					this.Processing = false;
				}

				// Need to repaint ?
				if (repaint)
					if (this.DisplayPanel.postRepaint())
						repaint = false;

				// Example: "2/5 download on 1 proxy, Total: …". NbDownloading stays 0 on passes
				// skipped because a caller held the flag.
				this.jLabelStatus
						.setText(NbDownloading
								+ "/"
								+ this.GMImageList.size()
								+ " download on "
								+ NbActiveProxy
								+ " proxy, Total: "
								+ tools
										.getSize(Downloaded));

				this.Processed = true;
			}
		} catch (InterruptedException e) {
		}

	}

	/**
	 * Sleeps in 1 ms steps while holding the object's monitor, so the worker's check waits too. On
	 * return the caller owns Processing and must call FreeProcess. If interrupted while waiting,
	 * it returns without taking the flag.
	 */
	public synchronized void PauseProcess() {
		try {
			while (this.Processing)
				Thread.sleep(1);
			this.Processing = true;
		} catch (InterruptedException e) {
		}
	}

	public void FreeProcess() {
		this.Processing = false;
	}

	public boolean isGMImageDownloading(GMMap_t GMMap) {
		// Builds a throwaway job only for an equals comparison; needs Config, so Init must have
		// run.
		GMSingleImageDownloader_t GMImage = new GMSingleImageDownloader_t(
				Config.getCachePath(), GMMap, Config.getThreadDelay());
		return isGMImageDownloading(GMImage);
	}

	public boolean isGMImageDownloading(GMSingleImageDownloader_t GMImage) {
		PauseProcess();
		for (int i = 0; i != this.GMImageList.size(); i++) {
			if (GMImageList(i).equals(GMImage)) {
				FreeProcess();
				return true;
			}
		}
		FreeProcess();
		return false;
	}

	public boolean isGMImageFailed(GMMap_t GMMap) {
		GMSingleImageDownloader_t GMImage = new GMSingleImageDownloader_t(
				this.Config.getCachePath(), GMMap, this.Config
						.getThreadDelay());
		return isGMImageFailed(GMImage);
	}

	public boolean isGMImageFailed(GMSingleImageDownloader_t GMImage) {
		PauseProcess();
		for (int i = 0; i != this.GMImageFailed.size(); i++) {
			if (GMImageFailed(i).equals(GMImage)) {
				FreeProcess();
				return true;
			}
		}
		FreeProcess();
		return false;
	}

	/**
	 * Duplicates are not checked here. In download mode the job is appended. Otherwise it is
	 * inserted before the first job whose priority is not higher: with queued priorities 5,3,1, a
	 * new 3 stops at index 1 and goes ahead of the old 3.
	 */
	public boolean DownloadGMImage(GMMap_t GMMap, boolean DownLoadMode) {
		GMSingleImageDownloader_t GMImage = new GMSingleImageDownloader_t(
				this.Config.getCachePath(), GMMap, this.Config
						.getThreadDelay());
		// isGMImageFailed takes and releases the flag itself, so it must run before PauseProcess;
		// calling it while holding the flag would spin forever.
		if (isGMImageFailed(GMImage))
			return false;
		PauseProcess();
		if (DownLoadMode == true)
			GMImageList.add(GMImage);
		else {
			int i = 0;
			while (i < this.GMImageList.size()
					&& GMMap.getPriority() < GMImageList(i).getGMMap()
							.getPriority())
				i++;
			GMImageList.add(i, GMImage);
		}
		FreeProcess();
		return true;
	}

	public void KillDownloadingImage() {
		PauseProcess();
		boolean end;
		do {
			end = true;
			for (int i = 0; i != this.GMImageList.size(); i++) {
				// Only jobs not processing are dropped; running ones stay until the worker removes
				// them when they end.
				if (!GMImageList(i).isProcessing()) {
					GMImageList(i).destroy();
					this.GMImageList.remove(i);
					end = false;
					break;
				}
			}
		} while (end == false);
		FreeProcess();
	}

	// Return the number of image to download
	public int getImageToDownload() {
		return this.GMImageList.size();
	}

	// Reactivate all proxy
	public void initProxy() {
		synchronized (this.ProxyList) {
		for (int i = 0; i != this.ProxyList.size(); i++) {
			Proxy_t Proxy = (Proxy_t) this.ProxyList.get(i);
			Proxy.setInError(false);
		}
		}
	}

	public boolean isProcessed() {
		return this.Processed;
	}

	public void setProcessed() {
		// Clears the flag that run sets, despite the name.
		this.Processed = false;
	}

	public int getNbActiveProxy() {
		return NbActiveProxy;
	}

}
