package lorratec.security;

import lorratec.util.System_Out_Display;

public class keyForSession {

    /**
     * Identifier of the PRIVATE Key of the couple
     */
    KeyIdentifier PrKeyId; // Private key for this CONFIG

    /**
     * Identifier of the PUBLIC Key of the couple
     */
    KeyIdentifier PbKeyId; // Public key for this CONFIG

    /**
     * Identifier of the Partner PUBLIC Key of the couple
     */
    KeyIdentifier PartnerPbKeyId; // Public Agent key as known by partner

    /**
     * Identifier of the SESSION Key of the couple
     */
    KeyIdentifier SessKeyId;

    /**
     * Identifier of the Profile name an another details
     */
    String identifier = null;
    /**
     * Keys come from old Profiles
     */
    boolean usesOldKeys = false;

    public keyForSession(String identifierP, KeyIdentifier PrKeyIdP,
            KeyIdentifier PbKeyIdP, KeyIdentifier PartnerPbKeyIdP,
            KeyIdentifier SessKeyIdP) {
        identifier = identifierP;
        PrKeyId = PrKeyIdP;
        PbKeyId = PbKeyIdP;
        PartnerPbKeyId = PartnerPbKeyIdP;
        SessKeyId = SessKeyIdP;
    }

    /**
     * With old keys, a new identifier is built from the stored id's toString() plus ".old"; the
     * field is untouched, so clearing the flag restores the plain id. A null PrKeyId throws here.
     */
    public KeyIdentifier getPrKeyId() {
        if (isUsesOldKeys()) {
            return (new KeyIdentifier(PrKeyId.toString() + ".old"));
        } else {
            return (PrKeyId);
        }
    }

    public KeyIdentifier getPbKeyId() {
        if (isUsesOldKeys()) {
            return (new KeyIdentifier(PbKeyId.toString() + ".old"));
        } else {
            return (PbKeyId);
        }
    }

    /**
     * Unlike the other getters, a null partner id is returned as null rather than throwing.
     */
    public KeyIdentifier getPartnerPbKeyId() {
        if (isUsesOldKeys() && PartnerPbKeyId != null) {
            return (new KeyIdentifier(PartnerPbKeyId.toString() + ".old"));
        } else {
            return (PartnerPbKeyId);
        }
    }

    /**
     * The session key never takes the ".old" suffix.
     */
    public KeyIdentifier getSessKeyId() {
        return SessKeyId;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setPartnerKey(KeyIdentifier k) {
        PartnerPbKeyId = k;
    }

    public void setSessionKeyId(KeyIdentifier k) {
        SessKeyId = k;
    }

    public boolean isUsesOldKeys() {
        return usesOldKeys;
    }

    public void setUsesOldKeys(boolean usesOldKeys) {
        this.usesOldKeys = usesOldKeys;
    }

    /**
     * Prints the stored fields, without the ".old" suffix the getters add.
     */
    public void dump() {
        System_Out_Display.addMsg("keyForSession.dump: Dumping keyForSession " +
                identifier);
        System_Out_Display.addMsg("keyForSession.dump: Private " + PrKeyId);
        System_Out_Display.addMsg("keyForSession.dump: public " + PbKeyId);
        System_Out_Display.addMsg("keyForSession.dump: partner " +
                PartnerPbKeyId);
        System_Out_Display.addMsg("keyForSession.dump: sess " + SessKeyId);
    }

    @Override
    public String toString() {
        return "KeyForSession: id=" + identifier + ", session = " + SessKeyId;
    }
}
