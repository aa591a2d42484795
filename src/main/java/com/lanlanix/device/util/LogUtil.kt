/*
 * Logs info and errors under tag devicekit, only while isShowLog is true (default false).
 */
package com.lanlanix.device.util

import android.util.Log

object LogUtil {

    var isShowLog = false

    fun i(message: String) {
        if (isShowLog) {
            Log.i("devicekit", message)
        }
    }

    fun e(message: String) {
        if (isShowLog) {
            Log.e("devicekit", message)
        }
    }

}
