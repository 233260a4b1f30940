/*
 * Builds a Swing window that runs DICOM query and retrieve requests through external command-line
 * tools, or worklist queries when isWklQuery is set. QueryRetrieveKeysPanel turns the selected,
 * filled-in keys into " -k group,element=value" arguments. QUERY runs the query tool on a worker
 * thread, reads the rsp*.dcm response files in outputDir into a DicomQueryRetrieveTableModel, then
 * deletes them. A popup on Study or Series Instance UID cells appends that UID back into the
 * matching query key. RETRIEVE builds one move command per selected row from the UID columns and
 * runs them in sequence; both runs can be cancelled by closing their wait dialog.
 */
package lorratec.entity.tmrhe;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;

import lorratec.awt.ScreenUtilities;
import lorratec.awt.property.DisplayableProperty;
import lorratec.awt.property.PropertyFieldText;
import lorratec.awt.property.PropertyListPanel;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomTlvTags;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomTLV;
import lorratec.util.ExecuteCommand;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecDialog;

public class QueryRetrieveRequester extends JFrame {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/**
	 * Set before buildMainPane because the inner keys panel reads it while it is being built. When
	 * true the query uses "-W" instead of "-S", shows only the worklist panel with no level combo,
	 * and gets no RETRIEVE button.
	 */
	private boolean isWklQuery = false;

	/**
	 * Index 2 (IMAGE) is the level selected at start. The level checks throughout compare against
	 * these exact strings.
	 */
	private static String[] qrLevels = { "STUDY", "SERIES", "IMAGE" };

	// DICOM tags as (group << 16 | element)
	private static int[] studyTags = new int[] { 524320, 524336, 524368, 1048592, 1048608, 2097168, 2097165, 524385, 524432,
			1048624, 1048640 };

	/**
	 * Contains 2097166 (Series Instance UID), so buildPropertyListPanel records that key as
	 * seriesUIDKey and IMAGE-level queries require it as the relational key.
	 */
	private static int[] seriesTags = new int[] { 524384, 2097169, 2097166, 4194884, 4194885 };

	/**
	 * Contains 524312 (SOP Instance UID), which IMAGE-level queries always request even when it is
	 * left unselected.
	 */
	private static int[] cobjectTags = new int[] { 2097171, 524312 };

	/**
	 * Contains 2097165, so in worklist mode studyUIDKey points at this panel's key and the popup's
	 * Select still has a target.
	 */
	private static int[] wklTags = new int[] { 1048592, 1048608, 1048624, 1048640, 524320, 524368, 2097165, 524384, 524432,
			3280992, 4194305, 4194306, 4194307 };

	/**
	 * The quoted full path of the query tool. Arguments are appended after a space when QUERY is
	 * pressed.
	 */
	private String qrCommand;

	/**
	 * The quoted full path of the move tool, built the same way as qrCommand and used once per
	 * retrieved row.
	 */
	private String qrMoveCommand;

	/**
	 * info is captured by the button listeners and read on each click, so its AE titles, address
	 * and port are read again for every request.
	 */
	public QueryRetrieveRequester(QrInfo info, boolean isWklQuery) {

		super("Query/Retrieve");

		this.isWklQuery = isWklQuery;

		buildMainPane(info);

		// An empty property falls back to the default tool name. The tool is resolved against
		// localToolPath and quoted on every platform (ExecuteCommand reads Windows command lines),
		// so paths with spaces stay one argument.
		String qrProgram = thisLorratecApplication.getProperties("QRModule");

		// An empty setting selects the default tool name.
		if (qrProgram.compareTo("") == 0) {
			qrProgram = "findscu.exe";
		}

		qrCommand = "\"" + new File(thisLorratecApplication.getProperties("localToolPath"), qrProgram).getPath() + "\"";

		String qrMoveProgram = thisLorratecApplication.getProperties("QRModuleMove");

		if (qrMoveProgram.compareTo("") == 0) {
			qrMoveProgram = "movescu.exe";
		}

		qrMoveCommand = "\"" + new File(thisLorratecApplication.getProperties("localToolPath"), qrMoveProgram).getPath() + "\"";

	}

	/**
	 * The directory that is scanned for rsp*.dcm query responses and cleared of them after each
	 * query. The path is relative to the working directory.
	 */
	private String outputDir = ".//";

