package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.io.File;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;

import lorratec.db.Correspondancies;
import lorratec.em.image.AbstractComplexCodec;
import lorratec.entity.tms.ServiceClassRspGenerator;
import lorratec.om.image.mammo.factory.DicomImageFactory;

/**
 * Specific listener used to recompress the data.
 */
public class RecompressionDecompressionListener extends AbstractDecompressionListener {

	/**
	 * the logger from the factory
	 */
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private RandomAccessFile rof = null;
	private ObjectOutputStream oos = null;

	private DicomCompressor dcmComp = null;
	private dicomStudy study = null;
	private boolean atLeastOneBadImage = false;
	private long sumOriginalFileSizes = 0;

	// width, height and depth of each slice, indexed by slice
	private List<RecompressionDocumentCheckParameter> checkParams;

	/**
	 * constructor
	 * 
	 * @param ds the study to recompress
	 */
	public RecompressionDecompressionListener(dicomStudy ds, File elementPath) {
		super(ds);
		study = ds;
		// The list is presized with one null per slice so set(sliceIndex) works in any arrival
		// order; an index at or beyond getNbSlices() throws.
		checkParams = new ArrayList<RecompressionDocumentCheckParameter>(Collections.nCopies(ds.getNbSlices(), null));
	}

	public List<RecompressionDocumentCheckParameter> getRecompressionCheckParameters() {
		return checkParams;
	}

	/**
	 * Prepare the compression
	 */
	public void prepareForCompression() throws Exception {
		dcmComp = study.getCompressor();

		// open the stream and write the first informations
		try {
			// The helper returns the output stream first and the random-access file second; both
			// must be open before refresh writes slices.
			Vector result = ReadDicomAndCompress.openStreamAndWriteFirstInfo(study.getCompressionDefinition(), dcmComp, study, study.getNbSlices());
			oos = (ObjectOutputStream) result.firstElement();
			rof = (RandomAccessFile) result.elementAt(1);

			// if the compression was performed with LLMRZip 1.0, that means that it needs a second pass afterwards
			if ((study.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless"))
			    && (study.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0"))
			    && (dcmComp instanceof DicomStudyCompressor)) {
				((DicomStudyCompressor) dcmComp).MRnbOctaves = new Hashtable();
				((DicomStudyCompressor) dcmComp).MRlastOctRetrieved = new Hashtable();
				// For this lossless version every slice starts with -1 in both tables, which the
				// second pass in concludeCompression relies on.
				for (int i = 0; i < study.getNbSlices(); i++) {
					((DicomStudyCompressor) dcmComp).MRnbOctaves.put(i, -1);
					((DicomStudyCompressor) dcmComp).MRlastOctRetrieved.put(i, -1);
				}
			}
		}
		catch (Throwable t) {
			LOGGER.error("RecompressionDailyAction error", t);
			throw new Exception(t);
		}
	}

	public boolean refresh(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
		if (instance == null) {
			return false;
		}

		boolean generated = false;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Receiving slice " + sliceIndex + " (res " + nbRes + "): " + instance);
		}

		if ((instance instanceof dicomImage)) {

			checkParams.set(sliceIndex, new RecompressionDocumentCheckParameter(((dicomImage) instance).getWidth(), ((dicomImage) instance).getHeight(),
			    ((dicomImage) instance).getDepth()));

		}

		try {
			if (false == instance.isDecompressionFinished()) {
				return true;
			}

			try {
				// Any failure in this block marks the study as having a bad image and is rethrown
				// so the outer handler sets the error state.
				super.refresh(instance, sliceIndex, nbRes);

				// the DicomHeader can be null; the slice is then not counted in the original file sizes
				if (instance.getDicomHeader() != null) {
					dicomFileManager mgr = new dicomFileManager(instance.getDicomHeader());
					// Uncompressed size in bytes is depth/8 per pixel, e.g. 512x512 at 16 bits
					// gives 524288.
					sumOriginalFileSizes += (mgr.getDepth() / 8.0) * mgr.getWidth() * mgr.getHeight();
				}

				// generate the instances
				generated = dcmComp.generateCodedVersionFromDicomInstance(oos, rof, instance);

				if (generated == false) {
					atLeastOneBadImage = true;
				}
			}
			catch (Throwable t) {
				LOGGER.error("" + t);
				atLeastOneBadImage = true;
				throw new ServiceClassRspGenerator.ServiceClassRspException();
			}

			if (ds.getData().size() > sliceIndex && ds.getData().get(sliceIndex) instanceof dicomImage) {
				ds.getData().set(sliceIndex, DicomImageFactory.getInstance().getDicomImage(2, 2));
			}
			instance.finish();

			if ((sliceIndex % 20) == 0) {
				System.gc();
			}
		}
		catch (Throwable e) {
			LOGGER.error("for DicomInstance " + instance + ", sliceIndex " + sliceIndex + ", nbRes " + nbRes, e);
			setState(0, 2);
			return false;
		}
		// Returns false when the codec could not generate this slice, even though no exception
		// occurred.
		return generated;
	}

	/**
	 * Conclude the compression operation 
	 */
	public boolean concludeCompression() {
		try {
			if (study == null) {
				return false;
			}

			if (oos != null) {
				try {
					// Closing the object stream must precede the second pass and the codec finish,
					// which work on the written file.
					oos.close();
				}
				catch (Exception e) {
					LOGGER.error("Impossible to close the ObjectOutputStream", e);
					atLeastOneBadImage = true;
				}
				oos = null;
			}

			// if the compression was performed with LLMRZip 1.0, we have to launch the second pass
			if (!atLeastOneBadImage
			    && (study.getCompressionType() == Correspondancies.getIFromCompressionType("Lossless"))
			    && (study.getCompressionVersion() == Correspondancies.getIFromCompressionVersion("LLMRzip 1.0"))
			    && (dcmComp instanceof DicomStudyCompressor)) {
				// the new url is the current one without its last 4 characters
				String newUrl = study.getUrl().substring(0, study.getUrl().length() - 4);
				if (((DicomStudyCompressor) dcmComp).switchMRSubbandsOrder(study.getUrl(), newUrl, true)) {
					study.setUrl(newUrl);
				}
				else {
					study.setCompressionOk(false);
					return false;
				}
			}

			// for the image.Lorratec.6 and image.Lorratec.7 coded versions, the codec has to finish the compression
			if (!atLeastOneBadImage
			    && ("image.Lorratec.6".equals(dcmComp.getVersionOfCoded()) || "image.Lorratec.7".equals(dcmComp.getVersionOfCoded())) && dcmComp instanceof DicomStudyCompressor
			    && dcmComp.getCodec() != null && ((AbstractComplexCodec) dcmComp.getCodec()).finishCompression() == false) {
				// Marked as a bad result, then thrown into the catch below, which logs it.
				atLeastOneBadImage = true;
				throw new Exception("Impossible to finish the document compression");
			}

			if (rof != null) {
				rof.close();
				rof = null;
			}

		}
		catch (Throwable e) {
			LOGGER.error("Impossible to close the RandomAccessFile", e);
		}

		// True only when every slice was generated and the document was closed and finished; a failed second pass returns false earlier.
		return !atLeastOneBadImage;
	}

	/**
	 * to count compression results
	 * 
	 * @return the uncompressed file sizes sum.
	 */
	public long getSumOriginalFileSizes() {
		return sumOriginalFileSizes;
	}

}
