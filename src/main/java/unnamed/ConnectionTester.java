/*
 * Probes the server on background threads and records in static state whether any attempt
 * succeeded and which mode the first success used. waitForConnection starts one probe, secure
 * unless AppState.busy is set, then a plain probe a second later, then polls the shared flag.
 * getSecureFlag runs that wait only while no probe has succeeded yet. Once connected is true it
 * never resets, so later calls return at once.
 */
package unnamed;

import javax.microedition.io.HttpConnection;

public class ConnectionTester extends Thread {
   private static volatile boolean connected = false;
   /**
    * Keeps its default of true when no probe ever succeeds.
    */
   public static volatile boolean httpsEnabled = true;
   private boolean useHttps;

   // starts probe threads and waits up to about 30 seconds for the first success
   public static boolean waitForConnection() {
      if (!connected) {
         if (AppState.busy) {
            (new ConnectionTester(false)).start();
         } else {
            (new ConnectionTester(true)).start();
         }

         try {
            Thread.sleep(1000L);
         } catch (Exception e) {
            ;
         }

         (new ConnectionTester(false)).start();

         // Up to 600 polls of 50 ms each, about 30 s after the first 1 s sleep; on timeout it
         // returns false and the probe threads keep running.
         for(int i = 0; i < 600 && !connected; ++i) {
            try {
               Thread.sleep(50L);
               if (connected) {
                  break;
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      return connected;
   }

   public static boolean getSecureFlag() {
      if (!connected) {
         waitForConnection();
      }

      return httpsEnabled;
   }

   public ConnectionTester(boolean useHttps) {
      this.useHttps = useHttps;
   }

   public void run() {
      HttpConnection connection = null;

      try {
         try {
            connection = Packet.openConnection(AppState.serverUrl, this.useHttps);
            // Reading the response code forces the request; any exception leaves connected
            // unchanged and is only printed.
            connection.getResponseCode();
            // the first probe that answers decides the mode
            synchronized (ConnectionTester.class) {
               // The class lock plus the recheck let only one probe write httpsEnabled, so a
               // slower probe cannot overwrite the mode.
               if (!connected) {
                  httpsEnabled = this.useHttps;
                  connected = true;
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
      } finally {
         if (connection != null) {
            try {
               connection.close();
            } catch (Exception e) {
               ;
            }
         }

      }

   }
}
