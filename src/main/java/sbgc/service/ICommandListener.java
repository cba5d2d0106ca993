package sbgc.service;

/**
 * Receives each good frame that the serial port reads.
 */
public interface ICommandListener {
	
	public boolean serialCommandEvent(SerialCommand cmd);
}
