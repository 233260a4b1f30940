package lorratec.om.image.layer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import lorratec.db.TMSerialiser;
import lorratec.om.image.ImageSlice;
import lorratec.util.System_Out_Display;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.geometry.ImagePoint;

/**
 * Common display state for a graphic object, with tag-delimited stream serialisation and change
 * notification to listeners.
 */
public abstract class BasicObjectParams extends TMSerialiser {
	

	public enum BasicObjectMode {	
		NORMAL, // standard graphic object
		ERASER, // graphic object which acts as eraser
		OUTSIDEHIDDEN,
		CUSTOM // used to replace the standard mode by a custom one
	}
	
	public static class BasicObjectParamsChangedEvent extends Event {

		private final boolean changed;
		
		public BasicObjectParamsChangedEvent(Object source, boolean changed) {
			super(source);
			this.changed = changed;
		}

		protected boolean isChanged() {
			return changed;
		}
	}
	
	private static final long serialVersionUID = 201003310959L;
	
	/** tag name in serialisation */
	static final String SERIAL_TAG_NAME = "BasicObjectParams";
	
    /** the basic graphic object is displayed on all the images or only on the current image only. */
    private boolean onAllSlice = false;
	/** a factor to set the alpha channel (used while painting) */
	private float alpha = 1f;
	/** to know if te alpha channel should be used*/
	private boolean alphaEnabled = false;
	/** indique si l'objet est sélectionné */
	private boolean selected = false;
	/** Objet graphique visible à l'écran ssi true */
	private boolean visible = true;
	/** Objet graphique "actif" (sera sélectionnable si visible est true) */
	private boolean enabled = true;
	/** priorité d'affichage (0=premier à être affiché, 1=plus prioritaire pour #draw) */
	private double priorityFactor = 1.0;
	/** facteur de priorité utilisé uniquement pour la méthode #paint */
	private double paintPriority = 1.0;
	/** Mode de traitement du basic object */
	private BasicObjectMode mode = BasicObjectMode.NORMAL;
	/** SOP instance UIDs of the images where the basic object should be displayed */
	private List<String> displayedSlice = null;
	/** event producer to manage listeners*/
	private DefaultEventProducer eventProducer = new DefaultEventProducer();
	
	public BasicObjectParams() {
		
	}
	
	   /**
	    * Object creation
	    */
		public abstract BasicObjectParams createNewBasicObjectParams();
		
		/**
		 * Completing the params for the given complex object
		 */
		public abstract void finishParamsForThisComplexObject(ComplexObject complexObject);

	   /**
	    * @return if the object is currently in eraser mode
	    */
		public boolean isEraser(){
			// A null mode counts as not eraser instead of throwing.
			return this.mode==null?false:this.mode.equals( BasicObjectMode.ERASER);
		}

		/**
		 * @return the copy
		 */
		protected BasicObjectParams getCopy(ComplexObject objectOverlay) {
			// The subclass factory picks the concrete type, so subclass getCopy methods can cast
			// the result.
			BasicObjectParams copy = createNewBasicObjectParams();
			copy.setOnAllSlice(this.onAllSlice);
			copy.setAlpha(this.alpha);
			copy.setAlphaEnabled(this.alphaEnabled);
			copy.setSelected(this.selected);
			copy.setVisible(this.visible);
			copy.setEnabled(this.enabled);
			copy.setPriorityFactor(this.priorityFactor);
			// paintPriority and displayedSlice are not copied, so a copy starts with the default
			// paint priority and no slice list.
			copy.setMode(this.mode);
			// Called last because each setter above fires a changed event; this final event
			// reports the new copy as unchanged.
			copy.setChanged(false);
			return copy;
		}
		
		/**
		 * @return the string
		 */
		public String toString() {
			 StringBuilder sb = new StringBuilder("BasicObjectParams[");
			 sb.append(isOnAllSlice()).append(",");
			 sb.append(getAlpha()).append(",");
			 sb.append(isAlphaEnabled()).append(",");
			 sb.append(isSelected()).append(",");
			 sb.append(isVisible()).append(",");
			 sb.append(isEnabled()).append(",");
			 sb.append(getPriorityFactor()).append(",");
			 sb.append(getPaintPriority()).append(",");
			 sb.append(getMode());
			  sb.append("]");
			  return sb.toString();
		}  
		
