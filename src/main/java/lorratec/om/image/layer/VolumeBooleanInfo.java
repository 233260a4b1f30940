/*
 * Measures how two multi-slice ROIs overlap by walking the DICOM images each ROI touches and
 * letting every curve of one ROI report, through a callback, the points it covers and whether each
 * lies inside the other ROI's curves on that slice. The constructor runs the scan twice with the
 * roles swapped. The first pass, over the experimental ROI, adds up its volume and point count and
 * splits each point into common or different volume. The second pass, over the standard ROI, only
 * adds up the standard volume and count. panelFactory later builds a read-only text summary from
 * these totals.
 */
package lorratec.om.image.layer;

import java.awt.BorderLayout;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import lorratec.om.image.ImageWindow;
import lorratec.om.image.dicomImage;
import lorratec.util.Language;
import lorratec.util.MathTools;
import lorratec.util.StringUtilities;

/** Computes the common and different volumes of two multi-slice ROIs (a standard and an experimental one).
 */
public class VolumeBooleanInfo {
    /**
     * Running sums of per-point volumes: each reported point adds its slice's pixelVolume, so
     * spacings of 0.5 × 0.5 × 2 add 0.5 per point.
     */
    private float expVolume=0;
    private float stdVolume=0;
    private float commonVolume=0;
    private float diffVolume=0;
    /**
     * Points reported by each pass; a point on an image with no slice spacing is still counted
     * even though it adds no volume.
     */
    private int nbPointsExp;
    private int nbPointsStd;
    private ImageWindow myImageWindow=null;

    public VolumeBooleanInfo(MultiSliceObject msObjStd, MultiSliceObject msObjExp, ImageWindow iw) {
        myImageWindow=iw;
        // First pass: experimental curves are tested against standard curves, so isIn says whether
        // an experimental point lies inside the standard ROI.
        scanObjectsForVolumeBooleanUpdate(new VolumeBooleanInfoUpdater() {
            public void update(boolean isIn, float pixelVolume) {
                updateExpVolume(pixelVolume);
                updateCommon(isIn, pixelVolume);
            }
        }, msObjStd, msObjExp);
        // Second pass with the arguments swapped; isIn is ignored because only the standard ROI's
        // own size is needed.
        scanObjectsForVolumeBooleanUpdate(new VolumeBooleanInfoUpdater() {
            public void update(boolean isIn, float pixelVolume) {
                updateStdVolume(pixelVolume);
            }
        }, msObjExp, msObjStd);
    }

    /**
     * Iterates over the images of expObj's ROI, pairs each expObj curve with the stdObj curves of
     * the same slice, and lets that curve decide which points to report to the updater.
     */
    private void scanObjectsForVolumeBooleanUpdate(VolumeBooleanInfoUpdater updater, MultiSliceObject stdObj, MultiSliceObject expObj) {
        Vector images=expObj.getConcernedDicomImagesOfROI();
        // Both start empty, so images before the first one that carries curves contribute nothing.
        List<ComplexObjectPolyline> lastExpCurvesOnImage=new Vector<ComplexObjectPolyline>();
        List<ComplexObjectPolyline> lastStdCurvesOnImage=new Vector<ComplexObjectPolyline>();
        for (int j=0; j < images.size(); j++) {
            dicomImage curDi=(dicomImage) images.elementAt(j);
            float pixelVolume=0;
            Float slSp=curDi.getSliceSpacing();
            if (slSp != null) {
                pixelVolume=curDi.getPixelSpacingX() * curDi.getPixelSpacingY() * slSp.floatValue();
            }
            ImageLayerObjects expIlo=(ImageLayerObjects) curDi.getImageLayers().getImageLayer(expObj.getStudyLayer());
            List<ComplexObjectPolyline> expCurvesOnImage=new Vector<ComplexObjectPolyline>();
            if (expIlo != null)
                expCurvesOnImage=expIlo.getCurves(expObj);
            // slices without curves reuse the curves of the previous slice
            if (expCurvesOnImage.isEmpty())
                expCurvesOnImage=lastExpCurvesOnImage;
            else lastExpCurvesOnImage=expCurvesOnImage;
            ImageLayerObjects stdIlo=(ImageLayerObjects) curDi.getImageLayers().getImageLayer(stdObj.getStudyLayer());
            List<ComplexObjectPolyline> stdCurvesOnImage=new Vector<ComplexObjectPolyline>();
            if (stdIlo != null)
                stdCurvesOnImage=stdIlo.getCurves(stdObj);
            // The same carry-over applies to the standard curves, so an experimental curve on a
            // gap slice is still compared with the latest earlier standard outline.
            if (stdCurvesOnImage.isEmpty())
                stdCurvesOnImage=lastStdCurvesOnImage;
            else lastStdCurvesOnImage=stdCurvesOnImage;
            for (ComplexObjectPolyline oc : expCurvesOnImage) {
            	oc.updateVolumeBooleanInfo(updater, stdCurvesOnImage, pixelVolume);
            }
        }
    }

