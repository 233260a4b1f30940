/*
 * Three fusion blend levels with a display name, an alpha value from 0 to 255 and a numeric-keypad
 * shortcut (4, 5, 6). getNext cycles Original to Middle to Fused and back to Original, so repeated
 * calls rotate through all three.
 */
package lorratec.om.image.layer.fusion;

import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;

import lorratec.util.Language;

public enum FusionTransparencyState {
	
	fullOriginal("fullOriginal", Language.translate("Original"), 0, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD4, 0)), 
	middle("middle", Language.translate("Middle"), 127, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD5, 0)), 
	fullFused("fullFused", Language.translate("Fused"), 255, KeyStroke.getKeyStroke(KeyEvent.VK_NUMPAD6, 0));
	
	private String id;
	private String name;
	private int transparency;
	private KeyStroke shortcut;
	
	/**
	 * The percentage argument is stored as the transparency value, which lies in the 0–255 range
	 * given by the constants.
	 */
	private FusionTransparencyState(String id, String name, int percentage, KeyStroke shortcutkey) {
	
		this.id=id;
		this.name= name;
		this.transparency = percentage;
		this.shortcut = shortcutkey;
	}
	
	public String getId() {
		
		return this.id;
	}
	
	public String getName() {
		
		return this.name;
	}
	
	public int getTransparency() {
		
		return this.transparency;
	}
	
	public KeyStroke getShortcut() {
		
		return this.shortcut;
	}
	
	public FusionTransparencyState getNext() {
		
		switch (this) {
		
		case fullOriginal:
			return middle;
		case middle:
			return fullFused;
		case fullFused:
			return fullOriginal;
		// Unreachable with the three constants, since each one has its own case.
		default: 
			return middle;
			
		}
	}

}
