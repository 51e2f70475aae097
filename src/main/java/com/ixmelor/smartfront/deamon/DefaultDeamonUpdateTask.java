/*
 * Each timer tick starts a new thread named "SmartFrontUpates" that calls
 * doThreadThreadProcessing, so the work runs off the timer thread; subclasses supply that work by
 * overriding it.
 */
package com.ixmelor.smartfront.deamon;

import java.util.TimerTask;

public class DefaultDeamonUpdateTask extends TimerTask {

	private Runnable threadUpdateProcessing = new Runnable() {
		public void run() {
			doThreadThreadProcessing();
		}
	};

	protected void doThreadThreadProcessing() {
	}

	public void run() {
		Thread taskThread = new Thread(null, this.threadUpdateProcessing,
				"SmartFrontUpates");
		taskThread.start();
	}
}
