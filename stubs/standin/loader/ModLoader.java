// Stand-in for the host's part of Fabric Loader, the way Fabric runs a mod. Installed as the JVM's
// system class loader, it defines every class found in a folder of the class path itself (the game,
// the mods, the host's part and the tests), woven with the mod's mixins by the real Mixin library;
// the JDK and the libraries come from its parent. It runs the mod's entrypoints when asked.
package standin.loader;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class ModLoader extends ClassLoader {
    private static IMixinTransformer transformer;

    static {
        registerAsParallelCapable();
    }

    public ModLoader(ClassLoader parent) {
        super(parent);
    }

    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) {
                return loaded;
            }
            URL url = name.startsWith("standin.loader.") ? null : getParent().getResource(name.replace('.', '/') + ".class");
            if (url == null || !"file".equals(url.getProtocol())) {
                return super.loadClass(name, resolve);
            }
            try (InputStream input = url.openStream()) {
                byte[] bytes = transformer().transformClassBytes(name, name, input.readAllBytes());
                return defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
    }

    /** Starts Mixin on the first class to weave, with the mod's mixins configs. */
    private static synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            MixinBootstrap.init();
            for (JsonElement config : mod().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            MixinService.phaseSetter.accept(MixinEnvironment.Phase.DEFAULT);
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            transformer = MixinService.transformerFactory.createTransformer();
        }
        return transformer;
    }

    /** Creates the mod's client entrypoints and calls their onInitializeClient. */
    public static void runClientEntrypoints() {
        for (JsonElement entrypoint : mod().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            try {
                Object initializer = Class.forName(entrypoint.getAsString(), true, ClassLoader.getSystemClassLoader())
                        .getDeclaredConstructor().newInstance();
                initializer.getClass().getMethod("onInitializeClient").invoke(initializer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot run entrypoint " + entrypoint, e);
            }
        }
    }

    private static JsonObject mod() {
        try (InputStreamReader reader = new InputStreamReader(ModLoader.class.getClassLoader().getResourceAsStream("fabric.mod.json"),
                StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
