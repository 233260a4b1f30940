package lorratec.awt.search;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import lorratec.awt.badgebutton.BadgeButtonPanel;
import lorratec.entity.tmr.BrowserElement;
import lorratec.generic.SearchPreset;
import lorratec.generic.SearchPresetAutoStart;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

/**
 * The button of a search preset in the search panel: painted in the colour of the preset, it
 * applies the preset when clicked, shows the unread counter of the preset in its badge, and offers
 * in its popup menu to modify or delete the preset.
 */
public class PresetBadgeButtonPanel extends BadgeButtonPanel implements IPresetComponent, IEventListener
{
	private final SearchPreset preset;
	private final SearchGUI searchGui;
	private boolean modifyDisabled;

	/**
	 * @param preset the preset
	 * @param searchGui the search panel applying it
	 * @param presetsOnly whether the panel shows only presets; the presets cannot be modified then
	 */
	public PresetBadgeButtonPanel(final SearchPreset preset, final SearchGUI searchGui, boolean presetsOnly)
	{
		super(new ColoredButton(preset.getDisplayName()));
		this.preset = preset;
		this.searchGui = searchGui;
		this.modifyDisabled = presetsOnly;

		ColoredButton button = (ColoredButton) getButton();
		button.setColor(preset.getColor());
		button.setToolTipText(preset.getDisplayName());
		button.addActionListener(e -> searchGui.applyPreset(preset, null, true));
		button.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e)
			{
				showPopup(e);
			}
		});
		updateBadge();
	}

	@Override
	public SearchPreset getPreset()
	{
		return preset;
	}

	@Override
	public void setModifyDisabled(boolean disabled)
	{
		this.modifyDisabled = disabled;
	}

	/**
	 * A preset searching the selected documents can only be used while documents are selected.
	 */
	@Override
	public void onDocumentSelectionChanged(List<BrowserElement> documents)
	{
		if (preset.isSelectionPreset())
		{
			setEnabled(documents != null && !documents.isEmpty());
		}
	}

	private void showPopup(MouseEvent e)
	{
		if (!e.isPopupTrigger() || modifyDisabled || !preset.isModifiable())
		{
			return;
		}
		JPopupMenu menu = new JPopupMenu();
		JMenuItem modify = new JMenuItem(Language.translate("Modify preset"));
		modify.addActionListener(a -> searchGui.modifyPreset(preset));
		menu.add(modify);
		JMenuItem delete = new JMenuItem(Language.translate("Delete preset"));
		delete.addActionListener(a -> searchGui.deletePreset(preset));
		menu.add(delete);
		menu.addSeparator();
		JMenuItem autoStart = new JMenuItem(SearchPresetAutoStart.isAutoStartPreset(preset)
				? Language.translate("Do not execute automatically at startup")
				: Language.translate("Execute Automatically At Startup"));
		autoStart.addActionListener(a -> searchGui.toggleAutoStartPreset(preset));
		menu.add(autoStart);
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	private void updateBadge()
	{
		setBadgeCount(preset.isPresetWithUnreadCounter() ? preset.getUnreadCounter() : 0);
	}

	/**
	 * The unread counter of the preset changed: the badge follows.
	 */
	@Override
	public void eventReceived(Event event)
	{
		if (event instanceof SearchPresetUnreadCounterChangedEvent)
		{
			SwingUtilities.invokeLater(this::updateBadge);
		}
	}

	@Override
	public void addNotify()
	{
		super.addNotify();
		preset.getEventProducer().removeEventListener(this);
		preset.getEventProducer().addEventListener(this);
		updateBadge();
	}

	@Override
	public void removeNotify()
	{
		super.removeNotify();
		preset.getEventProducer().removeEventListener(this);
	}
}
