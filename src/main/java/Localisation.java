import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Languages, strings and raw resources. Languages are listed in /lang/languages.txt as
 * "code=name" lines, and each has a table /lang/code.txt of "id=text" lines ("\n" is a line
 * break). Every other resource is the file /r/id, named by its decimal id.
 */
public final class Localisation {
	public static boolean testMode;
	public static boolean stopped;
	public static boolean batchLoading;
	/** The chosen language, or -1 before one is chosen */
	public static int language = -1;
	public static String[] languageCodes;
	public static String[] languageNames;
	public static int[] languageItems;
	public static int[][] languageResources;
	/** Raw bytes of preloaded resources, by id */
	public static Hashtable cache = new Hashtable();
	private static Hashtable strings = new Hashtable();

	/** Reads the language list; a single language is chosen at once. */
	public static void init() {
		String[] lines = lines(read("/lang/languages.txt"));
		int count = lines.length;
		languageCodes = new String[count];
		languageNames = new String[count];
		languageItems = new int[count];
		languageResources = new int[count][];
		for (int i = 0; i < count; i++) {
			int eq = lines[i].indexOf('=');
			// Each line must hold '='; the name is everything after the first one.
			languageCodes[i] = lines[i].substring(0, eq);
			languageNames[i] = lines[i].substring(eq + 1);
			languageItems[i] = i;
			// Each language gets its own array so load can tell them apart by identity.
			languageResources[i] = new int[]{i};
		}
		// With one language there is nothing to ask, so it is chosen now.
		if (count == 1) {
			select(0);
		}
	}

	/** Chooses the language with this code; null or an unknown code changes nothing. */
	public static void setLocale(String code) {
		// No break: with a repeated code the last match is chosen.
		for (int i = 0; code != null && i < languageCodes.length; i++) {
			if (code.equals(languageCodes[i])) {
				select(i);
			}
		}
	}

	/** Chooses a language when given one of languageResources, otherwise preloads the ids. */
	public static void load(int[] ids) {
		for (int i = 0; i < languageResources.length; i++) {
			// Compared by reference: an equal array built elsewhere is treated as ids to preload.
			if (ids == languageResources[i]) {
				select(i);
				return;
			}
		}
		for (int i = 0; i < ids.length; i++) {
			byte[] data = read("/r/" + ids[i]);
			// Missing files are skipped here; loadStream throws if the id is asked for later.
			if (data != null) {
				cache.put(new Integer(ids[i]), data);
			}
		}
	}

	public static void releaseIds(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			release(ids[i]);
		}
	}

	public static void release(int id) {
		cache.remove(new Integer(id));
	}

	private static void select(int index) {
		language = index;
		// Old strings are dropped first, so ids absent from the new file read as "?id".
		strings.clear();
		String[] lines = lines(read("/lang/" + languageCodes[index] + ".txt"));
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			// Lines starting with '#' or with nothing before '=' are skipped; a key that is not a
			// number throws.
			if (eq > 0 && lines[i].charAt(0) != '#') {
				// The two characters backslash and n become a real line break.
				String text = BoolParser.replace(lines[i].substring(eq + 1), "\\n", "\n");
				strings.put(new Integer(Integer.parseInt(lines[i].substring(0, eq))), text);
			}
		}
	}

	/** The text of the id in the chosen language, or "?id" when it has none. */
	public static String getString(int id) {
		String text = (String) strings.get(new Integer(id));
		return text == null ? "?" + id : text;
	}

	public static int[] getIntArray(int id) {
		DataInputStream in = loadStream(id);
		try {
			int[] values = new int[in.readInt()];
			for (int i = 0; i < values.length; i++) {
				values[i] = in.readInt();
			}
			return values;
		} catch (IOException e) {
			throw new IllegalArgumentException("bad int array " + id);
		}
	}

	/** A stream over the resource's bytes; it stays valid after the id is released. */
	public static DataInputStream loadStream(int id) {
		byte[] data = (byte[]) cache.get(new Integer(id));
		// Cached bytes come first; otherwise the file is read again on every call.
		if (data == null) {
			data = read("/r/" + id);
		}
		if (data == null) {
			throw new IllegalArgumentException("no resource " + id);
		}
		// The stream wraps the byte array itself, so removing it from the cache leaves the stream
		// readable.
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	public static Image loadImage(int id) {
		return Images.load(id);
	}

	private static byte[] read(String path) {
		InputStream in = Localisation.class.getResourceAsStream(path);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			// Stops at end of stream; a read of 0 also ends it.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	private static String[] lines(byte[] data) {
		String text;
		try {
			text = new String(data, "UTF-8");
		} catch (IOException e) {
			// Falls back to the platform encoding if UTF-8 is unsupported.
			text = new String(data);
		}
		java.util.Vector found = new java.util.Vector();
		int from = 0;
		while (from < text.length()) {
			int end = text.indexOf('\n', from);
			if (end == -1) {
				end = text.length();
			}
			// Trimming also strips a trailing '\r' from CRLF files; blank lines are dropped.
			String line = text.substring(from, end).trim();
			if (line.length() > 0) {
				found.addElement(line);
			}
			from = end + 1;
		}
		String[] result = new String[found.size()];
		found.copyInto(result);
		return result;
	}
}
