/*
 * Holds a shared status marker string, and its private constructor prevents instances.
 */
package lorratec.om.hangingprotocol.utils;

public final class HangingProtocolConstants {
    public static final String FAKE_SUB_ACTION_STATUS = "[FAKE_SUBACTION]";
    
    private HangingProtocolConstants() {
        
    }
}
