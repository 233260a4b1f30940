package lorratec.awt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lorratec.util.ProgressModelListEvent;
import lorratec.util.ProgressModelManager;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * A panel listing, one balloon under the other, the progress models of a manager; the list
 * follows the models added to and removed from the manager.
 */
public class ProgressListGUI extends JPanel implements IEventListener
{
	private final ProgressModelManager manager;
	private final ProgressBalloon.ProgressBalloonStyle style;

	/**
	 * @param manager the manager of the progress models shown
	 * @param style the style of the balloons
	 */
	public ProgressListGUI(ProgressModelManager manager, ProgressBalloon.ProgressBalloonStyle style)
	{
		this.manager = manager;
		this.style = style;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		setOpaque(false);
		manager.getEventProducer().addEventListener(this);
		rebuild();
	}

	@Override
	public void eventReceived(Event event)
	{
		if (event instanceof ProgressModelListEvent)
		{
			// Listeners may be called from any thread, so the panel is only changed on the event
			// dispatch thread.
			if (SwingUtilities.isEventDispatchThread())
			{
				rebuild();
			}
			else
			{
				SwingUtilities.invokeLater(this::rebuild);
			}
		}
	}

	private void rebuild()
	{
		removeAll();
		List<Map.Entry<String, ProgressModelManager.ProgressModelObject>> entries = new ArrayList<>(
				manager.getProgressModelMap().entrySet());
		// Sorted by key so the balloons keep the same order whatever the iteration order of the
		// map.
		entries.sort(Map.Entry.comparingByKey());
		for (Map.Entry<String, ProgressModelManager.ProgressModelObject> entry : entries)
		{
			ProgressModelManager.ProgressModelObject object = entry.getValue();
			ProgressBalloon balloon = new ProgressBalloon(object.getProgressModel(), object.getTitle(), style);
			balloon.setVisibleWhenStopped(object.isVisibleWhenStopped());
			add(balloon);
		}
		revalidate();
		repaint();
	}

	/**
	 * Stops following the manager.
	 */
	@Override
	public void removeNotify()
	{
		super.removeNotify();
		manager.getEventProducer().removeEventListener(this);
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		// Removed first so the listener added by the constructor is not registered a second time.
		manager.getEventProducer().removeEventListener(this);
		manager.getEventProducer().addEventListener(this);
		// Events sent while the panel was detached were missed, so the list is read again.
		rebuild();
	}
}
