/*
 * Transcodes video files with Xuggler: a whole file, a time range, or a list of subsequences with
 * progress reporting and cancellation. In every mode a reader decodes the source and pushes each
 * picture to a listener. On the first picture the listener adds one video stream to the writer,
 * then converts each picture to a BGR image and encodes it with a microsecond timestamp. For
 * subsequences, the caller seeks to each one in turn and reads packets until the listener reports
 * that the current subsequence's end has passed. The output is then flushed and closed, or deleted
 * on cancel.
 */
package telvetro.video2.utils;

import com.xuggle.mediatool.IMediaReader;
import com.xuggle.mediatool.IMediaWriter;
import com.xuggle.mediatool.MediaListenerAdapter;
import com.xuggle.mediatool.ToolFactory;
import com.xuggle.mediatool.event.IVideoPictureEvent;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IRational;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import lorratec.generic.thisLorratecApplication;
import lorratec.util.Language;
import lorratec.util.System_Out_Display;

import telvetro.video2.actions.AbstractImageControlsPanelAction;
import telvetro.video2.model.Subsequence;
import telvetro.video2.threads.PlayingThread;

public class VideoToVideo
{
  /**
   * Builds a random name in the system temp directory and deletes any file already using it. It
   * then transcodes the whole source there; if file creation fails, the error is only logged and
   * the same File is still returned.
   */
  public static File toMPEG2( String srcFile )
  {
  	String randomFileName = "MPEG2_" + new Random().nextInt( 1000000 ) + ".m2v";

    File reply =  new File(System.getProperty("java.io.tmpdir"), randomFileName);
    if ( reply.exists() )
    {
      reply.delete();
    }

    try
    {
      reply.createNewFile();
    }
    catch ( IOException e )
    {
      System_Out_Display.addSaveError(e);
    }

    transcode( reply.getAbsolutePath(), srcFile );

    return reply;
  }

  /**
   * Start and end of -1 make the listener's end > start test false, so every decoded picture is
   * encoded with its own timestamp.
   */
  public static void transcode( String targetFile, String srcFile )
  {
    IMediaWriter writer = ToolFactory.makeWriter( targetFile );
    IMediaReader reader = ToolFactory.makeReader(srcFile);

    reader.addListener( new MyMediaListener( writer, -1, -1 ) );

    // readPacket returns null while reading succeeds and each read fires the listener callbacks;
    // the first error, normally end of file, ends the loop.
    while ( ( reader.readPacket() ) == null )
    {
      ;
    }

    // Flush comes before close so packets still buffered in the writer reach the file.
    writer.flush();
    writer.close();
  }



  /**
   * The whole source is still read; only pictures whose timestamp lies in [start, end] in
   * microseconds are encoded, and end <= start behaves like the full transcode.
   */
  public static void transcode( String targetFile, String srcFile, long start, long end )
  {
    IMediaWriter writer = ToolFactory.makeWriter( targetFile );
    IMediaReader reader = ToolFactory.makeReader(srcFile);

    reader.addListener( new MyMediaListener( writer, start, end ) );

    while ( ( reader.readPacket() ) == null )
    {
      ;
    }

    writer.flush();
    writer.close();
  }

  /**
   * Exports the subsequences of the panel's video record model from the controller's source file.
   * A RuntimeException from the transcode removes the partial target, logs it, shows the message
   * in the info line and a dialog, resets progress to 0 and returns false.
   */
  static public boolean generateSubsequence(AbstractImageControlsPanelAction action, String targetFileName, VideoExportProgressModel progressModel)
  {
    PlayingThread xugglePlayingThread = (PlayingThread) action.getVideoController().getPlayingThread();
    
    try
    {
      return VideoToVideo.transcode(targetFileName, 
          action.getVideoController().getSrc().getAbsolutePath(), 
          action.getImageControlsPanel().getVideoRecordModel().getSubsequences(),
          progressModel,
          xugglePlayingThread);
    }
    catch (RuntimeException e)
    {
      new File(targetFileName).delete();
      System_Out_Display.addSaveError(e);
       
      action.getImageControlsPanel().getVideoImageWindow().setInfoLine(Language.translate("Subsequence generation failed due to bad source file. See log file."));
      JOptionPane.showMessageDialog(thisLorratecApplication.getReferenceFrame(), Language.translate("Subsequence generation failed due to bad source file. See log file."), Language.translate("Error"), JOptionPane.ERROR_MESSAGE);
      progressModel.setValue(0);
      
      return false;
    }
  }

