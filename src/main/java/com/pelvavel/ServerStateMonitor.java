package com.pelvavel;

import java.util.Observable;
import java.util.Observer;

/**
 * Keeps the last known server status and the connection state.
 */
public class ServerStateMonitor implements Observer {

	private static volatile ServerStateMonitor instance = null;
	private static volatile JDashboard.Status status = null; 
	private boolean isConnectedTo = false;
	
	static	synchronized void updateStatus(JDashboard.Status stat) { //to be updated from outside
		status = stat;
	}
	static	synchronized JDashboard.Status getServerStatus()	{ //returns null if something went wrong in request
		status = getStatusFromServer();
		ServerStateMonitor.getInstance().setState(status != null);
		return status;
	}
	
	public	synchronized	boolean isConnectedTo() { 
		return isConnectedTo;
	}

	static	JDashboard.Status	getStatusFromServer ()	{  //returns null if something went wrong in request
		return JsonRequest.get(JDashboard.Status.class, "GetServerStatus" );
	}
	@Override
	public	synchronized  void update(Observable argObservable, Object arg)	{ //refreshes the cached status
		status = getStatusFromServer();
		setState(status != null);
	}
	public static synchronized 	ServerStateMonitor	getInstance() {
		if(instance == null)	{
			instance = new ServerStateMonitor();
		}
		return instance;
	}
	private	ServerStateMonitor () {
		// Every scheduler notification refreshes the cached status through update.
		UpdateScheduler.getInstance().addObserver(this);
	}
	/**
	 * Changes the visibility of the left half of application from disabled to enabled and vice versa
	 * by calling {@link LicserverClient#setEnabledPane} when the connection state changes
	 */
	void setState(boolean isServerUp)	{
		synchronized (ServerStateMonitor.class) {	//the lock of getServerStatus, which sets the state too
			// The pane is toggled only on a transition, not on every poll.
			if(isServerUp != this.isConnectedTo)	{	//pane visibility is to be changed
				if(StartClass.getClient() != null)	{	//to avoid exception on start-up, when server is not connected
					StartClass.getClient().setEnabledPane(isServerUp);
				}
				this.isConnectedTo = isServerUp; 
			}
		}
	}

}