		/**
		 * Writes a Boolean presence flag before the object, so a reader can tell a null object
		 * from a written one; a null object writes only the flag.
		 */
		public void writeToOOSIfExists(ObjectOutputStream oos, int streamingMethod, BasicObject basicObject) throws IOException, Exception 
		{
		    try {
		    	boolean existingObject = true;
		    	if(basicObject==null) existingObject = false;
		    	oos.writeObject(existingObject);
		    	//--we write the object only if it exists
		    	if(existingObject) basicObject.getParams().writeToOOS(oos, streamingMethod);
		    }
		    catch(IOException ioe) {
		      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - exception occurred:"+ioe.getMessage());
		      throw ioe;
		    }
		    catch(Exception e) {
		      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - Exception occurred: "+e.getMessage());
		      throw e;	
		    }
		}
		
		/**
		 * Same presence-flag layout as the BasicObject overload, for a point.
		 */
		public void writeToOOSIfExists(ObjectOutputStream oos, int streamingMethod, ImagePoint imagePoint) throws IOException, Exception 
		{
		    try {
		    	boolean existingObject = true;
		    	if(imagePoint==null) existingObject = false;
		    	oos.writeObject(existingObject);
		    	//--we write the point only if it exists
		    	if(existingObject) imagePoint.getMyTMSerialiser().writeToOOS(oos, streamingMethod);
		    }
		    catch(IOException ioe) {
		      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - exception occurred:"+ioe.getMessage());
		      throw ioe;
		    }
		    catch(Exception e) {
		      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - Exception occurred: "+e.getMessage());
		      throw e;	
		    }
		}

		/**
		 * The field order here must match the reads in fillFromOIS, including in every subclass
		 * that extends this block.
		 */
		public void writeToOOS(ObjectOutputStream oos, int streamingMethod) throws IOException, Exception 
		{
		    try {
		    	//--- Write BasicObjectParams (opening tag, values, closing tag)
		    	oos.writeObject(new TAG("s"+SERIAL_TAG_NAME));
		    	oos.writeObject(isOnAllSlice());
		    	oos.writeObject(getAlpha());
		    	oos.writeObject(isAlphaEnabled());
		    	oos.writeObject(isSelected());
		    	oos.writeObject(isVisible());
		    	oos.writeObject(isEnabled());
		    	oos.writeObject(getPriorityFactor());
		    	oos.writeObject(getPaintPriority());
		    	oos.writeObject(getMode());
		    	oos.writeObject(new TAG("e"+SERIAL_TAG_NAME));
		    }
		    catch(IOException ioe) {
		      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - exception occurred:"+ioe.getMessage());
		      throw ioe;
		    }
		    catch(Exception e) {
		      System_Out_Display.addSaveError(SERIAL_TAG_NAME+".writeToOOS - Exception occurred: "+e.getMessage());
		      throw e;	
		    }
		}
		
		public void fillFromOIS(ObjectInputStream ois, String version, String headerPath, int streamingMethod) throws IOException, ClassNotFoundException,Exception 
		{
		    try {
		    	//--- Read basicObjectParams
		    	seek(ois,"s"+SERIAL_TAG_NAME);
		    	String keyend="e"+SERIAL_TAG_NAME;
		    	setOnAllSlice((Boolean) getNextObject(ois,keyend));
		    	setAlpha((Float) getNextObject(ois,keyend));
		    	setAlphaEnabled((Boolean) getNextObject(ois,keyend));
		    	setSelected((Boolean) getNextObject(ois,keyend));
		    	setVisible((Boolean) getNextObject(ois,keyend));
		    	setEnabled((Boolean) getNextObject(ois,keyend));
		    	setPriorityFactor((Double) getNextObject(ois,keyend));
		    	setPaintPriority((Double) getNextObject(ois,keyend));
		    	setMode((BasicObjectMode) getNextObject(ois,keyend));
		    	// Moves past any extra values up to the closing tag, so the next block starts at
		    	// the right place.
		    	seek(ois,keyend);
		    }
		    	catch(IOException ioe) {
    			System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - IOException occurred: "+ioe.getMessage());
    			throw ioe;
		    	}
		    	catch(ClassNotFoundException cnfe) {
	    			System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - ClassNotFoundException occurred: "+cnfe.getMessage());
	    			throw cnfe;
		    	}
		    	catch(EndTAGException ete) {
	    			System_Out_Display.addSaveMsg(SERIAL_TAG_NAME+".fillFromOIS - End tag reached! "+ete.getMessage());
    			}
		    	catch(Exception e) {
	    			System_Out_Display.addSaveError(SERIAL_TAG_NAME+".fillFromOIS - Exception occurred: "+e.getMessage());
	    			throw e;	
		    	}
		}


