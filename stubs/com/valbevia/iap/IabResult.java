/*
 * Stand-in for the store billing helper's IabResult: the response code of a billing operation
 * (0 is success).
 */
package com.valbevia.iap;

public class IabResult {

    private final int response;

    public IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
