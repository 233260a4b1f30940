/*
 * Builds an export dialog for the selected slices of a study and runs the export it configures.
 * Output can be numbered bitmap files, an export the viewer performs itself, or an external
 * command configured as a special export. The constructor parses the special-export definitions,
 * builds the widgets and applies the settings for the selected format; changing the format applies
 * them again. Confirming the dialog checks or creates the destination folder, keeps the name,
 * folder and format in static fields for the next dialog, and starts a background worker. The
 * worker tries the viewer's own export first, then a matching special export, and finally
 * exportToBitmap, which special exports also use to write their intermediate images.
 */
package lorratec.om;

import com.lorratec.log.factory.LoggerFactory;
import com.xuggle.xuggler.IRational;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextField;

import org.slf4j.Logger;

import lorratec.awt.AbstractDialogOld;
import lorratec.awt.MessageDisplayer;
import lorratec.awt.SwingWorker;
import lorratec.db.util_2;
import lorratec.entity.tmr.ControlerProgressModelAdapter;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageExportParam;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.export.ImageOutputContainer;
import lorratec.util.DocumentExporter;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.StringUtilities;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

import telvetro.video2.utils.ImagesToVideoHelper;

public class ExportManager extends AbstractDialogOld {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	// Testing facilities exports properties
	public static final String TESTING_AUTO_EXPORT_ENABLE_PROPERTY = "testing.autoExport.enable";
	public static final String TESTING_AUTO_EXPORT_FORMAT_PROPERTY = "testing.autoExport.format";
	public static final String TESTING_AUTO_EXPORT_DIRECTORY_PROPERTY = "testing.autoExport.directory";
	public static final String TESTING_AUTO_EXPORT_FILE_NAME_TEMPLATE_PROPERTY = "testing.autoExport.fileName.template";

	private static final long serialVersionUID = 1L;
	/**
	 * Widgets created by buildTheGUI; the per-format setters called from initGUI read or toggle
	 * them, so they must exist before initGUI runs.
	 */
	private JComboBox formatComboBox = null;
	/**
	 * The slider value is inverted into JPEG quality: makeIt passes 100 minus the value, so the
	 * value 25 set by setQuality gives quality 75.
	 */
	private JScrollBar quality = null;
	/**
	 * The value is a target length in pixels for the longest side of the image; its listener turns
	 * it into scaleFactor.
	 */
	private JScrollBar size = null;
	private JScrollBar frameRateScrollBar = null;
	private JLabel frameRateLabel = null;
	private JTextField fileNameTextField;
	private JLabel currentDirectoryLabel;

	private static final int DEFAULT_JPEG_QUALITY = 75;
	private static final int DEFAULT_FRAME_RATE = 12;

	/**
	 * Study whose selection decides which slices are exported, and the viewer that owns the
	 * dialog, shows progress and may handle the export itself.
	 */
	private dicomStudy ds = null;
	private ImageSliceViewer iw = null;
	/**
	 * Set by setDestinationPath or choosePath; while it is null, validateExportPath refuses the
	 * export.
	 */
	private File destDirectory = null;
	/**
	 * Frames per second for video output; substituted into special-export commands and passed as
	 * 1/frameRate to the DICOM MPEG export.
	 */
	private int frameRate = DEFAULT_FRAME_RATE;

	/**
	 * Percentage of the original size, where 100 keeps it unchanged; set by the size slider and
	 * its reset button.
	 */
	private int scaleFactor = 100;
	private boolean exportOverlay = false;

	/**
	 * Folder shown when the dialog opens; each constructor reads it from the exportPath property,
	 * and setDestinationPath replaces it with the last folder chosen in this session.
	 */
	static String predefinedExportDir = null;

	/**
	 * Static, so the last confirmed format is preselected when the next dialog opens.
	 */
	static String lastExportFormat = "JPG";

	/**
	 * Last folder and file name the user confirmed, kept across dialog instances;
	 * setDestinationPath prefers them over the defaults.
	 */
	static String previouslyChosenDirPath = null;
	static String previouslyChosenFileName = null;

	public static final String DEFAULT_EXPORT_FILE_NAME = "export";

	/**
	 * Parsed again in each constructor; because the field is static, each new dialog replaces the
	 * list that makeIt reads.
	 */
	private static Vector<SpecialExport> specialExports = null;

	/**
	 * One configured external conversion: an output format, a command template, and an optional
	 * intermediate bitmap format that is written first into a temporary folder.
	 */
	public class SpecialExport {
		private String specialExportFormat = null;
		private String command = null;
		private String intermediateFormat = null;
		private boolean correctlyInitialised = false;

