// Stand-in for Giphy's GIF picker dialog: the user types a GIF's Giphy id (field android.R.id.edit) and presses OK.
package com.giphy.sdk.ui.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import com.giphy.sdk.core.models.Media;
import com.giphy.sdk.ui.GPHContentType;
import com.giphy.sdk.ui.GPHSettings;

public class GiphyDialogFragment extends DialogFragment {
    private GifSelectionListener gifSelectionListener;

    public interface GifSelectionListener {
        void onGifSelected(Media media, String searchTerm, GPHContentType selectedContentType);

        void didSearchTerm(String term);

        void onDismissed(GPHContentType selectedContentType);
    }

    public static GiphyDialogFragment newInstance(GPHSettings settings) {
        return new GiphyDialogFragment();
    }

    public GifSelectionListener getGifSelectionListener() {
        return gifSelectionListener;
    }

    public void setGifSelectionListener(GifSelectionListener listener) {
        gifSelectionListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText id = new EditText(requireContext());
        id.setId(android.R.id.edit);
        id.setHint("GIF id");
        return new AlertDialog.Builder(requireContext()).setView(id)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The typed text becomes the Media id and nothing is looked up on Giphy. An
                    // empty id counts as a dismissal, and didSearchTerm is never called.
                    String gif = id.getText().toString().trim();
                    if (gifSelectionListener == null) return;
                    if (gif.isEmpty()) gifSelectionListener.onDismissed(GPHContentType.gif);
                    else gifSelectionListener.onGifSelected(new Media(gif), null, GPHContentType.gif);
                })
                .setNegativeButton(android.R.string.cancel, (d, w) -> onCancel(d))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (gifSelectionListener != null) gifSelectionListener.onDismissed(GPHContentType.gif);
    }
}
