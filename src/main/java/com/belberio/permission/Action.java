/*
 * Receives the outcome of a permission request.
 */
package com.belberio.permission;

public interface Action<T> {

    void onAction(T data);
}
