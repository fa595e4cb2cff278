/*
 * Gson target for the status call: status text, email and per-file counts.
 */
package com.renratro.android.mobilerecovery.att;

public class StatusResponseBody {
    public String email;
    public FileStatusDTO fileStatusDTO;
    public String status;
}
