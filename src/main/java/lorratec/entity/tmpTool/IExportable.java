package lorratec.entity.tmpTool;

import java.util.List;

import lorratec.util.properties.IProperties;

/**
 * An element that can be exported.
 */
public interface IExportable extends IProperties {	
	/**
	 * Gets all the direct subelements of this that are to be exported according to
	 * the selected export formats in the session.
	 * 
	 * @return A list containing subelements belonging to this.
	 */
	public List getSubElements();
	
	/**
	 * Function that should be called just before this IExportable is exported.
	 * 
	 * @throws PublisherException
	 *             if this cannot be exported, for any reason.
	 */
	public void startOfExport() throws PublisherException;
	
	/**
	 * Function that should be called after this IExportable is exported.  It should
	 * not throw any exception.
	 */
	public void endOfExport();
}
