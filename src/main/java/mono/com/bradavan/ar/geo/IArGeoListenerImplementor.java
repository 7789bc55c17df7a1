/*
 * Lets managed .NET code receive geo listener callbacks from Java. The static block registers
 * three native bridge methods with the Mono runtime, and the constructor binds a managed peer.
 * Each interface method then passes its arguments unchanged to a native method, which the runtime
 * sends on to the managed handler. The reference list keeps extra Java objects reachable until the
 * runtime clears it.
 */
package mono.com.bradavan.ar.geo;

import com.bradavan.ar.geo.IArGeoListener;

public class IArGeoListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IArGeoListener
{

/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry gives the native method name, its JNI signature, the
		// managed handler getter and the assembly-qualified invoker type; the trailing empty
		// string adds nothing.
		__md_methods = 
			"n_onGeoElementClicked:(Lcom/bradavan/ar/geo/GeoElement;)V:GetOnGeoElementClicked_Lcom_bradavan_ar_geo_GeoElement_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onGeolocationChanged:(Landroid/location/Location;)V:GetOnGeolocationChanged_Landroid_location_Location_Handler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"n_onMapOrCameraClicked:()V:GetOnMapOrCameraClickedHandler:Com.Bradavan.AR.Geo.IArGeoListenerInvoker, Com.Bradavan.AR.Geo\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Geo.IArGeoListenerImplementor, Com.Bradavan.AR.Geo, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", IArGeoListenerImplementor.class, __md_methods);
	}


	public IArGeoListenerImplementor () throws java.lang.Throwable
	{
		// Activation runs only when this exact class is instantiated, so a subclass constructor
		// does not bind a second managed peer here.
		if (getClass () == IArGeoListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Geo.IArGeoListenerImplementor, Com.Bradavan.AR.Geo, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onGeoElementClicked (com.bradavan.ar.geo.GeoElement element)
	{
		n_onGeoElementClicked (element);
	}

	private native void n_onGeoElementClicked (com.bradavan.ar.geo.GeoElement p0);


	@Override
	public void onGeolocationChanged (android.location.Location location)
	{
		n_onGeolocationChanged (location);
	}

	private native void n_onGeolocationChanged (android.location.Location p0);


	@Override
	public void onMapOrCameraClicked ()
	{
		n_onMapOrCameraClicked ();
	}

	private native void n_onMapOrCameraClicked ();


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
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
