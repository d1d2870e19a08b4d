/*
 * Backs a RecyclerView of InstallActivity's firmware items, building each row in code. It keeps
 * the activity's installIndex on the same item while rows move or disappear. Each row's install
 * button carries its item as a tag, sends clicks and long clicks to the activity, and is styled by
 * the activity's updateButton. The handle's DragTouchListener is given this adapter and the row,
 * and onCleared restyles the button once a drag or swipe ends.
 */
package app.firmware;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.brirarix.action.R;
import org.brirarix.action.install.InstallActivity;

/**
 * The files of a zip in the order they are installed, each with its state button and a handle to
 * drag it by.
 */
public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> implements AdapterCallback {
    public final InstallActivity activity;
    public final ArrayList<FirmwareItem> items = new ArrayList<>();

    public FileListAdapter(InstallActivity activity) {
        this.activity = activity;
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder implements TaskCallback {
        public final FileListAdapter adapter;
        public final TextView handle;
        public final TextView nameView;
        public final Button installButton;

        public FileViewHolder(FileListAdapter adapter, LinearLayout row) {
            super(row);
            this.adapter = adapter;
            Context context = row.getContext();
            row.setGravity(Gravity.CENTER_VERTICAL);
            handle = new TextView(context);
            handle.setText("\u2261");
            handle.setTextSize(24);
            handle.setPadding(24, 8, 24, 8);
            nameView = new TextView(context);
            nameView.setId(R.id.name);
            installButton = new Button(context);
            installButton.setId(R.id.install);
            row.addView(handle);
            // Zero width with weight 1 lets the name take all the space left between the handle
            // and the button.
            row.addView(nameView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(installButton);
            handle.setOnTouchListener(new DragTouchListener(adapter, this));
            installButton.setOnClickListener(adapter.activity);
            installButton.setOnLongClickListener(adapter.activity);
        }

        // the state may have changed while the row was dragged
        @Override
        public void onCleared() {
            FirmwareItem item = (FirmwareItem) installButton.getTag();
            // A row that was never bound has no tag and is skipped.
            if (item != null) adapter.activity.updateButton(installButton, item);
        }
    }

    public FirmwareItem getItem(int position) {
        // Out-of-range positions, such as -1 for a view with no position, give null instead of
        // throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new FileViewHolder(this, row);
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        FirmwareItem item = items.get(position);
        // Without a description only the file name shows; otherwise the description goes on a
        // second line.
        holder.nameView.setText(item.description == null ? item.fileName : item.fileName + "\n" + item.description);
        holder.installButton.setTag(item);
        activity.updateButton(holder.installButton, item);
    }

    @Override
    public void onItemMove(int from, int to) {
        // Removes and then inserts at to: moving 0 to 2 in [A, B, C] gives [B, C, A].
        items.add(to, items.remove(from));
        notifyItemMoved(from, to);
        // the item being installed keeps its place in the sequence
        int index = activity.installIndex;
        // With installIndex 3, moving 1 to 4 shifts it down to 2, and moving 5 to 2 shifts it up
        // to 4. Moves entirely above or below it leave it as it is.
        if (index == from) activity.installIndex = to;
        else if (from < index && index <= to) activity.installIndex--;
        else if (to <= index && index < from) activity.installIndex++;
    }

    @Override
    public void onItemDismiss(int position) {
        items.remove(position);
        notifyItemRemoved(position);
        // Removing a row above the installing one moves the index up one place. Removing that row
        // itself leaves installIndex on the item that slid into its position.
        if (position < activity.installIndex) activity.installIndex--;
    }
}
