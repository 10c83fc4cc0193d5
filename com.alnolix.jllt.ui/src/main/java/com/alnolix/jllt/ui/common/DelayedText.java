package com.alnolix.jllt.ui.common;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A text box with a delay between an input and the reaction.
 * <p>
 */
public class DelayedText extends Text {

    /** The delay of the timer. */
    private long delay = 400;

    /** Ignore this key for delayed text. */
    private int filteredKey = -1;

    /** The task to execute when the delay has expired. */
    private final Runnable runnableTask;

    /** The timer task currently scheduled. */
    private TimerTask delayedInputTask;

    /** The timer that measure the delay. */
    private Timer delayedInputTimer;

    /**
     * A task executed with a timer.
     */
    private class DelayedInputTask extends TimerTask {

        /**
         * Runs on the timer thread, not the UI thread, so runnableTask must handle any access to
         * widgets itself.
         */
        @Override
        public void run() {
            // Reset the timer
            DelayedText.this.delayedInputTask.cancel();
            // Cancelling the timer ends its thread, since each key release creates a new timer.
            DelayedText.this.delayedInputTimer.cancel();
            // Execute the given task
            DelayedText.this.runnableTask.run();
        }
    }

    /**
     * Instantiates a new delayed text.
     * 
     * @param parent
     *            the parent widget
     * @param style
     *            the style of the widget
     * @param runnableTask
     *            the task to execute when the delay has expired
     */
    public DelayedText(Composite parent, int style, Runnable runnableTask) {
        // Text may be subclassed only because checkSubclass is overridden below.
        super(parent, style);

        this.runnableTask = runnableTask;

        final DelayedText delayedText = this;
        delayedText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {

                // Releasing the filtered key (-1 means none) neither restarts nor cancels the
                // pending task.
                if (e.keyCode != filteredKey) {

                    // Each new key release cancels the pending task, so the task runs only after
                    // the typing has paused for the whole delay.
                    if (delayedInputTask != null) {
                        delayedInputTask.cancel();
                    }

                    if (delayedInputTimer != null) {
                        delayedInputTimer.cancel();
                    }

                    // A cancelled Timer cannot schedule again, so a fresh one is created each
                    // time.
                    delayedInputTimer = new Timer("Delayed input");
                    delayedInputTask = delayedText.new DelayedInputTask();

                    // With the default of 400 ms, typing "abc" at 100 ms intervals runs the task
                    // once, 400 ms after the last key.
                    delayedInputTimer.schedule(delayedInputTask, getDelay());
                }
            }
        });
    }

    /**
     * Gets the delay of the timer.
     * 
     * @return the delay of the timer
     */
    public long getDelay() {
        return this.delay;
    }

    /**
     * Sets the delay of the timer.
     * 
     * @param delay
     *            the delay of the timer
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * Gets the entered key to ignore.
     * 
     * @return the entered key to ignore
     */
    public int getFilteredKey() {
        return this.filteredKey;
    }

    /**
     * Sets the entered key to ignore.
     * 
     * @param filteredKey
     *            the entered key to ignore
     */
    public void setFilteredKey(int filteredKey) {
        this.filteredKey = filteredKey;
    }

    /**
     * Without this override SWT refuses the subclass at construction.
     */
    @Override
    protected void checkSubclass() {
        // Subclassing of the SWT widget is allowed
    }

}
