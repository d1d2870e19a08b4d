package app.firmware;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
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
            ItemTouchHelper mItemTouchHelper = ith.activity.itemTouchHelper;
            boolean dragEnabled = (mItemTouchHelper.m.d(mItemTouchHelper.r, vh) & 0xff0000) != 0;

            // Start the drag
            if (!dragEnabled) Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
            else if (vh.a.getParent() == mItemTouchHelper.r) {
                if (mItemTouchHelper.t != null) {
                    mItemTouchHelper.t.recycle();
                }

                mItemTouchHelper.t = VelocityTracker.obtain();
                mItemTouchHelper.i = 0.0F;
                mItemTouchHelper.h = 0.0F;
                mItemTouchHelper.r(vh, 2);

            } else
                Log.e("ItemTouchHelper", "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
        }

        // Событие не поглощается
        return false;
    }

}
