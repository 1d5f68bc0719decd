package org.evvizo.core;

/**
 * Told when the seen marks of the listed content have to be applied again.
 */
public interface ContentUpdateListener {
	void updateSelection();
}
