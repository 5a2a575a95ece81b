/*
 * Loads a package into BattleUi on a background thread and, when the caller supplied bytes, also
 * writes those bytes to a file named after the package id. The constructor starts the thread, and
 * run() does the work. The static running flag allows only one such job at a time. Callers poll
 * the static state: it is 0 while the job runs, 1 when it finishes and 2 when a SecurityException
 * stops it. BattleUi.finishPackage is the last call on every path except the SecurityException
 * one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class PackageSaveThread
  implements Runnable
{
  private byte[] data;
  private short pkgId;
  private short slot;
  private Thread worker;
  public static String basePath = "file:///e:/others/crownpkg/";
  public static boolean useFallbackPath = false;
  public static boolean running = false;
  public static int state = 0;
  
  public PackageSaveThread(byte[] data, short pkgId, short slot)
  {
    // A second construction while a job runs returns at once, leaving this object unused with no
    // thread.
    if (running) {
      return;
    }
    running = true;
    state = 0;
    if (slot == -1) {
      // -1 means "use the current slot": the low four bits of the player's map id, as native 266
      // reads the player's own slot, so the result is always 0..15.
      slot = (short)(Game.player.mapId & 0xF);
    }
    this.data = data;
    this.pkgId = pkgId;
    this.slot = slot;
    this.worker = null;
    this.worker = new Thread(this);
    this.worker.start();
  }
  
  public void run()
  {
    FileConnection fconn = null;
    DataOutputStream dos = null;
    // The ids are published before any reading so that BattleUi sees them during readPackage and
    // finishPackage.
    BattleUi.pkgId = this.pkgId;
    BattleUi.slot = this.slot;
    boolean loadedFromCache = false;
    if (this.data != null) {
      try
      {
        // An empty array asks to load from an existing local stream: the primary one first, then
        // the fallback, each with its leading int skipped.
        if (this.data.length == 0)
        {
          DataInputStream dis = BattleUi.openPackageStream(this.pkgId);
          if (dis == null)
          {
            dis = BattleUi.openFallbackStream(this.pkgId);
          }
          if (dis != null)
          {
            try
            {
              dis.readInt();
              BattleUi.readPackage(dis);
            }
            finally
            {
              dis.close();
            }
            dis = null;
            loadedFromCache = true;
          }
        }
        else
        {
          BattleUi.readPackage(this.data, true);
        }
        BattleUi.finishLoad();
        Thread.sleep(300L);
      }
      catch (SecurityException se)
      {
        running = false;
        state = 2;
        this.worker = null;
        return;
      }
      catch (Exception e)
      {
        this.data = null;
      }
    }
    if (!loadedFromCache) {
      // A null data array skips both loading and writing; only finishPackage runs.
      if ((this.data != null) && (BattleUi.loadMode == 0)) {
        try
        {
          fconn = null;
          // Reuse the open connection when it already points at this package
          if ((BattleUi.fileConn != null) && (BattleUi.fileId == this.pkgId)) {
            fconn = BattleUi.fileConn;
          } else {
            if (BattleUi.fileConn != null)
            {
              BattleUi.fileConn.close();
              BattleUi.fileConn = null;
            }
            try
            {
              // Mode 3 is Connector.READ_WRITE. If this open fails, basePath switches once, for
              // good, to the second root, and useFallbackPath stops any further switching.
              fconn = (FileConnection)Connector.open(basePath + "s" + this.pkgId + ".pkg", 3);
            }
            catch (Exception e)
            {
              if (!useFallbackPath)
              {
                basePath = "file:///c:/data/Images/crownpkg/";
                fconn = (FileConnection)Connector.open(basePath + "s" + this.pkgId + ".pkg", 3);
                useFallbackPath = true;
              }
            }
          }
          // An existing file is deleted and recreated so that the write starts from an empty file.
          if (fconn.exists())
          {
            fconn.delete();
            fconn.create();
          }
          else
          {
            try
            {
              fconn.create();
            }
            catch (Exception e)
            {
              // Directory is missing: create it, then retry the file
              fconn.close();
              FileConnection dir = (FileConnection)Connector.open(basePath, 3);
              if (!dir.exists()) {
                dir.mkdir();
              }
              dir.close();
              // The file is reopened with Connector.WRITE after the missing directory has been
              // made.
              fconn = (FileConnection)Connector.open(basePath + "s" + this.pkgId + ".pkg", 2);
              fconn.create();
            }
          }
          dos = fconn.openDataOutputStream();
          dos.write(this.data);
          dos.close();dos = null;
          fconn.close();fconn = null;
          // The shared connection is dropped because the connection just closed may have been that
          // same object.
          BattleUi.fileConn = null;
        }
        catch (Exception e) {}
        finally
        {
          try
          {
            if (dos != null) {
              dos.close();
            }
          }
          catch (IOException e) {}
          try
          {
            if (fconn != null)
            {
              if (fconn == BattleUi.fileConn) {
                BattleUi.fileConn = null;
              }
              fconn.close();
            }
          }
          catch (IOException e) {}
        }
      }
    }
    this.data = null;
    try
    {
      BattleUi.finishPackage(this.slot);
    }
    catch (IOException e) {}
    // running is cleared before state is set to 1, so a poller that sees running false may still
    // briefly read state 0.
    running = false;
    state = 1;
    this.worker = null;
  }
}
