package lorratec.om.image.layer.quicktext;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import lorratec.awt.ViewerManager;
import lorratec.awt.actions.Action;
import lorratec.measure.tmr.events.RemoveMeasureEvent;
import lorratec.net.ClientSessionManager;
import lorratec.net.LoginEvent;
import lorratec.om.image.ImageSliceViewer;
import lorratec.om.image.Info;
import lorratec.om.image.layer.ComplexObjectQuickLabel;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.IEventProducer;

/**
 * Manager used to manage the way Quick Text labels are generated
 */

public class QuickLabelSequenceManager implements IEventListener
{
	/**
	 * Lazily created singleton without synchronization, so getInstance is meant to be called from
	 * one thread.
	 */
	private static QuickLabelSequenceManager instance = null;
	private QuickLabelSequenceGenerator sequenceGenerator = null;
	private List<QuickLabelSequenceGenerator> generators = new ArrayList<QuickLabelSequenceGenerator>();
	private List<SequenceGeneratorRecord> complexObjects = new ArrayList<SequenceGeneratorRecord>();
	private boolean isInitialized = false;
	private IEventProducer eventProducer = new DefaultEventProducer();
	
	private QuickLabelSequenceManager()
	{
		// By default, we use a numeric sequence
		sequenceGenerator = new QuickLabelSequenceGeneratorNumeric();
		
		// Registers for login, viewer removal and preset dialog close events; see eventReceived
		// for how each is handled.
		initAvailableSequenceGenerators();
		
		ClientSessionManager.getEventProducer().addEventListener(this);
		ViewerManager.getEventProducer().addEventListener(this);
		CustomSequenceLabelManagerDialog.getEventProducer().addEventListener(this);
	}

	public static QuickLabelSequenceManager getInstance()
	{
		if (instance == null)
		{
			instance = new QuickLabelSequenceManager();
		}
		return instance;
	}
	
