/*
 * Maps one RequestHandler to another through its single wrap method.
 */
package com.talnolio.jrebel.android.studio;

public interface HandlerWrapper {

  RequestHandler wrap(RequestHandler handler);
}
