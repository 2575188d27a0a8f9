/*
 * Task callbacks, each empty by default, so implementers override only what they use.
 */
package com.galdarix.soundpop;

interface ResultListener {

    default void onStart() {
    }

    default void onStatus(Integer status) {
    }

    default void showProgressDialog() {
    }

    default void onTaskResult(Object result) {
    }
}
