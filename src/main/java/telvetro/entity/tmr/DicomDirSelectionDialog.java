/*
 * Lets the user pick a DICOM directory from detected drives or by browsing, and returns the chosen
 * path. choosePath builds the dialog and, in TMR GP mode, sets its type, which picks the title and
 * progress note. searchInformation then fills drivesInfos on a background worker behind a modal
 * progress monitor. The drive controls are built from drivesInfos as it stands when initDialog
 * runs. The path field is shared: a drive button, the Browse action or validateInput's combo
 * fallback sets it, and after an OK result choosePath reads it and may offer to save it as the
 * default property.
 */
package telvetro.entity.tmr;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import lorratec.awt.AbstractOkCancelDialog;
import lorratec.awt.ImageIconManager;
import lorratec.awt.SwingWorker;
import lorratec.awt.LorratecProgressMonitor;
import lorratec.awt.TinyButton;
import lorratec.entity.tmr.tmr;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.DriveInfo;
import lorratec.util.IDriveListManager;
import lorratec.util.IDriveManager;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class DicomDirSelectionDialog extends AbstractOkCancelDialog {
	/**
	 * Property keys for the stored default: the CD key is used only for the CD type, while FILE
	 * and a null type both use dicomDirPath.
	 */
	public static final String DICOM_DIR_PATH_PROPERTY_NAME = "dicomDirPath";
	public static final String DICOM_DIR_PATH_CD_PROPERTY_NAME = "dicomDirPathCD";

	/**
	 * Shows each DriveInfo by its display name; a null value, such as an empty selection, renders
	 * as an empty string.
	 */
	private static class DriveInfoListCellRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(final JList list, final Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
			return super.getListCellRendererComponent(list, null == value ? "" : ((DriveInfo) value).getDisplayName(), index, isSelected, cellHasFocus);
		}

	}

	/**
	 * Selects the title, the progress note and which property key stores the default path.
	 */
	public enum TMRGP_DICOM_DIR_PATH_TYPE {
		CD, FILE
	}

	private JComboBox drivesCombo;

	/**
	 * Stays null unless choosePath runs in TMR GP mode, in which case the title is unchanged and
	 * no progress note is set.
	 */
	private TMRGP_DICOM_DIR_PATH_TYPE tmrgp_dicom_dir_type;

	/**
	 * Null until a location is chosen; validateInput resets it to null when the directory does not
	 * exist, so the next attempt falls back to the combo again.
	 */
	private String path = null;

	/**
	 * May be replaced in initDialog by the configured dicomDirPath property when no default is
	 * passed in.
	 */
	private String defaultPath;

	/**
	 * Starts empty, so initDialog can still build the combo model when no drive search took place.
	 */
	private List<DriveInfo> drivesInfos = new ArrayList<DriveInfo>();

	private DicomDirSelectionDialog(final Frame owner, final String defaultPath) {
		super(owner, Language.translate("Select DICOM drive / path"));

		this.defaultPath = defaultPath;
	}

	/**
	 * A null type sets the field but leaves the title as given in the constructor.
	 */
	private void setTMRGPDicomDIRType(final TMRGP_DICOM_DIR_PATH_TYPE dicom_dir_type) {
		this.tmrgp_dicom_dir_type = dicom_dir_type;

		if (TMRGP_DICOM_DIR_PATH_TYPE.CD == dicom_dir_type) {
			setTitle(Language.translate("Read CD"));
		} else if (TMRGP_DICOM_DIR_PATH_TYPE.FILE == dicom_dir_type) {
			setTitle(Language.translate("Read files"));
		}
	}

	/**
	 * Fills drivesInfos on a background worker while a modal progress monitor runs. If the drive
	 * manager extension is missing, the error is logged and drivesInfos stays empty.
	 */
	@SuppressWarnings({ "deprecation", "unchecked" })
	private void searchInformation() {
		try {
			// A missing extension throws ExtentionManagerException, which is caught at the end,
			// leaving drivesInfos empty.
			final IDriveManager driveManager = (IDriveManager) ExtensionManager.getMandatoryExtension("lorratec.util.IDriveManager", IDriveManager.class);

			// Only a list-capable manager can enumerate drives; any other manager leaves the list
			// empty and skips the progress monitor.
			if (driveManager instanceof IDriveListManager) {
				final LorratecProgressMonitor monitor = new LorratecProgressMonitor((Frame) getOwner(), getTitle());
				monitor.startProgress();

				if (TMRGP_DICOM_DIR_PATH_TYPE.CD == tmrgp_dicom_dir_type) {
					monitor.setNote(Language.translate("Search CD drive information"));
				} else if (TMRGP_DICOM_DIR_PATH_TYPE.FILE == tmrgp_dicom_dir_type) {
					monitor.setNote(Language.translate("Search Web folder information"));
				}

				final SwingWorker<List<DriveInfo>> worker = new SwingWorker<List<DriveInfo>>() {
					@Override
					public List<DriveInfo> construct() {
						// On Mac OS X every drive is listed; elsewhere CD/DVD, unknown-type and
						// removable drives are combined, plus the configured dicom dir path.
						if (thisLorratecApplication.isMacOsX()) {
							return ((IDriveListManager) driveManager).getDrivesInfos();
						} else {
							final List<DriveInfo> drives = ((IDriveListManager) driveManager).getDrivesInfos(DriveInfo.DriveType.CD_DVD_DRIVE);
							drives.addAll(((IDriveListManager) driveManager).getDrivesInfos(DriveInfo.DriveType.UNKNOWN_TYPE));
							drives.addAll(((IDriveListManager) driveManager).getDrivesInfos(DriveInfo.DriveType.REMOVABLE_DRIVE));

							if (!isDicomDirAlreadyAdded(drives)) {
								// Add the configured dicom dir path when it is not already among the listed drives.
								final DriveInfo drive = ((IDriveListManager) driveManager).computeDriveInfo(thisLorratecApplication.getProperties("dicomDirPath"));
								if (null != drive) {
									drives.add(drive);
								}
							}

							return drives;
						}
					}

					@Override
					public void finished() {
						monitor.stopProgress();
						monitor.dispose();
					}

					// Compares canonical paths, so different spellings of one location count as a
					// match; an empty list, or an IOException during comparison, yields false and
					// the configured path is then added.
					private boolean isDicomDirAlreadyAdded(final List<DriveInfo> drives) {
						try {
							for (final DriveInfo driveInfo : drives) {
								final String driveFile = new File(driveInfo.getPath()).getCanonicalPath();
								final String dicomDirFile = new File(thisLorratecApplication.getProperties("dicomDirPath")).getCanonicalPath();

								if (driveFile.equals(dicomDirFile)) {
									return true;
								}
							}
						} catch (final IOException e) {
							// Do nothing
						}

						return false;
					}
				};

				worker.start();

				monitor.setModal(true);
				monitor.setVisible(true);

				// Keep the dialog always on top, except under Mac OS X.
				if (!thisLorratecApplication.isMacOsX()) {
					this.setAlwaysOnTop(true);
				}

				// Runs after the monitor has closed, so the worker has finished its construct
				// step.
				drivesInfos = worker.get();
			}
		} catch (final ExtensionManager.ExtentionManagerException e) {
			System_Out_Display.addSaveError(e.getMessage());
		}
	}

	@Override
	protected boolean validateInput() throws Exception {
		// An already-set path, from a drive button or Browse, takes precedence over the combo.
		// Example: path null and the combo holds a drive with path D:\ that exists, so path
		// becomes D:\ and the method returns true; if D:\ did not exist, path goes back to null
		// and the error dialog shows.
		File dicomDir = null;
		boolean error = false;

		if (null == path) {
			if (drivesCombo.getSelectedItem() != null) {
				path = ((DriveInfo) drivesCombo.getSelectedItem()).getPath();
			} else {
				error = true;
			}
		}

		if (null != path) {
			dicomDir = new File(path);
		}

		if ((null == dicomDir) || (!dicomDir.exists())) {
			path = null;
			error = true;
		}

		if (error) {
			LorratecDialog.dialog(Language.translate("Error"), Language.translate("Please select a drive/path or browse for a directory."), Language.translate("OK"), null,
					(Frame) getOwner(), LorratecDialog.ICON_ERROR);
			return false;
		}

		return true;
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		final JComponent driveComponent;

		// True only for exactly one drive: it becomes a single button, and OK and Cancel are
		// hidden further down. An empty list or two or more drives use the combo instead.
		if (null != drivesInfos && !drivesInfos.isEmpty() && drivesInfos.size() < 2) {
			driveComponent = new JPanel();
			driveComponent.setLayout(new BoxLayout(driveComponent, BoxLayout.X_AXIS));

			for (final Iterator<DriveInfo> iterator = drivesInfos.iterator(); iterator.hasNext();) {
				final DriveInfo driveInfo = iterator.next();

				final JButton but = new TinyButton(driveInfo.getDisplayName(), driveInfo.getSystemIcon());
				but.setVerticalTextPosition(SwingConstants.BOTTOM);
				but.setHorizontalTextPosition(SwingConstants.CENTER);
				but.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(final ActionEvent e) {
						// A click sets path and closes with RESULT_OK directly when the location
						// exists; otherwise the dialog stays open with path pointing at the
						// missing location.
						path = driveInfo.getPath();
						final File file = new File(path);

						if (!file.exists()) {
							LorratecDialog.dialog(Language.translate("Error"), Language.translate("Please select a valid directory."), Language.translate("OK"), null,
									(Frame) getOwner(), LorratecDialog.ICON_ERROR);
						} else {
							setResultCode(RESULT_OK);
							closeDialog();
						}
					}
				});
				driveComponent.add(but);
			}
		} else {
			driveComponent = null;
		}

		// drivesInfos stays empty when the drive manager is not an IDriveListManager; Browse is then
		// the way to a path.
		final DefaultComboBoxModel driveInfosModel = new DefaultComboBoxModel(drivesInfos.toArray());
		// The combo is created even in the single-button layout.
		drivesCombo = new JComboBox(driveInfosModel);
		drivesCombo.setRenderer(new DriveInfoListCellRenderer());

		final JLabel label = new JLabel(Language.translate("Select drive or path") + " :");
		label.setAlignmentX(Component.CENTER_ALIGNMENT);

		final JLabel icon = new JLabel();
		icon.setIcon(ImageIconManager.getInstance().retrieveDefaultIcon("CDLarge.gif"));
		icon.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));

		// The large CD icon appears only in the combo layout.
		if (null == driveComponent) {
			getMainPanel().add(icon);
		}

		final JPanel rightPanel = new JPanel();

		final BoxLayout boxLayout = new BoxLayout(rightPanel, BoxLayout.Y_AXIS);
		rightPanel.setLayout(boxLayout);

		getMainPanel().add(rightPanel);
		rightPanel.add(label);

		if (null != driveComponent) {
			rightPanel.add(driveComponent);
			this.getOkButton().setVisible(false);
			this.getCancelButton().setVisible(false);
		} else {
			rightPanel.add(drivesCombo);

			// If no default path is given, use the configured one; when it has a drive letter
			// (c:\SOMETHING\..), select the matching drive.
			if (null == defaultPath) {
				defaultPath = thisLorratecApplication.getProperties("dicomDirPath");
			}

			// Matching runs only for a path with a drive letter. Example: c:\dicom\study selects
			// the first drive whose path is a prefix, such as c:\; IterableUtils.find returns null
			// when nothing matches, which leaves the combo with no selection.
			if ((null != defaultPath) && (defaultPath.length() >= 2) && (':' == defaultPath.charAt(1))) {
				final DriveInfo defaultDriveInfo = IterableUtils.find(drivesInfos, new Predicate<DriveInfo>() {

					@Override
					public boolean evaluate(DriveInfo object) {
						return defaultPath.startsWith(object.getPath());
					}
				});

				drivesCombo.setSelectedItem(defaultDriveInfo);
			}
		}

		// The layout is set after the components are added, then pack sizes the dialog to them.
		this.getMainPanel().setLayout(new FlowLayout(FlowLayout.LEFT));
		pack();
	}

	@Override
	protected void addButtonsAfterOKCancel(final JPanel buttonsPanel) {
		super.addButtonsAfterOKCancel(buttonsPanel);

		final JButton button = new JButton(Language.translate("Browse") + "...");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				onBrowse();
			}
		});
		buttonsPanel.add(button);
	}

	/**
	 * The chooser opens at the current path, else at the default path; with neither, JFileChooser
	 * starts in its own default directory.
	 */
	private void onBrowse() {
		File currentValue = null;

		if (null != path) {
			currentValue = new File(path);
		} else if (null != this.defaultPath) {
			currentValue = new File(this.defaultPath);
		}

		final File newValue = openFileDialog(currentValue, this.getOkButton());

		if (null != newValue) {
			boolean isValid = true;

			try {
				final File file = new File(newValue.getAbsolutePath());

				if (file.exists()) {
					this.path = newValue.getAbsolutePath();
				} else {
					isValid = false;
				}
			} catch (final Exception e) {
				isValid = false;
			}

			if (!isValid) {
				LorratecDialog.dialog(Language.translate("Error"), Language.translate("Please select a valid directory."), Language.translate("OK"), null,
						(Frame) getOwner(), LorratecDialog.ICON_ERROR);

				return;
			}

			// path is set before onOk, so validateInput keeps the browsed location instead of
			// reading the combo.
			onOk();
		}
	}

	String getPath() {
		return this.path;
	}

	/**
	 * Allows files as well as directories to be chosen, and returns null when the chooser is
	 * cancelled or closed.
	 */
	private static File openFileDialog(final File currentValue, final Component parent) {
		final JFileChooser fd = new JFileChooser(currentValue);
		fd.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		final int returnVal = fd.showDialog(parent, Language.translate("Open"));

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fd.getSelectedFile();
		}

		return null;
	}

	/**
	 * The overloads differ only in the type, where null means the generic dicomDirPath key, and in
	 * whether to offer saving; the two-argument forms always offer it.
	 */
	public static String choosePath(final Frame owner, final String path) {
		return choosePath(owner, path, null, true);
	}

	public static String choosePathCD(final Frame owner, final String path) {
		return choosePath(owner, path, TMRGP_DICOM_DIR_PATH_TYPE.CD, true);
	}

	public static String choosePathFile(final Frame owner, final String path) {
		return choosePath(owner, path, TMRGP_DICOM_DIR_PATH_TYPE.FILE, true);
	}

	public static String choosePath(final Frame owner, final String path, final boolean askToReuseSelectedPath) {
		return choosePath(owner, path, null, askToReuseSelectedPath);
	}

	/**
	 * Returns the chosen path after an OK result, or null on cancel.
	 */
	public static String choosePath(final Frame owner, final String path, final TMRGP_DICOM_DIR_PATH_TYPE dicom_dir_type, final boolean askToReuseSelectedPath) {
		String result = null;

		DicomDirSelectionDialog dialog = new DicomDirSelectionDialog(owner, path);

		// Outside TMR GP mode the dialog type stays null, yet dicom_dir_type still picks the
		// property key below. Example: not GP with type CD saves under dicomDirPathCD, but the
		// prompt uses the generic DICOM DIR path wording.
		if (tmr.isTmrGP()) {
			dialog.setTMRGPDicomDIRType(dicom_dir_type);
		}

		// The drive search must come before setVisible so that the drive list is filled before it
		// is shown.
		dialog.searchInformation();
		dialog.setVisible(true);

		if (dialog.isOkResult()) {
			result = dialog.getPath();

			if (null != result && askToReuseSelectedPath) {
				final String propertyName;

				if (TMRGP_DICOM_DIR_PATH_TYPE.CD == dicom_dir_type) {
					propertyName = DICOM_DIR_PATH_CD_PROPERTY_NAME;
				} else if (TMRGP_DICOM_DIR_PATH_TYPE.FILE == dicom_dir_type) {
					propertyName = DICOM_DIR_PATH_PROPERTY_NAME;
				} else {
					propertyName = DICOM_DIR_PATH_PROPERTY_NAME;
				}

				final String dicomDirValue = thisLorratecApplication.getProperties(propertyName);

				// The prompt appears only on a writable file system when the stored value is
				// missing, empty or different. Example: stored D:\ and result D:\ means no prompt.
				if (!thisLorratecApplication.isReadOnlyFileSystem() && (null == dicomDirValue || dicomDirValue.isEmpty() || !dicomDirValue.equals(result))) {
					final String pathTypeStr1;
					final String pathTypeStr2;

					if (tmr.isTmrGP() && TMRGP_DICOM_DIR_PATH_TYPE.CD == dicom_dir_type) {
						pathTypeStr1 = "DICOM DIR CD path";
						pathTypeStr2 = "Do you want to keep this location as the default DICOM DIR CD path ?";
					} else {
						pathTypeStr1 = "DICOM DIR path";
						pathTypeStr2 = "Do you want to keep this location as the default DICOM DIR path ?";
					}

					final int response = LorratecDialog.dialog(Language.translate(pathTypeStr1), Language.translate(pathTypeStr2), Language.translate("Yes"), Language.translate("No"),
							owner, LorratecDialog.ICON_QUESTION);

					// A response of 0 is treated as Yes; the property is then set in memory and
					// saved through saveThisEntityParameter.
					if (0 == response) {
						thisLorratecApplication.getProperties().setProperty(propertyName, result);
						thisLorratecApplication.saveThisEntityParameter(owner, propertyName);
					}
				}
			}
		} else {
			result = null;
		}

		return result;
	}
}
