/*
 * Polls the board for realtime data from one background thread, sending the same request command
 * about frameRate times per second and blocking while paused. start replaces any running poller,
 * and pause(false) wakes it through the thread's monitor.
 */
package sbgc.service;

import org.apache.log4j.Logger;

public class RealtimeDataThread {
	
	static final Logger logger = Logger.getLogger(RealtimeDataThread.class.getName());
	
	private static Integer frameRate;
	private static Thread thread = null;

	private volatile static boolean paused = false;

	
	public static void start(int rate) {
		
		if (thread != null) {
			thread.interrupt();
		}
		
		logger.info("Starting realtime data thread..");
		
		frameRate = rate;
		
		thread = new Thread() {
			@Override
			public void run() {
				Thread.currentThread().setName("RealtimeData");
				SerialCommand cmd = new SerialCommand(SerialCommand.CMD_REALTIME_DATA);
				
				
				while (!isInterrupted()) {
					
					SerialCommandProcessor.sendCommand(cmd);
					
					try {
						// Example: a rate of 25 gives a 40 ms gap; the rate is reread each cycle,
						// so setFrameRate takes effect on the next sleep.
						Thread.sleep(1000 / frameRate);
						
						// block here while polling is paused
						synchronized (thread) {
					        while (paused) {
					          wait();
					        }
					    }						
					} catch (InterruptedException e) {
						break;
					}
				}
				
				logger.info("thread finished.");
			}
		};
		
		thread.start();
	}
	
	public static void stop() {
		logger.info("Finishing realtime data thread..");
		if (thread != null) {
			thread.interrupt();
		}		
	}
	
	public static void setFrameRate(int rate) {
		frameRate = rate; 
	}
	
	public static void pause(boolean state) {
		paused = state;
		if (thread != null) {
			if (!paused) {
				
				synchronized (thread) {
					thread.notify();
				}
			}
		}
	}	

}
