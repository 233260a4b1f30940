package lorratec.om.structuredReport.model;

/**
 * A node as read from a Dicom Document.
 */

public class DSRTreeNode {
}
