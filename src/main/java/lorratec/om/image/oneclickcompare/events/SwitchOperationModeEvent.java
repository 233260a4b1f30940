/*
 * Event carrying a HistoryComparisonManager.HistoryComparisonMode chosen at construction;
 * getOperationMode returns it unchanged, and a null mode is stored as given.
 */
package lorratec.om.image.oneclickcompare.events;

import lorratec.om.image.oneclickcompare.HistoryComparisonManager;
import lorratec.util.event.Event;

public class SwitchOperationModeEvent extends Event
{
  private HistoryComparisonManager.HistoryComparisonMode mode;

  public SwitchOperationModeEvent(Object source, 
                                  HistoryComparisonManager.HistoryComparisonMode mode)
  {
    super(source);
    this.mode = mode;
  }
  
  public HistoryComparisonManager.HistoryComparisonMode getOperationMode()
  {
    return mode;
  }
}
