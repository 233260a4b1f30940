/*
 * Builds an online-info panel for inspecting the Jena TDB annotation store, with a Summary tab and
 * a SPARQL tab. The constructor prepares the state both tabs share: labels for the predefined
 * queries, a two-column summary table whose rows line up by index with summaryQuery, and the text
 * areas. getComponent lays these out and wires the Refresh button to refreshSummary and the
 * Execute button to executeQuery. Both methods fetch the technical DAO from DaoFactory on each run
 * and write either results or a stack trace back into the shared table and text areas.
 */
package lorratec.measure.tms.tdb.onlineinfo;

import com.lorratec.annotation.dao.TechnicalDao;
import com.lorratec.annotation.dao.jena.DaoFactory;
import com.lorratec.annotation.dao.jena.PredefinedSparql;
import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

import lorratec.awt.SelectionList;
import lorratec.generic.onlineinfo.ICustomComponentOnlineInfo;
import lorratec.measure.tms.service.MeasureService;
import lorratec.util.VectorUtilities;

public class TDBInfo implements ICustomComponentOnlineInfo {

    private static final Logger LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_MEASURE);

    /**
     * Display labels for the predefined queries, used both as summary row names and as selection
     * list entries. The map is static, but each constructor call replaces it with a new one.
     */
    private static Map<PredefinedSparql, String> suggestedQuery;

    /**
     * Rows here and entries of summaryQuery are appended in pairs, so row i shows the result of
     * summaryQuery.get(i); refreshSummary relies on that order.
     */
    private DefaultTableModel summaryModel;
    private List<PredefinedSparql> summaryQuery;
    /**
     * Shows the stack trace when a summary refresh fails; it is cleared at the start of each
     * refresh.
     */
    private JTextArea summaryMessageArea;

    private SelectionList sparqlSelectionList;
    private JTextArea sparqlTextArea;
    private JTextArea resultTextArea;

    public TDBInfo() {
        // The returned service is not stored; only the effect of this getInstance() call is wanted
        // here.
        MeasureService.getInstance();
        suggestedQuery = new HashMap<>();
        suggestedQuery.put(PredefinedSparql.ALL_DATA_LIMIT_100, "All the data (limited)");
        suggestedQuery.put(PredefinedSparql.ALL_TYPES, "Existing types");
        suggestedQuery.put(PredefinedSparql.ALL_PROPERTIES, "Existing properties");
        suggestedQuery.put(PredefinedSparql.PROPERTY_USE_TOP_10, "Property use top 10");
        suggestedQuery.put(PredefinedSparql.COUNT_ANNOTATIONS_ALL, "Count of all annotations (undeleted and deleted)");
        suggestedQuery.put(PredefinedSparql.COUNT_ANNOTATIONS_UNDELETED, "Count of undeleted annotations");
        suggestedQuery.put(PredefinedSparql.COUNT_ANNOTATIONS_DELETED, "Count of deleted annotations");
        suggestedQuery
            .put(PredefinedSparql.COUNT_UNDELETED_ANNOTATIONS_BY_USER, "Count of undeleted annotations by user");
        suggestedQuery.put(PredefinedSparql.COUNT_UNDELETED_MEASURES_BY_TYPE, "Count of undeleted measures by type");
        suggestedQuery.put(PredefinedSparql.ANNOTATION_UNDELETED_BY_SERIES_INSTANCE_UID,
            "Undeleted annotations targeting series instance UID values");
        suggestedQuery.put(PredefinedSparql.ANNOTATION_UNDELETED_BY_SERIES_INTERNAL_ID,
            "Undeleted annotations targeting series elId values");
        suggestedQuery.put(PredefinedSparql.ANNOTATION_UNDELETED_BY_STUDY_INSTANCE_UID,
            "Undeleted annotations targeting study instance UID values");
        suggestedQuery.put(PredefinedSparql.ANNOTATION_SERIALIZED_DATA, "Annotations serialized data");

        // The table starts with zero rows, and the Value column of each added row stays null until
        // the first refresh fills it.
        summaryModel = new DefaultTableModel(new String[] { "Name", "Value" }, 0);
        summaryQuery = new ArrayList<>();
        summaryModel.addRow(new String[] { suggestedQuery.get(PredefinedSparql.COUNT_ANNOTATIONS_ALL), null });
        summaryQuery.add(PredefinedSparql.COUNT_ANNOTATIONS_ALL);
        summaryModel.addRow(new String[] { suggestedQuery.get(PredefinedSparql.COUNT_ANNOTATIONS_UNDELETED), null });
        summaryQuery.add(PredefinedSparql.COUNT_ANNOTATIONS_UNDELETED);
        summaryModel.addRow(new String[] { suggestedQuery.get(PredefinedSparql.COUNT_ANNOTATIONS_DELETED), null });
        summaryQuery.add(PredefinedSparql.COUNT_ANNOTATIONS_DELETED);

        summaryMessageArea = new JTextArea();
        summaryMessageArea.setFont(new Font("Courier New", Font.PLAIN, 12));
        summaryMessageArea.setEditable(false);
        summaryMessageArea.setMargin(new Insets(5, 5, 5, 5));

        // The first entry carries null content and is labelled as the query being edited. The last
        // four entries are built by merge with placeholder identifiers ending in "...", which the
        // user replaces with real values before running them.
        sparqlSelectionList =
                new SelectionList("Suggested queries: ", new SelectionList.ChoiceAliasPair("-- Currently edited query --", null),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.ALL_DATA_LIMIT_100),
                            PredefinedSparql.ALL_DATA_LIMIT_100.getContent()),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.ALL_TYPES),
                            PredefinedSparql.ALL_TYPES.getContent()),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.ALL_PROPERTIES),
                            PredefinedSparql.ALL_PROPERTIES.getContent()),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.PROPERTY_USE_TOP_10),
                            PredefinedSparql.PROPERTY_USE_TOP_10.getContent()),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.COUNT_ANNOTATIONS_ALL),
                            PredefinedSparql.COUNT_ANNOTATIONS_ALL.getContent()),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.COUNT_ANNOTATIONS_UNDELETED),
                            PredefinedSparql.COUNT_ANNOTATIONS_UNDELETED.getContent()),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.COUNT_ANNOTATIONS_DELETED),
                            PredefinedSparql.COUNT_ANNOTATIONS_DELETED.getContent()),
                    new SelectionList.ChoiceAliasPair(
                            suggestedQuery.get(PredefinedSparql.COUNT_UNDELETED_ANNOTATIONS_BY_USER),
                            PredefinedSparql.COUNT_UNDELETED_ANNOTATIONS_BY_USER.getContent()),
                    new SelectionList.ChoiceAliasPair(
                            suggestedQuery.get(PredefinedSparql.COUNT_UNDELETED_MEASURES_BY_TYPE),
                            PredefinedSparql.COUNT_UNDELETED_MEASURES_BY_TYPE.getContent()),
                    new SelectionList.ChoiceAliasPair(
                            suggestedQuery.get(PredefinedSparql.ANNOTATION_UNDELETED_BY_SERIES_INSTANCE_UID),
                            PredefinedSparql.ANNOTATION_UNDELETED_BY_SERIES_INSTANCE_UID.merge(Arrays.asList(
                                    "SERIES_INSTANCE_UID_1", "SERIES_INSTANCE_UID_2", "SERIES_INSTANCE_UID_3",
                                    "..."))),
                    new SelectionList.ChoiceAliasPair(
                            suggestedQuery.get(PredefinedSparql.ANNOTATION_UNDELETED_BY_SERIES_INTERNAL_ID),
                            PredefinedSparql.ANNOTATION_UNDELETED_BY_SERIES_INTERNAL_ID.merge(
                                    Arrays.asList("SERIES_ELID_1", "SERIES_ELID_2", "SERIES_ELID_3", "..."))),
                    new SelectionList.ChoiceAliasPair(
                            suggestedQuery.get(PredefinedSparql.ANNOTATION_UNDELETED_BY_STUDY_INSTANCE_UID),
                            PredefinedSparql.ANNOTATION_UNDELETED_BY_STUDY_INSTANCE_UID.merge(
                                    Arrays.asList("STUDY_INSTANCE_UID_1", "STUDY_INSTANCE_UID_2", "STUDY_INSTANCE_UID_3",
                                            "..."))),
                    new SelectionList.ChoiceAliasPair(suggestedQuery.get(PredefinedSparql.ANNOTATION_SERIALIZED_DATA),
                            PredefinedSparql.ANNOTATION_SERIALIZED_DATA.merge(Arrays.asList(
                                    "ANNOTATION_URI_1", "ANNOTATION_URI_2", "ANNOTATION_URI_3", "..."))));
        sparqlTextArea = new JTextArea();
        sparqlTextArea.setFont(new Font("Courier New", Font.PLAIN, 12));
        sparqlTextArea.setEditable(true);
        sparqlTextArea.setFocusable(true);
        sparqlTextArea.setLineWrap(true);
        sparqlTextArea.setMargin(new Insets(5, 5, 5, 5));
        // Binds the selection list to sparqlTextArea in SELECT_FIRST two-way mode, so the chosen
        // suggestion and the editable query text are tied to each other.
        sparqlSelectionList.bindTextComponent(sparqlTextArea, SelectionList.TwoWayBindingType.SELECT_FIRST);
        sparqlSelectionList.setFieldBackground(new Color(255, 255, 255));

        resultTextArea = new JTextArea();
        resultTextArea.setFont(new Font("Courier New", Font.PLAIN, 12));
        // Read-only; it only receives the timing line and query output, or a stack trace, from
        // executeQuery.
        resultTextArea.setEditable(false);
        resultTextArea.setMargin(new Insets(5, 5, 5, 5));
    }

    @Override
    public Vector<String> getPath() {
        // Two-level path ending in "Database", built fresh on each call.
        Vector<String> path = VectorUtilities.newVector("Acme");
        path.addElement("Database");
        return path;
    }

    @Override
    public String getName() {
        return "TDB";
    }

    @Override
    public TableModel getTableModel() {
        // Returns null, as getColumnWidth does; the content of this entry is the Swing component
        // from getComponent.
        return null;
    }

    @Override
    public int[] getColumnWidth() {
        return null;
    }

    @Override
    public Component getComponent() {

        // One constraints object is reused for every cell. GridBagLayout copies it when a
        // component is added, so fill, gridy and weighty must be set for each cell before its add.
        // gridx 0 and weightx 1.0 hold for every cell of both tabs, which gives a single
        // full-width column.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridx = 0;
        constraints.weightx = 1.0;

        // Summary tab, top to bottom: the Refresh button (row 0, no vertical weight), the summary
        // table (row 1, weight 0.2) and the error message area (row 2, weight 1.0). Most extra
        // height therefore goes to the message area.
        JPanel summaryTab = new JPanel(new GridBagLayout());
        summaryTab.setMinimumSize(new Dimension(530, 530));

        JButton refreshButton = new JButton("Refresh");
        // Runs the summary queries on the event dispatch thread, so the panel does not respond
        // until they return.
        refreshButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                refreshSummary();
            }
        });
        JPanel refreshButtonPane = new JPanel();
        refreshButtonPane.add(refreshButton);
        refreshButtonPane.setMinimumSize(new Dimension(530, 40));
        refreshButtonPane.setMaximumSize(new Dimension(530, 40));
        refreshButtonPane.setPreferredSize(new Dimension(530, 40));

        constraints.fill = GridBagConstraints.NONE;
        constraints.gridy = 0;
        constraints.weighty = 0.0;
        summaryTab.add(refreshButtonPane, constraints);

        // The table shares summaryModel, so values set by refreshSummary appear in it without
        // rebuilding the panel.
        JTable summaryTable = new JTable(summaryModel);
        summaryTable.setMinimumSize(new Dimension(530, 150));
        JScrollPane summaryScrollPane = new JScrollPane(summaryTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        summaryScrollPane.setMinimumSize(new Dimension(530, 150));
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = 1;
        constraints.weighty = 0.2;
        summaryTab.add(summaryScrollPane, constraints);

        // The text areas are fields, not locals. A second getComponent call adds them to new
        // scroll panes, and Swing then removes them from the earlier ones, since a component has
        // only one parent.
        JScrollPane messageScrollPane = new JScrollPane(summaryMessageArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        messageScrollPane.setMinimumSize(new Dimension(530, 340));
        messageScrollPane.setPreferredSize(new Dimension(530, 340));
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = 2;
        constraints.weighty = 1.0;
        summaryTab.add(messageScrollPane, constraints);

        // SPARQL tab rows: the suggestion list (0), the query editor (1, weight 0.2), the Execute
        // button (2) and the results (3, weight 0.7). The results area gets the largest share of
        // extra height.
        JPanel sparqlTab = new JPanel(new GridBagLayout());
        sparqlTab.setMinimumSize(new Dimension(530, 530));

        constraints.fill = GridBagConstraints.NONE;
        constraints.gridy = 0;
        constraints.weighty = 0.0;
        sparqlSelectionList.getPanel().setMinimumSize(new Dimension(530, 60));
        sparqlSelectionList.getPanel().setMaximumSize(new Dimension(530, 60));
        sparqlSelectionList.getPanel().setPreferredSize(new Dimension(530, 60));
        sparqlTab.add(sparqlSelectionList.getPanel(), constraints);

        JScrollPane sparqlScrollPane = new JScrollPane(sparqlTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        sparqlScrollPane.setMinimumSize(new Dimension(530, 150));
        sparqlScrollPane.setPreferredSize(new Dimension(530, 150));
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = 1;
        constraints.weighty = 0.2;
        sparqlTab.add(sparqlScrollPane, constraints);

        JButton executeQueryButton = new JButton("Execute query");
        executeQueryButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The warning dialog appears only for non-empty text. With empty text the ||
                // short-circuits and executeQuery runs at once to show its prompt message.
                // Answering No, or closing the dialog, runs nothing.
                if (sparqlTextArea.getText().isEmpty() || JOptionPane.showConfirmDialog((Component) e.getSource(),
                        "Some complex queries executed on big data content\n" +
                                "can dramatically slow down the server.\n\n" +
                                "Do you want to continue ?",
                        "Warning", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                    executeQuery();
                }
            }
        });
        JPanel buttonPane = new JPanel();
        buttonPane.add(executeQueryButton);
        buttonPane.setMinimumSize(new Dimension(530, 40));
        buttonPane.setMaximumSize(new Dimension(530, 40));
        buttonPane.setPreferredSize(new Dimension(530, 40));
        constraints.fill = GridBagConstraints.NONE;
        constraints.gridy = 2;
        constraints.weighty = 0.0;
        sparqlTab.add(buttonPane, constraints);

        JScrollPane resultScrollPane = new JScrollPane(resultTextArea, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridy = 3;
        constraints.weighty = 0.7;
        resultScrollPane.setMinimumSize(new Dimension(530, 290));
        resultScrollPane.setPreferredSize(new Dimension(530, 290));
        sparqlTab.add(resultScrollPane, constraints);

        JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setMinimumSize(new Dimension(550, 500));
        tabbedPane.setPreferredSize(new Dimension(550, 500));
        tabbedPane.addTab("Summary", summaryTab);
        tabbedPane.addTab("SPARQL", null, sparqlTab);
        return tabbedPane;
    }

    private void refreshSummary() {
        // Cleared first so a stack trace from an earlier failed refresh does not stay on screen
        // after a successful one.
        summaryMessageArea.setText("");
        try {
            // The DAO is fetched once per refresh and used for all summary queries.
            TechnicalDao technicalDao = DaoFactory.getInstance().getJenaTdbTechnicalDao();
            // The row counter advances for every query, including skipped ones, so row i always
            // matches summaryQuery.get(i).
            int i = 0;
            for (PredefinedSparql sparql : summaryQuery) {
                // A query with no declared variables has no column to read, so it is skipped and
                // its row keeps its previous value.
                if (!sparql.getVariables().isEmpty()) {
                    String firstVariable = sparql.getVariables().get(0);
                    List<Map<String, Object>> solutions = technicalDao.selectForList(sparql.getContent(),
                            sparql.getVariables());
                    // Only the first solution's value for the first variable is shown. Example: if
                    // the first solution maps that variable to 42, row i's Value cell shows 42.
                    // With no solutions the cell is left unchanged.
                    if (!solutions.isEmpty()) {
                        Object firstValue = solutions.get(0).get(firstVariable);
                        summaryModel.setValueAt(firstValue, i, 1);
                    }
                }
                i++;
            }
        }
        catch (Exception e) {
            LOGGER.error("Error while refreshing the TDB info summary", e);
            summaryMessageArea.setText(ExceptionUtils.getStackTrace(e));
        }
    }

    private void executeQuery() {
        String sparql = sparqlTextArea.getText();
        // Checked again here because the Execute button calls this method directly when the text
        // is empty.
        if (sparql.isEmpty()) {
            resultTextArea.setText("Please enter a valid SPARQL query in the field above.");
            return;
        }
        resultTextArea.setText("");
        try {
            // The measured time covers fetching the DAO and running select, up to the return of
            // the text result. Example: if both take 250 ms in total, the area begins with "The
            // query took 250 ms to execute." followed by a blank line and the result.
            Instant processPartStart = Instant.now();
            TechnicalDao technicalDao = DaoFactory.getInstance().getJenaTdbTechnicalDao();
            String textResult = technicalDao.select(sparql);
            String queryExecutionDurationText = "The query took " +
                    ChronoUnit.MILLIS.between(processPartStart, Instant.now()) + " ms to execute.";
            resultTextArea.setText(queryExecutionDurationText + "\n\n" + textResult);
        }
        catch (Exception e) {
            LOGGER.error("Error during TDB Info SPARQL query execution", e);
            resultTextArea.setText(ExceptionUtils.getStackTrace(e));
        }
    }
}
