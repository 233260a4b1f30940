package lorratec.awt;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.WindowConstants;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.util_2;
import lorratec.entity.tmrhe.QrInfo;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.util.DicomUtilities;
import lorratec.util.ExecuteCommand;
import lorratec.util.FileUtilities;
import lorratec.util.ICancelMonitor;
import lorratec.util.Language;
import lorratec.util.LorratecDialog;
import lorratec.util.ProgressMonitorCancelAdapter;
import lorratec.worklist.WkObject;

/**
 * DICOM query/retrieve window: queries a DICOM peer (C-FIND at study level, or the modality
 * worklist) with the DCMTK findscu tool and retrieves the selected studies with movescu (C-MOVE
 * towards the move AE title of the preset). Subclasses act on the retrieved files in
 * {@link #doAfterRetrieve()}.
 */
public class QueryRetrieveSCU extends JFrame
{
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	/** Study level query and retrieve */
	public static final int MODE_QUERY_RETRIEVE = 0;
	/** Modality worklist query (nothing to retrieve) */
	public static final int MODE_WORKLIST = 1;

	/** (0008,0052) Query/Retrieve Level */
	private static final String LEVEL = "0008,0052";
	/** (0040,0100) Scheduled Procedure Step Sequence, first item */
	private static final String SPS = "(0040,0100)[0].";

	private final int mode;
	protected final QrInfo dicomDest;
	/** false: messages go to the log instead of dialogs and no progress is shown */
	private final boolean graphical;
	/** where findscu/movescu run, created on first use */
	private File workingDirectory = null;

	private final JTextField patientNameField = new JTextField(15);
	private final JTextField patientIdField = new JTextField(15);
	private final JTextField accessionField = new JTextField(15);
	private final JTextField dateFromField = new JTextField(8);
	private final JTextField dateToField = new JTextField(8);
	/**
	 * The empty first choice puts no modality filter in the query.
	 */
	private final JComboBox<String> modalityChoice = new JComboBox<>(new String[] { "", "CT", "MR", "US", "XA", "CR", "DX", "RF", "MG", "NM", "PT", "OT" });
	private final JButton queryButton = new JButton(Language.translate("Query"));
	private final JButton retrieveButton = new JButton(Language.translate("Retrieve"));
	private final DefaultReadOnlyTableModel resultModel = new DefaultReadOnlyTableModel();
	private final JTable resultTable = new JTable(resultModel);
	/** study level results, in the rows order */
	private final List<dicomHeader> studies = new ArrayList<>();

	public QueryRetrieveSCU(final int mode, final QrInfo dicomDest)
	{
		this(mode, dicomDest, true);
	}

