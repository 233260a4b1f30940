/*
 * Singleton factory that returns one of four singleton wrappers, chosen from two inputs: the
 * mammography capability flag and whether the configuration is XML or flat key/value.
 */
package lorratec.om.hangingprotocol.wrapper.factory;

import lorratec.generic.Capabilities;
import lorratec.om.hangingprotocol.wrapper.HangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.impl.FlatHangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.impl.XmlHangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.impl.mammo.MammoFlatHangingProtocolWrapper;
import lorratec.om.hangingprotocol.wrapper.impl.mammo.MammoXmlHangingProtocolWrapper;

public final class HangingProtocolWrapperFactory {

    private static final HangingProtocolWrapperFactory INSTANCE = new HangingProtocolWrapperFactory();

    private HangingProtocolWrapperFactory() {
    }

    public static HangingProtocolWrapperFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Capabilities.isMammo() is read on every call, so the result follows its value at call time;
     * for example, a non-mammo setup with xmlConfiguration false gets the shared
     * FlatHangingProtocolWrapper instance.
     */
    public HangingProtocolWrapper getHangingProtocolWrapper(boolean xmlConfiguration) {
        if (Capabilities.isMammo()) {
            if (xmlConfiguration) {
                return MammoXmlHangingProtocolWrapper.getInstance();
            } else {
                return MammoFlatHangingProtocolWrapper.getInstance();
            }
        } else {
            if (xmlConfiguration) {
                return XmlHangingProtocolWrapper.getInstance();
            } else {
                return FlatHangingProtocolWrapper.getInstance();
            }
        }
    }
}
