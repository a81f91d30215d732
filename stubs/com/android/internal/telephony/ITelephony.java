// Stand-in for the hidden telephony interface of Android before P, whose silenceRinger and endCall
// CallStateListener calls there; the SDK compiled against has dropped both. At run time the
// platform's own interface is loaded.
package com.android.internal.telephony;

public interface ITelephony {
    void silenceRinger() throws android.os.RemoteException;

    boolean endCall() throws android.os.RemoteException;
}
