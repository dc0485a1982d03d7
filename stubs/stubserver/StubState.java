/*
 * Stand-in for the phone book's web service (test fixture, not product code): the in-memory state
 * of the loopback stand-in server, seeded from a plain text file (stubs/stubserver/seed.txt, whose
 * head describes the format). It holds the members, their presence, location and lifestream, the
 * per-user links from the phone's address-book UIDs to other members, the radio cells with their
 * places, and the newest client version.
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class StubState {

	/** Availability codes as the client stores them: 0 OFFLINE, 1 AVAILABLE, 2 BUSY, 3 UNKNOWN. */
	static final String[] AVAILABILITY = { "OFFLINE", "AVAILABLE", "BUSY", "UNKNOWN" };
	/** Sharing levels as the client codes them: 0 NOTHING, 1 COUNTRY, 2 CITY, 3 EXACT. */
	static final String[] SHARING = { "NOTHING", "COUNTRY", "CITY", "EXACT" };

	/** Lifestream icons (image ids served by the image endpoint). */
	static final long ICON_AVAILABILITY = 901, ICON_STATUS = 902, ICON_LOCATION = 903;
	private static final int MAX_LIFESTREAM = 20;

	/** A location: the position, the cell and the place text. */
	static final class Loc {
		String cellid, lac, mcc, mnc, text, geosource;
		Double lat, lon;
		Integer accuracy;
		Long timestamp; // seconds
		Integer sharing;
	}

	static final class Cell {
		String cellid, lac, mcc, mnc, place, city, country;
		double lat, lon;
		int zoom = 12;
		int accuracy = 1000;
	}

	static final class LsEntry {
		String id;
		long date; // seconds
		long iconId;
		String who, text; // rendered as <b>who</b> text
	}

	static final class User {
		String login, password, display;
		final List<String[]> data = new ArrayList<String[]>();
		final List<String[]> addresses = new ArrayList<String[]>(); // type, lat, long, place
		final List<String[]> onlineLives = new ArrayList<String[]>(); // icon id, uri, name
		long avatarId;
		String avatarFile;
		final Map<String, String> links = new LinkedHashMap<String, String>(); // UID -> login
		int availability = 3;
		String message;
		long presenceTime;
		Loc location;
		int sharing = 2;
		Long gmtOffsetSeconds;
		final LinkedList<LsEntry> lifestream = new LinkedList<LsEntry>();
		int entrySeq;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final List<Cell> cells = new ArrayList<Cell>();
	String version, versionUrl, versionText;
	boolean versionForce;
	private File baseDir;

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	// ---------------------------------------------------------------- seed file

	static StubState load(File file) throws IOException {
		StubState s = new StubState();
		s.baseDir = file.getAbsoluteFile().getParentFile();
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			Object block = null;
			String line;
			int no = 0;
			while ((line = r.readLine()) != null) {
				no++;
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#")) continue;
				String[] w = line.split("\\s+", 2);
				String key = w[0].toLowerCase();
				String rest = w.length > 1 ? w[1].trim() : "";
				try {
					if (key.equals("user")) {
						User u = new User();
						u.login = rest;
						u.display = rest;
						s.users.put(rest, u);
						block = u;
					} else if (key.equals("cell")) {
						String[] p = rest.split("\\s+");
						Cell c = new Cell();
						c.cellid = p[0]; c.lac = p[1]; c.mcc = p[2]; c.mnc = p[3];
						s.cells.add(c);
						block = c;
					} else if (key.equals("version")) {
						s.version = rest;
						block = s;
					} else if (block instanceof User) {
						s.userField((User) block, key, rest);
					} else if (block instanceof Cell) {
						cellField((Cell) block, key, rest);
					} else if (block == s) {
						if (key.equals("url")) s.versionUrl = rest;
						else if (key.equals("text")) s.versionText = rest;
						else if (key.equals("force")) s.versionForce = Boolean.parseBoolean(rest);
						else throw new IllegalArgumentException("unknown key");
					} else {
						throw new IllegalArgumentException("line outside a block");
					}
				} catch (RuntimeException e) {
					throw new IOException(file + ":" + no + ": cannot read \"" + line + "\" (" + e + ")");
				}
			}
		} finally {
			r.close();
		}
		long t = now();
		for (User u : s.users.values()) {
			u.presenceTime = t;
			if (u.location != null) u.location.timestamp = Long.valueOf(t);
			s.addEntry(u, ICON_AVAILABILITY, "is " + AVAILABILITY[u.availability].toLowerCase());
			if (u.message != null) s.addEntry(u, ICON_STATUS, "says: " + u.message);
		}
		return s;
	}

	private void userField(User u, String key, String rest) {
		if (key.equals("password")) {
			u.password = rest;
		} else if (key.equals("name")) {
			u.display = rest;
		} else if (key.equals("data")) {
			String[] p = rest.split("\\s+", 2);
			u.data.add(new String[] { p[0], p[1] });
		} else if (key.equals("avatar")) {
			String[] p = rest.split("\\s+", 2);
			u.avatarId = Long.parseLong(p[0]);
			if (p.length > 1) u.avatarFile = new File(baseDir, p[1]).getPath();
		} else if (key.equals("address")) {
			String[] p = rest.split("\\s+", 4);
			u.addresses.add(new String[] { p[0].toUpperCase(), p[1], p[2], p.length > 3 ? p[3] : "" });
		} else if (key.equals("availability")) {
			u.availability = indexOf(AVAILABILITY, rest);
		} else if (key.equals("message")) {
			u.message = rest;
		} else if (key.equals("sharing")) {
			u.sharing = indexOf(SHARING, rest);
		} else if (key.equals("location")) {
			String[] p = rest.split("\\s+", 3);
			Loc l = new Loc();
			if (p[0].equalsIgnoreCase("cell")) {
				Cell c = findCell(p[1], null, null, null);
				if (c == null) throw new IllegalArgumentException("cell " + p[1] + " must come before the user");
				placeIn(l, c);
			} else {
				l.lat = Double.valueOf(p[0]);
				l.lon = Double.valueOf(p[1]);
				l.text = p.length > 2 ? p[2] : "";
			}
			u.location = l;
		} else if (key.equals("link")) {
			String[] p = rest.split("\\s+");
			u.links.put(p[0], p[1]);
		} else if (key.equals("gmtoffset")) {
			u.gmtOffsetSeconds = Long.valueOf(rest);
		} else if (key.equals("onlinelife")) {
			String[] p = rest.split("\\s+", 3);
			u.onlineLives.add(new String[] { p[0], p[1], p.length > 2 ? p[2] : p[1] });
		} else {
			throw new IllegalArgumentException("unknown key");
		}
	}

	private static void cellField(Cell c, String key, String rest) {
		if (key.equals("lat")) c.lat = Double.parseDouble(rest);
		else if (key.equals("long")) c.lon = Double.parseDouble(rest);
		else if (key.equals("place")) c.place = rest;
		else if (key.equals("city")) c.city = rest;
		else if (key.equals("country")) c.country = rest;
		else if (key.equals("zoom")) c.zoom = Integer.parseInt(rest);
		else if (key.equals("accuracy")) c.accuracy = Integer.parseInt(rest);
		else throw new IllegalArgumentException("unknown key");
	}

	private static int indexOf(String[] names, String value) {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(value)) return i;
		}
		throw new IllegalArgumentException("one of " + java.util.Arrays.toString(names) + " expected");
	}

	// ---------------------------------------------------------------- queries and updates

	synchronized User user(String login) {
		return login == null ? null : users.get(login);
	}

	/** A cell by its numbers; lac, mcc and mnc are compared only when both sides have them. */
	synchronized Cell findCell(String cellid, String lac, String mcc, String mnc) {
		for (Cell c : cells) {
			if (c.cellid.equals(cellid) && same(c.lac, lac) && same(c.mcc, mcc) && same(c.mnc, mnc)) return c;
		}
		return null;
	}

	private static boolean same(String a, String b) {
		return a == null || b == null || a.equals(b);
	}

	/** The seeded cell nearest to a position, or null if none lies within 50 km. */
	synchronized Cell nearestCell(double lat, double lon) {
		Cell best = null;
		double bestKm = 50;
		for (Cell c : cells) {
			double km = distanceKm(lat, lon, c.lat, c.lon);
			if (km <= bestKm) {
				best = c;
				bestKm = km;
			}
		}
		return best;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** The cell a location lies in: by its cell numbers, else by its position. */
	synchronized Cell cellOf(Loc l) {
		Cell c = l.cellid == null ? null : findCell(l.cellid, l.lac, l.mcc, l.mnc);
		if (c == null && l.lat != null && l.lon != null) c = nearestCell(l.lat, l.lon);
		return c;
	}

	/** Gives a location a cell's numbers, position, accuracy and place name, as a GEO answer names a cell. */
	static void placeIn(Loc l, Cell c) {
		l.cellid = c.cellid; l.lac = c.lac; l.mcc = c.mcc; l.mnc = c.mnc;
		l.lat = c.lat; l.lon = c.lon; l.accuracy = c.accuracy;
		l.text = c.place != null ? c.place : c.city != null ? c.city : "";
	}

	/** A user's location as another member may see it, cut to the user's sharing level; null for nothing. */
	synchronized Loc sharedLocation(User u) {
		Loc l = u.location;
		if (l == null) return null;
		int sharing = l.sharing != null ? l.sharing.intValue() : u.sharing;
		if (sharing >= 3) return l;
		if (sharing <= 0) return null;
		Cell c = cellOf(l);
		Loc cut = new Loc();
		cut.timestamp = l.timestamp;
		if (sharing == 2) {
			// city: a position rounded to about 10 km, the city's name
			if (l.lat != null && l.lon != null) {
				cut.lat = Math.round(l.lat * 10) / 10.0;
				cut.lon = Math.round(l.lon * 10) / 10.0;
				cut.accuracy = Integer.valueOf(10000);
			}
			cut.text = c != null && c.city != null ? c.city : "";
		} else {
			// country: a position rounded to about 100 km, the country's name
			if (c == null || c.country == null || l.lat == null || l.lon == null) return null;
			cut.lat = (double) Math.round(l.lat);
			cut.lon = (double) Math.round(l.lon);
			cut.accuracy = Integer.valueOf(100000);
			cut.text = c.country;
		}
		return cut;
	}

	/** Stores a presence push of a user; each change becomes a lifestream entry. */
	synchronized void applyPresence(User u, Integer availability, String message, Loc loc) {
		long t = now();
		if (availability != null && availability.intValue() != u.availability) {
			u.availability = availability.intValue();
			addEntry(u, ICON_AVAILABILITY, "is " + AVAILABILITY[u.availability].toLowerCase());
		}
		if (message != null && !message.equals(u.message == null ? "" : u.message)) {
			u.message = message;
			addEntry(u, ICON_STATUS, message.trim().length() == 0 ? "cleared the status" : "says: " + message);
		}
		if (loc != null) {
			if (loc.timestamp == null) loc.timestamp = Long.valueOf(t);
			// cell numbers without a position: the cell's position and place, as GEO gives them
			Cell cell = loc.lat == null ? cellOf(loc) : null;
			if (cell != null) placeIn(loc, cell);
			Loc old = u.location;
			u.location = loc;
			// a place pinned by the user to a cell teaches the cell table
			if ("MANUAL".equals(loc.geosource) && loc.cellid != null && loc.lat != null && loc.lon != null) {
				learnCell(loc);
			}
			Loc seen = sharedLocation(u);
			String place = seen == null ? null : seen.text;
			String oldPlace = null;
			if (old != null) {
				u.location = old;
				Loc oldSeen = sharedLocation(u);
				oldPlace = oldSeen == null ? null : oldSeen.text;
				u.location = loc;
			}
			if (place != null && place.length() > 0 && !place.equals(oldPlace)) {
				addEntry(u, ICON_LOCATION, "is in " + place);
			}
		}
		u.presenceTime = t;
	}

	private void learnCell(Loc l) {
		Cell c = findCell(l.cellid, l.lac, l.mcc, l.mnc);
		if (c == null) {
			c = new Cell();
			c.cellid = l.cellid; c.lac = l.lac; c.mcc = l.mcc; c.mnc = l.mnc;
			Cell near = nearestCell(l.lat, l.lon);
			if (near != null) {
				c.city = near.city;
				c.country = near.country;
			}
			cells.add(c);
		}
		c.lat = l.lat;
		c.lon = l.lon;
		if (l.text != null && l.text.length() > 0) c.place = l.text;
	}

	private void addEntry(User u, long icon, String text) {
		LsEntry e = new LsEntry();
		e.id = u.login + "-" + (++u.entrySeq);
		e.date = now();
		e.iconId = icon;
		e.who = u.display;
		e.text = text;
		u.lifestream.addFirst(e);
		while (u.lifestream.size() > MAX_LIFESTREAM) u.lifestream.removeLast();
	}

	/** True if the seeded version is newer than the one the client reported. */
	synchronized boolean isNewer(String clientVersion) {
		if (version == null || clientVersion == null) return false;
		String[] a = version.split("\\."), b = clientVersion.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	private static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The user whose avatar has this image id, or null. */
	synchronized User avatarOwner(long id) {
		for (User u : users.values()) {
			if (u.avatarId == id) return u;
		}
		return null;
	}
}
