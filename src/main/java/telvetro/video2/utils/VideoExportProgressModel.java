/*
 * Reports video export progress as a percentage from 0 to 100. init sums the lengths of the
 * subsequences to export into duration, and setCurrentSubsequence picks the one being exported.
 * Each setCurrentImage records the picture's timestamp in milliseconds and fires a change so
 * listeners read getValue. getValue counts only the completed part of the current subsequence.
 */
package telvetro.video2.utils;

import com.xuggle.xuggler.IContainer;
import com.xuggle.xuggler.IVideoPicture;

import java.util.ArrayList;
import java.util.List;

import lorratec.util.DefaultProgressModel;

import telvetro.video2.model.Subsequence;

/**
 * ProgressMode instance to show video export progress
 */
public class VideoExportProgressModel extends DefaultProgressModel {
    private static final long serialVersionUID = 1L;

    long start;
    long currentPosition;
    long duration;

    List<SubsequenceInfo> subseqList;
    SubsequenceInfo currentSubsequence;

    protected class SubsequenceInfo {
        Subsequence subsequence;
        long duration;
        boolean completed;

        public SubsequenceInfo(Subsequence sseq) {
            this.subsequence = sseq;
            // from and to are divided by 1000, the same scale that getStart and getEnd use.
            this.duration = (sseq.getTo() - sseq.getFrom()) / 1000;
            completed = false;
        }

        public long getLength() {
            return duration;
        }

        /**
         * Get timespan (in milliseconds)<br>
         * relative to subsequence start position)<br>
         * that is already completed
         *
         * @param pCurrentPosition timestamp of the current image (in milliseconds)
         * @return the completed timespan
         */
        public long getCompleted(long pCurrentPosition) {

            // Example: with start 2000 and end 5000, a position of 3500 gives 1500. A position of
            // 6000 is capped at the end and gives 3000, and 1000 gives 0. A completed subsequence
            // always gives 3000.
            final long length;

            if (completed) {
                length = duration;

            } else {

                if (pCurrentPosition <= getStart()) {
                    length = 0;

                } else {
                    long end = getEnd();

                    // limit end time to current position
                    if (end > pCurrentPosition) {
                        end = pCurrentPosition;
                    }

                    length = end - getStart();
                }
            }
            return length;
        }

        public long getEnd() {
            return this.subsequence.getTo() / 1000;
        }

        public long getStart() {
            return this.subsequence.getFrom() / 1000;
        }
    }

    /**
     * Initialise the progress monitor
     *
     * @param container
     * @param subseqs List of Subsequence instances to be exported
     */
    public void init(IContainer container, List<Subsequence> subseqs) {
        start = container.getStartTime() / 1000;
        isStopped = false;

        System.out.println("Init VideoExportProgressModel:");

        // Reset on every init so that calling it again does not add to the previous total.
        duration = 0;
        subseqList = new ArrayList<SubsequenceInfo>();
        for (Subsequence sseq : subseqs) {
            System.out.println("- from " + sseq.getFrom() + " to " + sseq.getTo() + " start: " + container.getStartTime());
            SubsequenceInfo ssInfo = new SubsequenceInfo(sseq);
            duration += ssInfo.getLength();
            subseqList.add(ssInfo);
        }
        System.out.println("=> duration = " + duration);
    }

    public void setCurrentImage(IVideoPicture picture) {
        currentPosition = VideoPlayingTools.getTimeStampMsValue(picture);

        this.isStarted = true;
        this.isStopped = false;

        if (currentSubsequence != null) {
            // Once the position reaches the subsequence's to value, the subsequence is marked
            // completed, and getCompleted then reports its full length.
            if (currentPosition >= currentSubsequence.subsequence.getTo()) {
                currentSubsequence.completed = true;
            }
        }

        fireStateChanged();
    }

    @Override
    public int getValue() {
        long completedDuration = 0;

        // Before the first image, or without a current subsequence, the value stays 0.
        if ((currentPosition > 0) && (currentSubsequence != null)) {
            completedDuration += currentSubsequence.getCompleted(currentPosition);
        }

        // Example: 2500 completed out of a duration of 10000 gives 25. A zero duration with
        // nothing completed gives NaN, which the int cast turns into 0.
        final int percent = (int) ((double) (100L * completedDuration) / duration);

        return percent;
    }

    @Override
    public int getMinimum() {
        return 0;
    }

    @Override
    public int getMaximum() {
        return 100;
    }

    /**
     * init must have been called first. An index outside the list built there throws
     * IndexOutOfBoundsException.
     */
    public void setCurrentSubsequence(int i) {
        currentSubsequence = subseqList.get(i);
    }

}
