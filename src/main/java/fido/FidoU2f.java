/*
 * Holds the shared static Api definition for the FIDO U2F client, built from zzab under clientKey,
 * plus a zzaa codec instance; getFidoClient returns a new U2fClient for the given activity on each
 * call.
 */
package fido;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.internal.fido.zzaa;
import com.google.android.gms.internal.fido.zzab;

import u2f.U2fClient;

public abstract class FidoU2f {

    public static final Api.ClientKey clientKey = new Api.ClientKey();
    public static final Api u2fApi = new Api("Fido.U2F_ZERO_PARTY_API",
            new zzab(), clientKey);
    public static final zzaa protocolCodec = new zzaa();

    public static U2fClient getFidoClient(Activity activity) {
        return new U2fClient(activity);
    }
}
