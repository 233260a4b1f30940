package lorratec.om.image.layer;

import java.awt.Graphics;
import java.util.Iterator;
import java.util.List;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;

/**
 * The ComplexObjectPolylineCurve object is a kind of ComplexObjectPolyline object that is drawn through
 * a ComplexObjectPolylineCurveActor added to the slice.
 * @see ComplexObjectPolyline
 * @see ISliceActor
 * @see ComplexObjectPolylineCurveActor
 */
public class ComplexObjectPolylineCurve extends ComplexObjectPolyline {
	
	public ComplexObjectPolylineCurve() {}
	
	public ComplexObjectPolylineCurve(boolean closePolyline) {
		super(closePolyline);
	}
	
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectPolylineCurve();
	}
	
	/**
	 * Creates and adds the ComplexObjectPolylineCurveActor associated to the current ComplexObjectPolylineCurve
	 * object if it is not yet in the slice, and bookmarks the current position when the references match.
	 */
	@Override
	public void paint(java.awt.Graphics g, lorratec.om.image.ImageSlice imageSlice, boolean isLabelsDisplayed) {
		// Binds the slice and updates measures on every paint, before the actor lookup.
		setImageSlice(imageSlice);
		adaptMeasures();
		// The actor is created only once per slice; later paints find it and skip creating
		// another.
		if(!findThisComplexObjectActor(imageSlice)) {
			ComplexObjectPolylineCurveActor curveActor = new ComplexObjectPolylineCurveActor(this, imageSlice);
			imageSlice.getActorsList().addImageSliceActor(curveActor);
		}
		if (ObjectReferences.areReferencesOK(imageSlice, this)) {
            imageSlice.bookmarkCurrentPosition();
        }
	}
	
	/**
	 * Checks whether the current ComplexObjectPolylineCurve object is already in the ActorsList of the view or not.
	 * @return <b>true</b> if the object is in the ActorsList, <b>false</b> if it is not
	 */
	private boolean findThisComplexObjectActor(ImageSlice imageSlice) {
		boolean found = false;
		List<ISliceActor> imageSliceActors = imageSlice.getActorsList().getActors();
		Iterator<ISliceActor> it = imageSliceActors.iterator();
		while(it.hasNext()) {
			ISliceActor actor = it.next();
			if(actor instanceof ComplexObjectPolylineCurveActor &&
					((ComplexObjectPolylineCurveActor) actor).getRelatedCurve() == this) {
				found = true;
				break;
			}
		}
		return found;
	}
}
