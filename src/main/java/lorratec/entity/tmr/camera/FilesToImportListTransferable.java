/*
 * Carries a list of FileToImport entries in a drag and drop transfer under two flavors. The
 * standard file-list flavor yields plain File objects, built fresh on each request. A JVM-local
 * object-reference flavor yields the entries together with the object the drag started from. Any
 * other flavor is refused with UnsupportedFlavorException.
 */
package lorratec.entity.tmr.camera;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import lorratec.util.Operation;
import lorratec.util.VectorUtilities;

final class FilesToImportListTransferable implements Transferable 
{
	public static class FilesToImportListData {
		private final List<FileToImport> filesToImport;
		private final Object dragSource;
		
		protected FilesToImportListData(List<FileToImport> filesToImport, Object dragSource) {
			this.filesToImport = filesToImport;
			this.dragSource = dragSource;
		}
		
		public Object getDragSource() {
			return dragSource;
		}
		
		public List<FileToImport> getFilesToImport() {
			return filesToImport;
		}
		
		
	}
	/**
	 * Built once in the constructor; it is the payload returned for the local flavor.
	 */
	private FilesToImportListData data;

	FilesToImportListTransferable(List list, Object source)
	{
		super();
		this.data = new FilesToImportListData(list, source);
	}

	static public DataFlavor localObjectFlavor;
	static 
	{
		try {
			// A local-object flavor with no class parameter. If creation fails, the stack trace is
			// printed and localObjectFlavor keeps its null value.
			localObjectFlavor = new DataFlavor("application/x-java-jvm-local-objectref");
		} catch (ClassNotFoundException cnfe) {
			cnfe.printStackTrace();
		}
	}

	@Override
	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if (flavor.isFlavorJavaFileListType()) {
			return getFileList();
		} else if (flavor.equals(localObjectFlavor)) {
			return data;
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	@Override
	public DataFlavor[] getTransferDataFlavors()
	{
		return new DataFlavor[] { DataFlavor.javaFileListFlavor, localObjectFlavor };
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return flavor.isFlavorJavaFileListType() || flavor.equals(localObjectFlavor);
	}

	/**
	 * Maps each entry to its File in list order through VectorUtilities.collect.
	 */
	public List<File> getFileList() {
		return VectorUtilities.collect(data.getFilesToImport(), new Operation<FileToImport, File>() {
			@Override
			public File perform(FileToImport object) {
				return object.getFile();
			}
		});
	}
}
