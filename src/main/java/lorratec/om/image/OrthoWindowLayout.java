/*
 * Describes a layout by name, id, icon and group, and reports whether it fits a given
 * DisplayedStudyList.
 */
package lorratec.om.image;

/**
 * Represents a layout for OrthoWindow.
 */
public interface OrthoWindowLayout {

    String getName();

    String getId();

    boolean isAvailableFromBrowser();

    boolean isValid(final DisplayedStudyList displayedStudyList);

    String getIconFileName();

    String getGroupName();

    boolean containsNative();
}
