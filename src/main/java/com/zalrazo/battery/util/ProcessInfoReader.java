package com.zalrazo.battery.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CPU time of the running processes from /proc. Newer Android versions show an app only
 * its own processes there.
 */
public class ProcessInfoReader {

    public static class ProcessCpuStat {
        private String processName;
        /**
         * utime + stime + cutime + cstime of /proc/[pid]/stat in clock ticks, as text.
         */
        public String cpuTime;

        public ProcessCpuStat(String processName, String cpuTime) {
            this.processName = processName;
            this.cpuTime = cpuTime;
        }

        /**
         * The process name up to its ":" suffix: "com.app:remote" gives "com.app".
         */
        public String getPackageName() {
            int colon = processName.indexOf(':');
            return colon < 0 ? processName : processName.substring(0, colon);
        }
    }

    /**
     * One entry per readable process with a name, leaving out this app's own processes.
     */
    public static List<ProcessCpuStat> getProcessCpuStats(Context context) {
        List<ProcessCpuStat> stats = new ArrayList<>();
        File[] processDirs = new File("/proc").listFiles();
        if (processDirs == null) {
            return stats;
        }
        for (File dir : processDirs) {
            if (!dir.getName().matches("\\d+")) {
                continue;
            }
            String cmdline = readFile(new File(dir, "cmdline"));
            String stat = readFile(new File(dir, "stat"));
            if (cmdline == null || stat == null) {
                continue;
            }
            // cmdline holds the arguments separated by NUL; the first one is the process name.
            int end = cmdline.indexOf('\0');
            String name = (end < 0 ? cmdline : cmdline.substring(0, end)).trim();
            // The name in brackets may hold spaces, so the fields are counted from after it: the
            // state (field 3) comes first, utime (field 14) at index 11.
            String[] fields = stat.substring(stat.lastIndexOf(')') + 1).trim().split("\\s+");
            if (name.isEmpty() || fields.length < 15) {
                continue;
            }
            ProcessCpuStat cpuStat = new ProcessCpuStat(name, String.valueOf(parseLong(fields[11])
                    + parseLong(fields[12]) + parseLong(fields[13]) + parseLong(fields[14])));
            if (!cpuStat.getPackageName().equals(context.getPackageName())) {
                stats.add(cpuStat);
            }
        }
        return stats;
    }

    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Null when the file cannot be read, e.g. the process has ended.
     */
    private static String readFile(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString();
        } catch (IOException e) {
            return null;
        }
    }
}
