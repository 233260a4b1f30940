/*
 * Abstract base for drawable objects that belong to a complex object. It holds the object's
 * params, event producer, Swing action producers, actors and rendering strategy. Subclasses supply
 * params, reference points, movement, actors, actions and copies. Select, delete, change and drag
 * notifications go through the event producer. Geometry helpers pass through to the owning complex
 * object, and copying builds a clone that is added to another complex object.
 */
package lorratec.om.image.layer;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.dicomImage;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;
import lorratec.util.geometry.ImagePoint;

public abstract class BasicObject{
	
	protected BasicObjectParams params=null;
	protected DefaultEventProducer eventProducer = new DefaultEventProducer();
	protected ComplexObject complexObject = null;
	private List<ISwingActionsProducer> actionsProducers = new ArrayList<ISwingActionsProducer>();
	/**
	 * Stores the most recent drag event fired with isLastMove set. Copies made by
	 * getCopyAndAddToOverlay carry it over.
	 */
	protected Event lastMoveEvent = null;
	private List<BasicObjectActor> basicObjectActors = new ArrayList<BasicObjectActor>();
	private boolean mousePressed = false;
	protected IRenderingStrategy renderingStrategy;
	
	public abstract List<ImagePoint> getReferenceImagePoints();
	
	public List<ImagePoint> getReferenceImagePointsForRegion(){
		return getReferenceImagePoints();
	}
	
	public void removeMyEventListeners() {
		eventProducer.cleanMemory();
	}
	
	public IEventProducer getEventProducer() {
		return eventProducer;
	}
	
	public abstract void moveMe(Event<?> eventTraite, ImagePoint imagePoint, BasicObject draggedObject);
		
	public abstract BasicObjectActor createBasicObjectActor(ImageSlice imageSlice);
	
	public abstract List<Action> getActions();
	
	public abstract BasicObject copyValues(BasicObject basicObject);
	
	public BasicObjectParams getParams() {
		return params;
	}

	public void setParams(BasicObjectParams basicObjectParams) {
		this.params=basicObjectParams;
	}
	
	/**
	 * initialiseParams runs from this superclass constructor before subclass field initializers.
	 * Implementations therefore cannot rely on their own fields being set yet.
	 */
	public BasicObject() {
		params = initialiseParams();
	}

	protected abstract BasicObjectParams initialiseParams();

	public void fireSelectEvent() {
		eventProducer.fireEvent(new BasicObjectEvent.BasicObjectEventSelect(this));
	}
	
	public void fireDeleteEvent() {
		eventProducer.fireEvent(new BasicObjectEvent.BasicObjectEventDelete(this));
	}

	public void fireMoveEvent(MouseEvent e, ImagePoint displacement, boolean isLastMove) {
		fireMoveEvent(e, displacement, isLastMove, false);
	}
	
	/**
	 * The flag selects the enhancement-drag event type instead of a plain drag. Either way the
	 * event is fired before it is recorded as the last move.
	 */
	public void fireMoveEvent(MouseEvent e, ImagePoint displacement, boolean isLastMove, boolean hasToMoveOtherEnhancementObject) {
		BasicObjectEvent.BasicObjectEventDrag event;
		if (hasToMoveOtherEnhancementObject){
			event=new BasicObjectEvent.BasicObjectEventEnhancementDrag(this,e,displacement);
		} else {
			event=new BasicObjectEvent.BasicObjectEventDrag(this,e,displacement);
		}
		
		eventProducer.fireEvent(event);
		if (isLastMove){
			lastMoveEvent = event;
		}
	}
	
	public boolean isEnabled() {
		return getParams().isEnabled();
	}
	
	public void setEnabled(boolean enabled) {
		getParams().setEnabled(enabled);
	}
	
	public ComplexObject getComplexObject() {
		return complexObject;
	}
	
	/**
	 * Returns null when the object has no complex object. Otherwise the complex object computes
	 * the limit for these points.
	 */
	public ImagePoint getMaxDisplacement(List<ImagePoint> imagePoints,ImagePoint displacement) {
		if (complexObject==null)
			return null;
		return complexObject.getMaxDisplacement(imagePoints,displacement);
	}

	public ImagePoint fitInImage(ImagePoint imagePoint) {
		if (complexObject==null)
			return null;
		return complexObject.fitInImage(imagePoint);
	}
	
