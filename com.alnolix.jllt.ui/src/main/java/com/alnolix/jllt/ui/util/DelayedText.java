package com.alnolix.jllt.ui.util;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * {@link DelayedText} delays the {@link Text} event notification.
 * <p>
 * The given {@link Runnable} is executed only after a delay.<br />
 */
public class DelayedText extends Text {
	/**
	 * Default quiet time in milliseconds after the last key release before the task runs.
	 */
	private long delay = 400L;
	/**
	 * Key code whose release does not restart the delay; -1 means every key restarts it.
	 */
	private int filteredKey = -1;

	private final Runnable runnableTask;

	private Timer delayedInputTimer;
	private TimerTask delayedInputTask;

	/**
	 * Constructor.
	 * 
	 * @param parent the parent {@link Composite}
	 * @param style the style of the control
	 * @param runnableTask the task executed after the delay  
	 */
	public DelayedText(Composite parent, int style, Runnable runnableTask) {
		super(parent, style);
		this.runnableTask = runnableTask;
		
        addKeyListener(new KeyAdapter() {
            @Override
			public void keyReleased(KeyEvent event) {
            	// Each accepted key release cancels the pending task and its timer and starts a
            	// new one, so only the last release within the delay runs the task.
            	if(event.keyCode != filteredKey){
            		if (delayedInputTask != null) {
            			delayedInputTask.cancel();
            		}
            		if (delayedInputTimer != null) {
            			delayedInputTimer.cancel();
            		}
            		
					// A fresh Timer is needed because a cancelled Timer cannot schedule again.
					delayedInputTimer = new Timer("Delayed input");
					delayedInputTask = new DelayedInputTask();
					
					// The runnable runs on the timer thread, not the SWT UI thread, so it must
					// hand widget access to the display thread itself.
					delayedInputTimer.schedule(delayedInputTask, getDelay());
            	}
			}
		});
    }

    private class DelayedInputTask extends TimerTask {
		@Override
		public void run() {
			// Cancelling the timer from inside its own task ends the timer thread once this run
			// completes.
			delayedInputTask.cancel();
			delayedInputTimer.cancel();
			runnableTask.run();
        }
	}

	/**
	 * @return the delay before starting the runnable.
	 */
	public long getDelay() {
		return delay;
	}

	/**
	 * Defines the delay after which the runnable is started.
	 * 
	 * @param delay delay in milliseconds
	 */
	public void setDelay(long delay) {
		this.delay = delay;
	}

	public int getFilteredKey() {
		return filteredKey;
	}

	public void setFilteredKey(int filteredKey) {
		this.filteredKey = filteredKey;
	}

	/**
	 * Allows subclassing of {@link Text}.
	 */
	@Override
	protected void checkSubclass() {
	}
}
