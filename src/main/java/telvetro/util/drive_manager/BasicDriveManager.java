package telvetro.util.drive_manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import lorratec.awt.DefaultReadOnlyTableModel;
import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.util.DriveInfo;
import lorratec.util.VectorUtilities;

/**
 * Base class of drive managers, providing an online info listing the drives.
 */
public abstract class BasicDriveManager  {

	/**
	 * Online info table with one row per drive reported by getDrivesInfos.
	 */
	public class BasicDriveManagerOnlineInfo implements IOnlineInfo {

		public int[] getColumnWidth() {
			return null;
		}

		public String getName() {
			return "BasicDriveInfos";
		}

		public Vector getPath() {
			return VectorUtilities.newVector("System");
		}

		public TableModel getTableModel() {

			DefaultTableModel model = new DefaultReadOnlyTableModel(new String[] { "Path","Name","Type","Syst. Name", "Syst. Type" },0);

			List<DriveInfo> drivesInfos = getDrivesInfos();

			for (DriveInfo info : drivesInfos) {

				model.addRow(new Object[] {info.getPath(),info.getDisplayName(),info.getType().name(),info.getSystemDisplayName(),info.getSystemTypeDescription() });

			}

			return model;
		}

	} // class BasicDriveManagerOnlineInfo



	/**
	 * Executes a command.
	 * 
	 * @param command
	 *            A command to be executed by the extension.
	 * @return <code>null</code>: there are no commands.
	 */
	public Object execute(Object command) {
		return null;
	}


	/**
	 * Finish's the work of this extension. It is expected to close and
	 * remove things created by this extension.
	 * 
	 * @return <code>true</code>: there is nothing to finish.
	 */
	public boolean finish() {
		return true;
	}

	/**
	 * Reads this extension current index.
	 * 
	 * @return The index that was affectet to this extension.
	 * @see #setIndex
	 */
	public String getIndex() {
		return index;
	}

	/**
	 * To be called before everything else. Tells the extension its initial
	 * informations, i.e. the parameters after the extension loading line.
	 * 
	 * @param args
	 *            A <code>String[]</code> representing the parameters after
	 *            the extension loading line in the Extensionfile.
	 * @return <code>true</code>.
	 */
	public boolean init(String[] args) {
		return true;
	}

	/**
	 * Sets an index for this extension.
	 * 
	 * @param index
	 *            An index.
	 * @return <code>false</code>.
	 * @see #getIndex
	 */
	public boolean setIndex(String index) {
		this.index = index;
		// Returns false although the index is stored.
		return false;
	}

	protected String index;

	/**
	 * Records unknown drive types already logged, so each is reported once per manager.
	 */
	protected Map<String,Boolean> reportedUnknownDriveTypes = new HashMap<String,Boolean>();
	;

	/**
	 * Returns all the drives on the system.
	 * @return all the drives on the system.
	 */
	protected abstract List<DriveInfo> getDrivesInfos();
	
	/**
	 * Shared by subclasses for file object, type and display-name lookups.
	 */
	protected final FileSystemView fileSystemView = FileSystemView.getFileSystemView();

}
