/*
 * Shows how long ago the displayed image was acquired, as a large gray label, and in one-click
 * compare lets a click on it manage history viewers. getText reads AcquisitionDate, falling back
 * to ContentDate, and turns it into a short duration string whose minimum unit comes from the
 * window parameters. Under forced fusion with two displayed images it also dates the middle image
 * of the second study and joins both values when they differ, which switches the painter to
 * TWO_VALUES_COLOR. The result is cached and reused while the calendar day and the number of
 * displayed images stay the same.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomprint.image.FilmerObjectsProvider;
import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.LocalizedDateUtilities;

/** 
 * Affiche l'anciennete de l'image affichee.
 * En one click compare, un clic sur le texte gere les viewers d'historique.
 */
public class DisplayedTextPastDuration extends DisplayedTextActor implements MouseListener
{   
    /**
     * Cache for getText: the last text, the date it was built from and the displayed image count
     * at that time; a null date means nothing is cached yet.
     */
    private String cachedText=null;
    private Calendar cachedDisplayedDate=null; 
    private int cachedNbDisplayedSeries=0;

    public DisplayedTextPastDuration(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority)
    {
        super(imageSlice, corner, priority);
        setPainter(
            new DisplayedTextBasicPainter(this)
            {
                // Three times the base font size.
                public int getFontSize()
                {
                    return super.getFontSize()*3;
                }
                public java.awt.Color getColor()
                {
                    // Uses TWO_VALUES_COLOR once two differing durations have been joined; this
                    // class only ever sets that flag to true.
                    return DisplayedTextPastDuration.this.displayManyValues?DisplayedText.TWO_VALUES_COLOR:Color.GRAY;
                }
            }
        );
    }
 
    public Object getText()
    {
        if( getImageSlice() != null
                && getImageSlice().getCurrentlyDisplayedDicomImage() != null
                && getImageSlice().getCurrentlyDisplayedDicomImage().getDicomHeader() != null ) {
            
            // tag (0008,0022) AcquisitionDate
            Calendar displayedDate = (Calendar) getImageSlice().getDicomImage().getDicomHeader().getTlvValue(0x00080022);
            // Without AcquisitionDate, ContentDate is used; with neither, null is returned and the
            // cache is left as is.
            if (displayedDate == null) {
                // tag (0008,0023) ContentDate
                displayedDate = (Calendar) getImageSlice().getDicomImage().getDicomHeader().getTlvValue(0x00080023);
                if (displayedDate == null) {
                    // cas ou image sans AcquisitionDate ni ContentDate
                    return null;
                }
            }
        
            // on a deja ete dans le calcul => on retourne ce qu'on avait à memoriser
            // = le cache est valable tant qu'aucun parametre important n'a ete modifie
            if (   cachedDisplayedDate != null 
                && getImageSlice().getDisplayedImages().size() == cachedNbDisplayedSeries
                && displayedDate.get( Calendar.YEAR ) == cachedDisplayedDate.get( Calendar.YEAR ) 
                && displayedDate.get( Calendar.MONTH ) == cachedDisplayedDate.get( Calendar.MONTH ) 
                && displayedDate.get( Calendar.DATE ) == cachedDisplayedDate.get( Calendar.DATE ) )
                return cachedText;
            // The count is stored before computing, so a later null return still updates it while
            // the cached date and text stay unchanged.
            cachedNbDisplayedSeries = getImageSlice().getDisplayedImages().size();
            
            // The minimum unit defaults to "1 day" and is replaced by the window parameters'
            // setting when present.
            String greatestUnit = "1 day";
            
            ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();
            if (imageSliceViewer != null && imageSliceViewer.getImageWindowParam() != null && 
            		imageSliceViewer.getImageWindowParam().getDisplayImageOldnessMinimum() != null) {
            	greatestUnit = imageSliceViewer.getImageWindowParam().getDisplayImageOldnessMinimum();
            }

			String pastDuration1 = LocalizedDateUtilities.pastDurationToShortString(displayedDate, greatestUnit);

			// The comparison applies only under forced fusion with exactly two displayed images,
			// the second having a dicom image with a study.
			if (getImageSlice().getImageSliceViewer().isForcedFusion()
					&& getImageSlice().getDisplayedImages().size() == 2
					&& getImageSlice().getDisplayedImages().get(1) != null
					&& getImageSlice().getDisplayedImages().get(1).getDicomImage() != null
					&& getImageSlice().getDisplayedImages().get(1).getDicomImage().getDicomStudy() != null
			) {

				final List<dicomImage> l = getImageSlice().getDisplayedImages().get(1).getDicomImage().getDicomStudy().getData();

				if (l == null || l.isEmpty()) {
					// An empty or missing second study returns null without caching.
					return null;
				}
				// on prend l'image du milieu
				final dicomImage di = l.get(l.size()/2);

				// The middle element is used, index 5 for ten images; its date falls back the same
				// way but may stay null and is passed on as null.
				Calendar displayedDate2 = (Calendar) di.getDicomHeader().getTlvValue(0x00080022);
				if (displayedDate2 == null) {
					displayedDate2 = (Calendar) di.getDicomHeader().getTlvValue(0x00080023);
				}

				final String pastDuration2 = LocalizedDateUtilities.pastDurationToShortString(displayedDate2, greatestUnit);


				// Durations equal ignoring case keep the single value; otherwise both are shown as
				// "first / second", with "-" standing for a missing one, so a null second gives "x
				// / -".
				if (!StringUtils.equalsIgnoreCase(pastDuration1, pastDuration2)) {
					displayManyValues = true;
					String pds1 = pastDuration1;
					if (pds1 == null && pastDuration2 != null) {
						pds1 = "-";
					}

					String pds2 = pastDuration2;
					if (pastDuration2 == null) {
						pds2 = "-";
					}
					pastDuration1 = pds1 + " / " + pds2;
				}
			}
			
			// Caching happens only on this path, after any combination.
			cachedDisplayedDate = displayedDate;
			cachedText = pastDuration1;
			return pastDuration1;
		}

		return null;
	}

