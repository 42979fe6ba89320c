/*
 * Stand-in for JBoss Messaging's MessageStatistics, which no registry serves: the count, depth and
 * depth delta that a queue or topic reports, and only the getters that the collector calls.
 */
package org.jboss.jms.server.messagecounter;

public class MessageStatistics {
	private final int count;
	private final int depth;
	private final int depthDelta;

	public MessageStatistics(int count, int depth, int depthDelta) {
		this.count = count;
		this.depth = depth;
		this.depthDelta = depthDelta;
	}

	public int getCount() {
		return count;
	}

	public int getDepth() {
		return depth;
	}

	public int getDepthDelta() {
		return depthDelta;
	}
}
