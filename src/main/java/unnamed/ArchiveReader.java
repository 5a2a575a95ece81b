/*
 * Parses an in-memory archive into a table of byte arrays keyed by "/" plus each entry name, and
 * answers lookups from that table. The layout is read strictly in order: a UTF string, an int, a
 * short entry count, all names, then one length-prefixed blob per name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public class ArchiveReader {
   private Hashtable entries;

   public ArchiveReader(byte[] data) throws IOException {
      this.entries = new Hashtable();
      this.entries.clear();
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(byteStream);
      // header: a string and an int that are skipped, then the entry count
      in.readUTF();
      in.readInt();
      // The count is a signed short, so a negative value makes the array allocation below throw
      // NegativeArraySizeException.
      short count = in.readShort();
      String[] names = new String[count];

      for(int i = 0; i < count; ++i) {
         names[i] = in.readUTF();
      }

      // Blobs follow the names in the same order, so blob i belongs to names[i]; a repeated name
      // keeps only its last blob.
      for(int i = 0; i < count; ++i) {
         byte[] content = new byte[in.readInt()];
         // Throws EOFException if the data ends before the declared length.
         in.readFully(content);
         this.entries.put("/" + names[i], content);
      }

      try {
         in.close();
         byteStream.close();
         in = null;
         byteStream = null;
      } catch (Exception e) {
         ;
      }

      names = null;
   }

   public byte[] readEntry(String path) {
      // Returns null for an unknown key; the key must carry the leading slash, e.g. "/a.png".
      return (byte[])this.entries.get(path);
   }
}
