/**
 * String helpers: JAD flag parsing, %Ns templates and replace-all.
 */
public final class BoolParser {
	/** True for "true", "yes", "on" or "1" in any case; null gives false. */
	public static boolean parse(String s) {
		if (s == null) {
			return false;
		}
		// Trimmed and lower-cased first, so " Yes " counts as true.
		s = s.trim().toLowerCase();
		return s.equals("true") || s.equals("yes") || s.equals("on") || s.equals("1");
	}

	/** Replaces each %Ns in the template with args[N]. */
	public static String format(String template, String[] args) {
		for (int i = 0; i < args.length; i++) {
			// Placeholders are replaced in index order, so a %1s brought in by args[0] is itself
			// replaced by args[1].
			template = replace(template, "%" + i + "s", args[i]);
		}
		return template;
	}

	/** Replaces every occurrence of find; a null source stays null and a null replacement is empty. */
	public static String replace(String src, String find, String with) {
		if (src == null) {
			return null;
		}
		if (with == null) {
			with = "";
		}
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int at;
		while ((at = src.indexOf(find, from)) != -1) {
			sb.append(src.substring(from, at)).append(with);
			// Search resumes after the match, so inserted text is never searched again.
			from = at + find.length();
		}
		return sb.append(src.substring(from)).toString();
	}
}