	/**
	 * Needs a non-null complexObject, because the chain is dereferenced without a check.
	 */
	public dicomImage getDicomImage() {
		return complexObject.getObjectOverlayParams().getObjectReferences().getDicomImage();
	}
	
	/**
	 * Builds a new list each call by joining the actions of every registered producer, in
	 * registration order.
	 */
	public List<Action> getCommonActions(){
		List<Action> commonActions = new ArrayList<Action>();
		for (ISwingActionsProducer actionsProducer : actionsProducers){
			commonActions.addAll(actionsProducer.getActions());
		}
		return commonActions;
	}
	
	/**
	 * Duplicates, judged by contains and so by equals, are ignored.
	 */
	public void addActionsProducer(ISwingActionsProducer actionProducer){
		if (!actionsProducers.contains(actionProducer))
			actionsProducers.add(actionProducer);
	}
	
	public void removeAllActionsProducer(){
		actionsProducers.clear();
	}
	
	/**
	 * Listeners receive a change event after the selection flag is stored in params.
	 */
	public void setSelected(boolean selected){
		getParams().setSelected(selected);
		eventProducer.fireEvent(new BasicObjectEvent.BasicObjectEventChange(this));
	}
	
	public ComplexObjectParams.ComplexObjectWidthStyle getWidthStyle(){
		return complexObject.getObjectOverlayParams().getWidthStyle();
	}
	
	public BasicObject getCopyAndAddToOverlay(ComplexObject objectOverlay) {
		return getCopyAndAddToOverlay(objectOverlay, false, null);
	}
	
	public BasicObject getCopyAndAddToOverlay(ComplexObject objectOverlay, ImageSlice currentImageSlice) {
		return getCopyAndAddToOverlay(objectOverlay, false, currentImageSlice);
	}

	/**
	 * Params are copied for the target complex object before the null check. A null object copy
	 * returns null and nothing is added. The copy is added to the complex object first; then it
	 * receives the last move event, the copied params and the same rendering strategy reference as
	 * this object.
	 */
	public BasicObject getCopyAndAddToOverlay(ComplexObject objectOverlay, boolean linkedBasicObject, ImageSlice currentImageSlice) {		
		BasicObject copy = getObjectCopy(objectOverlay, currentImageSlice);
		BasicObjectParams paramsCopy = getParams().getCopy(objectOverlay);
		if (copy == null)
			return null;
		objectOverlay.addBasicObject(copy, linkedBasicObject);
		copy.lastMoveEvent = this.lastMoveEvent;
		copy.setParams(paramsCopy);
		copy.renderingStrategy = this.renderingStrategy;
		return copy;
	}
	
	public abstract BasicObject getObjectCopy(ComplexObject objectOverlay, ImageSlice currentImageSlice);
	
	protected boolean isMousePressed() {
		return mousePressed;
	}

	protected void setMousePressed(boolean mousePressed) {
		this.mousePressed = mousePressed;
	}
	
	/**
	 * Alpha is switched on in params before its value is set, so setting an alpha always enables
	 * it.
	 */
	public void setAlpha(float alpha){
		getParams().setAlphaEnabled(true);
		getParams().setAlpha(alpha);
	}

	/**
	 * Returns the internal list itself, so changes a caller makes to it change this object's
	 * actors.
	 */
	public List<BasicObjectActor> getBasicObjectActors() {
		return basicObjectActors;
	}
	
	/**
	 * An actor that is already present by equals is not added again.
	 */
	public void addActor(BasicObjectActor actor){
		if (!basicObjectActors.contains(actor))
			basicObjectActors.add(actor);
	}
	
	public void removeActor(BasicObjectActor actor){
		basicObjectActors.remove(actor);
	}
	
	public IRenderingStrategy getRenderingStrategy(){
		return renderingStrategy;
	}
	
	public void setRenderingStrategy(IRenderingStrategy renderingStrategy){
		this.renderingStrategy = renderingStrategy;
	}
	
	public boolean hasActionProducer() {
		return (actionsProducers.size() > 0)?true:false;
	}
	
	public boolean isSliceToDisplay(ImageSlice imageSlice) {
		return getParams().isSliceToDisplay(imageSlice);
	}

	

}
