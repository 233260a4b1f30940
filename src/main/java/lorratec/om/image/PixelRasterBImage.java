/*
 * Abstract raster backed by a BufferedImage field, with a factory that picks the concrete subclass
 * from the bit depth. transpose and scale run JAI operations on that image and copy the result's
 * pixel data into a new raster of the same bit depth. PixelRaster.rotate and rescale then take
 * that data over through setArrayOfPixels. Changing the colour model rebuilds the image through
 * the subclass's resetImage.
 */
package lorratec.om.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

import javax.media.jai.Interpolation;
import javax.media.jai.PlanarImage;
import javax.media.jai.RenderedOp;
import javax.media.jai.operator.ScaleDescriptor;
import javax.media.jai.operator.TransposeDescriptor;
import javax.media.jai.operator.TransposeType;

public abstract class PixelRasterBImage extends PixelRaster {
	
    protected boolean temporaryImage = false;

    protected BufferedImage bii;

    public PixelRasterBImage(int width, int height, int bitsPerPixel) {
    	super(width, height, bitsPerPixel);
	}

    public BufferedImage getImage() {
		return bii;
	}

    public void setImage(BufferedImage bi) {
		this.bii = bi;
	}

    public static PixelRasterBImage createImagePixels(int width, int height, int bitsPerPixel) {
    	
    	// 24 and 32 bits share the int-based subclass, and any other depth yields null.
    	// PixelRaster.createImagePixels rejects such depths before calling here.
    	switch(bitsPerPixel){
		case 1: return new PixelRasterBImageBit(width, height, bitsPerPixel);
		case 8: return new PixelRasterBImageByte(width, height, bitsPerPixel);
		case 16: return new PixelRasterBImageShort(width, height, bitsPerPixel);
		case 24:
		case 32: return new PixelRasterBImageInt(width, height, bitsPerPixel);
		}
    	return null;
    }

    public void setColorModel(ColorModel cm) {

		// Compared before the super call, because super assigns this.cm and the two would always
		// match afterwards.
		boolean updateImage = this.cm != cm;

		super.setColorModel(cm);

		// When no image exists yet, there is nothing to rebuild.
		if (updateImage && bii != null) {
			resetImage();
		}
	}

    public abstract long getByteSize();

    protected abstract void resetImage();

    protected PixelRaster transpose(TransposeType transposeType) {
		RenderedOp result = TransposeDescriptor.create(PlanarImage.wrapRenderedImage(getImage()), transposeType, null);
		return createPixelRaster(result);
	}

    protected PixelRaster scale(float factorX, float factorY) {
    	// we check if we are in color mode or not
    	int interpolation = Interpolation.INTERP_BILINEAR;
		// Nearest-neighbour interpolation copies existing samples instead of averaging neighbours,
		// so colour pixels are not blended into new values.
		if (isColor()) {
			interpolation = Interpolation.INTERP_NEAREST;
		}

		RenderedOp result = ScaleDescriptor.create(PlanarImage.wrapRenderedImage(getImage()), new Float(factorX), new Float(factorY),
				new Float(0), new Float(0), Interpolation.getInstance(interpolation), null);
    	return createPixelRaster(result);
    }

    private PixelRaster createPixelRaster(RenderedOp result) {
    	// extract the result of the operation and put the data inside a new raster
    	Object newArrayOfPixels = result.getData().getDataElements(0, 0, result.getWidth(), result.getHeight(), null);
		PixelRasterBImage modifiedPicture = PixelRasterBImage.createImagePixels(result.getWidth(), result.getHeight(), getBitsPerPixel());
		modifiedPicture.initArrayOfPixels(newArrayOfPixels);
		return modifiedPicture;
    }
    
    public String toString() {
    	StringBuffer result = new StringBuffer();
    	result.append(super.toString());
    	result.append(" BufferedImage: ");
    	result.append(bii == null ? "<not set>" : "<set>");
    	result.append(" temp: ");
    	result.append(temporaryImage);
    	return result.toString();
    }
}
