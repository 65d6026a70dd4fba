import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Decodes image resources.
 */
public final class Images {
	/** Decodes the image resource; a missing or broken one throws, naming the id. */
	public static Image load(int id) {
		try {
			// Goes through Localisation, so a preloaded copy is used when one is cached.
			return Image.createImage(Localisation.loadStream(id));
		} catch (IOException e) {
			throw new IllegalArgumentException("bad image " + id);
		}
	}
}
