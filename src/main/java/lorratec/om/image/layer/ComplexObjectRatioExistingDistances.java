package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * Ratio between two existing distances. Thus, two existing objects of type BasicObjectDistance are needed.
 * 
 */
public class ComplexObjectRatioExistingDistances extends ComplexObjectRatioDistances {

	/**
	 * ComplexObjectRatioExistingDistances needs 2 clicks to be drawn : 1 click per existing line. Two lines are
	 * necessary to form a BasicObjectRatioDistances object
	 */
	private static int nbOfClicks = 2;

	private MoveGroup ratioGroup = new MoveGroup(this);

	private boolean firstLineFound = false;

	private boolean secondLineFound = false;

	@Override
	public void actionWhenClick(MouseEvent me) {
		if ((currentImageSlice != null)) {
			// The first pick happens when nbClicks is one below nbOfClicks. Each miss raises
			// nbOfClicks by one, so the next click is again a first pick: after one miss,
			// nbOfClicks is 3 and nbClicks 2 matches 3-1.
			if (nbClicks == nbOfClicks - 1) {
				if (currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor) {
					BasicObjectActor basicObjectActor = (BasicObjectActor) currentImageSlice.getActorsList().getCurrentActor();
					if (basicObjectActor.getRelatedBasicObject() instanceof BasicObjectLine) {
						if (basicObjectActor.getRelatedBasicObject().getComplexObject() instanceof ComplexObjectDistance) {
							firstDistance = ((ComplexObjectDistance) basicObjectActor.getRelatedBasicObject().getComplexObject())
									.getBasicDistance();
							firstDistance.setSelected(true);
							firstLineFound = true;
						}
					}
				}
				// If the user did not select a line, one more click is awaited to pick the first line.
				if (!firstLineFound) {
					nbOfClicks++;
				}
			} else if (nbClicks == nbOfClicks) {
				if (currentImageSlice.getActorsList().getCurrentActor() instanceof BasicObjectActor) {
					BasicObjectActor basicObjectActor = (BasicObjectActor) currentImageSlice.getActorsList().getCurrentActor();
					if (basicObjectActor.getRelatedBasicObject() instanceof BasicObjectLine) {
						if (basicObjectActor.getRelatedBasicObject().getComplexObject() instanceof ComplexObjectDistance) {
							BasicObjectDistance distance = ((ComplexObjectDistance) basicObjectActor.getRelatedBasicObject()
									.getComplexObject()).getBasicDistance();
							// Picking the same distance twice is not accepted as the second line.
							if (distance != firstDistance) {
								firstDistance.setSelected(false);
								secondDistance = distance;
								secondLineFound = true;
							}
						}
					}
				}
				// If the user did not select an adequate line, one more click is awaited to pick the second line.
				if (!secondLineFound) {
					nbOfClicks++;
				} else {
					ratioDistances = new BasicObjectRatioDistances(firstDistance, secondDistance, this);
					ratioDistances.finishRatio();
					addBasicObject(ratioDistances, false);
					ratioGroup.addIndependentBasicObject(firstDistance);
					ratioGroup.addIndependentBasicObject(secondDistance);
					ratioGroup.addIndependentBasicObject(ratioDistances);
					setBasicObjectsActionsProducer();
					// The count is restored to 2, since the static field is shared with the next
					// instance.
					nbOfClicks = 2;
					recordMeasure("Ratio between two existing distances");
				}
			} else {
				// Any other count restarts the picking from the beginning.
				nbClicks = 0;
				nbOfClicks = 2;
			}

		}
	}

	@Override
	public void actionWhenMove(MouseEvent me) {
		// IGNORE

	}

	/**
	 * Returns the nbOfClicks attribute
	 * 
	 * @return Returns the nbOfClicks.
	 */
	@Override
	public int getNbOfClicks() {
		return nbOfClicks;
	}

	@Override
	protected void removeMoveGroups() {
		// Also clears the inherited distance groups, even though getMoveGroups returns only
		// ratioGroup.
		super.removeMoveGroups();
		ratioGroup.clearAll();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#newComplexObject()
	 */
	@Override
	public ComplexObject newComplexObject() {
		return new ComplexObjectRatioExistingDistances();
	}

	/**
	 * @see lorratec.om.image.layer.ComplexObject#getMoveGroups()
	 */
	@Override
	protected List<MoveGroup> getMoveGroups() {
		List<MoveGroup> groups = new ArrayList<>();
		groups.add(ratioGroup);
		return groups;
	}

}
