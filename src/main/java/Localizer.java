import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
* Localizer: Helper class responsible for providing localized strings.
**/
public final class Localizer
{
    // the string table.
    private static String[] strings;
    private static byte[]   buffer;

    //*****************************************************************
    /**
    * Returns the device's locale.
    */
    public static final String getLocale()
    {
		String language = ((MIDlet)
		GameCanvas.midlet).getAppProperty("Force-Locale");
		if (language == null)
		{
		      try{language = System.getProperty("microedition.locale");}
			  catch (Exception e) {
			  language = null;}
		}

		if (language == null)
		  language = "en";

		// Keeps the first two characters, so "en-US" gives "en". A value shorter than two
		// characters throws here.
		return language.substring(0, 2);
  	}

    //*****************************************************************
    /**
    * This method retrieves a Java Resource located in the app's JAR file. The resource name given
    * as argument is internally prepended withe locale sensitive prefix to form the full name of
    * the resource.
    * For example, if the locale of the handset is "en-US" and the resource name is "isupdate.xml"
    * then the full name of the resource will be "en_isupdate.xml".
    **/
    public static final InputStream openLocaleResource(String name)
    {
		InputStream inputStream = null;

		String localeName = getLocale();
		Class c = localeName.getClass();

		//try to load the localized resource with the full localeName, then the default locale
		inputStream = c.getResourceAsStream("/" + localeName + "_" + name);

		//final catch for base localization
		if(inputStream == null)
			inputStream = c.getResourceAsStream("/en_" + name);

		//final final catch for base localization
		if(inputStream == null)
			inputStream = c.getResourceAsStream("/" + name);

		return inputStream;
    }

	//*****************************************************************
    /**
    * Loads the string table from the given input stream into the game's byte tables.
    **/
    public static final String[] loadStrings(InputStream is) throws IOException
    {

		String[] newStrings = null;

		int i = 0;
		DataInputStream dis = new DataInputStream(is);
		String line;

		/* skip the leading short */
		readShort(dis);

		// The stream holds one short, then lines 0 to 176 for baseStrings, one skipped line, lines
		// 178 to 195 for wrappedStrings and lines 196 to 204 for extraStrings. Each line is a
		// little-endian length followed by that many bytes.
		if (GameCanvas.baseStrings == null) GameCanvas.baseStrings = new byte[177][];

		//we only need 177 lines
		for (i = 0; i < 177; i++)
		{
	    	line = readString(dis);
	    	GameCanvas.baseStrings[i] = toBytes(line);
			line = null;
		}
		/* skip one line */
		line = readString(dis);
		line = null;

		try
		{
			if (GameCanvas.wrappedStrings == null) GameCanvas.wrappedStrings = new byte[18][];

			for (i = 178; i < 196; i ++)
			{
				line = readString(dis);
				//store the number after the last comma
				GameCanvas.wrapLengths[i - 178] = Integer.parseInt(line.substring(
				line.lastIndexOf(',') + 1));

				String line2 = line.substring(0, line.lastIndexOf(','));
				GameCanvas.wrappedStrings[i - 178] = toBytes(line2);
				line = null;
				line2 = null;
			}

			if (GameCanvas.extraStrings == null) GameCanvas.extraStrings = new byte[10][];

			for (i = 196; i < 205; i ++)
			{
				line = readString(dis);
				GameCanvas.extraStrings[i - 196] = toBytes(line);
				line = null;
			}
		}
		catch (Exception e){System.out.println("Exception "+ e);}


		return newStrings;
    }


	//HELPERMETHODE
	public static final byte[] toBytes(String text)
	{
		// The array is one byte longer than the trimmed text, and its last byte is left 0.
		byte[] otherLine = new byte[text.trim().length() + 1];
		int i = 0;
		try{
		    char[] line = new char[text.trim().length()];
		    text.trim().getChars(0, text.trim().length(), line, 0);

			for (i = 0; i < text.trim().length(); i++)
			{
				switch(line[i])
				{
					//conversion part
					case ('\u00a1'):{otherLine[i] = 98;break;}
					case ('\u00c3'):{otherLine[i] = 98;break;}
					default:{
						//shift the range 0xBF-0xDF down to start at 94
						if(line[i] >= '\u00bf' && line[i] <= '\u00df')
						{
							if(line[i] == '\u00c1') otherLine[i] = 95;
							else{
								otherLine[i] = (byte)(line[i] - 191 + 94);
							}
						}
						else	otherLine[i] = (byte)line[i];
					}
			    }
		    }
		}
		catch(Exception e){}

		return otherLine;
	}

    //*****************************************************************
    /**
    * Loads the string table if it is not loaded yet. Always returns null.
    **/
    public static final String getString(int ordinal)
    {
		if (strings == null)
		{
			try
			{
			//load string table
			strings = loadStrings(openLocaleResource("base.str"));
			}

			//print exception to console and stop. We are doomed!
			catch (java.io.IOException ioe)
			{
			    System.err.println("FATAL: Failure to load localized string array: base.str");
			    System.err.println("Debug: " + ioe.getMessage());
			    ioe.printStackTrace();
			}

		}

		return null;
    }

  	/**
	* Reads a little-endian short.
	*/
	private static short readShort(DataInput di) throws IOException
	{
		int b1 = di.readByte();
		int b2 = di.readByte();
		// b1 is masked because readByte sign-extends, and b2 carries the sign. Bytes 0x34 then
		// 0x12 give 0x1234.
		return (short) ((b2 << 8) | (b1 & 0xff));
	}

	private static String readString(DataInputStream dis) throws IOException
	{
		short len = readShort(dis);
		if (buffer == null)
			buffer = new byte[256];
		if (buffer.length < len)
			buffer = new byte[(len/buffer.length + 1) * buffer.length];
		dis.readFully(buffer,0,len);
		return new String(buffer, 0, len);
    }

}
