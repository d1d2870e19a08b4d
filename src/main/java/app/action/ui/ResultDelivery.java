/*
 * Runnable that hands a stored result to a callback when run, so a result computed on a background
 * thread can be posted to a handler. BackgroundTask posts it with kind 0, and every kind makes the
 * same accept call.
 */
package app.action.ui;

import org.brirarix.action.Application;

public final class ResultDelivery implements Runnable {
    public final int kind;
    public final Application.Callback callback;
    public final Object result;

    public ResultDelivery(Application.Callback callback, Object result, int kind) {
        super();
        this.kind = kind;
        this.callback = callback;
        this.result = result;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                callback.accept(result);
                break;
            default:
                callback.accept(result);
        }
    }
}
