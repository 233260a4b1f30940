/*
 * Writes a readable summary of a StructuredReport to System_Out_Display: patient, series, study
 * and predecessor lines, then one line per node of its document tree. The public dump starts the
 * recursion at each top-level child with level 0, and every deeper node is indented by TAB_SIZE
 * spaces per level.
 */
package lorratec.om.structuredReport;

import java.util.Enumeration;

import lorratec.om.structuredReport.model.DSRDocumentTree;
import lorratec.om.structuredReport.model.DSRDocumentTreeNode;
import lorratec.util.System_Out_Display;

public class StructuredReportDump {
    /**
     * Spaces of indentation per tree level; a node at level 2 gets 6 spaces.
     */
    private static final int TAB_SIZE = 3;
    private final StructuredReport report;

    public StructuredReportDump(StructuredReport report) {
        this.report = report;
    }

    public void dump() {
        // getPatientsName returns a DicomPersonName, so this text comes from that object's string
        // form.
        System_Out_Display.addSaveMsg("Patient:" + report.getPatientsName() + "-" + report.getPatientID() + "("
                + report.getPatientsBirthDate() + "-" + report.getPatientsSex() + ")");

        System_Out_Display.addSaveMsg("Series:" + report.getSeriesDescription() + "-" + report.getSeriesInstanceUID());

        System_Out_Display.addSaveMsg("Study:" + report.getStudyDate() + " " + report.getStudyTime() + " -"
                + report.getStudyDescription() + "(" + report.getStudyID() + ")");

        System_Out_Display.addSaveMsg("Predecessors : " + report.getPredecessorDocuments());
        dump(report.getDocumentTree());
    }

    private void dump(DSRDocumentTree documentTree) {
        Enumeration children = documentTree.getChildren();
        while (children.hasMoreElements()) {
            DSRDocumentTreeNode child = (DSRDocumentTreeNode) children.nextElement();
            dump(child, 0);
        }

    }

    /**
     * Depth-first and pre-order: a node's line is written before its children, which are dumped at
     * level + 1; the node text comes from its string form.
     */
    private void dump(DSRDocumentTreeNode node, int level) {
        StringBuffer spaces = new StringBuffer(level * TAB_SIZE);
        for (int i = 0; i < level * TAB_SIZE; i++) {
            spaces.append(' ');
        }
        System_Out_Display.addSaveMsg(spaces + "Node:" + node);
        Enumeration children = node.getChildren();
        while (children.hasMoreElements()) {
            DSRDocumentTreeNode child = (DSRDocumentTreeNode) children.nextElement();
            dump(child, level + 1);
        }
    }
}