	public QueryRetrieveSCU(final int mode, final QrInfo dicomDest, final boolean graphical)
	{
		super(Language.translate(mode == MODE_WORKLIST ? "DICOM worklist query" : "Query Retrieve in Dicom") + " - " + dicomDest.getName());
		this.mode = mode;
		this.dicomDest = dicomDest;
		this.graphical = graphical;
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JPanel criteria = new JPanel(new GridBagLayout());
		addField(criteria, 0, "Patient name", patientNameField);
		addField(criteria, 1, "Patient ID", patientIdField);
		addField(criteria, 2, "Accession number", accessionField);
		criteria.add(new JLabel(Language.translate("Date from")), new GBC(0, 3).setAnchor(GBC.WEST).setInsets(2));
		JPanel dates = new JPanel();
		dates.add(dateFromField);
		dates.add(new JLabel(Language.translate("to")));
		dates.add(dateToField);
		dates.add(new JLabel("(" + Language.translate("YYYYMMDD") + ")"));
		criteria.add(dates, new GBC(1, 3).setAnchor(GBC.WEST));
		addField(criteria, 4, "Modality", modalityChoice);
		criteria.add(queryButton, new GBC(1, 5).setAnchor(GBC.EAST).setInsets(2));

		resultModel.setColumnIdentifiers(new Object[] { Language.translate("Patient name"), Language.translate("Patient ID"), Language.translate("Accession number"), Language.translate("Date"), Language.translate("Modality"), Language.translate("Description") });
		resultTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		JPanel buttons = new JPanel();
		if (mode != MODE_WORKLIST)
		{
			buttons.add(retrieveButton);
		}
		JButton closeButton = new JButton(Language.translate("Close"));
		buttons.add(closeButton);
		// The selection listener enables it once a row is selected.
		retrieveButton.setEnabled(false);

		queryButton.addActionListener(e -> query());
		retrieveButton.addActionListener(e -> retrieve());
		closeButton.addActionListener(e -> dispose());
		resultTable.getSelectionModel().addListSelectionListener(e -> retrieveButton.setEnabled(resultTable.getSelectedRowCount() > 0));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(criteria, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(resultTable), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		// At least 700 pixels wide, always 500 high.
		setSize(Math.max(getWidth(), 700), 500);
		setLocationRelativeTo(null);
	}

	private static void addField(JPanel panel, int row, String label, java.awt.Component field)
	{
		panel.add(new JLabel(Language.translate(label)), new GBC(0, row).setAnchor(GBC.WEST).setInsets(2));
		panel.add(field, new GBC(1, row).setAnchor(GBC.WEST).setInsets(2));
	}

	/**
	 * Runs the query of the form in the background and fills the result table.
	 */
	private void query()
	{
		// Table rows and studies are cleared together, because the index of a row in the model is
		// its index in studies.
		queryButton.setEnabled(false);
		retrieveButton.setEnabled(false);
		resultModel.setRowCount(0);
		studies.clear();
		new SwingWorker<List<Object[]>>()
		{
			private Exception failure = null;
			// Filled by the background task; studies is only changed in finished. In worklist mode
			// it stays empty, and no retrieve button is shown.
			private final List<dicomHeader> found = new ArrayList<>();

			@Override
			public List<Object[]> construct()
			{
				List<Object[]> rows = new ArrayList<>();
				try
				{
					if (mode == MODE_WORKLIST)
					{
						for (WkObject wko : queryWorklist(getFormWkObject(), dicomDest, null))
						{
							rows.add(new Object[] { wko.getPatientName(), wko.getPatientId(), wko.getAccessionNumber(), wko.getDicomStudyDate(), wko.getModality(), wko.getDescription() });
						}
					}
					else
					{
						found.addAll(find(getStudyQueryCommand(), getQRWorkingDirectory(), null));
						for (dicomHeader dh : found)
						{
							// Patient name, patient ID, accession number, study date, modalities
							// in study and study description, in the order of the table columns.
							rows.add(new Object[] { dh.getTLVString(0x00100010), dh.getTLVString(0x00100020), dh.getTLVString(0x00080050), dh.getTLVString(0x00080020), dh.getTLVString(0x00080061), dh.getTLVString(0x00081030) });
						}
					}
				}
				catch (Exception e)
				{
					LOGGER.error("DICOM query to " + dicomDest + " failed", e);
					failure = e;
				}
				return rows;
			}

			@Override
			public void finished()
			{
				queryButton.setEnabled(true);
				studies.addAll(found);
				// Rows read before a failure are still listed.
				for (Object[] row : getValue())
				{
					resultModel.addRow(row);
				}
				if (failure != null)
				{
					showMessage(Language.translate("Query/Retrieve Error"), Language.translate("See error logs") + "\n" + failure.getMessage(), LorratecDialog.ICON_ERROR);
				}
				else if (getValue().isEmpty())
				{
					showMessage(Language.translate("Query/Retrieve"), Language.translate("No result for this query"), LorratecDialog.ICON_INFORMATION);
				}
			}
		}.start();
	}

	/**
	 * @return the criteria of the form as a worklist object
	 */
	private WkObject getFormWkObject()
	{
		WkObject wko = new WkObject();
		wko.setPatientName(patientNameField.getText().trim());
		wko.setPatientId(patientIdField.getText().trim());
		wko.setAccessionNumber(accessionField.getText().trim());
		wko.setModality((String) modalityChoice.getSelectedItem());
		String date = dateFromField.getText().trim();
		if (!date.isEmpty())
		{
			// Only the start date is used for a worklist query; the end date field is ignored.
			wko.setStudyDateAndTime(util_2.getCalendarFromDicomString(date, 0));
		}
		return wko;
	}

	/**
	 * @return the findscu command of a study root query built from the form
	 */
	private List<String> getStudyQueryCommand()
	{
		// -S selects the study root model, and -X writes each response to a file that find reads
		// back.
		List<String> command = new ArrayList<>(Arrays.asList(getToolPath("QRModule", "findscu.exe"), "-S", "-X"));
		addKey(command, LEVEL, "STUDY");
		addKey(command, "0010,0010", wildcard(patientNameField.getText()));
		addKey(command, "0010,0020", patientIdField.getText().trim());
		addKey(command, "0008,0050", accessionField.getText().trim());
		String from = dateFromField.getText().trim();
		String to = dateToField.getText().trim();
		// This is DICOM range matching: "from-" alone means that date or later, and "-to" alone
		// means that date or earlier. When both are empty, a return key is sent.
		addKey(command, "0008,0020", (from.isEmpty() && to.isEmpty()) ? "" : from + "-" + to);
		addKey(command, "0008,0061", StringUtils.defaultString((String) modalityChoice.getSelectedItem()));
		// These are return keys. Retrieve needs the study instance UID, and the description fills
		// the last column.
		addKey(command, "0020,000D", "");
		addKey(command, "0008,1030", "");
		addConnection(command, dicomDest, false);
		return command;
	}

	/**
	 * Retrieves the selected studies in the background, then calls {@link #doAfterRetrieve()}.
	 */
	private void retrieve()
	{
		final List<String> studyUids = new ArrayList<>();
		final List<dicomHeader> selected = new ArrayList<>();
		for (int row : resultTable.getSelectedRows())
		{
			// Converted to the model index, which is the index in studies.
			dicomHeader dh = studies.get(resultTable.convertRowIndexToModel(row));
			selected.add(dh);
			// Trimmed because DICOM values may carry padding, and the UID goes into a command line
			// key.
			studyUids.add(dh.getTLVString(0x0020000D).trim());
		}
		if (studyUids.isEmpty())
		{
			return;
		}
		// Disabled during the transfer; finished enables it again only if rows are still selected.
		retrieveButton.setEnabled(false);
		// The monitor counts studies and pops up at once.
		final ProgressMonitor progressMonitor = graphical ? new ProgressMonitor(this, Language.translate("Retrieving DICOM images"), "", 0, studyUids.size()) : null;
		if (progressMonitor != null)
		{
			progressMonitor.setMillisToDecideToPopup(0);
			progressMonitor.setMillisToPopup(0);
		}
		final ICancelMonitor cancelMonitor = progressMonitor != null ? new ProgressMonitorCancelAdapter(progressMonitor) : null;
		new SwingWorker<Boolean>()
		{
			@Override
			public Boolean construct()
			{
				boolean success = true;
				// Unlike the image loader, the loop stops at the first failed study.
				for (int i = 0; i < studyUids.size() && success && (cancelMonitor == null || !cancelMonitor.isCanceled()); i++)
				{
					if (progressMonitor != null)
					{
						progressMonitor.setNote(Language.translate("Retrieving DICOM study ") + (i + 1) + "/" + studyUids.size());
						progressMonitor.setProgress(i);
					}
					dicomHeader dh = selected.get(i);
					success = move("STUDY", Arrays.asList("0020,000D=" + studyUids.get(i)), cancelMonitor);
					// Each study is audited, whether the transfer succeeded or not.
					audit(success, studyUids.get(i), dh.getTLVString(0x00100020), dh.getTLVString(0x00100010));
				}
				// A cancel counts as no success.
				return success && (cancelMonitor == null || !cancelMonitor.isCanceled());
			}

			@Override
			public void finished()
			{
				if (progressMonitor != null)
				{
					progressMonitor.close();
				}
				retrieveButton.setEnabled(resultTable.getSelectedRowCount() > 0);
				// After a cancel, nothing is reported and doAfterRetrieve is not called.
				if (cancelMonitor != null && cancelMonitor.isCanceled())
				{
					return;
				}
				try
				{
					if (!getValue())
					{
						// Thrown so that a failed transfer takes the same log and dialog path as a
						// failure of doAfterRetrieve.
						throw new IOException("C-MOVE failed");
					}
					doAfterRetrieve();
				}
				catch (Exception e)
				{
					LOGGER.error("DICOM retrieve from " + dicomDest + " failed", e);
					showMessage(Language.translate("DICOM Retrieve error."), Language.translate("See error logs"), LorratecDialog.ICON_ERROR);
				}
			}
		}.start();
	}

	private static void audit(boolean success, String studyUid, String patientId, String patientName)
	{
		// Audit failures are only logged; they never stop a retrieval.
		try
		{
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(thisLorratecApplication.getCurrentUserInstance())
					.withAuditorEventType(AuditorEventType.AUDIT_IMPORT)
					.withMediaSource("multiple files", MediaTypeEnum.DCM_URI)
					.withStudyInstance(StringUtils.trim(studyUid), null)
					.withPatientInformation(patientId, patientName);
			auditorBuilder.withSuccess(success);
			Auditor.audit(auditorBuilder);
		}
		catch (Exception e)
		{
			LOGGER.error("Impossible to audit", e);
		}
	}

	/**
	 * Runs a C-MOVE of the given level and keys towards the move AE title of the preset.
	 *
	 * @param level the Query/Retrieve level (STUDY, SERIES, IMAGE)
	 * @param keys the identifying keys, "gggg,eeee=value" each
	 * @param cancelMonitor stops the transfer when canceled, may be null
	 * @return true when the transfer ended without failure
	 */
	boolean move(String level, List<String> keys, ICancelMonitor cancelMonitor)
	{
		// movescu runs with -S (study root) and -v (verbose), and its output is scanned by
		// reportsFailure.
		List<String> command = new ArrayList<>(Arrays.asList(getToolPath("QRModuleMove", "movescu.exe"), "+xa", "-v", "-S"));
		addKey(command, LEVEL, level);
		for (String key : keys)
		{
			command.add("-k");
			command.add(key);
		}
		addConnection(command, dicomDest, true);
		try
		{
			ExecuteCommand exec = run(command, getQRWorkingDirectory(), cancelMonitor);
			// A zero exit code is not enough: the standard and error outputs are also scanned for
			// failure lines.
			if (exec.getExitCode() != 0 || reportsFailure(exec.getOutput()) || reportsFailure(exec.getErrorOutput()))
			{
				LOGGER.error("C-MOVE failed: " + exec.getCommand() + " exit code " + exec.getExitCode() + "\n" + exec.getOutput() + exec.getErrorOutput());
				return false;
			}
			return true;
		}
		catch (IOException e)
		{
			LOGGER.error("C-MOVE could not be run", e);
			return false;
		}
	}

	/**
	 * Called once the selected studies are retrieved. Here the user is told the images will reach
	 * the server.
	 *
	 * @throws Exception when the retrieved images cannot be handled
	 */
	protected void doAfterRetrieve() throws Exception
	{
		showMessage(Language.translate("DICOM Retrieve successful."), Language.translate("The images will be available on the Lorratec Server in a few minutes"), LorratecDialog.ICON_INFORMATION);
	}

	/**
	 * @return the directory where the DCMTK tools run (and write what they receive), created
	 * under localTempPath on first call
	 */
	protected synchronized File getQRWorkingDirectory() throws IOException
	{
		// Synchronized because background tasks reach it, so the directory is created only once.
		if (workingDirectory == null)
		{
			workingDirectory = FileUtilities.createTempDirectory(new File(thisLorratecApplication.getProperties("localTempPath")), "QR_");
		}
		return workingDirectory;
	}

	private void showMessage(String title, String text, int icon)
	{
		if (graphical)
		{
			LorratecDialog.dialog(title, text, Language.translate("OK"), null, this, icon);
		}
		else
		{
			LOGGER.info(title + ": " + text);
		}
	}

	/**
	 * Queries a DICOM modality worklist server (C-FIND, modality worklist model) for the entries
	 * matching the filled fields of the given worklist object.
	 *
	 * @param wko the criteria: patient name (prefix), ID and issuer, birth date, sex, accession
	 * number, study UID, modality, station AE title and scheduled date
	 * @param worklistServer the worklist server preset
	 * @param cancelMonitor stops the query when canceled, may be null
	 * @return the matching worklists, empty when none
	 * @throws IOException when the query cannot be run or fails
	 */
	public static List<WkObject> queryWorklist(WkObject wko, QrInfo worklistServer, ICancelMonitor cancelMonitor) throws IOException
	{
		List<String> command = new ArrayList<>(Arrays.asList(getToolPath("QRModule", "findscu.exe"), "-W", "-X"));
		addKey(command, "0010,0010", wildcard(wko.getPatientName()));
		PersonIdentifier id = wko.getPersonIdentifiers() != null ? wko.getPersonIdentifiers().getPrimaryIdentifier() : null;
		addKey(command, "0010,0020", id != null ? StringUtils.defaultString(id.getValue()) : "");
		// The issuer is sent only with a non-empty patient ID.
		Issuer issuer = (id != null && StringUtils.isNotEmpty(id.getValue())) ? id.getIssuerObject() : null;
		addKey(command, "0010,0021", issuer != null ? StringUtils.defaultString(issuer.namespace) : "");
		addKey(command, "0010,0030", StringUtils.defaultString(util_2.getDicomStringFromDateCalendar(wko.getPatientBirthdateCalendar(), 0)));
		addKey(command, "0010,0040", StringUtils.defaultString(wko.getSex()));
		addKey(command, "0008,0050", StringUtils.defaultString(wko.getAccessionNumber()));
		addKey(command, "0020,000D", StringUtils.defaultString(wko.getStudyUID()));
		// Return key for the requested procedure description.
		addKey(command, "0032,1060", "");
		// These keys sit inside the first item of the scheduled procedure step sequence: modality,
		// station AE title, start date and start time.
		addKey(command, SPS + "(0008,0060)", StringUtils.defaultString(wko.getModality()));
		addKey(command, SPS + "(0040,0001)", StringUtils.defaultString(wko.getExamStationAET()));
		// The scheduled date is a matching key only when the object has a study date and time.
		addKey(command, SPS + "(0040,0002)", wko.getStudyDateAndTime() != null ? StringUtils.defaultString(wko.getDicomStudyDate()) : "");
		addKey(command, SPS + "(0040,0003)", "");
		addConnection(command, worklistServer, false);

		// The query gets a directory of its own because find reads every rsp*.dcm file in it, so
		// responses of other queries cannot mix in. It is deleted even when the query fails.
		File directory = FileUtilities.createTempDirectory(new File(thisLorratecApplication.getProperties("localTempPath")), "WKL_");
		try
		{
			List<WkObject> result = new ArrayList<>();
			for (dicomHeader dh : find(command, directory, cancelMonitor))
			{
				WkObject found = WkObject.createWkObjectFromDicomHeader(dh);
				// Responses that give no worklist object are skipped.
				if (found != null)
				{
					result.add(found);
				}
			}
			return result;
		}
		finally
		{
			FileUtilities.deleteDirectory(directory, null, false);
		}
	}

	/**
	 * Runs a findscu command (with -X) in the given directory and reads its responses.
	 *
	 * @return the headers of the responses, whose files are deleted
	 */
	private static List<dicomHeader> find(List<String> command, File directory, ICancelMonitor cancelMonitor) throws IOException
	{
		ExecuteCommand exec = run(command, directory, cancelMonitor);
		if (exec.getExitCode() != 0)
		{
			throw new IOException("C-FIND failed (exit code " + exec.getExitCode() + "): " + exec.getErrorOutput() + exec.getOutput());
		}
		// Only a query that ended with exit code 0 is audited.
		auditQuery(exec.getCommand());
		List<dicomHeader> headers = new ArrayList<>();
		// Sorted by name for a stable response order. The array is null when the directory cannot
		// be listed.
		String[] responses = directory.list((dir, name) -> name.startsWith("rsp") && name.endsWith(".dcm"));
		if (responses != null)
		{
			Arrays.sort(responses);
			for (String response : responses)
			{
				File file = new File(directory, response);
				headers.add(new dicomFileManager(file.getAbsolutePath()).getDicomHeader());
				// Deleted once read, so a later query in the same working directory does not read
				// them again.
				if (!file.delete())
				{
					LOGGER.warn("Could not delete query response " + file);
				}
			}
		}
		return headers;
	}

	private static void auditQuery(String query)
	{
		try
		{
			AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(thisLorratecApplication.getCurrentUserInstance()).withDicomQueryInformation(query);
			auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_DICOM_QUERY);
			Auditor.audit(auditorBuilder);
		}
		catch (Exception e)
		{
			LOGGER.error("Impossible to audit the dicom query", e);
		}
	}

