package com.zalrazo.battery.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs shell commands, as root through "su" or as the app through "sh".
 */
public class RootShell {
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sbin/su", "/vendor/bin/su", "/su/bin/su", "/data/local/xbin/su",
            "/data/local/bin/su", "/data/local/su"};

    /**
     * True when an su binary sits in one of the usual places.
     */
    public static boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Feeds cmd to the shell's input. With sync the caller waits for the shell to end; without it
     * returns at once. The last argument is not used: its caller passes 0, no time limit.
     */
    public static void runCommand(String cmd, boolean root, boolean sync, long timeoutMillis) {
        final Process process;
        try {
            process = new ProcessBuilder(root ? "su" : "sh").redirectErrorStream(true).start();
            OutputStream stdin = process.getOutputStream();
            stdin.write((cmd + "\nexit\n").getBytes());
            stdin.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The output is drained so that the shell never blocks on a full pipe.
        Thread waiter = new Thread(() -> {
            try {
                InputStream output = process.getInputStream();
                byte[] buffer = new byte[1024];
                while (output.read(buffer) != -1) {
                }
                process.waitFor();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
            }
        });
        waiter.start();
        if (sync) {
            try {
                waiter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
