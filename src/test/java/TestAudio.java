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
    static final Set playing = new HashSet(), open = new HashSet();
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
        String n = m.getName();
        Class r = m.getReturnType();
        if (n.equals("getLine")) {
            return proxy(Clip.class);
        } else if (n.equals("open")) {
            open.add(self);
        } else if (n.equals("start") || n.equals("loop")) {
            playing.add(self);
        } else if (n.equals("stop") || n.equals("close")) {
            playing.remove(self);
            open.remove(n.equals("close") ? self : null);
        } else if (n.equals("equals")) {
            return Boolean.valueOf(self == args[0]);
        } else if (n.equals("hashCode")) {
            return Integer.valueOf(System.identityHashCode(self));
        } else if (n.equals("getMixerInfo")) {
            return INFO;
        }
        return r == boolean.class ? Boolean.valueOf(n.equals("isLineSupported")) : r == int.class ? (Object) Integer.valueOf(0)
                : r == long.class ? (Object) Long.valueOf(0) : r == float.class ? (Object) Float.valueOf(0) : null;
    }
}
