/*
 * A Swing window that lets a user build a DICOM find query from search fields, run an external
 * find program, list the returned studies in a table, and then run an external move program for
 * the selected studies. One worker thread, started by the constructor and driven by the integer
 * status field, does all the process work. Button handlers on the event thread only set status,
 * and run dispatches to launchQuery, waitResult or retrieve. Query responses are read back as .dcm
 * files from resultPath and reduced to one header per study instance UID in dicomHeaders.
 * ResultsTableModel shows those headers, and table row selections index back into the same vector.
 * When setRetrieveData is called before the window is shown, showing it skips the query and
 * retrieves the given patient, series or study directly.
 */
package lorratec.entity.tmrhe;

import com.lorratec.audit.api.Auditor;
import com.lorratec.audit.api.AuditorEventType;
import com.lorratec.audit.api.builder.AuditorBuilder;
import com.lorratec.audit.model.atna.MediaTypeEnum;
import com.lorratec.log.factory.LoggerFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.ToolTipManager;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

import lorratec.audit.AuditorBuilderHelper;
import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.db.El2D;
import lorratec.db.ElMM;
import lorratec.db.Patient;
import lorratec.db.basicElHeader;
import lorratec.db.identifier.Issuer;
import lorratec.db.identifier.IssuerManager;
import lorratec.db.identifier.PersonIdentifier;
import lorratec.db.util_2;
import lorratec.dicom.DicomModalityType;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.MultiplePatientIdsCell;
import lorratec.entity.tmr.TMRCommander;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.StoreScuOutputParser;
import lorratec.om.image.dicomFileManager;
import lorratec.om.image.dicomHeader;
import lorratec.om.label.gui.IssuerCompleterTextField;
import lorratec.service.interfaces.OffLineDocumentMessage;
import lorratec.util.DicomUtilities;
import lorratec.util.FileUtilities;
import lorratec.util.Language;
import lorratec.util.ProcessOutputStreamReader;
import lorratec.util.LorratecDialog;

public class QueryRetrieve extends JFrame implements Runnable
{
    private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
    /**
     * Worker states held in status and read by run. The button handlers set LAUNCH and RETRIEVE,
     * and launchQuery sets WAIT_RESULT. STOP ends the worker loop, and CANCEL is polled by
     * waitForEndOfProcess and retrieve to abort the running process.
     */
    private static final int LAUNCH = 0;
    private static final int WAIT_RESULT = 1;
    private static final int IDLE = 2;
    private static final int STOP = 3;
    private static final int CANCEL = 4;
    private static final int RETRIEVE = 5;
    /**
     * Default find program name, used when the QRModule property is empty; the constructor
     * resolves it inside the localToolPath directory.
     */
    private static final String FINDSCU = "findscu.exe";
    /**
     * Outcome codes of retrieve_subProcess; 0 means "not decided yet" inside that method and is
     * turned into RESULT_SUCCESS in its finally block.
     */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_ERROR = 2;
    private static final int RESULT_CANCEL = 3;

    /**
     * Directory scanned by checkResult for the .dcm response files of a query; each file found
     * there is parsed and then deleted.
     */
    private String resultPath = null;
    /**
     * Studies picked from the table by launchRetrieve; when non-null, retrieve walks these instead
     * of using retrieveData.
     */
    private Vector<ObjectToRetrieve> studyIdsToRetrieve = null;
    /**
     * Quoted full paths of the find and move programs, built in the constructor; the quotes are
     * stripped again when a path becomes the first argv element.
     */
    private String qrCommand = null;
    private String qrMoveCommand = null;
    /**
     * Written from the event thread to request work and from the worker thread to report that a
     * step is done by going back to IDLE.
     */
    private int status = IDLE;
    /**
     * Offline request set through setRetrieveData; a non-null value makes setVisible(true) switch
     * the worker to RETRIEVE.
     */
    private OffLineDocumentMessage retrieveData = null;
    /**
     * The child process currently running, either the find program or the move program;
     * waitForEndOfProcess and retrieve_subProcess read it and destroy it.
     */
    private Process myProcess = null;
    /**
     * Wait dialog of the current query; retrieve also reads its result to detect a cancel, and
     * clears it in its finally block.
     */
    private LorratecDialog myLorratecDialog = null;
    /**
     * Headers of the distinct studies from the last query; table rows and getCurrentStudyID both
     * index into this vector, so its order is the row order.
     */
    private Vector<dicomHeader> dicomHeaders = null;
    /**
     * Study instance UIDs already added to dicomHeaders since the last launchQuery, used as a set
     * in which key and value are the same.
     */
    private Hashtable<String, String> studyIUIDreceived = new Hashtable<String, String>();
    /**
     * Connection settings copied from QrInfo; they stay null when the constructor receives a null
     * QrInfo.
     */
    private String qrIp;
    private String qrPort;
    private String qrAetitle;
    private String qrMyAetitle;
    private String qrMoveAeTitle;
    /**
     * Set once addNotify has grown the frame and shifted the children by the insets, so a later
     * addNotify does not shift them again.
     */
    private boolean fComponentsAdjusted = false;
    private JLabel PanelLabel1 = new JLabel();
    private JLabel patientNameLabel = new JLabel();
    private JLabel patientIdLabel = new JLabel();
    private JTextField patientNameField = new JTextField();
    private JTextField patientIdField = new JTextField();
    private JTextField accessionField = new JTextField();
    private JLabel accessionLabel = new JLabel();
    private JLabel dateFromLabel = new JLabel();
    private JLabel dateFormatLabel = new JLabel();
    private JTextField dateFromField = new JTextField();
    private JTextField dateToField = new JTextField();
    private JLabel label1 = new JLabel();
    private JLabel label2 = new JLabel();
    private JComboBox<String> choice1 = new JComboBox<String>();
    private JLabel searchResultLabel = new JLabel();
    private JTable multiList1 = new QueryResultTable();
    private JButton queryButton = new JButton();
    private JButton clearButton = new JButton();
    private JButton retrieveButton = new JButton();
    private JButton cancelButton = new JButton();
    /**
     * Issuer input that can switch between OID and namespace entry; its usedOid flag decides how
     * launchQuery resolves the typed text.
     */
    private IssuerCompleterTextField issuers;
    /**
     * When set, and the program was not started through a socket, the program exits after the
     * worker loop ends.
     */
    private TMRCommander myCommander = null;
    /**
     * Element whose status decides the wording of the error dialog after a failed offline
     * retrieve.
     */
    private basicElHeader correspondingElement = null;
    /**
     * Move progress counters written by the stdout listener in retrieve_subProcess; -1 means the
     * total is not known yet, and progress updates wait until it is.
     */
    private int numberOfImages = -1;
    private int numberOfCompleted = 0;
    private int numberOfFailed = 0;
    /**
     * Number of finished sub-operations between two progress monitor updates, recomputed once the
     * total is known.
     */
    private int step = 1;
    /**
     * Limits progress updates to about this many per retrieve by widening step for large studies.
     */
    private static final int MAX_NUMBER_OF_MONITOR_STEPS = 50;

