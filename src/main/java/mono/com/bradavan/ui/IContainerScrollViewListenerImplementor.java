/*
 * Passes scroll position events from Java to managed code through three argument-less native
 * methods, one each for top, middle and bottom. The static block registers them with the Mono
 * runtime, the constructor binds the managed peer, and each override forwards immediately. The
 * class keeps no state of its own, so how often the events fire depends solely on the Java caller.
 */
package mono.com.bradavan.ui;

import com.bradavan.ui.IContainerScrollViewListener;

public class IContainerScrollViewListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IContainerScrollViewListener
{

/** @hide */
	public static final String __md_methods;
	static {
		// Entries with signature ()V take no arguments, so their handler getter names carry no
		// parameter suffix.
		__md_methods = 
			"n_onBottomReached:()V:GetOnBottomReachedHandler:Com.Bradavan.UI.IContainerScrollViewListenerInvoker, BradavanUI\n" +
			"n_onMiddle:()V:GetOnMiddleHandler:Com.Bradavan.UI.IContainerScrollViewListenerInvoker, BradavanUI\n" +
			"n_onTopReached:()V:GetOnTopReachedHandler:Com.Bradavan.UI.IContainerScrollViewListenerInvoker, BradavanUI\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.UI.IContainerScrollViewListenerImplementor, BradavanUI, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", IContainerScrollViewListenerImplementor.class, __md_methods);
	}


	public IContainerScrollViewListenerImplementor () throws java.lang.Throwable
	{
		// The empty signature string and the empty argument array select the managed parameterless
		// constructor.
		if (getClass () == IContainerScrollViewListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.UI.IContainerScrollViewListenerImplementor, BradavanUI, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onBottomReached ()
	{
		n_onBottomReached ();
	}

	private native void n_onBottomReached ();


	@Override
	public void onMiddle ()
	{
		n_onMiddle ();
	}

	private native void n_onMiddle ();


	@Override
	public void onTopReached ()
	{
		n_onTopReached ();
	}

	private native void n_onTopReached ();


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
