package net.torbedex.cal;

/**
 * This simple class captures the idea of a vector of bit values.
 * For example, this class might be instantiated with the value
 * <code>21</code>, and it allows one to check <code>hasFlagOne()</code>,
 * <code>hasFlagFour()</code>, and <code>hasFlagSixteen()</code>.
 */
public class BitFlags {

	// For a boolean flag, flags & flag == flag.  In an example,
	// 1 & 2 == 0, but 3 & 2 == 2.
	private final int flags;
	
	/**
	 * Constructor sets up the data for the object
	 * @param flagSet is the set of bit flags
	 */
	public BitFlags (int flagSet) {
		flags = flagSet;
	}

	/**
	 * Each check tests one bit. Example: 21 is binary 10101, so One, Four and Sixteen are true and
	 * Two is false.
	 */
	public boolean hasFlagOne() {
		return ((flags & 1) != 0);
	}
	
	public boolean hasFlagFour() {
		return ((flags & 4) != 0);
	}
	
	public boolean hasFlagTwo() {
		return ((flags & 2) != 0);
	}
	
	public boolean hasFlagSixteen() {
		return ((flags & 16) != 0);
	}
	
}
