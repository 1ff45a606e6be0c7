package com.pelvavel;

import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Notifies its observers every few seconds, so that they update from the server
 */
public class UpdateScheduler extends Observable {

	static final long PERIOD = 10000;

	private static UpdateScheduler instance;

	public static synchronized UpdateScheduler getInstance() {
		if (instance == null) {
			instance = new UpdateScheduler();
		}
		return instance;
	}

	private UpdateScheduler() {
		new Timer("UpdateScheduler", true).schedule(new TimerTask() {
			@Override
			public void run() {
				update();
			}
		}, PERIOD, PERIOD);
	}

	void update() {
		setChanged();
		notifyObservers();
	}
}
