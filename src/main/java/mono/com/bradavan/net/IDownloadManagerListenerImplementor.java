/*
 * Relays download completion to managed code. The constructor binds a managed peer when this exact
 * class is instantiated, and onDownloadCompleted hands the response info object straight to a
 * native method registered in the static block. The registration names an assembly that differs
 * from the managed namespace, so the invoker must be looked up in that assembly.
 */
package mono.com.bradavan.net;

import com.bradavan.net.IDownloadManagerListener;

public class IDownloadManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IDownloadManagerListener
{

/** @hide */
	public static final String __md_methods;
	static {
		// A single entry is registered, matching the one native method declared below.
		__md_methods = 
			"n_onDownloadCompleted:(Lcom/bradavan/net/DownloadResponseInfo;)V:GetOnDownloadCompleted_Lcom_bradavan_net_DownloadResponseInfo_Handler:Com.Bradavan.Net.IDownloadManagerListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", IDownloadManagerListenerImplementor.class, __md_methods);
	}


	public IDownloadManagerListenerImplementor () throws java.lang.Throwable
	{
		if (getClass () == IDownloadManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.Net.IDownloadManagerListenerImplementor, Com.Bradavan.AR.Recognition, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onDownloadCompleted (com.bradavan.net.DownloadResponseInfo info)
	{
		n_onDownloadCompleted (info);
	}

	private native void n_onDownloadCompleted (com.bradavan.net.DownloadResponseInfo p0);


	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list object for reuse and drops only its contents.
	 */
	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