    /**
     * JTable whose tooltip, over the patient ID column, is the tooltip of the
     * MultiplePatientIdsCell shown there.
     */
    public static class QueryResultTable extends JTable
    {
        @Override
        public String getToolTipText(MouseEvent event)
        {
            java.awt.Point p = event.getPoint();
            int rowIndex = rowAtPoint(p);
            int colIndex = columnAtPoint(p);
            // Converting the view column to the model column keeps the check on the patient ID
            // column after the user reorders columns.
            int realColumnIndex = convertColumnIndexToModel(colIndex);
            if (realColumnIndex == 1)
            {
                // Model column 1 is filled with MultiplePatientIdsCell objects by
                // ResultsTableModel.setHeaders, and this cast relies on that.
                return ((MultiplePatientIdsCell) getValueAt(rowIndex, colIndex)).getCellTooltip();
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Identifying values of one selected result row, used for the move command, the audit record
     * and the success dialog text.
     */
    private static class ObjectToRetrieve
    {
        private String patientName = null, patientId = null, accessionNumber = null, studyIUID = null;

        public ObjectToRetrieve(String nameOfPatientToBeRetrieved, String idOfPatientToBeRetrieved, String accessionNumberToBeRetrieved, String studyIUIDToBeRetrieved)
        {
            patientName = nameOfPatientToBeRetrieved;
            patientId = idOfPatientToBeRetrieved;
            accessionNumber = accessionNumberToBeRetrieved;
            studyIUID = studyIUIDToBeRetrieved;
        }

        public String getStudyIUID()
        {
            return studyIUID;
        }

        public String getPatientName()
        {
            return patientName;
        }

        public String getPatientId()
        {
            return patientId;
        }

        public String toString()
        {
            // Missing values print as "??", so the success dialog always shows all three lines.
            String result = Language.translate("Patient name") + " = " + ((patientName != null) ? patientName : "??") + "\n" + Language.translate("Patient ID") + " = " + ((patientId != null) ? patientId : "??") + "\n" + Language.translate("Accession number") + " = " + ((accessionNumber != null) ? accessionNumber : "??") + "\n";
            return result;
        }
    }

    /**
     * Copies the connection settings and places every control at an absolute position. It then
     * wires the listeners and starts the worker thread in IDLE. Last, it resolves the two program
     * paths and prefills the search fields from the current browser selection.
     */
    public QueryRetrieve(QrInfo qr)
    {
        if (qr != null)
        {
            qrIp = qr.getIp();
            qrPort = qr.getPort();
            qrAetitle = qr.getHisAeTitle();
            qrMyAetitle = qr.getMyAeTitle();
            qrMoveAeTitle = qr.getMoveAeTitle();
        }
        // With a null layout every child needs explicit bounds; addNotify later moves them all by
        // the frame insets.
        setLayout(null);
        setSize(731, 489);
        setVisible(false);
        PanelLabel1.setText(Language.translate("Search criteria"));
        add(PanelLabel1);
        PanelLabel1.setBounds(24, 12, 300, 24);
        patientNameLabel.setText(Language.translate("Patient name"));
        add(patientNameLabel);
        patientNameLabel.setBounds(36, 48, 96, 24);
        patientIdLabel.setText(Language.translate("Patient ID"));
        add(patientIdLabel);
        patientIdLabel.setBounds(36, 72, 96, 24);
        add(patientNameField);
        patientNameField.setBounds(132, 48, 156, 24);
        add(patientIdField);
        patientIdField.setBounds(132, 72, 156, 24);
        issuers = new IssuerCompleterTextField(IssuerManager.getInstance().issuerMap);
        add(issuers);
        final JLabel issuerLabel = new JLabel(Language.translate("Issuer") + "*");
        issuerLabel.setBounds(36, 96, 96, 24);
        issuers.setBounds(132, 96, 156, 24);
        add("issuerLabel", issuerLabel);
        final JButton switchSearchIssuer = new JButton(Language.translate("Other ID"));
        // Switches the issuer field between OID and namespace entry and converts the current text.
        // The old text is looked up in the previous mode: by namespace when the field is now in
        // OID mode, and by OID otherwise. It is then replaced by the matching issuer's value in
        // the new mode, or cleared when no issuer matches.
        switchSearchIssuer.addActionListener(e -> {
            String v = issuers.getText();
            Issuer issuer = null;
            issuers.switchSearch();
            if (issuers.usedOid)
            {
                issuer = IssuerManager.getInstance().findIssuerFromNameSpace(v);
                issuerLabel.setToolTipText(Language.translate("Used other ID"));
                switchSearchIssuer.setText(Language.translate("Other ID"));
                switchSearchIssuer.setBounds(288, 96, 32, 24);
            }
            else
            {
                issuer = IssuerManager.getInstance().findIssuerFromOid(v);
                issuerLabel.setToolTipText(Language.translate("Used Namespace"));
                switchSearchIssuer.setText(Language.translate("Namespace"));
                switchSearchIssuer.setBounds(288, 96, 96, 24);
            }
            if (issuer != null)
            {
                issuers.setText(issuers.usedOid ? issuer.oid : issuer.namespace);
            }
            else
            {
                issuers.setText("");
            }
        });
        switchSearchIssuer.setBounds(288, 96, 32, 24);
        add(switchSearchIssuer);
        add(accessionField);
        accessionField.setBounds(132, 120, 156, 24);
        accessionLabel.setText(Language.translate("Accession"));
        add(accessionLabel);
        accessionLabel.setBounds(36, 120, 96, 24);
        dateFromLabel.setText(Language.translate("Date from"));
        add(dateFromLabel);
        dateFromLabel.setBounds(36, 144, 96, 24);
        add(dateFromField);
        dateFromField.setBounds(132, 144, 84, 24);
        label1.setText(Language.translate("to"));
        add(label1);
        label1.setBounds(228, 144, 50, 24);
        add(dateToField);
        dateToField.setBounds(280, 144, 84, 24);
        dateFormatLabel.setText("(" + Language.translate("YYYYMMDD") + ")");
        add(dateFormatLabel);
        dateFormatLabel.setBounds(370, 144, 90, 24);
        label2.setText(Language.translate("Modality"));
        add(label2);
        label2.setBounds(36, 168, 96, 24);
        // Index 0 is the "[All]" entry; launchQuery sends a modality value only when the selected
        // index is above 0.
        choice1.addItem("[" + Language.translate("All") + "]");
        choice1.addItem(DicomModalityType.CT.getAcronym());
        choice1.addItem(DicomModalityType.MR.getAcronym());
        choice1.addItem(DicomModalityType.US.getAcronym());
        choice1.addItem(DicomModalityType.XA.getAcronym());
        choice1.addItem(DicomModalityType.CR.getAcronym());
        choice1.addItem(DicomModalityType.RF.getAcronym());
        choice1.addItem(DicomModalityType.MG.getAcronym());
        choice1.addItem(DicomModalityType.NM.getAcronym());
        choice1.addItem(DicomModalityType.PT.getAcronym());
        choice1.addItem("PET");
        choice1.addItem("DR");
        choice1.addItem(DicomModalityType.OT.getAcronym());
        choice1.addItem(DicomModalityType.OPT.getAcronym());
        try
        {
            choice1.setSelectedIndex(0);
        }
        catch (IllegalArgumentException e1)
        {
            // do nothing
        }
        add(choice1);
        choice1.setBounds(132, 168, 84, 24);
        searchResultLabel.setText(Language.translate("Search results"));
        add(searchResultLabel);
        searchResultLabel.setBounds(24, 252, 196, 24);
        // The model has five columns, sized below; column 1 holds the patient ID cells.
        multiList1.setModel(new ResultsTableModel());
        ToolTipManager.sharedInstance().registerComponent(multiList1);
        multiList1.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        TableColumnModel columnModel = multiList1.getColumnModel();
        columnModel.getColumn(0).setPreferredWidth(170);
        columnModel.getColumn(1).setPreferredWidth(130);
        columnModel.getColumn(2).setPreferredWidth(140);
        columnModel.getColumn(3).setPreferredWidth(120);
        columnModel.getColumn(4).setPreferredWidth(70);

        final JScrollPane scroll = new JScrollPane(multiList1);
        add(scroll);
        scroll.setBounds(36, 288, 660, 144);
        queryButton.setText(Language.translate("Query"));
        add(queryButton);
        queryButton.setBounds(276, 216, 156, 24);
        clearButton.setText(Language.translate("Clear"));
        add(clearButton);
        clearButton.setBounds(84, 216, 156, 24);
        retrieveButton.setText(Language.translate("Retrieve") + " ...");
        add(retrieveButton);
        retrieveButton.setFont(new Font("Dialog", Font.BOLD, 12));
        retrieveButton.setBounds(276, 456, 156, 24);
        cancelButton.setText(Language.translate("Close"));
        add(cancelButton);
        cancelButton.setBounds(456, 456, 156, 24);
        setTitle(Language.translate("Query Retrieve in Dicom"));
        setResizable(false);
        SymWindow aSymWindow = new SymWindow();
        this.addWindowListener(aSymWindow);

        SymAction lSymAction = new SymAction();
        queryButton.addActionListener(lSymAction);
        retrieveButton.addActionListener(lSymAction);
        // Retrieve stays disabled until displayHeader reports real results.
        retrieveButton.setEnabled(false);
        clearButton.addActionListener(lSymAction);
        cancelButton.addActionListener(lSymAction);
        // The worker starts before qrCommand and qrMoveCommand are assigned below; it sleeps in
        // IDLE until the Query button or setVisible changes status.
        new Thread(this).start();

        // An empty QRModule property falls back to FINDSCU, and an empty QRModuleMove below falls
        // back to movescu.exe; each program is looked up inside the localToolPath directory and
        // its path is quoted.
        String qrProgram = thisLorratecApplication.getProperties("QRModule");
        if (qrProgram.compareTo("") == 0)
        {
            qrProgram = FINDSCU;
        }
        qrCommand = FileUtilities.quotePath(new File(thisLorratecApplication.getProperties("localToolPath"), qrProgram));

        String qrMoveProgram = thisLorratecApplication.getProperties("QRModuleMove");
        if (qrMoveProgram.compareTo("") == 0)
        {
            qrMoveProgram = "movescu.exe";
        }
        qrMoveCommand = FileUtilities.quotePath(new File(thisLorratecApplication.getProperties("localToolPath"), qrMoveProgram));

        // Relative to the working directory of the process; checkResult looks here for the
        // response files.
        resultPath = ".//";
        dicomHeaders = new Vector<dicomHeader>();

        fillTextCells();
    }

    /**
     * Prefills the search fields from the documents selected in the reference browser, filling
     * only the fields whose value is the same across all selected elements. Values are collected
     * as a list of distinct entries per field, and a field is filled when its list holds exactly
     * one entry. The exception is a single patient ID with several dates, which gives a from/to
     * range. A browser that is not a BorneGUI leaves every field empty.
     */
    private void fillTextCells()
    {
        final List<DocMM> docs;

        try
        {
            docs = ((BorneGUI) ViewerManager.getReferenceBrowser()).getSelectedDocMMs();
        }
        catch (ClassCastException e)
        {
            // Other browser types offer no document selection to copy, so the fields stay as they
            // are.
            return;
        }
        if ((docs != null) && !docs.isEmpty())
        {
            final Vector<String> patientNames = new Vector<String>();
            final Vector<PersonIdentifier> patientIds = new Vector<>();
            final Vector<String> accessionNumbers = new Vector<>();
            final Vector<String> dates = new Vector<String>();
            final Vector<String> modalities = new Vector<String>();

            for (DocMM doc : docs)
            {
                for (basicElHeader bel : doc.getElementsVector())
                {
                    Patient patient = null;
                    // Only ElMM elements give a patient, an accession number and an acquisition
                    // date here; the modality comes from El2D elements.
                    if (bel instanceof ElMM)
                    {
                        patient = bel.getPatient();
                    }
                    if (patient != null)
                    {
                        if (StringUtils.isNotEmpty(patient.getName()))
                        {
                            if (!patientNames.contains(patient.getName()))
                            {
                                patientNames.addElement(patient.getName());
                            }
                        }
                        // The primary identifier is used when its value is non-empty and either
                        // there is no global ID, or there is a global ID and no temporary ID.
                        // Otherwise a non-empty global ID is taken. Duplicates are skipped through
                        // PersonIdentifier equality.
                        if ((StringUtils.isNotEmpty(patient.getPrimaryIdentifierValue())) && ((patient.getTemporaryId() == null && patient.getGlobalId() != null) || (patient.getGlobalId() == null)))
                        {
                            if (!patientIds.contains(patient.getPrimaryIdentifier()))
                            {
                                patientIds.addElement(patient.getPrimaryIdentifier());
                            }
                        }
                        else if (StringUtils.isNotEmpty(patient.getGlobalPatientIdValue()) && !patientIds.contains(patient.getGlobalId()))
                        {
                            patientIds.addElement(patient.getGlobalId());
                        }
                    }
                    String an = ((bel instanceof ElMM) ? ((ElMM) bel).getExamIndex() : null);
                    if (an != null && !an.isEmpty() && !accessionNumbers.contains(an))
                    {
                        accessionNumbers.addElement(an);
                    }
                    String date = ((bel instanceof ElMM) ? util_2.getDicomStringFromDateCalendar(((ElMM) bel).getAcquisitionDate(), 0) : null);
                    if (date != null && !date.isEmpty() && !dates.contains(date))
                    {
                        dates.addElement(date);
                    }
                    String modality = ((bel instanceof El2D) ? ((El2D) bel).getModality() : null);
                    if (modality != null && !modality.isEmpty() && !modalities.contains(modality))
                    {
                        modalities.addElement(modality);
                    }
                }
            }
            // Only the part of the name before the first space or caret is copied, whichever comes
            // first: "DOE^JOHN" and "DOE JOHN^X" both give "DOE". A name with neither separator
            // gives index -1, and a name that starts with a caret gives index 0; both leave the
            // field empty. launchQuery later appends "*" so the cut name still matches.
            if (patientNames.size() == 1)
            {
                String name = patientNames.elementAt(0).trim();
                int indexSpace = name.indexOf(" ");
                int indexChapeau = name.indexOf("^");
                int index = -1;
                if (indexSpace == -1)
                {
                    index = indexChapeau;
                }
                if (indexChapeau == -1)
                {
                    index = indexSpace;
                }
                if ((indexChapeau != -1) && (indexSpace != -1))
                {
                    index = Math.min(indexSpace, indexChapeau);
                }
                if (index > 0)
                {
                    patientNameField.setText(name.substring(0, index));
                }
            }
            if (patientIds.size() == 1)
            {
                patientIdField.setText(patientIds.elementAt(0).getValue());
                // The issuer field takes the issuer UID of the same identifier, so the ID and its
                // issuer stay paired.
                issuers.setText(patientIds.elementAt(0).getIssuerUid());
            }
            if (accessionNumbers.size() == 1)
            {
                accessionField.setText(accessionNumbers.elementAt(0));
            }
            if (modalities.size() == 1)
            {
                // For a combo box that is not editable, setSelectedItem leaves the selection
                // unchanged when the modality is not one of its entries.
                choice1.setSelectedItem(modalities.elementAt(0));
            }
            if (dates.size() == 1)
            {
                dateFromField.setText(dates.elementAt(0));
            }
            else if (dates.size() > 1)
            {
                // A date range is filled only when every element shares one patient ID; with
                // several patients and several dates, no date is filled.
                if (patientIds.size() == 1)
                {
                    // The sentinels bracket any YYYYMMDD value, and plain string comparison orders
                    // fixed-width digit strings the way dates are ordered. For example, 20200105
                    // and 20191230 give the range from 20191230 to 20200105.
                    String minDate = "29991231";
                    String maxDate = "10000101";
                    for (int i = 0; i < dates.size(); i++)
                    {
                        String date = dates.elementAt(i);
                        if (date.compareTo(minDate) < 0)
                        {
                            minDate = date;
                        }
                        if (date.compareTo(maxDate) > 0)
                        {
                            maxDate = date;
                        }
                    }
                    dateFromField.setText(minDate);
                    dateToField.setText(maxDate);
                }
            }
        }
    }

    /**
     * Puts the window at (50,50) when it is shown. If retrieveData is set, showing the window
     * switches the worker to RETRIEVE, so the offline retrieve starts as soon as the window
     * appears, with no query.
     */
    @Override
    public void setVisible(boolean b)
    {
        if (b)
        {
            setLocation(50, 50);
        }
        super.setVisible(b);
        if ((retrieveData != null) && (b))
        {
            status = RETRIEVE;
        }
    }

    /**
     * Sizes and positions were set for the content area. Once the native peer exists and the
     * insets are known, the frame grows by the insets and every child moves by the left and top
     * insets. For insets of 4 left, 4 right, 30 top and 4 bottom, 731x489 becomes 739x523, and a
     * child at (24,12) moves to (28,42). The size is read before super.addNotify, while it still
     * excludes the insets.
     */
    @Override
    public void addNotify()
    {
        Dimension d = getSize();
        super.addNotify();
        // Stops a second peer creation from shifting everything twice.
        if (fComponentsAdjusted)
        {
            return;
        }
        Insets insets = getInsets();
        setSize(insets.left + insets.right + d.width, insets.top + insets.bottom + d.height);
        Component components[] = getComponents();
        for (Component component : components)
        {
            Point p = component.getLocation();
            p.translate(insets.left, insets.top);
            component.setLocation(p);
        }
        fComponentsAdjusted = true;
    }

    /**
     * Forwards the closing event of this frame to the closing handler.
     */
    private class SymWindow extends java.awt.event.WindowAdapter
    {
        @Override
        public void windowClosing(java.awt.event.WindowEvent event)
        {
            Object object = event.getSource();
            if (object == QueryRetrieve.this)
            {
                QueryRetrieve_WindowClosing(event);
            }
        }
    }

    /**
     * Only hides the frame; the worker thread keeps running until status becomes STOP.
     */
    private void QueryRetrieve_WindowClosing(java.awt.event.WindowEvent event)
    {
        setVisible(false);
        QueryRetrieve_WindowClosing_Interaction1(event);
    }

    /**
     * Routes clicks of the four buttons by comparing the event source with each button.
     */
    private class SymAction implements java.awt.event.ActionListener
    {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
            Object object = event.getSource();
            if (object == queryButton)
            {
                queryButton_ActionPerformed(event);
            }
            else if (object == retrieveButton)
            {
                retrieveButton_ActionPerformed(event);
            }
            else if (object == clearButton)
            {
                clearButton_ActionPerformed(event);
            }
            else if (object == cancelButton)
            {
                cancelButton_ActionPerformed(event);
            }
        }
    }

    private void queryButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        queryButton_ActionPerformed_Interaction1(event);
    }

