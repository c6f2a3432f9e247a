/*
 * Turns a RequestHandler into another one; RouterBuilder applies it to each handler it registers.
 */
package com.talnolio.jrebel.android.studio;

public interface HandlerDecorator {

  RequestHandler decorate(RequestHandler handler);
}