    @Override
    public boolean isValid()
    {
        // The text flag must be on; with a FilmerObjectsProvider the label is shown even in
        // special paint mode.
        if (!super.isValid()) return false;
        
        // si on ne veut pas afficher les textes on arrete
        if (!getImageSlice().getSliceParam().isTextDisplayed()) return false;
        
        // dans le cas de filmer on dessine toujours
        if (getImageSlice().getObjectsProvider() != null && getImageSlice().getObjectsProvider() instanceof FilmerObjectsProvider) {
            return true;
        }

        // pas d'affichage en mode de dessin special
        if (getImageSlice().specialPaintMode) return false; 

        return true; 
    }
    
    @Override
    public boolean isVisible()
    {
        // trop petit pour le texte
        if(!isSliceLargeEnoughToDisplayText()) return false;
        
        // si on est en train de naviguer on efface tout
        if (getImageSlice().isNavigating()) return false;
        
        ImageSliceViewer imageSliceViewer = getImageSlice().getImageSliceViewer();

        // si il n'y a pas de ImageSliceParam
        if (getImageSlice().getSliceParam() == null) return false;

        // si il n'y a pas de ImageSliceViewer
        if (imageSliceViewer == null) return false;
        
        // si on ne peut display les textes => on n'affiche rien
        if (!imageSliceViewer.getImageWindowParam().getDisplayText()) return false;
        
        // si on navigue exclure
        if (getImageSlice().isNavigating()) return false;

        return true;
    }

    @Override
    public boolean isFilmerPrintEnabled()
    {
        // The label is included in filmer prints.
        return true;
    }
    
	@Override
    public DisplayedTextList.Corner getCorner() {
    	return getCornerForMammo(super.getCorner());
    }

//  //////////////////////////////////////////////////////////////////////////
//  ////////////////////////////  MOUSE LISTENER  ////////////////////////////
//  //////////////////////////////////////////////////////////////////////////
    public MouseListener getMouseListener(){
        // The text item serves as its own mouse listener.
        return this;
    }
    
    public void mouseClicked(MouseEvent e){
        // Events already consumed by another listener are ignored.
        if(e.isConsumed()) return;
        
        HistoryComparisonManager hcm = HistoryComparisonManager.getInstance();
        // Clicks do nothing unless history comparison is active, and in single-comparison mode
        // only when this viewer is a history viewer.
        if( !hcm.isHistoryComparisonActivated() ||
           (hcm.getOperationMode()==HistoryComparisonManager.HistoryComparisonMode.SINGLE_COMPARISON && !hcm.isHistoryViewer(imageSlice.getImageSliceViewer())) )
        {
            return;
        }
        // A single non-popup click closes all assigned history viewers in single-comparison mode,
        // otherwise opens the multi-mode selection window for this viewer, and is then consumed.
        if(e.getClickCount()==1 && !e.isPopupTrigger()){
            if(hcm.getOperationMode()==HistoryComparisonManager.HistoryComparisonMode.SINGLE_COMPARISON )
                hcm.closeAllAssignedHistoryViewer();
            else{
                hcm.displaySelectionWindowMultiMode(getImageSlice().getImageSliceViewer());
            }
            e.consume();
        }
    }
    
    /**
     * The other mouse events are not used.
     */
    public void mousePressed( MouseEvent e){}
    public void mouseReleased( MouseEvent e){}
    public void mouseExited( MouseEvent e){}
    public void mouseEntered( MouseEvent e){}

}
