/*
 * Feeds a fixed array of CameraInfo entries to a list or spinner widget, showing each entry's
 * description in a camera_list_item row. The array is read from Application.getCameraSizes() in
 * the constructor, and getCount, getItem and getView all index that same array. The drop-down rows
 * are built by the normal row view.
 */
package app.action.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.brirarix.action.Application;
import org.brirarix.action.R;

public class CameraAdapter extends ArrayAdapter {


    /**
     * The overridden methods read this array rather than the adapter's own list, which the super
     * constructor leaves empty.
     */
    public final CameraInfo[] cameraList;

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell entries apart and callers must go by
        // position.
        return 0L;
    }

    @Override
    public Object getItem(int position) {
        return cameraList[position];
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // A row is inflated only when no recycled view is passed; a reused row keeps its
            // layout and only its text is replaced below.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.camera_list_item, null);
        }

        CameraInfo info = cameraList[position];

        TextView textView = convertView.findViewById(R.id.camera_name);
        textView.setText(info.description);

        return convertView;
    }

    @Override
    public int getCount() {
        return cameraList.length;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Drop-down rows use the same layout and text as the closed view.
        return getView(position, convertView, parent);
    }

    public CameraAdapter(Context context) {
        super(context, R.layout.camera_list_item);
        cameraList = Application.getCameraSizes();
    }


}
