/*
 * Lets a displayed text act as a slice actor, so it takes part in mouse hit tests and tooltips.
 * Most actor callbacks are empty or return null or a default. Only getActors, getScopePriority and
 * the current flag carry behaviour.
 */
package lorratec.om.image.displayedtexts;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;

import javax.swing.JComponent;

import lorratec.om.image.ImageSlice;
import lorratec.om.image.actors.ISliceActor;

/**
 * Displayed text that is also a slice actor
 */
public abstract class DisplayedTextActor extends DisplayedText implements ISliceActor {

	private boolean isCurrent;

	public DisplayedTextActor(ImageSlice imageSlice, DisplayedTextList.Corner corner) {
		this(imageSlice, corner, 0);
	}

	public DisplayedTextActor(ImageSlice imageSlice, DisplayedTextList.Corner corner, float priority) {
		super(imageSlice, corner, priority);
	}

	@Override
	public ArrayList<ISliceActor> getActors() {
		// Appends itself to the superclass list, so the text registers as its own actor.
		ArrayList<ISliceActor> arrayList = super.getActors();
		arrayList.add(this);
		return arrayList;
	}

	@Override
	public void paint(Graphics g) {
	}

	@Override
	public void setImageSlice(ImageSlice imageSlice) {
	}

	@Override
	public void buildPopupMenu(JComponent menu, MouseEvent me) {
	}

	@Override
	public double getScopePriority(MouseEvent e) {
		// Claims the mouse with priority 1 only inside the bounds of the last paint. Bounds are
		// null before painting or after setPainted(false), which gives 0.
		Rectangle bounds = this.getBounds();
		if (bounds != null && bounds.contains(e.getPoint())) {
			return 1;
		}
		return 0;
	}

	@Override
	public double getPaintPriority() {
		return 1;
	}

	@Override
	public Cursor getActorCursor(MouseEvent e) {
		return new Cursor(Cursor.DEFAULT_CURSOR);
	}

	@Override
	public MouseMotionListener getMouseMotionListener() {
		return null;
	}

	@Override
	public MouseListener getMouseListener() {
		return null;
	}

	@Override
	public void setCurrent(boolean isCurrent) {
		this.isCurrent = isCurrent;
	}

	@Override
	public void cleanMemory() {
	}

	@Override
	public boolean isCurrent() {
		return this.isCurrent;
	}

}
