package messages;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

public final class MessageBus {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final MutableLiveData<Message> liveData = new MutableLiveData<>();

    private MessageBus() {
    }
}
