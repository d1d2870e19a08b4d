package org.brirarix.action;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** Shared by the tests that hand files to the companion through the FileProvider. */
final class TestSupport {
    private TestSupport() {
    }

    /** FileProvider keeps the cache root it met first, but every Robolectric test has its own data folder. */
    static void forgetCacheRoots() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }
}
