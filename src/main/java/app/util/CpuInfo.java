/*
 * Caches the number of processors available to the JVM, read once when the class is initialized.
 */
package app.util;

public final class CpuInfo {
    public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
}
