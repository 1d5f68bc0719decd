/*
 * Shows the current season's videos in a swipe-to-refresh list. When no content directory is
 * selected, refresh builds one entry per URL from static season state and takes seen flags from
 * MarkController. It then copies the entries into ContentSelection and hands them to an
 * AdapterRefresher. The refresher swaps them into the adapter on the UI thread, may scroll to the
 * last seen row, and stops the spinner. A click on a playable entry either opens a renderer dialog
 * or plays it at once. Playing records the position, and updateSelection then writes a mark for
 * each recorded position and strikes its row out.
 */
package org.evvizo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvenia.xakerd.season2hit.R;
import com.obvenia.xakerd.season2hit.controller.MarkController;
import com.obvenia.xakerd.season2hit.prefs.AppSettings;
import com.obvenia.xakerd.season2hit.prefs.ContentSelection;
import com.obvenia.xakerd.season2hit.prefs.SeasonState;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.evvizo.DLNAActivity;
import org.evvizo.core.ContentUpdateListener;
import org.evvizo.core.upnp.ContentDirectory;
import org.evvizo.core.upnp.didl.ContentItem;
import org.evvizo.core.upnp.didl.PlayableItem;
import org.evvizo.model.cling.didl.ClingVideoItem;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.VideoItem;

/**
 * Lists the video entries of the current season and strikes out the ones
 * already marked as seen.
 */
