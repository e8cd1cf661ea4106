/*
 * Chooses each Main Display item in turn and waits until the StandIn has counted at least 12
 * requests with that kind's URL fragment and the kind's cache folder at zoom 06 holds tiles with
 * the expected extension. For each kind it also checks that the Sub Display overlays are enabled
 * just when the kind is marked "1" in the table. Last it puts the Yahoo Road overlay on Open
 * Aerial and checks the display type value, the overlay's own requests and its cache folder.
 */
package SelneLin.pkg;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Job 9: each main kind asks for its own tiles and caches them apart; overlays on satellite kinds. */
public class MapKindsTest {

	/**
	 * True when some subfolder's first listed file has the extension; a missing folder lists as
	 * null and gives false. Only the first entry of each subfolder is checked.
	 */
	static boolean has(File dir, String ext) {
		String[] cols = dir.list();
		if (cols != null)
			for (String c : cols) {
				String[] tiles = new File(dir, c).list();
				if (tiles != null && tiles.length > 0 && tiles[0].endsWith(ext))
					return true;
			}
		return false;
	}

	@Test
	public void mainKindsAndOverlays() throws Exception {
		StandIn stub = new StandIn(Gui.tempDir());
		// The language first in a template, and no language: its parameter is left empty.
		File home = stub.home("<DisplayType>12</DisplayType>\n<Language></Language>\n"
				+ "<UrlVersion2>http://mt*RND*.google.example/mt?hl=*LAN*&x=*GMX*&y=*GMY*&z=*ZM*</UrlVersion2>\n");
		SelneLin_2 frame = Gui.start(home);
		try {
			// Menu item, satellite kind, request, cache folder, extension.
			String[][] kinds = {{"Google - Satellite", "1", "google.example/kh.jpg", "GM/kh", ".jpg"},
					{"Google - Road", "0", "google.example/mt?hl=&x=", "GM/mt", ".png"},
					{"Google - Terrain", "0", "google.example/rl.jpg", "GM/rl", ".jpg"},
					{"Open Aerial", "1", "openstreetmap.example/kh?", "OMS/kh", ".png"},
					{"OpenStreetMap", "0", "openstreetmap.example/mt?", "OMS/mt", ".png"},
					{"OpenStreetMap - MAPNIK", "0", "openstreetmap.example/mapnik?", "OMS/MAPNIK/mt", ".png"},
					{"OpenStreetMap - CYCLE MAP", "0", "openstreetmap.example/cyclemap?", "OMS/CYCLEMAP/mt", ".png"},
					{"OpenStreetMap - PISTE", "0", "openstreetmap.example/piste?", "OMS/PISTE/mt", ".png"},
					{"Yahoo - Satellite", "1", "yahoo.example/kh.jpg", "YM/kh", ".jpg"},
					{"Yahoo - Road", "0", "yahoo.example/mt?", "YM/mt", ".png"},
					{"Virtual Earth - Satellite", "1", "virtualearth.example/kh.jpg", "VE/kh", ".jpg"},
					{"Virtual Earth - Road", "0", "virtualearth.example/mt?", "VE/kh", ".png"},
					{"Virtual Earth - Satellite + Road", "0", "virtualearth.example/tt.jpg", "VE/tt", ".png"}};
			for (String[] k : kinds) {
				Gui.onEdt(Gui.menu(frame, "Main Display", k[0])::doClick);
				// A kind passes only when both its requests and its cached files have appeared;
				// the 30-second limit of waitFor applies to each kind.
				Gui.waitFor(() -> stub.count(k[2]) >= 12 && has(new File(home, "SelneLinCache/" + k[3] + "/06"), k[4]), k[0]);
				assertEquals(k[0], k[1].equals("1"), Gui.menu(frame, "Sub Display", "Google - Road").isEnabled());
				assertEquals(k[0], k[1].equals("1"), Gui.menu(frame, "Sub Display", "Yahoo - Road").isEnabled());
			}

			// On a satellite kind, the overlay's tiles come too and are merged over the main ones.
			Gui.onEdt(Gui.menu(frame, "Main Display", "Open Aerial")::doClick);
			Gui.onEdt(Gui.menu(frame, "Sub Display", "Yahoo - Road")::doClick);
			// The main kind stays in the low byte and the overlay is shifted 8 bits up: 11 + (23
			// << 8) = 11 + 5888 = 5899.
			assertEquals(11 + (23 << 8), Gui.config(frame).getDisplayType());
			// The overlay asks for yahoo.example/tt tiles and caches them under YM/tt, apart from
			// the Open Aerial ones.
			Gui.waitFor(() -> stub.count("yahoo.example/tt?") >= 12 && has(new File(home, "SelneLinCache/YM/tt/06"), ".png"), "the overlay");
			Gui.onEdt(Gui.menu(frame, "Sub Display", "None")::doClick);
			// None removes the overlay bits and leaves the main kind 11.
			assertEquals(11, Gui.config(frame).getDisplayType());
		} finally {
			Gui.close(frame);
			stub.stop();
		}
	}
}
