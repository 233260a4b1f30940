/*
 * Contract for events that report whether they are adjusting through isAdjusting.
 */
package lorratec.awt;

public interface AdjustingEvent {
  boolean isAdjusting();
}
