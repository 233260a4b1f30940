/*
 * Lines up the zoom and offset of paired mammo viewers so both images of a couple match in height,
 * and re-fits unpaired mammo slices. Pairs come from MammoViewerIdentifier's CoupleSlices; each
 * pair goes through adaptHeight, which delegates to MammoImageGap.adaptZoomAndOffset and then
 * redraws both slices. Unless forced, pairs whose zoom the user raised are skipped.
 * Displayed-parameter propagation is switched off while this runs and its previous state restored
 * in a finally block; the mammoComputeOutline property, true by default, disables the whole step.
 */
package lorratec.om.image.mammo.heightSynchronization;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.om.image.mammo.CoupleSlices;
import lorratec.om.image.mammo.MammoViewerIdentifier;
import lorratec.om.image.mammo.algorithms.MammoImageGap;
import lorratec.om.image.propagation.DisplayedParamApplicationPropagationHub;

public final class MammoImageHeightSynchronization {
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	private static final MammoImageHeightSynchronization INSTANCE = new MammoImageHeightSynchronization();

	private MammoImageHeightSynchronization() {
		// constructor is private
	}

	public static MammoImageHeightSynchronization getInstance() {
		return INSTANCE;
	}

	public void performOnViewers() {
		performOnViewers(false);
	}

	public void performOnViewers(final boolean force) {

		if (!thisLorratecApplication.getBooleanProperty("mammoComputeOutline", true)) {
			return;
		}

		// The changes made below are applied with the hub off; the saved flag is put back even if
		// an exception escapes.
		final boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
		DisplayedParamApplicationPropagationHub.setPropagationActive(false);

		try {

			final CoupleSlices coupleSlices = MammoViewerIdentifier.getInstance().getCoupleSlices();

			for (final List<ImageSlice> mammoSlices : coupleSlices.getCouples()) {

				// A couple with other than two slices gets a single-image zoom fit on its first
				// slice, and the method returns, so later couples and the rest list are not
				// processed.
				if (mammoSlices == null || mammoSlices.size() != 2) {
					MammoImageGap.adaptZoom(mammoSlices.get(0));
					return;
				}

				final ImageSlice firstImageSlice = mammoSlices.get(0);
				final ImageSlice secondImageSlice = mammoSlices.get(1);
				// A zoom above 100 counts as a user change: at 150 the pair keeps its view unless
				// force is set. A null slice param counts as unchanged.
				final boolean firstZoomModifiedByUser =
						(firstImageSlice.getSliceParam() != null) ? (firstImageSlice.getSliceParam().getZoomInside() > 100f) : false;
				final boolean secondZoomModifiedByUser =
						(secondImageSlice.getSliceParam() != null) ? (secondImageSlice.getSliceParam().getZoomInside() > 100f) : false;
				if (!force && (firstZoomModifiedByUser || secondZoomModifiedByUser)) {
					continue;
				}
				// Failures in one pair are logged and swallowed so later pairs still run.
				try {
					adaptHeight(firstImageSlice, secondImageSlice);
				} catch (final Exception e) {
					LOGGER.error("NPE before second decompression finished (Not an error)", e);
				}
			}

			// Unpaired slices are re-fitted only when they show a mammo image at exactly 100 zoom;
			// any other zoom is left as the user set it.
			for (final ImageSlice slice : coupleSlices.getRest()) {
				if (slice != null && slice.getDicomImage() != null && slice.getDicomImage().getDicomHeader() != null
						&& slice.getDicomImage().getDicomHeader().isMammoImage() && slice.getSliceParam() != null
						&& slice.getSliceParam().getZoomInside() == 100f) {
					MammoImageGap.adaptZoom(slice);
					slice.getRenderingInterface().updateZoom();
					slice.refresh();
				}
			}

		} finally {
			DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
		}
	}

	public void performOnViewers(final ImageSlice param) {
		performOnViewers(param, false);
	}

