package lorratec.extension;

import java.util.Map;

/**
 * A plug-in loaded by lorratec.extention.ExtensionManager from the configuration files. The
 * manager creates it, gives it its index, then calls loadExtension; the code that asks the
 * manager for the extensions of an index calls init, execute and finish.
 */
public interface Extension {

	/**
	 * Called once by the manager after the index is set.
	 * 
	 * @param args the parameters given in the configuration, may be null
	 * @return false when the extension cannot work, it is then not registered
	 */
	boolean loadExtension(Map<String, String> args);

	/**
	 * @param index the index (role) under which the extension is registered
	 * @return true when the index is accepted
	 */
	boolean setIndex(String index);

	/**
	 * @return the index under which the extension is registered
	 */
	String getIndex();

	/**
	 * Prepares the extension before use.
	 * 
	 * @param args arguments of the caller, may be null
	 * @return true on success
	 */
	boolean init(String[] args);

	/**
	 * Runs the extension.
	 * 
	 * @param command what the caller asks, its meaning depends on the index
	 * @return the result, its meaning depends on the index
	 */
	Object execute(Object command);

	/**
	 * Releases what the extension holds; called when the program stops.
	 * 
	 * @return true on success
	 */
	boolean finish();
}
