import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class StringLoader {
   
   private static String[] strings;
   private static byte[] buffer;
   
   /**
    * Creates an input stream for the requested resource file. If the resource
    * wasn't found, a null value will be returned.
    * 
    * @param fileName The name of the resource file.
    * @return The input stream for the resource file, if not found then null.
    */
   public final static InputStream openResource( String fileName ) {
      // Any class loaded with the application will do; a String literal supplies one so resource
      // paths resolve from the jar root.
      Class clazz = "en".getClass( );
      InputStream is = clazz.getResourceAsStream( "/en_" + fileName );

      // Repeats the same lookup; only the later plain-name fallback differs.
      if( is == null ) {
         is = clazz.getResourceAsStream( "/en_" + fileName );
      }
      if( is == null ) {
         is = clazz.getResourceAsStream( "/" + fileName );
      }
      // Null when neither the prefixed nor the plain name exists.
      return is;
   }
   
   /**
    * Fills GameCanvas.textBytes with 117 entries and the 18 labels, then returns null instead of
    * an array.
    */
   public final static String [] loadTables(InputStream is) throws IOException {
      DataInputStream dis;
      
      dis = new DataInputStream(is);
      // The two-byte count is discarded because the loops below always read exactly 117 plus 1
      // plus 18 strings.
      readShort(dis); /* the stored count is read, the table sizes are fixed */
      if( GameCanvas.textBytes == null ) {
         GameCanvas.textBytes = new byte[ 117 ][ ];
      }
      for (int i = 0; i < 117; i++) {
         GameCanvas.textBytes[ i ] = toBytes( readString(dis));
      }
      readString(dis); /* skipped */
      if( GameCanvas.labelBytes == null ) {
         GameCanvas.labelBytes  = new byte[ 18 ][];
      }
      for (int i = 117; i < 135; i++) {
         String temp_st = readString(dis);
         // Each label ends in ",<number>"; the text after the last comma is parsed as its code, so
         // a label with no comma or a non-numeric tail throws.
         GameCanvas.labelCodes[ i-117 ] = Integer.parseInt( temp_st.substring( temp_st.lastIndexOf(',')+1 ) );
         temp_st = temp_st.substring( 0, temp_st.lastIndexOf(',') );
         GameCanvas.labelBytes[ i-117 ] = toBytes( temp_st );
      }

      return null;
  }
   
   public final static byte [] toBytes( String st ) {
      // The extra element stays zero, giving each array a trailing zero byte after the text.
      byte [] temp_bytes = new byte[ st.trim().length() + 1 ]; /* one spare byte after the trimmed text */
      char [] temp_chars = new char[ st.trim().length() ];
      st.trim().getChars( 0, st.trim().length(), temp_chars, 0 );
      for( int i = 0; i < st.trim().length(); i++ ) {
         if (temp_chars[i] == 161) {
            temp_bytes[i] = 98;
         } else if (temp_chars[i] >= 191 && temp_chars[i] <= 223) {
            if (temp_chars[i] == 193) {
               temp_bytes[i] = 1;
            } else {
               // Maps characters 191 to 223, except 193, onto 94 to 126; for example 200 becomes
               // 103.
               temp_bytes[i] = (byte) (temp_chars[i]-191+94);
            }
         } else {
            temp_bytes[i] = (byte)temp_chars[i];
         }
      }
      System.gc();   
      return temp_bytes;
   }
   
   public final static String getString(int index) {
      if (strings == null) {
         // Load the string table from the given resource file.
            try {
                loadTables(openResource( "base.str" ));
            } catch( IOException e ) {
               System.err.println(
                     "FATAL: Failure to load localized string array: "
                     + "base.str");
               System.err.println("Debug: " + e.getMessage());
               e.printStackTrace();
            }
         
      }
      
      // Always null; the call only triggers the one-time loading, and since strings is never
      // assigned, every call reloads.
      return null;   
   }
   
   private static short readShort(DataInput in) throws IOException {
      byte b1 = in.readByte();
      byte b2 = in.readByte();
      
      // Little-endian: the second byte is the high byte. Bytes 0x10 0x01 give 0x0110 = 272.
      return (short) (((b2 << 8) | (b1 & 0xFF)));
   }

   private static String readString(DataInputStream dis) throws IOException {
      short length;
      
      length = readShort(dis);
      if( buffer == null ) {
         buffer = new byte[ 256 ];
      }
      if( buffer.length < length ) {
         // Grows in whole multiples of the current size; from 256, a length of 300 gives (1 + 1) *
         // 256 = 512.
         buffer = new byte[ ( length / buffer.length + 1 ) * buffer.length ];
      }
      
      // A negative length read from the file makes readFully throw.
      dis.readFully( buffer, 0, length);
      
      // Decoded with the platform's default character encoding.
      return new String(buffer, 0, length);
  }
}
