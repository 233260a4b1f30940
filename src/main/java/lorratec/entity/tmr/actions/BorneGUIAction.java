/*
 * Base class for actions bound to one BorneGUI browser. It holds that browser and an optional
 * short toolbar label. Its helpers test whether any selected element is a network document and
 * report the action to each registered metrics recorder extension.
 */
package lorratec.entity.tmr.actions;

import com.lorratec.log.factory.LoggerFactory;

import java.util.List;

import org.slf4j.Logger;

import lorratec.awt.actions.Action;
import lorratec.entity.tmr.BorneGUI;
import lorratec.entity.tmr.BrowserElement;
import lorratec.extension.Extension;
import lorratec.extention.ExtensionManager;
import lorratec.recorder.event.RecordedItemEvent;
import lorratec.util.Condition;
import lorratec.util.VectorUtilities;

public abstract class BorneGUIAction extends Action{
	private final static Logger LOGGER = LoggerFactory.getInstance().getDefaultLogger();

	protected BorneGUI browser;

	private String toolbarButtonName;

	/**
	 * Without an icon argument, the generic action.gif icon is used.
	 */
	public BorneGUIAction(BorneGUI browser, String id, String name){
		super( id, name, "action.gif" );
		this.browser = browser;
	}

	public BorneGUIAction(BorneGUI browser, String id, String name,
		                   String iconFile){
		super( id, name, iconFile );
		this.browser = browser;	}

	public BorneGUIAction(BorneGUI browser, String id, String name, String toolbarName,
		                   String iconFile){
		super( id, name, iconFile );
		this.browser = browser;
		this.toolbarButtonName = toolbarName;
	}

	public BorneGUI getBrowser(){
		return browser;
	}

	@Override
	public String getToolbarButtonName(){
		// The toolbar name is null unless the five-argument constructor was used; in that case the
		// inherited name is returned.
		return toolbarButtonName != null ? toolbarButtonName : super.getToolbarButtonName();
	}

	protected boolean isNetworkDocumentSelected(){
		List selectedDocMMs = this.getBrowser().getSelectedBrowserElements();
		// True when at least one selected element's document is a network document; a null
		// selection gives false.
		return selectedDocMMs != null &&
	               VectorUtilities.atLeastOne(selectedDocMMs, new Condition(){
			   		@Override
			   		public boolean test(Object object){
						return getBrowser().isNetworkDocument(((BrowserElement)object).getDoc());
			   		}
		   });
	}

	void recordAction(String description) {
		List<Extension> extensions = ExtensionManager.getExtension("tm-metrics.recorder");
		for (Extension e : extensions) {
			// Each extension is called in its own try, so a failing recorder is logged and the
			// others still run. A null description falls back to the action id.
			try {
				e.execute(
					new RecordedItemEvent(
						"Action " + this.getId(), description == null ? this.getId() : description
					)
				);
			} catch (Throwable t) {
				LOGGER.error("Problem while recording action", t);
			}
		}
	}
}
