package com.pelvavel;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Notifies its observers every few seconds, so that they update from the server.
 * The period starts again on each key or mouse press, so that a refresh does not overwrite what the user edits.
 */
public class UpdateScheduler extends Observable {

	static final long PERIOD = 10000;

	private static UpdateScheduler instance;

	private volatile long lastTime = System.currentTimeMillis();

	public static synchronized UpdateScheduler getInstance() {
		if (instance == null) {
			instance = new UpdateScheduler();
		}
		return instance;
	}

	private UpdateScheduler() {
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event.getID() == KeyEvent.KEY_PRESSED || event.getID() == MouseEvent.MOUSE_PRESSED) {
				lastTime = System.currentTimeMillis();
			}
		}, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		new Timer("UpdateScheduler", true).schedule(new TimerTask() {
			@Override
			public void run() {
				if (System.currentTimeMillis() - lastTime >= PERIOD) {
					update();
				}
			}
		}, 1000, 1000);
	}

	void update() {
		lastTime = System.currentTimeMillis();
		setChanged();
		notifyObservers();
	}
}
