/*
 * Binds the delete button and, on tap, asks the hosting context, through DialogHost, to show the
 * delete-page confirmation dialog.
 */
package jp.calvotec.simpleaf_free;

import android.view.View;
import android.widget.ImageButton;

class DeleteViewHolder extends ToolButton {

    public DeleteViewHolder(View view) {
        button = (ImageButton) view.findViewById(R.id.delButton);
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        AppDialogFragment.DialogHost dialogHost = (AppDialogFragment.DialogHost) v.getContext();
        if (dialogHost != null) {
            dialogHost.showDialog(R.string.dialog_delete, v.getContext());
        }
    }
}
