package lorratec.generic;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

/**
 * Memory Manager 
 *
 */
public class MemoryManager {
	
	private static MemoryManager instance = new MemoryManager();
	
	public static MemoryManager getInstance() {return instance;}
	
	/**
	 * singleton... 
	 */
	private MemoryManager() {
	}
	
	/**
	 * Read once when the single instance is built and reused on every call.
	 */
	private MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
	
	/**
	 * Get the available memory (maxMemory - usedMemory)
	 * @return the available memory or null if we couldnt calculate it
	 */
	public Long getAvailableMemory() {
		// Returns null instead of throwing when no heap usage is available, so callers must handle
		// null.
		if(null != memoryMXBean) {
			MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
			if(null != heapMemoryUsage){
				long used = heapMemoryUsage.getUsed();
				// getMax() is -1 when the heap has no defined maximum, so the result is then
				// negative rather than a real free amount.
				long max  = heapMemoryUsage.getMax();
				return max - used;
			}
		}
		return null;
	}
	
}
