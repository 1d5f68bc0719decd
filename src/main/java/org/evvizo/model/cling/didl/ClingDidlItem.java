/*
 * Wraps a Cling Item as a playable list entry. The resource URL is the value of the item's first
 * resource, and the icon is always the video drawable.
 */
package org.evvizo.model.cling.didl;

import android.util.Log;

import com.obvenia.xakerd.season2hit.R;

import org.evvizo.core.upnp.didl.PlayableItem;
import org.fourthline.cling.support.model.item.Item;

public class ClingDidlItem extends ClingDidlObject implements
        PlayableItem {

	public ClingDidlItem(Item didlItem) {
		super(didlItem);
	}

	@Override
	public String getResourceUrl() {
		String url = null;
		if (didlObject != null) {
			Log.d("ClingDIDLItem", "Item : "+(didlObject.getFirstResource() != null
					? didlObject.getFirstResource().getValue() : null));
			// The URL is null when there is no item, the item has no first resource, or that
			// resource has no value.
			if (didlObject.getFirstResource() != null
					&& didlObject.getFirstResource().getValue() != null)
				url = didlObject.getFirstResource().getValue();
		}
		return url;
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_action_video;
	}

}
