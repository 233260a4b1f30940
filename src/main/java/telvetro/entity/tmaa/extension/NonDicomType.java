/*
 * Two kinds of non-DICOM input, images and PDF documents.
 */
package telvetro.entity.tmaa.extension;

public enum NonDicomType {
	IMAGE, PDF
}
