/*
 * Starts dragging a file row through the activity's ItemTouchHelper as soon as a finger lands on
 * the view.
 */
package app.firmware;

import android.view.MotionEvent;
import android.view.View;

public final class DragTouchListener implements View.OnTouchListener {

    public final FileListAdapter adapter;
    public final FileListAdapter.FileViewHolder viewHolder;

    public DragTouchListener(FileListAdapter adapter, FileListAdapter.FileViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Only ACTION_DOWN acts, so the drag begins on first contact without waiting for a long
        // press.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            adapter.activity.itemTouchHelper.startDrag(viewHolder);
        }

        // Событие не поглощается
        return false;
    }

}
