package messages;

import android.view.View;

import androidx.lifecycle.Observer;

import com.google.android.material.snackbar.Snackbar;

/**
 * Shows each message of the bus once, as a Snackbar on its view.
 */
public final class MessageObserver implements Observer<Message> {
    public final View view;

    public MessageObserver(View view) {
        this.view = view;
    }

    @Override
    public void onChanged(Message message) {
        if (message != null && !message.shown) {
            message.shown = true;
            Snackbar.make(view, message.text, message.duration).show();
        }
    }
}
