/*
 * Keeps the actors drawn on one image slice, paints them, and routes mouse input to whichever one
 * is current. Mouse moves and clicks call updateCurrentActor, which asks every actor for a scope
 * priority and makes the highest scorer current. setCurrentActor then moves the slice's tooltip
 * registration and keyboard bindings from the old actor to the new one and fires an
 * ActorListEvent. The other mouse handlers forward to the current actor's listeners, and drag,
 * press and release also fire ActorEvents. Reads work on copies taken under a lock on the list, so
 * actors can be added or removed while painting or picking.
 */
package lorratec.om.image.actors;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.ToolTipManager;

import org.slf4j.Logger;

import lorratec.awt.IActionProvider;
import lorratec.om.image.ImageSlice;
import lorratec.om.image.layer.BasicObjectActor;
import lorratec.util.VectorUtilities;
import lorratec.util.event.DefaultEventProducer;
import lorratec.util.event.Event;
import lorratec.util.event.IEventProducer;

public class SliceActorList implements IActionProvider {

	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	/**
	 * Ordered by the paint-priority comparator in addActor; guarded by its own monitor, and
	 * replaced by the list that addActor returns.
	 */
	private List<ISliceActor> actors = new ArrayList<ISliceActor>();
	ImageSlice imageSlice;
	protected ISliceActor currentActor;
	/**
	 * Set by every drag and cleared by updateCurrentActor, so a drag that leaves the component
	 * keeps its current actor in onMouseExited.
	 */
	protected boolean isDragging;
	private DefaultEventProducer eventProducer = new DefaultEventProducer();

	/**
	 * Fired only when the current actor really changes, carrying the mouse event that caused the
	 * change.
	 */
	public static class ActorListEvent extends Event {
		private final MouseEvent mouseEvent;

		public ActorListEvent(Object source, MouseEvent e) {
			super(source);
			mouseEvent = e;
		}

		public MouseEvent getMouseEvent() {
			return mouseEvent;
		}
	}

	public SliceActorList(ImageSlice imageSlice) {
		this.imageSlice = imageSlice;
	}

	/**
	 * Picks the actor with the strictly highest scope priority. An actor scoring 0 or less can
	 * never win, and a tie goes to the actor earlier in the list. For example, priorities 0.5, 0.8
	 * and 0.8 select the second actor, and all zeros select null. Every visible strategy is
	 * recomputed on the way, whether or not its actor wins.
	 */
	public void updateCurrentActor(MouseEvent e) {
		isDragging = false;
		ISliceActor newCurrentActor = null;
		double priority = 0;
		ArrayList<ISliceActor> copy;
		synchronized (this.actors) {
			copy = new ArrayList<ISliceActor>(this.actors);
		}
		for (ISliceActor actor : copy) {
			final double pr = actor.getScopePriority(e);
			if (pr > priority) {
				newCurrentActor = actor;
				priority = pr;
			}
			if (actor instanceof ISliceActorWithVisibleStrategy)
				((ISliceActorWithVisibleStrategy) actor).getVisibleStrategy().recompute(e);
		}

		setCurrentActor(newCurrentActor, e);
	}

	public void unselectCurrentActor(MouseEvent e) {
		ArrayList<ISliceActor> copy;
		synchronized (this.actors) {
			copy = new ArrayList<ISliceActor>(this.actors);
		}
		for (ISliceActor actor : copy) {
			if (actor instanceof ISliceActorWithVisibleStrategy)
				((ISliceActorWithVisibleStrategy) actor).getVisibleStrategy().recompute(e);
		}
		setCurrentActor(null, e);
	}

	/**
	 * Fired on drag and press with the mouse event, and on release without it, so getMouseEvent is
	 * null for a release.
	 */
	public static class ActorEvent extends Event {
		private final ISliceActor currentActor;
		private MouseEvent mouseEvent;

		public ActorEvent(Object source, ISliceActor currentActor) {
			super(source);
			this.currentActor = currentActor;
		}

		public ActorEvent(Object source, ISliceActor currentActor, MouseEvent event) {
			this(source, currentActor);
			mouseEvent = event;
		}

		public ISliceActor getCurrentActor() {
			return currentActor;
		}

		public MouseEvent getMouseEvent() {
			return mouseEvent;
		}
	}

	public ISliceActor getCurrentActor() {
		return currentActor;
	}

