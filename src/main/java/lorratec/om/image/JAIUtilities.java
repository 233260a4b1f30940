/*
 * Fits one DICOM image onto the pixel grid of a reference image and builds JAI arithmetic
 * operations for blending two sources. stretchToReferenceSize scales and shifts the image with a
 * JAI "scale" operation, crops the result to the reference bounds, and writes the pixels back into
 * imageToStretch. It then copies the listed header attributes from the reference image and calls
 * setDim. weightedSum chains two "multiplyconst" operations into an "add", and every operation is
 * created through the default JAIEngine.
 */
package lorratec.om.image;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.DataBuffer;
import java.awt.image.renderable.ParameterBlock;
import java.util.Vector;

import javax.media.jai.Interpolation;
import javax.media.jai.RenderedOp;

import lorratec.awt.JAIEngine;

public final class JAIUtilities
{

    /**
     * Mutates imageToStretch in place and returns true only when its pixels were replaced. It
     * returns false when the scaled image does not overlap the reference bounds, or when the data
     * type is not short, ushort or int.
     */
    public static boolean stretchToReferenceSize(dicomImage imageToStretch, Object source,
            dicomImage referenceImage, ImageSliceViewer isv)
    {

        // When useTranslation is true, meaning forced fusion is on and the pixel spacings match
        // exactly, the translation parameters below are zero, so only scaling is applied.
        boolean useTranslation = (isv != null) && (isv.isForcedFusion()) && (imageToStretch.getPixelSpacingX() == referenceImage.getPixelSpacingX()) && (imageToStretch.getPixelSpacingY() == referenceImage.getPixelSpacingY());

        Vector params = new Vector();
        // Scale factors are the spacing ratios: a spacing of 0.5 mm against a reference spacing of
        // 1.0 mm gives a factor of 0.5 on that axis.
        params.addElement(
            new Float(imageToStretch.getPixelSpacingX() / referenceImage.getPixelSpacingX()));
        params.addElement(
            new Float(imageToStretch.getPixelSpacingY() / referenceImage.getPixelSpacingY()));
        // The translation is the position difference expressed in reference pixels: a 10 mm offset
        // at a reference spacing of 2 mm shifts the image by 5 px.
        params.addElement(
            useTranslation?0.0f:new Float(
                (imageToStretch.getImagePositionX() - referenceImage.getImagePositionX())
                / referenceImage.getPixelSpacingX()).floatValue());
        params.addElement(
            useTranslation?0.0f:new Float(
                (imageToStretch.getImagePositionY() - referenceImage.getImagePositionY())
                / referenceImage.getPixelSpacingY()).floatValue());
        // The parameter order is x scale, y scale, x translation, y translation, interpolation,
        // which is the order the JAI "scale" operation expects.
        params.addElement(Interpolation.getInstance(Interpolation.INTERP_BILINEAR));

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(source);
        pb.setParameters(params);

        RenderedOp op = JAIEngine.getDefaultInstance().createNS("scale", pb, null);
        // These hints ask for speed over quality in alpha interpolation and in rendering.
        op.getRenderingHints().put(
            RenderingHints.KEY_ALPHA_INTERPOLATION,
            RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        op.getRenderingHints().put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);

        // The reference grid always starts at (0,0), so interBounds is the part of the scaled
        // image that falls inside the reference image.
        Rectangle refBounds = new Rectangle(
            0, 0, referenceImage.getWidth(), referenceImage.getHeight());
        Rectangle origBounds = op.getBounds();
        Rectangle interBounds = refBounds.intersection(origBounds);
        if (interBounds.isEmpty())
        {
            return false;
        }

        PixelRaster newRaster = null;
        switch (op.getData().getTransferType())
        {
        case DataBuffer.TYPE_SHORT:
        case DataBuffer.TYPE_USHORT:
            {
                // Reads a block that starts one pixel inside interBounds and is one pixel smaller
                // on each axis, then copies it into a row-major buffer of the reference size at
                // index x + width * y.
                short[] intersection = (short[]) op.getData().getDataElements(
                    interBounds.x + 1, interBounds.y + 1, interBounds.width - 1, interBounds.height - 1, null);
                short[] newPixels = new short[refBounds.width * refBounds.height];
                for (int x = 0; x < interBounds.width - 1; x++)
                    for (int y = 0; y < interBounds.height - 1; y++)
                    {
                        newPixels[x + interBounds.x + refBounds.width * (y + interBounds.y)] =
                            intersection[x + y * (interBounds.width - 1)];
                    }
                // The four loops clear the bands above, below, left and right of interBounds, so
                // pixels outside the overlap are zero.
                for (int x = 0; x < refBounds.width; x++)
                {
                    for (int y = 0; y < interBounds.y; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                for (int x = 0; x < refBounds.width; x++)
                {
                    for (int y = interBounds.y + interBounds.height; y < refBounds.height; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                for (int x = 0; x < interBounds.x; x++)
                {
                    for (int y = interBounds.y; y < interBounds.y + interBounds.height; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                for (int x = interBounds.x + interBounds.width; x < refBounds.width; x++)
                {
                    for (int y = interBounds.y; y < interBounds.y + interBounds.height; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                // The new raster keeps the bit depth and signedness of the stretched image but
                // takes the reference dimensions.
                newRaster = PixelRaster.createImagePixels(
                    refBounds.width, refBounds.height, imageToStretch.getPixelRaster().getBitsPerPixel(),
                    newPixels, imageToStretch.getPixelRaster().isSigned());
            }
            break;

        case DataBuffer.TYPE_INT:
            {
                // Same steps as the short case, for int-typed data.
                int[] intersection = (int[]) op.getData().getDataElements(
                    interBounds.x + 1, interBounds.y + 1, interBounds.width - 1, interBounds.height - 1, null);
                int[] newPixels = new int[refBounds.width * refBounds.height];
                for (int x = 0; x < interBounds.width - 1; x++)
                    for (int y = 0; y < interBounds.height - 1; y++)
                    {
                        newPixels[x + interBounds.x + refBounds.width * (y + interBounds.y)] =
                            intersection[x + y * (interBounds.width - 1)];
                    }
                for (int x = 0; x < refBounds.width; x++)
                {
                    for (int y = 0; y < interBounds.y; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                for (int x = 0; x < refBounds.width; x++)
                {
                    for (int y = interBounds.y + interBounds.height; y < refBounds.height; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                for (int x = 0; x < interBounds.x; x++)
                {
                    for (int y = interBounds.y; y < interBounds.y + interBounds.height; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                for (int x = interBounds.x + interBounds.width; x < refBounds.width; x++)
                {
                    for (int y = interBounds.y; y < interBounds.y + interBounds.height; y++)
                        newPixels[x + y * refBounds.width] = 0;
                }
                newRaster = PixelRaster.createImagePixels(
                    refBounds.width, refBounds.height, imageToStretch.getPixelRaster().getBitsPerPixel(),
                    newPixels, imageToStretch.getPixelRaster().isSigned());
            }
            break;
        }

        // newRaster stays null for any transfer type other than short, ushort or int. Such an
        // image is left untouched.
        if (newRaster == null)
        {
            return false;
        }
        // Only the pixel array and its dimensions are replaced on the existing raster object.
        imageToStretch.getPixelRaster().setArrayOfPixels(
            newRaster.getArrayOfPixels(), newRaster.getWidth(), newRaster.getHeight());

        // Image Position (Patient) (0020,0032)
        imageToStretch.getDicomHeader().transferTLV(
            referenceImage.getDicomHeader(), 2097202);
        // Image Orientation (Patient) (0020,0037)
        imageToStretch.getDicomHeader().transferTLV(
            referenceImage.getDicomHeader(), 2097207);
        // Pixel Spacing (0028,0030)
        imageToStretch.getDicomHeader().transferTLV(
            referenceImage.getDicomHeader(), 2621488);
        // Imager Pixel Spacing (0018,1164)
        imageToStretch.getDicomHeader().transferTLV(
            referenceImage.getDicomHeader(), 1577316);
        // Rows (0028,0010)
        imageToStretch.getDicomHeader().transferTLV(
            referenceImage.getDicomHeader(), 2621456);
        // Columns (0028,0011)
        imageToStretch.getDicomHeader().transferTLV(
            referenceImage.getDicomHeader(), 2621457);

        // Run after the header copy, so that setDim reads the Rows and Columns just taken from the
        // reference image.
        imageToStretch.setDim();

        return true;
    }

    /**
     * Each source is scaled by its weight and the two results are added, so weights 0.7 and 0.3 on
     * pixels 100 and 200 give 70 + 60 = 130, before the output data type applies its limits.
     */
    public static RenderedOp weightedSum(Object source1, double weight1, Object source2, double weight2)
    {
        Object mult1 = JAIUtilities.multiply(source1, weight1);
        Object mult2 = JAIUtilities.multiply(source2, weight2);
        ParameterBlock pbAdd = new ParameterBlock();
        pbAdd.addSource(mult1);
        pbAdd.addSource(mult2);
        return JAIEngine.getDefaultInstance().createNS("add", pbAdd, null);
    }

    public static RenderedOp multiply(Object source, double factor)
    {
        ParameterBlock pbMult = new ParameterBlock();
        pbMult.addSource(source);
        // multiplyconst takes one constant per band; a single-element array is passed here.
        pbMult.getParameters().add(new double[]
                {
                    factor
                });
        return JAIEngine.getDefaultInstance().createNS("multiplyconst", pbMult, null);
    }
}
