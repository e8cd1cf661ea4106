/*
 * Holds every setting in plain fields and moves them between memory, tagged text files and the
 * classes that read them statically. load() reads a whole file into a String and overwrites each
 * field whose tag is present, then apply() pushes the cache path, URL templates and main proxy out
 * to GMMap_t and the static MainProxy. save() writes the same tags back, the general ones only
 * when asked. The GPS point manager is shared with the shared-position manager built from it. The
 * dialogs edit this object in place through setters that mostly only store, so apply() is what
 * makes path, templates and proxy take effect.
 */
package SelneLin.pkg;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Vector;

/**
 * The program's settings, read and written as tagged text: one &lt;Tag&gt;value&lt;/Tag&gt; a line,
 * read back with Tools.getTag. A project file holds the project settings only; the settings file
 * in the user's home folder holds the general settings too. A tag that a file lacks leaves its
 * value as it was.
 */
public class Config_t {

	static boolean DEBUG = false;

	/**
	 * Static, so every reader gets the proxy from the last apply(); until then it is a Proxy_t
	 * built with no arguments.
	 */
	private static Proxy_t MainProxy = new Proxy_t();

	/** Document on the download site holding the tile URL templates, in the tags of this file. */
	static final String URL_VERSION_FILE = "http://downloads.example/Download/SelneLin.url";

	// General settings
	private String CachePath = getHome() + File.separator + "SelneLinCache";
	private int ThreadDelay = Tools.DEFAUT_DELAY;
	/**
	 * One count per download source, indexed by the GMMap_t.FROM_* values. load() and save() walk
	 * GMMap_t.NB_FROM_TYPE entries, so the array must be at least that long.
	 */
	private int[] NbDownloadPerFromType = {4, 4, 4, 4, 4};
	private boolean SubSamplingAllowed = true;
	/**
	 * Holds each proxy as its own host:port string; getProxyListAsText joins them for the file and
	 * the dialog.
	 */
	private Vector ProxyList = new Vector();
	/**
	 * Empty means no main proxy, and apply() then builds the no-argument Proxy_t.
	 */
	private String MainProxyName = "";
	private int DisplayUnit = Tools.DISPLAY_METRIC;
	private int SaveFormat = GMImage_t.SAVEFORMAT_JPEG;
	private int SaveQuality = 85;
	private boolean Dither = false;
	private boolean FixMaps = false;
	private String DefaultGrabPath = getHome();
	private String DefaultTrackPath = getHome();
	private String DefaultProjectPath = getHome();
	/**
	 * Tile URL templates indexed by map format, with *...* placeholders; they reach GMMap_t
	 * through setUrlVersion together with Language. load() and save() cover GMMap_t.NB_FORMAT of
	 * them.
	 */
	private String[] UrlVersion = {
			"http://kh*RND*.google.example/kh.jpg?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://mt*RND*.google.example/tt?x=*GMX*&y=*GMY*&z=*ZM*&hl=*LAN*",
			"http://mt*RND*.google.example/mt?x=*GMX*&y=*GMY*&z=*ZM*&hl=*LAN*",
			"http://mt*RND*.google.example/rl.jpg?x=*GMX*&y=*GMY*&z=*ZM*&hl=*LAN*",
			"http://tile.openstreetmap.example/kh?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://tile.openstreetmap.example/mt?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://maps*RND*.yahoo.example/kh.jpg?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://maps*RND*.yahoo.example/tt?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://maps*RND*.yahoo.example/mt?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://ecn*RND*.virtualearth.example/kh.jpg?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://ecn*RND*.virtualearth.example/tt.jpg?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://ecn*RND*.virtualearth.example/mt?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://tile.openstreetmap.example/mapnik?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://tile.openstreetmap.example/cyclemap?x=*GMX*&y=*GMY*&z=*ZM*",
			"http://tile.openstreetmap.example/piste?x=*GMX*&y=*GMY*&z=*ZM*"};
	private String Language = "en";
	/**
	 * The same point manager is handed to the shared-position manager, so both work on one point
	 * list.
	 */
	private GPSPointManager_t GPSPointManager = new GPSPointManager_t();
	private SharedPositionManager_t SharedPosMgr = new SharedPositionManager_t(GPSPointManager);

