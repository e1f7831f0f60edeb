/*
 * Supplies a javax.sound mixer whose mixer and clips are dynamic proxies answered by invoke. Open
 * clips are recorded in open and started ones in playing, so tests can check the sound state. Each
 * proxy gets its own handler, but both sets are static and shared.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** A sound device for MicroEmulator's MMAPI players (test machines have none): it keeps which clips are open and which play. */
public class TestAudio extends MixerProvider implements InvocationHandler {
    /**
     * Hold the Clip proxies themselves, compared by identity.
     */
    static final Set playing = new HashSet(), open = new HashSet();
    /**
     * Anonymous subclass because the Mixer.Info constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("test", "test", "test", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class);
    }

    private static Object proxy(Class c) {
        return Proxy.newProxyInstance(TestAudio.class.getClassLoader(), new Class[] { c }, new TestAudio());
    }

    public Object invoke(Object self, Method m, Object[] args) {
        String name = m.getName();
        Class returnType = m.getReturnType();
        if (name.equals("getLine")) {
            return proxy(Clip.class);
        } else if (name.equals("open")) {
            open.add(self);
        } else if (name.equals("start") || name.equals("loop")) {
            playing.add(self);
        } else if (name.equals("stop") || name.equals("close")) {
            playing.remove(self);
            // stop leaves a clip open; only close removes it from open, and null removes nothing.
            open.remove(name.equals("close") ? self : null);
        } else if (name.equals("equals")) {
            // Without these two branches the fallback would answer false and 0, so no set could
            // find a proxy again.
            return Boolean.valueOf(self == args[0]);
        } else if (name.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(self));
        } else if (name.equals("getMixerInfo")) {
            return INFO;
        }
        // isLineSupported answers true so lines are accepted; other booleans are false, numbers
        // zero, and objects or void null.
        return returnType == boolean.class ? Boolean.valueOf(name.equals("isLineSupported")) : returnType == int.class ? (Object) Integer.valueOf(0)
                : returnType == long.class ? (Object) Long.valueOf(0) : returnType == float.class ? (Object) Float.valueOf(0) : null;
    }
}
