/*
 * Groups the login URL, the encoded query and the Login holder that AsyncLogin receives.
 */
package com.ixmenia;

import com.ixmenia.model.Login;

class MyLoginParams {
        String url;
        String pair;
        Login login;
        MyLoginParams(String url,String pair,Login login){
                this.url = url;
                this.pair = pair;
                this.login = login;
        }
}
