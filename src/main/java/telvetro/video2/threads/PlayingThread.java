/*
 * Decodes and displays video from a Xuggler container, pacing pictures to the stream's frame rate
 * and speed ratio, and handles seeking, single-step navigation, sequence bounds and DICOM
 * snapshots. Normal playback runs a PlayingTask on the shared timer at a fixed period. Each tick
 * reads packets under containerLock, decodes one picture, compares stream time with wall-clock
 * time to show, drop or seek, and reports end of data or sequence to the controller. Seeks go
 * through a daemon SeekThread that keeps only the newest request, stops the schedule, builds a
 * fresh task, decodes the first pictures at the new position and restarts playback if it was
 * playing. A separate packet loop in run() paces pictures by sleeping, records key-picture
 * timestamps for stepping back and nearest-key lookups, and waits on a monitor while paused; every
 * new PlayingTask restarts timing from its own first decoded picture.
 */
package telvetro.video2.threads;

import com.lorratec.log.factory.LoggerFactory;
import com.lorratec.log.factory.resolver.enums.LoggerCategory;
import com.xuggle.xuggler.Global;
import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IError;
import com.xuggle.xuggler.IMetaData;
import com.xuggle.xuggler.IPacket;
import com.xuggle.xuggler.IPixelFormat;
import com.xuggle.xuggler.IStreamCoder;
import com.xuggle.xuggler.IVideoPicture;
import com.xuggle.xuggler.IVideoResampler;
import com.xuggle.xuggler.video.ConverterFactory;
import com.xuggle.xuggler.video.IConverter;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import org.slf4j.Logger;

import lorratec.generic.thisLorratecApplication;
import lorratec.om.image.ImageUtilities;
import lorratec.om.image.dicomImage;
import lorratec.om.image.dicomStudy;
import lorratec.util.FileUtilities;

import telvetro.video2.gui.VideoImageWindow;
import telvetro.video2.launchers.TMAbstractVideoController;
import telvetro.video2.launchers.TryTranscodingException;
import telvetro.video2.utils.VideoPlayingTools;

/**
 * Fields used here but not declared in this class, such as timer, controller, speedRatio,
 * sequenceStart, sequenceEnd and isPlayerRunning, come from AbstractPlayingThread.
 */
public class PlayingThread extends AbstractPlayingThread {

    private static final Logger VIDEO_LOGGER = LoggerFactory.getInstance().getLogger(LoggerCategory.TM_VIDEO);    
    private static final boolean displayDebugInformation = false; 
    /**
     * Pixel format the converter is built for; run() throws on any decoded or resampled picture in
     * another format, since converter.toImage is set up for BGR24 only.
     */
    public final static IPixelFormat.Type USED_PIXELFORMAT_TYPE_BGR24 =  IPixelFormat.Type.BGR24;

    private IContainer container;
    private String filename;
    private IStreamCoder videoCoder = null;
    private int videoStreamId = -1;
    private IVideoResampler resampler = null;
    /**
     * The run() loop waits on this while paused; requestNextImage and requestPrevImage notify it
     * so the loop can carry on.
     */
    private Object monitor = new Object();
    /**
     * Serialises container reads and seeks between the scheduled PlayingTask, the SeekThread and
     * requestNextImage; wherever timer is also locked, containerLock is taken first.
     */
    private final Object containerLock = new Object();
    private boolean seekRequest = false;
    /**
     * Set together with seekRequest by requestSeek; the run() loop repeats this seek after its
     * current packet and then clears the flag.
     */
    private long requestedSeek = -1;
    private boolean isRequestingNextKeyImage = false;
    private boolean isRequestingDicomImage = false;
    private IConverter converter;
    private Object dicomImageMonitor;
    /**
     * Ascending timestamps of key pictures met by run(), used for stepping back to an earlier key
     * picture and by getNearestKeyImageTimeStampFor.
     */
    private List<Long> keyFrameTSList;
    /**
     * Position of the most recently decoded key picture in keyFrameTSList, -1 before any; it moves
     * on for every key picture, including ones whose timestamp was not appended.
     */
    private int currentKeyFrameTSIndex;
    /**
     * Number of positive sleep samples run() averages to derive a frame rate when none is known.
     */
    private static int FRAME_RATE_SAMPLES_COUNT = 50;
    private List<Long> frameSpacingSamples;
    /**
     * Pacing anchors for run(): the stream timestamp of the first paced picture and the wall-clock
     * time at which it was seen.
     */
    private long firstTimestampInStream;
    private long systemClockStartTime;
    private IVideoPicture currentlyDisplayedImage;    
    
    /**
     * Task currently scheduled or used for a one-off decode; each replacement starts with new
     * timing and statistics.
     */
    private PlayingTask videoTask = null;
    /**
     * Handle of the fixed-rate schedule, null when stopped; getTaskDelay reads its delay to
     * measure how late a tick is.
     */
    private ScheduledFuture<?> videoSchedule = null;
    
    //helper variables to maintain status of the decoded frame and its display time
    private long currentImageTS = Global.NO_PTS;
    private long currentImageDisplayTS = Global.NO_PTS;
    
    //approximate video document size
    private long documentSize = -1;
    
    /**
     * Created and started by the constructor and stopped by releaseResources.
     */
    private SeekThread seekThread;

    /**
     * Performs seeks off the caller's thread; requestSeek overwrites a single pending position, so
     * a burst of requests ends in one seek to the latest value.
     */
    protected class SeekThread extends Thread {
        
        boolean run = true;    
        /**
         * Long.MIN_VALUE in either field means none; currentlySeekingPosition stays set for the
         * whole seek so isActive can report it.
         */
        long requestedSeekPosition = Long.MIN_VALUE;
        long currentlySeekingPosition = Long.MIN_VALUE;
        
        public SeekThread() {
            super("Video seek Thread");
            setDaemon(true);
            // The thread starts itself from its constructor, so creating one is enough for it to
            // begin waiting for requests.
            start();
        }
        
        @Override
        public void run() {

            while (run) {
                        
                synchronized (this) {
                    try {
                        // Sleeps until a position is posted; the continue after waking re-checks
                        // the run flag, so kill() and spurious wake-ups are both handled.
                        if (requestedSeekPosition <= Long.MIN_VALUE) {
                            wait();
                            continue;
                        }
                    }
                    catch (InterruptedException ex) {
                        // An interrupt only restarts the wait loop; only kill() ends the thread.
                        continue;
                    }
                }
                
                // The pending slot is cleared before seeking, so a request arriving during the
                // seek is kept and handled on the next pass.
                currentlySeekingPosition = requestedSeekPosition;
                requestedSeekPosition = Long.MIN_VALUE;
            
                if (VIDEO_LOGGER.isTraceEnabled()) {
                    VIDEO_LOGGER.trace("Seek to " + currentlySeekingPosition);
                }
            
                seek(currentlySeekingPosition);
                currentlySeekingPosition = Long.MIN_VALUE;
            }
        }

        /**
         * Runs one seek synchronously on the calling thread: codec-specific parameters are chosen
         * first, then under containerLock the schedule is stopped, a fresh PlayingTask seeks and
         * decodes the first pictures, and playback is restarted only if it had been running.
         */
        void seek(long seekPosition) {

            if (VIDEO_LOGGER.isTraceEnabled()) {
                VIDEO_LOGGER.trace("Seek(" + seekPosition + ")");
            }
            
            int nbKeyFramesToSkip = -1;
            int nbImagesToPlay = 1;
            SeekParameters params = SeekParameters.getSeekParameters(container, videoCoder);
            nbKeyFramesToSkip = params.getNbKeyFramesToSkip();
            nbImagesToPlay = params.getNbImagesToPlay();

            synchronized (containerLock) {
                // Captured before stopPlaying runs, so the earlier playing state can be restored
                // once the seek is done.
                boolean playing = videoTask != null && isPlaying();
                
                if (playing) {
                    stopPlaying();
                }
                
                // A new task discards the old timing anchors, so lag measurement afterwards starts
                // from the picture found at the new position.
                videoTask = createVideoTask();
                videoTask.requestSeek(seekPosition, nbKeyFramesToSkip);
                lastTimestamp = seekPosition;
                
                // Runs the task directly on this thread nbImagesToPlay times, so the picture at
                // the new position is decoded and handed to the controller even while paused; for
                // an mpeg4 stream three pictures are decoded.
                for (int i = 0; i < nbImagesToPlay; i++) {                
                    videoTask.run();
                }
                
                if (playing) {
                    // Restarting schedules yet another fresh task on the timer.
                    startPlaying();
                }
            }
        }
        