	/**
	 * keysPanel and table are locals that the listeners capture; they are the only references to
	 * these components.
	 */
	private void buildMainPane(QrInfo qrInfo) {
		final QueryRetrieveKeysPanel keysPanel = new QueryRetrieveKeysPanel();
		final JTable table = new JTable();

		// Both mousePressed and mouseReleased build the popup because platforms differ on which of
		// the two events reports isPopupTrigger. Only the Study and Series Instance UID columns
		// get a Select item; on other columns the menu shows with no items.
		class MyMouseAdapter extends MouseAdapter implements ClipboardOwner {
			public void mouseReleased(final MouseEvent e) {
				if (!e.isPopupTrigger())
					return;

				if (e.getSource() == table) {
					// rowAtPoint and columnAtPoint return -1 outside the table, and the check
					// below drops those clicks.
					final int row = table.rowAtPoint(e.getPoint());
					final int col = table.columnAtPoint(e.getPoint());

					if (row < 0 || col < 0)
						return;

					final Object cell = table.getValueAt(row, col);
					// Null cells come from tags missing in a response, and they produce no popup.
					final String value = cell != null ? cell.toString() : null;

					if (e == null || value == null || value.isEmpty())
						return;

					JPopupMenu popup = new JPopupMenu();

					// Study Instance UID (0020,000D) or Series Instance UID (0020,000E) column
					if (table.getColumnName(col).equals(DicomTlvTags.getName(2097165))
							|| table.getColumnName(col).equals(DicomTlvTags.getName(2097166))) {

						JMenuItem selectMenuItem = new JMenuItem(Language.translate("Select"));

						selectMenuItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {

								// The column name is checked again here to pick the target key;
								// col is captured final from the click.
								if (table.getColumnName(col).equals(DicomTlvTags.getName(2097165))) {

									// Appends to the Study Instance UID key as a
									// backslash-separated list; see addStudyUID.
									keysPanel.addStudyUID(value);

								} else if (table.getColumnName(col).equals(DicomTlvTags.getName(2097166))) {

									keysPanel.addSeriesUID(value);
								}
							}
						});

						popup.add(selectMenuItem);
					}

					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			/**
			 * Same handling as mouseReleased, for platforms that trigger popups on press.
			 */
			public void mousePressed(final MouseEvent e) {
				if (!e.isPopupTrigger())
					return;

				if (e.getSource() == table) {
					final int row = table.rowAtPoint(e.getPoint());
					final int col = table.columnAtPoint(e.getPoint());

					if (row < 0 || col < 0)
						return;

					final Object cell = table.getValueAt(row, col);
					final String value = cell != null ? cell.toString() : null;

					if (e == null || value == null || value.isEmpty())
						return;

					JPopupMenu popup = new JPopupMenu();

					if (table.getColumnName(col).equals(DicomTlvTags.getName(2097165))
							|| table.getColumnName(col).equals(DicomTlvTags.getName(2097166))) {

						JMenuItem selectMenuItem = new JMenuItem(Language.translate("Select"));

						selectMenuItem.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent e) {

								if (table.getColumnName(col).equals(DicomTlvTags.getName(2097165))) {

									keysPanel.addStudyUID(value);

								} else if (table.getColumnName(col).equals(DicomTlvTags.getName(2097166))) {

									keysPanel.addSeriesUID(value);
								}
							}
						});

						popup.add(selectMenuItem);
					}

					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}