	// Project settings
	private GPSPoint_t TopLeft = new GPSPoint_t(50.0, -5.0);
	/**
	 * The default area runs from latitude 50 down to 42 and longitude -5 to 8; fixSelected keeps
	 * TopLeft as the north-west corner.
	 */
	private GPSPoint_t BottomRight = new GPSPoint_t(42.0, 8.0);
	private GPSPoint_t DisplayCenter = new GPSPoint_t(46.0, 2.0);
	private int DisplayZoomLevel = 6;
	private int GrapZoomLevel = 9;
	/**
	 * The low byte is the main map kind and the bits above it the overlay kind; see
	 * setMainDisplayType and setSubDisplayType.
	 */
	private int DisplayType = GMMap_t.GOOGLE_SAT;
	private boolean Split = false;
	private int SplitW = 2000;
	private int SplitH = 2000;
	private boolean FollowSharedPos = false;
	private boolean UpdateSharedPos = false;

	private static String getHome() {
		return System.getProperty("user.home");
	}

	/**
	 * The same home-folder path serves load() and save().
	 */
	private static String getFileName() {
		return getHome() + File.separator + "SelneLin.cfg";
	}

	public static Proxy_t getMainProxy() {
		return MainProxy;
	}

	/** Reads the settings file of the home folder; the defaults stay when there is none. */
	public void load() {
		// With no file, apply() still runs, so the cache folder is created and GMMap_t gets the
		// default templates.
		if (new File(getFileName()).exists())
			load(getFileName());
		else
			apply();
	}

	/**
	 * Returns false when the file can't be read, leaving every field untouched. It also returns
	 * false when a number tag doesn't parse; fields read before that tag keep their new values and
	 * apply() is not called. Tags absent from the file keep the current value, so a project file,
	 * which has no general tags, changes only the project settings.
	 */
	public boolean load(String FileName) {
		String buf;
		try {
			buf = new String(Files.readAllBytes(new File(FileName).toPath()));
		} catch (Exception e) {
			System.out.println("Unable to read " + FileName + ":" + e);
			return false;
		}
		try {
			CachePath = get(buf, "CachePath", CachePath);
			ThreadDelay = getInt(buf, "ThreadDelay", ThreadDelay);
			for (int i = 0; i != GMMap_t.NB_FROM_TYPE; i++)
				NbDownloadPerFromType[i] = getInt(buf, "NbDownloadPerFromType" + i, NbDownloadPerFromType[i]);
			SubSamplingAllowed = getBool(buf, "SubSampling", SubSamplingAllowed);
			// The default is the current list turned into text, so a missing tag re-parses the
			// same proxies.
			setProxyList(get(buf, "ProxyList", getProxyListAsText()));
			MainProxyName = get(buf, "MainProxy", MainProxyName);
			DisplayUnit = getInt(buf, "DisplayUnit", DisplayUnit);
			SaveFormat = getInt(buf, "SaveFormat", SaveFormat);
			SaveQuality = getInt(buf, "SaveQuality", SaveQuality);
			Dither = getBool(buf, "Dither", Dither);
			FixMaps = getBool(buf, "FixMaps", FixMaps);
			DefaultGrabPath = get(buf, "DefaultGrabPath", DefaultGrabPath);
			DefaultTrackPath = get(buf, "DefaultTrackPath", DefaultTrackPath);
			DefaultProjectPath = get(buf, "DefaultProjectPath", DefaultProjectPath);
			readUrlVersion(buf);
			SharedPosMgr.setUser(get(buf, "Pseudo", SharedPosMgr.getUser()));
			SharedPosMgr.setId(get(buf, "ReaderId", SharedPosMgr.getId()));
			// null when the tag is absent, which the loop tests before calling indexOf.
			String list = Tools.getTag(buf, "SharedPositions");
			int p = 0;
			// Each <sharedpos> occurrence starts one entry: fromString gets the rest of the list
			// from that point, and p++ moves the search past the match just found. Entries that
			// fail to parse, or whose ID the manager already holds, are skipped, so loading the
			// same file twice adds no duplicates.
			while (list != null && (p = list.indexOf("<sharedpos>", p)) != -1) {
				SharedPosition_t sp = new SharedPosition_t();
				if (sp.fromString(list.substring(p)) && !SharedPosMgr.exists(sp.getID()))
					SharedPosMgr.add(sp);
				p++;
			}

			// Points are updated in place, as other objects may hold these same GPSPoint_t
			// references, taken from the getters.
			getPoint(buf, "TopLeft", TopLeft);
			getPoint(buf, "BottomRight", BottomRight);
			getPoint(buf, "DisplayCenter", DisplayCenter);
			DisplayZoomLevel = getInt(buf, "DisplayZoomLevel", DisplayZoomLevel);
			GrapZoomLevel = getInt(buf, "GrapZoomLevel", GrapZoomLevel);
			DisplayType = getInt(buf, "DisplayType", DisplayType);
			Split = getBool(buf, "Split", Split);
			SplitW = getInt(buf, "SplitW", SplitW);
			SplitH = getInt(buf, "SplitH", SplitH);
			FollowSharedPos = getBool(buf, "FollowSharedPos", FollowSharedPos);
			UpdateSharedPos = getBool(buf, "UpdateSharedPos", UpdateSharedPos);
		} catch (NumberFormatException e) {
			System.out.println("Invalid value in " + FileName + ":" + e);
			return false;
		}
		apply();
		return true;
	}