        /**
         * Posts the newest position and wakes the loop; an earlier position not yet taken is
         * simply replaced.
         */
        public void requestSeek(long seekPosition) {
            
            if (VIDEO_LOGGER.isDebugEnabled()) {
                VIDEO_LOGGER.debug("RequestSeek(" + seekPosition + ")");
            }
            
            synchronized (this) {
                requestedSeekPosition = seekPosition;
                notify();
            }
        }
        
        /**
         * Clears the run flag and wakes the loop; a seek already in progress finishes first.
         */
        public void kill() {
            
            synchronized (this) {
                run = false;
                notify();
            }
        }
        
        /**
         * True only while seek() is executing; seekActive and waitForTermination poll this.
         */
        public boolean isActive() {

            boolean ret;
            
            synchronized (this) {
                ret = currentlySeekingPosition > Long.MIN_VALUE;
            }
            
            return ret;
        }
    }

    /**
     * Parameters used during a seek operation.
     */
    protected static class SeekParameters {
        
        int nbKeyFramesToSkip;            
        int nbImagesToPlay;            
        
        private SeekParameters(int nbKeyFramesToSkip, int nbImagesToPlay) {
            this.nbKeyFramesToSkip = nbKeyFramesToSkip;
            this.nbImagesToPlay = nbImagesToPlay;
        }
        
        /**
         * Picks how many key pictures to pass over after a seek and how many pictures to decode at
         * the new spot. The container format is tested before the codec, so an MPEG-PS file gets 2
         * and 1 whatever its codec; mpeg4 gets 0 and 3, h264 gets 1 and 1, and anything else gets
         * -1 and 1, where -1 turns key-picture skipping off.
         */
        public static SeekParameters getSeekParameters(IContainer container, IStreamCoder videoCoder) {

            int nbKeyFramesToSkip = -1;
            int nbImagesToPlay = 1;

            String inputFormat = container.getContainerFormat().getInputFormatLongName();
            String codecName = videoCoder.getCodec().getName();

            if (inputFormat.startsWith("MPEG-PS")) {
                nbKeyFramesToSkip = 2;
                nbImagesToPlay = 1;
            }
            else if (codecName.contains("mpeg4")) {
                nbKeyFramesToSkip = 0;
                nbImagesToPlay = 3;
            }
            else if (codecName.contains("h264")) {
                nbKeyFramesToSkip = 1;
                nbImagesToPlay = 1;
            }

            return new SeekParameters(nbKeyFramesToSkip, nbImagesToPlay);
        }

        public int getNbImagesToPlay() {
            return nbImagesToPlay;
        }
        
        public int getNbKeyFramesToSkip() {
            return nbKeyFramesToSkip;
        }
    }

    /**
     * One playback tick: each run decodes the next picture, measures lag against the wall clock
     * and then shows it, drops it, seeks ahead, reopens a growing file or reports an end to the
     * controller. All timing is relative to the first picture this instance checks.
     */
    public class PlayingTask implements Runnable {

        /**
         * -1 accepts the first complete picture; a value n of 0 or more makes decodeImage drop
         * pictures until the (n+1)-th key picture.
         */
        private int nbKeyFramesToSkip = -1;
        private long startTime = -1;
        /**
         * Wall-clock time and stream time in ms of the first picture seen by checkDataAndTiming;
         * both are set once per task.
         */
        private long startTimestamp = Long.MIN_VALUE;
        /**
         * Count of complete pictures decoded by this task, starting at -1 so the first picture is
         * number 0.
         */
        private long currentFrame = -1;
        private long lastDisplayTime = 0;
        IVideoPicture currentPicture = null;
        IPacket currentPacket = null;
        long lastPacketTimestamp = Long.MIN_VALUE;
        boolean frameRateAdjusted = false;
        private double usedFrameRate;
        private VideoStatistics stats = new VideoStatistics();
        boolean firstExecution = true;
        boolean running = false;
        boolean recoverSeek = false;
        
        /**
         * Lag thresholds in ms: with the defaults, lag under 500 shows the picture, under 2000
         * drops it and anything larger seeks; maxDelayBetweenImages forces a dropped picture onto
         * the screen after that long without a display.
         */
        long maxDelayBeforeSkip = thisLorratecApplication.getLongProperty("video.max_delay_before_skip", 500);
        long maxDelayBeforeSeek = thisLorratecApplication.getLongProperty("video.max_delay_before_seek", 2000);
        long maxDelayBetweenImages = thisLorratecApplication.getLongProperty("video.max_delay_between_images", 500);
        /**
         * With the defaults the data check runs on every 125th decoded picture, and 4 MB is the
         * margin kept between the play position and the end of the data the container can read.
         */
        long fileSizeCheckFrequency = thisLorratecApplication.getLongProperty("video.file_size_check_frequency", 125);
        long minFileBufferSize = thisLorratecApplication.getLongProperty("video.min_buffer_size", 4*1024*1024l);
        
        /**
         * Bytes on disk and bytes the open container can see, both last sampled by
         * checkDataAndTiming and -1 before the first check.
         */
        long downloadedFileSize = -1;
        long containerKnownSize = -1;
        
        /**
         * Tracks dropped pictures and catch-up seeks to log escalating warnings once each: level 1
         * after 25 drops, level 2 after 100 drops in a row, level 3 after 2 seeks. Once any of
         * them has been logged, 25 shown pictures in a row clear them.
         */
        class VideoStatistics {
            
            int nbSkipped = 0;
            int nbContinuouslySkipped = 0;
            int nbContinuouslyNotSkipped = 0;
            int nbSeek = 0;
            boolean errorL1Displayed = false;
            boolean errorL2Displayed = false;
            boolean errorL3Displayed = false;
            long skipStartTime = 0;
            long continuousSkipStartTime;
            double globalFrameRate = 0.0;
            static final int NB_SAMPLES = 125;
            long[] timeStamps = new long[NB_SAMPLES];
            long[] nbFrames = new long[NB_SAMPLES];
            int pos = 0;
            int availableSamples = 0;
            
            int nbSkippedBeforeLevel1 = 25;
            int nbSkippedBeforeLevel2 = 100;
            int nbSeekdBeforeLevel3 = 2;
            int nbNotSkippedBeforeReset = 25;
            
            public VideoStatistics() {
                
            }
           
            public void addSkipped() {
            
                // Drops are not counted above normal speed, so level 1 and 2 warnings are only
                // raised at speed 1.0 or below.
                if (PlayingThread.this.getSpeedRatio() > 1.0) {
                    return;
                }

                long now = System.currentTimeMillis();
                
                // These two start times mark the first drop overall and the first drop of the
                // current run; they give the durations printed in the warnings.
                if (nbSkipped == 0) {
                    skipStartTime = now;
                }
                if (nbContinuouslySkipped == 0) {
                    continuousSkipStartTime = now;
                }

                updateFrameRate(now);
                nbSkipped++;
                nbContinuouslySkipped++;
                nbContinuouslyNotSkipped = 0;
                
                if (nbSkipped >= nbSkippedBeforeLevel1 && !errorL1Displayed) {
                    VIDEO_LOGGER.error("Video: performance issue level 1, cannot play video at required speed: " + videoCoder.getWidth() + "x" + videoCoder.getHeight() + " " + getUsedFrameRate() + " fps (" + container.getContainerFormat().getInputFormatLongName() + "): " + controller.getVideoFile().getAbsolutePath());
                    VIDEO_LOGGER.error(String.format("  => %d skipped images in %1.1fs", nbSkipped, (now - skipStartTime) / 1000.0));
                    logMoreInfo(now);
                    errorL1Displayed = true;
                }

                if (nbContinuouslySkipped >= nbSkippedBeforeLevel2 && !errorL2Displayed) {
                    VIDEO_LOGGER.error("Video: performance issue level 2, cannot play video at required speed, decoding itself take too much time: " + videoCoder.getWidth() + "x" + videoCoder.getHeight() + " " + getUsedFrameRate() + " fps (" + container.getContainerFormat().getInputFormatLongName() + "): " + controller.getVideoFile().getAbsolutePath());
                    VIDEO_LOGGER.error(String.format("  => %d continuously skipped images in %1.1fs", nbContinuouslySkipped, (now - continuousSkipStartTime) / 1000.0));
                    logMoreInfo(now);
                    errorL2Displayed = true;
                }
            }
            
