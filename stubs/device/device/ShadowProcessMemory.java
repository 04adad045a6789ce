/*
 * Stand-in for the device's per-process memory report, which Robolectric doesn't give:
 * getProcessMemoryInfo answers this process's real resident memory (VmRSS of /proc/self/status)
 * as its total PSS, for each pid asked.
 */
package device;

import android.app.ActivityManager;
import android.os.Debug;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
        int residentKb = 0;
        for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
            if (line.startsWith("VmRSS:")) {
                residentKb = Integer.parseInt(line.replaceAll("\\D", ""));
            }
        }
        // Every pid gets this process's own figure, unlike Android, which reports each pid's
        // memory.
        Debug.MemoryInfo[] result = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            result[i] = new Debug.MemoryInfo();
            result[i].otherPss = residentKb;
        }
        return result;
    }
}
