/*
 * Backs a RecyclerView list of watchfaces, one row per WatchfaceItem with a name, an animated
 * preview, an install button and a favorite star. Binding tags each row view with its item, so the
 * shared click listeners and the asynchronous ImageLoadCallback can find which item a view belongs
 * to. A row whose item has no preview yet starts an ImageDownloader task in mode 0, and the
 * callback fills the image in later if the row was not rebound meanwhile.
 */
package app.firmware;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.brirarix.action.Application;
import org.brirarix.action.R;
import org.brirarix.action.install.AnimatedImage;
import firmware.WatchfaceListener;

@SuppressWarnings({"rawtypes", "unchecked"})
public class WatchfaceAdapter extends RecyclerView.Adapter {
    public final LayoutInflater inflater;
    public final WatchfaceListener callbacks;
    // The adapter announces its own changes
    public final RecyclerView.Adapter notifier = this;

    // Positions map straight to indices; getItemCount reports its size.
    public final ArrayList<WatchfaceItem> watchfaces = new ArrayList<>();

    // One instance is shared by all install buttons; the per-row item travels in each button's
    // tag.
    public final View.OnClickListener clickListener = new DownloadClickListener(this);
    public final View.OnClickListener favoriteListener = FavoriteClickListener.INSTANCE;

    public static class WatchfaceViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameView;
        public final AnimatedImage imageView;
        public final Button installButton;
        public final ImageView favoriteButton;

        /**
         * Looks the four child views up once per inflated row, so rebinding needs no further
         * lookups.
         */
        public WatchfaceViewHolder(final View view) {
            super(view);
            nameView = view.findViewById(R.id.name);
            imageView = view.findViewById(R.id.image);
            installButton = view.findViewById(R.id.install);
            favoriteButton = view.findViewById(R.id.favorite);
        }
    }

    @Override public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        final View view = inflater.inflate(R.layout.watchface_info, parent, false);
        return new WatchfaceViewHolder(view);
    }

    @Override public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        @SuppressWarnings("ConstantConditions") final WatchfaceViewHolder viewHolder = (WatchfaceViewHolder) holder;
        final WatchfaceItem info = watchfaces.get(position);

        // A null entry leaves the recycled row showing whatever it was last bound to.
        if (info != null) {
            // Show name
            final TextView nameView = viewHolder.nameView;
            nameView.setText(info.label);
            nameView.setTag(info);

            // Show preview
            final AnimatedImage image = viewHolder.imageView;
            // Tagged before the download starts, so ImageLoadCallback can tell whether the row was
            // rebound to another item.
            image.setTag(info);
            if (info.data == null) {
                // Clears a recycled row's previous image while the new one loads.
                image.setData(null);
                // Each bind of an item without data starts a fresh download, even if one for that
                // item is already running.
                Application.executeCallable(new ImageDownloader(info, 0), new ImageLoadCallback(this, image, viewHolder));
            }
            else {
                // The button ends enabled whenever a preview is already present.
                viewHolder.installButton.setEnabled(false);
                viewHolder.imageView.setData(info.data);
                viewHolder.installButton.setEnabled(true);
            }

            // Install listener
            viewHolder.installButton.setTag(info);
            viewHolder.installButton.setOnClickListener(clickListener);

            // Favorite listener
            viewHolder.favoriteButton.setTag(info);
            viewHolder.favoriteButton.setOnClickListener(favoriteListener);
            // The star reflects the favorite flag at bind time.
            viewHolder.favoriteButton.setImageResource(info.favorite ? android.R.drawable.star_big_on : android.R.drawable.star_big_off);
        }
    }

    @Override public int getItemCount() {
        return watchfaces.size();
    }

    // The count shown beside the list's title
    public String getSummary() {
        // The size is passed twice: once to pick the plural form and once as the format argument,
        // so 1 selects the singular string.
        return inflater.getContext().getResources().getQuantityString(R.plurals.watchface_count, watchfaces.size(), watchfaces.size());
    }


    public WatchfaceAdapter(final LayoutInflater inflater, final WatchfaceListener callbacks) {
        this.inflater = inflater;
        this.callbacks = callbacks;
    }
}
