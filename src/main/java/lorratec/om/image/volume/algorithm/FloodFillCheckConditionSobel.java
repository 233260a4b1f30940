package lorratec.om.image.volume.algorithm;

import java.util.ArrayList;
import java.util.List;

import lorratec.util.geometry.PatientPosition3D;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.Rectangle3D;
import lorratec.util.geometry.floodfill.FloodFillCheckCondition;
import lorratec.util.geometry.floodfill.ImageSource;

/**
 * Flood fill check condition that checks a maximum Sobel value around points to stop the algorithm
 * when hitting the end of the object.
 * <p>
 * For each sobel matrix in each direction, it is checked if the matrix result over all images is
 * below a specific threshold.
 * <p>
 * The results are then multiplied with itself and summed up resulting in a double that represents
 * the distance of the surrounding points to the maximum point in the surrounding.
 * 
 * @param <T>
 *            the image source type
 */
public class FloodFillCheckConditionSobel<T> implements FloodFillCheckCondition<T> {

    /**
     * The max sobel result one point is allowed to have that must not be reached for the check to
     * succeed.
     */
    private final double maxResult;

    private ImageSource<T> imageSource = null;
    private Rectangle3D<PixelPosition3D> imageSourceBounds;
    private List<double[][][]> convolveMatrices = new ArrayList<double[][][]>();
    private final PatientPosition3D pixelSize;


    /**
     * Constructs a flood fill check condition for a Sobel image filter.
     * 
     * @param maxResult
     *            double; see class description
     * @param is3D
     *            boolean; whether to use a 3D algorithm
     * @param pixelSize
     *            PatientPosition3D; the pixelSize to adapt sobel matrices
     */
    public FloodFillCheckConditionSobel(double maxResult, boolean is3D, PatientPosition3D pixelSize) {
        this.maxResult = maxResult;
        this.pixelSize = pixelSize;
        if (is3D) {
            // The kernels are 3D Sobel-like operators, one per axis, with a weight of 4 at the
            // center line and 1 at the neighbours.
            double[][][] matrix1 = {{{0, 1, 0}, {0, 0, 0}, {0, -1, 0}}, {{1, 4, 1}, {0, 0, 0}, {-1, -4, -1}},
                    {{0, 1, 0}, {0, 0, 0}, {0, -1, 0}}};
            adaptForPixelSize(matrix1);
            convolveMatrices.add(matrix1);

            double[][][] matrix2 = {{{0, 0, 0}, {1, 0, -1}, {0, 0, 0}}, {{1, 0, -1}, {4, 0, -4}, {1, 0, -1}},
                    {{0, 0, 0}, {1, 0, -1}, {0, 0, 0}}};
            adaptForPixelSize(matrix2);
            convolveMatrices.add(matrix2);

            double[][][] matrix3 = {{{0, 1, 0}, {1, 4, 1}, {0, 1, 0}}, {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}},
                    {{0, -1, 0}, {-1, -4, -1}, {0, -1, 0}}};
            adaptForPixelSize(matrix3);
            convolveMatrices.add(matrix3);
        } else {
            // 2x2D
            double[][][] matrix1 = { { { 1, 2, 1 }, { 0, 0, 0 }, { -1, -2, -1 } } };
            convolveMatrices.add(matrix1);

            double[][][] matrix2 = { { { 1, 0, -1 }, { 2, 0, -2 }, { 1, 0, -1 } } };
            convolveMatrices.add(matrix2);

        }
    }

    /**
     * Every off-center index along an axis is divided by that axis's pixel size, so for a 0.5 mm x
     * spacing a weight of 1 at x=0 or x=2 becomes 2.
     */
    private void adaptForPixelSize(double[][][] matrix) {
        for (int z = 0; z < matrix.length; z++) {
            double[][] matrixZ = matrix[z];
            for (int y = 0; y < matrixZ.length; y++) {
                double[] matrixY = matrixZ[y];
                for (int x = 0; x < matrixY.length; x++) {
                    if (x != matrixY.length / 2)
                        matrixY[x] = matrixY[x] / pixelSize.getX();
                    if (y != matrixZ.length / 2)
                        matrixY[x] = matrixY[x] / pixelSize.getY();
                    if (z != matrix.length / 2)
                        matrixY[x] = matrixY[x] / pixelSize.getZ();
                }
            }
        }
    }

    @Override
    public boolean checkPoint(ImageSource<T> imageSource, PixelPosition3D point) {

        // The bounds are cached per image source instance and rebuilt only when a different source
        // is passed in.
        if (imageSourceBounds == null || this.imageSource == null || this.imageSource != imageSource) {
            int sobelMatrixSize = 3;
            // Bounds keep a margin of 2 pixels, which is 3/2+1, from each edge so the 3x3x3 kernel
            // never reads outside the image.
            imageSourceBounds = new Rectangle3D<PixelPosition3D>(new PixelPosition3D(sobelMatrixSize / 2 + 1,
                    sobelMatrixSize / 2 + 1, sobelMatrixSize / 2 + 1), new PixelPosition3D(imageSource.getXmax()
                    - sobelMatrixSize / 2 - 1, imageSource.getYmax() - sobelMatrixSize / 2 - 1, imageSource.getZmax()
                    - sobelMatrixSize / 2 - 1));
        }

        if (!imageSourceBounds.contains(point))
            return false;

        // The sum of squared responses is compared with (maxResult*100)^2; for maxResult=2 the
        // limit is 40000.
        return computeSobel(imageSource, point) < maxResult * maxResult * 10000;
    }

    private double computeSobel(ImageSource<T> imageSource, PixelPosition3D point) {
        double result = 0;
        for (double[][][] convolMatrix : convolveMatrices) {
            double convolveValue = computeConvolution(imageSource, convolMatrix, point);
            result += convolveValue * convolveValue;
        }
        return result;
    }

    private double computeConvolution(ImageSource<T> imageSource, double[][][] matrix, PixelPosition3D point) {
        // The accumulator is a double, so each product keeps the fractional weights from the
        // pixel-size scaling when it is added.
        double result = 0;
        for (int z = 0; z < matrix.length; z++) {
            double[][] matrixZ = matrix[z];
            for (int y = 0; y < matrixZ.length; y++) {
                double[] matrixY = matrixZ[y];
                for (int x = 0; x < matrixY.length; x++) {
                    double val = matrixY[x];
                    result += val
                            * (Integer) imageSource.getValue(new PixelPosition3D(point.getX() + x - matrixY.length / 2,
                                    point.getY() + y - matrixZ.length / 2, point.getZ() + z - matrix.length / 2));
                }
            }
        }
        return result;
    }

}
