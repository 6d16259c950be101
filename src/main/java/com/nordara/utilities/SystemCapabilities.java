/*
 * Each method answers directly from system properties, the runtime or the platform MXBean, and
 * nothing is cached.
 */
package com.nordara.utilities;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

/**
 * Facts about the host and the JVM, for the control panel.
 */
public class SystemCapabilities {

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getOSArch() {
        return System.getProperty("os.arch");
    }

    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    public static int getNumberOfProc() {
        // This counts processors available to this JVM, which can be fewer than the host has.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * Total physical memory in bytes divided by divisor, with two decimals.
     */
    public static String getPhysicalMemorySize(double divisor) {
        // This is the com.sun.management bean, which exposes total physical memory; the
        // java.lang.management interface does not.
        OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
        // For example, 17179869184 bytes with divisor 1073741824 gives "16.00". The decimal
        // separator follows the default locale.
        return String.format("%.2f", osBean.getTotalMemorySize() / divisor);
    }
}