    private void updateExpVolume(float pixelVolume) {
        expVolume+=pixelVolume;
        nbPointsExp++;
    }

    private void updateStdVolume(float pixelVolume) {
        stdVolume+=pixelVolume;
        nbPointsStd++;
    }

    private void updateCommon(boolean common, float pixelVolume) {
        if (common) {
            commonVolume+=pixelVolume;
        } else {
            diffVolume+=pixelVolume;
        }
    }

    /**
     * Float division: an empty standard ROI gives NaN or infinity here rather than an exception.
     */
    private float getCommonFraction() {
        return commonVolume / stdVolume;
    }

    private float getDiffFraction() {
        return diffVolume / expVolume;
    }

    public JPanel panelFactory() {
        return new VolumeBooleanInfoDisplayer(this, myImageWindow);
    }

    protected interface VolumeBooleanInfoUpdater {
        void update(boolean isIn, float pixelVolume);
    }

    private class VolumeBooleanInfoDisplayer extends JPanel {
        private VolumeBooleanInfo myInfo=null;

        private VolumeBooleanInfoDisplayer(VolumeBooleanInfo msoi, ImageWindow iw) {
            myInfo=msoi;
            // Assigns the enclosing VolumeBooleanInfo's myImageWindow, because this inner class
            // declares no field of that name.
            myImageWindow=iw;
            buildTheGui();
        }

        private void buildTheGui() {
            setLayout(new BorderLayout());
            JTextArea text1=new JTextArea("", 5, 30);
            add(text1);
            text1.setEditable(false);
            text1.setBackground(getBackground());
            // scale factor applied to the displayed volumes
            int pow=(int) Math.pow(10, 4);
            // Volumes are divided by 10^4, and 10^4 cubic millimetres make the centilitre the
            // labels show, so 25000 becomes 2.5. Fractions are multiplied by 100 for percentages.
            // Each figure is rounded to two decimals as text and then parsed back to Float for
            // formatting.
            String common=StringUtilities.formatMessage(Language.translate("Common volume: {0} cl     ({1}% of std ROI)"), new Object[] { new Float(getString(myInfo.commonVolume / pow)), new Float(getString(myInfo.getCommonFraction() * 100)) });
            String diff=StringUtilities.formatMessage(Language.translate("Different volume: {0} cl     ({1}% of exp ROI)"), new Object[] { new Float(getString(myInfo.diffVolume / pow)), new Float(getString(myInfo.getDiffFraction() * 100)) });
            String stdVol=StringUtilities.formatMessage(Language.translate("Volume of std ROI: {0} cl"), new Object[] { new Float(getString(myInfo.stdVolume / pow)) });
            String expVol=StringUtilities.formatMessage(Language.translate("Volume of exp ROI: {0} cl"), new Object[] { new Float(getString(myInfo.expVolume / pow)) });
            String nbPoints=StringUtilities.formatMessage(Language.translate("{0} points for exp ROI"), new Object[] { new Integer(myInfo.nbPointsExp) });
            text1.setText(common + "\n" + diff + "\n" + stdVol + "\n" + expVol + "\n" + nbPoints);
        }

        private String getString(float f) {
            return MathTools.limitDecimals(f, 2);
        }
    }
}