    /**
     * Asks the worker to start a query and shows a wait dialog with a Cancel button. After
     * setVisible returns, a result of 0 is treated as Cancel. The resulting CANCEL status makes
     * waitForEndOfProcess destroy the find process. Any exception is swallowed.
     */
    private void queryButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        try
        {
            status = LAUNCH;
            // A dialog left over from an earlier query is hidden before it is replaced.
            if (myLorratecDialog != null)
            {
                myLorratecDialog.setVisible(false);
            }
            myLorratecDialog = new LorratecDialog(Language.translate("Waiting for Q/R Results"), Language.translate("Please wait while querying the database."), this, true);
            myLorratecDialog.setButton(Language.translate("Cancel"));
            myLorratecDialog.setVisible(true);
            if (myLorratecDialog.getResult() == 0)
            {
                status = CANCEL;
            }
        }
        catch (Exception e)
        {
        }
    }

    private void retrieveButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        retrieveButton_ActionPerformed_Interaction1(event);
    }

    /**
     * launchRetrieve only records the selection and sets status; the move processes run on the
     * worker thread.
     */
    private void retrieveButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        try
        {
            launchRetrieve();
        }
        catch (Exception e)
        {
        }
    }

    private void cancelButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        cancelButton_ActionPerformed_Interaction1(event);
    }

    /**
     * The Close button ends the worker loop; run then hides the window and may exit the program
     * through the commander.
     */
    private void cancelButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        try
        {
            status = STOP;
        }
        catch (Exception e)
        {
        }
    }

    private void clearButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        clearButton_ActionPerformed_Interaction1(event);
    }

    /**
     * Empties the search fields and sets the modality back to "[All]"; the result table is left
     * unchanged.
     */
    private void clearButton_ActionPerformed_Interaction1(java.awt.event.ActionEvent event)
    {
        try
        {
            patientNameField.setText("");
            patientIdField.setText("");
            issuers.setText("");
            accessionField.setText("");
            dateFromField.setText("");
            dateToField.setText("");
            choice1.setSelectedIndex(0);
        }
        catch (Exception e)
        {
        }
    }

    private void QueryRetrieve_WindowClosing_Interaction1(java.awt.event.WindowEvent event)
    {
        try
        {
            setVisible(false);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Polls status in a loop. IDLE sleeps 500 ms per turn, and LAUNCH starts the find process,
     * after which launchQuery sets WAIT_RESULT or IDLE itself. WAIT_RESULT and RETRIEVE run to
     * completion and then go back to IDLE. The loop ends on STOP or on an exception. The window is
     * then hidden and, for a commander not started through a socket, the program exits.
     */
    @Override
    public void run()
    {
        status = IDLE;
        try
        {
            while (status != STOP)
            {
                switch (status)
                {
                    case IDLE:

                        Thread.sleep(500);
                        break;
                    case LAUNCH:
                        launchQuery();
                        break;
                    case WAIT_RESULT:
                        waitResult();
                        // Going back to IDLE after each step keeps the worker from running the
                        // same step twice.
                        status = IDLE;
                        break;
                    case RETRIEVE:
                        retrieve();
                        status = IDLE;
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Exception in Q/R run ", e);
        }
        setVisible(false);
        if (myCommander != null && !myCommander.haveIBeenStartedViaSocket())
        {
            stopMe();
            myCommander.exitProgram();
        }
    }

    private void stopMe()
    {
        status = STOP;
    }

    /**
     * Builds the find command from the search fields and starts the process without waiting for
     * it. Two forms are built side by side. processingString, with quoted values, is used for the
     * log and the audit record. command is the argv list passed to exec; its values are added as
     * single elements, so a patient name with spaces stays one argument. Every key is sent, and a
     * key without a value asks for that attribute to be returned. On success the query is audited
     * and status becomes WAIT_RESULT; any exception or error sets IDLE again.
     */
    private void launchQuery()
    {
        try
        {
            // Clearing the UID set lets studies seen in an earlier query show up again.
            studyIUIDreceived.clear();
            String patientName = patientNameField.getText();
            // The typed name gets a trailing wildcard, so "DOE" is sent as "DOE*"; an empty field
            // sends the patient name key with no value.
            if (!patientName.isEmpty())
            {
                patientName += "*";
            }
            String processingString = qrCommand + " -S -X -k 20,d -k 0008,0052=\"STUDY\" -k 0010,0010";
            final List<String> command = new ArrayList<>();
            // The stored path is quoted for display, but exec needs it as the first argv element
            // without surrounding quotes.
            command.add(StringUtils.strip(qrCommand, "\"'"));
            // Each fixed token run ends with -k, so the next element added is that key's value.
            // The two forms must stay in step key by key.
            addTokens(command, "-S -X -k 20,d -k 0008,0052=STUDY -k");
            if (!patientName.isEmpty())
            {
                processingString += "=\"" + patientName + "\" ";
                command.add("0010,0010=" + patientName);
            }
            else
            {
                processingString += " ";
                command.add("0010,0010");
            }
            command.add("-k");
            // Index 0 is "[All]", which sends the modality key with no value.
            if (choice1.getSelectedIndex() > 0)
            {
                processingString += " -k 0008,0060=\"" + choice1.getSelectedItem() + "\" ";
                command.add("0008,0060=" + choice1.getSelectedItem());
            }
            else
            {
                processingString += " -k 0008,0060 ";
                command.add("0008,0060");
            }
            String dateFrom = dateFromField.getText();
            String dateTo = dateToField.getText();
            command.add("-k");
            // Two dates give a range "from-to": 20200101 and 20201231 are sent as
            // 0008,0020=20200101-20201231. A single date is sent as an exact date, whichever field
            // holds it.
            if (!dateFrom.isEmpty() && !dateTo.isEmpty())
            {
                processingString += " -k 0008,0020=\"" + dateFrom + "-" + dateTo + "\" ";
                command.add("0008,0020=" + dateFrom + "-" + dateTo);
            }
            else if (!dateFrom.isEmpty())
            {
                processingString += " -k 0008,0020=\"" + dateFrom + "\" ";
                command.add("0008,0020=" + dateFrom);
            }
            else if (!dateTo.isEmpty())
            {
                processingString += " -k 0008,0020=\"" + dateTo + "\" ";
                command.add("0008,0020=" + dateTo);
            }
            else
            {
                processingString += " -k 0008,0020 ";
                command.add("0008,0020");
            }
            command.add("-k");
            // compareTo("") is positive for any non-empty text, so this tests for a non-empty ID.
            if (patientIdField.getText().compareTo("") > 0)
            {
                processingString += " -k 0010,0020=\"" + patientIdField.getText() + "\" ";
                command.add("0010,0020=" + patientIdField.getText());
            }
            else
            {
                processingString += " -k 0010,0020 ";
                command.add("0010,0020");
            }
            // The issuer text is resolved as an OID or a namespace according to usedOid, through
            // IssuerManager once it has finished initialising. If that finds nothing, an Issuer
            // holding only the typed value is built. Its extra find arguments are appended to both
            // forms, split on whitespace for argv.
            if (issuers != null && StringUtils.isNotEmpty(issuers.getText()))
            {
                IssuerManager issuerManager = IssuerManager.getInstance();
                Issuer issuer = null;
                if ((issuerManager != null) && (issuerManager.initialisationDone))
                {
                    issuer = issuers.usedOid ? issuerManager.findIssuerFromOid(issuers.getText()) : issuerManager.findIssuerFromNameSpace(issuers.getText());
                }
                if (issuer == null)
                {
                    if (issuers.usedOid)
                    {
                        issuer = new Issuer(null, null, issuers.getText());
                    }
                    else
                    {
                        issuer = new Issuer(null, issuers.getText(), null);
                    }
                }
                final String issuerArguments = Issuer.completeQRCommandFind(issuer);
                processingString += issuerArguments;
                addTokens(command, issuerArguments);
            }
            // This -k belongs to the accession key, which comes after any issuer arguments.
            command.add("-k");
            if (accessionField.getText().compareTo("") > 0)
            {
                processingString += " -k 0008,0050=\"" + accessionField.getText() + "\" ";
                command.add("0008,0050=" + accessionField.getText());
            }
            else
            {
                processingString += " -k 0008,0050 ";
                command.add("0008,0050");
            }
            processingString += "-k 0010,1002 ";
            command.add("-k");
            command.add("0010,1002");

            // An empty called AE title is sent as "*". The connection values are split on
            // whitespace for argv, so each one must be a single word.
            final String connectionArguments = "-aet " + qrMyAetitle + " -aec " + (StringUtils.isEmpty(qrAetitle) ? "*" : qrAetitle) + " " + qrIp + " " + qrPort + " ";
            processingString += connectionArguments;
            addTokens(command, connectionArguments);
            LOGGER.info("Processing string = " + processingString);
            // On macOS the process gets the environment from DicomUtilities instead of inheriting
            // the current one.
            if (thisLorratecApplication.isMacOsX())
            {
                String[] envp = DicomUtilities.getMacEnvironment();
                myProcess = Runtime.getRuntime().exec(command.toArray(new String[0]), envp);
            }
            else
            {
                myProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
            }
            // The query is audited only after exec succeeded, with the readable processingString
            // as the query text.
            final AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(thisLorratecApplication.getCurrentUserInstance()).withDicomQueryInformation(processingString);
            auditorBuilder.withAuditorEventType(AuditorEventType.AUDIT_DICOM_QUERY);
            Auditor.audit(auditorBuilder);
            // Hands the running process to waitResult on the next turn of the worker loop.
            status = WAIT_RESULT;
        }

        catch (Exception e)
        {
            LOGGER.error("Exception ", e);
            status = IDLE;
        }
        catch (Error f)
        {
            LOGGER.error("Error ", f);
            status = IDLE;
        }
    }

    /**
     * Captures the selected rows as the studies to move and asks the worker to retrieve them.
     * getCurrentStudyID returns an empty vector when nothing is selected, which still sets
     * RETRIEVE. Status falls back to IDLE only when reading the selection throws.
     */
    private void launchRetrieve()
    {
        studyIdsToRetrieve = null;
        try
        {
            studyIdsToRetrieve = getCurrentStudyID();
        }
        catch (Throwable e)
        {
            LOGGER.error("Problem", e);
        }
        finally
        {
            if (studyIdsToRetrieve != null)
            {
                status = RETRIEVE;
            }
            else
            {
                status = IDLE;
            }
        }
    }

    /**
     * Runs the move program once per selected study or once for retrieveData, whichever is set;
     * studyIdsToRetrieve takes precedence. Each run gets its own progress monitor and a result
     * dialog, and each per-study run is also audited as an import. The finally block always hides
     * the wait dialog and goes back to IDLE.
     */
    private void retrieve()
    {
        try
        {
            if (studyIdsToRetrieve != null)
            {
                for (int i = 0; i < studyIdsToRetrieve.size(); i++)
                {
                    // A wait dialog that is still present with result 0 counts as a cancel, which
                    // skips this study and all remaining ones.
                    if (myLorratecDialog != null)
                    {
                        if (myLorratecDialog.getResult() == 0)
                        {
                            status = CANCEL;
                        }
                    }
                    if (status != CANCEL)
                    {
                        final ObjectToRetrieve studyToRetrieve = studyIdsToRetrieve.elementAt(i);

                        String studyInstanceUID = studyToRetrieve.getStudyIUID();
                        // The move is requested at study level for the row's study instance UID.
                        // It passes the local, move destination and called AE titles, then the
                        // host and the port.
                        String processingString = qrMoveCommand + " +xa -v -S -k 0008,0052=\"STUDY\" ";
                        processingString += " -k 0020,000d=\"" + studyInstanceUID + "\" ";
                        processingString += "-aet " + qrMyAetitle + " -aem " + qrMoveAeTitle + " -aec " + qrAetitle + " " + qrIp + " " + qrPort + " ";
                        final List<String> command = new ArrayList<>();
                        command.add(StringUtils.strip(qrMoveCommand, "\"'"));
                        addTokens(command, "+xa -v -S -k 0008,0052=STUDY -k");
                        command.add("0020,000d=" + studyInstanceUID);
                        addTokens(command, "-aet " + qrMyAetitle + " -aem " + qrMoveAeTitle + " -aec " + qrAetitle + " " + qrIp + " " + qrPort);
                        LOGGER.info("Query/Retrieve: retrieving " + (i + 1) + "/" + studyIdsToRetrieve.size() + ":ID=[" + studyInstanceUID + "], exec [" + processingString + "]");
                        ProgressMonitor progressMonitor = null;
                        // Both popup delays are zero instead of the ProgressMonitor defaults, so
                        // the monitor can open on the first setProgress call.
                        progressMonitor = new ProgressMonitor(this, Language.translate("Retrieving DICOM study ") + (i + 1) + "/" + studyIdsToRetrieve.size(), Language.translate("Sending retrieve command to DICOM server"), 0, 100);
                        progressMonitor.setMillisToDecideToPopup(0);
                        progressMonitor.setMillisToPopup(0);
                        progressMonitor.setProgress(1);
                        int success = retrieve_subProcess(command, processingString, progressMonitor);
                        progressMonitor.close();
                        try
                        {
                            final AuditorBuilder auditorBuilder = AuditorBuilderHelper.generateUserBuilder(thisLorratecApplication.getCurrentUserInstance())
                                    .withAuditorEventType(AuditorEventType.AUDIT_IMPORT)
                                    .withMediaSource("multiple files", MediaTypeEnum.DCM_URI)
                                    .withStudyInstance(StringUtils.trim(studyInstanceUID), null)
                                    .withPatientInformation(studyToRetrieve.getPatientId(), studyToRetrieve.getPatientName());
                            // A cancelled run sets neither success flag but is still audited.
                            if (success == RESULT_SUCCESS)
                            {
                                // The success dialog lists the study's patient name, ID and
                                // accession number through ObjectToRetrieve.toString.
                                final LorratecDialog dialogSuccess = new LorratecDialog(Language.translate("DICOM Retrieve successful."), studyIdsToRetrieve.elementAt(i).toString() + "\n" + Language.translate("The images will be available on the Lorratec Server in a few minutes"), this, false);
                                dialogSuccess.setButton(Language.translate("OK"));
                                dialogSuccess.setIcon(LorratecDialog.ICON_INFORMATION);
                                dialogSuccess.setVisible(true);
                                auditorBuilder.withSuccess(true);
                            }
                            else if (success == QueryRetrieve.RESULT_ERROR)
                            {
                                LorratecDialog.dialog(Language.translate("DICOM Retrieve error."), Language.translate("See error logs"), Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
                                auditorBuilder.withSuccess(false);
                            }
                            Auditor.audit(auditorBuilder);
                        }
                        catch (Exception e)
                        {
                            LOGGER.error("Impossible to audit", e);
                        }
                        // A cancel in the progress monitor also stops the studies that remain.
                        if (success == RESULT_CANCEL)
                        {
                            return;
                        }
                    }
                }
            }
            else if (retrieveData != null)
            {
                String processingString = qrMoveCommand + " -v -S -k 0008,0052=\"";
                final List<String> command = new ArrayList<>();
                command.add(StringUtils.strip(qrMoveCommand, "\"'"));
                addTokens(command, "-v -S -k");
                if (retrieveData.getPatientID() != null)
                {
                    processingString += "PATIENT\" -k 0010,0020=\"" + retrieveData.getPatientID() + "\" ";
                    command.add("0008,0052=PATIENT");
                    command.add("-k");
                    command.add("0010,0020=" + retrieveData.getPatientID());
                }
                else if (retrieveData.getSeriesIUID() != null)
                {
                    processingString += "SERIES\" -k 0020,000D=\"" + retrieveData.getStudyIUID() + "\" -k 0020,000E=\"" + retrieveData.getSeriesIUID() + "\" ";
                    command.add("0008,0052=SERIES");
                    command.add("-k");
                    command.add("0020,000D=" + retrieveData.getStudyIUID());
                    command.add("-k");
                    command.add("0020,000E=" + retrieveData.getSeriesIUID());
                }
                else if (retrieveData.getStudyIUID() != null)
                {
                    processingString += "STUDY\" -k 0020,000D=\"" + retrieveData.getStudyIUID() + "\" ";
                    command.add("0008,0052=STUDY");
                    command.add("-k");
                    command.add("0020,000D=" + retrieveData.getStudyIUID());
                }
                else
                {
                    throw new InterruptedException("Not enough data present in [" + retrieveData + "]");
                }
                processingString += "-aet " + qrMyAetitle + " -aem " + qrMoveAeTitle + " -aec " + qrAetitle + " " + qrIp + " " + qrPort + " ";
                addTokens(command, "-aet " + qrMyAetitle + " -aem " + qrMoveAeTitle + " -aec " + qrAetitle + " " + qrIp + " " + qrPort);
                LOGGER.info("Query/Retrieve: retrieving [" + retrieveData + "], exec [" + processingString + "]");
                ProgressMonitor progressMonitor = null;
                progressMonitor = new ProgressMonitor(this, Language.translate("Retrieving DICOM images"), Language.translate("Sending retrieve command to DICOM server"), 0, 100);
                progressMonitor.setMillisToDecideToPopup(0);
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setProgress(1);
                int success = retrieve_subProcess(command, processingString, progressMonitor);
                progressMonitor.close();
                if (success == RESULT_SUCCESS)
                {
                    LorratecDialog.dialog(Language.translate("DICOM Retrieve successful."), Language.translate("The images will be available on the Lorratec Server in a few minutes"), Language.translate("OK"), null, this, LorratecDialog.ICON_INFORMATION);
                }
                else if (success == QueryRetrieve.RESULT_ERROR)
                {
                    // The error wording depends on correspondingElement. A known status without
                    // the "[ARCHD]" marker gives the "probably not on the archive anymore"
                    // message. Every other case, including no element or no status, gives "See
                    // error logs".
                    if (correspondingElement != null && correspondingElement.getStatus() != null && !correspondingElement.getStatus().contains("[ARCHD]"))
                    {
                        LorratecDialog.dialog(Language.translate("DICOM Retrieve error."), Language.translate("The images are probably not on the archive anymore"), Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
                    }
                    else
                    {
                        LorratecDialog.dialog(Language.translate("DICOM Retrieve error."), Language.translate("See error logs"), Language.translate("OK"), null, this, LorratecDialog.ICON_ERROR);
                    }
                }
            }
        }
        catch (Throwable e)
        {
            LOGGER.error("Problem", e);
        }
        finally
        {
            // Clearing the dialog here keeps a later retrieve from reading this dialog's result as
            // a cancel.
            if (myLorratecDialog != null)
            {
                myLorratecDialog.setVisible(false);
                myLorratecDialog = null;
            }
            // run also sets IDLE, but this covers the early return after a cancel as well.
            status = IDLE;
        }
    }

    /**
     * StringTokenizer splits on spaces, tabs and line breaks, and each token is appended. Quotes
     * are not interpreted, so a value containing a space becomes two tokens. Empty text adds
     * nothing.
     */
    private static void addTokens(List<String> command, String arguments)
    {
        final StringTokenizer tokenizer = new StringTokenizer(arguments);
        while (tokenizer.hasMoreTokens())
        {
            command.add(tokenizer.nextToken());
        }
    }

    /**
     * Builds argv by splitting the whole string on whitespace; any quote characters in the string
     * stay inside the tokens.
     */
    private int retrieve_subProcess(String processingString, ProgressMonitor progressMonitor)
    {
        final List<String> command = new ArrayList<>();
        addTokens(command, processingString);
        return retrieve_subProcess(command, processingString, progressMonitor);
    }

    /**
     * Starts the move process, follows stdout and stderr on two reader threads, updates the
     * progress monitor, and decides the outcome once both readers are done. The result is
     * RESULT_CANCEL when the monitor was cancelled. It is RESULT_ERROR when exec failed, the exit
     * code was non-zero, any error line was collected, some sub-operations failed, or an exception
     * occurred. Otherwise it is RESULT_SUCCESS. The process is destroyed before returning.
     */
    private int retrieve_subProcess(List<String> command, String processingString, ProgressMonitor progressMonitor)
    {
        int success = 0;
        // The counters are fields shared with the listener, so each run starts from a clean state.
        numberOfImages = -1;
        numberOfCompleted = 0;
        numberOfFailed = 0;
        // Serves as a sticky flag inside the listener, because a captured local cannot be
        // reassigned. Once it holds an entry, every later stdout line is kept as error text.
        final Vector<String> errorOccured = new Vector<>();
        try
        {
            myProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
        }
        catch (Throwable e)
        {
            LOGGER.error("Problem while retrieving subProcess: " + processingString, e);
            return RESULT_ERROR;
        }

        final StringBuffer errorStream = new StringBuffer();
        final StoreScuOutputParser errorParser = new StoreScuOutputParser();
        try
        {
            final ProcessOutputStreamReader outputReader = new ProcessOutputStreamReader("MOVESCU", myProcess, false);
            outputReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {

                @Override
                public void onNewLine(ProcessOutputStreamReader reader, String line)
                {
                    LOGGER.info("OUT:" + line);
                    String lowCaseLine = line.toLowerCase();
                    // A stdout line counts as an error when a "failed suboperations" line does not
                    // end in ": 0" or ": none", or when it says "failed" in any other context. It
                    // also counts when it contains "aborted", "invalid" or "error", or when an
                    // earlier error was recorded. Lines containing "numberoffailedsuboperations"
                    // never count as errors, so the counter lines below are still parsed.
                    if ((((lowCaseLine.contains("failed suboperations") && !lowCaseLine.endsWith(": 0") && !lowCaseLine.endsWith(": none")) || (!lowCaseLine.contains("failed suboperations") && lowCaseLine.contains("failed")) || (lowCaseLine.lastIndexOf("aborted") != -1) || (lowCaseLine.contains("invalid")) || (lowCaseLine.contains("error")) || !errorOccured.isEmpty()) && !lowCaseLine.contains("numberoffailedsuboperations")))
                    {
                        errorStream.append(line + "\n");
                        errorOccured.addElement("error");
                    }
                    else if ((numberOfImages == -1) && line.contains("NumberOfRemainingSubOperations:"))
                    {
                        try
                        {
                            // Only the first remaining count sets the total, taken as that count
                            // plus one. "NumberOfRemainingSubOperations: 49" gives 50 images and
                            // step max(1, 50/50) = 1, while 499 gives 500 images and step 10.
                            numberOfImages = Integer.parseInt(line.substring(line.lastIndexOf(":") + 1).trim()) + 1;
                            if (numberOfImages > 0)
                            {
                                step = Math.max(1, numberOfImages / MAX_NUMBER_OF_MONITOR_STEPS);
                            }
                        }
                        catch (NumberFormatException e)
                        {
                            LOGGER.error("QueryRetrieve.retrieve_subProcess: impossible to parse for number of images [" + line + "]");
                        }
                    }
                    else if (line.contains("NumberOfCompletedSubOperations:"))
                    {
                        try
                        {
                            numberOfCompleted = Integer.parseInt(line.substring(line.lastIndexOf(":") + 1).trim());
                        }
                        catch (NumberFormatException e)
                        {
                            LOGGER.error("QueryRetrieve.retrieve_subProcess: impossible to parse for number of completed [" + line + "]");
                        }
                    }
                    else if (line.contains("NumberOfFailedSubOperations:"))
                    {
                        try
                        {
                            numberOfFailed = Integer.parseInt(line.substring(line.lastIndexOf(":") + 1).trim());
                        }
                        catch (NumberFormatException e)
                        {
                            LOGGER.error("QueryRetrieve.retrieve_subProcess: impossible to parse for number of failed [" + line + "]");
                        }
                    }
                    else if (line.contains("Status=Success"))
                    {
                        LOGGER.info("Status=Success");
                    }
                    // The note and the bar change only when the finished count is a multiple of
                    // step. With 500 images, 120 completed and 0 failed, the bar shows 100*120/500
                    // = 24.
                    if ((numberOfImages > 0) && ((numberOfCompleted + numberOfFailed) % step == 0))
                    {
                        progressMonitor.setNote("Total:" + numberOfImages + ", success=" + numberOfCompleted + ", failed=" + numberOfFailed);
                        if (numberOfImages > 0)
                        {
                            progressMonitor.setProgress((int) (100.0 * (numberOfCompleted + numberOfFailed) / numberOfImages));
                        }
                    }

                    // Cancelling the monitor kills the process, which ends both readers and the
                    // waitFor below.
                    if (progressMonitor.isCanceled())
                    {
                        myProcess.destroy();
                    }
                }
            });
            outputReader.start();
            // A second reader on the same process follows the error stream. StoreScuOutputParser
            // decides which stderr lines are errors, and only those lines lead to RESULT_ERROR.
            final ProcessOutputStreamReader errorReader = new ProcessOutputStreamReader("MOVESCU", myProcess, false);
            errorReader.setReadErrorOutputStream(true);
            errorReader.setListener(new ProcessOutputStreamReader.IProcessOutputStreamListener() {

                @Override
                public void onNewLine(ProcessOutputStreamReader reader, String line)
                {
                    LOGGER.error("ERR:" + line);
                    errorParser.onNewStdErr(line);
                    if (errorParser.isError())
                    {
                        errorStream.append(line + "\n");
                    }
                }
            });

            errorReader.start();
            // Joining both readers after the process exits makes sure every output line has been
            // classified before the outcome is decided.
            myProcess.waitFor();
            errorReader.join();
            outputReader.join();
            // The order of the checks sets the priority: a cancel wins over any error, and error
            // text or a non-zero exit code wins over the failed count.
            if (progressMonitor.isCanceled())
            {
                success = RESULT_CANCEL;
            }
            else if ((myProcess.exitValue() != 0) || (errorStream.length() != 0))
            {
                LOGGER.error("QueryRetrieve.retrieve_subProcess: " + processingString + " : [" + errorStream.toString() + "]");
                success = RESULT_ERROR;
            }
            else if (numberOfFailed > 0)
            {
                LOGGER.error("QueryRetrieve.retrieve_subProcess: some images could not be retrieved : " + numberOfFailed + " / " + numberOfImages);
                success = RESULT_ERROR;
            }
        }
        catch (Exception e)
        {
            LOGGER.error("QueryRetrieve.retrieve_subProcess:" + e);
            success = RESULT_ERROR;
        }
        finally
        {
            try
            {
                myProcess.destroy();
            }
            catch (Throwable e)
            {
            }
            // No check set success, so the run is reported as successful.
            if (success == 0)
            {
                success = RESULT_SUCCESS;
            }
        }
        return success;
    }

    /**
     * Polls the find process every 10 ms until it has exited or status becomes CANCEL, logging
     * stdout and stderr lines as they arrive. Process.exitValue throws while the process is still
     * running, and the catch keeps the loop going until it returns a code. The method returns
     * false as soon as any stdout line was seen, and true otherwise; waitResult reads false as the
     * server being down.
     */
    private boolean waitForEndOfProcess()
    {
        LOGGER.info("Q/R.waitForEndOfProcess");
        boolean exit = false;
        boolean qrSserverUp = true;
        DataInputStream is = new DataInputStream(myProcess.getInputStream());
        DataInputStream es = new DataInputStream(myProcess.getErrorStream());
        while (!exit)
        {
            if (status == CANCEL)
            {
                exit = true;
                myProcess.destroy();
            }
            try
            {
                Thread.sleep(10);
                while (is.available() > 0)
                {
                    LOGGER.info(is.readLine());
                    qrSserverUp = false;
                }
                while (es.available() > 0)
                {
                    LOGGER.info(es.readLine());
                }
            }
            catch (Exception e)
            {
            }
            try
            {
                // Getting past exitValue means the process has ended, so it is destroyed and the
                // loop stops.
                if (myProcess.exitValue() > 0)
                {
                    LOGGER.info("Q/R.waitForEndOfProcess: exit process");
                }
                myProcess.destroy();
                exit = true;
                LOGGER.info("Q/R.waitForEndOfProcess: process " + FINDSCU.toUpperCase() + " end up with exit code " + myProcess.exitValue());
            }
            catch (Exception e)
            {
            }
        }
        return qrSserverUp;
    }

    /**
     * Called by the worker after launchQuery. When waitForEndOfProcess returns true, the wait
     * dialog is closed and the response files are loaded into the table. Otherwise the retrieve
     * button is disabled and a server-down error is shown.
     */
    private void waitResult()
    {
        if (waitForEndOfProcess())
        {
            LOGGER.info("Q/R.waitResult: myLorratecDialog = " + myLorratecDialog);
            if (myLorratecDialog != null)
            {
                myLorratecDialog.setVisible(false);
                myLorratecDialog.dispose();
            }
            try
            {
                LOGGER.info("Q/R.waitResult: destroying process");
                myProcess.destroy();
            }
            catch (Exception e)
            {
                LOGGER.error("Exception in destry ", e);
            }
            checkResult();
        }
        else
        {
            if (myLorratecDialog != null)
            {
                myLorratecDialog.setVisible(false);
                myLorratecDialog.dispose();
            }
            LOGGER.error("Q/R server is down");
            retrieveButton.setEnabled(false);
            LorratecDialog.errorDialog(this, "Query/Retrieve Error", "Q/R Server is Down.\nNo results has been received.");
        }
    }

    /**
     * Reads every .dcm file in resultPath, keeps the first header of each study in dicomHeaders
     * and deletes the file, then refreshes the table. If the directory cannot be listed, it
     * returns without touching the table or dicomHeaders. With three files where two share a study
     * UID, resultFound is true and two rows are shown.
     */
    private void checkResult()
    {
        boolean resultFound = false;
        LOGGER.info("QueryRetrieve.checkResult in path [" + resultPath + "]");
        String[] list = new File(resultPath).list();
        if (list == null)
        {
            return;
        }
        File fd = null;
        dicomHeaders.removeAllElements();
        for (String aList : list)
        {
            // Each file is deleted after parsing so the next query does not read it again.
            if (aList.endsWith(".dcm"))
            {
                checkDicomFile(resultPath + File.separator + aList);
                fd = new File(resultPath + File.separator + aList);
                fd.delete();
                resultFound = true;
            }
        }
        displayHeader(resultFound);
    }

    /**
     * Parses one response file and keeps its header only when its study instance UID has not been
     * seen since the last query.
     */
    private void checkDicomFile(String file)
    {
        dicomFileManager dfi = new dicomFileManager(file);
        dicomHeader dh = dfi.getDicomHeader();
        String studyIUID = dh.getTLV(0x0020000D).getString();
        if (!studyIUIDreceived.containsKey(studyIUID))
        {
            studyIUIDreceived.put(studyIUID, studyIUID);
            dicomHeaders.addElement(dfi.getDicomHeader());
        }
    }

    /**
     * Pushes dicomHeaders into the table model. Without results, dicomHeaders is replaced by a
     * single placeholder header whose patient name holds a "No result" message. Retrieve is then
     * disabled so that row cannot be moved. A non-empty issuer field also passes the issuer to the
     * model. Exceptions are only logged.
     */
    private void displayHeader(boolean hasResults)
    {
        try
        {
            final ResultsTableModel model = (ResultsTableModel) multiList1.getModel();
            if (hasResults)
            {
                LOGGER.info("Q/R RESULT(S) RECEIVED (number of result :" + dicomHeaders.size() + ")");
                retrieveButton.setEnabled(true);
            }
            else
            {
                LOGGER.info("Q/R no result reiceived for the query.");
                dicomHeaders = new Vector<>();
                dicomHeader emptyDicomHeader = new dicomHeader();
                emptyDicomHeader.modifyTLV(0x00100010, Language.translate("No result for this query"));
                dicomHeaders.add(emptyDicomHeader);
                retrieveButton.setEnabled(false);
            }

            if (issuers != null && StringUtils.isNotEmpty(issuers.getText()))
            {
                model.setIssuerSearch(issuers.getIssuer());
            }
            model.setHeaders(dicomHeaders);
            model.fireTableDataChanged();
        }
        catch (Exception e)
        {
            LOGGER.error("somehting bad happend when trying to display Q/R results : {}", e);
        }
    }

    /**
     * Table model with five fixed columns built from query response headers. setHeaders
     * precomputes each row as patient name, patient ID cell, accession number, exam date and
     * modality.
     */
    private static class ResultsTableModel extends AbstractTableModel
    {

        private List<dicomHeader> dicomHeaders = new ArrayList<>();
        private Issuer issuer;
        private List<Object[]> data = new ArrayList<Object[]>();

        public ResultsTableModel()
        {
            super();
        }

        /**
         * Prefers the issuer stored in IssuerManager that matches the given one, and keeps the
         * given issuer when there is no manager or no match.
         */
        private void setIssuerSearch(Issuer issuer)
        {
            IssuerManager im = IssuerManager.getInstance();
            if (im != null)
            {
                this.issuer = im.findIssuer(issuer);
                if (this.issuer != null)
                {
                    return;
                }
            }
            this.issuer = issuer;
        }

        /**
         * Rebuilds the row arrays from the headers. Column 1 holds a MultiplePatientIdsCell built
         * from the header's person identifiers, which QueryResultTable uses for its tooltips.
         */
        private void setHeaders(List<dicomHeader> dicomHeaders)
        {
            data.clear();
            this.dicomHeaders = dicomHeaders;
            for (int i = 0; i < this.dicomHeaders.size(); i++)
            {
                final dicomHeader dh = dicomHeaders.get(i);
                data.add(new Object[] { dh.getTLV(0x00100010).getString(), new MultiplePatientIdsCell(dh.extractPersonIdentifiersWithoutModification()), dh.getTLV(0x00080050).getString(), dh.getTLV(0x00080020).getString(), dh.getTLV(0x00080060).getString() });
            }
        }

        @Override
        public int getColumnCount()
        {
            return 5;
        }

        @Override
        public int getRowCount()
        {
            // The row count follows dicomHeaders, and getValueAt returns "" for any row that has
            // no precomputed array.
            return dicomHeaders.size();
        }

        @Override
        public String getColumnName(int column)
        {
            switch (column)
            {
                case 0:
                    return "Patient name";
                case 1:
                    return "Patient ID";
                case 2:
                    return "Accession number";
                case 3:
                    return "Exam date";
                case 4:
                    return "Modality";
                default:
                    return super.getColumnName(column);
            }
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            if (data.size() - 1 < rowIndex)
            {
                return "";
            }
            else
            {
                return data.get(rowIndex)[columnIndex];
            }
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            // Every column reports String.class, including column 1, which holds a cell object.
            return String.class;
        }
    }

    /**
     * Maps each selected row index directly to the entry at the same position in dicomHeaders. It
     * copies that entry's patient name, patient ID, accession number and study instance UID.
     * Indices outside dicomHeaders are skipped, and an empty selection gives an empty, non-null
     * vector.
     */
    private Vector<ObjectToRetrieve> getCurrentStudyID()
    {
        final int[] rowNumbers = multiList1.getSelectedRows();
        final Vector<ObjectToRetrieve> result = new Vector<>();
        for (int numberInVector : rowNumbers)
        {
            if (numberInVector >= 0 & numberInVector < dicomHeaders.size())
            {
                final dicomHeader dh = dicomHeaders.elementAt(numberInVector);
                final ObjectToRetrieve objectToRetrieve = new ObjectToRetrieve(dh.getTLV(0x00100010).getString(), dh.getTLV(0x00100020).getString(), dh.getTLV(0x00080050).getString(), dh.getTLV(0x0020000D).getString());
                result.addElement(objectToRetrieve);
            }
        }
        return result;
    }

    /**
     * Must be called before setVisible(true) for the offline retrieve to start when the window is
     * shown.
     */
    public void setRetrieveData(OffLineDocumentMessage data)
    {
        retrieveData = data;
    }

    /**
     * Only changes which error text a failed offline retrieve shows.
     */
    public void setCorrespondingElement(basicElHeader bel)
    {
        correspondingElement = bel;
    }

    public void setCommander(TMRCommander commander)
    {
        myCommander = commander;
    }

}
