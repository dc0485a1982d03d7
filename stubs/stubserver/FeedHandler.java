/*
 * Stand-in for the phone book's web service (test fixture, not product code): answers the WBXML
 * requests of POST /asynchandler.ashx. It reads a <clientfeed> with kXML2's WbxmlParser and writes
 * the answer with kXML2's WbxmlSerializer, both with the code tables of the client's
 * ProtocolStrings. Presence pushes are stored; PRESENCE, CONTACTINITIAL, CONTACT, GEO and PROFILE
 * are answered from StubState; other actions get <error id="400">.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class FeedHandler {

	private static String[] tagNames, attributeNames, enumNames, htmlTags, paletteKeys, noStrings;

	/** The client's ProtocolStrings sits in the default package, so it is read by reflection. */
	private static synchronized void loadTables() {
		if (tagNames != null) return;
		try {
			Class<?> c = Class.forName("ProtocolStrings");
			tagNames = (String[]) c.getField("tagNames").get(null);
			attributeNames = (String[]) c.getField("attributeNames").get(null);
			enumNames = (String[]) c.getField("enumNames").get(null);
			htmlTags = (String[]) c.getField("htmlTags").get(null);
			paletteKeys = (String[]) c.getField("paletteKeys").get(null);
			noStrings = (String[]) c.getField("noStrings").get(null);
		} catch (Exception e) {
			throw new IllegalStateException("ProtocolStrings not on the class path", e);
		}
	}

	/** One parsed request document. */
	static final class Feed {
		String clientVersion, action, continuation;
		Long gmtOffsetMillis;
		final List<String[]> params = new ArrayList<String[]>();
		final List<Object[]> pushes = new ArrayList<Object[]>(); // {Integer availability, String message, Loc}

		String param(String name) {
			for (String[] p : params) {
				if (p[0].equals(name)) return p[1];
			}
			return null;
		}
	}

	private final StubState state;

	FeedHandler(StubState state) {
		this.state = state;
		loadTables();
	}

	/** Handles one request body of the given user; returns the WBXML answer and a log line in log[0]. */
	byte[] handle(StubState.User user, InputStream body, String[] log) throws IOException {
		Feed feed;
		try {
			feed = parse(body);
		} catch (XmlPullParserException e) {
			log[0] = "unreadable WBXML: " + e.getMessage();
			return null;
		}
		if (feed.gmtOffsetMillis != null) {
			synchronized (state) {
				user.gmtOffsetSeconds = Long.valueOf(feed.gmtOffsetMillis.longValue() / 1000L);
			}
		}
		for (Object[] p : feed.pushes) {
			state.applyPresence(user, (Integer) p[0], (String) p[1], (StubState.Loc) p[2]);
		}
		log[0] = (feed.action != null ? feed.action : feed.continuation != null ? "continuation" : "(no request)")
				+ (feed.pushes.isEmpty() ? "" : " +" + feed.pushes.size() + " push");
		return answer(user, feed);
	}

	// ---------------------------------------------------------------- reading

	static WbxmlParser newParser() {
		loadTables();
		WbxmlParser p = new WbxmlParser();
		p.setTagTable(0, tagNames);
		p.setAttrStartTable(0, attributeNames);
		p.setAttrValueTable(0, enumNames);
		p.setTagTable(1, htmlTags);
		p.setAttrStartTable(1, paletteKeys);
		p.setAttrValueTable(1, noStrings);
		return p;
	}

	static Feed parse(InputStream in) throws XmlPullParserException, IOException {
		WbxmlParser p = newParser();
		p.setInput(in, null);
		Feed f = new Feed();
		boolean inRequest = false;
		int ev;
		while ((ev = p.next()) != XmlPullParser.END_DOCUMENT) {
			String name = p.getName();
			if (ev == XmlPullParser.START_TAG) {
				if ("client".equals(name)) {
					f.clientVersion = p.getAttributeValue("", "clientver");
					try {
						f.gmtOffsetMillis = Long.valueOf(p.getAttributeValue("", "gmtoffset"));
					} catch (NumberFormatException e) {
						// left unknown
					}
				} else if ("request".equals(name)) {
					inRequest = true;
					f.action = p.getAttributeValue("", "action");
					f.continuation = p.getAttributeValue("", "continuation");
				} else if ("param".equals(name) && inRequest) {
					String pname = p.getAttributeValue("", "name");
					f.params.add(new String[] { pname, p.nextText().trim() });
				} else if ("presence".equals(name) && !inRequest) {
					f.pushes.add(parsePresence(p));
				}
			} else if (ev == XmlPullParser.END_TAG && "request".equals(name)) {
				inRequest = false;
			}
		}
		return f;
	}

	/** The availability code of an element's availability_X flag or availability="X" attribute. */
	private static Integer availability(XmlPullParser p) {
		for (int i = 0; i < StubState.AVAILABILITY.length; i++) {
			if (p.getAttributeValue("", "availability_" + StubState.AVAILABILITY[i]) != null) return Integer.valueOf(i);
		}
		String a = p.getAttributeValue("", "availability");
		if (a == null) return null;
		if (a.equalsIgnoreCase("ONLINE")) return Integer.valueOf(1);
		for (int i = 0; i < StubState.AVAILABILITY.length; i++) {
			if (StubState.AVAILABILITY[i].equalsIgnoreCase(a)) return Integer.valueOf(i);
		}
		return Integer.valueOf(3);
	}

	private static Object[] parsePresence(WbxmlParser p) throws XmlPullParserException, IOException {
		Integer availability = availability(p);
		String message = null;
		StubState.Loc loc = null;
		int depth = p.getDepth();
		int ev;
		while (!((ev = p.next()) == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (ev == XmlPullParser.END_DOCUMENT) break;
			if (ev != XmlPullParser.START_TAG) continue;
			if ("location".equals(p.getName())) {
				loc = parseLocation(p);
			} else if ("message".equals(p.getName())) {
				message = text(p);
			}
		}
		return new Object[] { availability, message, loc };
	}

	private static StubState.Loc parseLocation(WbxmlParser p) throws XmlPullParserException, IOException {
		StubState.Loc l = new StubState.Loc();
		l.cellid = p.getAttributeValue("", "cellid");
		l.lac = p.getAttributeValue("", "lac");
		l.mcc = p.getAttributeValue("", "mcc");
		l.mnc = p.getAttributeValue("", "mnc");
		l.lat = toDouble(p.getAttributeValue("", "lat"));
		l.lon = toDouble(p.getAttributeValue("", "long"));
		if (l.lat == null || l.lon == null) l.lat = l.lon = null;
		Double acc = toDouble(p.getAttributeValue("", "accuracy"));
		if (acc != null) l.accuracy = Integer.valueOf(acc.intValue());
		Double ts = toDouble(p.getAttributeValue("", "timestamp"));
		if (ts != null) {
			long t = ts.longValue();
			l.timestamp = Long.valueOf(t > 100000000000L ? t / 1000L : t); // the client may send milliseconds
		}
		for (int i = 0; i < StubState.SHARING.length; i++) {
			if (p.getAttributeValue("", "sharing_" + StubState.SHARING[i]) != null) l.sharing = Integer.valueOf(i);
		}
		String[] sources = { "MANUAL", "GPS", "SERVER" };
		for (String s : sources) {
			if (p.getAttributeValue("", "geosource_" + s) != null) l.geosource = s;
		}
		l.text = text(p);
		return l;
	}

	/** The text of the current element up to its end tag (child elements are skipped). */
	private static String text(WbxmlParser p) throws XmlPullParserException, IOException {
		StringBuilder sb = new StringBuilder();
		int depth = p.getDepth();
		int ev;
		while (!((ev = p.next()) == XmlPullParser.END_TAG && p.getDepth() == depth)) {
			if (ev == XmlPullParser.END_DOCUMENT) break;
			if (ev == XmlPullParser.TEXT && p.getDepth() == depth) sb.append(p.getText());
		}
		return sb.toString();
	}

	private static Double toDouble(String s) {
		if (s == null || s.length() == 0) return null;
		try {
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- writing

	static WbxmlSerializer newSerializer(ByteArrayOutputStream out) throws IOException {
		loadTables();
		WbxmlSerializer s = new WbxmlSerializer();
		s.setTagTable(0, tagNames);
		s.setAttrStartTable(0, attributeNames);
		s.setAttrValueTable(0, enumNames);
		s.setTagTable(1, htmlTags);
		s.setAttrStartTable(1, paletteKeys);
		s.setAttrValueTable(1, noStrings);
		s.setOutput(out, "UTF-8");
		s.startDocument("UTF-8", null);
		return s;
	}

	private byte[] answer(StubState.User user, Feed feed) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WbxmlSerializer s = newSerializer(out);
		s.startTag("", "clientfeed");
		synchronized (state) {
			if (state.isNewer(feed.clientVersion)) {
				s.startTag("", "update");
				s.attribute("", "clientver", state.version);
				s.attribute("", "uri", state.versionUrl == null ? "" : state.versionUrl);
				s.attribute("", state.versionForce ? "force_TRUE" : "force_FALSE", "");
				s.text(state.versionText == null ? "A new version is available." : state.versionText);
				s.endTag("", "update");
			}
			s.startTag("", "response");
			s.attribute("", "timestamp", Long.toString(StubState.now()));
			String action = feed.action == null ? null : feed.action.toUpperCase(Locale.ROOT);
			if (action == null) {
				if (feed.continuation == null && feed.pushes.isEmpty()) error(s, 400, "No action given");
				// a continuation is never handed out, and a pure push needs no answer
			} else if (action.equals("PRESENCE")) {
				for (Map.Entry<String, String> link : user.links.entrySet()) {
					StubState.User other = state.user(link.getValue());
					if (other == null) continue;
					s.startTag("", "contact");
					s.attribute("", "uid", link.getKey());
					s.attribute("", "status_OK", "");
					presence(s, other, false);
					s.endTag("", "contact");
				}
			} else if (action.equals("CONTACTINITIAL")) {
				for (Map.Entry<String, String> link : user.links.entrySet()) {
					StubState.User other = state.user(link.getValue());
					if (other != null) contact(s, link.getKey(), other, false);
				}
			} else if (action.equals("CONTACT")) {
				for (String[] p : feed.params) {
					if (!p[0].equals("id")) continue;
					StubState.User other = state.user(user.links.get(p[1]));
					if (other != null) contact(s, p[1], other, false);
				}
			} else if (action.equals("PROFILE")) {
				contact(s, null, user, true);
			} else if (action.equals("GEO")) {
				geo(s, feed);
			} else {
				error(s, 400, "Unknown action " + feed.action);
			}
			s.endTag("", "response");
		}
		s.endTag("", "clientfeed");
		s.endDocument();
		return out.toByteArray();
	}

	private static void error(WbxmlSerializer s, int id, String text) throws IOException {
		s.startTag("", "error");
		s.attribute("", "id", Integer.toString(id));
		s.text(text);
		s.endTag("", "error");
	}

	/** A full <contact>; uid null for the user's own profile (then the location is not cut). */
	private void contact(WbxmlSerializer s, String uid, StubState.User u, boolean own) throws IOException {
		s.startTag("", "contact");
		if (uid != null) s.attribute("", "uid", uid);
		s.attribute("", "status_OK", "");
		s.attribute("", "user_TRUE", "");
		if (u.gmtOffsetSeconds != null) s.attribute("", "gmtoffset", u.gmtOffsetSeconds.toString());
		s.attribute("", "profilepath", u.login);
		data(s, "FN", u.display);
		for (String[] d : u.data) data(s, d[0], d[1]);
		if (u.avatarId != 0) {
			s.startTag("", "image");
			s.attribute("", "id", Long.toString(u.avatarId));
			s.attribute("", "type_PROFILE_PICTURE", "");
			s.endTag("", "image");
		}
		for (String[] a : u.addresses) {
			s.startTag("", "address");
			s.attribute("", "type_" + a[0], "");
			s.startTag("", "location");
			s.attribute("", "lat", a[1]);
			s.attribute("", "long", a[2]);
			s.text(a[3]);
			s.endTag("", "location");
			s.endTag("", "address");
		}
		presence(s, u, own);
		if (!u.onlineLives.isEmpty()) {
			s.startTag("", "onlinelives");
			for (String[] o : u.onlineLives) {
				s.startTag("", "onlinelife");
				s.attribute("", "iconid", o[0]);
				s.attribute("", "name", o[2]);
				s.attribute("", "uri", o[1]);
				s.endTag("", "onlinelife");
			}
			s.endTag("", "onlinelives");
		}
		s.startTag("", "lifestream");
		for (StubState.LsEntry e : u.lifestream) {
			s.startTag("", "lsentry");
			s.attribute("", "id", e.id);
			s.attribute("", "date", Long.toString(e.date));
			s.attribute("", "iconid", Long.toString(e.iconId));
			s.startTag("", "b");
			s.text(e.who);
			s.endTag("", "b");
			s.text(" " + e.text);
			s.endTag("", "lsentry");
		}
		s.endTag("", "lifestream");
		s.endTag("", "contact");
	}

	private static void data(WbxmlSerializer s, String type, String value) throws IOException {
		s.startTag("", "data");
		s.attribute("", "type", type);
		s.text(value);
		s.endTag("", "data");
	}

	private void presence(WbxmlSerializer s, StubState.User u, boolean own) throws IOException {
		s.startTag("", "presence");
		s.attribute("", "availability_" + StubState.AVAILABILITY[u.availability], "");
		s.attribute("", "name", u.display);
		s.attribute("", "timestamp", Long.toString(u.presenceTime));
		StubState.Loc l = own ? u.location : state.sharedLocation(u);
		// the client expects a position with every location, so one that could not be placed is left out
		if (l != null && l.lat != null) location(s, l, null);
		if (u.message != null) {
			// a cleared status goes out as a blank, which clears it on the client
			s.startTag("", "message");
			s.text(u.message.length() == 0 ? " " : u.message);
			s.endTag("", "message");
		}
		s.endTag("", "presence");
	}

	private static void location(WbxmlSerializer s, StubState.Loc l, StubState.Cell cell) throws IOException {
		s.startTag("", "location");
		if (l.cellid != null) {
			s.attribute("", "cellid", l.cellid);
			if (l.lac != null) s.attribute("", "lac", l.lac);
			if (l.mcc != null) s.attribute("", "mcc", l.mcc);
			if (l.mnc != null) s.attribute("", "mnc", l.mnc);
		}
		if (l.lat != null && l.lon != null) {
			s.attribute("", "lat", fmt(l.lat.doubleValue()));
			s.attribute("", "long", fmt(l.lon.doubleValue()));
		}
		if (l.accuracy != null) s.attribute("", "accuracy", l.accuracy.toString());
		if (cell != null) s.attribute("", "zoom", Integer.toString(Math.max(0, Math.min(127, cell.zoom))));
		if (l.timestamp != null) s.attribute("", "timestamp", l.timestamp.toString());
		s.text(l.text == null ? "" : l.text);
		s.endTag("", "location");
	}

	private static String fmt(double d) {
		String s = String.format(Locale.ROOT, "%.5f", d);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s + "0" : s;
	}

	/** GEO: the place of a cell, or of a position (reverse geocoding against the seeded cells). */
	private void geo(WbxmlSerializer s, Feed feed) throws IOException {
		String cid = feed.param("cid");
		Double lat = toDouble(feed.param("lat")), lon = toDouble(feed.param("long"));
		StubState.Cell c = null;
		if (cid != null) c = state.findCell(cid, feed.param("lac"), feed.param("mcc"), feed.param("mnc"));
		if (c == null && lat != null && lon != null) c = state.nearestCell(lat.doubleValue(), lon.doubleValue());
		StubState.Loc l = new StubState.Loc();
		l.timestamp = Long.valueOf(StubState.now());
		if (c != null) {
			StubState.placeIn(l, c);
		} else if (lat != null && lon != null) {
			// unknown area: the position itself, named by its coordinates
			l.lat = lat; l.lon = lon; l.accuracy = Integer.valueOf(5000);
			l.text = fmt(lat.doubleValue()) + ", " + fmt(lon.doubleValue());
		} else {
			return; // unknown cell and no position: no <location>, the client gets null
		}
		if (lat != null && lon != null && c != null && cid == null) {
			// a reverse geocode keeps the asked position and names the nearest place
			l.lat = lat; l.lon = lon;
		}
		location(s, l, c);
	}
}
