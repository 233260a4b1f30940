package lorratec.om.image.anatomicalcomparison.v3.registration;

import java.util.ArrayList;
import java.util.List;

import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.anatomicalcomparison.v3.AnatomicalViewerGroup;

/**
 * Base for registration strategies. Subclasses put their one-time setup in internalInit, and
 * initRegistrator runs it lazily.
 */
public abstract class Registrator
{
	private boolean isInitialized=false; 
	/**
	 * Meant for subclasses to record whether setup succeeded; this class never sets it itself.
	 */
	protected boolean isCorrectlyInitialized =false;

	
	/**
	 * The flag is set only after internalInit returns, so if it throws, the next call tries again.
	 */
	public void initRegistrator() throws RegistratorInitException {
		if(!isInitialized) {
			internalInit();
			isInitialized=true;
		}
	}
	
	protected abstract void internalInit() throws RegistratorInitException;

	/**
	 * Is this ImageSliceViewers can be translate together
	 * @param first
	 * @param second
	 */
	public boolean isCompareValid(ImageSliceViewer first, ImageSliceViewer second) {
		// Wraps the pair in a list so both overloads go through a single list-based check.
		List<ImageSliceViewer> v = new ArrayList<ImageSliceViewer>();
		v.add(first);
		v.add(second);
		return isCompareValid(v);
	}

	/**
	 * Is this ImageSliceViewers can be translate together, Modality, modality type, etc.
	 * @param slices
	 */
	public abstract boolean isCompareValid(List<ImageSliceViewer> slices);

	/**
	 * Perform registration
	 * @param baseCompareLayout
	 * @param modelCompareLayout
	 */
	public abstract RegistrationResult performRegistration(AnatomicalViewerGroup baseCompareLayout, AnatomicalViewerGroup modelCompareLayout);
	
	/**
	 * Perform registration
	 * @param baseCompareLayout
	 * @param modelCompareLayout
	 */
	public abstract void performCompareRegistration(AnatomicalViewerGroup baseCompareLayout, AnatomicalViewerGroup modelCompareLayout);
	

	public abstract boolean isFusionValid(ImageSliceViewer imageSliceViewer);
	

	
	/**
	 * Perform fusion
	 * @param imageSliceViewer
	 */
	public abstract void performFusionRegistration(ImageSliceViewer imageSliceViewer);

}
