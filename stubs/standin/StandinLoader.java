package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

/**
 * Stand-in for Fabric Loader. Set as the JVM's system class loader, it defines the game's, Fabric's
 * and the mod's classes itself, passing their bytes through the real Mixin transformer, and
 * launch() calls the client entrypoints named in fabric.mod.json.
 */
public class StandinLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "net.fabricmc.", "com.velnomex."};

    private IMixinTransformer transformer;
    private boolean launched;

    public StandinLoader(ClassLoader parent) {
        super(parent);
    }

    static StandinLoader get() {
        return (StandinLoader) ClassLoader.getSystemClassLoader();
    }

    static byte[] classBytes(String name) throws ClassNotFoundException {
        try (InputStream in = get().getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) throw new ClassNotFoundException(name);
            return in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean own = false;
        for (String prefix : OWN) own |= name.startsWith(prefix);
        // Only these three prefixes are defined here and run through Mixin, and other classes come
        // untransformed from the parent, while Fabric Loader transforms any game or mod class.
        if (!own) return super.loadClass(name, resolve);
        synchronized (this) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded != null) return loaded;
            byte[] bytes = mixinTransformer().transformClassBytes(name, name, classBytes(name));
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    /** Bootstraps Mixin on the first own class, once the JVM is up, as Fabric Loader does. */
    private IMixinTransformer mixinTransformer() {
        if (transformer != null) return transformer;
        try {
            MixinBootstrap.init();
            MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
            // Each entry must be a plain string here, while Fabric also accepts objects that name
            // a config and an environment.
            for (JsonElement config : modJson().getAsJsonArray("mixins")) {
                Mixins.addConfiguration(config.getAsString());
            }
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            transformer = ((StandinMixinService) MixinService.getService()).factory.createTransformer();
            return transformer;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin could not be bootstrapped", e);
        }
    }

    private JsonObject modJson() {
        InputStream in = getResourceAsStream("fabric.mod.json");
        return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Creates the client entrypoints named in fabric.mod.json and calls onInitializeClient(), once. */
    public static synchronized void launch() throws ReflectiveOperationException {
        StandinLoader loader = get();
        if (loader.launched) return;
        loader.launched = true;
        // Only client entrypoints given as plain class names run, while Fabric runs main
        // entrypoints first and also accepts objects and member references.
        for (JsonElement entrypoint : loader.modJson().getAsJsonObject("entrypoints").getAsJsonArray("client")) {
            Object mod = loader.loadClass(entrypoint.getAsString()).getConstructor().newInstance();
            mod.getClass().getMethod("onInitializeClient").invoke(mod);
        }
    }
}