            public void logMoreInfo(long now) {

                VIDEO_LOGGER.error(String.format("  => Global frame rate is %1.1ffps - floating %1.1ffps", globalFrameRate, getFloatingFrameRate(now)));
                Runtime runtime = Runtime.getRuntime();
                VIDEO_LOGGER.error(String.format("  => Memory: %s/%s", FileUtilities.sizeToString(runtime.freeMemory()), FileUtilities.sizeToString(runtime.totalMemory())));
            }
            
            public void addSeek() {
                
                // A seek restarts drop counting and the floating-rate window even above normal
                // speed, where the seek itself is not counted.
                resetSkipStats();
                resetFloatingData();
                
                if (PlayingThread.this.getSpeedRatio() > 1.0) {
                    return;
                }

                nbSeek++;
                
                if (nbSeek >= nbSeekdBeforeLevel3 && !errorL3Displayed) {
                    VIDEO_LOGGER.error("Video: performance issue level 3, too many seeks (" + nbSeek + "): " + videoCoder.getWidth() + "x" + videoCoder.getHeight() + " " + getUsedFrameRate() + " fps (" + container.getContainerFormat().getInputFormatLongName() + "): " + controller.getVideoFile().getAbsolutePath());
                    logMoreInfo(System.currentTimeMillis());
                    errorL3Displayed = true;
                }
            }
            
            private void resetFloatingData() {
                availableSamples = 0;
                pos = 0;
            }

            private void updateFrameRate(long now) {
                
                // Average pictures per second since the task started: for example 250 pictures
                // after 10,000 ms gives 25.0.
                globalFrameRate = 1000.0 * ((double)currentFrame / (double)(now - startTime));
                
                // Ring buffer of 125 samples of time and picture count; pos is the next slot to
                // write and wraps back to 0.
                timeStamps[pos] = now;
                nbFrames[pos] = currentFrame;
                pos++;
                if (pos >= NB_SAMPLES) {
                    pos = 0;
                }
                if (availableSamples < NB_SAMPLES) {
                    availableSamples++;
                }
                
                getFloatingFrameRate(now);
            }

            /**
             * Returns 0.0 until the ring is full, then the rate from the sample one after the
             * write slot up to now: for example 124 more pictures over 4,960 ms gives 25.0 fps.
             */
            private double getFloatingFrameRate(long now) {

                double fr = 0.0;
                
                if (availableSamples >= NB_SAMPLES) {
                    int idx = pos + 1;
                    if (idx >= NB_SAMPLES) {
                        idx = 0;
                    }
                    fr = 1000.0 * ((double)(currentFrame - nbFrames[idx]) / (double)(now - timeStamps[idx]));
                }
                
                return fr;
            }
            
            public void addNotSkipped() {
                
                updateFrameRate(System.currentTimeMillis());
                
                nbContinuouslySkipped = 0;
                nbContinuouslyNotSkipped++;
                
                // Recovery needs 25 shown pictures in a row; it resets the seek and drop counters
                // and the warning flags so the levels can be logged again later.
                if (nbContinuouslyNotSkipped >= nbNotSkippedBeforeReset &&
                        (errorL1Displayed || errorL2Displayed || errorL3Displayed)) {
                    
                    nbSeek = 0;
                    errorL3Displayed = false;
                    resetSkipStats();
                    VIDEO_LOGGER.info("Video: performance back to normal: " + getUsedFrameRate() + " fps (nb images continuously displayed: " + nbContinuouslyNotSkipped + ")");
                    VIDEO_LOGGER.info(String.format("  => Global frame rate is %1.1ffps - floating %1.1ffps", globalFrameRate, getFloatingFrameRate(System.currentTimeMillis())));
                }
            }

            /**
             * nbContinuouslySkipped is left alone here; only a shown picture clears it.
             */
            private void resetSkipStats() {
                nbSkipped = 0;
                errorL1Displayed = false;
                errorL2Displayed = false;
            }
        };
        
        /**
         * Requires videoCoder, container and videoStreamId to be set; starts from the coder's
         * declared frame rate, which checkFrameRate may later correct, and logs container timing
         * and metadata.
         */
        public PlayingTask() {
            
            usedFrameRate = videoCoder.getFrameRate().getDouble();
            currentPicture = IVideoPicture.make(videoCoder.getPixelType(), videoCoder.getWidth(), videoCoder.getHeight());
            currentPacket = IPacket.make();

            long containerStartTime = container.getStartTime();
            long containerDuration = container.getDuration();
            long streamStartTime = container.getStream(videoStreamId).getStartTime();
            long streamDuration = container.getStream(videoStreamId).getDuration();

            StringBuilder sb = new StringBuilder();
            sb.append("\n" + getClass().getName() + " Container timing data :");
            sb.append("\n cont sTime = " + containerStartTime);
            sb.append("\n cont duration = " + containerDuration);
            sb.append("\n stream sTime = " + streamStartTime);
            sb.append("\n stream duration = " + streamDuration);
            sb.append("\n detected frame rate = " + usedFrameRate);
            sb.append("\n detected frame rate fraction = " + videoCoder.getFrameRate().getNumerator() + " / " + videoCoder.getFrameRate().getDenominator());
            VIDEO_LOGGER.info(sb.toString());

            IMetaData meta = container.getMetaData();
            Collection<String> keys = meta.getKeys();

            VIDEO_LOGGER.info("\n File metadata");
            for (String key : keys) {
                VIDEO_LOGGER.info(" " + key + " = " + meta.getValue(key));
            }
        }

        /**
         * Seeks the container near requestSeek and arms key-picture skipping only for targets
         * after the start. A request equal to the start time becomes 0 so the seek lands on the
         * first packet: with a start of 1,000,000 a request of 1,000,000 seeks to 0 and leaves
         * nbKeyFramesToSkip as it was.
         */
        public void requestSeek(long requestSeek, int nbKeyFramesToSkip) {

            if (requestSeek == getStartTime()) {
                requestSeek = 0;  //start seek at first packet in file
            }
            int err = seekKeyFrame(requestSeek, false);

            if (requestSeek > getStartTime()) {
                this.nbKeyFramesToSkip = nbKeyFramesToSkip;
            }
            
            if (err < 0) {
                String trailer = "Seek error (at: " + requestSeek + ", start: " + container.getStartTime() + "): ";
                VIDEO_LOGGER.error(trailer + IError.make(err).toString());
            }
        }

        public void setNbKeyFramesToSkip(int nb) {
            nbKeyFramesToSkip = nb;
        }
        
        public long getStartTime() {
            // Negative container start times are treated as 0.
            return container.getStartTime() >= 0 ? container.getStartTime() : 0;
        }

        public long getDuration() {
            return container.getDuration();
        }
        
        @Override
        public void run() {

            long currentTime = System.currentTimeMillis();
            DecodeResult decodeResult;
            
            synchronized (containerLock) {
                // Lets isRunning and waitForTermination see that a tick is in progress.
                running = true;
                
                // When recoverSeek is set, ticks return without decoding while the stream is still
                // ahead of the wall clock, measured from this tick's scheduled time.
                if (recoverSeek) {
                    long taskScheduleTime = currentTime - getTaskDelay();
                    if (taskScheduleTime - startTime < VideoPlayingTools.getTimeStampMsValue(currentPicture) - startTimestamp) {
                        return;
                    }
                    recoverSeek = false;
                }
                
                // While playing, a current picture before sequenceStart, or no picture yet while a
                // sequenceStart is set, makes the tick jump to sequenceStart first so playback
                // begins inside the sequence.
                if (PlayingThread.this.isPlaying() && ((getCurrentImageTS() != Global.NO_PTS && getCurrentImageTS() < PlayingThread.this.sequenceStart ||
                        getCurrentImageTS() == Global.NO_PTS && Long.MIN_VALUE < PlayingThread.this.sequenceStart))) {
                    
                    int err = seekKeyFrame(PlayingThread.this.sequenceStart, true);
                    if (err < 0) {
                        String trailer = "Seek error to start of sequence (at: " + PlayingThread.this.sequenceStart + "): ";
                        VIDEO_LOGGER.error(trailer + IError.make(err).toString());
                    }
                }
                
                decodeResult = decodeImage();
    
                if (decodeResult == DecodeResult.IMAGE_OK) {
                    decodeResult = checkDataAndTiming(currentTime, decodeResult);
                }
            }
            
            // a skipped image is still shown once too much time has passed since the last display
            if (decodeResult != DecodeResult.IMAGE_OK && 
                    ((decodeResult != DecodeResult.SKIP_DISPLAY || currentTime - lastDisplayTime < maxDelayBetweenImages))) {
                
                // Only NO_DATA, END_OF_DATA and the two sequence ends reach the controller;
                // NOT_FOUND and a dropped picture still within maxDelayBetweenImages show nothing.
                switch (decodeResult) {
                    
                    case NO_DATA:
                        controller.noData();
                        break;
                        
                    case END_OF_DATA:
                        controller.endOfData();
                        break;
                        
                    case END_OF_SEQUENCE:
                        controller.endOfSequenceReached(false);
                        break;
                        
                    case BEYOND_END_OF_SEQUENCE:
                        controller.endOfSequenceReached(true);
                        break;
                        
                    default:
                        break;
                }
            }
            else {
                // Records the shown picture's stream timestamp and display time; stopPlaying and
                // the sequenceStart check above read currentImageTS.
                currentImageTS = currentPicture.getTimeStamp();
                currentImageDisplayTS = System.currentTimeMillis();
                setCurrentlyDisplayedImage(currentPicture);
                controller.setImage(currentPicture);

                lastDisplayTime = currentTime;
            }
            
            // After the first tick, running out of packets is reported as END_OF_DATA rather than
            // NO_DATA.
            firstExecution = false;
            
            synchronized (containerLock) {
                running = false;
            }
        }