  /**
   * Returns false only when the progress model reports cancel; stopping early still keeps and
   * closes the output. The listener must be added and the reader opened before the container can
   * feed the progress model and be seeked.
   */
  public static boolean transcode( String targetFile, String srcFile, List<Subsequence> subseqs,
      VideoExportProgressModel progressModel, PlayingThread playingThread )
  {
    boolean success = true;
    
    IMediaReader reader = ToolFactory.makeReader(srcFile);
    IMediaWriter writer = ToolFactory.makeWriter( targetFile );

    IRational inputAspectRatio = VideoUtils.getDisplayAspectRatio(srcFile);
    SubsequenceMediaListener encoder = new SubsequenceMediaListener( writer, inputAspectRatio, subseqs, playingThread, progressModel );
    
    reader.addListener( encoder );
    
    boolean decode = true;
    
    progressModel.setCancelable(true);
    progressModel.setCanceled(false);
    progressModel.setValue(0);
    
    reader.open();
    IContainer srcVideoContainer = reader.getContainer();
    progressModel.init(srcVideoContainer, subseqs);
    
    // Starting from the container start time keeps the first seek from going before the stream
    // begins.
    long lastPosition = srcVideoContainer.getStartTime();
    
    int idx = 0;
    
    // Subsequences are handled in list order. Example: from 10,000,000 µs becomes 7,000,000, but
    // if the previous subsequence ended at 8,000,000 the seek goes to 8,000,000.
    for (Subsequence sseq : subseqs)
    {
      long from = sseq.getFrom();
      long to = sseq.getTo();
      
      // Set before reading so subsequenceEndReached compares against this subsequence's end.
      encoder.setSubsequence(sseq);
      
      progressModel.setCurrentSubsequence(idx);
      
      // Go back 3 seconds so that a keyframe appears in this interval,
      // but never before the end of the previous subsequence.
      from -= 3000000;
      if (from < lastPosition)
      {
        from = lastPosition;
      }
      
      srcVideoContainer.seekKeyFrame(-1, from, IContainer.SEEK_FLAG_ANY);
      
      // Stops at the end of the subsequence, at end of stream, or on stop or cancel. Any other read
      // error does not end the loop; it only clears decode.
      while ( !encoder.subsequenceEndReached() && !progressModel.isStopped() && !progressModel.isCanceled() )
      {
        try
        {
          IError err = reader.readPacket();
          if ( err != null )
          {
            decode = false;
            if ( err.getType() == IError.Type.ERROR_EOF )
            {
              break;
            }
          }
        }
        catch (RuntimeException e)
        {
          // Only an exception with exactly this message is ignored silently; any other is printed
          // and reading carries on.
          if (!"error -1 decoding audio".equals(e.getMessage()))
          {
            decode = false;
            e.printStackTrace();
          }
        }
      }

      idx += 1;
      // Remembering this end lets the next backward seek be clamped to it.
      lastPosition = to;
    }
    
    // On cancel the container is closed directly instead of flushing. A close failure is only
    // printed, so the target file is still deleted.
    if (progressModel.isCanceled())
    {
      try
      {
        writer.getContainer().close();
      }
      catch (RuntimeException e)
      {
        e.printStackTrace();
      }
      new File(targetFile).delete();
      success = false;
    }
    else
    {
      writer.flush();
      writer.close();
    }

    // Runs after both outcomes so progress always ends stopped.
    progressModel.stop();
    
    return success;
    
  }

  /**
   * Encodes every picture, or in range mode only those within [start, end].
   */
  private static class MyMediaListener extends MediaListenerAdapter
  {
    IMediaWriter writer;
    IConverter converter;
    private boolean isInitialized = false;
    private long start = -1, end = -1;
    private long encodingTime = 0;
    private long previousImageTS = 0;

