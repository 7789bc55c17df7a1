/*
 * Carries progress, error and completion events from Java into managed code through three native
 * methods registered in the static block. onProgressChange passes a double and a Marker,
 * onProgressError passes a message and a flag, and onComplete passes a success flag and a message.
 * Each is a direct pass-through with no range or null checks, so any ordering of these calls is
 * left to the Java caller and the managed handler.
 */
package mono.com.bradavan.ar.recognition.data;

import com.bradavan.ar.recognition.data.IMarkerProgressListener;

public class IMarkerProgressListenerImplementor
	implements
		mono.android.IGCUserPeer,
		IMarkerProgressListener
{

/** @hide */
	public static final String __md_methods;
	static {
		// Signature letters follow JNI, where Z is boolean and D is double: (ZLjava/lang/String;)V
		// is onComplete's boolean-then-String shape, and (Ljava/lang/String;Z)V reverses it for
		// onProgressError.
		__md_methods = 
			"n_onComplete:(ZLjava/lang/String;)V:GetOnComplete_ZLjava_lang_String_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressChange:(DLcom/bradavan/ar/recognition/data/models/Marker;)V:GetOnProgressChange_DLcom_bradavan_ar_recognition_data_models_Marker_Handler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"n_onProgressError:(Ljava/lang/String;Z)V:GetOnProgressError_Ljava_lang_String_ZHandler:Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerInvoker, Com.Bradavan.AR.Recognition\n" +
			"";
		mono.android.Runtime.register ("Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerImplementor, Com.Bradavan.AR.Recognition, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", IMarkerProgressListenerImplementor.class, __md_methods);
	}


	public IMarkerProgressListenerImplementor () throws java.lang.Throwable
	{
		if (getClass () == IMarkerProgressListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Bradavan.AR.Recognition.Data.IMarkerProgressListenerImplementor, Com.Bradavan.AR.Recognition, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onComplete (boolean success, java.lang.String message)
	{
		n_onComplete (success, message);
	}

	private native void n_onComplete (boolean p0, java.lang.String p1);


	@Override
	public void onProgressChange (double progress, com.bradavan.ar.recognition.data.models.Marker marker)
	{
		n_onProgressChange (progress, marker);
	}

	private native void n_onProgressChange (double p0, com.bradavan.ar.recognition.data.models.Marker p1);


	@Override
	public void onProgressError (java.lang.String message, boolean flag)
	{
		n_onProgressError (message, flag);
	}

	private native void n_onProgressError (java.lang.String p0, boolean p1);


	/**
	 * Holds strong references so the listed objects stay reachable from Java until
	 * monodroidClearReferences empties the list.
	 */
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
