/*
 * JSON body for the notify request; Gson serializes its single emailAddress field.
 */
package com.renratro.android.mobilerecovery.att;

public class NotifyRequestBody {
    String emailAddress;
}
