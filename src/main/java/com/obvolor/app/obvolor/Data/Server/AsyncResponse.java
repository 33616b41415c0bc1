/*
 * Callback interface that receives a request's result once the network call finishes.
 */
package com.obvolor.app.obvolor.Data.Server;

public interface AsyncResponse {
    void processFinish(Object output);
}
