/*
 * Receives the answers Sdk sends back to the game, each a pipe-separated string such as
 * LOGIN_CALLBACK|u1|false|c1.
 */
package com.belberio.sdk;

public interface MessageSender {

    void send(String message);
}
