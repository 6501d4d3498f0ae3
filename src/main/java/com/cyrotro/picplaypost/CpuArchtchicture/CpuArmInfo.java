package com.cyrotro.picplaypost.CpuArchtchicture;

import android.os.Build;

/**
 * Names the ffmpeg build in the assets that runs on this device's CPU.
 */
public class CpuArmInfo {

    /**
     * "ffmpeg_x86" on x86 CPUs, "ffmpeg_armv7" on ARM ones.
     */
    public static String getFfmpegAssetName() {
        return Build.CPU_ABI.startsWith("x86") ? "ffmpeg_x86" : "ffmpeg_armv7";
    }
}
