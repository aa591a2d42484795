/*
 * Callback that receives a single string message through onMessage.
 */
package com.lanlanix.device;

public interface StringCallback {
    void onMessage(String res);
}
