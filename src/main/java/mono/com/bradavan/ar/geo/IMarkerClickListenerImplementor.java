/*
 * Forwards marker click and deselection events from Java to managed code. The static block maps
 * the two native methods to handlers in the managed invoker, and the constructor creates the
 * matching managed object before any callback can arrive. Both callbacks pass the element and the
 * Class argument through without checks, so nulls reach the managed handler as they are.
 */
package mono.com.bradavan.ar.geo;

import com.bradavan.ar.geo.IMarkerClickListener;

public class IMarkerClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IMarkerClickListener
{

/** @hide */
	public static final String __md_methods;
	static {
		// The JNI signature (GeoElement, Class)V must match the native declaration below, or the
		// runtime cannot bind the method.
		__md_methods = 
			"n_onAugmentedOrMapClickListener:(Lcom/bradavan/ar/geo/GeoElement;Ljava/lang/Class;)V:GetOnAugmentedOrMapClickListener_Lcom_bradavan_ar_geo_GeoElement_Ljava_lang_Class_Handler:Com.Bradavan.AR.Geo.IMarkerClickListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onAugmentedOrMapMarkerDeselected:(Ljava/lang/Class;)V:GetOnAugmentedOrMapMarkerDeselected_Ljava_lang_Class_Handler:Com.Bradavan.AR.Geo.IMarkerClickListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Geo.IMarkerClickListenerImplementor, Com.Bradavan.AR.Geo, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", IMarkerClickListenerImplementor.class, __md_methods);
	}


	public IMarkerClickListenerImplementor () throws java.lang.Throwable
	{
		if (getClass () == IMarkerClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Geo.IMarkerClickListenerImplementor, Com.Bradavan.AR.Geo, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onAugmentedOrMapClickListener (com.bradavan.ar.geo.GeoElement element, java.lang.Class type)
	{
		n_onAugmentedOrMapClickListener (element, type);
	}

	private native void n_onAugmentedOrMapClickListener (com.bradavan.ar.geo.GeoElement p0, java.lang.Class p1);


	@Override
	public void onAugmentedOrMapMarkerDeselected (java.lang.Class type)
	{
		n_onAugmentedOrMapMarkerDeselected (type);
	}

	private native void n_onAugmentedOrMapMarkerDeselected (java.lang.Class p0);


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first added reference, so a peer that never receives
		// one holds no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
