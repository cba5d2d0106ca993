package sbgc.service.upgrade;

/**
 * A version number such as 2305: the last digit is the beta, the two before it the minor
 * version, so 2305 shows as 2.30b5 and 2300 as 2.30.
 */
public class VersionImpl {
	
	private final int fullVer;
	
	public VersionImpl(int fullVer) {
		this.fullVer = fullVer;
	}
	
	public int getFullVer() {
		return fullVer;
	}
	
	@Override
	public String toString() {
		int beta = fullVer % 10;
		return String.format("%d.%02d", fullVer / 1000, (fullVer / 10) % 100) + (beta > 0 ? "b" + beta : "");
	}
}
