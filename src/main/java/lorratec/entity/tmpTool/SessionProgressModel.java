/*
 * Tracks a session's progress on a Swing DefaultBoundedRangeModel that starts at 0 with range 0 to
 * 100, and holds the cancellation state. A sub-progress records the current value as a base and
 * moves the model to base plus a relative value until it ends. Each value change and each
 * sub-progress boundary calls checkIfCanceled. A worker that reports progress therefore stops with
 * SessionCanceledException at its next update after setCanceled(true).
 */
package lorratec.entity.tmpTool;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.event.ChangeListener;

public class SessionProgressModel {
  private DefaultBoundedRangeModel boundedRangeModel = new DefaultBoundedRangeModel(0, 0, 0, 100);

  private int subProgressStart = -1;
  private int subProgressValue = 0;
  private boolean isCancelable = true;
  private boolean isCanceled = false;

  public BoundedRangeModel getBoundedRangeModel() {
    return boundedRangeModel;
  }

  public int getPercentDone() {
    // The extent counts as done; for example value 30, extent 0 and range 0 to 100 give 30.
    return (boundedRangeModel.getValue() + boundedRangeModel.getExtent()) * 100 / (boundedRangeModel.getMaximum() - boundedRangeModel.getMinimum());
  }

  public void addChangeListener(ChangeListener listener) {
    boundedRangeModel.addChangeListener(listener);
  }

  public boolean getValueIsAdjusting() {
    return boundedRangeModel.getValueIsAdjusting();
  }

  public void removeChangeListener(ChangeListener listener) {
    boundedRangeModel.removeChangeListener(listener);
  }

  public void setMaximum(int v) {
    boundedRangeModel.setMaximum(v);
  }

  public int getMaximum() {
    return boundedRangeModel.getMaximum();
  }

  public void setValue(int v) {
    boundedRangeModel.setValue(v);
    // Absolute values may not be set while a sub-progress is open; setSubProgressValue is used
    // then.
    if (subProgressStart != -1) throw new IllegalArgumentException("Value");
    checkIfCanceled();

  }

  public void incrementValue(int delta) {
    setValue(boundedRangeModel.getValue() + delta);
  }

  public void setValueIsAdjusting(boolean b) {
    boundedRangeModel.setValueIsAdjusting(b);
  }

  public void startSubProgress() {
    if (subProgressStart != -1) throw new IllegalArgumentException("SubProgress.Start called within Subprogress.start");

    // Sub-progresses do not nest, and the base is the model value at start; with base 40,
    // setSubProgressValue(5) moves the model to 45.
    subProgressStart = boundedRangeModel.getValue();
    subProgressValue = 0;
    checkIfCanceled();
  }

  public void endSubProgress() {
    if (subProgressStart == -1) throw new IllegalArgumentException("SubProgress");
    // The model keeps whatever value the sub-progress reached.
    subProgressStart = -1;
    subProgressValue = 0;
    checkIfCanceled();
  }

  public void incrementSubProgress(int value) {
    setSubProgressValue(subProgressValue + value);
  }

  public void setSubProgressValue(int value) {
    if (subProgressStart == -1) throw new IllegalArgumentException("SubProgress");
    this.subProgressValue = value;
    boundedRangeModel.setValue(subProgressStart + subProgressValue);
    checkIfCanceled();
  }

  public int getSubProgressValue() {
    return subProgressValue;
  }

  public boolean isCancelable() {
    // Cancellation is no longer offered once the model reports 100 percent.
    return getPercentDone() < 100 && isCancelable;
  }

  public boolean isCanceled() {
    return isCanceled;
  }

  public synchronized void setCancelable(boolean cancelable) {
    isCancelable = cancelable;
  }

  public synchronized void setCanceled(boolean canceled) {
    // Only a call made while the flag is set has any effect, because that call also clears the
    // flag; later calls leave isCanceled unchanged.
    if (isCancelable) {
      isCanceled = canceled;
      // On fait comme si l'opération avait fini
      isCancelable = false;          
    }
  }

  public void checkIfCanceled(){
    if (isCanceled()) throw new SessionCanceledException();
  }

  public static class SessionCanceledException extends RuntimeException{
    public SessionCanceledException() {
      super("Session canceled");
    }

    public SessionCanceledException(String message) {
      super(message);
    }

  }
}