		/**
		 * Parses "FORMAT,command[,INTERMEDIATE]", split on commas, with both formats upper-cased.
		 * A null line or fewer than two tokens leaves the instance invalid, and the constructor
		 * then drops it. A comma inside the command would split it, and tokens after the third are
		 * ignored.
		 */
		public SpecialExport(String configLine) {
			if (configLine == null)
				return;
			StringTokenizer st = new StringTokenizer(configLine, ",");
			if (st.countTokens() < 2)
				return;
			specialExportFormat = st.nextToken().toUpperCase().trim();
			command = st.nextToken().trim();
			if (st.hasMoreTokens()) {
				intermediateFormat = st.nextToken().toUpperCase().trim();
			}
			correctlyInitialised = true;
		}

		public String getFormat() {
			return specialExportFormat;
		}

		public String getIntermediateFormat() {
			return intermediateFormat;
		}

		public boolean isValid() {
			return correctlyInitialised;
		}

		/**
		 * Returns true only when the external command was started, exited with 0 and printed no
		 * recognised error line; on failure it logs the cause, closes the progress window and
		 * returns false.
		 */
		public boolean export(String outputDir, String outputName) {
			if (outputName == null)
				return false;
			// The check ignores case: with format AVI, "scan.avi" is kept as is and "scan" becomes
			// "scan.AVI".
			if (!outputName.toUpperCase().endsWith("." + getFormat())) {
				outputName += "." + getFormat();
			}
			// Export of intermediate files
			File tempDir = null;
			Dimension sizeOfFirstExportedImage = null;
			Vector<String> createdImagesName = null;
			// Without an intermediate format no images are written, and the width and height
			// placeholders are left untouched in the command.
			if (intermediateFormat != null) {
				try {
					tempDir = FileUtilities.createTempDirectory("specialExport");
					// create the files in this dir
					Vector exportResult = exportToBitmap(iw, ds, intermediateFormat, tempDir.getPath(),
							"intermExport", 95, 100, exportOverlay);
					// Element 0 of the result is a Dimension and element 1 is the list of written
					// file names; exportToBitmap returns null after reporting its own error.
					if (exportResult == null) {
						throw new Exception("createdImagesName = null");
					}
					sizeOfFirstExportedImage = (Dimension) exportResult.firstElement();
					createdImagesName = (Vector) exportResult.elementAt(1);
					if (createdImagesName == null || sizeOfFirstExportedImage == null) {
						throw new Exception("createdImagesName = null");
					}
				} catch (Throwable ex) {
					System_Out_Display.addSaveError(ex,
							"Generating [" + getFormat() + "][" + outputDir + "][" + outputName + "]");
					LorratecDialog.dialog(Language.translate("Error"), Language.translate(
							"Impossible to create the intermediate files") + "\n" + ex.toString(),
							Language.translate("OK"), null, iw, LorratecDialog.ICON_ERROR);
					cleanTemporaryDirectory(tempDir);
					return false;
				}

			}
			MessageDisplayer md = new MessageDisplayer(iw);
			md.show();
			md.setInfo(StringUtilities.formatMessage(Language.translate("Generating {0} file from "
					+ "intermediate format"), new String[]{getFormat()}));

			// /////////////////////////////////////////////////////////////////
			// EXPORT from intermediate files (dir)
			// Make the command line
			String line = command;
			// Add input dir
			if (tempDir != null) {
				// Placeholders are replaced literally: {$input_directory$} becomes the temporary
				// folder and {$input_files_with_procents$} becomes a printf-style pattern that
				// matches the intermediate file names.
				line = StringUtilities.replace(line, "{$input_directory$}", tempDir.getPath());
				line = StringUtilities.replace(line, "{$input_files_with_procents$}", tempDir.getPath()
						+ File.separator + "intermExport%4d." + intermediateFormat);

			}
			// Width, height and fps are filled in only when at least one slice is selected;
			// otherwise those placeholders reach the command unchanged.
			dicomImage image = getFirstSelectedImage();
			if (image != null) {
				// Odd intermediate sizes are rounded up to the next even number before they reach
				// the command line, so a 511x300 first image is passed as 512x300. The sizes are
				// only available when an intermediate format is configured.
				if (sizeOfFirstExportedImage != null) {
					if ((sizeOfFirstExportedImage.width % 2) == 1) {
						sizeOfFirstExportedImage.width++;
					}
					if ((sizeOfFirstExportedImage.height % 2) == 1) {
						sizeOfFirstExportedImage.height++;
					}
					line = StringUtilities.replace(line, "{$width$}", "" + sizeOfFirstExportedImage.width);
					line = StringUtilities.replace(line, "{$height$}", "" + sizeOfFirstExportedImage.height);
				}
				line = StringUtilities.replace(line, "{$fps$}", "" + frameRate);

			}
			// The output path is built with a forward slash and then converted to the platform
			// separator.
			line = StringUtilities.replace(line, "{$output_file$}", FileUtilities
					.convertPathToFileSeparator(outputDir + "/" + outputName));

			System_Out_Display.addSaveMsg("ExportManager: command = [" + line + "]");
			// Execute the command

			Process myProcess = null;
			try {
				// On macOS quotes are removed and the line is split on single spaces into an
				// argument array, so a path containing spaces becomes several arguments. On
				// Windows the whole line is passed to exec. Other systems start no process in this
				// block.
				if (thisLorratecApplication.isMacOsX()) {
					line = line.replaceAll("\"", "");
					String command[] = line.split(" ");
					myProcess = Runtime.getRuntime().exec(command);
				} else if (thisLorratecApplication.isWindowsOs())
					myProcess = Runtime.getRuntime().exec(line);
			} catch (Throwable e) {
				System_Out_Display.addSaveError(e, "SpecialExport: [" + line + "]");
				if (md != null) {
					md.dispose();
				}
				return false;
			}

			try {
				final StringBuffer errorStream = new StringBuffer();
				final String descriptor = "SpecialExport to " + getFormat() + " via " + getIntermediateFormat();
				// Standard output and standard error are each drained on their own thread, so the
				// child cannot stall on a full pipe while waitFor is waiting.
				ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader(descriptor, myProcess, false);
				outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
					@Override
					public void onNewLine(ProcessOutputStreamReader reader, String line) {
						LOGGER.info("OUT:" + line);
						if (LOGGER.isDebugEnabled()) {
							System_Out_Display.addSaveMsg("OUT:" + line);
						}
					}

				});
				outputReader.start();

				ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader(descriptor, myProcess, false);
				errorReader.setReadErrorOutputStream(true);
				errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {
					@Override
					public void onNewLine(ProcessOutputStreamReader reader, String line) {
						LOGGER.error("ERR:" + line);
						if (LOGGER.isDebugEnabled()) {
							System_Out_Display.addSaveMsg("ERROR Out:" + line);
						}
						// Capture starts at the first line that contains one of the known failure
						// phrases. Once anything has been captured, every later stderr line is
						// appended as well, so the message keeps the context that follows the
						// first error.
						String lowCaseLine = line.toLowerCase();
						if (lowCaseLine.contains("unknown codec") || lowCaseLine.lastIndexOf("i/o error occured") != -1
								|| lowCaseLine.contains("could not open") || lowCaseLine.contains("unrecognized option")
								|| errorStream.length() > 0) {
							errorStream.append(line + "\n");
						}
					}

				});
				errorReader.start();

