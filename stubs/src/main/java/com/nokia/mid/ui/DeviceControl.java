// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui): there is no vibration device here,
// so startVibra does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
   public static void startVibra(int frequency, long duration) {
   }
}
