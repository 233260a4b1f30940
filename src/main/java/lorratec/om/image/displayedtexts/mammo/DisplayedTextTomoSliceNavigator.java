/*
 * Draws a vertical slice ruler for a mammography tomosynthesis series beside the image: one tick
 * per slice, a pointer at the current slice, and anatomical direction labels above and below.
 * paint runs only when isVisible (tomo context with more than one slice) and isValid (viewer in
 * MAMMO mode) both hold. It reads image positions from the study to pick the axis for the view,
 * decides whether labels can be shown, and maps the current image number to a 1-based ruler index.
 * Layout uses integer pixel arithmetic derived from the slice panel's height and width.
 */
package lorratec.om.image.displayedtexts.mammo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import lorratec.om.hangingprotocol.ui.enums.HangingProtocolIncidence;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.om.image.displayedtexts.DisplayedTextList;
import lorratec.om.image.enums.ViewerMode;
import lorratec.util.DicomUtilities;
import lorratec.util.Language;

public class DisplayedTextTomoSliceNavigator extends AbstractDisplayedTextNavigator {

	/**
	 * Returned by getMinimumDisplayableHeight as this overlay's height threshold in pixels.
	 */
	private static final int MINIMUM_DISPLAYABLE_HEIGHT = 400;

	/* ******************************************************************* */
	/* Constructors */
	/* ******************************************************************* */

	public DisplayedTextTomoSliceNavigator(final ImageSlice imageSlice, final DisplayedTextList.Corner corner, final float priority) {
		// Slice, corner and priority are all held by the superclass; this class adds no state of
		// its own.
		super(imageSlice, corner, priority);
	}

	/* ******************************************************************* */
	/* Render Code */
	/* ******************************************************************* */

