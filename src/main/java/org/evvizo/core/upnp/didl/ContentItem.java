package org.evvizo.core.upnp.didl;

/**
 * An entry of a content listing.
 */
public interface ContentItem {
	String getTitle();
}
