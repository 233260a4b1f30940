/*
 * Exposes the volume detection's MPR image stack as a 3D ImageSource for flood fill, reading and
 * writing integer pixel values through each image's pixel raster. Width and height come from the
 * first image, and depth is the number of images.
 */
package lorratec.om.image.volume;

import lorratec.om.image.dicomImage;
import lorratec.util.geometry.PixelPosition3D;
import lorratec.util.geometry.floodfill.ImageSource;

class DicomStudyImageSourceAdapter<T> implements ImageSource<T> {

    private final VolumeDetection<T> volumeDetection;

    public DicomStudyImageSourceAdapter(VolumeDetection<T> volumeDetection) {
        this.volumeDetection = volumeDetection;
    }

    @Override
    public T getValue(PixelPosition3D point) {
        dicomImage[] dicomImages = volumeDetection.getMprDicomImages();
        // Z is counted from the end of the array: with 10 images, z 0 reads index 9 and z 9 reads
        // index 0. setValue uses the same mapping.
        dicomImage image = dicomImages[dicomImages.length - 1 - (int) point.getZ()];
        return (T) Integer.valueOf(image.getPixelRaster().getPixel((int) point.getX(), (int) point.getY()));
    }

    @Override
    public int getXmax() {
        dicomImage[] dicomImages = volumeDetection.getMprDicomImages();
        return dicomImages[0].getPixelRaster().getWidth();
    }

    @Override
    public int getYmax() {
        dicomImage[] dicomImages = volumeDetection.getMprDicomImages();
        return dicomImages[0].getPixelRaster().getHeight();
    }

    @Override
    public int getZmax() {
        dicomImage[] dicomImages = volumeDetection.getMprDicomImages();
        return dicomImages.length;
    }

    @Override
    public void setValue(PixelPosition3D point, T value) {
        dicomImage[] dicomImages = volumeDetection.getMprDicomImages();
        dicomImage image = dicomImages[dicomImages.length - 1 - (int) point.getZ()];
        image.getPixelRaster().setPixel((int) point.getX(), (int) point.getY(), (Integer) value);
    }
}
