/*
 * Lists the two cookie rule sets a parser can follow, RFC 6265 or RFC 2965.
 */
package com.talnolio.jrebel.bundled.org.eclipse.jetty.http;

public enum CookieCompliance
{
    RFC6265,
    RFC2965
}