	/**
	 * Does nothing when the actor is unchanged, so no event fires. The old actor's tooltip
	 * registration and key bindings are removed before the new actor's are added, so a keystroke
	 * shared by both ends up bound to the new actor's action.
	 */
	private void setCurrentActor(ISliceActor newCurrentActor, MouseEvent e) {

		if (newCurrentActor != currentActor) {
			if (currentActor != null) {
				if (currentActor instanceof ISliceActorWithTooltip) {
					ToolTipManager.sharedInstance().unregisterComponent(imageSlice);
				}
				if (currentActor instanceof ISliceActorWithActions) {
					final List<Action> actions = ((ISliceActorWithActions) currentActor).getActions();
					for (Action action : actions) {
						// Bindings live in the slice's WHEN_IN_FOCUSED_WINDOW input map, keyed by
						// the action's ACCELERATOR_KEY, and in its action map, keyed by
						// ACTION_COMMAND_KEY.
						imageSlice.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove
								((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
						imageSlice.getActionMap().remove(action.getValue(Action.ACTION_COMMAND_KEY));
					}
				}
				currentActor.setCurrent(false);

			}
			if (newCurrentActor != null) {
				newCurrentActor.setCurrent(true);
				if (newCurrentActor instanceof ISliceActorWithTooltip) {
					ToolTipManager.sharedInstance().registerComponent(imageSlice);
				}
				if (newCurrentActor instanceof ISliceActorWithActions) {
					final List<Action> actions = ((ISliceActorWithActions) newCurrentActor).getActions();
					for (Action action : actions) {
						imageSlice.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put
								((KeyStroke) action.getValue(Action.ACCELERATOR_KEY), action.getValue
										(Action.ACTION_COMMAND_KEY));
						imageSlice.getActionMap().put(action.getValue(Action.ACTION_COMMAND_KEY), action);
					}
				}
			}
			currentActor = newCurrentActor;
			getEventProducer().fireEvent(new ActorListEvent(SliceActorList.this, e));
		}
	}

	/**
	 * The comparator returns a negative value when o1 has the higher paint priority, so higher
	 * priorities are ranked first, and paint draws them first, beneath later actors.
	 */
	private static List<ISliceActor> addActor(List<ISliceActor> actorList, ISliceActor actor) {
		VectorUtilities.addInSortedVector(actorList, actor, new Comparator<ISliceActor>() {
			public int compare(ISliceActor o1, ISliceActor o2) {
				final double paintPriority1 = o1.getPaintPriority();
				final double paintPriority2 = o2.getPaintPriority();
				if (paintPriority1 == paintPriority2) return 0;
				else if (paintPriority1 > paintPriority2) return -11;
				else return 1;
			}

		});
		return actorList;
	}

	/**
	 * Only the insertion is locked; the slice is handed to the actor and to its visible strategy
	 * afterwards.
	 */
	public void addImageSliceActor(ISliceActor actor) {
		synchronized (this.actors) {
			actors = addActor(actors, actor);
		}
		actor.setImageSlice(imageSlice);
		if (actor instanceof ISliceActorWithVisibleStrategy) {
			((ISliceActorWithVisibleStrategy) actor).getVisibleStrategy().setImageSlice(imageSlice);
		}
	}

	/**
	 * Null is ignored. Unlike removeActorFromList, this also calls the actor's cleanMemory.
	 */
	public void removeImageSliceActor(ISliceActor actor) {
		if (actor != null) {
			synchronized (this.actors) {
				this.actors.remove(actor);
			}
			actor.cleanMemory();
		}
	}

	/**
	 * Removes only the first actor whose class is exactly clazz; subclasses do not match. The
	 * removed actor's cleanMemory is not called.
	 */
	public void removeActorFromList(Class<?> clazz) {
		synchronized (this.actors) {
			for (Iterator<ISliceActor> iter = this.actors.iterator(); iter.hasNext(); ) {
				ISliceActor actor = iter.next();
				if (actor.getClass().equals(clazz)) {
					iter.remove();
					return;
				}
			}
		}
	}

	public void cleanMemory() {
		for (ISliceActor actor : actors) {
			actor.cleanMemory();
		}
		actors.clear();
		currentActor = null;
	}

	/**
	 * Draws on a copy of the list so that changes made during painting don't disturb the loop.
	 */
	public void paint(Graphics g) {
		ArrayList<ISliceActor> copy;
		synchronized (this.actors) {
			copy = new ArrayList<ISliceActor>(this.actors);
		}
		for (ISliceActor actor : copy) {
			try {
				// Each actor gets its own Graphics, so the alpha composite set below does not
				// carry over to the next actor.
				Graphics g2 = g.create();
				if (actor instanceof ISliceActorWithVisibleStrategy) {
					final ISliceActorWithVisibleStrategy.IVisibleStrategy visibleStrategy = ((ISliceActorWithVisibleStrategy) actor).getVisibleStrategy();
					final boolean visible = visibleStrategy.isVisible();
					if (!visible) continue;
					((Graphics2D) g2).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
							visibleStrategy.getAlpha()));
				}
				actor.paint(g2);
			} catch (Throwable e) {
				LOGGER.error("Problem while painting", e);
			}
		}
	}

