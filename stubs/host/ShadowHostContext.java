package host;

import android.content.Context;

import dalvik.system.PathClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for the part of the Android host that gives every app a dex class loader: on a device
 * Context.getClassLoader() is a dalvik.system.BaseDexClassLoader, under Robolectric it is the
 * sandbox's loader. This shadow hands out one PathClassLoader whose parent is the sandbox's loader.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowHostContext extends ShadowContextImpl {
    private static PathClassLoader appClassLoader;

    @Implementation
    @Override
    protected ClassLoader getClassLoader() {
        ClassLoader sandbox = Context.class.getClassLoader();
        if (appClassLoader == null || appClassLoader.getParent() != sandbox) {
            appClassLoader = new PathClassLoader("", sandbox);
        }
        return appClassLoader;
    }
}
