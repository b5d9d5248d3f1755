package org.tellelia.http;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

/**
 * 
 * Reads the process and system figures that the server's monitor task records,
 * from the JVM's management beans, converted to the unit asked.
 *
 */
public class MonitorMgmt {
	
	/**
	 * Units of the monitor figures: time NS, MS, SEC; size B, KB, MB, GB; quantity QTY; percent PCT.
	 */
	public enum UNIT {
		NS, MS, SEC, B, KB, MB, GB, QTY, PCT
	}
	
	private static MemoryUsage heap() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}
	
	private static com.sun.management.OperatingSystemMXBean os() {
		return (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
	}
	
	/**
	 * @param bytes
	 * @param unit
	 * @return bytes in B, KB, MB or GB
	 */
	private static float toSize(long bytes, UNIT unit) {
		switch(unit) {
			case KB: return bytes / 1024f;
			case MB: return bytes / (1024f * 1024f);
			case GB: return bytes / (1024f * 1024f * 1024f);
			default: return bytes;
		}
	}
	
	/**
	 * @param nanos
	 * @param unit
	 * @return nanoseconds in NS, MS or SEC
	 */
	private static double toTime(long nanos, UNIT unit) {
		switch(unit) {
			case MS: return nanos / 1000000d;
			case SEC: return nanos / 1000000000d;
			default: return nanos;
		}
	}
	
	/**
	 * @param load 0..1
	 * @param unit
	 * @return load, in percent for PCT
	 */
	private static double toLoad(double load, UNIT unit) {
		return unit == UNIT.PCT ? load * 100d : load;
	}
	
	public static float getProcessHeapUsed(UNIT unit) {
		return toSize(heap().getUsed(), unit);
	}
	
	public static float getProcessHeapInit(UNIT unit) {
		return toSize(heap().getInit(), unit);
	}
	
	public static float getProcessHeapCommitted(UNIT unit) {
		return toSize(heap().getCommitted(), unit);
	}
	
	public static float getProcessHeapMax(UNIT unit) {
		return toSize(heap().getMax(), unit);
	}
	
	@SuppressWarnings("deprecation")
	public static float getTotalPhysicalMemorySize(UNIT unit) {
		return toSize(os().getTotalPhysicalMemorySize(), unit);
	}
	
	@SuppressWarnings("deprecation")
	public static float getFreePhysicalMemorySize(UNIT unit) {
		return toSize(os().getFreePhysicalMemorySize(), unit);
	}
	
	public static double getProcessCpuTime(UNIT unit) {
		return toTime(os().getProcessCpuTime(), unit);
	}
	
	public static double getProcessCpuLoad(UNIT unit) {
		return toLoad(os().getProcessCpuLoad(), unit);
	}
	
	@SuppressWarnings("deprecation")
	public static double getSystemCpuLoad(UNIT unit) {
		return toLoad(os().getSystemCpuLoad(), unit);
	}
}
