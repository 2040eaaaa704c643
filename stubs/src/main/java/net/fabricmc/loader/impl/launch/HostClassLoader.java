// Stand-in for Fabric's launcher class loader (Knot): defines game and mod classes itself, child-first, through sponge-mixin's transformer.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class HostClassLoader extends ClassLoader {
    static { registerAsParallelCapable(); }

    /** Packages the parent (system) loader keeps; everything else is defined here, after mixin transformation. */
    static final String[] DELEGATED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.", "org.objectweb.asm.",
            "com.google.", "org.slf4j.", "org.jetbrains.", "org.junit.", "org.opentest4j.", "org.apiguardian.", "net.fabricmc.loader.impl.launch."};
    static final HostClassLoader INSTANCE = new HostClassLoader(ClassLoader.getSystemClassLoader());

    private HostClassLoader(ClassLoader parent) {
        super("host", parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // mixin's generated classes (e.g. @ModifyArgs' Args subclasses) are defined here, not by the parent
        if (!name.startsWith("org.spongepowered.asm.synthetic.")) {
            for (String prefix : DELEGATED) {
                if (name.startsWith(prefix)) return getParent().loadClass(name);
            }
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = getParent().getResource(path);
        byte[] bytes = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        IMixinTransformer transformer = HostMixinService.transformer;
        // With no bytes, mixin may still generate a synthetic class (e.g. for @ModifyArgs); otherwise null.
        if (transformer != null) bytes = transformer.transformClassBytes(name, name, bytes);
        if (bytes == null) throw new ClassNotFoundException(name);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
