/*
 * Connects modal view events to managed code. The static block registers four native methods, the
 * constructor activates the managed peer, and each override hands its arguments across unchanged.
 * onShow passes the source object together with the RelativeLayout, onCloseBeforeOpening passes
 * only the source, extentionChanged passes a boolean and onClose passes nothing, so the managed
 * side receives exactly what the Java caller supplies, nulls included.
 */
package mono.com.bradavan.ui;

import com.bradavan.ui.IModalViewListener;

public class IModalViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IModalViewListener
{

/** @hide */
	public static final String __md_methods;
	static {
		// Handler names follow the JNI parameter types, as in
		// GetOnShow_Ljava_lang_Object_Landroid_widget_RelativeLayout_Handler for (Object,
		// RelativeLayout)V. Changing a Java signature without matching the managed invoker breaks
		// the lookup.
		__md_methods = 
			"n_extentionChanged:(Z)V:GetExtentionChanged_ZHandler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"n_onClose:()V:GetOnCloseHandler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"n_onCloseBeforeOpening:(Ljava/lang/Object;)V:GetOnCloseBeforeOpening_Ljava_lang_Object_Handler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"n_onShow:(Ljava/lang/Object;Landroid/widget/RelativeLayout;)V:GetOnShow_Ljava_lang_Object_Landroid_widget_RelativeLayout_Handler:Com.Bradavan.UI.IModalViewListenerInvoker, BradavanUI\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.UI.IModalViewListenerImplementor, BradavanUI, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", IModalViewListenerImplementor.class, __md_methods);
	}


	public IModalViewListenerImplementor () throws java.lang.Throwable
	{
		if (getClass () == IModalViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.UI.IModalViewListenerImplementor, BradavanUI, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void extentionChanged (boolean extended)
	{
		n_extentionChanged (extended);
	}

	private native void n_extentionChanged (boolean p0);


	@Override
	public void onClose ()
	{
		n_onClose ();
	}

	private native void n_onClose ();


	@Override
	public void onCloseBeforeOpening (java.lang.Object source)
	{
		n_onCloseBeforeOpening (source);
	}

	private native void n_onCloseBeforeOpening (java.lang.Object p0);


	@Override
	public void onShow (java.lang.Object source, android.widget.RelativeLayout layout)
	{
		n_onShow (source, layout);
	}

	private native void n_onShow (java.lang.Object p0, android.widget.RelativeLayout p1);


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// A null check creates the list on first use, so calling monodroidClearReferences before
		// any add does nothing.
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
