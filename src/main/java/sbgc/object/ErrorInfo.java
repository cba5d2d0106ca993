/*
 * Tracks the set of active error conditions as bit flags in one shared static mask, merging flags
 * reported by the board with flags raised by the GUI itself. Every method that changes the mask
 * pushes the highest-priority active error to the main view on the Swing event thread, and only
 * when a bit actually changed. Each ErrorInfo instance wraps one flag and looks up its localized
 * title and description by that code.
 */
package sbgc.object;

import java.util.ArrayList;

import javax.swing.SwingUtilities;

import simplebgc_gui.SimpleBGC_GUIApp;

public class ErrorInfo {
	
	public static final int ERR_NO_SENSOR = 1;
	public static final int ERR_CALIB_ACC = 2;
	public static final int ERR_SET_POWER = 4;
	public static final int ERR_CALIB_POLES = 8;

	public static final int ERR_LOW_BAT1 = 1 << 6;
	public static final int ERR_LOW_BAT2 = 1 << 7;
	
	public static final int ERR_GUI_VERSION = 1 << 8; // special error code for GUI
	public static final int ERR_SERIAL_DATA_CORRUPTED = 1 << 9; // special error code for GUI
		
	public static final int ERR_UNKNOWN = 1 << 15;

	private static int curCodes;
	public final int code;
	
	/**
	 * Order sets priority for getCurError: with curCodes 65 (NO_SENSOR 1 plus LOW_BAT1 64) the
	 * LOW_BAT1 entry wins because it is listed earlier.
	 */
	public static final ErrorInfo errors[] = {
			new ErrorInfo(ERR_LOW_BAT2),
			new ErrorInfo(ERR_LOW_BAT1),
			new ErrorInfo(ERR_NO_SENSOR),
			new ErrorInfo(ERR_CALIB_ACC),
			new ErrorInfo(ERR_SET_POWER),
			new ErrorInfo(ERR_CALIB_POLES),
			new ErrorInfo(ERR_GUI_VERSION),
			new ErrorInfo(ERR_SERIAL_DATA_CORRUPTED)
	};
	
	public static final ErrorInfo errorUnknown = new ErrorInfo(ERR_UNKNOWN);
	
	static {
		curCodes = 0;
	}
	
	
	private ErrorInfo(int code) {
		this.code = code;
	}
	
	public String getTitle() {
		String msg = SimpleBGC_GUIApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".title");
		// Falls back to "ERR" plus the code, e.g. "ERR4" for ERR_SET_POWER, when no resource text
		// exists.
		return msg != null ? msg : "ERR" + code;
	}
	
	public String getDescr() {
		String msg = SimpleBGC_GUIApp.getResourceMap(ErrorInfo.class).getString("error" + code + ".descr");
		return msg != null ? msg : "";
	}
	

	public static void setBoardError(int error) {
		
		// keep the GUI-side error bits, replace the ones reported by the board
		int newCodes = (curCodes & (ERR_GUI_VERSION | ERR_SERIAL_DATA_CORRUPTED)) | error;
		// Example: curCodes 257 (GUI_VERSION plus NO_SENSOR) and board error 2 give newCodes 258;
		// the view is refreshed only if this differs from the old mask.
		if ((curCodes ^ newCodes) != 0) {
			curCodes = newCodes;
			updateError();
		}
	}
	
	public static void addError(int error) {
		if ( (curCodes & error) == 0) {
			curCodes |= error;
			updateError();
		}
	}

	public static void clearError(int error) {
		if ( (curCodes & error) != 0) {
			curCodes &= ~error;
			updateError();
		}
	}	

	public static boolean checkError(ErrorInfo e) {
		return ((e.code & curCodes) > 0);
	}
	
	public static boolean checkError(int error) {
		return ((error & curCodes) != 0);
	}	

	public static ErrorInfo getCurError() {
		if (curCodes > 0) {
			for (int i = 0; i < errors.length; i++) {
				if ((errors[i].code & curCodes) > 0) return errors[i];
			} 
		} else {
			return null;
		}
		// Reached when bits are set but none belongs to the errors table, e.g. a board bit 16.
		return errorUnknown;
	}

	public static ErrorInfo[] getErrors() {
		ArrayList<ErrorInfo> list = new ArrayList<ErrorInfo>();
		for (int i = 0; i < errors.length; i++) {
			if (checkError(errors[i])) {
				list.add(errors[i]);
			}
		}
		return list.toArray(new ErrorInfo[0]);
	}
	
	public static void updateStatus(final String text) {
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SimpleBGC_GUIApp.mainView.updateStatus(text);
                }
            });
        } catch (Exception ignore) {}			
	}
	
	public static void updateError() {
		final ErrorInfo error = getCurError();
        try {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SimpleBGC_GUIApp.mainView.updateError(error);
                }
            });
        } catch (Exception ignore) {}		
	}
	
}
