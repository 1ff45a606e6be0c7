package com.pelvavel;

import java.util.Observer;

/**
 * A tab of the client window: refreshed when selected and on each {@link UpdateScheduler} period
 */
public interface LicserverGUITab extends Observer {
	void refresh();
}
