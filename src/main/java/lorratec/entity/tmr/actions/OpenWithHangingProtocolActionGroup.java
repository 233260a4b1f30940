/*
 * Submenu group holding one OpenWithHangingProtocolAction per hanging protocol preset, leaving out
 * presets whose filter tags are of type MAMMO. The list is built in the constructor. It is rebuilt
 * when the manager's event producer reports a preset list change and when recomputeSubActionList
 * is called. The group registers a weak wrapper of itself with that producer, and cleanMemory
 * removes the same wrapper.
 */
package lorratec.entity.tmr.actions;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lorratec.awt.actions.ActionGroup;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.tmr;
import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.manager.HangingProtocolManager;
import lorratec.om.hangingprotocol.ui.enums.HangingProtocolType;
import lorratec.om.image.Info;
import lorratec.om.image.PresetManager;
import lorratec.util.Language;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;
import lorratec.util.event.WeakEventListener;

public class OpenWithHangingProtocolActionGroup extends ActionGroup implements IEventListener {

	private final BorneGUI browser;
	/**
	 * The single wrapper instance is kept so cleanMemory removes exactly the listener the
	 * constructor added.
	 */
	private final IEventListener weakEventListener = new WeakEventListener(this);
	
	public OpenWithHangingProtocolActionGroup(BorneGUI browser) {
		super("open_with_specific_hanging_protocol", null, Language.translate("Select Hanging Protocol"), browser);
		
		setIconName("hanging-protocol_32.png");
		
		this.browser = browser;
		
		// Must run after browser is assigned, because each created action receives it.
		recomputeActions();
		
		HangingProtocolManager.getInstance().getEventProducer().addEventListener(weakEventListener);
	}
	
	@Override
	public void cleanMemory() {
		HangingProtocolManager.getInstance().getEventProducer().removeEventListener(weakEventListener);
	}
	
	@Override
	public String getToolbarButtonName() {
		return Language.translate("Select HP");
	}
	
	private void recomputeActions() {
		// Clears the previous sub-actions first, so a rebuild does not duplicate entries.
		clear();
		
		final List<Info> allPresets = HangingProtocolManager.getInstance().getAllPreset();
		// Presets with null filter tags are kept, and only those whose tag type is MAMMO are
		// dropped. Every preset is cast to HangingProtocolData.
		List<Info> filteredPresets = allPresets.stream()
			.filter((hp) -> ((HangingProtocolData) hp).getFilterTags() == null || ((HangingProtocolData) hp).getFilterTags().getType() != HangingProtocolType.MAMMO)
			.collect(Collectors.toList());
		
		// Sorted case-insensitively by display name, so "abc" comes before "ABD".
		Collections.sort(filteredPresets, new Comparator<Info>() {

			@Override
			public int compare(Info o1, Info o2) {
				return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
			}
			
		});
		
		for (Info info : filteredPresets) {
			addAction(new OpenWithHangingProtocolAction(browser, info));
		}
	}
	
	@Override
	protected void recomputeSubActionList() {
		recomputeActions();
	}

	@Override
    public boolean isActionEnabled() {
		// A non-empty browser selection is checked before the group's own enablement rule.
		return !browser.getSelectedBrowserElements().isEmpty() && super.isActionEnabled();
    }
	
	@Override
	public boolean isValid() {
		return super.isValid() && tmr.isTmrHE();
	}
	
	@Override
	public void eventReceived(Event event) {
		if (event instanceof PresetManager.PresetDataListChangedEvent) {
			recomputeActions();
		}
	}
}
