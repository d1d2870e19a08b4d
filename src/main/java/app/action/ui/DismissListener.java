/*
 * Dialog button listener that only dismisses the dialog; two shared instances are provided, and
 * both kind values lead to the same dismiss call.
 */
package app.action.ui;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    /**
     * Shared static instances let dialogs reuse one listener instead of allocating one each.
     */
    public static final DismissListener DISMISS_AUTH = new DismissListener(0);

    public static final DismissListener DISMISS_INSTALL = new DismissListener(1);

    public final int kind;

    public DismissListener(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                dialog.dismiss();
                break;
            default:
                dialog.dismiss();
        }
    }
}
