/*
 * Contract for viewers that support SUV: report whether SUV is active and its sphere shown, move
 * the sphere, and apply new SUV data.
 */
package lorratec.om.image;

import com.lorratec.core.measure.model.SUVDataModel;

public interface ImageSliceViewerWithSUV
{
    public void updateSUVSpherePosition();

    public boolean isSUVActivated();

    public boolean isSUVSphereDisplayed();


    public void applySUV(SUVDataModel newSUVData);
}
