/*
 * Gson target for the zip call: a success flag, null if absent, and reason text.
 */
package com.renratro.android.mobilerecovery.att;

public class ZipRequestResponseBody {
    public String reason;
    public Boolean success;
}
