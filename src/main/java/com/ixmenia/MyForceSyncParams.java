/*
 * Groups a URL, a query string and a deleteusers flag into one value object.
 */
package com.ixmenia;

class MyForceSyncParams {
        String url;
        String pair;
        Boolean deleteusers;

        MyForceSyncParams(String url,String pair,Boolean deleteusers){

                this.url = url;
                this.pair = pair;
                this.deleteusers = deleteusers;
        }

}
