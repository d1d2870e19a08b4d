/*
 * Connects a RecyclerView's ItemTouchHelper to an AdapterCallback: vertical drags pass the source
 * and target positions to onItemMove, and horizontal swipes pass the row's position to
 * onItemDismiss. While a row is dragged it is raised above every sibling. Its own elevation is
 * kept in a view tag, so clearView can restore it and reset translation and alpha once the gesture
 * ends.
 */
package app.firmware;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.ViewCompat;
import org.brirarix.action.R;

public class ElevationTouchCallback extends ItemTouchHelper.Callback {
    public final AdapterCallback adapter;

    public ElevationTouchCallback(AdapterCallback adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags are allowed up and down only, and swipes only toward the start or end edge.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        // Every move is reported as accepted once the adapter has been told of it.
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    // drags start from the row's handle (DragTouchListener); a long press stops the installation
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerview, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Swiped rows fade with distance: with a 400 px wide row and dX of -100, alpha is 1 -
            // 100/400 = 0.75, and it reaches 0 at a full row width. Swipes return here, so the
            // elevation logic below runs only for drags.
            viewHolder.itemView.setAlpha(1.0f - Math.abs(dX) / viewHolder.itemView.getWidth());
            viewHolder.itemView.setTranslationX(dX);
            return;
        }
        final View view = viewHolder.itemView;
        // lift the dragged item above all siblings and remember its own elevation
        if (isCurrentlyActive && view.getTag(R.id.item_touch_helper_previous_elevation) == null) {
            // Kept boxed as a Float so the instanceof check in clearView recognises it.
            Float originalElevation = ViewCompat.getElevation(view);

            // Starting from 0 makes the raised elevation at least 1; with siblings at 2 and 4, the
            // dragged row gets 5.
            float prevElevation = 0.0f;
            for (int i = 0, size = recyclerview.getChildCount(); i < size; i++) {
                View child = recyclerview.getChildAt(i);
                if (child != view) {
                    float elevation = ViewCompat.getElevation(child);
                    if (elevation > prevElevation) prevElevation = elevation;
                }
            }
            ViewCompat.setElevation(view, prevElevation + 1.0f);
            view.setTag(R.id.item_touch_helper_previous_elevation, originalElevation);
        }
        view.setTranslationX(dX);
        view.setTranslationY(dY);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        Object prevElevation = viewHolder.itemView.getTag(R.id.item_touch_helper_previous_elevation);
        // The instanceof check also covers rows that were never lifted, whose tag is null.
        if (prevElevation instanceof Float) {
            ViewCompat.setElevation(viewHolder.itemView, (Float) prevElevation);
        }
        viewHolder.itemView.setTag(R.id.item_touch_helper_previous_elevation, null);
        viewHolder.itemView.setTranslationX(0.0f);
        viewHolder.itemView.setTranslationY(0.0f);
        viewHolder.itemView.setAlpha(1.0f);
        // Holders that implement TaskCallback are told once the row is back at rest.
        if (viewHolder instanceof TaskCallback) {
            ((TaskCallback) viewHolder).onCleared();
        }
    }
}
