package org.evvizo.view;

import java.util.concurrent.Callable;

import org.evvizo.core.upnp.didl.PlayableItem;

/**
 * Plays the item that was clicked once a renderer has been chosen for it.
 */
public class RendererSelectListener implements Callable<Void> {

	private final ContentDirectoryFragment fragment;
	private final PlayableItem item;
	private final int position;

	public RendererSelectListener(ContentDirectoryFragment fragment, PlayableItem item, int position) {
		this.fragment = fragment;
		this.item = item;
		this.position = position;
	}

	@Override
	public Void call() {
		return fragment.selectItem(item, position);
	}
}
