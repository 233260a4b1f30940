/*
 * Holds the outcome of exporting one file: its path, transfer syntax, media storage SOP class UID
 * and an exported flag, with value equality over all four.
 */
package lorratec.om.image;

import java.io.File;

import lorratec.util.FileUtilities;

public class ExportedFileInfo {

    private String exportedFilePath;

    private String transferSyntax;

    private String mediaStorageSOPClassUID;

    private boolean exported;

    public String getExportedFilePath() {
        return exportedFilePath;
    }

    /**
     * Builds a new File on every call from the stored path, so the path must be set first.
     */
    public File getExportedFile() {
        return new File(exportedFilePath);
    }

    public void setExportedFilePath(String exportedFilePath) {
        this.exportedFilePath = exportedFilePath;
    }

    public String getTransferSyntax() {
        return transferSyntax;
    }

    public void setTransferSyntax(String transferSyntax) {
        this.transferSyntax = transferSyntax;
    }

    public String getMediaStorageSOPClassUID() {
        return mediaStorageSOPClassUID;
    }

    public void setMediaStorageSOPClassUID(String mediaStorageSOPClassUID) {
        this.mediaStorageSOPClassUID = mediaStorageSOPClassUID;
    }

    /**
     * Passes the exported File to FileUtilities.computeRelativePath and returns its result.
     */
    public String getShortFileName() {
        return FileUtilities.computeRelativePath(getExportedFile());
    }

    public void setExported(boolean isExported) {
        this.exported = isExported;
    }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ExportedFileInfo that = (ExportedFileInfo) o;

		if (exported != that.exported) return false;
		// exportedFilePath is dereferenced without a null check, so equals and hashCode need the
		// path set; the two UID fields may be null and match when both are null.
		if (!exportedFilePath.equals(that.exportedFilePath)) return false;
		if (transferSyntax != null ? !transferSyntax.equals(that.transferSyntax) : that.transferSyntax != null)
			return false;
		if (mediaStorageSOPClassUID != null ? !mediaStorageSOPClassUID.equals(that.mediaStorageSOPClassUID) : that.mediaStorageSOPClassUID != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Combines the same four fields that equals compares with the usual multiply-by-31 scheme,
		// so equal objects get equal hashes; exported adds 1 or 0.
		int result = exportedFilePath.hashCode();
		result = 31 * result + (transferSyntax != null ? transferSyntax.hashCode() : 0);
		result = 31 * result + (mediaStorageSOPClassUID != null ? mediaStorageSOPClassUID.hashCode() : 0);
		result = 31 * result + (exported ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "ExportedFileInfo{" +
				"exportedFilePath='" + exportedFilePath + '\'' +
				", transferSyntax='" + transferSyntax + '\'' +
				", mediaStorageSOPClassUID='" + mediaStorageSOPClassUID + '\'' +
				", exported=" + exported +
				'}';
	}
}
