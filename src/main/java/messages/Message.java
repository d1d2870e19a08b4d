package messages;

/**
 * A text for the user. Posted on MessageBus.handler, it becomes the bus's current message; duration
 * is a Snackbar length, and shown keeps it from being shown twice.
 */
public final class Message implements Runnable {
    public final String text;
    public final int duration;
    public boolean shown;

    public Message(String text, int duration, boolean shown) {
        this.text = text;
        this.duration = duration;
        this.shown = shown;
    }

    @Override
    public void run() {
        MessageBus.liveData.setValue(this);
    }
}