	/**
	 * @return The first text generated from the sequence generator
	 * @throws IllegalArgumentException If the generator used isn't initialized
	 */
	public String getText()
	{
		if (sequenceGenerator != null)
		{
			// Marks that a label has been produced since the last reset; until then
			// setCurrentPosition and increment are ignored, so the first label stays at position
			// 0.
			isInitialized = true;
			return sequenceGenerator.getText();
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	/**
	 * @return The color to use from the sequence generator
	 * @throws IllegalArgumentException If the generator used isn't initialized
	 */
	public Color getFontColor()
	{
		if (sequenceGenerator != null)
		{
			return sequenceGenerator.getFontColor();
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	/**
	 * @return The font size factor to use from the sequence generator
	 * @throws IllegalArgumentException If the generator used isn't initialized
	 */
	public double getFontSizeFactor()
	{
		if (sequenceGenerator != null)
		{
			return sequenceGenerator.getFontSizeFactor();
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	public int getCursorTruncatedTextLength()
	{
		if (sequenceGenerator != null)
		{
			return sequenceGenerator.getCursorTruncatedTextLength();
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	/**
	 * Force the current position of the provided sequence generator
	 * 
	 * @param position The position to set
	 * @throws IllegalArgumentException If the generator used isn't initialized
	 */
	public void setCurrentPosition(int position)
	{
		if (sequenceGenerator != null)
		{
			// Silently ignored before the first getText after a reset, but the method still
			// returns without throwing.
			if (isInitialized)
			{
				sequenceGenerator.setCurrentPosition(position);
			}
			
			return;
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	/**
	 * Increment the current position of the provided sequence generator
	 * 
	 * @throws IllegalArgumentException If the generator used isn't initialized
	 */
	public void increment()
	{
		if (sequenceGenerator != null)
		{
			if (isInitialized)
			{
				sequenceGenerator.incrementCurrentPosition();
			}
			
			return;
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	/**
	 * Initialized the provided sequence generator
	 * 
	 * @throws IllegalArgumentException If the generator used isn't initialized
	 */
	public void reset()
	{
		if (sequenceGenerator != null)
		{
			sequenceGenerator.resetPosition();
			
			complexObjects.clear();
			
			isInitialized = false;
			
			return;
		}
		
		throw new IllegalArgumentException("The quick label sequence generator isn't initialized."); //$NON-NLS-1$
	}
	
	/**
	 * Set the provided {@link QuickLabelSequenceGenerator} as used. Furthermore, 
	 * reset the provided generator.
	 * 
	 * @param sequenceGenerator The sequence generator to used
	 */
	public void setCurrentSequenceGenerator(QuickLabelSequenceGenerator sequenceGenerator)
	{
		if (sequenceGenerator != null)
		{
			this.sequenceGenerator = sequenceGenerator;
			// Switching generator always restarts its position and drops the undo history of
			// placed labels.
			reset();
		}
		else
		{
			throw new IllegalArgumentException("The provided QuickLabelSequenceGenerator to used cannot be null."); //$NON-NLS-1$
		}
	}
	
	/**
	 * @return The name of the currently user sequence generator
	 */
	public String getCurrentSequenceGeneratorName()
	{
		if (sequenceGenerator != null)
		{
			return sequenceGenerator.getName();
		}
		
		return null;
	}
	
	/**
	 * Given that complex quick labels are placed sequentially, it's hard to predict a given position
	 * it will be used. Therefore, the popup menu showing available sequence is not able to show the current slide
	 * in the center. The following method will return a list of information needed by the popup menu to disable existing sequence outside the wanted range. 
	 * 
	 * @param range Range around the current slide
	 * @return List of information needed to build the selection in the popup menu
	 */
	public List<QuickLabelSequencePopupMenuSelectionInformation> getVisibleRangeSelection(int range)
	{
		if (sequenceGenerator != null)
		{
			return sequenceGenerator.getVisibleRangeSelection(range);
		}
		
		return new ArrayList<QuickLabelSequencePopupMenuSelectionInformation>();
	}

	/**
	 * @return a list of available {@link QuickLabelGeneratorAction}
	 */
	public List<Action> getQuickLabelSequenceGeneratorActions(ImageSliceViewer isv, boolean isAutomaticIncrement)
	{
		List<Action> actions = new ArrayList<Action>();
		
		for (QuickLabelSequenceGenerator seq : generators)
		{
			// Each action gets its own copy so selecting one does not share position state with
			// the listed generator; Preset copies share the same preset object.
			actions.add(new QuickLabelGeneratorAction(isv, seq.getCopy(), isAutomaticIncrement));
		}
		
		return actions;
	}
	
	/**
	 * Add a new projected measure created from a quick text generation
	 * 
	 * @param obj The object to add
	 * @param isIncremented True if the object has been already incremented (happen with the complex quick labels), False otherwise.
	 */
	public void addComplexObject(ComplexObjectQuickLabel obj, boolean isIncremented)
	{
		// Records the position the label was generated from; when the caller has already
		// incremented, the position is stepped back by one, e.g. 5 becomes 4.
		int counter = sequenceGenerator.getCurrentPosition();
		
		if (isIncremented)
		{
			counter--;
		}
		
		complexObjects.add(new SequenceGeneratorRecord(obj, counter));
	}
	
	/**
	 * Remove the last projected measure generated.
	 */
	public void removeLastObject()
	{
		// Undo of the most recent label only; does nothing when no labels are recorded since the
		// last reset.
		if (!complexObjects.isEmpty())
		{
			SequenceGeneratorRecord record = complexObjects.get(complexObjects.size() - 1);
			ComplexObjectQuickLabel lastObj = record.getObject();
			int counter = record.getCounter();

			lastObj.removeMe();
			// The object is detached, flagged deleted and announced before its record is dropped,
			// then the slice is repainted.
			lastObj.getDataModel().setDeleted("1"); //$NON-NLS-1$
			lastObj.getImageSlice().getEventProducer().fireEvent(new RemoveMeasureEvent(lastObj));
			
			complexObjects.remove(record);
			
			lastObj.getImageSlice().repaint();
			
			// After removal, set again the counter to the return number
			sequenceGenerator.setCurrentPosition(counter);
		}
	}

	/**
	 * @return the cursor representing the quick text
	 */
    public Cursor getCursor()
    {
    	Cursor cursor = null;
    	
    	// Manual entry has no known text in advance, so it gets the default cursor instead of a
    	// text image.
    	if (!(sequenceGenerator instanceof QuickLabelSequenceGeneratorCustom))
    	{
	    	Toolkit tk = Toolkit.getDefaultToolkit();
	    	Dimension dim = tk.getBestCursorSize(32,32);
	    	BufferedImage image = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
	    	
	    	// For a Custom generator this would open the input dialog, which is why that type is
	    	// excluded above; it also sets isInitialized.
	    	String text = getText();
	    	
			int cursorTruncatedTextLength = getCursorTruncatedTextLength();
			// Zero or negative disables truncation; with length 3, "Liver" becomes "Liv.".
			if (cursorTruncatedTextLength > 0 && text.length() > cursorTruncatedTextLength)
			{
				text = text.substring(0, cursorTruncatedTextLength) + "."; //$NON-NLS-1$
			}
	    	
	    	Graphics2D g = image.createGraphics();
	    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    	g.setFont(g.getFont().deriveFont(20.0f));
	    	
	    	Point center = new Point(dim.width / 2, dim.height / 2);
	    	// The text baseline sits 9 pixels below the centre so 20-point text is roughly centred
	    	// vertically.
	    	Point textPosition = new Point(1, center.y + 9);
	        g.setColor(Color.BLACK);
	        // Four black copies offset by one pixel form an outline so the white text stays
	        // readable on any image.
	        g.drawString(text, textPosition.x - 1, textPosition.y);
	        g.drawString(text, textPosition.x + 1, textPosition.y);
	        g.drawString(text, textPosition.x, textPosition.y - 1);
	        g.drawString(text, textPosition.x, textPosition.y + 1);
	        g.setColor(Color.WHITE);
	        g.drawString(text, textPosition.x, textPosition.y);
	        
	        g.dispose();

	    	// The hotspot is the image centre.
	    	cursor = tk.createCustomCursor(image, center, "quickLabel"); //$NON-NLS-1$
    	}
    	else
    	{
    		cursor = new Cursor(Cursor.DEFAULT_CURSOR);
    	}
    	
        return cursor;
    }
    
    /**
     * Init available sequence generator.
     */
    private void initAvailableSequenceGenerators()
    {
    	// Rebuilds from scratch so presets removed or renamed since the last call disappear; Alpha
    	// and Numeric always come first.
    	generators.clear();
    	
    	// First add the two static generators
    	generators.add(new QuickLabelSequenceGeneratorAlpha());
    	generators.add(new QuickLabelSequenceGeneratorNumeric());
    	
    	// Then add the dynamic generators
    	List<Info> presets = CustomSequenceGeneratorPresetManager.getPresetManager().getAllPreset();
    	if (presets != null && !presets.isEmpty())
    	{
	    	for (Info preset : presets)
	    	{
	    		// Entries of other Info types are skipped.
	    		if (preset instanceof CustomSequenceGeneratorPreset)
	    		{
	    			generators.add(new QuickLabelSequenceGeneratorPreset((CustomSequenceGeneratorPreset)preset));
	    		}
	    	}
    	}
    }
    
    public IEventProducer getEventProducer()
    {
    	return eventProducer;
    }
    
	@Override
	public void eventReceived(Event<?> event)
	{
		if (event instanceof LoginEvent)
		{
			initAvailableSequenceGenerators();
		}
		else if (event instanceof ViewerManager.RemoveViewerEvent)
		{
			// Clears the position and label history only when the last viewer closes.
			if (ViewerManager.getNumberOfOpenedViewers() == 0)
			{
				reset();
			}
		}
		else if (event instanceof CustomSequenceLabelManagerDialog.CloseCustomLabelPresetDialogEvent)
		{
			initAvailableSequenceGenerators();
		}
	}
	
	/**
	 * Pairs a placed label with the sequence position to return to when it is undone.
	 */
	private static class SequenceGeneratorRecord
	{
		private int counter = 0;
		private ComplexObjectQuickLabel obj;
		
		public SequenceGeneratorRecord(ComplexObjectQuickLabel obj, int counter)
		{
			this.counter = counter;
			this.obj = obj;
		}
		
		public ComplexObjectQuickLabel getObject()
		{
			return obj;
		}
		
		public int getCounter()
		{
			return counter;
		}
	}
}
