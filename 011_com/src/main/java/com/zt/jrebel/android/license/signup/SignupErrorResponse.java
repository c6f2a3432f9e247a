/*
 * Mutable holder for a signup error: a status code, content text and a map of named error strings.
 */
package com.zt.jrebel.android.license.signup;

import java.util.Map;

public class SignupErrorResponse {

    public int status;
    public String content;
    public Map<String, String> errors;
}
