package com.alnolix.jllt.common.util;

import com.alnolix.jllt.common.LLTConfiguration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class enables to display a graphical progress bar within the console to reflect a progression
 * visually.<br>
 * It enables to print a progress bar within the console or within a running console thread.<br/>
 * <br>
 * To be drawn progressively, this progress bar needs to be refreshed from the outside which means
 * the console progress bar needs to be associated to a given iProgress instance implementing the
 * getProgression() method from the IProgress interface.<br>
 * <br>
 * The progress percentage range is [0..100]<br>
 * <br>
 * The implementation of the iProgress object is crucial to guarantee a smooth progression advance.
 * Indeed, when launching the progress of a given task, the iProgress instance needs to be quickly
 * updated with intermediate values too. If the task is fast enough and the increase from the
 * starting iProgress instance (0) to its final "finished" state (100) too steep, then the
 * associated progress bar may not be updated visually as fast as expected, leading to a progress
 * bar state visually lacking reality.<br>
 */
@SuppressWarnings({
    "nls", "boxing"
})
public final class ConsoleProgressUtil {

    private static final String REPORT_STARTING = "Starting ";

    private static final String REPORT_3POINTS = "...";

    private static final String REPORT_FINISHED = " finished";

    private static final char CARRIAGE_RETURN = '\r';

    private static final int COMPLETED_PROGRESSION = 100;

    private static final int PROGRESS_BAR_CHARS_COUNT = 50;

    private static final int PROGRESS_BAR_FRAGMENT_LENGTH = 2;

    private static final char REMAINING_FRAGMENT = ' ';

    private static final char PROGRESS_FRAGMENT = '#';

    private static final char[] WORKCHARS = {
        '|', '/', '-', '\\'
    };

    // This prints the percent right-aligned in 3 columns, then the bar, the spinner and the
    // padding. The trailing '\r' returns the cursor so the next frame overwrites this line.
    private static final String PROGRESS_FORMAT = "%3d%% [%s%c%s]\r";

    private static Map<Long, Boolean> loadingStatus;

    /**
     * Method to reflect the given progression within the console through a drawn progress bar<br>
     * 
     * @param operationLabel
     *            is the progress bar label intended to be displayed to indicate the inner context
     *            of the drawn progression.<br>
     * @param iProgress
     *            is the callback to be called to retrieve the progression percentage to draw.
     * @return the associated identifier allowing to monitor the current Progress bar.
     */
    public static synchronized long reportProgress(String operationLabel, final IProgress iProgress) {

        // While disabled, no thread is started and -1 is returned. stopProgress also does nothing
        // in that case.
        if (!LLTConfiguration.consoleProgress) {
            // Does nothing
            return -1;
        }

        // Prepares the ongoing operations flags
        if (loadingStatus == null) {
            // The map is created lazily under the class lock. It is a concurrent map because the
            // drawing threads read it outside that lock.
            loadingStatus = new ConcurrentHashMap<Long, Boolean>();
        }

        // Displays an indicative message that the progress bar starts
        StringBuilder startMessage = new StringBuilder();
        startMessage.append(REPORT_STARTING).append(operationLabel).append(REPORT_3POINTS);
        System.out.println(startMessage.toString());

        // Starts a new thread displaying progressively the progress bar
        final Thread progressThread = new Thread() {
            @Override
            public void run() {
                long threadId = this.getId();

                int tick = 0;
                StringBuilder progressBar = new StringBuilder();
                StringBuilder progressBlank = initializeProgressBlank();

                // Starts at column 0, so the first frame does not follow text already on the line.
                System.out.print(CARRIAGE_RETURN);

                // Unboxing needs the map entry to exist. The entry is added before start(), so it
                // is present on the first check. The loop ends only when an entry becomes false.
                while (loadingStatus.get(threadId)) {
                    int percent = displayProgressBar(iProgress, ++tick, progressBar, progressBlank);

                    if (percent >= COMPLETED_PROGRESSION) {
                        stopProgress(threadId);
                    } else {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            // An interrupt is not rethrown. It clears this bar's flag, so the loop
                            // ends and the finish message still prints.
                            stopProgress(threadId);
                        }
                    }
                }

                // Displays a finish indicative message as the progress bar drawing ends
                StringBuilder startMessage = new StringBuilder();
                startMessage.append(operationLabel).append(REPORT_FINISHED);
                System.out.println(startMessage.toString());
            }

            private int displayProgressBar(IProgress iProgress2, int tick, StringBuilder progressBar,
                    StringBuilder progressBlank) {

                // Builds and displays the current progress bar state
                byte percent = iProgress2.getProgression();
                char workchar;
                if (percent < COMPLETED_PROGRESSION) {
                    // The spinner moves one step per 200 ms tick and repeats every 4 ticks. At 100
                    // percent a '#' replaces it.
                    workchar = WORKCHARS[tick % WORKCHARS.length];
                    // Negative progress values are drawn as 0 percent.
                    percent = percent < 0 ? 0 : percent;
                } else {
                    workchar = PROGRESS_FRAGMENT;
                    percent = COMPLETED_PROGRESSION;
                }

                // Each '#' stands for 2 percent, so 100 percent fills all 50 columns. For example,
                // at 37 percent the bar holds 37 / 2 = 18 fragments; with 10 already drawn, 8 are
                // added and the blank shrinks by 8.
                int additionalFragments = (percent / PROGRESS_BAR_FRAGMENT_LENGTH)
                        - progressBar.length();

                // When the reported percentage goes down, the bar and blank are rebuilt from
                // empty, so this frame draws only the current value.
                if (additionalFragments < 0) {
                    progressBlank = initializeProgressBlank();
                    progressBar = new StringBuilder();
                    additionalFragments = percent / PROGRESS_BAR_FRAGMENT_LENGTH;
                }

                // The bar and blank always add up to 50 characters, so each frame is as wide as
                // the last. Only then does the '\r' overwrite cleanly.
                progressBlank.setLength(progressBlank.length() - additionalFragments);
                while (additionalFragments-- > 0) {
                    progressBar.append(PROGRESS_FRAGMENT);
                }

                System.out.printf(PROGRESS_FORMAT, percent, progressBar, workchar, progressBlank);

                return percent;
            }
        };

        // Associates the progression status of the drawing process to the associated thread
        loadingStatus.put(progressThread.getId(), true);
        // Starts the progress drawing thread
        progressThread.start();

        // Returns the associated thread ID for future step reference
        return progressThread.getId();

    }

    /**
     * Stops the drawn progress bar associated to the given progressId.
     * 
     * @param progressId
     *            is the identifier of the drawn progress to stop.
     */
    public static synchronized void stopProgress(long progressId) {

        if (!LLTConfiguration.consoleProgress) {
            // Does nothing
            return;
        }

        // An id that is not in the map is stored as a new false entry.
        loadingStatus.put(progressId, false);

    }

    private static StringBuilder initializeProgressBlank() {

        StringBuilder progressBlank = new StringBuilder();
        while (progressBlank.length() < PROGRESS_BAR_CHARS_COUNT) {
            progressBlank.append(REMAINING_FRAGMENT);
        }
        return progressBlank;

    }

    /**
     * This interface is targeted to be implemented by any class dealing with progression reflection
     * through a progress bar.
     */
    public interface IProgress {

        /**
         * Returns the progression percentage range [0..100] to be drawn. When it returns 100, the
         * progress bar is completed and stops being refreshed.
         * 
         * @return the progression ratio
         */
        byte getProgression();

    }

}
