/*
 * Displays a lesion as a 255 by 255 panel that draws its thumbnail, decoded from JPEG bytes, with
 * a toolbox at the top and an information panel at the bottom. These two overlays are shown only
 * while the pointer is over the panel. A toolkit-wide AWT listener, registered in addNotify and
 * removed in removeNotify, computes that hover state from screen geometry. A left click selects
 * the lesion through the client and a double click also opens the corresponding series. Selection
 * changes the border colour, and each move of a selected panel fires a ScrollViewportEvent.
 */
package com.lorratec.gui;

import com.lorratec.action.OpenCorrespondingSeriesAction;
import com.lorratec.client.MeasureTrackerClient;
import com.lorratec.event.ScrollViewportEvent;
import com.lorratec.model.MeasureTrackerEntry;
import com.lorratec.model.MeasureTrackerLesion;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ColorModel;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import lorratec.awt.GBC;
import lorratec.awt.actions.Action;
import lorratec.om.image.ImageUtilities;

/**
 * Represents an view for a lesion.
 */
public class LesionView extends JPanel {
	/**
	 * The default size of a Lesion View.
	 */
	public static final int LESION_VIEW_SIZE = 256;

	public static final Color BORDER_COLOR = Color.WHITE;

	/**
	 * The managed lesion.
	 */
	private MeasureTrackerLesion lesion;

	/**
	 * The entry related to this lesion.
	 */
	private MeasureTrackerEntry entry;

	/**
	 * Lesion informations.
	 */
	private LesionInformations informations;

	/**
	 * The toolbox.
	 */
	private LesionToolbox toolbox;

	/**
	 * The open action.
	 */
	private Action openAction;
	
	private AWTEventListener globalListener;
	
	private Image displayedImage;
	
	private Image nonTargetImage;
	
	private boolean isMouseOver = false;
	
	private boolean isSelected;

	/**
	 * Default constructor.
	 * 
	 * @param lesion
	 *            The managed lesion.
	 */
	public LesionView(MeasureTrackerLesion lesion, MeasureTrackerEntry entry) {
		// Both arguments must be non-null; otherwise IllegalArgumentException is thrown and
		// nothing is built.
		if (lesion != null && entry != null) {
			this.lesion = lesion;
			this.entry = entry;
			// Listening at toolkit level sees every mouse event in the application, so hover is
			// decided by whether the pointer's screen position lies in this panel's screen bounds
			// rather than by enter and exit events on the panel.
			this.globalListener = new AWTEventListener() {
				public void eventDispatched(AWTEvent event) {
					if(event instanceof MouseEvent) {
						MouseEvent me = (MouseEvent) event;
						boolean isInScope = isInScope(me.getLocationOnScreen());
						LesionView.this.isMouseOver = isInScope;
						// informations and toolbox are created in buildGUI, which runs before
						// addNotify can register this listener.
						informations.setVisible(isInScope);
						toolbox.setVisible(isInScope);
					}
				} 
			};
			openAction = new OpenCorrespondingSeriesAction(this.lesion);
			addMouseListener(new LesionViewMouseAdapter());
			buildGUI();
			// Sets isSelected to false and replaces the border made in buildGUI with a fresh
			// unselected border.
			setSelected(false);
		} else {
			throw new IllegalArgumentException("The provided lesion cannot be null !");
		}
	}

	public MeasureTrackerLesion getLesion() {
		return lesion;
	}

