// Stand-in for the DeltaDNA Android SDK: thrown by DDNA.instance() before DDNA.initialise().
package com.deltadna.android.sdk.exceptions;

public class NotInitialisedException extends RuntimeException {
}
