/*
 * Click handler for a row in a single-choice list: it looks up the row's item by its current
 * adapter position and passes that item to the adapter's listener.
 */
package app.ui.listeners;

import android.view.View;

import com.realsil.sdk.support.ui.SingleChoiceDialogFragment;

public final class ChoiceItemClickListener implements View.OnClickListener {
  public final SingleChoiceDialogFragment.ChoiceAdapter.ContentViewHolder viewHolder;

  public ChoiceItemClickListener(final SingleChoiceDialogFragment.ChoiceAdapter.ContentViewHolder viewHolder) {
    this.viewHolder = viewHolder;
  }

  @Override
  public final void onClick(View view) {
    final int pos = viewHolder.getAdapterPosition();
    final SingleChoiceDialogFragment.Item item = (SingleChoiceDialogFragment.Item) viewHolder.adapter.getEntity(pos);
    // Nothing is reported when the position yields no item or when no listener is set.
    if (item != null && viewHolder.adapter.listener != null) {
      // Clicking an existing entry closes the dialog
      viewHolder.adapter.listener.onItemClick(item);
    }
  }
}