	/**
	 * Build the content of this panel.
	 */
	private void buildGUI() {
		// One pixel less than LESION_VIEW_SIZE in each direction, that is 255 by 255.
		Dimension dim = new Dimension(LESION_VIEW_SIZE - 1,
				LESION_VIEW_SIZE - 1);
		this.setSize(dim);
		this.setPreferredSize(dim);
		this.setOpaque(false);
		this.setBorder(BorderFactory.createLineBorder(MeasureTrackerLookAndFeel.BORDER_COLOR));
		this.setLayout(new GridBagLayout());
		
		// The thumbnail is decoded once here; paintComponent only scales the stored image.
		displayedImage = ImageUtilities.createImageFromJPEGByteArray(lesion.getThumbnail().getDatas());
		// Creates a NonTargetImage to be displayed
		FilteredImageSource filteredSrc = new FilteredImageSource(displayedImage.getSource(), new NonTargetLesionEffectFilter());
		// Holds a copy of the thumbnail at 40 percent of its original opacity, produced through
		// NonTargetLesionEffectFilter.
		nonTargetImage = Toolkit.getDefaultToolkit().createImage(filteredSrc);

		toolbox = new LesionToolbox(lesion);
		// The toolbox sits in row 0 anchored to the top right, and the information panel in row 1
		// anchored to the bottom, filling horizontally with 5-pixel insets on the left, bottom and
		// right; equal vertical weights split the height between the two rows.
		GBC gbc = new GBC(0, 0).setAnchor(GridBagConstraints.FIRST_LINE_END).setWeight(1, 0.5);
		add(toolbox, gbc);
		
		informations = new LesionInformations(lesion);
		gbc = new GBC(0, 1).setAnchor(GridBagConstraints.PAGE_END).setWeight(1, 0.5).setFill(
				GridBagConstraints.HORIZONTAL).setInsets(0, 5, 5, 5);
		add(informations, gbc);
		
		updateTargetStatus();
		
		if(isSelected) {
			System.out.println("ICIIIIII");
			MeasureTrackerClient.getInstance().getEventProducer().fireEvent(
			          new ScrollViewportEvent(this, lesion));
		}
		
		// Each time layout moves the panel while it is selected, the scroll event is fired again
		// so the viewport can follow the lesion's new position.
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				if(isSelected) {
					MeasureTrackerClient.getInstance().getEventProducer().fireEvent(
					          new ScrollViewportEvent(LesionView.this, lesion));
				}
			}
		});
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (lesion != null) {
			Image img = displayedImage;
			// The image is stretched to the panel's current size whatever its own aspect ratio.
			g.drawImage(img, 0, 0, (int) getSize().getWidth(), (int) getSize()
					.getHeight(), null);
		}
	}
	
	/**
	 * Returns false whenever the panel or the client window is hidden, or no window exists, which
	 * keeps the overlays hidden in those cases.
	 */
	private boolean isInScope(Point p) {
		MeasureTrackerWindow window = MeasureTrackerClient.getInstance().getWindow();
		if(this.isVisible() && window != null && window.isVisible()) {
			// For a panel at screen point (100, 200) of size 255 by 255, pointer positions with x
			// from 100 to 354 and y from 200 to 454 count as in scope.
			Rectangle bounds = new Rectangle(getLocationOnScreen(), getSize());
			return bounds.contains(p);
		}
		return false;
	}

	/**
	 * MouseAdapter for this LesionView. The goal is to add the ability to
	 * double click on the LesionView.
	 */
	public class LesionViewMouseAdapter extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			if (e.getButton() == MouseEvent.BUTTON1) {
				// The first click of a double click already selected the lesion with a click count
				// of 1; the second click runs the open action with a null event and then selects
				// again.
				if (e.getClickCount() == 2 && openAction != null) {
					openAction.actionPerformed(null);
				}
				MeasureTrackerClient.getInstance().selectLesion(lesion);
			}
		}
	}
	
	/**
	 * Updates lesion informations.
	 */
	public void updateLesionInformations() {
		informations.updateLesionInformations();
	}
	
	public void updateTargetStatus() {
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		// Motion events are included so hover updates while the pointer moves, not only on presses
		// and releases.
		long eventMask = AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK;
		Toolkit.getDefaultToolkit().addAWTEventListener(globalListener, eventMask);
	}
	
	@Override
	public void removeNotify() {
		super.removeNotify();
		// The toolkit keeps registered listeners until they are removed, so this pairing with
		// addNotify stops hover updates once the panel leaves the component hierarchy.
		Toolkit.getDefaultToolkit().removeAWTEventListener(globalListener);
	}

	public boolean isSelected() {
		return isSelected;
	}
	
	/**
	 * A new line border is created on every call, using the selected colour when true and the
	 * normal colour when false.
	 */
	public void setSelected(boolean isSelected) {
		this.isSelected = isSelected;
		Border border = BorderFactory.createLineBorder(this.isSelected ? 
				MeasureTrackerLookAndFeel.SELECTED_BORDER_COLOR : 
					MeasureTrackerLookAndFeel.BORDER_COLOR);
		this.setBorder(border);
	}
	
	/**
	 * An effect applied to non target lesions.
	 */
	private static class NonTargetLesionEffectFilter extends RGBImageFilter {
		public NonTargetLesionEffectFilter() {
			// The filter's operation does not depend on the
			// pixel's location, so IndexColorModels can be
			// filtered directly.
			canFilterIndexColorModel = true;
		}
		
		/**
		 * The pixel position is ignored and only alpha changes; for example alpha 255 becomes
		 * (int)(255 * 0.4) = 102, while red, green and blue are kept.
		 */
		public int filterRGB(int x, int y, int rgb) {
			ColorModel cm = ColorModel.getRGBdefault();
			int alpha = cm.getAlpha(rgb);
			int red = cm.getRed(rgb);
			int green = cm.getGreen(rgb);
			int blue = cm.getBlue(rgb);

			// Modify the alpha channel value
			return (((int)(alpha * 0.4)) << 24) | (red << 16) | (green << 8) | blue;
		}
	}
}
