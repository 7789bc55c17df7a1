package mono.android;

/**
 * Stand-in for the Mono for Android runtime's registration of Java peers. In an app the runtime
 * binds each peer's n_ natives to the managed (C#) type named here; with no managed runtime on
 * this host there is nothing to bind.
 */
public class Runtime {
    public static void register(String managedType, Class<?> javaClass, String methods) {
    }
}