	/**
	 * Same flow limited to the couple or rest slice that is param; a user-changed zoom here
	 * returns instead of skipping, ending the call.
	 */
	public void performOnViewers(final ImageSlice param, final boolean force) {

		if (!thisLorratecApplication.getBooleanProperty("mammoComputeOutline", true)) {
			return;
		}

		final boolean propagationActive = DisplayedParamApplicationPropagationHub.isPropagationActive();
		DisplayedParamApplicationPropagationHub.setPropagationActive(false);

		try {

			final CoupleSlices coupleSlices = MammoViewerIdentifier.getInstance().getCoupleSlices();

			for (final List<ImageSlice> mammoSlices : coupleSlices.getCouples()) {
				final ImageSlice firstImageSlice = mammoSlices.get(0);
				// A one-slice couple yields null here, so the identity check below still works.
				final ImageSlice secondImageSlice = (mammoSlices.size() > 1) ? mammoSlices.get(1) : null;
				if (param != firstImageSlice && param != secondImageSlice) {
					continue;
				}

				if (mammoSlices == null || mammoSlices.size() != 2) {
					// Only param as first slice of a non-pair gets the zoom fit; the call returns
					// either way.
					if (param == mammoSlices.get(0)) {
						MammoImageGap.adaptZoom(mammoSlices.get(0));
					}
					return;
				}

				final boolean firstZoomModifiedByUser =
						(firstImageSlice.getSliceParam() != null) ? (firstImageSlice.getSliceParam().getZoomInside() > 100f) : false;
				final boolean secondZoomModifiedByUser =
						(secondImageSlice.getSliceParam() != null) ? (secondImageSlice.getSliceParam().getZoomInside() > 100f) : false;
				if (!force && (firstZoomModifiedByUser || secondZoomModifiedByUser)) {
					return;
				}
				try {
					adaptHeight(firstImageSlice, secondImageSlice);
				} catch (final Exception e) {
					LOGGER.error("NPE before second decompression finished (Not an error)", e);
				}
			}

			for (final ImageSlice slice : coupleSlices.getRest()) {
				if (slice != null && slice == param && slice.getDicomImage() != null && slice.getDicomImage().getDicomHeader() != null
						&& slice.getDicomImage().getDicomHeader().isMammoImage() && slice.getSliceParam() != null
						&& slice.getSliceParam().getZoomInside() == 100f) {
					MammoImageGap.adaptZoom(param);
					param.getRenderingInterface().updateZoom();
					param.refresh();
				}
			}

		} finally {
			DisplayedParamApplicationPropagationHub.setPropagationActive(propagationActive);
		}
	}

	/**
	 * Null on either side does nothing; the offsets are computed first, then each rendering
	 * interface re-reads its zoom before the repaint.
	 */
	private void adaptHeight(final ImageSlice master, final ImageSlice slave) {

		if (master == null || slave == null) {
			return;
		}
		performOnSlices(master, slave);
		master.getRenderingInterface().updateZoom();
		master.refresh();
		slave.getRenderingInterface().updateZoom();
		slave.refresh();
	}

	/**
	 * Try to slave the slave slice's position to the image with only one slice. If both or no study have one slice, the master is the slice passed on the
	 * argument
	 */
	private void performOnSlices(ImageSlice master, ImageSlice slave) {

		// The breast-area data each image needs is built lazily on first use.
		final dicomImage masterImage = MammoImageGap.getDicomImageForGap(master);
		if (masterImage.getMammoImageInformations() == null) {
			masterImage.initMammoImageInformations();
		}
		final dicomImage slaveImage = MammoImageGap.getDicomImageForGap(slave);
		if (slaveImage.getMammoImageInformations() == null) {
			slaveImage.initMammoImageInformations();
		}

		boolean freezeMasterPosition = false;

		if (master != null && master.getDicomImage() != null && master.getDicomImage().getDicomStudy() != null && slave != null && slave.getDicomImage() != null
				&& slave.getDicomImage().getDicomStudy() != null) {
			// When exactly one side is a single-slice study it becomes master with a frozen
			// position, so the multi-slice side follows it: master 3 slices and slave 1 are
			// swapped. Equal slice counts keep argument order without freezing.
			if (slave.getDicomImage().getDicomStudy().getNbSlices() > 1 && master.getDicomImage().getDicomStudy().getNbSlices() == 1) {
				freezeMasterPosition = true;
			} else if (master.getDicomImage().getDicomStudy().getNbSlices() > 1 && slave.getDicomImage().getDicomStudy().getNbSlices() == 1) {
				final ImageSlice temp = master;
				master = slave;
				slave = temp;
				freezeMasterPosition = true;
			}
		}

		MammoImageGap.adaptZoomAndOffset(master, slave, freezeMasterPosition);
	}
}
