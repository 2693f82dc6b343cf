/*
 * Stand-in for Google Play services' ApiException (play-services-base, not served here): a failed
 * call, its status code at the head of its message.
 */
package com.google.android.gms.common.api

class ApiException(statusCode: Int) : Exception("$statusCode: ")
