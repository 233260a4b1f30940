/*
 * Holds a scalar array together with the dimensions, bounds and spacing needed to rebuild an
 * image. The copy constructor gives new dimension, bounds and spacing arrays and duplicates scalar
 * data held as char, short or int arrays. flipImage builds such a copy and then writes the
 * mirrored rows into the copy's array.
 */
package telvetro.vtk.interfaces.lorratec;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the scalar data and the informations necessary to rebuid an image.
 * 
 * 
 */
public class ScalarDataAndInformation implements Serializable {
	private static final long serialVersionUID = 9072240342880817145L;

	public Object scalarData;

	public int[] dimensions;

	public double[] bounds;

	public double[] spacing;

	public ScalarDataAndInformation() {
	}

	public ScalarDataAndInformation(ScalarDataAndInformation source) {
		copyFrom(source);
	}

	/**
	 * The source's dimensions, bounds and spacing must all be non-null, or this throws
	 * NullPointerException. Scalar data of any type other than char, short or int arrays is shared
	 * by reference, not copied.
	 */
	private void copyFrom(ScalarDataAndInformation source)
	{
		dimensions = new int[source.dimensions.length];
		for (int i = 0; i < dimensions.length; i++) {
			dimensions[i] = source.dimensions[i];
		}
		bounds = new double[source.bounds.length];
		for (int i = 0; i < bounds.length; i++) {
			bounds[i] = source.bounds[i];
		}
		spacing = new double[source.spacing.length];
		for (int i = 0; i < spacing.length; i++) {
			spacing[i] = source.spacing[i];
		}
		if (source.scalarData instanceof char[]) {
			char[] srcData = (char[]) source.scalarData;
			scalarData = Arrays.copyOf(srcData, srcData.length);
		} else if (source.scalarData instanceof short[]) {
			short[] srcData = (short[]) source.scalarData;
			scalarData = Arrays.copyOf(srcData, srcData.length);
		} else if (source.scalarData instanceof int[]) {
			int[] srcData = (int[]) source.scalarData;
			scalarData = Arrays.copyOf(srcData, srcData.length);
		} else if (source.scalarData == null) {
			scalarData = null;
		} else {
			scalarData = source.scalarData;
		}
	}
	
	/**
	 * Missing dimensions count as 1, so {4, 2} flips two rows of one image. The copy's array has
	 * the same type and length as this one, so every element is overwritten. Any other data type
	 * is returned shared and unflipped.
	 */
	public ScalarDataAndInformation flipImage() {
		ScalarDataAndInformation flippedImage = new ScalarDataAndInformation(this);
		int width = dimensions[0];
		int height = 1;
		int nbImages = 1;
		if (dimensions.length > 1) {
			height = dimensions[1];
		}
		if (dimensions.length > 2) {
			nbImages = dimensions[2];
		}
		if(scalarData instanceof char[]) {
			flipData((char[])scalarData, width, height, nbImages, 
					(char[]) flippedImage.scalarData);
		} else if(scalarData instanceof short[]) {
			flipData((short[]) scalarData, width, height, nbImages,
					(short[]) flippedImage.scalarData);
		} else if(scalarData instanceof int[]) {
			flipData((int[]) scalarData, width, height, nbImages, 
					(int[]) flippedImage.scalarData);
		} else {
			flippedImage.scalarData = scalarData;
		}
		return flippedImage;
	}

	/**
	 * Each element x of a row moves to width-1-x in the same row and image. With width 4, x=0 goes
	 * to 3 and x=3 goes to 0. src and tgt must be different arrays: working in place would
	 * overwrite values before they are read. tgt needs at least width*height*nbImages elements.
	 */
	public void flipData(char[] src, int width, int height, int nbImages,
			char[] tgt) {
		int rowLength = width;
		int imageSize = width * height;
		for(int n = 0; n < nbImages; n ++) {
		for(int y = 0; y < height; y ++) {
			for(int x = 0; x < width; x++) {
				tgt[(width - x -1) + y*rowLength + n*imageSize] = src[x + y*rowLength + n*imageSize];
			}
		}
		}
	}
	
	public void flipData(short[] src, int width, int height, int nbImages,
			short[] tgt) {
		int rowLength = width;
		int imageSize = width * height;
		for(int n = 0; n < nbImages; n ++) {
		for(int y = 0; y < height; y ++) {
			for(int x = 0; x < width; x++) {
				tgt[(width - x -1) + y*rowLength + n*imageSize] = src[x + y*rowLength + n*imageSize];
			}
		}
		}
	}

	public void flipData(int[] src, int width, int height, int nbImages,
			int[] tgt) {
		int rowLength = width;
		int imageSize = width * height;
		for(int n = 0; n < nbImages; n ++) {
			for(int y = 0; y < height; y ++) {
				for(int x = 0; x < width; x++) {
					tgt[(width - x -1) + y*rowLength + n*imageSize] = src[x + y*rowLength + n*imageSize];
				}
			}
			}
	}


	

	/**
	 * Needs at least three dimensions, three spacings and six bounds, or it throws
	 * ArrayIndexOutOfBoundsException. This holds even though flipImage accepts one or two
	 * dimensions.
	 */
	@Override
    public String toString() {
        return String
                .format(
                        "Data: %dx%dx%d spacing: %3.1f x %3.1f x %3.1f bounds: [%6.1f ; %6.1f] [%6.1f ; %6.1f] [%6.1f ; %6.1f]",
                        dimensions[0], dimensions[1], dimensions[2],
                        spacing[0], spacing[1], spacing[2], bounds[0],
                        bounds[1], bounds[2], bounds[3], bounds[4],
                        bounds[5]);
    }

}
