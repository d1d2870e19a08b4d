package app.firmware;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class DragTouchListener implements View.OnTouchListener {

    public final FileListAdapter itemTouchHelper;
    public final FileListAdapter.FileViewHolder viewHolder;

    public DragTouchListener(FileListAdapter ith, FileListAdapter.FileViewHolder vh) {
        itemTouchHelper = ith;
        viewHolder = vh;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        FileListAdapter ith = itemTouchHelper;
        RecyclerView.ViewHolder vh = viewHolder;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ith.activity.itemTouchHelper.startDrag(vh);
        }

        // Событие не поглощается
        return false;
    }

}
