package com.talvario.sdk;

/**
 * A CyclicIdTask automatically numbers itself in a cyclic manner
 * from 0 to 255.
 */
public abstract class CyclicIdTask {

	abstract public void run();
	
	/**
	 * Starting at -1 makes the first id 0. Ids repeat every 256 tasks.
	 */
	static public int counter = -1;
	static public int nextCounter() {
		if (++counter > 255) {
			counter = 0;
		}
		return counter;
	}
	
	public final int id;
	
	public CyclicIdTask() {
		id = nextCounter();
	}
}
