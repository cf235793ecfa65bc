/*
 * Samples the free and total bytes of the primary storage volume and the system's available memory
 * into static fields. The fields stay 0 until refreshStats runs, then hold that snapshot until the
 * next call.
 */
package io.cymeria.app;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class SystemInfo {

    public static long availableStorage = 0;
    public static long totalStorage= 0;
    public static long availableMemory = 0;

    public static void refreshStats(Context context) {
        updateStorageStats();
        updateMemoryStats(context);
    }

    protected static void updateStorageStats() {
        File directory = getStorageDirectory();
        StatFs stat = new StatFs(directory.getPath());
        long blockSize;
        long availableBlocks;
        long totalBlocks;
        // From API 18 the long getters are used; the older int getters are widened into the long
        // locals, so the products below are computed in long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stat.getBlockSizeLong();
            availableBlocks = stat.getAvailableBlocksLong();
            totalBlocks = stat.getBlockCountLong();
        } else {
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();
            totalBlocks = stat.getBlockCount();
        }

        // Bytes are blocks times block size, e.g. 1,000 free blocks of 4096 bytes give 4,096,000.
        availableStorage = availableBlocks * blockSize;
        totalStorage = totalBlocks * blockSize;
    }

    protected static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Uses the external storage directory when it is mounted, otherwise the data partition.
     */
    protected static File getStorageDirectory() {
        File directory = null;
        if (isExternalStorageMounted()) {
            directory = Environment.getExternalStorageDirectory();
        } else {
            directory = Environment.getDataDirectory();
        }

        return directory;
    }

    protected static void updateMemoryStats(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);

        // availMem is the system-wide available memory in bytes, not this process's usage.
        availableMemory = mi.availMem;
    }
}