public class ContentDirectoryFragment extends ListFragment implements
		ContentUpdateListener {
	
	/**
	 * Clears the refresh spinner. call may run on any thread and posts the change to the UI
	 * thread; it does nothing when the fragment has no activity.
	 */
	public class StopRefreshTask implements Callable<Void> {
		
		@Override
		public Void call() {
			Log.d(TAG, "Stop refresh");
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					stopRefreshOnUi();
				});
			}
			return null;
		}
		
		/**
		 * Any exception from the spinner view is printed and swallowed.
		 */
		private void stopRefreshOnUi() {
			try {
				swipeRefresh.setRefreshing(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Publishes a prepared entry list to the adapter, then reuses the parent's call to stop the
	 * spinner.
	 */
	public class AdapterRefresher extends StopRefreshTask {

		private ArrayList<BrowseEntry> items;
		private ArrayAdapter<BrowseEntry> adapter;
		
		public AdapterRefresher(ArrayAdapter<BrowseEntry> adapter) {
			this.adapter = adapter;
			this.items = new ArrayList<>();
		}
		
		/**
		 * The list is kept by reference. Its entry objects are the same ones refresh puts into
		 * ContentSelection.entries, so a seen flag set through the adapter shows in both.
		 */
		public void setItems(ArrayList<BrowseEntry> items) {
			this.items = items;
		}
		
		/**
		 * Both the adapter swap and the spinner stop go through runOnUiThread from the same
		 * thread, so the list fills before the spinner stops. position is the row to scroll to, or
		 * -1 for none.
		 */
		public Void applyPosition(int position) {
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					applyItems(position);
				});
			}
			return super.call();
		}
		
		/**
		 * Replaces the whole adapter content. Scrolling happens only when the goToLastEpisode
		 * setting is on and a seen row was found.
		 */
		private void applyItems(int position) {
			try {
				adapter.clear();
				adapter.addAll(items);
				if (AppSettings.goToLastEpisode && position != -1) {
					getListView().smoothScrollToPosition(position);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public class ItemAdapter extends ArrayAdapter<BrowseEntry> {

		private LayoutInflater inflater;
		private final int layoutId;

		public ItemAdapter(Context context) {
			super(context, 0);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutId = R.layout.browsing_list_item;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are reused; only a null view makes a new row get inflated.
			if (view == null) {
				view = inflater.inflate(layoutId, null);

			}
			BrowseEntry item = getItem(position);

			ImageView imageView = view
					.findViewById(R.id.icon);
			imageView.setImageResource(item.getIcon());

			TextView textView = view.findViewById(R.id.text1);
			textView.setText(item.getTitle());
			// The flag is set or cleared every time, because a recycled view may still carry the
			// strike-through from an earlier entry.
			if (item.isSeen()) {
				textView.setPaintFlags(textView.getPaintFlags()
						| Paint.STRIKE_THRU_TEXT_FLAG);
			} else {
				textView.setPaintFlags(textView.getPaintFlags()
						& ~Paint.STRIKE_THRU_TEXT_FLAG);
			}

			return view;
		}
	}

	private static final String TAG = ContentDirectoryFragment.class
			.getSimpleName();

	/**
	 * Last known content directory; refresh sets it to null once no directory is selected.
	 */
	private ContentDirectory directory;

	private ArrayAdapter<BrowseEntry> adapter;
	
	/**
	 * Bound in onViewCreated. refresh and onDestroyView use it, so they need the view to exist
	 * first.
	 */
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * Plays the selected item on the current renderer and marks its
	 * position as seen.
	 * 
	 * @param item
	 *            Selected item
	 * @param position
	 *            Position of the item in the list
	 */
	public Void selectItem(PlayableItem item, int position) {
		// Plays at once, without the renderer check that onItemSelected does.
		this.selectItemInternal(item, position);
		return null;
	}

	private Void selectItemInternal(PlayableItem item, int position) {
		this.playOnRenderer(item, position);
		return null;
	}
	
	private void showRendererDialog(PlayableItem item, int position) {
		try {
			// The listener is given this fragment, the item and its position. If there is no
			// activity, the resulting exception is printed.
			RendererDialog rendererDialog = new RendererDialog();
			rendererDialog.setRendererSelectListener(new RendererSelectListener(this, item, position));
			rendererDialog.show(getActivity().getSupportFragmentManager(), "RendererDialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The dialog is posted to the UI thread, while playback is started directly on the calling
	 * thread.
	 */
	private void onItemSelected(PlayableItem item, int position) {
		// If no renderer is selected open dialog with selecting devices
		if (DLNAActivity.controller.getSelectedRenderer() == null) {			
			final Activity activity = getActivity();
			if (activity != null) {
				activity.runOnUiThread(() -> {
					showRendererDialog(item, position);
				});
			}
		
		// otherwise just start playing
		} else {
			this.playOnRenderer(item, position);
		}
	}
	
	private void playOnRenderer(PlayableItem item, int position) {
		// The position is recorded before updateSelection runs. For example, a click on row 3
		// records [3]; row 3 is then marked, struck out and the record is cleared, and only after
		// that is the play command built from the factory's current state.
		ContentSelection.selectedIndex = position;
		ContentSelection.selectedPositions.add(position);
		updateSelection();
		DLNAActivity.controllerFactory.createCommand(DLNAActivity.controllerFactory.getState()).
				play(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		ContentItem item = adapter.getItem(position).getContentItem();

		// Entries that are not playable are ignored. Any exception from selection or playback is
		// logged and does not propagate.
		try {
			if (item instanceof PlayableItem) {
				this.onItemSelected((PlayableItem) item, position);
			}
		} catch (Exception e) {
			Log.e(TAG, "Unable to finish action after item click");
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the fragment, so two calls never build lists at once. The adapter swap and
	 * the spinner stop are the only steps posted to the UI thread.
	 */
	public synchronized void refresh() {
		Log.d(TAG, "refresh");
		setEmptyText(getString(R.string.loading));
		swipeRefresh.setRefreshing(true);
		
		// Without a selected content directory the list is built from the current season
		if (DLNAActivity.controller.getSelectedContentDirectory() == null) {
			setEmptyText(getString(R.string.device_list_empty));
			if (directory != null) {
				Log.i(TAG, "Current content directory have been removed");
				directory = null;
			}
		
			// Ends as the index of the last seen entry, or -1 when none is seen. For example, seen
			// flags [true, false, true] give 2.
			int position = -1;
			ArrayList<BrowseEntry> items = new ArrayList<>();
			boolean showHints = AppSettings.hdVideo && AppSettings.showHints;
			if (SeasonState.isMovieSelected) {
				// urls and qualities are read together by index, so qualities needs at least as
				// many elements as urls.
				ArrayList<String> urls = SeasonState.qualityUrls;
				ArrayList<String> qualities = SeasonState.movieQualities;
				for (int i = 0; i < urls.size(); i ++) {
					Res res = new Res();
					res.setValue(urls.get(i));
					// Each entry's id is its index as text and its title is the quality label.
					VideoItem videoItem = new VideoItem(String.valueOf(i),
							new Container(),
							qualities.get(i), "", res);
					items.add(new BrowseEntry(new ClingVideoItem(videoItem)));
				}
				// One seen flag per entry, in the same order as items. The list must hold at least
				// items.size() values.
				ArrayList<Boolean> seenFlags = MarkController.
						checkMovieQualities(getActivity(), items.size());
				for (int i = 0; i < items.size(); i ++) {
					items.get(i).setSeen(seenFlags.get(i));
					if (seenFlags.get(i)) {
						position = i;
					}
				}
			} else {
				ArrayList<String> sdUrls = SeasonState.sdUrls;
				ArrayList<String> hdUrls = SeasonState.hdUrls;
				ArrayList<String> qualities = SeasonState.episodeLabels;
				// sdUrls sets the count, and hdUrls and episodeLabels are indexed alongside it.
				// For example, with hints on and hdUrls[0] empty, entry 0 still uses sdUrls[0].
				for (int i = 0; i < sdUrls.size(); i ++) {
					// The HD URL replaces the SD URL only when hints are on and the
					// HD URL is non-empty. The resource value is this URL.
					String url = showHints && !hdUrls.get(i).isEmpty() ?
							hdUrls.get(i) : sdUrls.get(i);
					Res res = new Res();
					res.setValue(url);
					VideoItem videoItem = new VideoItem(String.valueOf(i),
							new Container(),
							qualities.get(i), "", res);
					items.add(new BrowseEntry(new ClingVideoItem(videoItem)));
				}
				ArrayList<Boolean> seenFlags = MarkController.
						checkSerials(getActivity(), items.size());
				for (int i = 0; i < items.size(); i ++) {
					items.get(i).setSeen(seenFlags.get(i));
					if (seenFlags.get(i)) {
						position = i;
					}
				}
			}
			
			// The selection gets the same entries as the adapter, so both hold the same list.
			ContentSelection.entries.clear();
			ContentSelection.entries.addAll(items);
			// Exceptions from building or posting the refresher are printed and swallowed.
			try {
				AdapterRefresher refresher = new AdapterRefresher(adapter);
				refresher.setItems(items);
				refresher.applyPosition(position);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * The list's empty view must be a TextView, or the cast throws.
	 */
	public void setEmptyText(CharSequence statusText) {
        ((TextView) getListView().getEmptyView()).setText(statusText);
    }


	/**
	 * onViewCreated has already run at this point, so swipeRefresh is bound when refresh uses it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Create new list adapter
		adapter = new ItemAdapter(getView().getContext());

		setListAdapter(adapter);

		Log.d(TAG, "Force refresh");
		refresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.browsing_list_fragment,
				container, false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Stops the spinner while swipeRefresh is still bound, before the view is torn down.
		swipeRefresh.setRefreshing(false);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Positions that were recorded but not yet marked are applied when the fragment resumes.
		if(ContentSelection.selectedPositions.size() > 0)
			updateSelection();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		Log.i(TAG, "Save instance state");

		// Skip saving while no content directory is selected
		if (DLNAActivity.controller.getSelectedContentDirectory() == null)
			return;

		super.onSaveInstanceState(outState);
	}

	@Override
	public void updateSelection() {
		// Movie marks are keyed by movie, translation and the quality at that position; series
		// marks are keyed by the position alone. Each position must be a valid adapter index.
		for (int i = 0; i < ContentSelection.selectedPositions.size(); i++){
			if(SeasonState.isMovieSelected)
				MarkController.getOrCreateMovieMark(getActivity(), SeasonState.movieId,
						SeasonState.movieTranslateId, SeasonState.getMovieQuality(
								ContentSelection.selectedPositions.get(i)));
			else
				MarkController.getOrCreateSerialMark(getActivity(), ContentSelection.
						selectedPositions.get(i));
			
			adapter.getItem(ContentSelection.selectedPositions.get(i)).setSeen(true);
		}
		adapter.notifyDataSetChanged();
		// Clearing the recorded positions afterwards means each one is marked once.
		ContentSelection.selectedPositions.clear();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		swipeRefresh = view.findViewById(R.id.swipeContainer);
		// Pull-to-refresh rebuilds the list through refresh.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});
	}
}
