/*
 * Holds one status entry; read fills it from a stream in the order count, index, label, enabled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class StatusRecord {
   public int index;
   public int count;
   public String label;
   public boolean enabled;

   public void read(DataInputStream dis) throws IOException {
      this.count = dis.readInt();
      this.index = dis.readInt();
      this.label = dis.readUTF();
      this.enabled = dis.readBoolean();
   }
}