				// Waiting for the process and then joining both readers ensures all output has
				// been read before errorStream is checked.
				myProcess.waitFor();
				errorReader.join();
				outputReader.join();

				// Either a non-zero exit code or any captured error line makes the export fail.
				if (myProcess.exitValue() != 0 || errorStream.length() != 0) {
					System_Out_Display.addSaveError("SpecialExport.export: " + line + " : [" + errorStream.toString()
							+ "]");
					throw new Exception("Impossible to eport : [" + errorStream.toString() + "]");
				}

				if (myProcess.exitValue() != 0) {
					throw new Exception("Impossible to export: return code = " + myProcess.exitValue());
				}

			} catch (Throwable e) {
				System_Out_Display.addSaveError(e, "SpecialExport.export [" + line + "]\n" + e.toString());
				cleanTemporaryDirectory(tempDir);
				if (md != null) {
					md.dispose();
				}
				return false;
			} finally {
				try {
					// Runs whenever this try block was entered, including after a successful
					// export.
					myProcess.destroy();
				} catch (Throwable e) {
				}
			}
			cleanTemporaryDirectory(tempDir);
			if (md != null) {
				md.dispose();
			}

			return true;
		}

		/**
		 * Deletes the temporary folder recursively; a failure here is only logged, so it cannot
		 * turn a finished export into a failed one.
		 */
		private void cleanTemporaryDirectory(File tempDir) {
			if (tempDir == null) {
				return;
			}
			if (!tempDir.exists()) {
				return;
			}
			try {
				FileUtilities.deleteDir(tempDir.getPath(), true, false);
			} catch (Throwable t) {
				System_Out_Display.addSaveError(t, "Impossible to delete temp directory [" + tempDir + "]");
			}
		}
	}

	/**
	 * Order matters: special exports are parsed before buildTheGUI asks the viewer for the format
	 * list, and initGUI needs the widgets that buildTheGUI creates.
	 */
	public ExportManager(dicomStudy study, ImageSliceViewer viewer, boolean exportOverlay) {

		super(viewer, Language.translate("Export slices") + " ...");

		predefinedExportDir = thisLorratecApplication.getProperties("exportPath");
		destDirectory = null;
		this.exportOverlay = exportOverlay;
		specialExports = new Vector<ExportManager.SpecialExport>();

		// Definitions are separated by semicolons and each one is parsed by SpecialExport; invalid
		// ones are skipped without a message.
		String config = thisLorratecApplication.getProperties("exportSpecialTypes");
		if (!config.isEmpty()) {
			StringTokenizer st = new StringTokenizer(config, ";");
			while (st.hasMoreTokens()) {
				SpecialExport se = new SpecialExport(st.nextToken());
				if (se.isValid()) {
					specialExports.addElement(se);
				}
			}
		}
		ds = study;
		iw = viewer;

		buildMainPane();
		buildTheGUI();
		initGUI();

	}

	/**
	 * Lays out ten GridBag rows: file name label and field, folder label with chooser button,
	 * format combo, quality, size with a reset button, and frame rate. One constraints object is
	 * changed between components, so each component inherits whatever the previous ones left set.
	 */
	private void buildTheGUI() {
		JPanel listPanel = getMainPanel();
		listPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		GridBagLayout listLayout = new GridBagLayout();
		listPanel.setLayout(listLayout);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridheight = 1;
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 0;
		c.insets = new Insets(5, 5, 5, 5);
		c.weightx = 1.0;
		c.weighty = 1.0;

		JLabel studyNameL = new JLabel(Language.translate("Export file name (without extension) "));
		listLayout.setConstraints(studyNameL, c);
		listPanel.add(studyNameL);

		fileNameTextField = new JTextField(25);
		fileNameTextField.setEditable(true);
		fileNameTextField.setFocusable(true);
		c.gridwidth = 4;
		c.gridy = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		listLayout.setConstraints(fileNameTextField, c);
		listPanel.add(fileNameTextField);

		// Current directory
		currentDirectoryLabel = new JLabel(predefinedExportDir);
		c.gridwidth = 3;
		c.gridx = 0;
		c.gridy = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		listLayout.setConstraints(currentDirectoryLabel, c);
		listPanel.add(currentDirectoryLabel);

		JButton path = new JButton(Language.translate("Directory") + " ...");
		c.gridwidth = 1;
		c.gridx = 3;
		c.gridy = 2;
		c.fill = GridBagConstraints.NONE;
		listLayout.setConstraints(path, c);
		listPanel.add(path);
		path.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				choosePath();
			}
		});

		JPanel formatPanel = new JPanel();
		c.gridwidth = 4;
		c.gridx = 0;
		c.gridy = 3;
		c.fill = GridBagConstraints.NONE;
		listLayout.setConstraints(formatPanel, c);
		listPanel.add(formatPanel);

		JLabel formatL = new JLabel(Language.translate("Format of the export"));
		formatPanel.add(formatL);
		List<String> formats = iw.getExportFormats(specialExports);

		// This JComboBox constructor takes a Vector, so the list returned by the viewer must be a
		// Vector at runtime for the cast to succeed.
		formatComboBox = new JComboBox((Vector) formats);
		formatPanel.add(Box.createRigidArea(new Dimension(20, 1)));
		formatPanel.add(formatComboBox);

		JLabel qualityL = new JLabel(Language.translate("Quality of the picture"));
		c.gridwidth = 4;
		c.gridy = 4;
		c.gridx = 0;
		c.insets = new Insets(25, 5, 5, 5);
		listLayout.setConstraints(qualityL, c);
		listPanel.add(qualityL);

		JLabel goodQ = new JLabel(Language.translate("Good"));
		c.gridwidth = 1;
		c.gridy = 5;
		c.insets = new Insets(5, 5, 5, 5);
		listLayout.setConstraints(goodQ, c);
		listPanel.add(goodQ);

		JLabel poorQ = new JLabel(Language.translate("Poor"));
		c.gridx = 3;
		listLayout.setConstraints(poorQ, c);
		listPanel.add(poorQ);

		quality = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 100);
		quality.setPreferredSize(new Dimension(200, 25));
		c.gridwidth = 2;
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		listLayout.setConstraints(quality, c);
		listPanel.add(quality);
		quality.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				newQuality(e.getValue());
			}
		});

		// The size defaults to the first image of the study and is overridden by the slice last
		// clicked in the viewer.
		int imWidth = ds.data.get(0).getWidth();
		int imHeight = ds.data.get(0).getHeight();

		ImageSlice slice = iw.getLastClickedImageSlice();
		if (slice != null) {
			imWidth = slice.getWidth();
			imHeight = slice.getHeight();
		}

		final int maxDim = Math.max(imWidth, imHeight);
		final int width = imWidth;
		final int height = imHeight;

		// The range runs from a tenth to twice the longest side and starts at 1:1. Because the
		// extent is 1, the highest reachable value is maxDim * 2 - 1, so a 512x400 image gives a
		// range of 51 to 1023.
		size = new JScrollBar(JScrollBar.HORIZONTAL, maxDim, 1, maxDim / 10, maxDim * 2);
		final JLabel sizeL = new JLabel(Language.translate("Size of the picture") + " : [" + width + "x" + height + "]");
		c.gridwidth = 4;
		c.gridy = 6;
		c.gridx = 0;
		c.insets = new Insets(25, 5, 5, 5);
		listLayout.setConstraints(sizeL, c);
		listPanel.add(sizeL);

		JButton restoreSize = new JButton("Reset");
		c.gridwidth = 1;
		c.gridx = 3;
		listLayout.setConstraints(restoreSize, c);
		listPanel.add(restoreSize);

		JLabel bigS = new JLabel(Language.translate("Small"));
		c.gridwidth = 1;
		c.gridx = 0;
		c.gridy = 7;
		c.insets = new Insets(5, 5, 5, 5);
		listLayout.setConstraints(bigS, c);
		listPanel.add(bigS);

		JLabel smallS = new JLabel(Language.translate("Big"));
		c.gridx = 3;
		listLayout.setConstraints(smallS, c);
		listPanel.add(smallS);

		size.setPreferredSize(new Dimension(200, 25));
		c.gridwidth = 2;
		c.gridx = 1;
		size.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				JScrollBar bar = (JScrollBar) e.getSource();
				int value = bar.getValue();
				// Example: with maxDim 512 and value 768, round(1.5 * 100) = 150, and a 512x400
				// image is shown as 768x600.
				scaleFactor = Math.round(((float) value / maxDim) * 100);
				sizeL.setText(Language.translate("Size of the picture") + " : [" + width * scaleFactor / 100 + "x"
						+ height * scaleFactor / 100 + "]");
			}
		});
		listLayout.setConstraints(size, c);
		listPanel.add(size);

		restoreSize.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Resets both the slider and scaleFactor to 1:1 and restores the original size in
				// the label.
				size.setValue(maxDim);
				scaleFactor = 100;
				sizeL.setText(Language.translate("Size of the picture") + " : [" + width + "x" + height + "]");
			}
		});

		// Every format change reapplies initGUI, which also resets the file name field to the
		// remembered or default name and the frame rate to its default.
		formatComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				initGUI();
			}

		});

		/**
		 * frame rate for export
		 */
		frameRateLabel = new JLabel();
		setFrameRateLabel(DEFAULT_FRAME_RATE);
		c.gridwidth = 4;
		c.gridy = 8;
		c.gridx = 0;
		c.insets = new Insets(25, 5, 5, 5);
		listLayout.setConstraints(frameRateLabel, c);
		listPanel.add(frameRateLabel);

		// Reachable values are 1 to 29, because the extent of 1 is subtracted from the maximum of
		// 30.
		frameRateScrollBar = new JScrollBar(JScrollBar.HORIZONTAL, DEFAULT_FRAME_RATE, 1, 1, 30);
		frameRateScrollBar.setPreferredSize(new Dimension(200, 25));
		c.gridwidth = 2;
		c.gridy = 9;
		c.gridx = 1;
		c.insets = new Insets(2, 5, 5, 5);
		listLayout.setConstraints(frameRateScrollBar, c);
		listPanel.add(frameRateScrollBar);
		frameRateScrollBar.addAdjustmentListener(new AdjustmentListener() {
			@Override
			public void adjustmentValueChanged(AdjustmentEvent e) {
				setFrameRateLabel(e.getValue());
				frameRate = e.getValue();
			}
		});

		// Preselects the previous format. setSelectedItem fires the item listener only when the
		// selection changes, so initGUI is also called directly here.
		if (lastExportFormat != null) {
			formatComboBox.setSelectedItem(lastExportFormat);
			initGUI();
		}
		pack();
	}

	/**
	 * Applies every setting that depends on the selected format; it must run after buildTheGUI
	 * because each step uses its widgets.
	 */
	private void initGUI() {
		setDestinationPath();
		setQuality();
		setDimensions();
		setFrameRate();
	}

	/**
	 * Automatically suggests to create directory if not found.<br>
	 * 
	 * @return true if the directory exists (or has just been created)<br>
	 *         false if the directory can't be found and the user has canceled
	 *         its creation
	 */
	protected boolean validateExportPath() {
		if (destDirectory == null) {
			return false;
		}

		if (destDirectory.exists()) {
			return true;
		} else {
			// Ask to create it
			if (LorratecDialog.dialog(Language.translate("Question"), StringUtilities.formatMessage(
					"The export folder '{0}' does not exist", new String[]{destDirectory.getAbsolutePath()})
					+ ".\n" + Language.translate("Would you like to create it?"), Language.translate("Yes"), Language
					.translate("No"), iw, LorratecDialog.ICON_QUESTION) == 1) {
				// A result of 1 means the second button, No, was chosen, and the export is
				// abandoned.
				return false;
			}

			// Create the export directory
			destDirectory.mkdirs();
			// Checks again after mkdirs, so the folder is accepted only once it exists; if it
			// still does not exist, the user is asked again.
			return validateExportPath();
		}
	}

	private void setFrameRateLabel(int rate) {
		frameRateLabel.setText(Language.translate("Frame rate of the video") + " : " + rate + " "
				+ Language.translate("f/s"));
	}

	@Override
	protected boolean validateInput() throws Exception {
		try {
			if (!this.validateExportPath()) {
				return false;
			}
			// Name and format are stored before makeIt, so the next dialog offers them even if the
			// export then fails.
			previouslyChosenFileName = fileNameTextField.getText();
			thisLorratecApplication.setInfo("");

			lastExportFormat = (String) formatComboBox.getSelectedItem();
			makeIt();

			return true;
		} catch (Exception e) {
			LorratecDialog.dialog(Language.translate("Error"), Language.translate("The following error occured") + "\n"
					+ e.toString(), Language.translate("OK"), null, iw, LorratecDialog.ICON_ERROR);
			thisLorratecApplication.setInfo("");
			return false;
		}
	}

	/**
	 * Cancelling keeps the current folder. An approved folder is stored statically and becomes the
	 * default for later dialogs through setDestinationPath.
	 */
	private void choosePath() {
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(destDirectory);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		int returnVal = chooser.showSaveDialog(this.iw);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			destDirectory = chooser.getSelectedFile();
			previouslyChosenDirPath = destDirectory.getPath();
			currentDirectoryLabel.setText(destDirectory.getPath());

		}
	}

	/**
	 * Returns false and leaves destDirectory unchanged when neither a remembered folder nor the
	 * exportPath property is available.
	 */
	public boolean setDestinationPath() {

		if (previouslyChosenFileName != null) {
			fileNameTextField.setText(previouslyChosenFileName);
		} else {
			fileNameTextField.setText(DEFAULT_EXPORT_FILE_NAME);
		}

		if (previouslyChosenDirPath != null) {
			predefinedExportDir = previouslyChosenDirPath;
		}

		if (predefinedExportDir != null) {
			currentDirectoryLabel.setText(predefinedExportDir);
			destDirectory = new File(predefinedExportDir);
			return true;
		}

		return false;
	}

	/**
	 * Enables the quality scroll bar only for a JPG export.
	 * 
	 * @return false if the quality could not be set
	 */
	public boolean setQuality() {
		// The comparison ignores case, and each call resets the slider to 25, which makeIt turns
		// into quality 75.
		String ext = (String) formatComboBox.getSelectedItem();
		if ("JPG".equalsIgnoreCase(ext)) {
			quality.setEnabled(true);
			try {
				quality.setValue(25);
			} catch (Exception ex) {
				LorratecDialog.dialog(Language.translate("Error"), Language
						.translate("Impossible to find export library")
						+ "\n" + ex.toString(), Language.translate("OK"), null, iw, LorratecDialog.ICON_ERROR);
				return false;
			} catch (Error err) {
				LorratecDialog.dialog(Language.translate("Error"), Language
						.translate("Impossible to find export library")
						+ "\n" + err.toString(), Language.translate("OK"), null, iw, LorratecDialog.ICON_ERROR);
				return false;
			}
		} else {
			quality.setEnabled(false);
		}

		return true;

	}

	private void setDimensions() {
		// resizing not allowed for mpeg
		if (formatComboBox.getSelectedItem() != null) {
			// Names are compared case-sensitively; with no selection or any other format, the size
			// slider is disabled.
			boolean resize = formatComboBox.getSelectedItem().equals("JPG")
					|| formatComboBox.getSelectedItem().equals("BMP")
					|| formatComboBox.getSelectedItem().equals("PNG");
			size.setEnabled(resize);
		} else {
			size.setEnabled(false);
		}

	}

	private boolean setFrameRate() {
		String ext = (String) formatComboBox.getSelectedItem();
		// Only AVI, MPEG, MPG and MOV enable the slider. Each selection of one of them resets it
		// to 12, and its listener then updates frameRate when the value changes.
		if (!"AVI".equals(ext)
				&& !"MPEG".equals(ext)
				&& !"MPG".equals(ext)
				&& !"MOV".equals(ext)) {
			frameRateScrollBar.setEnabled(false);
		} else {
			frameRateScrollBar.setEnabled(true);
			frameRateScrollBar.setValue(DEFAULT_FRAME_RATE);
		}

		return true;
	}

	public void makeIt() {

		// Name, folder and format are read on the calling thread before the worker starts, so
		// later edits in the dialog do not affect a running export. destDirectory is non-null here
		// because validateExportPath has checked it.
		final String name = fileNameTextField.getText();
		final String dir = destDirectory.getPath();

		final String ext = (String) formatComboBox.getSelectedItem();

		SwingWorker<Boolean> exportWorker = new SwingWorker<Boolean>() {
			@Override
			public Boolean construct() {
				// A non-null result means the viewer handled the format itself; null passes the
				// format on to the next step.
				Boolean result = iw.export(ext, ExportManager.this);
				if (result != null) {
					return result;
				}

				if (specialExports != null) {
					for (int i = 0; i < specialExports.size(); i++) {
						SpecialExport se = specialExports.elementAt(i);
						// The first special export whose format equals the selection is used;
						// formats are upper-cased when parsed, so the combo entry must also be
						// upper case to match.
						if (ext.equals(se.getFormat())) {
							return se.export(dir, name);
						}
					}
				}

				// Fallback bitmap export using JPEG quality 100 minus the slider value and the
				// current scale. Success only means a result vector came back, even if some slices
				// failed.
				return (exportToBitmap(iw, ds, ext, dir, name, 100 - quality.getValue(), scaleFactor, exportOverlay) != null);
			}

			@Override
			public void finished() {
				// Clears the viewer's selection when it is an ImageWindow, then reports success on
				// the info line or failure in a dialog.
				if (iw instanceof ImageWindow) {
					((ImageWindow) iw).selectAll(false);
				}
				if (!getValue()) {
					LorratecDialog.dialog(Language.translate("Error"), Language.translate("An error occurred.") + "\n"
							+ Language.translate("See logs for more information"), Language.translate("OK"), null, iw,
							LorratecDialog.ICON_ERROR);
					thisLorratecApplication.setInfo("");
				} else {
					iw.setInfoLine(Language.translate("Export succeeded"));
				}
			}
		};
		exportWorker.start();
	}

	/**
	 * Generic method to create bitmap images. The result is a vector giving,
	 * the size of the first image and a vector of images to write allow to
	 * create files directly from this vector
	 */

	public static Vector<Object> exportToBitmap(ImageSliceViewer iw, dicomStudy ds, String extensionFormat,
			String exportDirectory, String exportNameRoot, int exportQuality, int exportScale, boolean exportOverlay) {
		// The returned vector holds the Dimension from the last slice handled (null if that slice
		// failed), followed by the names of all files attempted, failed ones included. Null is
		// returned only after an unexpected throwable, which is logged and shown in a dialog.
		Vector<Object> result = new Vector<Object>();
		Vector<String> createdImagesName = new Vector<String>();
		File existingFile;
		int counter = 0;
		Dimension firstImageDim = null;
		MessageDisplayer md = new MessageDisplayer(iw);
		md.show();

		md.setInfo(Language.translate("Exporting in") + " " + extensionFormat + " ... ");
		iw.setInfoLine(Language.translate("Exporting in") + " " + extensionFormat + " ... ");
		ImageExportParam param = new ImageExportParam();

		try {
			if (extensionFormat.equalsIgnoreCase("JPG")) {
				try {
					// Quality is a 0 to 100 percentage converted to the range 0 to 1, so 75
					// becomes 0.75; other formats do not set it.
					param.setQuality(exportQuality / 100f);
				} catch (Exception e) {
				}
			}

			int nbImagesSelected = 0;
			// When the study holds fewer loaded images than slices, only selected slices are
			// counted for the progress message; otherwise every slice is counted.
			if (ds.getData().size() < ds.getNbSlices()) {
				// Count the number of selected datas
				for (int i = 0; i < ds.getNbSlices(); i++) {
					if (ds.isSelected(i)) {
						nbImagesSelected++;
					}
				}
			} else {
				nbImagesSelected = ds.getNbSlices();
			}

			for (int i = 0; i < ds.getNbSlices(); i++) {
				String info = StringUtilities.formatMessage(Language.translate("Exporting in {0}: image {1}/{2}"),
						new Object[]{extensionFormat, (i + 1), nbImagesSelected});
				thisLorratecApplication.setInfo(info);
				// Progress is based on all slices, selected or not: with 10 slices, index 3 shows
				// 30 percent.
				thisLorratecApplication.setProgress(i * 100 / ds.getNbSlices());
				iw.setInfoLine(info);
				md.setInfo(info);

				if (ds.isSelected(i)) {
					// Names are root, counter and extension. The counter is moved past names that
					// already exist in the folder, so earlier exports are not overwritten, and it
					// advances once for each slice handled.
					String fileName = exportDirectory + File.separator + exportNameRoot
							+ util_2.zeroPrepend(counter, 4) + "." + extensionFormat;
					existingFile = new File(fileName);
					while (existingFile.exists()) {
						counter++;
						fileName = exportDirectory + File.separator + exportNameRoot + util_2.zeroPrepend(counter, 4)
								+ "." + extensionFormat;
						existingFile = new File(fileName);
					}

					param.setFileName(fileName);
					createdImagesName.addElement(fileName);
					String format = extensionFormat;

					param.setFormat(format);
					// When the testing auto-export property is true, automatic resizing is turned
					// off for every image.
					boolean automaticallyResizeImages = !thisLorratecApplication
							.getBooleanProperty(ExportManager.TESTING_AUTO_EXPORT_ENABLE_PROPERTY, false);
					firstImageDim = ImageWindow.exportADicomImage(exportOverlay, ds.data.get(i), param, exportScale,
							automaticallyResizeImages, true, iw);
					// A null dimension marks a failed slice; choosing the second button stops the
					// loop, while the first continues with the next selected slice.
					if (firstImageDim == null) {
						if (LorratecDialog.dialog(Language.translate("Error"), Language
								.translate("Something was wrong during exportation")
								+ "\n" + Language.translate("Continue the next slices ?"), Language.translate("OK"),
								Language.translate("Cancel"), iw, LorratecDialog.ICON_QUESTION) == 1) {
							break;
						}
					}

					counter++;
				}
			}
			iw.setInfoLine("");
			thisLorratecApplication.setInfo("");
			thisLorratecApplication.setProgress(100);
			result.addElement(firstImageDim);
			result.addElement(createdImagesName);
			return result;
		} catch (Throwable ex) {
			System_Out_Display.addSaveError(ex, "Generating [" + extensionFormat + "][" + exportDirectory + "]["
					+ exportNameRoot + "]");
			LorratecDialog.dialog(Language.translate("Error"), Language.translate(
					"Impossible to find export library")
					+ "\n" + ex.toString(), Language.translate("OK"), null, iw, LorratecDialog.ICON_ERROR);

			return null;
		} finally {
			// The progress window is closed on success, after a throwable and after the loop is
			// stopped early.
			md.dispose();
		}
	}

	/**
	 * Callback of the quality slider; it ignores the value and reports true.
	 */
	public boolean newQuality(int value) {
		return true;
	}

	/**
	 * Writes the study as DICOM into the chosen folder under the typed name. The progress model is
	 * stopped even if the export throws, and success means the study's export returned a non-null
	 * result.
	 */
	public boolean exportInDicom() {
		ControlerProgressModelAdapter progressModel = new ControlerProgressModelAdapter(iw);
		String dir = destDirectory.getPath();
		String name = fileNameTextField.getText();
		try {
			if (ds.exportInDicom(iw, progressModel, exportOverlay, new ImageOutputContainer(dir, name), true) != null) {
				return true;
			}
		} finally {
			progressModel.stop();
		}
		return false;
	}

	/**
	 * Collects the selected images in slice order and encodes them into "<name>.mpeg" at 256x256,
	 * passing the rate 1/frameRate, for example 1/12 at the default. Any throwable is logged and
	 * reported as false.
	 */
	public boolean exportInDicomMpeg() {
		String name = fileNameTextField.getText();
		ArrayList<dicomImage> selection = new ArrayList<dicomImage>();
		for (int i = 0; i < ds.getNbSlices(); i++) {
			if (ds.isSelected(i)) {
				selection.add(ds.getData().get(i));
			}
		}

		try {

			ImagesToVideoHelper.generateVideoFromImage(selection, 256, 256, IRational.make(1, frameRate), new File(
					destDirectory.getPath(), name + ".mpeg").getAbsolutePath());

			return true;
		} catch (Throwable t) {
			System_Out_Display.addSaveError(t, "Export selection to dicom-mpeg failed");
			return false;
		}
	}

	/**
	 * Requires the viewer to be an ImageWindow; saves into the destination folder and reports
	 * true.
	 */
	public boolean exportInLorratec() {
		((ImageWindow) iw).fileSaveInPath(destDirectory.getPath());
		return true;
	}

	/**
	 * Hands the folder, the typed name and the study to DocumentExporter, then reports true.
	 */
	public boolean exportInPGMX() {
		String name = fileNameTextField.getText();

		DocumentExporter.exportInPGMX(destDirectory.getPath(), name, ds);

		return true;
	}

	/**
	 * Returns the first selected image in slice order, or null when nothing is selected;
	 * SpecialExport uses the result only to decide whether the size and fps placeholders are
	 * filled.
	 */
	private dicomImage getFirstSelectedImage() {
		for (int i = 0; i < ds.getNbSlices(); i++) {
			if (ds.isSelected(i)) {
				return ds.getData().get(i);
			}
		}
		return null;
	}

	/**
	 * Combines the folder and the typed name without adding an extension.
	 */
	public File getDestinationFile() {
		return new File(destDirectory, fileNameTextField.getText());
	}

	public enum ExportSource {
		BASE_IMAGES, DISPLAYED_IMAGES
	}
}
