package com.ixmenia.utils;

public interface Callback {
    void run(Object button_identifier);
}
