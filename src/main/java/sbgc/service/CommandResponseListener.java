package sbgc.service;

/**
 * Waits for the reply to one command id. SerialCommandDispatcher calls onCommandReceived and then
 * notifyAll under this object's monitor, so a caller can wait on it until isReceived is true.
 */
public class CommandResponseListener {
	
	private final int commandId;
	private boolean received = false;
	
	public CommandResponseListener(int commandId) {
		this.commandId = commandId;
	}
	
	public int getCommandId() {
		return commandId;
	}
	
	public synchronized void onCommandReceived() {
		received = true;
	}
	
	public synchronized boolean isReceived() {
		return received;
	}
}