        /**
         * Decides what to do with a freshly decoded picture, in this order: reopen the container
         * when readable data runs low, show it when lag is small, mark it SKIP_DISPLAY when lag is
         * moderate, or seek to where playback should be now. Lag is wall time since the first
         * picture scaled by speedRatio, minus stream time since that picture.
         */
        public DecodeResult checkDataAndTiming(long currentTime, DecodeResult decodeResult) {

            //initialize timings on first run
            if (startTime < 0) {
                startTime = currentTime;
                startTimestamp = VideoPlayingTools.getTimeStampMsValue(currentPicture);
            }

            double speedFactor = speedRatio;
            // The buffer margin grows with speed but never drops below the configured one: at
            // speed 2.0 the default 4 MB becomes 8 MB, at 0.5 it stays 4 MB.
            if (speedFactor < 1.0) {
                speedFactor = 1.0;
            }
            long adjustedMinBuffer = minFileBufferSize;
            if (speedFactor > 1.0) {
                adjustedMinBuffer = (long) (minFileBufferSize * speedFactor);
            }

            getTaskDelay();

            // At speed 1.0, 3,000 ms of wall time against 2,400 ms of stream time gives a lag of
            // 600, so with the defaults the picture is dropped; a lag of 2,500 would trigger a
            // seek.
            long elapsed = (long) (speedRatio * (System.currentTimeMillis() - startTime));
            long tsElapsed = VideoPlayingTools.getTimeStampMsValue(currentPicture) - startTimestamp;
            long timeDelay = elapsed - tsElapsed;

            float containerSizePercentage = 0;
            float playPositionPercentage = 0;
            long estimatedPositionInFile = 0;
            long availableData = 0;
            boolean availableDataChecked = false;
            
            // Runs only while the container cannot yet see the whole document and only on every
            // fileSizeCheckFrequency-th picture; the play position is the picture's time as a
            // fraction of the duration, mapped onto documentSize.
            if (containerKnownSize < documentSize && currentFrame % fileSizeCheckFrequency == 0) {

                availableDataChecked = true;
                containerKnownSize = container.getFileSize();
                downloadedFileSize = controller.getSrc().length();

                containerSizePercentage = (float)containerKnownSize / documentSize;
                playPositionPercentage = (float)(VideoPlayingTools.getTimeStampMicroValue(currentPicture) - controller.getStartTime()) / controller.getDuration();
                estimatedPositionInFile = (long)(playPositionPercentage * documentSize);

                availableData = containerKnownSize - estimatedPositionInFile;
                if (availableData < 0) {
                    availableData = 0;
                }
            }
            
            String action;

            // Reopens when the file on disk has grown past what the container sees and either the
            // estimated position is within adjustedMinBuffer of the container's end or the
            // download is complete. With a 100 MB document at 40% the estimate is 40 MB; if the
            // container sees 42 MB with a 4 MB margin, 40 > 38 and a reopen follows.
            if (availableDataChecked && containerKnownSize < downloadedFileSize && (estimatedPositionInFile > containerKnownSize - adjustedMinBuffer || downloadedFileSize >= documentSize)) {
                String msg = String.format("Video: buffered data too low or download completed %s (min: %s, cur: %s (%3.1f%%), cont: %s (%3.1f%%), file: %s (%3.1f%%), doc: %s), reopening container",
                        FileUtilities.sizeToString(availableData),
                        FileUtilities.sizeToString(minFileBufferSize),
                        FileUtilities.sizeToString(estimatedPositionInFile),
                        100f*playPositionPercentage,
                        FileUtilities.sizeToString(containerKnownSize),
                        100f*containerKnownSize/documentSize,
                        FileUtilities.sizeToString(downloadedFileSize),
                        100f*downloadedFileSize/documentSize,
                        FileUtilities.sizeToString(documentSize));
                VIDEO_LOGGER.info(msg);
                
                // Resumes at the current picture's timestamp in microseconds; a failed reopen ends
                // playback with END_OF_DATA.
                long recoveredPos = VideoPlayingTools.getTimeStampMicroValue(currentPicture);
                if (reopenContainer(recoveredPos)) {
                    containerKnownSize = container.getFileSize();
                    availableData = containerKnownSize - estimatedPositionInFile;
                    if (availableData < 0) {
                        availableData = 0;
                    }
                    msg = String.format("Video: new container size: %s (%3.1f%%), available: %s", FileUtilities.sizeToString(containerKnownSize), 100f*containerKnownSize/documentSize, FileUtilities.sizeToString(availableData));
                    VIDEO_LOGGER.info(msg);
                }
                else {
                    decodeResult = DecodeResult.END_OF_DATA;
                }
                action = " => reopened";
            }
            else if (timeDelay < maxDelayBeforeSkip) {
                action = "";
                stats.addNotSkipped();
            }
            else if (timeDelay < maxDelayBeforeSeek) {
                action = " => skip";
                stats.addSkipped();
                decodeResult = DecodeResult.SKIP_DISPLAY;
            }
            else {
                action = " => seek!";
                stats.addSeek();
                
                // Target is where playback should be now: the first picture's ms time plus the
                // scaled elapsed time, times 1000 for microseconds. A target past start plus
                // duration ends playback instead.
                long seekPos = 1000 * (startTimestamp + elapsed);
                
                if (seekPos > controller.getDuration() + controller.getStartTime()) {
                    decodeResult = DecodeResult.END_OF_DATA;
                }
                else {
                                
                    SeekParameters params = SeekParameters.getSeekParameters(container, videoCoder);
                    nbKeyFramesToSkip = params.getNbKeyFramesToSkip();
                    int nbImagesToPlay = params.getNbImagesToPlay();

                    // Seeks and decodes the codec-specific number of pictures; decoding stops
                    // early once a result other than IMAGE_OK comes back, and that result is
                    // returned.
                    synchronized (containerLock) {
                        requestSeek(seekPos, nbKeyFramesToSkip);
                        lastTimestamp = seekPos;
                        decodeResult = DecodeResult.IMAGE_OK;

                        for (int i = 0; i < nbImagesToPlay && decodeResult == DecodeResult.IMAGE_OK; i++) {                
                            decodeResult = decodeImage();
                        }
                    }
                }
            }
            return decodeResult;
        }
        
        /**
         * Asks the controller for a fresh container over the grown file, takes its new coder and
         * seeks straight to seekPos with the any-frame flag. Returns false when reopening throws
         * or the seek fails.
         */
        public boolean reopenContainer(long seekPos) {
            
            boolean success = true;
            
            try {
                // timer is locked inside containerLock here, the same order requestNextImage and
                // SeekThread.seek use.
                synchronized (timer) {
                    container = controller.reopenContainer();
                }
            }
            catch (TryTranscodingException | DataFormatException ex) {
                VIDEO_LOGGER.info("Video: Could not reopen container");
                success = false;
            }
            
            if (container != null && success) {
                videoCoder = controller.getCoder();        
                VIDEO_LOGGER.info("Video: container reopened, seeking...");
                
                int err = seekKeyFrame(seekPos, true);
                
                if (err < 0) {    
                    IError ierr = IError.make(err);
                    VIDEO_LOGGER.info("Video: Seek failed: " + ierr.toString() + " (type: " + ierr.getType() + ")");
                    success = false;
                }
                else {
                    VIDEO_LOGGER.info("Video: Seek successful, continue playing");
                    SeekParameters params = SeekParameters.getSeekParameters(container, videoCoder);
                    nbKeyFramesToSkip = params.nbKeyFramesToSkip;

                    //play remaining image to make sure the current frame is in place
                    for (int i = 0; i < params.getNbImagesToPlay() - 1; i++) {
                        decodeImage();
                    }               
                }
            }

            return success;
        }
        
