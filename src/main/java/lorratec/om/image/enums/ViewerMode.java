/*
 * Viewer modes, each flagged as available or not. MAMMO is available only when
 * Capabilities.isMammo() is true; the flag is read once, when the enum is first loaded.
 */
package lorratec.om.image.enums;

import java.util.ArrayList;
import java.util.List;

import lorratec.generic.Capabilities;

public enum ViewerMode {

    GENERIC("GENERIC", true),
    MAMMO("MAMMO", Capabilities.isMammo());

    private final String name;
    private final boolean isValid;

    private ViewerMode(String name, boolean isValid) {
        this.name = name;
        this.isValid = isValid;
    }

    public String getName() {
        return name;
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * Builds a new list of the available modes' names in declaration order; GENERIC is always
     * included.
     */
    public static List<String> getNames() {
        List<String> l = new ArrayList<>();
        for (ViewerMode e : values()) {
            if(e.isValid())
            l.add(e.getName());
        }
        return l;
    }

}