	/**
	 * The tag's text, or Default when Tools.getTag finds no such tag.
	 */
	private static String get(String buf, String Tag, String Default) {
		String val = Tools.getTag(buf, Tag);
		return (val == null) ? Default : val;
	}

	/**
	 * A missing tag yields Default as text, which is parsed back; a tag that is present but not
	 * numeric throws NumberFormatException, which load() catches.
	 */
	private static int getInt(String buf, String Tag, int Default) {
		return Integer.parseInt(get(buf, Tag, "" + Default));
	}

	/**
	 * Never throws: any value other than "true", ignoring case, reads as false, so "yes" gives
	 * false.
	 */
	private static boolean getBool(String buf, String Tag, boolean Default) {
		return Boolean.parseBoolean(get(buf, Tag, "" + Default));
	}

	/**
	 * Point is left as it was when the tag is missing.
	 */
	private static void getPoint(String buf, String Tag, GPSPoint_t Point) {
		String val = Tools.getTag(buf, Tag);
		if (val != null)
			Point.fromString(val);
	}

	/** Hands the settings to the classes that read them statically. */
	public void apply() {
		// Creates the cache folder and any missing parents; isValide() is what tests whether the
		// folder exists afterwards.
		new File(CachePath).mkdirs();
		GMMap_t.setCachePath(CachePath);
		GMMap_t.setUrlVersion(UrlVersion, Language);
		// A fresh Proxy_t replaces the static one on each call, so callers of getMainProxy() after
		// apply() see the new proxy.
		MainProxy = MainProxyName.equals("") ? new Proxy_t() : new Proxy_t(MainProxyName);
	}

	/**
	 * A template whose tag is absent stays, so a file naming only some formats updates only those.
	 */
	private void readUrlVersion(String buf) {
		for (int i = 0; i != GMMap_t.NB_FORMAT; i++)
			UrlVersion[i] = get(buf, "UrlVersion" + i, UrlVersion[i]);
		Language = get(buf, "Language", Language);
	}

	/** Refreshes the tile URL templates from the download site; the current ones stay on failure. */
	public void getUrlVersionFromWeb() {
		try {
			// The downloaded text is read with the same tag parser as the settings file. If the
			// download throws, readUrlVersion never runs and the templates stay unchanged.
			readUrlVersion(Tools.readFromUrl(URL_VERSION_FILE));
			GMMap_t.setUrlVersion(UrlVersion, Language);
		} catch (Exception e) {
			System.out.println("Unable to get the URL templates:" + e.toString());
		}
	}

	public void save() {
		save(getFileName(), true);
	}

	/**
	 * With General false only the project tags are written, which keeps the user's general
	 * settings out of a project file; save() for the home file writes both sets.
	 */
	public boolean save(String FileName, boolean General) {
		try {
			// FileWriter creates the file or truncates an existing one; an IOException here is
			// caught below.
			PrintWriter writer = new PrintWriter(new FileWriter(FileName));
			if (General) {
				put(writer, "CachePath", CachePath);
				put(writer, "ThreadDelay", ThreadDelay);
				for (int i = 0; i != GMMap_t.NB_FROM_TYPE; i++)
					put(writer, "NbDownloadPerFromType" + i, NbDownloadPerFromType[i]);
				put(writer, "SubSampling", SubSamplingAllowed);
				put(writer, "ProxyList", getProxyListAsText());
				put(writer, "MainProxy", MainProxyName);
				put(writer, "DisplayUnit", DisplayUnit);
				put(writer, "SaveFormat", SaveFormat);
				put(writer, "SaveQuality", SaveQuality);
				put(writer, "Dither", Dither);
				put(writer, "FixMaps", FixMaps);
				put(writer, "DefaultGrabPath", DefaultGrabPath);
				put(writer, "DefaultTrackPath", DefaultTrackPath);
				put(writer, "DefaultProjectPath", DefaultProjectPath);
				for (int i = 0; i != GMMap_t.NB_FORMAT; i++)
					put(writer, "UrlVersion" + i, UrlVersion[i]);
				put(writer, "Language", Language);
				put(writer, "Pseudo", SharedPosMgr.getUser());
				put(writer, "ReaderId", SharedPosMgr.getId());
				// The shared positions are concatenated from their toString() forms into one tag;
				// load() looks for <sharedpos> inside it to split them again.
				String list = "";
				for (int i = 0; i != SharedPosMgr.size(); i++)
					list += SharedPosMgr.get(i).toString();
				put(writer, "SharedPositions", list);
			}
			put(writer, "TopLeft", TopLeft);
			put(writer, "BottomRight", BottomRight);
			put(writer, "DisplayCenter", DisplayCenter);
			put(writer, "DisplayZoomLevel", DisplayZoomLevel);
			put(writer, "GrapZoomLevel", GrapZoomLevel);
			put(writer, "DisplayType", DisplayType);
			put(writer, "Split", Split);
			put(writer, "SplitW", SplitW);
			put(writer, "SplitH", SplitH);
			put(writer, "FollowSharedPos", FollowSharedPos);
			put(writer, "UpdateSharedPos", UpdateSharedPos);
			// PrintWriter keeps write errors to itself, so checkError after close is what turns a
			// failed write into a false result.
			writer.close();
			return !writer.checkError();
		} catch (Exception e) {
			System.out.println("Unable to save " + FileName + ":" + e);
			return false;
		}
	}