	/**
	 * Gathers the actions of only those actors that are themselves IActionProviders, in list
	 * order.
	 */
	public List<lorratec.awt.actions.Action> getActions() {
		List<lorratec.awt.actions.Action> result = new ArrayList<lorratec.awt.actions.Action>();

		ArrayList<ISliceActor> copy;
		synchronized (this.actors) {
			copy = new ArrayList<ISliceActor>(actors);
		}
		for (ISliceActor actor : copy) {
			if (actor instanceof IActionProvider) {
				result.addAll(((IActionProvider) actor).getActions());
			}
		}
		return result;
	}

	public void buildPopupMenu(JComponent menu, java.awt.event.MouseEvent me) {
		if (getCurrentActor() != null) {
			getCurrentActor().buildPopupMenu(menu, me);
		}
	}

	public void onMouseClicked(MouseEvent e) {
		updateCurrentActor(e);
		if (getCurrentActor() != null && getCurrentActor().getMouseListener() != null)
			getCurrentActor().getMouseListener().mouseClicked(e);
	}

	public void onMouseEntered(MouseEvent e) {
		if (getCurrentActor() != null && getCurrentActor().getMouseListener() != null)
			getCurrentActor().getMouseListener().mouseEntered(e);
	}

	/**
	 * Drag events are not re-picked; they go to the actor chosen before the drag began.
	 */
	public void onMouseDragged(MouseEvent e) {
		isDragging = true;

		if (getCurrentActor() != null && getCurrentActor().getMouseMotionListener() != null) {
			if (getCurrentActor() instanceof BasicObjectActor) {
				BasicObjectActor basicObjectActor = (BasicObjectActor) getCurrentActor();
				// A BasicObjectActor receives the drag only while its object's params are enabled,
				// but the ActorEvent below fires either way.
				if (basicObjectActor.getRelatedBasicObject().getParams().isEnabled()) {
					getCurrentActor().getMouseMotionListener().mouseDragged(e);
				}
			} else {
				getCurrentActor().getMouseMotionListener().mouseDragged(e);
			}
		}

		getEventProducer().fireEvent(new ActorEvent(SliceActorList.this, currentActor, e));
	}

	public void onMouseMoved(MouseEvent e) {
		updateCurrentActor(e);

		if (getCurrentActor() != null && getCurrentActor().getMouseMotionListener() != null)
			getCurrentActor().getMouseMotionListener().mouseMoved(e);
	}

	public void onMousePressed(MouseEvent e) {
		if (getCurrentActor() != null && getCurrentActor().getMouseListener() != null)
			getCurrentActor().getMouseListener().mousePressed(e);

		getEventProducer().fireEvent(new ActorEvent(SliceActorList.this, currentActor, e));
	}

	public void onMouseReleased(MouseEvent e) {
		if (getCurrentActor() != null && getCurrentActor().getMouseListener() != null)
			getCurrentActor().getMouseListener().mouseReleased(e);

		getEventProducer().fireEvent(new ActorEvent(SliceActorList.this, currentActor));
	}

	public void onMouseExited(MouseEvent e) {
		// Outside a drag the current actor is cleared first, so mouseExited reaches an actor only
		// when the pointer leaves during a drag.
		if (!isDragging) {
			unselectCurrentActor(e);
		}
		if (getCurrentActor() != null && getCurrentActor().getMouseListener() != null)
			getCurrentActor().getMouseListener().mouseExited(e);
	}

	public void onMouseWheelMoved(MouseWheelEvent e) {
		if (getCurrentActor() != null && getCurrentActor() instanceof ISliceActorWithWheelListener) {
			((ISliceActorWithWheelListener) getCurrentActor()).onMouseWheelMoved(e);
		}
	}

	public String getToolTipText(MouseEvent event) {
		String tooltipText = null;

		if (getCurrentActor() == null) {
			return null;
		}
		if (!(getCurrentActor() instanceof ISliceActorWithTooltip)) return null;

		tooltipText = ((ISliceActorWithTooltip) getCurrentActor()).getTooltipText();
		// An empty string is treated like null, so no tooltip shows.
		if (tooltipText != null && !tooltipText.isEmpty()) {
			return tooltipText;
		}
		return null;
	}

	public Point getToolTipPosition(MouseEvent event) {
		if (getCurrentActor() == null) {
			return null;
		}
		if (!(getCurrentActor() instanceof ISliceActorWithTooltip)) return null;

		return ((ISliceActorWithTooltip) getCurrentActor()).getTooltipPosition(event);
	}

	/**
	 * Read-only view of the live list rather than a copy, so later additions and removals show
	 * through it.
	 */
	public List<ISliceActor> getActors() {
		return Collections.unmodifiableList(actors);
	}

	public IEventProducer getEventProducer() {
		return eventProducer;
	}
}
