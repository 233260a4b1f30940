/*
 * Decides whether the echo tools are usable for the last-entered image slice, checking its
 * modality, the mouse position and the slice's ultrasound calibration regions against a configured
 * list of supported regions. Each public isEnabled call clears lastRCM and then stores the
 * calibration region that matched, if any. getUSRegionCalibrationModule is therefore only
 * meaningful right after an isEnabled call, and reflects that call alone.
 */
package lorratec.om.image.layer;

import java.awt.Point;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.USRegionCalibrationModule;
import lorratec.om.image.USSupportedRegion;
import lorratec.om.image.dicomHeader;
import lorratec.util.geometry.ImagePoint;
import lorratec.util.geometry.ScreenPoint;

/**
 * The echo buttons are enabled if no supported regions are specified.
 * On a US slice, they are enabled if the current mouse position lies in a
 * calibration region matching one of the supported regions, or if the slice has
 * no calibration region and a supported region uses CM units in both directions.
 * On other slices, they are enabled if a supported region uses CM units in both directions.
 */
public class EchoEnabledStrategy implements EnableStrategy
{
    /**
     * A null array disables all checks, and isEnabled then returns true.
     */
    private USSupportedRegion[] supportedRegions;
    /**
     * Set only when a calibration region contains the mouse position; it stays null on every other
     * path, including the true results that come from the CM rule.
     */
    private USRegionCalibrationModule lastRCM;

	public EchoEnabledStrategy(USSupportedRegion[] supportedRegions)
	{
		this.supportedRegions = supportedRegions;
	}

    public boolean isEnabled(ImageSliceViewer viewer)
    {
        // Cleared first so that a region from an earlier call is never reported for this one.
        lastRCM = null;
        if (supportedRegions == null)
        {
            return true;
        }
        
        // The slice used is the one the mouse last entered, and its current mouse position is read
        // later; with no slice or no DICOM image the tools are disabled.
        ImageSlice slice = viewer.getLastEnteredImageSlice();
        if (slice == null || slice.getDicomImage() == null)
        {
            return false;
        }
        
        return isEnabled(slice);
    }

    private boolean isEnabled(ImageSlice slice)
    {
        dicomHeader dh = slice.getDicomImage().getDicomHeader();
        // modality (0008,0060)
        Object modality = dicomHeader.getTlvValue(524384, dh);
        if ("US".equals(modality))
        {
            Point screenPosition = slice.getMousePosition();
            if(screenPosition != null)
            {
                ImagePoint imagePosition = slice.computeImagePoint(new ScreenPoint(screenPosition.x, screenPosition.y));
                return isEnabled(slice, imagePosition);
            }
            // A US slice with no mouse position cannot be matched against a region, so it is
            // disabled.
            return false;
        }

        return isEnabledForCm();
    }

    private boolean isEnabled(ImageSlice slice, ImagePoint imagePosition)
    {
        List<USRegionCalibrationModule> usRegionCalibrationModules = slice.getDicomImage().getUSRegionCalibrationModules();
        // With no calibration regions and no CM/CM supported region, the loop below has nothing to
        // visit and the result is false.
        if (usRegionCalibrationModules.isEmpty() && isEnabledForCm())
            return true;

        for (USRegionCalibrationModule usRegionCalibrationModule : usRegionCalibrationModules)
        {
            // Regions whose spatial format is NA never qualify, whatever the supported regions
            // allow.
            if (usRegionCalibrationModule.getRegionFormat() == USRegionCalibrationModule.RegionSpatialFormat.NA)
            {
                continue;
            }
            for (USSupportedRegion supportedRegion : supportedRegions)
            {
                // Each null attribute of a supported region acts as a wildcard. A supported region
                // that sets only CM units for X and Y matches any format and data type, as long as
                // the units match.
                if ((supportedRegion.getRegionFormat() != null && usRegionCalibrationModule.getRegionFormat() != supportedRegion.getRegionFormat())
                        || (supportedRegion.getRegionDataType() != null && usRegionCalibrationModule.getRegionDataType() != supportedRegion.getRegionDataType())
                        || (supportedRegion.getPhysicalUnitXDirection() != null && usRegionCalibrationModule.getPhysicalUnitXDirection() != supportedRegion.getPhysicalUnitXDirection())
                        || (supportedRegion.getPhysicalUnitYDirection() != null && usRegionCalibrationModule.getPhysicalUnitYDirection() != supportedRegion.getPhysicalUnitYDirection()))
                {
                    continue;
                }
                // Calibration regions are tried in list order, and the first one that matches and
                // contains the point wins and is the one recorded.
                if (usRegionCalibrationModule.getRegionLocationAsRectangle().contains(imagePosition.getX(), imagePosition.getY()))
                {
                    lastRCM = usRegionCalibrationModule;
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isEnabledForCm()
    {
        for (USSupportedRegion supportedRegion : supportedRegions)
        {
            // Both directions must be CM; a region with CM on only one axis does not count.
            if (supportedRegion.getPhysicalUnitXDirection() != null && supportedRegion.getPhysicalUnitXDirection() == USRegionCalibrationModule.PhysicalUnitDirection.CM
             && supportedRegion.getPhysicalUnitYDirection() != null && supportedRegion.getPhysicalUnitYDirection() == USRegionCalibrationModule.PhysicalUnitDirection.CM)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null if the last isEnabled call was false, or if it was true without a matching
     * region at the mouse position.
     */
    public USRegionCalibrationModule getUSRegionCalibrationModule()
    {
        return lastRCM;
    }
}