			/**
			 * Required by ClipboardOwner; nothing is tracked.
			 */
			public void lostOwnership(Clipboard clipboard, Transferable contents) {
			}
		}

		table.addMouseListener(new MyMouseAdapter());

		Container contentPane = getContentPane();

		final JPanel mainPane = new JPanel();
		mainPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		mainPane.setLayout(new BoxLayout(mainPane, BoxLayout.Y_AXIS));
		contentPane.add(mainPane);

		JPanel queryPane = new JPanel();
		queryPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Query"));
		queryPane.setLayout(new BorderLayout());
		queryPane.add(keysPanel, BorderLayout.CENTER);
		JPanel buttonPane = new JPanel();
		queryPane.add(buttonPane, BorderLayout.SOUTH);

		// Selects or unselects the keys of every panel, including panels hidden by the current
		// level.
		final JCheckBox selectButton = new JCheckBox("(Un)select All");
		selectButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				keysPanel.selectAll(selectButton.isSelected());
			}
		});

		buttonPane.add(selectButton);

		JButton queryButton = new JButton("QUERY");
		queryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {

					if (LOGGER.isDebugEnabled()) {
						System_Out_Display.addSaveMsg("=======TEST PERF QUERY START========");
					}

					// getKeysString runs during the concatenation, so when its validation throws,
					// no command is logged or run. The connection arguments come last.
					String command = qrCommand + " " + (isWklQuery ? "-W" : "-S") + " -X" + keysPanel.getKeysString()

							+ " -aet " + qrInfo.getMyAeTitle() + " -aec " + qrInfo.getHisAeTitle() + " " + qrInfo.getIp() + " "
							+ qrInfo.getPort();
					System_Out_Display.addSaveMsg("QRRequester: QUERY: \"" + command + "\"");
					// Returns at once; the results reach the table later from the worker thread.
					executeQuery(command, table, keysPanel.getQRLevel(), keysPanel.getSelectedKeys());

				} catch (QueryRetrieveRqException t) {

					// Only the key validation failure arrives here. Failures while the tool runs
					// are reported from the worker thread inside executeQuery.
					LorratecDialog.dialog(Language.translate("Error"),
							Language.translate("There was an error processing the QUERY. See error log for more details."),
							Language.translate("OK"), null, QueryRetrieveRequester.this, LorratecDialog.ICON_ERROR);

				}
			}
		});
		buttonPane.add(queryButton);

		JPanel retrievePane = new JPanel();
		retrievePane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Retrieve"));
		retrievePane.setLayout(new BorderLayout());
		retrievePane.add(new JScrollPane(table), BorderLayout.CENTER);
		// Worklist mode has no retrieve.
		if (!isWklQuery) {
			JButton retrieveButton = new JButton("RETRIEVE");
			retrieveButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					if (LOGGER.isDebugEnabled()) {
						System_Out_Display.addSaveMsg("=======TEST PERF RETRIEVE START========");
					}

					// The cast needs a completed query to have installed a
					// DicomQueryRetrieveTableModel. Before that the table holds a
					// DefaultTableModel and nothing is retrieved.
					if (!(table.getModel() instanceof DicomQueryRetrieveTableModel)) {
						// A query that is still running or ended with a non-zero exit leaves a
						// DefaultTableModel in place, so this also blocks retrieve in those cases.
						return;
					}
					// Each selected row gives one argument string. With no rows selected, commands
					// is empty and executeRetrieve only shows and hides its dialog.
					String[] params = ((DicomQueryRetrieveTableModel) table.getModel()).getSelectedQueryResponses(table
							.getSelectedRows());
					String[] commands = new String[params.length];
					for (int i = 0; i < params.length; i++) {
						// Same connection arguments as the query, plus -aem naming the move
						// destination AE title.
						String command = qrMoveCommand + " -S" + params[i] + " -aet " + qrInfo.getMyAeTitle() + " -aem "
								+ qrInfo.getMoveAeTitle() + " -aec " + qrInfo.getHisAeTitle() + " " + qrInfo.getIp() + " "
								+ qrInfo.getPort();
						System_Out_Display.addSaveMsg("QRRequester: RETRIEVE: \"" + command + "\"");
						commands[i] = command;
					}
					executeRetrieve(commands);
				}
			});
			retrievePane.add(retrieveButton, BorderLayout.SOUTH);
		}

		JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, queryPane, retrievePane);
		mainPane.add(split);

		pack();
		Dimension dim = getSize();
		// The width is the packed width plus 10%; the height is three quarters of one screen.
		setSize(new Dimension((int) (dim.width * 1.1), (int) (ScreenUtilities.getOneScreenSize().height * 3.0f / 4.0f)));

		if (split != null)
			split.setDividerLocation(getSize().height * 3 / 4);
	}

	/**
	 * Shows a wait dialog, then runs command on the "DicomQuery" thread. Exit code 0 loads the
	 * response files into table. Response files are deleted whatever the outcome, and the dialog
	 * is hidden on the event thread.
	 */
	private void executeQuery(String command, final JTable table, final String level, final int[] tags) {
		final LorratecDialog td = new LorratecDialog(Language.translate("Waiting for Q/R Results"),
				Language.translate("Please wait while querying the database."), this, false);
		td.setButton(Language.translate("Cancel"));
		td.setVisible(true);

		// A mutable holder shared by the dialog's close listener and cancelCondition, which is
		// handed to ExecuteCommand.
		final VariableBoolean canceled = new VariableBoolean(false);

		// If user closes window, treat this as a cancel.
		td.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				canceled.set(true);
			}
		});

		ExecuteCommand.Condition cancelCondition = new ExecuteCommand.Condition() {
			public boolean test() {
				return canceled.isSet();
			}
		};

		Runnable r = new Runnable() {
			public void run() {

				try {
					ExecuteCommand exec = new ExecuteCommand(command, cancelCondition);
					exec.run();
					// Any non-zero exit leaves the table empty and shows no error dialog.
					if (exec.getExitCode() == 0) {
						displayQueryResults(table, level, tags);
					}
				} catch (final Throwable e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							System_Out_Display.addSaveError("QueryRetrieveRequester.executeQuery: " + e);
							LorratecDialog.dialog(Language.translate("Error"),
									Language.translate("There was an error processing the QUERY. See error log for more details."),
									Language.translate("OK"), null, QueryRetrieveRequester.this, LorratecDialog.ICON_ERROR);
						}
					});
				} finally {
					// displayQueryResults reads every header on this thread before it returns and
					// defers only the model swap, so deleting the files here cannot race with
					// table building. It also keeps this run's responses out of the next query.
					deleteQueryResults();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							td.setVisible(false);

							if (LOGGER.isDebugEnabled()) {
								System_Out_Display.addSaveMsg("=======TEST PERF QUERY END========");
							}
						}
					});
				}
			}
		};
		// Clears old rows before the thread starts, and makes RETRIEVE do nothing until new
		// results are installed.
		table.setModel(new DefaultTableModel());
		Thread t = new Thread(r, "DicomQuery");
		t.start();
	}

	/**
	 * Keeps names that start with "rsp" and end with ".dcm". File.list gives no ordering
	 * guarantee, so the table's row order follows whatever order the filesystem returns.
	 */
	private String[] getQueryResultFileNames() {
		File f = new File(outputDir);
		String[] results = f.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.startsWith("rsp") && name.endsWith(".dcm");
			}
		});

		return results;
	}

	/**
	 * Parsing stays on the worker thread; only building and installing the model runs on the event
	 * thread. level and tags are stored in the model for later retrieves.
	 */
	private void displayQueryResults(JTable table, final String level, final int[] tags) {
		String[] results = getQueryResultFileNames();
		final dicomHeader[] headers = new dicomHeader[results.length];
		for (int i = 0; i < results.length; i++) {
			dicomFileManager dfm = new dicomFileManager(outputDir + File.separator + results[i]);
			headers[i] = dfm.getDicomHeader();
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DicomQueryRetrieveTableModel tableModel = new DicomQueryRetrieveTableModel(level, tags, headers);
				table.setModel(tableModel);
				table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			}
		});
	}

	/**
	 * The result of delete is ignored, so a file that cannot be deleted stays and is read again by
	 * the next query.
	 */
	private void deleteQueryResults() {
		String[] results = getQueryResultFileNames();
		for (String result : results) {
			new File(outputDir + File.separator + result).delete();
		}
	}

	/**
	 * Runs commands one after another on the "DicomRetrieve" thread with the same
	 * cancel-by-closing scheme as executeQuery.
	 */
	private void executeRetrieve(final String[] commands) {
		final LorratecDialog td = new LorratecDialog(Language.translate("Performing RETRIEVE operation"),
				Language.translate("Please wait while sending orders to the database."), this, false);
		td.setButton(Language.translate("Cancel"));
		td.setVisible(true);

		final VariableBoolean canceled = new VariableBoolean(false);

		// If user closes window, treat this as a cancel.
		td.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				canceled.set(true);
			}
		});

		ExecuteCommand.Condition cancelCondition = new ExecuteCommand.Condition() {
			public boolean test() {
				return canceled.isSet();
			}
		};

		Runnable r = new Runnable() {
			public void run() {

				try {
					boolean hasBeenCanceled = false;
					// The loop stops at the first non-zero exit. For example, with three rows
					// where the second exits 1, the third is never run, and no error dialog is
					// shown.
					for (int i = 0; i < commands.length && !hasBeenCanceled; i++) {
						ExecuteCommand exec = new ExecuteCommand(commands[i], cancelCondition);
						exec.run();
						if (exec.getExitCode() != 0) {
							hasBeenCanceled = true;
						}
					}
				} catch (final Throwable e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							System_Out_Display.addSaveError("QueryRetrieveRequester.executeRetrieve: " + e);
							LorratecDialog.dialog(Language.translate("Error"),
									Language.translate("There was an error processing the RETRIEVE. See error log for more details."),
									Language.translate("OK"), null, QueryRetrieveRequester.this, LorratecDialog.ICON_ERROR);
						}
					});
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							td.setVisible(false);

							if (LOGGER.isDebugEnabled()) {
								System_Out_Display.addSaveMsg("=======TEST PERF RETRIEVE END========");
							}
						}
					});
				}
			}
		};
		Thread t = new Thread(r, "DicomRetrieve");
		t.start();
	}

	// ////////////////////////////////////////////////////////////
	// QueryRetrieveKeysPanel
	// ////////////////////////////////////////////////////////////
	private class QueryRetrieveKeysPanel extends JPanel {

		/**
		 * The three level panels are null in worklist mode, and wklPropertiesPanel is null
		 * otherwise; selectAll(panel, s) skips null panels.
		 */
		private PropertyListPanel studyPropertiesPanel;

		private PropertyListPanel seriesPropertiesPanel;

		private PropertyListPanel cobjectPropertiesPanel;

		private JComboBox qrLevelCombo;

		private PropertyListPanel wklPropertiesPanel;

		/**
		 * Set as a side effect of buildPropertyListPanel to the key with tag 2097165, from the
		 * study panel or the worklist panel. Popup selections append to it.
		 */
		private QueryKey studyUIDKey = null;

		private QueryKey seriesUIDKey = null;

		public QueryRetrieveKeysPanel() {
			buildMainPane();
		}

		/**
		 * The panels are laid out in study, series, image order; level changes only toggle their
		 * visibility.
		 */
		private void buildMainPane() {
			setLayout(new BorderLayout());

			final JPanel propertiesPanel = new JPanel();
			propertiesPanel.setLayout(new BoxLayout(propertiesPanel, BoxLayout.Y_AXIS));

			if (!isWklQuery) {
				studyPropertiesPanel = buildPropertyListPanel(studyTags);

				seriesPropertiesPanel = buildPropertyListPanel(seriesTags);

				cobjectPropertiesPanel = buildPropertyListPanel(cobjectTags);

				qrLevelCombo = new JComboBox(qrLevels);
				// The selection is set before the listener is added, so no event fires. All three
				// panels start visible, which matches IMAGE.
				qrLevelCombo.setSelectedItem(qrLevels[2]);
				qrLevelCombo.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// STUDY hides the series and image panels, SERIES hides only the image
						// panel, and IMAGE shows all three.
						String qrLevel = getQRLevel();
						if ("STUDY".equals(qrLevel)) {
							seriesPropertiesPanel.setVisible(false);
						} else {
							seriesPropertiesPanel.setVisible(true);
						}

						if ("STUDY".equals(qrLevel) || "SERIES".equals(qrLevel)) {
							cobjectPropertiesPanel.setVisible(false);
						} else {
							cobjectPropertiesPanel.setVisible(true);
						}
					}

				});

				add(qrLevelCombo, BorderLayout.NORTH);

				propertiesPanel.add(studyPropertiesPanel);
				propertiesPanel.add(seriesPropertiesPanel);
				propertiesPanel.add(cobjectPropertiesPanel);
			} else {
				wklPropertiesPanel = buildPropertyListPanel(wklTags);
				propertiesPanel.add(wklPropertiesPanel);
			}

			add(new JScrollPane(propertiesPanel), BorderLayout.CENTER);
		}

		/**
		 * Returns the tags whose values become table columns. It follows the same level rules and
		 * order as getKeysString, but does not add relational keys. At IMAGE level the SOP UID,
		 * which getLevelKeysString always requests, is always included.
		 */
		public int[] getSelectedKeys() {
			Vector selectedKeys = null;

			if (!isWklQuery) {
				String qrLevel = getQRLevel();
				selectedKeys = new Vector();

				selectedKeys.addAll(getSelectedKeys(studyPropertiesPanel));
				if ("SERIES".equals(qrLevel) || "IMAGE".equals(qrLevel)) {
					selectedKeys.addAll(getSelectedKeys(seriesPropertiesPanel));
					if ("IMAGE".equals(qrLevel)) {
						selectedKeys.addAll(getSelectedKeys(cobjectPropertiesPanel));
						// Ensures the SOP Instance UID column, which getSelectedQueryResponses
						// needs for IMAGE-level moves. The Integer values compare by equals with
						// the boxed tags from getSelectedKeys(panel).
						if (!selectedKeys.contains(Integer.valueOf(524312))) {
							selectedKeys.addElement(Integer.valueOf(524312));
						}
					}
				}
			} else {
				// Worklist columns are just the selected worklist keys.
				selectedKeys = getSelectedKeys(wklPropertiesPanel);
			}

			int[] tags = new int[selectedKeys.size()];

			for (int i = 0; i < tags.length; i++) {
				tags[i] = ((Integer) selectedKeys.elementAt(i)).intValue();
			}

			return tags;
		}

		/**
		 * Returns boxed tags in the panel's tag-array order, which becomes the column order.
		 */
		private Vector getSelectedKeys(PropertyListPanel panel) {
			Vector selectedKeys = new Vector();
			DisplayableProperty[] keys = panel.getProperties();

			for (DisplayableProperty property : keys) {
				QueryKey key = (QueryKey) property;
				if (key.isSelected()) {
					selectedKeys.addElement(key.getTag());
				}
			}

			return selectedKeys;
		}

		/**
		 * Example: at SERIES level the study panel's keys (which must include a non-empty Study
		 * Instance UID) are followed by the series panel's keys and then the level key. Worklist
		 * mode sends only the selected keys, with no level key and no relational checks.
		 */
		public String getKeysString() throws QueryRetrieveRqException {
			if (!isWklQuery) {
				String keyString = "";

				String qrLevel = getQRLevel();
				keyString += getLevelKeysString(studyPropertiesPanel, "STUDY", qrLevel);
				if ("SERIES".equals(qrLevel) || "IMAGE".equals(qrLevel)) {
					keyString += getLevelKeysString(seriesPropertiesPanel, "SERIES", qrLevel);
					if ("IMAGE".equals(qrLevel)) {
						keyString += getLevelKeysString(cobjectPropertiesPanel, "IMAGE", qrLevel);
					}
				}

				// Query/Retrieve Level (0008,0052)
				keyString += getKeyParamsString(524370, qrLevel);

				return keyString;
			} else {
				return getKeysString(wklPropertiesPanel);
			}
		}

		/**
		 * Emits every selected key as-is, without relational or SOP UID checks.
		 */
		private String getKeysString(PropertyListPanel panel) {
			String keyString = "";
			DisplayableProperty[] keys = panel.getProperties();
			for (DisplayableProperty property : keys) {
				QueryKey key = (QueryKey) property;
				if (key.isSelected()) {
					keyString += getKeyParamsString(key.getTag(), key.getValue());
				}
			}

			return keyString;
		}

		/**
		 * Emits a panel's selected keys and enforces the relational key for deeper levels.
		 * Querying SERIES or IMAGE needs a selected, non-empty Study Instance UID in the study
		 * panel, and IMAGE also needs a Series Instance UID in the series panel. Either failure is
		 * logged and thrown.
		 */
		private String getLevelKeysString(PropertyListPanel panel, String panelLevel, String queryLevel)
				throws QueryRetrieveRqException {
			// -1 matches none of the tags, so a panel at or below the query level needs no
			// relational key.
			int relationalKey = -1;
			boolean relationalKeyFound = false;

			if (("SERIES".equals(queryLevel) || "IMAGE".equals(queryLevel)) && "STUDY".equals(panelLevel)) {
				relationalKey = 2097165;
			}

			if ("IMAGE".equals(queryLevel) && "SERIES".equals(panelLevel)) {
				relationalKey = 2097166;
			}

			String keyString = "";
			DisplayableProperty[] keys = panel.getProperties();

			boolean sopIUIDFound = false;
			// SOP Instance UID (0008,0018)
			final int sopIUIDKey = 524312;

			for (DisplayableProperty property : keys) {

				QueryKey key = (QueryKey) property;
				if (key.isSelected()) {
					if (relationalKey == key.getTag()) {
						// An empty relational key would make the query unbounded above this level,
						// so it is rejected.
						if (key.getValue().isEmpty()) {
							System_Out_Display.addSaveError("QueryRetrieveRequester.getLevelKeysString for query level " + queryLevel
									+ " in panel " + panelLevel + ":  key " + DicomTlvTags.getDefinition(relationalKey).getName()
									+ " is empty");
							throw new QueryRetrieveRqException();
						} else {
							relationalKeyFound = true;
						}
					} else if (key.getTag() == sopIUIDKey) {
						sopIUIDFound = true;
					}
					String param = getKeyParamsString(key.getTag(), key.getValue());
					keyString += param;
				}
			}

			if (relationalKey >= 0 && !relationalKeyFound) {
				System_Out_Display.addSaveError("QueryRetrieveRequester.getLevelKeysString for query level " + queryLevel
						+ " in panel " + panelLevel + ":  key " + DicomTlvTags.getDefinition(relationalKey).getName()
						+ " not found");
				throw new QueryRetrieveRqException();

			}

			// Adds the SOP Instance UID with an empty value when it is unselected, so responses
			// carry it, which matches getSelectedKeys adding its column.
			if ("IMAGE".equals(queryLevel) && "IMAGE".equals(panelLevel) && !sopIUIDFound) {
				keyString += getKeyParamsString(sopIUIDKey, "");

			}

			return keyString;
		}

		/**
		 * Keeps the tag-array order and records the UID keys so the popup's Select can fill them.
		 */
		private PropertyListPanel buildPropertyListPanel(int[] tags) {
			QueryKey[] keys = new QueryKey[tags.length];
			for (int i = 0; i < tags.length; i++) {
				QueryKey key = new QueryKey(tags[i]);
				keys[i] = key;
				if (tags[i] == 2097165) {
					studyUIDKey = key;
				} else if (tags[i] == 2097166) {
					seriesUIDKey = key;
				}
			}
			return new PropertyListPanel(keys);
		}

		// ////////////////////////////////////////////////////////////
		// QueryKey
		// ////////////////////////////////////////////////////////////
		private class QueryKey extends DisplayableProperty {

			/**
			 * The tag this key queries, in the group << 16 | element form used throughout.
			 */
			private int dicomTag = -1;

			private QueryKey(int tag) {
				super(DicomTlvTags.getDefinition(tag).getName(), null, new PropertyFieldText(""), true, false);
				dicomTag = tag;
			}

			private int getTag() {
				return dicomTag;
			}

			/**
			 * Names (VR PN) get a trailing wildcard: "SMITH" becomes "SMITH*", while "SMITH*" and
			 * "" stay unchanged. Other VRs, including the UIDs edited by addStudyUID, pass through
			 * untouched.
			 */
			public String getValue() {
				String value = super.getValue();
				if ("PN".equals(DicomTlvTags.getDefinition(dicomTag).getValueRepresentation()) && !value.isEmpty()
						&& !value.endsWith("*"))
					value += "*";
				return value;
			}

		}

		/**
		 * Returns null in worklist mode, and that null is what executeQuery and the table model
		 * then receive.
		 */
		private String getQRLevel() {
			if (!isWklQuery) {
				return (String) qrLevelCombo.getSelectedItem();
			} else {
				return null;
			}
		}

		/**
		 * Example: a current value of "1.2" with "1.3" added becomes "1.2\1.3".
		 * escapeQuotedArgument leaves that backslash as it is because no quote follows it.
		 */
		private void addStudyUID(String studyUID) {
			if (studyUIDKey != null) {
				String value = studyUIDKey.getValue();
				if (!value.isEmpty()) {
					value += "\\";
				}
				studyUIDKey.setValue(value + studyUID);
			}
		}

		private void addSeriesUID(String seriesUID) {
			if (seriesUIDKey != null) {
				String value = seriesUIDKey.getValue();
				if (!value.isEmpty()) {
					value += "\\";
				}
				seriesUIDKey.setValue(value + seriesUID);
			}
		}

		/**
		 * Applies to all four panels; the ones that are null in the current mode are skipped.
		 */
		protected void selectAll(boolean s) {
			selectAll(studyPropertiesPanel, s);
			selectAll(seriesPropertiesPanel, s);
			selectAll(cobjectPropertiesPanel, s);
			selectAll(wklPropertiesPanel, s);
		}

		protected void selectAll(PropertyListPanel panel, boolean s) {
			if (panel == null)
				return;
			DisplayableProperty[] keys = panel.getProperties();
			for (DisplayableProperty property : keys) {
				QueryKey key = (QueryKey) property;
				key.setSelected(s);
			}

		}
	}

	// ////////////////////////////////////////////////////////////
	// DicomQueryRetrieveTableModel
	// ////////////////////////////////////////////////////////////
	private static class DicomQueryRetrieveTableModel extends DefaultTableModel {

		/**
		 * The level at query time, not the combo's current value, so a retrieve uses the level its
		 * rows were fetched at.
		 */
		private String qrLevel;

		/**
		 * Column j holds dicomTags[j]; getSelectedQueryResponses relies on that index match.
		 */
		private int[] dicomTags;

		/**
		 * The helper methods take their inputs as parameters, so the fields can be assigned after
		 * setDataVector.
		 */
		private DicomQueryRetrieveTableModel(String qrLevel, int[] dicomTags, dicomHeader[] responseHeaders) {
			super();
			setDataVector(createTableDataFromQueryResponse(dicomTags, responseHeaders), getTagNames(dicomTags));
			this.qrLevel = qrLevel;
			this.dicomTags = dicomTags;

		}

		private String[] getTagNames(int[] dicomTags) {
			String[] names = new String[dicomTags.length];
			for (int i = 0; i < dicomTags.length; i++) {
				names[i] = DicomTlvTags.getDefinition(dicomTags[i]).getName();
			}
			return names;
		}

		/**
		 * Non-String values are replaced by the TLV's string form, and null values become "". Tags
		 * absent from a response leave the cell null.
		 */
		private Object[][] createTableDataFromQueryResponse(int[] dicomTags, dicomHeader[] responseHeaders) {
			Object[][] rows = new Object[responseHeaders.length][dicomTags.length];
			for (int j = 0; j < responseHeaders.length; j++) {
				dicomHeader responseHeader = responseHeaders[j];
				for (int i = 0; i < dicomTags.length; i++) {
					dicomTLV t = responseHeader.findATLV(dicomTags[i]);
					if (t != null) {
						Object obj = t.getValueFromVR();
						if (!(obj instanceof String)) {
							obj = t.getString();
						}
						rows[j][i] = obj != null ? obj : "";
					}
				}
			}
			return rows;
		}

		/**
		 * Results are read-only; selection only picks the rows to retrieve.
		 */
		public boolean isCellEditable(int row, int column) {
			return false;
		}

		/**
		 * For each selected row, only the Study, Series and SOP Instance UID columns are emitted,
		 * followed by the stored level. For example, an IMAGE row with all three columns gives
		 * three -k arguments plus the level key.
		 */
		private String[] getSelectedQueryResponses(int[] selectedRows) {
			String[] keysStrings = new String[selectedRows.length];
			for (int i = 0; i < selectedRows.length; i++) {
				String keysString = "";
				for (int j = 0; j < dicomTags.length; j++) {
					// Study, Series and SOP Instance UIDs identify the objects to move
					if (dicomTags[j] == 2097165 || dicomTags[j] == 2097166 || dicomTags[j] == 524312) {
						keysString += getKeyParamsString(dicomTags[j], getValueAt(selectedRows[i], j));
					}
				}
				keysString += getKeyParamsString(524370, qrLevel);
				keysStrings[i] = keysString;
			}
			return keysStrings;
		}
	}

	/**
	 * Formats one key as " -k" followed by the hexadecimal group and element and the escaped value
	 * in double quotes. String.valueOf lets table cells of any type be passed.
	 */
	private static String getKeyParamsString(int tag, Object value) {
		return " -k " + Integer.toHexString(dicomTLV.getTagGroup(tag)) + "," + Integer.toHexString(dicomTLV.getTagSubGroup(tag))
				+ "=\"" + escapeQuotedArgument(String.valueOf(value)) + "\"";
	}

	/**
	 * Escapes for the Windows argument rules that ExecuteCommand reads. Backslashes before a quote
	 * are doubled plus one, so a\"b becomes a\\\"b. Trailing backslashes are doubled, so C:\dir\
	 * becomes C:\dir\\ and the closing quote stays a delimiter. CR and LF are dropped, while
	 * backslashes before them are kept as they are.
	 */
	private static String escapeQuotedArgument(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		int backslashes = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\') {
				backslashes++;
				continue;
			}
			if (c == '"') {
				for (int b = 0; b < backslashes * 2 + 1; b++) {
					sb.append('\\');
				}
				sb.append('"');
			} else if (c == '\r' || c == '\n') {
				for (int b = 0; b < backslashes; b++) {
					sb.append('\\');
				}
			} else {
				for (int b = 0; b < backslashes; b++) {
					sb.append('\\');
				}
				sb.append(c);
			}
			backslashes = 0;
		}
		for (int b = 0; b < backslashes * 2; b++) {
			sb.append('\\');
		}
		return sb.toString();
	}

	/**
	 * Carries no message; the cause is logged before each throw.
	 */
	private static class QueryRetrieveRqException extends Exception {

	}

	/**
	 * Anonymous classes can only capture effectively final locals, so the cancel flag lives in
	 * this mutable holder.
	 */
	private static class VariableBoolean {
		private boolean value;

		private VariableBoolean(boolean value) {
			this.value = value;
		}

		private boolean isSet() {
			return value;
		}

		private void set(boolean value) {
			this.value = value;
		}
	}

}
