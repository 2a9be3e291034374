/*
 * Carries a billing call's response code and message. Success is decided only by the code
 * equalling IabHelper.BILLING_RESPONSE_RESULT_OK. toString appends the code, e.g. "Purchase
 * cancelled. (response 1)".
 */
package com.ralbemex.game.billing;

/**
 * The outcome of a billing operation: a response code (0 is success; Play's codes are positive,
 * IabHelper's own are negative) and a message for the log and for Unity.
 */
public class IabResult {
    int mResponse;
    String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Any code other than OK counts as a failure, whether it is positive or negative.
     */
    public boolean isFailure() {
        return !isSuccess();
    }

    /**
     * The message with its response code, as Unity receives it.
     */
    @Override
    public String toString() {
        return mMessage + " (response " + mResponse + ")";
    }
}
