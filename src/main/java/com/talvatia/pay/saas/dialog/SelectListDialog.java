/*
 * Wraps one AlertDialog built in the constructor. The listener supplies the row texts, and
 * checkedPosition carries the marked row from the list's click callback to the confirm button.
 */
package com.talvatia.pay.saas.dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.talvatia.pay.saas.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A single-choice list in a dialog. The user marks a row and confirms; the listener then gets the
 * marked position and item. Cancel, back or confirming with no row marked report nothing.
 *
 * @param <T> the item type; the listener gives each item's text
 */
public class SelectListDialog<T> {

    /**
     * Gives the text of each row and receives the confirmed choice.
     */
    public interface OnSelectListListener<T> {
        void onSelectConfirm(int position, T item);

        String getItemText(T item);
    }

    private final AlertDialog dialog;
    /**
     * Kept on the instance, so showing the same dialog again keeps the last marked row.
     */
    private int checkedPosition;

    /**
     * @param position the row marked at first; -1 (or any position outside the list) marks none
     */
    public SelectListDialog(Context context, String title, int position, List<T> items,
                            OnSelectListListener<T> listener) {
        // The items are copied, so the item confirmed later matches the text shown even if the
        // caller changes its list.
        List<T> rows = new ArrayList<>(items);
        // A start position out of range, for example 7 in a five-row list, becomes -1 and the list
        // opens with no row marked.
        checkedPosition = position >= 0 && position < rows.size() ? position : -1;
        String[] texts = new String[rows.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = listener.getItemText(rows.get(i));
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setSingleChoiceItems(texts, checkedPosition, (d, which) -> checkedPosition = which)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (d, which) -> {
                    if (checkedPosition >= 0) {
                        listener.onSelectConfirm(checkedPosition, rows.get(checkedPosition));
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
