/*
 * Shows the filter instances gathered from a list of providers as a read-only table, and offers a
 * popup on one selected row to copy or move that instance's files or to log their paths.
 * getTableModel refills one shared list from every provider in order and wraps that same list in
 * the table model. buildPopup maps a selected row index straight into that list, so the popup's
 * row matches the table only while no later getTableModel call has refilled it. The copy and move
 * work runs on its own thread and reports progress through a monitor.
 */
package lorratec.entity.tmaa;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ProgressMonitor;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import lorratec.generic.onlineinfo.IOnlineInfo;
import lorratec.generic.onlineinfo.IOnlineInfoPopupListener;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.MedicalFile;
import lorratec.util.FileActions;
import lorratec.util.FileUtilities;
import lorratec.util.ProgressMonitorProgressModelAdaptor;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class FilterListManagerOnlineInfo implements IOnlineInfo, IOnlineInfoPopupListener
{
	/**
	 * Source of filter instances; each provider's vector is appended to the table in the order the
	 * providers were given.
	 */
	public interface IFilterListProvider
	{
		Vector<FilterInstance> getFilterInstances();
	}

	private final List<IFilterListProvider> filterListProviders;
	/**
	 * Filled by getTableModel and read by buildPopup; the model keeps a reference to this same
	 * list, so clearing it also empties a table built earlier.
	 */
	private List<FilterInstance> pendingFilterInstances = new ArrayList<>();

	public FilterListManagerOnlineInfo(List<IFilterListProvider> filterListProviders)
	{
		this.filterListProviders = filterListProviders;
	}

	/**
	 * Read-only six-column view over the list it is given; rows follow the list order, and the row
	 * count tracks the list's current size.
	 */
	public static class FilterListManagerOnlineInfoModel extends AbstractTableModel
	{
		private final List<FilterInstance> pendingFiltInstances;
		private final String columns[] =
		{ "Patient Name", "Patient Id", "Mod", "Status", "Filter", "Files" };

		public FilterListManagerOnlineInfoModel(List<FilterInstance> pendingFilterInstances)
		{
			pendingFiltInstances = pendingFilterInstances;
		}

		@Override
		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public int getRowCount()
		{
			return pendingFiltInstances.size();
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			FilterInstance filterInstance = pendingFiltInstances.get(rowIndex);
			switch (columnIndex)
			{
			case 0:
				return filterInstance.getPatientName();
			case 1:
				return filterInstance.getPatientId();
			case 2:
				return filterInstance.getCachedModality();
			case 3:
				return filterInstance.getRemoteStatus().toString();
			case 4:
				return filterInstance.getFilterName();
			case 5:
				// Files column: the count that the instance's manager reports for its associated
				// exam files.
				return filterInstance.getManager().getNumberOfAssociatedExamFiles();
			default:
				return "Bug!";
			}
		}

		@Override
		public String getColumnName(int column)
		{
			return columns[column];
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}
	}

	@Override
	public int[] getColumnWidth()
	{
		return null;
	}

	@Override
	public String getName()
	{
		return "Filter instances";
	}

	@Override
	public Vector getPath()
	{
		Vector path = new Vector();
		path.addElement("Lorratec");
		path.addElement("TMAA");
		return path;
	}

	@Override
	public TableModel getTableModel()
	{
		// Cleared before refilling so that instances from an earlier call are not shown twice.
		pendingFilterInstances.clear();
		for (IFilterListProvider mgr : filterListProviders)
			pendingFilterInstances.addAll(mgr.getFilterInstances());
		return new FilterListManagerOnlineInfoModel(pendingFilterInstances);
	}

	@Override
	public JPopupMenu buildPopup(TableModel model, int[] selectedRows, int selectedCol, Frame parentFrame)
	{
		// Only a single selected row gets a menu; returning null means no popup is shown.
		if ((pendingFilterInstances == null) || (selectedRows.length != 1))
			return null;
		int selectedRow = selectedRows[0];
		FilterInstance instance = pendingFilterInstances.get(selectedRow);
		JPopupMenu popupMenu = new JPopupMenu();
		// Copy and move share one action class; the flag chooses the label and whether the
		// originals are deleted afterwards.
		popupMenu.add(new JMenuItem(new MoveOrCopyFilterInstanceFilesAction(instance, true)));
		popupMenu.add(new JMenuItem(new MoveOrCopyFilterInstanceFilesAction(instance, false)));
		popupMenu.add(new JMenuItem(new ShowListOfFilterInstanceFilesAction(instance)));
		return popupMenu;
	}

	public static class MoveOrCopyFilterInstanceFilesAction extends AbstractAction
	{
		private final FilterInstance filterInstance;
		private final boolean        copy;
		
		public MoveOrCopyFilterInstanceFilesAction(FilterInstance instance, boolean doCopy)
		{
			super(doCopy ? "Copy files" : "Move files");
			this.filterInstance = instance;
			this.copy = doCopy;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			JFileChooser fc = new JFileChooser();
			fc.setDialogTitle((copy ? "Copy" : "Move") + " files of " + filterInstance.getPatientName());
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			fc.setCurrentDirectory(new File("."));
			int returnVal = fc.showOpenDialog(thisLorratecApplication.getReferenceFrame());
			if (returnVal == JFileChooser.APPROVE_OPTION)
			{
				File destination = fc.getSelectedFile();
				// Builds a source-to-target map: every associated file of every exam goes into the
				// list of originals, while each distinct file maps to one target inside
				// patientDir.
				List<MedicalFile> associatedExaminations = filterInstance.getAssociatedExaminations();
				final List<File> filesToMove = new Vector<>();
				final Map<File, File> copies = new HashMap<>();
				// Every file lands flat in one folder named after the patient; a repeated name gets
				// a numeric prefix so no file overwrites another.
				final File patientDir = new File(destination, FileUtilities.convertStringToFileName(filterInstance.getPatientName()));
				final Set<String> usedNames = new HashSet<>();
				for (MedicalFile medicalFile : associatedExaminations)
					for (int i = 0, last = medicalFile.getNumberOfAssociatedFiles(); i < last; i++)
					{
						File associatedFile = medicalFile.getAssociatedFile(i);
						filesToMove.add(associatedFile);
						// a file shared by several exams is copied once, under its own name
						if (copies.containsKey(associatedFile))
							continue;
						String name = associatedFile.getName();
						// The first free name wins: for three files all named img.dcm the targets
						// become img.dcm, 1_img.dcm and 2_img.dcm, since n restarts at 1 and the
						// set rejects names already taken.
						for (int n = 1; !usedNames.add(name); n++)
							name = n + "_" + associatedFile.getName();
						copies.put(associatedFile, new File(patientDir, name));
					}
				// A move asks for confirmation before any thread starts, and cancelling leaves
				// every file in place; a copy proceeds without asking.
				if (!copy)
				{
					boolean ok = LorratecDialog.okCancelDialog("Move", "Move files of " + filterInstance.getPatientName() + " to " + destination.getAbsolutePath() + " ?",
							thisLorratecApplication.getReferenceFrame(), LorratecDialog.ICON_QUESTION);
					if (!ok)
						return;
				}
				// Copying runs off the calling thread so the dialog and progress monitor stay
				// responsive; the monitor pops up after one second on a 0 to 100 range.
				Thread thread = new Thread("Copy files of " + filterInstance.getPatientName())
				{
					@Override
					public void run()
					{
						ProgressMonitor progressMonitor = new ProgressMonitor(thisLorratecApplication.getReferenceFrame(), "Copy files of " + filterInstance.getPatientName(), "", 0, 100);
						progressMonitor.setMillisToPopup(1000);
						ProgressMonitorProgressModelAdaptor progressModel = new ProgressMonitorProgressModelAdaptor(progressMonitor);
				        try
						{
							FileUtilities.copyDir(copies, progressModel);
							// Originals are deleted only after copyDir returns without an
							// exception, so a failed copy does not reach the delete step.
							if (!copy)
								for (File file : filesToMove)
									file.delete();
						}
						catch (IOException | InterruptedException e1)
						{
							System_Out_Display.addSaveError(e1);
						}
						// Runs whether or not the copy failed, opening the patient folder.
						new FileActions.OpenContainingFolderAction(patientDir).actionPerformed(null);
					}
				};
				thread.start();
			}
		}
	}

	public static class ShowListOfFilterInstanceFilesAction extends AbstractAction
	{
		private final FilterInstance filterInstance;

		public ShowListOfFilterInstanceFilesAction(FilterInstance instance)
		{
			super("Show list of files (in log)");
			this.filterInstance = instance;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			List<MedicalFile> associatedExaminations = filterInstance.getAssociatedExaminations();
			// Numbering runs across all exams, so after two files in the first exam, the second
			// exam's first file is logged as file#2.
			int index = 0;
			for (MedicalFile medicalFile : associatedExaminations)
				for (int i = 0, last = medicalFile.getNumberOfAssociatedFiles(); i < last; i++)
				{
					File associatedFile = medicalFile.getAssociatedFile(i);
					System_Out_Display.addSaveMsg("FilterInstance(" + filterInstance.getSpecific() + "): file#" + (index++)
							+ " = [" + associatedFile + "]");
				}
		}
	}
}
