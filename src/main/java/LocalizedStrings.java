/*
 * Loads a table of UI strings from a locale resource on the first getString call and serves them
 * by index. The lookup tries the full microedition.locale, then its first two characters, then
 * /en.loc.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocalizedStrings {
	private static String[] strings;
	private static boolean loaded;
	private static boolean loadFailed;
	public static char decimalSeparator = '.';
	
	public static final String getString(int code) {
		// On failure loaded stays false, so every call retries the lookup and returns an empty
		// string until a load succeeds.
		if(!loaded) {
			try {
				InputStream stream = null;
				String locale = System.getProperty("microedition.locale");
				if(locale != null) {
					String path = new StringBuffer().append("/").append(locale).append(".loc").toString();
					stream = path.getClass().getResourceAsStream(path);
					// fall back to the language part of the locale, e.g. "de" for "de-DE"
					if(stream == null && locale.length() > 2) {
						String languagePath = new StringBuffer().append("/").append(locale.substring(0, 2)).append(".loc").toString();
						stream = languagePath.getClass().getResourceAsStream(languagePath);
					}
				}
				if(stream == null) {
					stream = "/en.loc".getClass().getResourceAsStream("/en.loc");
				}
				if(stream != null) {
					try {
						load(new DataInputStream(stream));
					} finally {
						stream.close();
					}
					loaded = true;
					loadFailed = false;
				}
				else {
					loadFailed = true;
				}
			}catch(Exception e) {
				loadFailed = true;
			}
			if(loadFailed) {
				return "";
			}
		}
		// code must be below the string count read from the resource, or the array index fails.
		return strings[code];
	}
	
	/**
	 * Reads in order: an int count and that many UTF strings; an int count of key/value UTF pairs;
	 * an int count of groups, each holding an unsigned-byte entry count, the entries, and one
	 * fewer unsigned-byte bounds. Fixed trailing UTF and char fields follow, the third char being
	 * the decimal separator.
	 */
	private static void load(DataInput in) throws IOException {
		try {
			int stringCount = in.readInt();
			String[] texts = new String[stringCount];
			for(int i = 0; i < stringCount; i++) {
				texts[i] = in.readUTF();
			}
			strings = texts;
			
			int pairCount = in.readInt();
			String[] keys = new String[pairCount];
			String[] values = new String[pairCount];
			for(int i = 0; i < pairCount; i++) {
				keys[i] = in.readUTF();
				values[i] = in.readUTF();
			}
			
			int groupCount = in.readInt();
			String[][] groupTexts = new String[groupCount][];
			short[][] groupBounds = new short[groupCount][];
			for(int i = 0; i < groupCount; i++) {
				int entryCount = in.readUnsignedByte();
				String[] entries = new String[entryCount];
				for(int j = 0; j < entryCount; j++) {
					entries[j] = in.readUTF();
				}
				// An entry count of 0 makes this size negative, and the resulting exception is
				// rethrown below as an IOException.
				short[] bounds = new short[entryCount - 1];
				for(int j = 0; j < entryCount - 1; j++) {
					bounds[j] = (short) in.readUnsignedByte();
				}
				groupTexts[i] = entries;
				groupBounds[i] = bounds;
			}
			
			in.readUTF();
			in.readUTF();
			in.readChar();
			in.readChar();
			decimalSeparator = in.readChar();
			in.readChar();
			in.readChar();
			in.readChar();
			in.readChar();
			in.readUTF();
			String extra = in.readUTF();
			// A non-empty field here announces three further UTF strings.
			if(extra.length() > 0) {
				in.readUTF();
				in.readUTF();
				in.readUTF();
			}
			loaded = true;
			loadFailed = false;
		}catch(IOException e) {
			throw e;
		}catch(Exception e) {
			throw new IOException(e.toString());
		}
	}
}
