package messages;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Wraps the error stream: while enabled, every line written starts with the prefix.
 */
public final class LogStream extends OutputStream {
    public static LogStream instance;
    public final PrintStream out;
    public byte[] prefix;
    public boolean enabled = true;
    private boolean lineStart = true;

    public LogStream(String prefix, PrintStream out) {
        this.prefix = prefix.getBytes();
        this.out = out;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        if (enabled && lineStart) out.write(prefix);
        out.write(b);
        lineStart = b == '\n';
    }

    @Override
    public void flush() {
        out.flush();
    }
}
