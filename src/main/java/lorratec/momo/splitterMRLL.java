/*
 * Runs the MR split of a dicomStudy on its own low-priority thread and hands out the pieces it
 * produces. The constructor starts the thread. run() passes the three vectors to the study's
 * compressor, which fills them, and then sets finish. data, slices and octaves are parallel
 * vectors: entry i of each describes the same piece. Callers either look up a piece by slice and
 * octave with getIndexedByte, which leaves it in place until removeIndexedByte is called, or drain
 * pieces in arrival order with extractNextBytes.
 */
package lorratec.momo;

import java.io.File;
import java.util.Date;
import java.util.Vector;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.DicomStudyCompressor;
import lorratec.om.image.dicomStudy;
import lorratec.util.System_Out_Display;

public class splitterMRLL extends splitter {
  /**
   * Octave of each stored piece, kept index-aligned with data and slices.
   */
  Vector<Integer> octaves=null;
  private boolean error=false;
  /**
   * Uses the named superclass constructor, which does not start the thread, so all three vectors
   * exist before start() lets run() fill them.
   */
  public splitterMRLL(dicomStudy el_p, File file_p) {
    super("SplitterMRLL");
    System_Out_Display.addSaveMsg("splitterMRLL.constructor("+el_p.getId()+","+file_p+"), "+(!file_p.exists() ? " doesn't exist yet" : file_p.length()+" bytes long"));
    data=new Vector<byte[]>();
    slices=new Vector<Integer>();
    octaves=new Vector<Integer>();
    el=el_p;
    file=file_p;
    start();
  }
  public void run() {
    thisLorratecApplication.setThreadPriority(java.lang.Thread.MIN_PRIORITY);
    DicomStudyCompressor dsc=(DicomStudyCompressor)((dicomStudy)el).getCompressor();
    // This class declares its own error field, and this assignment sets that one; every error
    // check in this class reads it.
    error=!dsc.splitVersionMR(data,slices,octaves,file);
    finish=true;
  }
  /**
   * Waits while the compressor reports -1 octaves for the slice. If the requested octave is within
   * the known count, or the count is unknown, it polls for up to one minute. Example: with 3
   * octaves known, octI 4 returns null at once, while octI 2 is searched for.
   */
  public synchronized byte[] getIndexedByte(int sliceI, int octI) {
    if (error) return null;
    if (sliceI>=el.getNbSlices()) return null;
    DicomStudyCompressor dsc=(DicomStudyCompressor)((dicomStudy)el).getCompressor();
    // wait until the number of octaves of the slice is known
    while (dsc.MRnbOctaves!=null && dsc.MRnbOctaves.get(sliceI)!=null && dsc.MRnbOctaves.get(Integer.valueOf(sliceI)).intValue()==-1) {
      try {
        sleep(100);
        if (error) return null;
      } catch (Exception e) {
        System_Out_Display.addSaveError("splitterMRLL.getindexdedByte: exception in getByte " + e.toString());
      }
    }
    // If MRnbOctaves or the slice's entry is null, the octave count is treated as not yet known.
    if ((octI==-1 && sliceI==-1) ||
        dsc.MRnbOctaves==null || dsc.MRnbOctaves.get(Integer.valueOf(sliceI))==null ||
        dsc.MRnbOctaves.get(Integer.valueOf(sliceI)).intValue()==-1 ||
        octI<=dsc.MRnbOctaves.get(sliceI).intValue()) {
      long startTime=new Date().getTime();
      // wait at most one minute for the requested slice and octave
      while (new Date().getTime()-startTime<=60000L) {
        for (int i=0;i<data.size();i++) {
          if (slices.elementAt(i).intValue()==sliceI && octaves.elementAt(i).intValue()==octI) {
            byte[] tempBytes=data.elementAt(i);
            // The piece is not removed here, so repeated lookups return the same array until
            // removeIndexedByte is called.
            return tempBytes;
          }
        }
        try {
          sleep(100);
          if (error) return null;
        } catch (Exception e) {
          System_Out_Display.addSaveError("splitterMRLL.getIndexedByte: "+e.toString());
        }
      }
      // Reached when one minute passes without the piece appearing.
      return null;
    } else return null;
  }
  /**
   * Removes only the first entry that matches, and all three vectors together so their indexes
   * stay aligned.
   */
  public synchronized void removeIndexedByte(int sliceI,int octI) {
    if (sliceI>=el.getNbSlices()) return ;
    for (int i=0;i<data.size();i++) {
      if (slices.elementAt(i).intValue()==sliceI && octaves.elementAt(i).intValue()==octI) {
        data.removeElementAt(i);
        slices.removeElementAt(i);
        octaves.removeElementAt(i);
        return;
      }
    }
  }
  /**
   * Returns pieces in the order the split added them, and null once the split has finished with
   * nothing left.
   */
  public synchronized byte[] extractNextBytes() {
    while (data.isEmpty() && !finish) try{sleep(100);} catch (Exception e) {
      System_Out_Display.addSaveError("EsplitterMRLL.extractNextBytes: exception in sleep: "+e.toString());
      return null;
    }
    if (data.isEmpty()) return null;
    byte[] temp=data.firstElement();
    data.removeElementAt(0);
    slices.removeElementAt(0);
    octaves.removeElementAt(0);
    return temp;
  }
}
