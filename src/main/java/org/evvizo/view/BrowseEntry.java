package org.evvizo.view;

import org.evvizo.core.upnp.didl.ContentItem;
import org.evvizo.core.upnp.didl.PlayableItem;

/**
 * One row of the content list: the item and whether it has been seen.
 */
public class BrowseEntry {

	private final ContentItem contentItem;
	private boolean seen;

	public BrowseEntry(ContentItem contentItem) {
		this.contentItem = contentItem;
	}

	public ContentItem getContentItem() {
		return contentItem;
	}

	public String getTitle() {
		return contentItem.getTitle();
	}

	/**
	 * Only playable items have an icon; 0 leaves the row's image empty.
	 */
	public int getIcon() {
		return contentItem instanceof PlayableItem ? ((PlayableItem) contentItem).getIcon() : 0;
	}

	public boolean isSeen() {
		return seen;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}
}