	/**
	 * The value is written with its toString(), e.g. put(writer, "SplitW", 2000) writes
	 * <SplitW>2000</SplitW>.
	 */
	private static void put(PrintWriter writer, String Tag, Object Value) {
		writer.println("<" + Tag + ">" + Value + "</" + Tag + ">");
	}

	/** The settings can be used when their cache folder exists. */
	public boolean isValide() {
		// Only a directory counts: a missing path or a plain file at the path gives false.
		return new File(CachePath).isDirectory();
	}

	/** Orders the corners: top left takes the highest latitude and the lowest longitude. */
	public void fixSelected() {
		// E.g. TopLeft (42, 8) and BottomRight (50, -5) become TopLeft (50, -5) and BottomRight
		// (42, 8).
		double Top = Math.max(TopLeft.getLatitude(), BottomRight.getLatitude());
		double Bottom = Math.min(TopLeft.getLatitude(), BottomRight.getLatitude());
		double Left = Math.min(TopLeft.getLongitude(), BottomRight.getLongitude());
		double Right = Math.max(TopLeft.getLongitude(), BottomRight.getLongitude());
		TopLeft.set(Top, Left);
		BottomRight.set(Bottom, Right);
	}

	public GPSPoint_t getTopLeft() {
		return TopLeft;
	}

	public void setTopLeft(GPSPoint_t TopLeft) {
		// Copies into the held point instead of replacing it, so references already handed out by
		// getTopLeft() follow the change.
		this.TopLeft.set(TopLeft);
	}

	public GPSPoint_t getBottomRight() {
		return BottomRight;
	}

	public void setBottomRight(GPSPoint_t BottomRight) {
		this.BottomRight.set(BottomRight);
	}

	public GPSPoint_t getDisplayCenter() {
		return DisplayCenter;
	}

	public int getDisplayZoomLevel() {
		return DisplayZoomLevel;
	}

	public void setDisplayZoomLevel(int DisplayZoomLevel) {
		this.DisplayZoomLevel = DisplayZoomLevel;
	}

	public int getGrapZoomLevel() {
		return GrapZoomLevel;
	}

	public void setGrapZoomLevel(int GrapZoomLevel) {
		this.GrapZoomLevel = GrapZoomLevel;
	}

	public int getDisplayType() {
		return DisplayType;
	}

	/** The main kind is the low byte of the display type. */
	public void setMainDisplayType(int Type) {
		// Keeps the higher bits and replaces the low byte: 0x0203 with Type 1 gives 0x0201.
		DisplayType = (DisplayType & ~0xFF) | Type;
	}

	/** The overlay kind stands above the low byte; 0 for none. */
	public void setSubDisplayType(int Type) {
		// Keeps the low byte and shifts Type above it: 0x0201 with Type 5 gives 0x0501, and Type 0
		// leaves only the main kind.
		DisplayType = (DisplayType & 0xFF) | (Type << 8);
	}

	public boolean isSplit() {
		return Split;
	}

	public void setSplit(boolean Split) {
		this.Split = Split;
	}

	public int getSplitW() {
		return SplitW;
	}

	public void setSplitW(int SplitW) {
		this.SplitW = SplitW;
	}

	public int getSplitH() {
		return SplitH;
	}

