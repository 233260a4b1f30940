/*
 * Boolean-returning operations to start and close an EPR link and manage its listeners.
 */
package lorratec.entity.tms;

public interface EPRServerExtension {
    boolean startEPRLink();

    boolean instantiateListeners();

    boolean closeEPRLink();

    boolean removeListeners();
}
