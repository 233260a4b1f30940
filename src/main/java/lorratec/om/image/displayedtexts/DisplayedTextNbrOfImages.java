package lorratec.om.image.displayedtexts;

import lorratec.om.image.DisplayedStudy;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomStudy;
import lorratec.util.Language;

import telvetro.om.image.mpr.MprImageWindowSlice;

public class DisplayedTextNbrOfImages extends DisplayedText
{
    public DisplayedTextNbrOfImages(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
    }
    
	@Override
	public Object getText() {
    	int nbrOfImages = 0;
    	String text = "";

		// MPR slices count the images of their MPR window rather than those of the displayed
		// study.
		if (imageSlice instanceof MprImageWindowSlice) {
			nbrOfImages = ((MprImageWindowSlice) imageSlice).getMprImageWindow().getDicomImages().size();
			text = nbrOfImages + " " + Language.translate("images");
			return text;
		}

		DisplayedStudy ds = getImageSlice().getCurrentDisplayedStudy();

		if (ds != null) {
			dicomStudy ds2 = ds.getDicomStudy();
			if (ds2 != null && ds2.getData() != null) {
				nbrOfImages = ds2.getData().size();
			}
			// A displayed study without data still shows "0 images"; no displayed study at all
			// gives an empty string.
			text = nbrOfImages + " " + Language.translate("images");
		}
		return text;
	}

    
    @Override
    public boolean isValid()
    {
        if (!super.isValid()) return false;
        
        // si on ne veut pas afficher les textes on arrete
        if (!getImageSlice().getSliceParam().isTextDisplayed()) return false;

        
        return true; 
    }
    
    @Override
    public boolean isVisible()
    {
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        // si il n'y a pas de ImageSliceParam
        if (getImageSlice().getSliceParam() == null) return false;

        // si il n'y a pas de ImageSliceViewer
        if (imageSliceViewer == null) return false;


        // appliquer seulement si une vraie image (pas pseudo) est affichee
        if (getImageSlice().getDicomImage()==null || getImageSlice().getDicomImage().isPseudo()) return false;

        // si on ne peut display les textes => on n'affiche rien
        if (!imageSliceViewer.getImageWindowParam().getDisplayText()) return false;
        
        // si trop petit pour afficher le texte => on affiche pas
        if(!isSliceLargeEnoughToDisplayText()) return false;
        
        // si on navigue exclure
        if (getImageSlice().isNavigating()) return false;

        
        return true;
    }
}
