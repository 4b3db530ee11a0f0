/*
 * The callback pair HttpTask uses: the body on success, otherwise onError.
 */
package com.mobile.androidapprecharge;

public interface ResponseListener {

    void onResponse(String responseData);

    void onError();
}
