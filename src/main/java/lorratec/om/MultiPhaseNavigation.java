/*
 * Navigation over indexed phases: count, current index, per-phase size and switching phase.
 */
package lorratec.om;

public interface MultiPhaseNavigation {

    int getSize();

    int getCurrentIndex();

    int getPhaseSize(int index);

    void changePhase(int index);

}