        /**
         * Negated remaining delay of the schedule: while a tick runs past its scheduled time this
         * is the positive lateness in ms; 0 when nothing is scheduled.
         */
        public long getTaskDelay() {
            
            long delay = 0;
            
            if (videoSchedule != null) {
                delay = -videoSchedule.getDelay(TimeUnit.MILLISECONDS);
            }
            
            return delay;
        }
        
        /**
         * Reads packets until a picture is accepted, the sequence end is hit or reading fails.
         * Packets of other streams are ignored, each video packet gets a new picture, and a decode
         * error abandons the rest of that packet. The local key-picture count restarts on every
         * call.
         */
        DecodeResult decodeImage() {
            
            DecodeResult result = DecodeResult.NOT_FOUND;
            
            boolean foundVideoPicture = false;
            int currentKeyFrame = 0;
            int ret = -1;
            boolean sequenceEndReached = false;
            
            while (!foundVideoPicture && !sequenceEndReached) {
                ret = container.readNextPacket(currentPacket);
                
                if (ret < 0) {
                    break;
                }

                if (currentPacket.getStreamIndex() == videoStreamId) {

                    currentPicture = IVideoPicture.make(videoCoder.getPixelType(), videoCoder.getWidth(), videoCoder.getHeight());

                    int offset = 0;
                    while (offset < currentPacket.getSize() && !currentPicture.isComplete()) {
                        
                            int bytesDecoded = videoCoder.decodeVideo(currentPicture, currentPacket, offset);
                        if (bytesDecoded < 0) {
                            VIDEO_LOGGER.info("Video: got error decoding video at frame " + currentFrame + " in: " + filename + " with codec " + videoCoder.getCodec().getName());
                            break;
                        }

                        offset += bytesDecoded;

                        if (currentPicture.isComplete()) {

                            if (VIDEO_LOGGER.isTraceEnabled()) {
                                VIDEO_LOGGER.trace("DecodeImage: " + currentPicture);
                            }

                            currentFrame++;
                            checkFrameRate();
                            
                            // With nbKeyFramesToSkip at 2, all non-key pictures and the first two
                            // key pictures are dropped and the third key picture is accepted,
                            // after which skipping turns off.
                            if (nbKeyFramesToSkip >= 0) {

                                if (!currentPicture.isKey()) {
                                    foundVideoPicture = false;
                                }
                                else {
                                    currentKeyFrame++;

                                    if (currentKeyFrame > nbKeyFramesToSkip) {
                                        foundVideoPicture = true;
                                        nbKeyFramesToSkip = -1;
                                    }
                                }
                            }
                            else {
                                foundVideoPicture = true;
                            }

                            // Only while playing, a picture at or past sequenceEnd stops the read;
                            // that picture stays in currentPicture.
                            if (PlayingThread.this.isPlaying() && currentPicture.getTimeStamp() >= sequenceEnd) {
                                sequenceEndReached = true;
                                break;
                            }
                            // Saved after checkFrameRate, so the next check compares against this
                            // packet as the previous one.
                            lastPacketTimestamp = currentPacket.getTimeStamp();
                        }
                    }
                }
            }

            // A sequence end on the first tick is NO_DATA; otherwise a timestamp strictly after
            // sequenceEnd is BEYOND_END_OF_SEQUENCE and an exact match is END_OF_SEQUENCE.
            if (sequenceEndReached) {
                if (firstExecution) {
                    result = DecodeResult.NO_DATA;
                }
                else if (currentPicture.getTimeStamp() > sequenceEnd) {
                    result = DecodeResult.BEYOND_END_OF_SEQUENCE;
                }
                else {
                    result = DecodeResult.END_OF_SEQUENCE;
                }
            }
            else if (ret < 0) {
                
                IError.make(ret);
                if (firstExecution) {
                    result = DecodeResult.NO_DATA;
                }
                else {
                    result = DecodeResult.END_OF_DATA;
                }
            }
            else if (foundVideoPicture) {
                result = DecodeResult.IMAGE_OK;
            }
            
            return result;
        }
        
        /**
         * Corrects the frame rate from packet spacing. Nothing changes when the packet duration is
         * within 1 ms of 1000/fps (40 ms at 25 fps), before a previous packet exists, or when the
         * rate from spacing is outside 1 to 30 fps. Otherwise a rate off by more than 1 fps
         * replaces the used one and is reported to the controller: 40 ms spacing against a
         * declared 50 fps switches to 25.
         */
        void checkFrameRate() {
            
            long expectedDuration = (long)(1000.0 / getUsedFrameRate());
            
            if (Math.abs(expectedDuration - VideoPlayingTools.getMsValue(currentPacket.getDuration(), currentPacket)) <= 1) {
                return;
            }
            if (lastPacketTimestamp <= Long.MIN_VALUE) {
                return;
            }
            
            double oldFr = usedFrameRate;
            double newFr = 1000.0 / VideoPlayingTools.getMsValue(currentPacket.getTimeStamp() - lastPacketTimestamp, currentPacket);
            
            if (newFr < 1.0 || newFr > 30) {
                return;
            }
            
            if (Math.abs(newFr - oldFr) >  1.0) {
                forceUsedFrameRate(newFr);
                frameRateAdjusted = true;
                VIDEO_LOGGER.info("Video: wrong frame rate detected: detected = " + oldFr + " fps, calculated = " + newFr + " fps (" + container.getContainerFormat().getInputFormatLongName() + "): " + container.getURL());
            }
        }
        
        private void forceUsedFrameRate(double newFrameRate) {
            
            setUsedFrameRate(newFrameRate);
            controller.frameRateAdjusted(usedFrameRate);
        }
        
        void setUsedFrameRate(double newFrameRate) {
            usedFrameRate = newFrameRate;
        }

        /**
         * Under containerLock, a normal seek asks for a key frame at target within 1000 either
         * side, favouring earlier positions; a sub-sequence seek goes to target with the any-frame
         * flag only. Stream index -1 makes target a container-level time.
         */
        private int seekKeyFrame(long target, boolean seeksForSubSequence) {
            
            int ret;

            synchronized (containerLock) {

                if (!seeksForSubSequence) {
                    ret = container.seekKeyFrame(-1, target - 1000L, target, target + 1000L, IContainer.SEEK_FLAG_ANY | IContainer.SEEK_FLAG_BACKWARDS);
                }
                else {
                    ret = container.seekKeyFrame(-1, target, IContainer.SEEK_FLAG_ANY);
                }
            }
            
            return ret;
        }
        
        public boolean allowRecordingAndExport() {
            return true;
        }
        
        public double getUsedFrameRate() {
            return usedFrameRate;
        }
        
        public IVideoPicture getLastDecodedPicture() {
            return currentPicture;
        }
        
        public void setFrameRateAdjusted(boolean frameRateAdjusted) {
            this.frameRateAdjusted = frameRateAdjusted;
        }

        public dicomImage getGeneratedDicomImage() {
            return PlayingThread.this.generatedDicomImage;
        }
        
        public IVideoPicture getCurrentlyDisplayedImage() {
            return PlayingThread.this.currentlyDisplayedImage;
        }
        
        /**
         * A null picture leaves the shown picture unchanged.
         */
        public void setCurrentlyDisplayedImage(IVideoPicture anImage) {
            
            if (anImage != null) {
                PlayingThread.this.currentlyDisplayedImage = anImage;
            }
        }

        public boolean isRunning() {
            
            boolean ret;
            
            synchronized (containerLock) {
                ret = running;
            }
            
            return ret;
        }
    }
    
