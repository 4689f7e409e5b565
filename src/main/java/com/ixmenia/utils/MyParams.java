/*
 * Holds a URL string together with a second string called pair.
 */
package com.ixmenia.utils;

class MyParams {
    String pair;
    String url;

    MyParams(String url, String pair) {
        this.url = url;
        this.pair = pair;
    }
}