    public MyMediaListener( IMediaWriter writer, long start, long end )
    {
      this.writer = writer;
      this.start = start;
      this.end = end;
    }

    @Override
    public void onVideoPicture( IVideoPictureEvent event )
    {
      // The first picture fixes the stream size and the converter's input format; later pictures
      // are converted with that same converter.
      if ( !isInitialized )
      {
        writer.addVideoStream( 0, 0, event.getPicture().getWidth(),
            event.getPicture().getHeight() );
        converter = ConverterFactory.createConverter( "XUGGLER-BGR-24", event
            .getPicture() );
        isInitialized = true;
      }

      IVideoPicture src = event.getPicture();
      BufferedImage img = converter.toImage( src );
      // In range mode, a zero or repeated timestamp is replaced by a synthetic clock that advances
      // 25 ms per encoded frame. The units passed are microseconds.
      if ( end > start )
      {

        if ( src.getTimeStamp() >= start && src.getTimeStamp() <= end )
        {

          // Example: timestamps 0, 40000, 40000 are encoded as 0 (clock 0 ms), 40000 (own
          // timestamp), then 50000 (repeat, clock now 50 ms).
          writer.encodeVideo( 0, img,
              src.getTimeStamp() != 0
                  && src.getTimeStamp() != previousImageTS ? src.getTimeStamp()
                  : TimeUnit.MILLISECONDS.toMicros( encodingTime ), TimeUnit.MICROSECONDS );

          encodingTime += 25;
          previousImageTS = src.getTimeStamp();
        }
      }
      else
      {
        writer.encodeVideo( 0, img, src.getTimeStamp(),
            TimeUnit.MICROSECONDS );
      }
    }
  }
  
  
  /**
   * Encodes pictures whose timestamp lies in any subsequence of the list, not only the current
   * one. It records the latest timestamp for end detection and hands each picture to the progress
   * model.
   */
  private static class SubsequenceMediaListener extends MediaListenerAdapter
  {
    IMediaWriter writer;
    IConverter converter;
    private PlayingThread playingThread;
    private boolean isInitialized = false;
    private List<Subsequence> subSequences;
    private Subsequence currentSubSequence = null;

    /**
     * Starts at -1, so no end is reported before the first picture. After a switch it keeps the
     * last timestamp of the previous subsequence.
     */
    private long currentTimeStamp = -1;

    VideoExportProgressModel progressModel;

    IRational inputAspectRatio;
    
    public SubsequenceMediaListener( IMediaWriter writer, IRational inputAspectRatio, List<Subsequence> subseqs,
        PlayingThread playingThread, VideoExportProgressModel progressModel )
    {
      this.writer = writer;
      this.inputAspectRatio = inputAspectRatio;
      this.subSequences = subseqs;
      this.playingThread = playingThread;
      this.progressModel = progressModel;
    }
    
    public void setSubsequence(Subsequence sseq)
    {
      currentSubSequence = sseq;
    }
    
    /**
     * Linear scan with inclusive bounds on both ends.
     */
    private boolean isInclude( long ts )
    {
      for ( Subsequence s : subSequences )
      {

        if ( ts >= s.getFrom() && ts <= s.getTo() )
        {
          return true;
        }

      }
      return false;
    }
    
    @Override
    public void onVideoPicture( IVideoPictureEvent event )
    {
      init(event);
      
      IVideoPicture src = event.getPicture();
      
      currentTimeStamp = src.getTimeStamp();
      
      progressModel.setCurrentImage(src);
      BufferedImage img = converter.toImage( src );

      // A null list encodes everything. Pictures from the 3-second pre-roll before a subsequence's
      // start are dropped unless another subsequence contains them.
      if ( subSequences == null || isInclude( src.getTimeStamp() ) )
      {
        writer.encodeVideo( 0, img, src.getTimeStamp(), TimeUnit.MICROSECONDS );
      }

    }

