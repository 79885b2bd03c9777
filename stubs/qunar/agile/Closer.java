// Stand-in for an outside library no registry serves: only what this project calls.
package qunar.agile;

import java.io.Closeable;
import java.io.IOException;

public final class Closer {

    public static void close(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
        }
    }
}