	/**
	 * Runs a DCMTK tool until it ends or is canceled.
	 */
	private static ExecuteCommand run(List<String> command, File directory, ICancelMonitor cancelMonitor) throws IOException
	{
		String commandLine = String.join(" ", command);
		LOGGER.info("Query/Retrieve: exec [" + commandLine + "]");
		ExecuteCommand exec = new ExecuteCommand(directory, commandLine, -1, () -> cancelMonitor != null && cancelMonitor.isCanceled());
		exec.setCommands(command.toArray(new String[0]));
		if (thisLorratecApplication.isMacOsX())
		{
			exec.setEnvp(DicomUtilities.getMacEnvironment());
		}
		// A run that did not end is an error unless canceled; a canceled run is returned for the
		// caller to judge.
		if (!exec.run() && (cancelMonitor == null || !cancelMonitor.isCanceled()))
		{
			throw new IOException("[" + commandLine + "] did not end");
		}
		return exec;
	}

	/**
	 * @return true when a line of the tool output tells of a failure (a zero count of failed
	 * sub-operations is no failure)
	 */
	private static boolean reportsFailure(String output)
	{
		for (String line : output.split("\n"))
		{
			String lower = line.toLowerCase().trim();
			// A line like "Number of Failed Suboperations : 0" or "failed sub-operations: none"
			// passes. "failed sub-operations: 2", or any other line with "failed" or "error",
			// counts as a failure.
			if ((lower.contains("failed") || lower.contains("error")) && !lower.matches(".*failed ?sub-?operations\\s*:\\s*(0|none)"))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the tool named by the property (or the default) in localToolPath
	 */
	private static String getToolPath(String property, String defaultProgram)
	{
		String program = thisLorratecApplication.getProperties(property);
		if (program == null || program.trim().isEmpty())
		{
			program = defaultProgram;
		}
		// For example, a blank property gives "findscu.exe" in localToolPath; a set value is
		// trimmed first.
		return new File(thisLorratecApplication.getProperties("localToolPath"), program.trim()).getPath();
	}

	/**
	 * Adds a key: a matching key when the value is not empty, else a return key.
	 */
	private static void addKey(List<String> command, String tag, String value)
	{
		command.add("-k");
		// "-k 0010,0020=123" matches on the value, while "-k 0020,000D" alone asks the peer to
		// return the attribute.
		command.add(StringUtils.isEmpty(value) ? tag : tag + "=" + value);
	}

	/**
	 * @return the value with a trailing "*" for a prefix match, or "" when empty
	 */
	private static String wildcard(String value)
	{
		String trimmed = StringUtils.trimToEmpty(value);
		// "SMITH" becomes "SMITH*" and "SM*" stays as it is. Blank or null gives "", which addKey
		// sends as a return key.
		return (trimmed.isEmpty() || trimmed.endsWith("*")) ? trimmed : trimmed + "*";
	}

	private static void addConnection(List<String> command, QrInfo peer, boolean withMoveDestination)
	{
		// Without -aet the tool uses its own calling AE title.
		if (StringUtils.isNotEmpty(peer.getMyAeTitle()))
		{
			command.add("-aet");
			command.add(peer.getMyAeTitle());
		}
		if (withMoveDestination)
		{
			// The peer sends the moved instances to this AE title.
			command.add("-aem");
			command.add(peer.getMoveAeTitle());
		}
		command.add("-aec");
		command.add(StringUtils.isEmpty(peer.getHisAeTitle()) ? "*" : peer.getHisAeTitle());
		command.add(peer.getIp());
		command.add(peer.getPort());
	}
}
