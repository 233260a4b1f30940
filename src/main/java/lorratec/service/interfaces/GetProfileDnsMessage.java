package lorratec.service.interfaces;

import lorratec.net.DnsMessage;

/**
 * DNS message asking for the profile of a given TM address.
 *
 */
public class GetProfileDnsMessage extends DnsMessage {

    private static final long serialVersionUID = -1506570237777912126L;

    public GetProfileDnsMessage(String tmAddress) {
        addElement(tmAddress);
    }

    public String getTmAddress() {
        // An empty message yields null, where ErrorDnsMessage yields an empty string.
        if (size() >= 1) {
            return (String) firstElement();
        }
        return null;
    }
}
