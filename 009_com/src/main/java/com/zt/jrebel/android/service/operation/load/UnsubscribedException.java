package com.zt.jrebel.android.service.operation.load;

/**
 * Should be thrown when the subscription for deploying to a device has been unsubscribed.
 */
public class UnsubscribedException extends RuntimeException {}
