/*
 * Extension with no behaviour: execute always returns null, the other lifecycle methods report
 * success, and its only state is the index kept by setIndex.
 */
package telvetro.startup;

import java.util.Map;

import lorratec.extension.Extension;

public class startup implements Extension
{

	String index = null;
	public startup() {
		super();
	} // constructor
	public boolean loadExtension(Map<String,String> args) {
		return true;
	} // loadExtension
	public boolean setIndex(String indexe) {
		index = indexe;
		return true;
	} // setIndex
	public boolean init(String[] args) {
		return true;
	} // init
	public boolean finish() {
		return true;
	} // finish
	public Object execute(Object command) {
		return null;
	} // execute
	public String getIndex() {
		return index;
	} // getIndex

} // class startup