	/**
	 * @return the selected
	 */
	protected boolean isSelected() {
		return selected;
	}

	/**
	 * @param selected
	 *            the selected to set
	 */
	protected void setSelected(boolean selected) {
		this.selected = selected;
		setChanged(true);
	}

	/**
	 * @return the alpha enabled
	 */
	protected boolean isAlphaEnabled() {
		return alphaEnabled;
	}

	/**
	 * @param alphaEnabled
	 *            the alpha enable to set
	 */
	protected void setAlphaEnabled(boolean alphaEnabled) {
		this.alphaEnabled = alphaEnabled;
		setChanged(true);
	}


	/**
	 * @return the alpha
	 */
	protected float getAlpha() {
		return alpha;
	}

	/**
	 * @param alpha
	 *            the alpha to set
	 */
	protected void setAlpha(float alpha) {
		this.alpha = alpha;
		setChanged(true);
	}

	/**
	 * @return the onAllImages
	 */
	protected boolean isOnAllSlice() {
		return onAllSlice;
	}

	/**
	 * @param onAllImages
	 *            the onAllImages to set
	 */
	protected void setOnAllSlice(boolean onAllImages) {
		this.onAllSlice = onAllImages;
		setChanged(true);
	}

	/**
	 * @return the visibility
	 */
	protected boolean isVisible() {
		return visible;
	}

	/**
	 * Change la visibilité
	 * 
	 * @param visible
	 */
	protected void setVisible(boolean visible) {
		// An event fires only on a real change, unlike most other setters, which fire on every
		// call.
		if (visible != this.visible) {
			this.visible = visible;
			setChanged(true);
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	protected void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			setChanged(true);
		}
	}

	/**
	 * @return the priorityFactor
	 */
	protected double getPriorityFactor() {
		return priorityFactor;
	}

	/**
	 * @param priorityFactor
	 *            the priorityFactor to set
	 */
	protected void setPriorityFactor(double priorityFactor) {
		// No changed event fires here, or in setPaintPriority.
		this.priorityFactor = priorityFactor;
	}

	protected double getPaintPriority() {
		return paintPriority;
	}

	/**
	 * 
	 * @param paintPriority
	 */
	protected void setPaintPriority(double paintPriority) {
		this.paintPriority = paintPriority;
	}

	/**
	 * @return the mode
	 */
	protected BasicObjectMode getMode() {
		return mode;
	}

	/**
	 * @param mode
	 *            the mode to set
	 */
	protected void setMode(BasicObjectMode mode) {
		this.mode = mode;
		setChanged(true);
	}

	/**
	 * Fire the event is something has changed or not
	 * @param changed
	 */
	protected void setChanged(boolean changed) {
		// An event fires on every call, for both true and false, whether or not any value differs.
		this.eventProducer.fireEvent(new BasicObjectParamsChangedEvent(this, changed));
	}

	/**
	 * @return the event producer
	 */
	protected DefaultEventProducer getEventProducer() {
		return eventProducer;
	}

	/**
	 * @param slices the SOP instance UIDs of the images to display the object on
	 */
	public void displayOnSlices(List<String> slices) {
		// The list is stored as given, not copied, so later changes by the caller affect which
		// slices are shown.
		this.displayedSlice = slices;
	}

	/**
	 * @return true if the slice is displayed according to the params
	 */
	public boolean isSliceToDisplay(ImageSlice slice) {
		// With no list or an empty list, no slice is shown.
		if(displayedSlice == null || displayedSlice.isEmpty()) return false;
		try {
			if(!displayedSlice.contains(slice.getDicomImage().getDicomHeader().getSOPInstanceUID())) return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}
}