    /**
     * Runs its setup once, on the first picture. With a playing thread, the codec is guessed from
     * the writer's URL and the frame rate is matched to that codec. The height is also recomputed
     * from the width and the aspect ratio.
     */
    public void init( IVideoPictureEvent event )
    {
      if ( !isInitialized )
      {
        if ( playingThread != null )
        {
          IRational wishedFrameRate = IRational.make(playingThread.getUsedFrameRate());
          
          ICodec usedCodec = ICodec.guessEncodingCodec(null, null, writer.getUrl(), null, ICodec.Type.CODEC_TYPE_VIDEO);
          
          IRational frameRate;
          // An empty supported-rate list is taken as accepting the wished rate as is.
          if (usedCodec.getSupportedVideoFrameRates().isEmpty())
          {
            frameRate = wishedFrameRate;
          }
          else
          {
            frameRate = VideoToVideo.findBestMatchingFrameRateAvailable(usedCodec, wishedFrameRate);
          }
          
          
          int width = event.getPicture().getWidth();
          int height = event.getPicture().getHeight();
          
          // Falling back to the picture's own width:height leaves the height unchanged, e.g.
          // 640x480 gives 640*480/640 = 480; with 16:9 a width of 720 gives 720*9/16 = 405,
          // truncated by integer division.
          if (inputAspectRatio == null)
          {
            inputAspectRatio = IRational.make(width, height);
          }
          
          // Try to preserve the ratio 
          height = width * inputAspectRatio.getDenominator() / inputAspectRatio.getNumerator();
          
          System_Out_Display.addSaveMsg("Exporting file " + writer.getUrl() + " with codec " +
              usedCodec.getLongName() + 
              " frame rate: " + wishedFrameRate.getDouble() +   " size: "+ width + "x" + height + " aspect ratio: " + inputAspectRatio);
           
          // The stream uses the matched frame rate, while the log line above reports the wished
          // one.
          writer.addVideoStream(0, 0, usedCodec, frameRate, width, height);
        }
        else
        {
          writer.addVideoStream( 0, 0, event.getPicture().getWidth(),
              event.getPicture().getHeight() );
        }
        converter = ConverterFactory.createConverter( "XUGGLER-BGR-24", event
            .getPicture() );
        isInitialized = true;
      }
    }
    
    /**
     * True once the last picture's timestamp is strictly past the current subsequence's end, or
     * when no subsequence is set, which stops the read loop at once.
     */
    public boolean subsequenceEndReached()
    {
      boolean ret;
      if (currentSubSequence != null && currentSubSequence != null)
      {
        ret = (currentTimeStamp > currentSubSequence.getTo());
      }
      else
      {
        ret = true;
      }
      return ret;
    }
  }
  

  /**
   * Works on a copy so the codec's own list is untouched. Rates are filtered by numerator, not by
   * value, so 30000/1001 stays. The nearest remaining rate wins and ties keep the earlier one.
   * Example: wished 25 with 24/1, 25/1, 30000/1001 gives 25/1.
   */
  private static IRational findBestMatchingFrameRateAvailable( ICodec usedCodec, IRational wishedFrameRate )
  {
    List<IRational> availableFrameRates = usedCodec.getSupportedVideoFrameRates();
    
    
    List<IRational> workingFrameRates = new ArrayList<>(availableFrameRates);
    // discard frame rates whose numerator is below 24
    Iterator<IRational> frIt = workingFrameRates.iterator();
    while(frIt.hasNext())
    {
      if (frIt.next().getNumerator()<24)
      {
        frIt.remove();
      }
    }
    availableFrameRates = workingFrameRates;

    
    IRational bestMatchingFramerate = availableFrameRates.get(0);
    double smallestDifferenceVsBestAvailable = Math.abs( wishedFrameRate.getDouble() - availableFrameRates.get(0).getDouble() );
    for ( IRational candidate : availableFrameRates)
    {
      double currentDifference = Math.abs( candidate.getDouble() - wishedFrameRate.getValue() );
      if ( currentDifference < smallestDifferenceVsBestAvailable )
      {
        bestMatchingFramerate = candidate;
        smallestDifferenceVsBestAvailable = currentDifference;
      }
    }
    System.out.println( "best matching framerate : " + bestMatchingFramerate.getNumerator() + " / " + bestMatchingFramerate.getDenominator() );
    return bestMatchingFramerate;
  }
}
