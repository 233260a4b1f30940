/*
 * Extends the image-slice viewer state so a video window is reopened with its bounds, playback
 * position and subsequences. Restoration is a three-step handshake. The parent restore reopens the
 * document. A ViewerManager listener then catches the matching VideoImageWindow, sets its bounds
 * and subscribes this object to its events. Its ready event starts a background thread that, after
 * a one-second wait, pauses playback and reapplies bounds, position and subsequences. Each
 * listener removes itself after its step, so the handshake runs once per restore.
 */
package lorratec.om.image.freezeworkspace.states;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lorratec.awt.ViewerManager;
import lorratec.db.DocMM;
import lorratec.om.Viewer;
import lorratec.om.image.ImageWindowParam;
import lorratec.util.event.Event;
import lorratec.util.event.IEventListener;

import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.model.Subsequence;

public class VideoImageWindowFrozenState extends ImageSliceViewerFrozenState implements IEventListener
{
    protected Rectangle         frameBounds;
    protected List<Subsequence> subsequences;
    protected long              currentPosition;
    private VideoImageWindow restoredViewer;

    public VideoImageWindowFrozenState(Rectangle bounds, Map<DocMM, ImageWindowParam> docsWithParams, List<Subsequence> subsequences, long pos, long lastActivation)
    {
        // No second argument is passed to the parent; only the documents with their parameters and
        // the last activation value are forwarded.
        super(docsWithParams, null, lastActivation);
        setBounds(bounds);
        setSubsequences(subsequences);
        setCurrentPosition(pos);
    }

    public void setBounds(Rectangle bounds)
    {
        frameBounds = bounds;
    }

    public void setSubsequences(List<Subsequence> subsequences)
    {
        this.subsequences = subsequences;
    }

    public void setCurrentPosition(long currentPosition)
    {
        this.currentPosition = currentPosition;
    }

    @Override
    public void restoreFrozenState()
    {
        super.restoreFrozenState();
        // The listener is added after the parent restore returns, so a video window added during
        // that call would not be seen by it.
        ViewerManager.addViewerListener(viewerListener);
    }

    @Override
    public String getName()
    {
        return "ViewerVideoFrozenState";
    }

    @Override
    public String dumpState()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(super.dumpState());
        sb.append("\tBounds : ").append(frameBounds).append("\n");
        sb.append("\tCurrentPosition : ").append(currentPosition).append("\n");

        sb.append("\tSubsequences (").append(subsequences != null ? subsequences.size() : "0").append(") : ");
        if (subsequences != null) {
            for (Subsequence sub : subsequences) {
                sb.append(sub).append(" | ");
            }
        } else {
            sb.append("null");
        }
        sb.append("\n");

        return sb.toString();
    }

    private ViewerManager.ViewerListener viewerListener = new ViewerManager.ViewerListener()
    {
        @Override
        public void addViewer(Viewer v)
        {
            if (v instanceof VideoImageWindow) {
                VideoImageWindow viw = (VideoImageWindow) v;

                // Matching uses only the first key of docsWithParams, compared by document id
                // without regard to case.
                DocMM doc = new ArrayList<DocMM>(docsWithParams.keySet()).get(0);
                if (viw.getDicomStudy().getDmRef().getId().equalsIgnoreCase(doc.getId())) {
                    viw.setBounds(frameBounds);
                    restoredViewer = viw;
                    restoredViewer.getEventProducer().addEventListener(VideoImageWindowFrozenState.this);
                    // The listener stays registered until a matching window appears; a
                    // VideoImageWindow for another document is ignored.
                    ViewerManager.removeViewerListener(this);
                }
            }
        }

        @Override
        public void removeViewer(Viewer v)
        {
        }
    };
    
    @Override
    public void eventReceived(Event event)
    {
        if(event instanceof VideoImageWindow.VideoImageWindowReadyEvent)
        {
            // Takes the first key from the same map as addViewer, so both steps check the same
            // document.
            DocMM doc = docsWithParams.keySet().iterator().next();
                 
           if(event.getSource() instanceof VideoImageWindow)
           {
               if(((VideoImageWindow)event.getSource()).getDicomStudy().getDmRef().getId().equalsIgnoreCase(doc.getId()))
               {
                   // A separate thread keeps the one-second wait off the thread that delivered the
                   // ready event.
                   Thread thread = new Thread(new Runnable() {
                                  @Override
                                  public void run()
                                  {
                                      try {
                                          Thread.sleep(1000L);
                                          }
                                      catch (Exception ex)
                                          {
                                         }
                                  
                                      // Playback is paused before the position is set, so the
                                      // restored frame is shown instead of playing on.
                                      restoredViewer.getVideoControlsPanel().getVideoController().pause();                       
                                      restoredViewer.setBounds(frameBounds);
                                      restoredViewer.getVideoControlsPanel().getSlider().setLongValue(currentPosition);
                                      for (Subsequence sub : subsequences) {
                                          restoredViewer.getVideoControlsPanel().getVideoRecordModel().addSubsequence(sub);
                                          // setSequence is called for each subsequence in order,
                                          // so the range that stays active is the last
                                          // subsequence's from–to; all of them are still added to
                                          // the record model.
                                          restoredViewer.getVideoControlsPanel().getVideoController().setSequence(sub.getFrom(), sub.getTo());
                                      }
                                  }
                             });
                   thread.start();
                   // Unsubscribes right after starting the thread, so a later ready event from the
                   // same window does not restore again.
                   restoredViewer.getEventProducer().removeEventListener(this);
               }
           }
        }
    }
}
