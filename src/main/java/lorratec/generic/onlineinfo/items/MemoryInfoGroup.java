package lorratec.generic.onlineinfo.items;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.util.Vector;

import javax.management.MBeanServer;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;

/**
 * Shows JVM memory figures and offers a popup to request garbage collection or write a heap dump.
 * The group lists only itself as its single online info.
 */
public class MemoryInfoGroup implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	@Override
	public Vector getOnlineinfos() {
		Vector infos = new Vector();
		infos.addElement(this);
		return infos;
	}
	
	@Override
	public Vector getPath() {
		Vector path = new Vector();
		path.addElement("Java");
		return path;
	}

	@Override
	public String getName() {
		return "Memory";
	}

	@Override
	public TableModel getTableModel() {
		DefaultTableModel model = new DefaultReadOnlyTableModel(new String[]{"Name","Value"}, 0); 
		
		// Integer division truncates: 1,572,863 bytes / 1024 / 1024 gives 1, not 1.5.
		long totalMem = Runtime.getRuntime().totalMemory() / 1024 / 1024;
		model.addRow(new String[] {"VmSize (Mb)",""+totalMem});
		
		MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
		if (memoryMXBean!=null) {
			MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
			if (heapMemoryUsage!=null) {
				// Division binds tighter than string concatenation, so the byte count is divided
				// before it is turned into text; 2,097,152 bytes shows as "2048 kBytes".
				model.addRow(new Object[] {"Heap initial size",""+heapMemoryUsage.getInit() / 1024 + " kBytes"});
				model.addRow(new Object[] {"Heap used size",""+heapMemoryUsage.getUsed() / 1024 + " kBytes"});
				model.addRow(new Object[] {"Heap commited size",""+heapMemoryUsage.getCommitted() / 1024 + " kBytes"});
				// getMax() returns -1 when no maximum is defined, and -1 / 1024 is 0, so the row
				// then reads "0 kBytes".
				model.addRow(new Object[] {"Heap max size",""+heapMemoryUsage.getMax() / 1024 + " kBytes"});
			}
			MemoryUsage nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
			if (nonHeapMemoryUsage!=null) {
				model.addRow(new Object[] {"Non-heap initial size",""+nonHeapMemoryUsage.getInit() / 1024 + " kBytes"});
				model.addRow(new Object[] {"Non-heap used size",""+nonHeapMemoryUsage.getUsed() / 1024 + " kBytes"});
				model.addRow(new Object[] {"Non-heap commited size",""+nonHeapMemoryUsage.getCommitted() / 1024 + " kBytes"});
				// Non-heap max is often undefined (-1), which this row also shows as "0 kBytes".
				model.addRow(new Object[] {"Non-heap max size",""+nonHeapMemoryUsage.getMax() / 1024 + " kBytes"});
			}
		}
		
		return model;
	}

	@Override
	public int[] getColumnWidth() {
		return null;
	}
	
	@Override
	@SuppressWarnings("serial")
	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, final Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();

		// System.gc() is only a request; the JVM may ignore it.
		JMenuItem refreshMenuItem = new JMenuItem("GC");
		menu.add(refreshMenuItem);
		refreshMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// request GC
				System.gc();
			}
		});

		JMenuItem dumpMenuItem = new JMenuItem("Generate Heap Dump (in file 'heap.dump')");
		menu.add(dumpMenuItem);
		dumpMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				generateHeapDump();
			}
		});

		return menu;
	}

	/**
	 * Writes a heap dump named after the local hour, minute and second, with no zero padding. A
	 * dump at 09:05:07 is "heap.dump_9_5_7" (with ".hprof" appended on HotSpot), and two dumps in the same second reuse one name. The
	 * VM-specific diagnostics bean is reached by reflection, so neither class is needed at compile
	 * time.
	 */
	protected void generateHeapDump() {
		String virtualMachineName = System.getProperty("java.vm.name");
		LocalDateTime now = LocalDateTime.now();
		String filename = "heap.dump_"+now.getHour()+"_"+now.getMinute()+"_"+now.getSecond();
		MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();
		// Only VMs whose name contains "openj9" take this branch; every other VM is assumed to
		// expose the HotSpot bean.
		if (StringUtils.isNotBlank(virtualMachineName) && StringUtils.containsIgnoreCase(virtualMachineName, "openj9")) {
			// this works on JVM Open J9
			String openJ9BeanName = "openj9.lang.management:type=OpenJ9Diagnostics";
			try {
				Object mBean = ManagementFactory.newPlatformMXBeanProxy(mBeanServer, openJ9BeanName, Class.forName("openj9.lang.management.OpenJ9DiagnosticsMXBean"));
				Class clazz = Class.forName("openj9.lang.management.OpenJ9DiagnosticsMXBean");
				Method m = clazz.getMethod("triggerDumpToFile", new Class[] { String.class, String.class });
				// The first argument picks the dump agent type. The relative file name resolves
				// against the process working directory.
				m.invoke(mBean, "heap",filename);
			} catch (Exception e) {
				// Failures are only logged; the user gets no dialog.
				LOGGER.error("Problem while creating heap dump with openJ9",e);
			}
		} else {
			// this works on JVM Hotspot
			String hotspotBeanName = "com.sun.management:type=HotSpotDiagnostic";
			try {
				Object mBean = ManagementFactory.newPlatformMXBeanProxy(mBeanServer, hotspotBeanName, Class.forName("com.sun.management.HotSpotDiagnosticMXBean"));
				Class clazz = Class.forName("com.sun.management.HotSpotDiagnosticMXBean");
				Method m = clazz.getMethod("dumpHeap", new Class[] { String.class, boolean.class });
				// true limits the dump to live objects, which forces a full GC first. HotSpot
				// requires the name to end in ".hprof", so that suffix is appended, and it refuses
				// to overwrite an existing file, which ends in the catch below.
				m.invoke(mBean, filename + ".hprof", true);
			} catch (Exception e) {
				LOGGER.error("Problem while creating heap dump with hotspot",e);
			}
		}
	}

}
