package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.studio.CallableWrapper;

import java.util.concurrent.Callable;

/**
 * A task that runs another (the plug-in's CallableWrapper); subclasses decide what becomes of its failure.
 */
public class TaskWrapper<E> extends CallableWrapper<E> {

  public TaskWrapper(Callable<E> delegate) {
    super(delegate);
  }
}
