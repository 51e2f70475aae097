/*
 * Background service that runs DefaultDeamonUpdateTask at once and then every five hours on a
 * named Timer. Each create or start cancels the existing timer and schedules a new one.
 */
package com.ixmelor.smartfront.deamon;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

public class DefaultDeamonService extends Service {
	private TimerTask doUpdateTask = new DefaultDeamonUpdateTask();
	private Timer updateTimer;
	/**
	 * 60*60*5*1000 = 18,000,000 ms, which is five hours and fits in an int.
	 */
	private int updatesInterval = (60 * 60 * 5) * 1000;
	public void onCreate() {
		createAndScheduleUpdateTimer();
	}

	public void onStart(Intent i, int startId) {
		createAndScheduleUpdateTimer();
	}

	protected void createAndScheduleUpdateTimer() {
		if (this.updateTimer != null) {
			this.updateTimer.cancel();
		}
		this.updateTimer = new Timer("smartfrontUpdates");
		// A TimerTask runs on one timer only: each new timer gets its own task.
		this.doUpdateTask = new DefaultDeamonUpdateTask();
		this.updateTimer.schedule(this.doUpdateTask, 0, this.updatesInterval);
	}

	public void onDestroy() {
		if (this.updateTimer != null) {
			this.updateTimer.cancel();
		}
	}

	/**
	 * Returning null means the service can only be started, not bound.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
