/*
 * Builds the min/max SUV label for a slice by converting both ends of the current display window
 * into SUV values and printing them with translated labels. isVisible and isValid are gates on the
 * slice, its viewer and their parameters. getText then runs a conversion chain: window bounds as
 * pixel values, then physical values through the displayed dicom image, then SUV through the
 * parameters of the viewer's best SUV study. A failed SUV computation gives an empty string.
 */
package lorratec.om.image.displayedtexts;

import lorratec.om.image.ContrasteAndLuminance;
import lorratec.om.image.DisplayedImage;
import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.enums.ViewerMode;
import lorratec.om.image.suv.SUVComputationException;
import lorratec.om.image.suv.SUVParameters;
import lorratec.util.Language;

/** affichage du range SUV si on est en SUV */
public class DisplayedTextMinMaxSUV extends DisplayedTextActor
{
    /**
     * Labels are translated once, when the class is loaded, so a later language change does not
     * alter them.
     */
    private final static String MIN_SUV = Language.translate("min-SUV"); 
    private final static String MAX_SUV = Language.translate("max-SUV"); 
    
    public DisplayedTextMinMaxSUV(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
    }
 
    @Override
    public boolean isVisible()
    {
        // Requires a real (non-pseudo) image whose current study is marked SUV, SUV enabled in the
        // viewer, the slice's text flag and the window's min-max SUV option; a missing slice
        // parameter or window parameter hides the label.
        if (getImageSlice() == null) return false;

        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        // visible uniquement si il y a un dicom image dont ce n'est pas un pseudo et que c'est un dicom image de nm
        if (getImageSlice().getDicomImage()==null || getImageSlice().getDicomImage().isPseudo() || !getImageSlice().getCurrentDisplayedStudy().getDicomStudy().isSUVStudy()) return false;

        if (!imageSliceViewer.isSUVEnabled()) return false;
        
        // si on ne veut pas afficher les textes on arrete
        if (getImageSlice().getSliceParam() == null || !getImageSlice().getSliceParam().isTextDisplayed()) return false;

        // si on ne veut pas afficher les min max SUV on arrete
        if (imageSliceViewer.getImageWindowParam() == null || !imageSliceViewer.getImageWindowParam().isMinMaxSUV()) return false;
        
        return true;
    }
    
    @Override
    public boolean isValid()
    {
        if (!super.isValid()) return false;
        
        // Both the global SUV switch and the viewer's SUV validity must hold before the displayed
        // studies are scanned.
        if (!SUVParameters.isSUVEnabled()) return false;
        
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
        if (imageSliceViewer == null) return false;

        if (!imageSliceViewer.isSUVValid()) return false;
        
        // on veut afficher les textes detailes seulement si il y a un nuclear study
        // qui a des parametres SUV valides
        boolean atLeastANuclear=false;
        // Stops at the first displayed study whose dicom study is SUV; studies without a dicom
        // study are skipped.
        for (DisplayedStudy ds : imageSliceViewer.getDisplayedStudies().getList())
        {
            if (ds.getDicomStudy() != null && ds.getDicomStudy().isSUVStudy())
            {
                atLeastANuclear=true;
                break;
            }
        }
        if (!atLeastANuclear) return false;

        if (!getImageSlice().isDetailedTextDisplayed()) return false;
        
        // pas d'affichage en mammo
        if (imageSliceViewer != null && imageSliceViewer.getImageWindowParam() != null && imageSliceViewer.getImageWindowParam().getMode() == ViewerMode.MAMMO) return false;
        
        // pas d'affichage en mode de dessin special
        if (getImageSlice().specialPaintMode) return false; 
        
        return true;
    }

    @Override
    public Object getText()
    {    

    	
    	ImageSliceViewer isv;
        // -1.0 is kept and printed when the viewer, current study, min-max option or contrast
        // parameters are missing.
        float minSUV = -1.0f, maxSUV = -1.0f;
        DisplayedStudy currentDisplayedStudy;

        isv = getImageSlice().getImageSliceViewer();
        if(isv != null) {
        	currentDisplayedStudy = getImageSlice().getCurrentDisplayedStudy();
        	if(currentDisplayedStudy != null && currentDisplayedStudy.getImageWindowParam() != null && currentDisplayedStudy.getImageWindowParam().isMinMaxSUV()) {
        		DisplayedImage image = getImageSlice().getCurrentDisplayedImage();
        		if(image != null && image.getParameters() != null && image.getParameters().getContrasteAndLuminance() != null) {
        			ContrasteAndLuminance cb;
        			int min, max;
        			cb = image.getParameters().getContrasteAndLuminance();
        			// The window runs from getContraste() minus half of getLuminance() to
        			// getContraste() plus half; for 1000 and 400 this gives 800 and 1200, and the
        			// int cast drops any fraction.
        			min = (int)(cb.getContraste()-cb.getLuminance()/2.0f);
        			max = (int)(cb.getContraste()+cb.getLuminance()/2.0f);
        			dicomImage di;
        			try {
        				di = getImageSlice().getCurrentlyDisplayedDicomImage();
        				// Pixel values are converted with the currently displayed dicom image, but
        				// the SUV parameters come from the viewer's best SUV study, which need not
        				// be the current one.
        				minSUV = (isv.getBestSUVDisplayedStudy().getDicomStudy()).getSUVParam().toSUV(di.convertPixelToPhysicalValue(min));
        				maxSUV = (isv.getBestSUVDisplayedStudy().getDicomStudy()).getSUVParam().toSUV(di.convertPixelToPhysicalValue(max));
        				// Truncates toward zero to two decimals: 3.4567 becomes 345.67, then 345,
        				// then 3.45; -1.237 gives -1.23.
        				minSUV = (int) (minSUV * 100.0f) / 100.0f;
        				maxSUV = (int) (maxSUV * 100.0f) / 100.0f;
					}catch (SUVComputationException e) {
						// A failed SUV computation shows nothing instead of partial values.
						return "";
					}
        		}
        	}
        }
        return MIN_SUV + " : "+ minSUV +"  "+ MAX_SUV +" : "+ maxSUV;
    }
    
}
