/*
 * Keeps an ordered list of server addresses plus the index of the selected one, which setServer,
 * replaceServer and removeServer move as they edit the list. Lookups by index return null instead
 * of throwing when the list is empty or the index is out of range. The index can be -1;
 * verifyAndRepair resets any out-of-range value to 0.
 */
package com.pelvavel;

import java.util.ArrayList;
import java.util.List;

/**
 * Class for keeping list of LicenseServers
 */
public class ServerAddressCollection {

	private ArrayList<ServerAddress> serverAddresses;
	/**
	 * -1 means nothing is selected yet, so getCurrentServer returns null until an address is set.
	 */
	private int actualAddressIndex = -1;

	public ServerAddressCollection() {
		serverAddresses = new ArrayList<>();
	}

	
	public int getActualAddressIndex() {
		return this.actualAddressIndex;	
	}

	public ServerAddress getCurrentServer()	{
		return this.getServer(this.actualAddressIndex);
	}

	public boolean isEmpty() {
		return serverAddresses.isEmpty();
	}

	public ServerAddress getServer(int index) {
		if(serverAddresses.isEmpty())	{
			return null;
		}
		try {
			return serverAddresses.get(index);
		}
		catch(IndexOutOfBoundsException e) {
			return null;
		}
	}



	
	
	public boolean setServer(ServerAddress serverAddr) {
		if( ! serverAddr.verifyProtocol() )	{
			serverAddr.prependProtocol();
		}
		if( ! serverAddr.verifyFqdn() )	{
			serverAddr.appendPortAddress();
		}
		// The address was completed in place above, so the duplicate check compares the completed
		// form; a duplicate only becomes the selection and returns false.
		if(this.isInCollection(serverAddr))	{
			this.actualAddressIndex = this.serverAddresses.indexOf(serverAddr);
			return false;
		}
		// The selection is set to the position the appended entry will occupy.
		this.actualAddressIndex = this.serverAddresses.size();
		return this.addServer(serverAddr);
	}
	
	public List getAllServers()	{
		return this.serverAddresses;
	}

	/**Replaces the specified server with a new specified one.
	 * @return true if succesful
	 */
	public boolean replaceServer(ServerAddress newAddress, ServerAddress oldAddress) {
		int oldAddressIdx = -1;
		if(this.isInCollection(oldAddress))	{
			if( ! newAddress.equals(oldAddress) && this.isInCollection(newAddress)) { // new address is already in collection
				return false;
			}
			// Removal can lower the index: replacing B in [A, B] sets it to 1, removal drops it to
			// 0, and the new address is inserted at 0, giving [C, A].
			this.actualAddressIndex = this.serverAddresses.indexOf(oldAddress);
			if( ! this.removeServer(oldAddress) ) {
				return false;
			}
			oldAddressIdx = this.actualAddressIndex ;
			// The index is -1 only when the removed entry was the last one left, so the new
			// address is appended at 0.
			if(oldAddressIdx < 0) {
				this.actualAddressIndex++;
				return this.addServer(newAddress);
			}
			else	{
				if( ! this.isInCollection(newAddress)) {
					return this.addServer(oldAddressIdx, newAddress);
				}
				else { // new address is already in collection
					return false;
				}
			}
		}
		// If the old address is absent, the new one is appended and selected.
		this.actualAddressIndex = this.serverAddresses.size();
		return this.addServer(newAddress) ;
	}
	
	public boolean removeServer(ServerAddress server) {
		int serverIdx = -1;
		try	{
			// An absent server gives -1, which makes removeServer(int) return false.
			serverIdx = serverAddresses.indexOf(server);
		}
		catch (NullPointerException e) {
			return false;
		}
		return removeServer(serverIdx);
	}
	
	public boolean removeServer(int index)	{
		try	{
			this.serverAddresses.remove(index);
		}
		catch (IndexOutOfBoundsException e)	{
			return false;
		}
		// Only an index past the new end is pulled back; with size 3 and index 2, any removal
		// leaves index 1.
		if(this.actualAddressIndex >= this.serverAddresses.size()	)	{
			this.actualAddressIndex--;
		}
		return true;
	}
	


	public void verifyAndRepair() {
		if( ! verify())	{ //check for actualAddressIndex inbounds and repair it 
			this.actualAddressIndex = 0;
		}
	}

	private boolean verify() {
		if( this.actualAddressIndex < 0 || actualAddressIndex >= this.serverAddresses.size())	{
			return false;
		}
		return true;
	}
	private boolean isInCollection(ServerAddress serverAddr) {
		int size = this.serverAddresses.size();
		for(int addr = 0; addr < size ; addr++)	{
			if(this.serverAddresses.get(addr).equals(serverAddr))	{
				return true;
			}
		}
		return false;
	}
	
	private boolean addServer(ServerAddress newServer) {
		try	{
			return this.serverAddresses.add(newServer);
		}
		catch (NullPointerException e)	{
			return false;
		}
	}
	private boolean addServer(int index, ServerAddress newServer) {
		try	{
			this.serverAddresses.add(index, newServer);
		}
		catch (IndexOutOfBoundsException e)	{
			return false;
		}
		return true;
	}

	

}
