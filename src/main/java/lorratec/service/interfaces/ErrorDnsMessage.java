/*
 * Carries an error description as the first element of a DnsMessage; getErrorDescription returns
 * it, or an empty string when the message holds no elements.
 */
package lorratec.service.interfaces;

import lorratec.net.DnsMessage;

public class ErrorDnsMessage extends DnsMessage {

    private static final long serialVersionUID = -1506570237777912126L;

    public ErrorDnsMessage(String description) {
        addElement(description);
    }

    public String getErrorDescription() {
        if (size() >= 1) {
            return (String) firstElement();
        }
        return "";
    }
}
