/*
 * Stand-in for the host framework's API error codes: the one that the service uses.
 */
package com.me.dc.common.api.response;

public class DCAPIErrorCodes {

    public static final Long INTERNAL_ERROR = 100500L;
}
