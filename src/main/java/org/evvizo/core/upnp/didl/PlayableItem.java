package org.evvizo.core.upnp.didl;

/**
 * An entry a renderer can play: it fetches the resource URL itself.
 */
public interface PlayableItem extends ContentItem {
	String getResourceUrl();

	int getIcon();
}
