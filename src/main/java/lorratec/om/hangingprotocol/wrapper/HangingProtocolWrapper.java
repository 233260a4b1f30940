/*
 * Contract for filling a HangingProtocolData, either from flat key/value properties or from a
 * parsed JAXB HangingProtocol, plus setting one named property at a time.
 */
package lorratec.om.hangingprotocol.wrapper;

import java.util.Map;

import lorratec.om.hangingprotocol.HangingProtocolData;
import lorratec.om.hangingprotocol.jaxb.HangingProtocol;

public interface HangingProtocolWrapper {
    void createHangingProtocol(HangingProtocolData hangingProtocol, Map<String, String> properties);

    void createHangingProtocol(HangingProtocolData hangingProtocolData, HangingProtocol hangingProtocol);

    void setProperty(HangingProtocolData hangingProtocol, String propertyName, String propertyValue);
}
