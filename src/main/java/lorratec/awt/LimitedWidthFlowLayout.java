package lorratec.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * FlowLayout that wraps rows at a maximum width taken from the container's own size or from a
 * linked parent once it is shown, so the preferred height grows with the number of wrapped rows.
 */
public class LimitedWidthFlowLayout extends FlowLayout {
	/**
	 * Maximum width used in layout constraints.
	 */
	protected int maxWidth = -1;
	/**
	 * This container is linked to the parent container. It will listen event to recalculate maximum width
	 * when parent container is shown.
	 */
	private Container target;
	/**
	 * Parent container to link together. Showing it will trigger maximum width 
	 * recalculation.
	 */
	private Container parent;

	/**
	 * Boolean flag prevent stack overflow error.
	 */
	private boolean validating = false;

	public LimitedWidthFlowLayout(final Container target) {
		this(target,target);
	}
	public LimitedWidthFlowLayout(final Container target, final Container parent) {
		super();
		this.target = target;		
		setParent(parent);
	}
	public void setParent(Container parent){
		// A listener is added only when the parent changes; setting the same parent again adds
		// nothing, but earlier parents keep their listener.
		if(parent != null && this.parent != parent){
			this.parent = parent;
			final Container parentContainer = parent;
			parent.addComponentListener(new ComponentListener(){
				@Override
				public void componentHidden(ComponentEvent arg0) {			
				}
				@Override
				public void componentMoved(ComponentEvent arg0) {			
				}
				@Override
				public void componentResized(ComponentEvent arg0) {			
				}
				@Override
				public void componentShown(ComponentEvent arg0) {
					Rectangle bounds = parentContainer.getBounds();
					// Smallest of target maximum, parent maximum and parent's current width.
					int width = Math.min(target.getMaximumSize().width,Math.min(parentContainer.getMaximumSize().width, bounds.width));
					if(width != maxWidth){// wait until parent open to constraint view components
						setMaxWidth(width);
					}
				}				
			});
		}
	}
	public void setMaxWidth(int maxWidth){
		if(logId!=null){
			System.out.println("setMaxWidth:"+maxWidth);
		}
		// The validating flag stops re-entry: validate() calls layoutContainer, which calls back
		// here; non-positive widths are ignored so an unsized container keeps the last limit.
		if(maxWidth > 0 && this.maxWidth!=maxWidth && !validating){
			this.maxWidth = maxWidth;
			try{
				validating=true;
				// revalidate all windows
				getTopLevelComponent(target).invalidate();
				getTopLevelComponent(target).validate();		
			}finally{
				validating=false;
			}
		}
	}
	/**
	 * Walks up to the root with no parent, usually the window, so the whole tree is revalidated.
	 */
	protected static Component getTopLevelComponent(Component comp){
		if(comp.getParent()==null){
			return comp;
		}
		return getTopLevelComponent(comp.getParent());
	}
	public Dimension preferredLayoutSize(Container target) {
		// -1 means no width known yet, so plain FlowLayout sizing applies.
		if(maxWidth==-1){
			return super.preferredLayoutSize(target);
		}
		Dimension dim;
		synchronized (target.getTreeLock()) {
			setParent(target.getParent());
			dim = new Dimension(0, 0);
			int nmembers = target.getComponentCount();
			boolean firstVisibleComponent = true;
			int resultWidth=0,  resultHeight=0;
			Insets insets = target.getInsets();

			// Usable row width, e.g. maxWidth 300, insets 5+5, hgap 5 gives 300-10-10 = 280.
			int max = Math.min(target.getMaximumSize().width, maxWidth)
			- insets.left - insets.right - getHgap()*2;
			for (int i=0; i<nmembers; i++) {
				Component component = target.getComponent(i);
				if (component.isVisible()) {
					Dimension preferred = component.getPreferredSize();
					// Wrap before this component; a single component wider than max still takes a
					// row of its own.
					if (dim.width + preferred.width > max) {
						// don't exceed maxWidth
						resultWidth = Math.max(max, resultWidth);
						dim.width = 0;
						resultHeight += dim.height + getVgap();
						dim.height = 0;
					}
					if (firstVisibleComponent) {
						firstVisibleComponent = false;
					} else if (dim.width != 0) { 
						dim.width += getHgap();
					}
					dim.width += preferred.width;
					dim.height = Math.max(dim.height, preferred.height);
					resultWidth = Math.max(resultWidth, dim.width);
				}
			}
			resultHeight+=dim.height;
			dim.width = resultWidth + insets.left + insets.right + getHgap()*2; 
			dim.height = resultHeight + insets.top + insets.bottom + getVgap()*2;
			if(logId!= null){
				System.out.println(logId+ " Dim pref: "+dim+" - "+maxWidth);

			}
		}

		return dim;
	} 

	public Dimension minimumLayoutSize(Container target) {
		if(maxWidth==-1){
			return super.minimumLayoutSize(target);
		}else{			
			// With a width limit the minimum equals the wrapped preferred size, so the container
			// is never given less height than its rows need.
			return preferredLayoutSize(target);
		}
	} 


	/**
	 * Lays out the container. This method lets each component take 
	 * its preferred size by reshaping the components in the 
	 * target container in order to satisfy the alignment of 
	 * this <code>FlowLayout</code> object. 
	 *
	 * @param target the specified component being laid out. 
	 * @see Container
	 * @see       java.awt.Container#doLayout
	 */
	public void layoutContainer(Container target) {
		Dimension targetSize = target.getSize();
		// The current width becomes the new limit before laying out, so the next preferred size
		// query wraps to it.
		setMaxWidth(targetSize.width);
		if(logId!= null){
			System.out.println(logId+ "Dim when layout: "+ target.getBounds()+" - "+maxWidth);
		}
		super.layoutContainer(target);
	} 
	/**
	 * Optional settings to debug layout.
	 */
	public String logId = null;	

	public void setLogId(String logId){
		this.logId = logId;
	}	
}
