/*
 * Chooses a two-letter language, finds resources for it with fallbacks, and fills the game's
 * string and hole tables from a little-endian binary stream. loadLocale sets the static locale
 * that openResource reads, so it must run first; loadStrings decodes each entry through
 * readString, which reuses one shared buffer, then converts it with toGameBytes.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LocaleResources {
    public static String locale = "en";
	private static byte[] buffer;
	
	public static final void loadLocale() {
		// Appliquer la langue si possible ...
		String loc = MiningCanvas.midlet.getAppProperty("Force-Locale");
		if (loc == null) {
			loc = System.getProperty("microedition.locale");
		}
        if (loc == null) locale = "en";
		else {
			loc = loc.substring(0, 2);
			if (loc.equals("fr") || loc.equals("it") ||
				loc.equals("de") || loc.equals("es")
			) {
                // ok locale, valid
				locale = loc;
			} else locale = "en";
		}
		return;
	}

    public static final InputStream openResource(String resName) {
        InputStream is;
		Class cls = locale.getClass();
		// With locale fr and name text, the lookups are /fr_text, then /en_text, then /text; null
		// comes back when none of them exists.
		final String id = locale + "_" + resName;
		is = cls.getResourceAsStream("/" + id);
		if (is == null) {
			final String id_en = "en_" + resName;
			is = cls.getResourceAsStream("/" + id_en);
		}
		if (is == null) is = cls.getResourceAsStream("/" + resName);
		return is;
	}
	
	public static final void loadStrings(InputStream is) throws IOException {
		DataInputStream dis = new DataInputStream(is);
		
		readShort(dis);
		if (MiningCanvas.strings == null) MiningCanvas.strings = new byte[117][];
		for (int i = 0; i < 117; i++) {
			String s = readString(dis);
			MiningCanvas.strings[i] = toGameBytes(s);
		}
		readString(dis);
		
		if (MiningCanvas.holeNames == null) MiningCanvas.holeNames = new byte[18][];
		// Entries 117 to 134 give the 18 holes as name,par: for Lake,4 the part after the last
		// comma gives par 4 and the rest gives the name Lake; holePars must already hold 18 slots.
		for (int i = 117; i < 135; i++) {
			String s = readString(dis);
			String par = s.substring(s.lastIndexOf(',')+1);
			MiningCanvas.holePars[i - 117] = Integer.parseInt(par);
			s = s.substring(0, s.lastIndexOf(','));
			MiningCanvas.holeNames[i - 117] = toGameBytes(s);
		}
	}
    public static final byte[] toGameBytes(String src) {
			final String str = src.trim();
			// One byte longer than the text, so the final byte stays zero; in the loop 0xc0 maps
			// to 95 and 0xdf to 126, while other chars keep only their low eight bits.
			byte[] raw = new byte[str.length()+1];
			final char[] ch = new char[str.length()];
			str.getChars(0, str.length(), ch, 0);
			for (int i = 0; i < str.length(); i++) {
				final char c = ch[i];
				if (c == 0xa1) raw[i] = (byte)98;
				else if ((c >= 0xbf) && (c <= 0xdf)) {
					if (c == 0xc1) raw[i] = (byte)1;
					else raw[i] = (byte)((c - 0xbf) + 94);
				} else raw[i] = (byte)c;
			}
			System.gc();
			return raw;
    }

	private static short readShort(DataInput dat) throws IOException {
		final int low = dat.readByte();
		final int high = dat.readByte();
		// The low byte comes first: bytes 0x34 then 0x12 give 0x1234; masking low stops its sign
		// from spreading into the high byte.
		return (short)((high << 8) | (low & 0xff));
	}

    private static String readString(DataInputStream dis) throws IOException {
        short len = readShort(dis);
        if (buffer == null) {
			buffer = new byte[256];
        }
        if (buffer.length < len) {
			// Grows to a multiple of the current size: len 300 with a 256-byte buffer gives 512.
			int neuLen = (len / buffer.length + 1) * buffer.length;
			buffer = new byte[neuLen];
        }
        dis.readFully(buffer, 0, len);
        return new String(buffer, 0, len, "ISO8859-1");
    }
}
