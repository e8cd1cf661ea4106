package SelneLin.pkg;

import java.util.Vector;

/**
 * Points drawn over the map by DisplayPanel_t (the shared positions). The Vector is synchronized,
 * as the points are added and removed while the panel paints them.
 */
public class GPSPointManager_t {

	private Vector Points = new Vector();

	public void add(GPSPoint_t Point) {
		Points.add(Point);
	}

	public void remove(GPSPoint_t Point) {
		Points.remove(Point);
	}

	/**
	 * Vector.get throws ArrayIndexOutOfBoundsException when a remove from another thread shrinks
	 * the list after size().
	 */
	public GPSPoint_t get(int idx) {
		return (GPSPoint_t) Points.get(idx);
	}

	public int size() {
		return Points.size();
	}
}
