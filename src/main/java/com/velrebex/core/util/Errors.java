/*
 * HTTP status codes as named constants.
 */
package com.velrebex.core.util;

public class Errors {
    public static final int UNAUTHORIZED = 401;
    public static final int BAD_REQUEST = 400;
}
