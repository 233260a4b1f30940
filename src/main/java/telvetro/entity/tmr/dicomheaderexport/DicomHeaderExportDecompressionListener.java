/*
 * Feeds each decompressed instance's DICOM header to an XML or CSV exporter, chosen once at
 * construction and writing to one file. Calls for an instance still decompressing return at once;
 * afterwards the slice's image in the originating data is swapped for a 2x2 placeholder, the
 * instance is finished, and slices 0, 20, 40 and so on trigger a garbage collection.
 */
package telvetro.entity.tmr.dicomheaderexport;

import java.io.File;
import java.util.List;

import lorratec.om.image.AbstractDecompressionListener;
import lorratec.om.image.DicomInstance;
import lorratec.om.image.DicomOriginated;
import lorratec.om.image.dicomHeader;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudySpy;
import lorratec.om.image.mammo.factory.DicomImageFactory;

public class DicomHeaderExportDecompressionListener extends AbstractDecompressionListener { 
	private DicomHeaderExport export;
	public DicomHeaderExportDecompressionListener(DicomOriginated ds, File exportFile, List<String> fields, boolean displayHeader, boolean xml) {
		super(ds);
		if (xml) {
			export = new DicomHeaderExportXML(exportFile, fields, displayHeader);
		}
		else {
			export = new DicomHeaderExportCSV(exportFile, fields, displayHeader);
		}
	}

    
	@Override
	public boolean refresh(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
		if (!instance.isDecompressionFinished()) {
			return true;
		}
		dicomHeader header = instance.getDicomHeader();
		export.appendDocument(header);
		//affect a dummy image to gain memory
		if (ds.getData() != null && sliceIndex<ds.getData().size() && ds.getData().get(sliceIndex) instanceof dicomImage) {
			// The bounds and type checks keep set from failing on a short list or overwriting a
			// non-image entry.
			List<dicomImage> data = ds.getData();
			data.set(sliceIndex, DicomImageFactory.getInstance().getDicomImage(2, 2));
		}
		instance.finish();
	    if (sliceIndex % 20 == 0)
		System.gc();
		return true;
	}
}
