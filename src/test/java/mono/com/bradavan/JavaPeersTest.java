/*
 * Checks each of the six listener peers: it builds one with its public no-argument constructor,
 * checks that every method of its listener interfaces is named in its __md_methods string, and
 * calls each such method by reflection with default arguments. Each call must fail with an
 * UnsatisfiedLinkError naming that method's n_ native, which shows the call was forwarded rather
 * than handled in Java. Finally, the total number of invoked interface methods must equal the
 * total number of registration lines across all peers.
 */
package mono.com.bradavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;

import mono.android.IGCUserPeer;
import mono.com.bradavan.ar.geo.IArGeoListenerImplementor;
import mono.com.bradavan.ar.geo.IMarkerClickListenerImplementor;
import mono.com.bradavan.ar.recognition.data.IMarkerProgressListenerImplementor;
import mono.com.bradavan.net.IDownloadManagerListenerImplementor;
import mono.com.bradavan.ui.IContainerScrollViewListenerImplementor;
import mono.com.bradavan.ui.IModalViewListenerImplementor;

/**
 * Outside Robolectric: with no Mono runtime to bind the peers' natives, every callback
 * a peer receives must end in its own n_ native, which the JVM then fails to link.
 */
public class JavaPeersTest {

    @Test
    public void everyCallbackIsHandedToTheManagedPeer() throws Exception {
        Class<?>[] peers = {IArGeoListenerImplementor.class, IMarkerClickListenerImplementor.class,
                IMarkerProgressListenerImplementor.class, IDownloadManagerListenerImplementor.class,
                IContainerScrollViewListenerImplementor.class, IModalViewListenerImplementor.class};
        int callbacks = 0, registered = 0;
        for (Class<?> peerClass : peers) {
            Object peer = peerClass.getConstructor().newInstance();
            assertTrue(peer instanceof IGCUserPeer);
            // __md_methods is read as a public static String with one registration per
            // newline-separated line. If the field is missing, getField throws
            // NoSuchFieldException and the test fails.
            String methods = (String) peerClass.getField("__md_methods").get(null);
            registered += methods.split("\n").length;
            for (Class<?> listener : peerClass.getInterfaces()) {
                if (listener == IGCUserPeer.class)
                    continue;
                for (Method m : listener.getMethods()) {
                    // Only the name prefix n_<name>: is matched, so overloads that share a name
                    // are not told apart.
                    assertTrue(methods.contains("n_" + m.getName() + ":"));
                    try {
                        m.invoke(peer, defaults(m.getParameterTypes()));
                        fail(m + " returned without reaching its native");
                    } catch (InvocationTargetException e) {
                        // getCause is what the peer method threw. Any other throwable fails here,
                        // such as a NullPointerException from a null argument that Java code
                        // dereferences.
                        assertEquals(UnsatisfiedLinkError.class, e.getCause().getClass());
                        assertTrue(e.getCause().getMessage().contains("n_" + m.getName()));
                    }
                    callbacks++;
                }
            }
        }
        // For example, two peers registering 3 and 2 lines must expose 5 interface methods between
        // them.
        assertEquals(registered, callbacks);
    }

    /**
     * References stay null, boolean gets false and double gets 0d. Every other primitive gets the
     * Integer 0, which Method.invoke widens for long or float but cannot pass for byte, short or
     * char.
     */
    private static Object[] defaults(Class<?>[] types) {
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == boolean.class)
                args[i] = false;
            else if (types[i] == double.class)
                args[i] = 0d;
            else if (types[i].isPrimitive())
                args[i] = 0;
        }
        return args;
    }
}
