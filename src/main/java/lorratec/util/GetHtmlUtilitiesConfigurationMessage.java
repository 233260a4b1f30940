/*
 * Empty request whose handler answers with the HTML conversion configuration file.
 */
package lorratec.util;

import lorratec.net.Message;

public class GetHtmlUtilitiesConfigurationMessage extends Message {


	private static final long serialVersionUID = 23011984L;

	public GetHtmlUtilitiesConfigurationMessage() {
		super();
		
		
	}
}
