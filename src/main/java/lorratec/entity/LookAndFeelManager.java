/*
 * Chooses, applies and saves the application's visual theme. A lazily created single instance
 * holds the built-in classic theme, a Mac theme on macOS, and the theme currently applied.
 * getDefault resolves the configured id against the list from getAvailableFactories, and
 * setLookAndFeel applies the chosen theme. The selection menu saves a new choice, which takes
 * effect only after a restart.
 */
package lorratec.entity;

import com.lorratec.log.factory.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.slf4j.Logger;

import lorratec.awt.DefaultFont;
import lorratec.awt.ILookAndFeel;
import lorratec.awt.ILookAndFeelFactory;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.Operation;
import lorratec.util.StringUtilities;
import lorratec.util.LorratecDialog;
import lorratec.util.VectorUtilities;

/**
 * This class manage the LAF (LookAndFeel) - (Entity)
 */
public final class LookAndFeelManager {
	
	private static final Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();
	
	private static final String LOOK_AND_FEEL_PROPERTY_NAME = "lookAndFeel";
	private static final String SPECIFIC_LOOK_AND_FEEL_PROPERTY_NAME = "specificLookAndFeel";
	
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static LookAndFeelManager instance;
	
	public static LookAndFeelManager getInstance() {
		if (instance == null)
			instance = new LookAndFeelManager();
		return instance;
	}
	
	private ILookAndFeel currentLookAndFeel;
	private ClassicLookAndFeel classicLookAndFeel;
	private MacLookAndFeel macQuaquaLookAndFeel;
	
	private LookAndFeelManager() {
		classicLookAndFeel = new ClassicLookAndFeel();
		// The Mac theme exists only on macOS; elsewhere the field is null. On macOS the
		// constructor also overwrites the in-memory lookAndFeel property with a fixed value, so
		// getDefault starts from that value rather than a previously saved id.
		macQuaquaLookAndFeel = thisLorratecApplication.isMacOsX() ? new MacLookAndFeel() : null;
		
		if (thisLorratecApplication.isMacOsX()) {
			thisLorratecApplication.setProperty(LOOK_AND_FEEL_PROPERTY_NAME, "quaqua");
		}
	}
	
	public ILookAndFeel getDefault() {
		// The id is chosen in this order: a non-empty specificLookAndFeel, then lookAndFeel, then
		// the platform theme's own id. For example, lookAndFeel "classic" with specificLookAndFeel
		// "dark" searches for "dark". The comparison ignores case. With no match, the available
		// ids are logged and the platform theme is returned.
		ILookAndFeel platformDefault = (thisLorratecApplication.isMacOsX() ? macQuaquaLookAndFeel : classicLookAndFeel);
		String defaultId = thisLorratecApplication.getProperties(LOOK_AND_FEEL_PROPERTY_NAME, platformDefault.getId());
		String specificLookAndFeel = thisLorratecApplication.getProperties(SPECIFIC_LOOK_AND_FEEL_PROPERTY_NAME);
		if (specificLookAndFeel != null && !specificLookAndFeel.isEmpty()) {
			defaultId = specificLookAndFeel;
		}
		
		List<ILookAndFeel> availableFactories = getAvailableFactories();
		for (ILookAndFeel laf : availableFactories) {
			if (laf.getId() != null && laf.getId().toLowerCase().equals(defaultId.toLowerCase())) {
				return laf;
			}
		}
		String availableFactoriesString = StringUtilities.concatenateStrings(VectorUtilities.collect(availableFactories, new Operation() {
			@Override
			public Object perform(Object object) {
				return ((ILookAndFeel) object).getId();
			}
		}), ",");
		LOGGER.error("LookAndFeel not found: " + defaultId + " (available=" + availableFactoriesString + ")");
		return platformDefault;
	}
	
	public ILookAndFeel getLookAndFeel() {
		return currentLookAndFeel;
	}
	
	public void setLookAndFeel(ILookAndFeel lookAndFeel) {
		// The theme is stored before it is applied. Passing null clears the current theme without
		// touching UIManager.
		currentLookAndFeel = lookAndFeel;
		if (lookAndFeel != null) {
			lookAndFeel.setLookAndFeel(DefaultFont.getDefaultFontSize());
		}
	}
	
	public List<ILookAndFeel> getAvailableFactories() {
		List<Extension> factories = ExtensionManager.getExtensions("lorratec.awt.ILookAndFeelFactory", ILookAndFeelFactory.class);
		List<ILookAndFeel> result = new ArrayList<ILookAndFeel>();
		// Extension factories are consulted only on Windows, with the classic theme placed first.
		// On macOS the list holds only the Mac theme. On any other system it is empty, so
		// getDefault falls back to the platform theme and getSelectionMenu returns null.
		if (thisLorratecApplication.isWindowsOs()) {
			for (Extension extension : factories) {
				ILookAndFeelFactory factory = (ILookAndFeelFactory) extension;
				result.addAll(factory.getLookAndFeels());
			}
			result.add(0, classicLookAndFeel);
		}
		
		if (thisLorratecApplication.isMacOsX()) {
			result.add(0, macQuaquaLookAndFeel);
		}
		
		return result;
	}
	
	public JMenu getSelectionMenu() {
		List<ILookAndFeel> availableFactories = getAvailableFactories();
		// With zero or one theme there is nothing to choose, so callers receive null instead of a
		// menu.
		if (availableFactories.size() <= 1) {
			return null;
		}
		
		JMenu menu = new JMenu(Language.translate("Theme"));
		
		for (final ILookAndFeel laf : availableFactories) {
			JMenuItem item = new JMenuItem(laf.getName());
			item.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Picking an item only saves its id. The running look and feel is left
					// unchanged until restart.
					setDefaultLookAndFeel(laf);
					LorratecDialog.okDialog(Language.translate("Restart"), Language.translate("You must restart the application to take the changes into account"), thisLorratecApplication.getReferenceFrame(),
							LorratecDialog.ICON_INFORMATION);
				}
			});
			// The check compares object identity, so only the exact instance passed to
			// setLookAndFeel is greyed out.
			if (currentLookAndFeel == laf) {
				item.setEnabled(false);
			}
			menu.add(item);
		}
		return menu;
	}
	
	public void setDefaultLookAndFeel(ILookAndFeel laf) {
		// Only lookAndFeel is saved. A non-empty specificLookAndFeel still takes precedence in
		// getDefault.
		thisLorratecApplication.setProperty(LOOK_AND_FEEL_PROPERTY_NAME, laf.getId());
		thisLorratecApplication.saveThisEntityParameter(thisLorratecApplication.getReferenceFrame(), LOOK_AND_FEEL_PROPERTY_NAME);
	}
	
}
