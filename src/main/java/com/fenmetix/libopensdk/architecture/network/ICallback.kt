/*
 * Receives a request's result on the main thread: either the response body or a failure message.
 */
package com.fenmetix.libopensdk.architecture.network

interface ICallback {
    fun onSuccess(result: String?)

    fun onFailure(msg: String?)
}
