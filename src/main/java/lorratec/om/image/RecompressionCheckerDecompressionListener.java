/*
 * Records the width, height and depth of each decoded image slice, in a list indexed by slice
 * number, so the recompressed document can be checked later. Once a slice's decompression is
 * finished, the study's copy of that slice is replaced by a tiny image and the instance is
 * finished.
 */
package lorratec.om.image;

import com.lorratec.log.factory.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class RecompressionCheckerDecompressionListener extends AbstractDecompressionListener {

	private dicomStudy ds;

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private List<RecompressionDocumentCheckParameter> checkParams = new ArrayList<RecompressionDocumentCheckParameter>();

	public RecompressionCheckerDecompressionListener(DicomOriginated dicomOriginated) {
		super(dicomOriginated);
		// ds stays null for any other DicomOriginated, and then the slice replacement below is
		// skipped.
		if (dicomOriginated instanceof dicomStudy) {
			ds = (dicomStudy) dicomOriginated;
		}
	}

	public List<RecompressionDocumentCheckParameter> getRecompressionCheckParameters() {
		return checkParams;
	}

	public boolean refresh(DicomInstance instance, int sliceIndex, int nbRes, dicomStudySpy dicomStudySpy) {
		if (instance == null) {
			return false;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Receiving slice " + sliceIndex + " (res " + nbRes + "): " + instance);
		}

		// for a dicomImage, store its width, height and depth at the slice index
		if (instance instanceof dicomImage) {
			// Pads with nulls so set() cannot go out of bounds; e.g. size 2 and sliceIndex 4 give
			// 3 nulls, making size 5.
			if (checkParams.size() <= sliceIndex) {
				int missing = sliceIndex + 1 - checkParams.size();
				for (int i = 0; i < missing; i++) {
					// not sure everything is always put in order. We put dummy values for the time to have the slice with sliceIndex number
					checkParams.add(null);
				}
			}
			checkParams.set(sliceIndex, new RecompressionDocumentCheckParameter(((dicomImage) instance).getWidth(), ((dicomImage) instance).getHeight(),
			    ((dicomImage) instance).getDepth()));
		}
		try {
			// Until decompression finishes, later calls may overwrite this slice's parameters.
			if (false == instance.isDecompressionFinished()) {
				return true;
			}
			if (ds != null && ds.getData() != null && ds.getData().size() > sliceIndex && ds.getData().get(sliceIndex) instanceof dicomImage) {
				ds.getData().set(sliceIndex, new dicomImage(2, 2, 8));
			}
			instance.finish();

			// Runs on slices 0, 20, 40 and so on.
			if ((sliceIndex % 20) == 0) {
				System.gc();
			}
		}
		catch (Throwable e) {
			// Any failure while swapping or finishing the slice is logged, changes the listener
			// state, and returns false.
			LOGGER.error("for DicomInstance " + instance + ", sliceIndex " + sliceIndex + ", nbRes " + nbRes, e);
			setState(0, 2);
			return false;
		}
		return true;
	}

}
