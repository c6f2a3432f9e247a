package com.zt.jrebel.android.service.operation.reload;

/**
 * Thrown on reload failures when we need to restart the application in the middle of reloading
 */
public class ApplicationRestartException extends RuntimeException {
}
