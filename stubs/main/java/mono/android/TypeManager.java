package mono.android;

/**
 * Stand-in for the Mono for Android runtime's TypeManager. In an app Activate creates the managed
 * (C#) peer of a Java object; with no managed runtime on this host there is none to create.
 */
public class TypeManager {
    public static void Activate(String managedType, String signature, Object instance, Object[] args) {
    }
}
