package org.evvizo.view;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.obvenia.xakerd.season2hit.R;

import java.util.List;
import java.util.concurrent.Callable;

import org.evvizo.DLNAActivity;
import org.fourthline.cling.model.meta.Device;

/**
 * Lets the user choose the renderer to play on. The chosen one becomes the controller's selected
 * renderer, then the select listener runs.
 */
public class RendererDialog extends DialogFragment {

	private static final String TAG = RendererDialog.class.getSimpleName();

	private Callable<Void> rendererSelectListener;

	public void setRendererSelectListener(Callable<Void> rendererSelectListener) {
		this.rendererSelectListener = rendererSelectListener;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final List<Device> renderers = DLNAActivity.controller.getRenderers();
		AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
				.setTitle(R.string.select_renderer);
		if (renderers.isEmpty()) {
			builder.setMessage(R.string.device_list_empty);
		} else {
			String[] names = new String[renderers.size()];
			for (int i = 0; i < names.length; i++) {
				names[i] = renderers.get(i).getDetails().getFriendlyName();
			}
			builder.setItems(names, (dialog, which) -> {
				DLNAActivity.controller.setSelectedRenderer(renderers.get(which));
				// A dialog recreated by the system has no listener; the renderer is still selected.
				if (rendererSelectListener != null) {
					try {
						rendererSelectListener.call();
					} catch (Exception e) {
						Log.e(TAG, "Unable to play on the selected renderer");
						e.printStackTrace();
					}
				}
			});
		}
		return builder.create();
	}
}
