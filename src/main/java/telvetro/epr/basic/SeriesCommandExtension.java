/*
 * Launches a configured external command each time the viewer adds or removes a document.
 * loadExtension first reads seriesCommand.lorratec.cfg into the shared properties object and then
 * registers this object as a viewer document listener, so the settings are in place before any
 * event arrives. addDm and removeDm both go through notify and differ only in which four property
 * keys they pass: "open…" keys for an added document and "close…" keys for a removed one. finish
 * unregisters the listener, so no further commands are launched.
 */
package telvetro.epr.basic;

import java.io.IOException;
import java.util.Map;

import lorratec.awt.ViewerManager;
import lorratec.extension.Extension;
import lorratec.extention.CommandUtilities;
import lorratec.generic.thisLorratecApplication;
import lorratec.om.dm;
import lorratec.util.System_Out_Display;
import lorratec.util.LorratecProperties;
import lorratec.util.properties.PropertiesObjects;

/**
 * Runs a configured external command whenever the viewer adds or removes a document; settings come
 * from seriesCommand.lorratec.cfg.
 */
public class SeriesCommandExtension implements Extension, ViewerManager.DmListener {
	/**
	 * @see lorratec.extension.Extension#finish()
	 */
	@Override
	public boolean finish() {
		ViewerManager.removeDmListener(this);
		return true;
	}

	/**
	 * @see lorratec.extension.Extension#execute(java.lang.Object)
	 */
	@Override
	public Object execute(Object param) {
		return null;
	}
	
	/**
	 * @see lorratec.extension.Extension#getIndex()
	 */
	@Override
	public String getIndex() {
		return index;
	}

	@Override
	public boolean init(String[] parameters) {
		return true;
	}

	/**
	 * @see lorratec.extension.Extension#loadExtension(java.util.Map)
	 */
	@Override
	public boolean loadExtension(Map<String, String> hashMap) {
		// Properties are loaded before the listener is registered, so even the first addDm
		// callback sees the configured command.
		loadProperties();
		ViewerManager.addDmListener(this);
		return true;
	}

	/**
	 * @see lorratec.extension.Extension#setIndex(java.lang.String)
	 */
	@Override
	public boolean setIndex(String id) {
		this.index = id;
		return true;
	}

	/**
	 * Wraps the document in a PropertiesObjects map under two keys, the empty key and "doc", and
	 * hands it to CommandUtilities with the four key names; an IOException is only logged, so a
	 * failed launch never propagates out of the viewer callback.
	 */
	private void notify(dm doc, String softwareProp, String urlProp, String saveToProp, String exitCodeProp) {
		PropertiesObjects objs = new PropertiesObjects();
		objs.put("", doc);
		objs.put("doc", doc);
		try {
			CommandUtilities.launchApplication(objs, properties, softwareProp, urlProp, saveToProp, exitCodeProp);
		} catch (IOException e) {
			System_Out_Display.addSaveError("SeriesCommandExtension.notify: " + e);
		}
	}

	private void loadProperties() {
		try {
			// Any exception while including the file is logged, and loadExtension still returns
			// true and registers the listener.
			thisLorratecApplication.includeThisFile(
					"seriesCommand.lorratec.cfg",
					thisLorratecApplication.getProperties("localCfgPath"),
					true, properties);
		} catch (Exception e) {
			System_Out_Display
					.addSaveError("SeriesCommandExtension.loadProperties: impossible to load property file for seriesCommand.lorratec.cfg "
							+ e.toString());
		}
	}

	/**
	 * @see lorratec.awt.ViewerManager.DmListener#addDm(lorratec.
	 *      om.dm)
	 */
	@Override
	public void addDm(dm doc) {
		notify(doc, "openThirdPartySoftware",
				"openThirdPartyUrl", "openSaveCommandTo",
				"openOkExitCode");
	}

	/**
	 * @see lorratec.awt.ViewerManager.DmListener#removeDm(lorratec.
	 *      om.dm)
	 */
	@Override
	public void removeDm(dm doc) {
		notify(doc, "closeThirdPartySoftware",
				"closeThirdPartyUrl", "closeSaveCommandTo",
				"closeOkExitCode");
	}

	private String index;
	/**
	 * Created once per instance, filled by loadProperties and read by every notify call.
	 */
	private LorratecProperties properties = new LorratecProperties();
}
