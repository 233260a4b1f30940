/*
 * Offers a "Threads" table under "Java" listing each thread's name, priority, group and id. Its
 * popup can interrupt a thread in dev mode and show a text thread dump. The group returns itself
 * as its only info. Each getTableModel call builds a fresh ThreadTableModel, which takes one
 * snapshot from ThreadUtilities.getAllThreads() in its constructor, so the rows stay fixed until a
 * new model is requested. The interrupt action reads its thread from that same model.
 */
package lorratec.generic.onlineinfo.items;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import org.slf4j.Logger;

import lorratec.awt.SimpleHtmlViewer;
import lorratec.awt.TableModelWithValue;
import lorratec.entity.tmr.ThreadMonitoring;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoGroup;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.ThreadUtilities;

public class ThreadsInfoGroup implements IOnlineInfoGroup, IOnlineInfo, IOnlineInfoPopupListener {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	public static class ThreadTableModel extends AbstractTableModel implements TableModelWithValue<Thread> {

		/**
		 * The 100-slot array is replaced in the constructor, so the row count comes from the
		 * snapshot, not from this size.
		 */
		private Thread[] threads = new Thread[100];
		private int count;
		private String[] columnNames = {"Name","Priority","Group","Id"};

		public ThreadTableModel() {
			threads = ThreadUtilities.getAllThreads();
			count = threads.length;
		}

		@Override
		public Class<?> getColumnClass(int columnIndex) {
			return String.class;
		}

		@Override
		public int getColumnCount() {
			return this.columnNames.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return this.columnNames[columnIndex];
		}

		@Override
		public int getRowCount() {
			return this.count;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Rows hold the captured Thread objects, so a thread that has since ended still
			// appears.
			Thread thread = getValueAtRow(rowIndex);
			switch (columnIndex) {
			case 0: {
				return thread.getName();
			}
			case 1: {
				// Each value is returned as a String to match getColumnClass.
				return ""+thread.getPriority();
			}
			case 2: {
				// getThreadGroup returns null once a thread has died, shown here as "-".
				return thread.getThreadGroup()==null ? "-" :thread.getThreadGroup().getName();
			}
			case 3: {
				return thread.getId()+"";
			}
			default:
				return null;
			}
		}

		@Override
		public Thread getValueAtRow(int row) {
			return this.threads[row];
		}

	}
	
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
		return "Threads";
	}

	@Override
	public TableModel getTableModel() {
		return new ThreadTableModel();
	}

	@Override
	public int[] getColumnWidth() {
		return null;
	}

	@Override
	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame) {
		JPopupMenu menu = new JPopupMenu();

		// Interrupting is offered only in dev mode and only for a single selected row.
		if (thisLorratecApplication.isDevModeEnabled()) {
			if (selectedRows.length == 1) {
				JMenuItem interruptMenuItem = new JMenuItem("Interrupt Thread");
				menu.add(interruptMenuItem);
				interruptMenuItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// The row index captured when the menu was built is resolved on click
						// against the same model, which the cast assumes is a ThreadTableModel.
						Thread thread = ((ThreadTableModel)model).getValueAtRow(selectedRows[0]);
						try {
							LOGGER.info("Interrupting thread ["+thread.getName()+"-"+thread.getId()+"]");
							thread.interrupt();
						} catch (Throwable t) {
							LOGGER.error("Trying to interrupt thread ["+thread.getName()+"]",t);
						}
					}
				});
			}
		}
		
		JMenuItem interruptMenuItem = new JMenuItem("Dump threads");
		menu.add(interruptMenuItem);
		// The dump entry is offered whatever the selection and mode, and shows the current dump as
		// plain text.
		interruptMenuItem.addActionListener((e) -> {
			SimpleHtmlViewer html = new SimpleHtmlViewer(parentFrame, Language.translate("Thread dump"), null);
			html.setTypeAndText("text/text", ThreadMonitoring.getThreadDump());
			html.setVisible(true);
		});
		
		return menu;
	}
	
}
