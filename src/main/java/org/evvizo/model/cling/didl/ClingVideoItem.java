/*
 * A playable entry built from a Cling VideoItem; its icon is the same video drawable as in its
 * parent.
 */
package org.evvizo.model.cling.didl;

import com.obvenia.xakerd.season2hit.R;

import org.fourthline.cling.support.model.item.VideoItem;

public class ClingVideoItem extends ClingDidlItem {
	public ClingVideoItem(VideoItem videoItem) {
		super(videoItem);
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_video;
	}
}