	@Override
	public void paint(final Graphics g) {

		if (isVisible() && isValid()) {

			dicomStudy study = getImageSlice().getImageSliceViewer().getDicomStudy();

			int nbrOfSlices = study.getNbSlices();

			// The whole ruler takes one third of the panel height, shared among the slices with
			// integer division. For example, height 900 and 60 slices gives 300 / 60 = 5 px. If
			// there are more slices than a third of the height, the spacing becomes 0 and every
			// tick lands on the same row.
			int spaceBetweenTicks = (getImageSlice().getHeight() / 3) / nbrOfSlices;

            String indexName = getImageSlice().getDicomImage().getDicomStudy().getIndexName();

			HangingProtocolIncidence incidence = HangingProtocolIncidence.get(indexName);

			// pParcours prend en compte tout l'écran et non pas juste l'image
			// getHeight/3 => le premier tiers de l'image
			// nbrOfSlices*spaceBetweenTicks => tout l'empan total
			// nbrOfSlices*spaceBetweenTicks/2 => la moitié de l'empan
			int topLeft = (getImageSlice().getHeight() / 2) - (nbrOfSlices * spaceBetweenTicks / 2) + spaceBetweenTicks / 2;

			DisplayedTextList.Corner corner = getCornerForMammo(getCorner());
			// A left corner, after the mammo corner mapping, is treated as right laterality. The
			// ruler then sits 80 px from the left edge; otherwise it sits 80 px from the right
			// edge.
			final boolean rightLaterality = corner.isLeft();

			int posX = rightLaterality ? 80 : getImageSlice().getWidth() - 80;

			int posY = 0;

			g.setColor(new Color(255, 255, 255, 255));

			g.setFont(getImageSlice().getTextFont(getImageSlice().getDefaultFontSize()));
			// Each tick is drawn 5 px above its slot. Ticks are 5 px long, except the first (i ==
			// 0) and every tenth (i = 9, 19, 29, ...), which are 10 px long. On the left side
			// ticks start at posX and grow rightwards; on the right side they end at posX + 10 and
			// grow leftwards.
			for (int i = 0; i < nbrOfSlices; i++) {
				posY = topLeft + i * spaceBetweenTicks;
				if (!rightLaterality) {
					g.drawLine(posX + ((i+1) % 10 != 0 && i != 0? 5 : 0), posY-5, posX + 10, posY-5);
				} else {
					g.drawLine(posX, posY-5, posX + ((i+1) % 10 != 0 && i != 0? 5 : 10), posY-5);
				}
			}
			// Vertical spine joining the first tick to the last. After the loop, posY holds the
			// last tick's row, so this line relies on the loop having run.
			g.drawLine(posX + (rightLaterality ? 0 : 10), topLeft-5, posX + (!rightLaterality ? 10 : 0), posY-5);

			// Calcul de l'index de la tranche courante
			List<Float> coordinatesOfImagesOfTheSerie = getCoordinatesOfImagesOfTheSerie(study, incidence);
			boolean displayLabels = areLabelsComputable(coordinatesOfImagesOfTheSerie);
			int currentSliceIndex = getCurrentSliceIndex(coordinatesOfImagesOfTheSerie, nbrOfSlices, incidence, rightLaterality);

			// The slice index is 1-based, so index 1 puts the pointer on the first tick at offset
			// 0.
			int pointerPosition = (currentSliceIndex - 1) * spaceBetweenTicks;
			drawPointer(g, pointerPosition, topLeft, posX, !rightLaterality);

			Font f = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize()).deriveFont(Font.BOLD).deriveFont(20f);
			g.setFont(f);

			String aboveString;
			String belowString;

			// Labels are named only when the image coordinates actually vary (displayLabels);
			// otherwise both ends read "Info unavailable". Cranial/caudal views get Cranial/Caudal
			// labels, and the medio-lateral family gets Medio/Lateral.
			if (displayLabels && (incidence == HangingProtocolIncidence.CRANIAL_CAUDAL
					|| incidence == HangingProtocolIncidence.CAUDAL_CRANIAL
					|| (StringUtils.isNotBlank(indexName) && StringUtils.endsWithIgnoreCase(indexName, HangingProtocolIncidence.CRANIAL_CAUDAL.getValue()))
					|| (StringUtils.isNotBlank(indexName) && StringUtils.endsWithIgnoreCase(indexName, HangingProtocolIncidence.CAUDAL_CRANIAL.getValue())))) {
				aboveString = Language.translate("Cranial");
				belowString = Language.translate("Caudal");
			} else if (displayLabels && (incidence == HangingProtocolIncidence.MEDIO_LATERAL
					|| incidence == HangingProtocolIncidence.MEDIO_LATERAL_OBLIQUE
					|| incidence == HangingProtocolIncidence.LATERO_MEDIAL
					|| incidence == HangingProtocolIncidence.LATERO_MEDIAL_OBLIQUE
					|| (StringUtils.isNotBlank(indexName) && (StringUtils.endsWithIgnoreCase(indexName, HangingProtocolIncidence.MEDIO_LATERAL.getValue())
					|| StringUtils.endsWithIgnoreCase(indexName, HangingProtocolIncidence.MEDIO_LATERAL_OBLIQUE.getValue())
					|| StringUtils.endsWithIgnoreCase(indexName, HangingProtocolIncidence.LATERO_MEDIAL.getValue())
					|| StringUtils.endsWithIgnoreCase(indexName, HangingProtocolIncidence.LATERO_MEDIAL_OBLIQUE.getValue())))
			)) {
				aboveString = Language.translate("Medio");
				belowString = Language.translate("Lateral");
			} else {
				aboveString = Language.translate("Info unavailable");
				belowString = Language.translate("Info unavailable");
			}

			int aboveStringWidth = g.getFontMetrics().stringWidth(aboveString);
			int belowStringWidth = g.getFontMetrics().stringWidth(belowString);
			// Each label is centred on posX + 5, one spacing beyond the ruler's ends. The lower
			// label is measured from posY, which is the last tick's row.
			g.drawString(aboveString,
					posX + 5 - (aboveStringWidth / 2),
					topLeft - 10 - spaceBetweenTicks);
			g.drawString(belowString,
					posX + 5 - (belowStringWidth / 2),
					posY + 10 + spaceBetweenTicks);

			Font actualFont = getImageSlice().getTextFont(getImageSlice().getDefaultFontSize());
			f = actualFont.deriveFont(12f);
			g.setFont(f);
		}

	}

	/**
	 * Verifies if at least the first image of the series has an image position
	 * @param study
	 * @return boolean
	 */
	private boolean isImagePositionAvailable(final dicomStudy study) {
		// Checks only the first image; getCoordinatesOfImagesOfTheSerie then reads the position of
		// every image in the series.
		return study.data.get(0) != null
				&& study.data.get(0).getDicomHeader() != null
				&& study.data.get(0).getDicomHeader().getImagePosition(1) != null
				&& study.data.get(0).getDicomHeader().getImagePosition(1).length > 0;
	}

	/**
	 * Checks if labels can be computed. The returned value is false if no
	 * coordinates are available or if the first and the last image of the
	 * series have the same position.
	 * @param coordinatesOfImagesOfTheSerie
	 * @return boolean
	 */
	private boolean areLabelsComputable(final List<Float> coordinatesOfImagesOfTheSerie) {
		if (CollectionUtils.isEmpty(coordinatesOfImagesOfTheSerie)) {
			return false;
		}
		// Compares only the two ends with Float.equals. A series whose first and last positions
		// match yields no labels, even if the middle slices differ.
		Float first = coordinatesOfImagesOfTheSerie.get(0);
		Float last = coordinatesOfImagesOfTheSerie.get(coordinatesOfImagesOfTheSerie.size() - 1);
		return !first.equals(last);
	}

	/**
	 * Retrieves the coordinates of all the images of the series. The axis
	 * depends the status of image position availability and the current tomo
	 * view.
	 * @param study
	 * @param incidence
	 * @return List<Float> : the coordinates of all the images of the series
	 */
	private List<Float> getCoordinatesOfImagesOfTheSerie(final dicomStudy study, final HangingProtocolIncidence incidence) {
		// Cranial/caudal views read position component 2 and medio-lateral views read component 0.
		// Any other incidence, or a missing position, yields an empty list.
		if (isImagePositionAvailable(study)) {
			if (incidence == HangingProtocolIncidence.CRANIAL_CAUDAL || incidence == HangingProtocolIncidence.CAUDAL_CRANIAL) {
				return study.data.stream().map(e -> (e.getDicomHeader().getImagePosition(1)[2])).collect(Collectors.toList());
			} else if (incidence == HangingProtocolIncidence.MEDIO_LATERAL
					|| incidence == HangingProtocolIncidence.MEDIO_LATERAL_OBLIQUE
					|| incidence == HangingProtocolIncidence.LATERO_MEDIAL
					|| incidence == HangingProtocolIncidence.LATERO_MEDIAL_OBLIQUE) {
				return study.data.stream().map(e -> (e.getDicomHeader().getImagePosition(1)[0])).collect(Collectors.toList());
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Compute the slice index of the current image for a tomosynthesis series
	 * @param coordinatesOfImagesOfTheSerie
	 * @param nbrOfSlices
	 * @return int : the current slice index
	 */
	private int getCurrentSliceIndex(
			final List<Float> coordinatesOfImagesOfTheSerie,
			final int nbrOfSlices,
			final HangingProtocolIncidence incidence,
			final boolean isRightLaterality) {
		// Returns a 1-based index in one of two orders. The reversed order gives nbrOfSlices -
		// number, and the direct order gives number + 1. With 60 slices and image number 0,
		// reversed gives 60 (bottom tick) and direct gives 1 (top tick). Empty coordinates fall
		// back to the reversed order.
		if (CollectionUtils.isEmpty(coordinatesOfImagesOfTheSerie)) {
			return nbrOfSlices - getImageSlice().getDicomImage().getNumber();
		}
		Float first = coordinatesOfImagesOfTheSerie.get(0);
		Float last = coordinatesOfImagesOfTheSerie.get(coordinatesOfImagesOfTheSerie.size() - 1);
		if (incidence == HangingProtocolIncidence.CRANIAL_CAUDAL || incidence == HangingProtocolIncidence.CAUDAL_CRANIAL) {
			return first < last
					? nbrOfSlices - getImageSlice().getDicomImage().getNumber()
					: getImageSlice().getDicomImage().getNumber() + 1;
		} else if (incidence == HangingProtocolIncidence.MEDIO_LATERAL
				|| incidence == HangingProtocolIncidence.MEDIO_LATERAL_OBLIQUE
				|| incidence == HangingProtocolIncidence.LATERO_MEDIAL
				|| incidence == HangingProtocolIncidence.LATERO_MEDIAL_OBLIQUE) {
			// For medio-lateral views the order also depends on the side. Increasing coordinates
			// on the right-laterality side, or decreasing ones on the other side, use the reversed
			// order.
			if (isRightLaterality && first < last
					|| !isRightLaterality && first > last) {
				return nbrOfSlices - getImageSlice().getDicomImage().getNumber();
			} else {
				return getImageSlice().getDicomImage().getNumber() + 1;
			}
		}
		return getImageSlice().getDicomImage().getNumber() + 1;
	}

	/**
	 * Visible if dicom image is into a tomo context + has more than 1 slice
	 * @return true if visible
	 */
	@Override
	public boolean isVisible() {
		if (super.isVisible()
				&& getImageSlice() != null
				&& getImageSlice().getDicomImage() != null
				&& getImageSlice().getDicomImage().getDicomStudy() != null) {
			dicomStudy study = getImageSlice().getDicomImage().getDicomStudy();
			// A single-slice study has nothing to navigate, so the ruler is hidden.
			return DicomUtilities.isTomoContext(study) && study.getNbSlices() > 1;
		}
		return false;
	}

	/**
	 * Beyond the superclass checks, requires a viewer to be attached and running in MAMMO mode.
	 */
	@Override
	public boolean isValid() {
		if (!super.isValid()) {
			return false;
		}
		ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
		if (imageSliceViewer == null) {
			return false;
		}
		return imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO;
	}

	/* ******************************************************************* */
	/* Specific Code */
	/* ******************************************************************* */

	@Override
	public int getMinimumDisplayableHeight() {
		return MINIMUM_DISPLAYABLE_HEIGHT;
	}

}
