package com.zalrazo.battery.model;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds a URL query: names and values are URL-encoded and joined as "a=1&b=2".
 */
public class QueryString {
    private StringBuilder query = new StringBuilder();

    public QueryString(String name, String value) {
        encode(name, value);
    }

    public void add(String name, String value) {
        query.append('&');
        encode(name, value);
    }

    private void encode(String name, String value) {
        try {
            query.append(URLEncoder.encode(name, "UTF-8"))
                    .append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return query.toString();
    }
}
