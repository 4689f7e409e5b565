/*
 * Groups the URL and encoded query that GetProjects receives.
 */
package com.ixmenia;

class MyProjectListParams {
        String url;
        String pair;

        MyProjectListParams(String url, String pair) {
                this.url = url;
                this.pair = pair;
        }
}
