package lorratec.community.enums;

/**
 * Each constant carries the lowercase string stored in the communitystatus column.
 */
public enum CommunityStatus {

 // @formatter:off
    IN_PROGRESS("in progress"),
    ACK("ack"),
    TIMEOUT("timeout"),
    PASSED_THROUGH("passed through"),
    ACKED_THROUGH("acked through");
 // @formatter:on   

    private final String status;

    CommunityStatus(final String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * Get the field of the enum for the provided view field string
     * 
     * @param status the status string, compared ignoring case
     * @return the matching field, or null if there is none
     */
    public static CommunityStatus get(final String status) {
        // A null argument matches nothing, because equalsIgnoreCase returns false for null, so the
        // method returns null.
        for (final CommunityStatus field : CommunityStatus.values()) {
            if (field.getStatus().equalsIgnoreCase(status)) {
                return field;
            }
        }

        return null;
    }


}