    /**
     * Needs an opened container and a coder for videoStreamId; builds the BGR24 converter at the
     * coder's size, logs timing and metadata, estimates the document size from the image window
     * and starts the seek thread last.
     */
    public PlayingThread(IContainer container, String filename, int videoStreamId, IStreamCoder videoCoder, IVideoResampler resampler, TMAbstractVideoController launcher, boolean silentMode) {
        
        super(silentMode);
        
        setName("XuggleVideoDecodingThread | " + (launcher.getImageWindow() != null ? launcher.getImageWindow().getTitle() : ""));
        this.filename = filename;
        this.container = container;
        this.videoCoder = videoCoder;
        this.videoStreamId = videoStreamId;
        this.resampler = resampler;
        setLauncher(launcher);
        keyFrameTSList = new ArrayList<Long>();
        // -1 means no key picture decoded yet; the first one found by run() moves it to 0.
        setCurrentKeyFrameTSIndex(-1);
        setSpeedRatio(1.0);
        
        converter = ConverterFactory.createConverter(
                "XUGGLER-BGR-24",
                USED_PIXELFORMAT_TYPE_BGR24,
                videoCoder.getWidth(),
                videoCoder.getHeight());
        
        frameSpacingSamples = new LinkedList<Long>();
        // NO_PTS marks that run() has not paced a picture yet.
        firstTimestampInStream = Global.NO_PTS;
        systemClockStartTime = 0;


        usedFrameRate = videoCoder.getFrameRate().getDouble();

        long containerStartTime = container.getStartTime();
        long containerDuration = container.getDuration();
        long streamStartTime = container.getStream(videoStreamId).getStartTime();
        long streamDuration = container.getStream(videoStreamId).getDuration();

        StringBuilder sb = new StringBuilder();
        sb.append("\n" + getClass().getName() + " Container timing data :");
        sb.append("\n cont sTime = " + containerStartTime);
        sb.append("\n cont duration = " + containerDuration);
        sb.append("\n stream sTime = " + streamStartTime);
        sb.append("\n stream duration = " + streamDuration);
        sb.append("\n detected frame rate = " + usedFrameRate);
        sb.append("\n detected frame rate fraction = " + videoCoder.getFrameRate().getNumerator() + " / " + videoCoder.getFrameRate().getDenominator());
        
        VIDEO_LOGGER.info(sb.toString());
        
        IMetaData meta = container.getMetaData();
        Collection<String> keyc = meta.getKeys();

        VIDEO_LOGGER.info("\n File metadata");
        for (String key : keyc) {
            VIDEO_LOGGER.info(" " + key + " = " + meta.getValue(key));
        }
        
        documentSize = calculateApproximateDocumentSize();
        
        seekThread = new SeekThread();
    }
    
    /**
     * Request to jump to a new position.
     * @param seekPosition New position, expressed as a timestamp.
     * @param inCurrentThread Whether the seek is done in the calling thread or in the seek thread.
     */
    @Override
    public void requestSeek(long seekPosition, boolean inCurrentThread) {

        if (VIDEO_LOGGER.isTraceEnabled()) {
            VIDEO_LOGGER.trace("RequestSeek(" + seekPosition + ", inCurrentThread=" + inCurrentThread);
        }
        
        // The flag makes the run() loop repeat the seek after its current packet; the seek itself
        // is done right here or by the seek thread.
        requestedSeek = seekPosition;
        seekRequest = true;

        if (inCurrentThread) {
            seekThread.seek(seekPosition);
        }
        else {
            seekThread.requestSeek(seekPosition);
        }
    }
    /**
     * run() notifies this after each picture handled while paused, for any code waiting on a
     * paused step.
     */
    private Object pauseMonitor = new Object();
    
    @Override
    public void requestUnpause() {
        // Unpausing schedules a fresh PlayingTask, which restarts lag measurement.
        start();
    }

    @Override
    public void requestRestart() {
    }

    @Override
    public void requestNextImage() {
        
        // The flag is set in every case and cleared by run() when it shows a picture; the direct
        // step below happens only while the player is not running, as one tick on the calling
        // thread followed by a notify to a waiting run() loop.
        isRequestingNextImage = true;
        
        synchronized (containerLock) {
            synchronized (timer) {
                if (!isPlayerRunning) {
                    videoTask = createVideoTask();
                    videoTask.run();
                    synchronized (monitor) {
                        monitor.notify();
                    }
                }
            }
        }
    }

    @Override
    public void requestPrevImage() {

        // Only honoured while stopped; the run() loop performs the actual backward step.
        if (!isPlayerRunning) {
            isRequestingPreviousImage = true;
            resetImageTimestamps();
            synchronized (monitor) {
                monitor.notify();
            }
        }
    }

    /**
     * NO_PTS in both fields means no picture has been shown since the last seek or rewind.
     */
    private void resetImageTimestamps() {
        this.currentImageTS = Global.NO_PTS;
        this.currentImageDisplayTS = Global.NO_PTS;
    }

    @Override
    public long getCurrentImageTS() {
        return currentImageTS;
    }

    @Override
    public long getStartTime() {
        return container.getStartTime() >= 0 ? container.getStartTime() : 0;
    }

    @Override
    public long getDuration() {
        return container.getDuration();
    }

