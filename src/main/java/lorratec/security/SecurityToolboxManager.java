package lorratec.security;

/**
 * 
 * This SecurityToolboxManager enables to retrieve the toolbox instance.
 * Toolbox object are simple wrappers that provides a way to switch to
 * different crypto implementations.
 */
public enum SecurityToolboxManager {
    /**
     * No constants, so the enum cannot be instantiated and serves only as a static holder.
     */
    ;

    private static final SecurityToolbox TOOL_BOX;

    static {
        // Built once at class load; every caller shares this one instance.
        TOOL_BOX = new DefaultToolbox14();
    }

    /**
     * This method retrieves toolbox instances.
     * 
     * @return an instanciated toolbox
     */
    public static synchronized SecurityToolbox getToolbox() {
        return TOOL_BOX;
    }

}
