/*
 * Measures the angle between two lines already on the slice: the user clicks one existing line,
 * then a different one, and the pair is wrapped in a BasicObjectCobbAngle. A click that does not
 * land on a usable line raises the required click count by one, so the tool keeps waiting for a
 * valid pick instead of ending. Once both lines are found, finishMeasure finishes the angle, adds
 * it, fills the move group and records the measure.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

public class ComplexObjectAngleBetweenLines extends ComplexObject{
	/**
	 * Per instance; it starts at 2 and grows by one with each missed pick.
	 */
	private int nbOfClicks = 2;
	private boolean firstLineFound = false;
	private boolean secondLineFound = false;
	private MoveGroup cobbGroup = new MoveGroup(this);

	protected ComplexObjectParams initialiseParams(){
		return new ComplexObjectAngleBetweenLinesParams();
	}

	/**
	 * Gestion des clics : selection de la premiere puis de la seconde ligne
	 */
	public void actionWhenClick(MouseEvent me){
		if(currentImageSlice != null){
			// With no misses the first click (nbClicks 1) equals 2-1. If it misses, nbOfClicks
			// becomes 3, so the second click (nbClicks 2) equals 3-1 and is handled as a
			// first-line pick again.
			if(nbClicks == nbOfClicks-1){//first line
				if(currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor){
					BasicObjectActor basicObjectActor = 
						(BasicObjectActor)currentImageSlice.getActorsList().getCurrentActor();
					if(basicObjectActor.getRelatedBasicObject() instanceof BasicObjectLine){
						setFirstLine((BasicObjectLine)basicObjectActor.getRelatedBasicObject());//first line found
					}
				}
				// The count grows only while no first line has been found.
				if(!firstLineFound) nbOfClicks++;
			}else if(nbClicks == nbOfClicks){//second line
				if(currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor){
					BasicObjectActor basicObjectActor = 
						(BasicObjectActor)currentImageSlice.getActorsList().getCurrentActor();
					if(basicObjectActor.getRelatedBasicObject() instanceof BasicObjectLine){
						// The identity check stops the first line being reused; clicking it again
						// counts as a miss.
						if(basicObjectActor.getRelatedBasicObject() != getParams().getCobbAngle().getFirstLine())
							setSecondLine((BasicObjectLine)basicObjectActor.getRelatedBasicObject());
					}
				}
				// After a miss nbOfClicks grows, so the next click again equals nbOfClicks and is
				// handled here as a second-line pick.
				if(!secondLineFound) nbOfClicks++;
				else finishMeasure();
			}
		}
	}

	/**
	 * Attache une ligne existante comme premiere ligne
	 * @param line La premiere ligne.
	 */
	public void setFirstLine(BasicObjectLine line){
		// A new Cobb angle is built on each call, so a later first-line pick replaces the earlier
		// one.
		getParams().setCobbAngle(new BasicObjectCobbAngle(this));
		getParams().getCobbAngle().setFirstLine(line);
		getParams().getCobbAngle().getFirstLine().setSelected(true);
		firstLineFound = true;
	}

	/**
	 * Attache une ligne existante pour creer la deuxieme
	 * @param line La seconde ligne.
	 */
	public void setSecondLine(BasicObjectLine line){
		// Clears the highlight that setFirstLine put on the first line.
		getParams().getCobbAngle().getFirstLine().setSelected(false);
		getParams().getCobbAngle().setSecondLine(line);
		secondLineFound = true;
	}

	/**
	 * Finalisation de la mesure de l'angle de Cobb
	 */
	public void finishMeasure(){
		getParams().getCobbAngle().initLabelAndArrows();
		getParams().getCobbAngle().finishCobb();
		// Only the Cobb angle object is added; the two picked lines were already on the slice.
		addBasicObject(getParams().getCobbAngle(),false);
		cobbGroup.addIndependentBasicObject(getParams().getCobbAngle().getFirstLine());
		cobbGroup.addIndependentBasicObject(getParams().getCobbAngle().getSecondLine());
		cobbGroup.addIndependentBasicObject(getParams().getCobbAngle());
		setBasicObjectsActionsProducer(); 
		// The string given to recordMeasure names this measure.
		recordMeasure("Angle between two lines");
	}

	@Override
	public void actionWhenMove(MouseEvent me){
	}

	@Override
	protected void actionWhenPressed(MouseEvent me){
	}

	@Override
	protected void actionWhenDragged(MouseEvent me){
	}

	@Override
	public int getNbOfClicks(){
		return nbOfClicks;
	}

	@Override
	public List<Action> getActions(){
		return getCommonActions();
	}

	protected void removeMoveGroups(){
		cobbGroup.clearAll();
	}

	@Override
	public ComplexObject newComplexObject(){
		return new ComplexObjectAngleBetweenLines();
	}

	protected List<MoveGroup> getMoveGroups(){

		List<ComplexObject.MoveGroup> listMoveGroup = new ArrayList<ComplexObject.MoveGroup>();
		listMoveGroup.add(cobbGroup);

		return listMoveGroup;
	}

	@Override
	public ComplexObjectAngleBetweenLinesParams getParams(){
		return (ComplexObjectAngleBetweenLinesParams)super.getParams();
	}

	@Override
	public void setParams(ComplexObjectParams complexObjectParams){
		if(complexObjectParams instanceof ComplexObjectAngleBetweenLinesParams){
			super.setParams(complexObjectParams);
		}
	}

}