    @Override
    public void run() {

        long lastTimeStamp = 0;

        resetImageTimestamps();
        boolean allowSeekTS;
        boolean foundOneKey = false;
        IVideoPicture picture = null;
        BufferedImage javaImage = null;

        while (isPlayerRunning) {

            IPacket packet = IPacket.make();
            allowSeekTS = true;

            // A non-key packet before any key packet ends the pass, just like end of data or a
            // stop; foundOneKey stays true afterwards, so later non-key packets are read.
            while (container.readNextPacket(packet) >= 0 && isPlayerRunning && (packet.isKey() || foundOneKey)) {

                foundOneKey = true;
                if (packet.getStreamIndex() == videoStreamId) {

                    picture = IVideoPicture.make(videoCoder.getPixelType(), videoCoder.getWidth(), videoCoder.getHeight());
                    
                    int offset = 0;
                    while (offset < packet.getSize()) {
                        
                        int bytesDecoded = videoCoder.decodeVideo(picture, packet, offset);
                        if (bytesDecoded < 0) {
                            throw new RuntimeException("got error decoding video in: " + filename + " with codec " + videoCoder.getCodec().getName());
                        }
                        offset += bytesDecoded;

                        if (picture.isComplete()) {

                            IVideoPicture newPic = picture;
                            // Key pictures append their timestamp only when it is greater than the
                            // last one, keeping the list ascending for the binary search; the
                            // index moves on for every key picture.
                            if (picture.isKey()) {
                                
                                if (this.keyFrameTSList.isEmpty()) {
                                    addTSToKeyFrameTSList(picture.getTimeStamp());
                                }
                                else {
                                    if (picture.getTimeStamp() > this.keyFrameTSList.get(this.keyFrameTSList.size() - 1)) {
                                        addTSToKeyFrameTSList(picture.getTimeStamp());
                                    }
                                }
                                setCurrentKeyFrameTSIndex(getCurrentKeyFrameTSIndex() + 1);
                            }
                            
                            // With a resampler the picture is converted to its output format and
                            // size; either way the result must be BGR24 or run() throws.
                            if (resampler != null) {
                                newPic = IVideoPicture.make(resampler.getOutputPixelFormat(), resampler.getOutputWidth(), resampler.getOutputHeight());
                                if (resampler.resample(newPic, picture) < 0) {
                                    throw new RuntimeException("could not resample video from: " + filename);
                                }
                            }
                            if (newPic.getPixelType() != USED_PIXELFORMAT_TYPE_BGR24) {
                                throw new RuntimeException("could not decode video as BGR 24 bit data in: " + filename);
                            }

                            if (isPlaying()) {

                                boolean dontStopMeNow = true;

                                // In sub-sequence mode the membership check runs on alternate
                                // pictures; it tests currentImageTS, the last shown picture, and
                                // when that lies outside every sub-sequence it jumps to the next
                                // one and skips pacing for this picture.
                                if (getLauncher().isSubSequenceModeActive()) {

                                    if (allowSeekTS) {

                                        if (getLauncher().getVideoRecordModel().findSubsequence(currentImageTS) == null) {

                                            long followingSeekTS = getLauncher().getVideoRecordModel().findFollowingSubsequence(currentImageTS);
                                            if (followingSeekTS != -1) {
                                                seekKeyFrame(followingSeekTS, true);
                                                dontStopMeNow = false;
                                            }
                                        }
                                        allowSeekTS = false;
                                    }
                                    else {
                                        allowSeekTS = true;
                                    }
                                }
                                if (dontStopMeNow) {
                                    // The first paced picture only sets the anchors; sleeping
                                    // starts with the second.
                                    if (firstTimestampInStream == Global.NO_PTS) {
                                        firstTimestampInStream = picture.getTimeStamp();
                                        systemClockStartTime = System.currentTimeMillis();
                                    }
                                    else {

                                        long effectiveTimeToSleep = 0;
                                        // With no known frame rate the sleep is stream time minus
                                        // wall time minus 50 ms; positive values are collected and
                                        // after 50 of them averaged into a rate, so an average of
                                        // 40 ms gives 25 fps. With a known rate the sleep is one
                                        // frame period.
                                        if (usedFrameRate <= 0 && frameSpacingSamples.size() < FRAME_RATE_SAMPLES_COUNT) {

                                            long systemClockCurrentTime = System.currentTimeMillis();

                                            // compute how long in clock time we've been playing the video for
                                            long millisecondsClockTimeSinceStartofVideo = systemClockCurrentTime - systemClockStartTime;

                                            // compute how long in stream time we've been playing the video for
                                            long millisecondsStreamTimeSinceStartOfVideo = (picture.getTimeStamp() - firstTimestampInStream) / 1000;

                                            long millisecondsTolerance = 50;
                                            long millisecondsToSleep = (millisecondsStreamTimeSinceStartOfVideo - (millisecondsClockTimeSinceStartofVideo + millisecondsTolerance));

                                            if (millisecondsToSleep > 0) {

                                                frameSpacingSamples.add(millisecondsToSleep);

                                                if (frameSpacingSamples.size() == FRAME_RATE_SAMPLES_COUNT) {

                                                    long computedFrameSpacing = 0;
                                                    for (Long sample : frameSpacingSamples) {
                                                        computedFrameSpacing = computedFrameSpacing + sample;
                                                    }
                                                    computedFrameSpacing = Math.round(computedFrameSpacing / FRAME_RATE_SAMPLES_COUNT);
                                                    usedFrameRate = 1000 / computedFrameSpacing;
                                                }
                                            }
                                            effectiveTimeToSleep = millisecondsToSleep;
                                        }
                                        else {
                                            effectiveTimeToSleep = (long)(1000.0 / usedFrameRate);
                                        }
                                        // Scaled by speed, then reduced by the time since the last
                                        // picture: a 40 ms period at speed 2.0 becomes 20 ms, and
                                        // 15 ms spent decoding leaves a 5 ms sleep.
                                        effectiveTimeToSleep = Math.round(effectiveTimeToSleep / getSpeedRatio());

                                        long frameDecodingTime = System.currentTimeMillis() - lastTimeStamp;
                                        effectiveTimeToSleep = effectiveTimeToSleep - frameDecodingTime;
                                        if (effectiveTimeToSleep > 0) {
                                            try {
                                                Thread.sleep(effectiveTimeToSleep);
                                            }
                                            catch (InterruptedException e) {
                                                // An interrupt leaves run() at once, without the
                                                // rewind or closing the container.
                                                return;
                                            }
                                        }

                                        lastTimeStamp = System.currentTimeMillis();
                                    }
                                }

                                currentImageTS = picture.getTimeStamp();
                                currentImageDisplayTS = System.currentTimeMillis();
                                javaImage = converter.toImage(newPic);
                                setCurrentlyDisplayedImage(javaImage);
                                getLauncher().setImage(javaImage);
                            }
                            else {
                                // When paused, pictures are acted on only for a pending request: a
                                // next-picture request shows this one and waits on monitor; a
                                // next-key request passes over non-key pictures until a key one,
                                // then shows it and waits.
                                if (isRequestingNextImage()) {
                                    currentImageTS = picture.getTimeStamp();
                                    currentImageDisplayTS = System.currentTimeMillis();
                                    javaImage = converter.toImage(newPic);
                                    setCurrentlyDisplayedImage(javaImage);
                                    getLauncher().setImage(javaImage);
                                    isRequestingNextImage = false;

                                    try {
                                        synchronized (monitor) {
                                            monitor.wait();
                                        }
                                    }
                                    catch (InterruptedException ex) {
                                    }
                                }
                                else if (isRequestingNextKeyImage()) {
                                    if (picture.isKey()) {
                                        currentImageTS = picture.getTimeStamp();
                                        currentImageDisplayTS = System.currentTimeMillis();
                                        javaImage = converter.toImage(newPic);
                                        setCurrentlyDisplayedImage(javaImage);
                                        getLauncher().setImage(javaImage);
                                        isRequestingNextKeyImage = false;

                                        try {
                                            synchronized (monitor) {
                                                monitor.wait();
                                            }
                                        }
                                        catch (InterruptedException ex) {
                                        }
                                    }
                                }
                                else if (isRequestingPreviousImage()) {
                                    
                                    // Steps back by moving the key index back two places (or to 0
                                    // from 0 or 1), seeking to that stored timestamp or to the
                                    // container start when the index is outside the list, then
                                    // acting as a next-key request so the first key picture after
                                    // the seek is shown.
                                    Long seekTS = container.getStartTime();

                                    if (getCurrentKeyFrameTSIndex() > 1) {
                                        setCurrentKeyFrameTSIndex(getCurrentKeyFrameTSIndex() - 2);
                                    }
                                    else if (getCurrentKeyFrameTSIndex() > -1) {
                                        setCurrentKeyFrameTSIndex(0);
                                    }
                                    
                                    if (getCurrentKeyFrameTSIndex() > -1 && (getCurrentKeyFrameTSIndex() < keyFrameTSList.size())) {
                                        seekTS = keyFrameTSList.get(getCurrentKeyFrameTSIndex());
                                    }
                                    
                                    int err = seekKeyFrame(seekTS, false);
                                    if (err < 0) {
                                        VIDEO_LOGGER.info("PlayingThread.run - coul not seek key frame: " + seekTS + "-" + IError.make(err).toString());
                                    }
                                    //restart
                                    isRequestingPreviousImage = false;
                                    isRequestingNextKeyImage = true;
                                }
                                else if (isRequestingDicomImage()) {
                                    // A pending DICOM snapshot is taken from the shown image and
                                    // playback resumes.
                                    makeDicomImage();
                                    requestUnpause();
                                }
                                else {
                                    // With nothing pending, the loop blocks until requestNextImage
                                    // or requestPrevImage notifies.
                                    try {
                                        synchronized (monitor) {
                                            monitor.wait();
                                        }
                                    }
                                    catch (InterruptedException ex) {
                                    }
                                }
                                synchronized (pauseMonitor) {
                                    pauseMonitor.notifyAll();
                                }
                            }
                        }
                    }
                }
                else {
                    packet = IPacket.make();
                }

                // A seek asked for during the pass is applied after the current packet; the
                // shown-picture timestamps are cleared so the next picture becomes current.
                if (seekRequest) {
                    int err = seekKeyFrame(requestedSeek, false);
                    if (err < 0) {
                        VIDEO_LOGGER.info(IError.make(err).toString());
                        VIDEO_LOGGER.error(IError.make(err).toString());
                    }
                    seekRequest = false;
                    resetImageTimestamps();
                }
            }

            // End of data or a stop ends the pass: the container goes back to its start and the
            // key index is reset to 0.
            int err = seekKeyFrame(getStartTime(), false);
            setCurrentKeyFrameTSIndex(0);

            if (err < 0) {
                VIDEO_LOGGER.info(IError.make(err).toString());
            }

            seekRequest = false;
            resetImageTimestamps();
        }

        terminate();
    }

    /**
     * Keeps keyFrameTSList strictly ascending; a timestamp not larger than the last entry is
     * ignored.
     */
    private void addTSToKeyFrameTSList(long timestamp) {
        long largestTS = Long.MIN_VALUE;
        if (!this.keyFrameTSList.isEmpty()) {
            largestTS = this.keyFrameTSList.get(this.keyFrameTSList.size() - 1);
        }
        if (timestamp > largestTS) {
            this.keyFrameTSList.add(timestamp);
        }
    }

    /**
     * Used by run(): a normal seek looks for a key frame near target within two billion time units
     * either side, favouring earlier ones, and a sub-sequence seek goes to target with the
     * any-frame flag. Unlike the task's version it does not take containerLock.
     */
    private int seekKeyFrame(long target, boolean seeksForSubSequence) {
        
        if (!seeksForSubSequence) {
            return container.seekKeyFrame(-1, target - 2000000000, target, target + 2000000000, IContainer.SEEK_FLAG_BACKWARDS);
        }

        return container.seekKeyFrame(-1, target, IContainer.SEEK_FLAG_ANY);
    }

    /**
     * Returns the stored key timestamp picked by the binary search, or -1 when no key picture has
     * been recorded.
     */
    @Override
    public long getNearestKeyImageTimeStampFor(long targetTS) {
        
        int nearestKeyframeIndex = getNearestKeyFrameIndexFor(targetTS);
        
        if (nearestKeyframeIndex < 0) {
            return -1;
        }
        
        return this.keyFrameTSList.get(nearestKeyframeIndex);
    }

