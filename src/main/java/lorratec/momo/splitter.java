package lorratec.momo;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.InstantiatedEl;
import lorratec.util.System_Out_Display;

/**
 * Background thread that fills data and slices, two parallel vectors where entry i of one matches
 * entry i of the other, while consumers take entries out by slice index or in arrival order.
 */
public class splitter extends Thread {
  InstantiatedEl el=null;
  Vector<byte[]> data=null;
  Vector<Integer> slices=null;
  volatile boolean finish=false;
  File file=null;
  private boolean error=false;
  public splitter(InstantiatedEl el_p, File file_p) {
    super("Splitter("+el_p.getName()+")");
    data=new Vector<byte[]>();
    slices=new Vector<Integer>();
    el=el_p;
    file=file_p;
    // The thread starts inside the constructor, so run() can begin before the caller holds the
    // reference.
    start();
  }
  splitter() {
    super("splitter");
  }
  splitter(String aName) {
    super(aName);
  }
  public void run() {
    thisLorratecApplication.setThreadPriority(java.lang.Thread.MIN_PRIORITY);
    // error is set only once the split call returns, so readers that look at it during the split
    // see false.
    error=!el.getCompressor().splitVersion(data,slices,file);
    finish=true;
  }
  /**
  * when the split-process is terminated or an error is occurred.
  */
  public boolean lastArrived() {
    if (finish ) return true;
    return false;
  }
  public int getVectorSize() {
    if (data==null) return 0;
    return data.size();
  }
  public void abort() {
    while (!lastArrived())
      try {
        sleep(100);
      } catch (Exception e) {
        System_Out_Display.addSaveError("splitter.abort: Exception in getByte "+e.toString());
      }
    // Waits until the split thread is done before clearing the vectors, so the vectors are not
    // emptied while it is still adding to them.
    finish();
  }
  public void finish() {
    el=null;
    data.removeAllElements();
    slices.removeAllElements();
  }
  /**
   * Returns null at once on error, or after about a minute if the slice never shows up; a slice
   * found is removed, so a second request for it waits out the full minute.
   */
  public synchronized byte[] getIndexedByte(int sliceI) {
    if (error) return null;
    long startTime=new Date().getTime();
    // wait at most one minute for the requested slice
    while (new Date().getTime()-startTime<=60000L) {
      for (int i=0;i<slices.size();i++) {
        if (slices.elementAt(i).intValue()==sliceI) {
          byte[] tempBytes=data.elementAt(i);
          data.removeElementAt(i);
          slices.removeElementAt(i);
          return tempBytes;
        }
      }
      try {
        sleep(100);
        if (error) return null;
      }catch (Exception e) {
        System_Out_Display.addSaveError("splitter.getIndexedByte: "+e.toString());
      }
    }
    return null;
  }
  public synchronized byte[] extractNextBytes() {
    // Loops while data is empty and the split is still running; it returns null if the split
    // ends without producing anything, or on an interrupt.
    while (data.isEmpty() && !finish)
      try{sleep(100);}catch (Exception e) {
        System_Out_Display.addSaveError("splitter.extractNextBytes: "+e.toString());
        return null;
      }
    if (data.isEmpty()) return null;
    byte[] temp=data.firstElement();
    // slices is trimmed together with data, so both keep lining up by index.
    data.removeElementAt(0);
    slices.removeElementAt(0);
    return temp;
  }
  public InstantiatedEl getElement() {return el;}
}
