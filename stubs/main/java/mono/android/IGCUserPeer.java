package mono.android;

/**
 * Stand-in for the Mono for Android runtime's IGCUserPeer, which every Java peer of a managed
 * (C#) object implements so that the runtime can keep the Java objects it references alive.
 */
public interface IGCUserPeer {
    void monodroidAddReference(Object obj);
    void monodroidClearReferences();
}