    private int getNearestKeyFrameIndexFor(long targetTS) {
        
        if (this.keyFrameTSList.isEmpty()) {
            return -1;
        }
        int minimum = 0;
        int maximum = this.keyFrameTSList.size() - 1;
        return getRecursiveNearestKeyFrameIndexFor(targetTS, minimum, maximum);
    }

    /**
     * Binary search over the ascending list between minimum and maximum inclusive; a one-entry
     * list returns index 0 at once. A target before the first entry still yields index 0: with
     * [100, 200] and target 50 the result is 100.
     */
    private int getRecursiveNearestKeyFrameIndexFor(long targetTS, int minimum, int maximum) {
        
        if (minimum >= maximum) {
            return maximum;
        }
        
        int middle = (minimum + maximum) / 2;
        long middleTS = this.keyFrameTSList.get(middle);

        if (middleTS == targetTS) {
            return middle;
        }

        // With two adjacent candidates left, the upper index is returned when it is at or before
        // the target, otherwise the lower one, so the result is the key frame at or before the
        // target. For example, list [0, 100, 200] and target 150 narrow to indices 1..2,
        // which returns index 1 (timestamp 100).
        if ((maximum - 1) == minimum) {
            return this.keyFrameTSList.get(maximum) <= targetTS ? maximum : minimum;
        }

        // middle stays inside the range on either side, so the range halves until two indices
        // remain; for [0, 100, 200] and target 500, indices 1..2 remain and index 2 is returned.
        if (middleTS < targetTS) {
            return getRecursiveNearestKeyFrameIndexFor(targetTS, middle, maximum);
        }

        return getRecursiveNearestKeyFrameIndexFor(targetTS, minimum, middle);
    }
    
    private boolean isRequestingNextKeyImage() {
        return isRequestingNextKeyImage;
    }

    private boolean isRequestingDicomImage() {
        return isRequestingDicomImage;
    }

    /**
     * Closes and drops the coder and container; called when the run() loop ends normally.
     */
    private void terminate() {
        
        if (videoCoder != null) {
            videoCoder.close();
            videoCoder = null;
        }
        
        if (container != null) {
            container.close();
            container = null;
        }
    }

    @Override
    public dicomImage requestDicomImage(final Object dicomImageMonitor) {
        
        this.dicomImageMonitor = dicomImageMonitor;
        if (isPlaying()) {
            isRequestingDicomImage = true;
            requestPause();
            return null;
        }

        makeDicomImage();
        return getGeneratedDicomImage();
    }

    /**
     * Builds the snapshot from the controller's current image and the launcher's DICOM header only
     * when something has been shown; only then is dicomImageMonitor notified, and in silent mode
     * the player is stopped afterwards. The request flag is cleared either way.
     */
    private void makeDicomImage() {
        if (currentlyDisplayedImage != null) {
            generatedDicomImage = ImageUtilities.createDicomImage(
                    controller.getBufferedImage(),
                    getLauncher().getDicomHeader(),
                    ImageUtilities.SnapshotTarget.DICOM_IMAGE,
                    false);
            synchronized (dicomImageMonitor) {
                dicomImageMonitor.notify();
            }
            
            isRequestingDicomImage = false;

            if (silentMode) {  
                isPlayerRunning = false;
            }
        }
        isRequestingDicomImage = false;
    }

    private void setCurrentKeyFrameTSIndex(int currentKeyFrameTSIndex) {
        this.currentKeyFrameTSIndex = currentKeyFrameTSIndex;
    }

    private int getCurrentKeyFrameTSIndex() {
        return currentKeyFrameTSIndex;
    }
    
    @Override
    public int getCurrentDecodedKeyFramesCount() {
        return keyFrameTSList.size();
    }
    
    @Override
    public boolean allowRecordingAndExport() {
        return true;
    }

    /**
     * Every new task starts with fresh timing, fresh statistics and the coder's declared frame
     * rate.
     */
    private PlayingTask createVideoTask() {

        return new PlayingTask();
    }
    
    @Override
    public IVideoPicture getNextKeyPicture(int nbPicturesToSkip) {

        IVideoPicture picture = null;
        videoTask = createVideoTask();
        videoTask.setNbKeyFramesToSkip(nbPicturesToSkip);

        if (videoTask.decodeImage() == DecodeResult.IMAGE_OK) {
            picture = videoTask.getLastDecodedPicture();
        }
        
        return picture;
    }

    @Override
    public IVideoPicture getNextPicture(int nbPicturesToSkip) {

        IVideoPicture picture = null;
        videoTask = createVideoTask();

        for (int i = -1; i < nbPicturesToSkip; i++) {
            videoTask.decodeImage();
        }

        picture = videoTask.getLastDecodedPicture();
        return picture;
    }

    @Override
    public void stopPlaying() {
        
        synchronized (timer) {
            isPlayerRunning = false;
            if (videoSchedule != null) {
                videoSchedule.cancel(false);
                lastTimestamp = currentImageTS;
                videoTask = null;
                videoSchedule = null;
            }
        }
    }

    /**
     * Replaces any schedule, interrupting a tick in progress, with a fresh task at a fixed period
     * in microseconds of 1,000,000 / (fps × speed): 25 fps at 1.0 gives 40,000 and at 2.0 gives
     * 20,000. A positive forced frame rate overrides the task's own rate.
     */
    private void rescheduleVideoTask() {
        
        synchronized (timer) {
            isPlayerRunning = true;

            if (videoSchedule != null) {
                videoSchedule.cancel(true);
            }

            videoTask = createVideoTask();
            if (forcedFrameRate > Double.MIN_VALUE) {
                videoTask.setFrameRateAdjusted(true);
                videoTask.setUsedFrameRate(forcedFrameRate);
                videoSchedule = timer.scheduleAtFixedRate(videoTask, 0, (long)(1000000 / (forcedFrameRate * getSpeedRatio())), TimeUnit.MICROSECONDS);
            }
            else {
                videoSchedule = timer.scheduleAtFixedRate(videoTask, 0, (long)(1000000 / (videoTask.getUsedFrameRate() * getSpeedRatio())), TimeUnit.MICROSECONDS);
            }
        }
    }

    @Override
    public void setSequenceEnd(long sequenceEnd) {
        this.sequenceEnd = sequenceEnd;
    }

    @Override
    public void setSequenceStart(long sequenceStart) {
        this.sequenceStart = sequenceStart;
    }
    
    @Override
    public synchronized void start() {
         
        rescheduleVideoTask();
    }

    private void startPlaying() {

        start();
    }

    @Override
    public void forceFrameRate(double frameRate) {

        forcedFrameRate = frameRate;
        usedFrameRate = frameRate;
        if (isPlayerRunning) {
            rescheduleVideoTask();
        }
    }

    @Override
    public void setSpeedRatio(double speedRatio) {
        this.speedRatio = speedRatio;
        if (isPlayerRunning) {
            rescheduleVideoTask();
        }
    }
    
    @Override
    public void releaseResources() {

        if (seekThread != null) {
            seekThread.kill();
        }
        
        if (timer != null) {
            synchronized (timer) {
                timer.shutdownNow();
            }
        }
    }
    
    @Override
    public boolean seekActive() {

        boolean active = false;
        
        if (seekThread != null) {
            active = seekThread.isActive();
        }
        
        return active;
    }
    
    @Override
    protected void waitForTermination() {

        boolean ready = false;
        
        while (!ready) {

            synchronized (this) {
                synchronized (containerLock) {
                    
                    ready = videoTask == null || !videoTask.isRunning();
                }
                ready &= seekThread == null || !seekThread.isActive();

                if (!ready) {
                    try {
                        wait(100);
                    } catch (InterruptedException ex) {}
                }
            }
        }
    }
    
    /**
     * Estimated bytes of video in the study blob: the final blob size minus the header size plus 1
     * KB, or minus 5 KB without a header size. A 10,000,000-byte blob with a 2,000-byte header
     * gives 9,996,976; without an image window the result is 0.
     */
    private long calculateApproximateDocumentSize() {
        
        long size = 0;
        
        VideoImageWindow viw = controller.getImageWindow();
        
        if (viw != null) {

            dicomStudy ds = viw.getDicomStudy();
            
            long headerSize = ds.getDicomHeaderSize();
            // without a known header size, a fixed 5 KB is subtracted instead
            if (headerSize <= 0) {
                size = ds.getFinalBlobSize() - 5L*1024L;
            }
            else {
                size = ds.getFinalBlobSize() - (headerSize + 1L*1024L);
            }
        }
        
        return size;
    }
}
