/*
 * Declares a single method, run, which receives an untyped result object.
 */
package com.ixmenia;

public interface Callback {
    void run(Object result);
}
