package lorratec.generic.onlineinfo.items;

/**
 * List the advanced options available in the viewer
 */
public enum ViewersAdvancedOnlineInfoOption {
    /**
     * Adding a constant also needs a matching entry in the static toggle map, or toggleOption and
     * isOptionEnabled fail.
     */
    DISPLAY_GEOMETRIC_DATA(false);


    private final boolean enabledByDefault;

    ViewersAdvancedOnlineInfoOption(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }


    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }
}