	public void setSplitH(int SplitH) {
		this.SplitH = SplitH;
	}

	public boolean isFollowSharedPos() {
		return FollowSharedPos;
	}

	public void setFollowSharedPos(boolean FollowSharedPos) {
		this.FollowSharedPos = FollowSharedPos;
	}

	public boolean isUpdateSharedPos() {
		return UpdateSharedPos;
	}

	public void setUpdateSharedPos(boolean UpdateSharedPos) {
		this.UpdateSharedPos = UpdateSharedPos;
	}

	public String getCachePath() {
		return CachePath;
	}

	public void setCachePath(String CachePath) {
		this.CachePath = CachePath;
	}

	public int getThreadDelay() {
		return ThreadDelay;
	}

	public void setThreadDelay(int ThreadDelay) {
		this.ThreadDelay = ThreadDelay;
	}

	public int getNbDownloadPerFromType(int FromType) {
		// FromType must be an index inside the array; any other value throws
		// ArrayIndexOutOfBoundsException.
		return NbDownloadPerFromType[FromType];
	}

	public void setNbDownloadPerFromType(int FromType, int Nb) {
		NbDownloadPerFromType[FromType] = Nb;
	}

	public boolean isSubSamplingAllowed() {
		return SubSamplingAllowed;
	}

	public void setSubSamplingAllowed(boolean SubSamplingAllowed) {
		this.SubSamplingAllowed = SubSamplingAllowed;
	}

	/**
	 * The list itself is returned, so changes made through it are what save() writes.
	 */
	public Vector getProxyList() {
		return ProxyList;
	}

	public String getProxyListAsText() {
		// Joined with single spaces, e.g. [a:1, b:2] gives "a:1 b:2", and an empty list gives "".
		return String.join(" ", ProxyList);
	}

	/** Proxies as host:port, separated by spaces or ';'. */
	public void setProxyList(String List) {
		// Clearing first makes the text replace the whole list. Trimming stops leading blanks from
		// giving an empty first token, so " a:1 ; b:2" gives [a:1, b:2]. An empty text leaves the
		// list empty, because its single "" token is skipped.
		ProxyList.clear();
		for (String proxy : List.trim().split("[;\\s]+"))
			if (!proxy.equals(""))
				ProxyList.add(proxy);
	}

	public String getMainProxyName() {
		return MainProxyName;
	}

	public void setMainProxyName(String MainProxyName) {
		// Trimmed so that a blank entry counts as empty, and apply() then builds the no-argument
		// Proxy_t.
		this.MainProxyName = MainProxyName.trim();
	}

	public int getDisplayUnit() {
		return DisplayUnit;
	}

	public void setDisplayUnit(int DisplayUnit) {
		this.DisplayUnit = DisplayUnit;
	}

	public int getSaveFormat() {
		return SaveFormat;
	}

	public void setSaveFormat(int SaveFormat) {
		this.SaveFormat = SaveFormat;
	}

	public String getSaveFormatExt() {
		// SaveFormat indexes GMImage_t's tables directly, so it must lie within their bounds.
		return GMImage_t.SAVEFORMAT_EXT[SaveFormat];
	}

	public String getSaveFormatName() {
		return GMImage_t.SAVEFORMAT_NAME[SaveFormat];
	}

	public int getSaveQuality() {
		return SaveQuality;
	}

	public void setSaveQuality(int SaveQuality) {
		this.SaveQuality = SaveQuality;
	}

	public boolean isDither() {
		return Dither;
	}

	public void setDither(boolean Dither) {
		this.Dither = Dither;
	}

	public boolean isFixMaps() {
		return FixMaps;
	}

	public void setFixMaps(boolean FixMaps) {
		this.FixMaps = FixMaps;
	}

	public String getDefaultGrabPath() {
		return DefaultGrabPath;
	}

	public void setDefaultGrabPath(String DefaultGrabPath) {
		this.DefaultGrabPath = DefaultGrabPath;
	}

	public String getDefaultTrackPath() {
		return DefaultTrackPath;
	}

	public void setDefaultTrackPath(String DefaultTrackPath) {
		this.DefaultTrackPath = DefaultTrackPath;
	}

	public String getDefaultProjectPath() {
		return DefaultProjectPath;
	}

	public void setDefaultProjectPath(String DefaultProjectPath) {
		this.DefaultProjectPath = DefaultProjectPath;
	}

	public GPSPointManager_t getGPSPointManager() {
		return GPSPointManager;
	}

	public SharedPositionManager_t getSharedPosMgr() {
		return SharedPosMgr;
	}
}
