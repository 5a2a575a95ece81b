/*
 * Loads a resource package into FileCache on a background thread and, for newly supplied bytes,
 * also saves them to a res.pkg file. The static running flag allows one worker at a time. state
 * reports progress: 0 while working, 1 when done, 2 when a security exception stopped the load. An
 * empty array means load the package already saved instead of writing a new one.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public class ResourceWriter implements Runnable {
    public static int state;
    /**
     * Directory for res.pkg; it switches once to a second location when opening the first fails,
     * and fallbackUsed keeps that switch from repeating.
     */
    public static String basePath = "file:///e:/others/crownpkg/";
    public static boolean fallbackUsed;
    public static boolean running = false;
    private Thread worker;
    private byte[] data;

    public ResourceWriter(byte[] data) {
        // A writer created while another one runs does nothing and starts no thread.
        if (running) {
            return;
        }
        running = true;
        state = 0;
        this.data = data;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public void run() {
        boolean stopExecution = false;
        if (data != null) {
            try {
                // Empty data loads the stored package, skipping its leading int, and skips the
                // write step; if no stored package is found, the write step still runs with zero
                // bytes.
                if (data.length == 0) {
                    DataInputStream stream = FileCache.openPackage();
                    if (stream != null) {
                        try {
                            stream.readInt();
                            FileCache.loadPackage(stream);
                        } finally {
                            stream.close();
                        }
                        stream = null;
                        stopExecution = true;
                    }
                } else {
                    FileCache.loadFromBytes(data, true);
                }
            } catch (SecurityException ex) {
                // A security exception ends the worker with state 2 and nothing written.
                running = false;
                state = 2;
                worker = null;
                return;
            } catch (Exception ex) {
                // Any other load failure clears data, so the file is not written.
                data = null;
            }
        }

        if (!stopExecution && data != null) {
            try {
                // The file is written only when BattleUi.loadMode is 0.
                if (BattleUi.loadMode == 0) {
                    FileConnection fileConnection = null;
                    if (FileCache.fileConnection != null) {
                        fileConnection = FileCache.fileConnection;
                    } else {
                        if (FileCache.fileConnection != null) {
                            FileCache.fileConnection.close();
                            FileCache.fileConnection = null;
                        }
                        try {
                            fileConnection = (FileConnection) Connector.open(basePath + "res.pkg", Connector.READ_WRITE);
                        } catch (Exception ex) {
                            if (!fallbackUsed) {
                                basePath = "file:///c:/data/Images/crownpkg/";
                                fileConnection = (FileConnection) Connector.open(basePath + "res.pkg", Connector.READ_WRITE);
                                fallbackUsed = true;
                            }
                        }
                    }

                    // An existing file is deleted and created again so that no bytes of a longer
                    // old file remain after the write.
                    if (fileConnection.exists()) {
                        fileConnection.delete();
                        fileConnection.create();
                    } else {
                        try {
                            fileConnection.create();
                        } catch (Exception ex) {
                            // If creating the file fails, the directory is made first and the file
                            // is reopened write-only.
                            fileConnection.close();
                            FileConnection mkdirConnection = (FileConnection) Connector.open(basePath, Connector.READ_WRITE);
                            if (!mkdirConnection.exists()) {
                                mkdirConnection.mkdir();
                            }
                            mkdirConnection.close();
                            fileConnection = (FileConnection) Connector.open(basePath + "res.pkg", Connector.WRITE);
                            fileConnection.create();
                        }
                    }

                    DataOutputStream output = fileConnection.openDataOutputStream();
                    try {
                        try {
                            output.write(data);
                        } finally {
                            output.close();
                        }
                        output = null;
                    } finally {
                        // The connection is always closed and FileCache's shared handle cleared,
                        // since that handle may be the one reused above.
                        fileConnection.close();
                        FileCache.fileConnection = null;
                    }
                    fileConnection = null;
                }
            } catch (Exception ex) {
            }
        }

        // Write errors are ignored; the worker still clears running and reports state 1.
        data = null;
        running = false;
        state = 1;
        worker = null;
    }
}
