package cn.melbenex.sdk.utils;

import android.os.Build;

public class SimulatorUtil {

    /**
     * True on the emulator's builds (generic fingerprint, goldfish or ranchu hardware, sdk model).
     */
    public static boolean isSimulator() {
        // Only build properties are read. A device reporting none of these counts as real.
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.MODEL.contains("sdk") || Build.MODEL.contains("Emulator");
    }
}
