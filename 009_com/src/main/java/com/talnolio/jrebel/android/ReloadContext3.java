/*
 * Bundles the runtime options, scanned class resources, output set and dumper shared by the
 * processors of one pass; both getters read from the options.
 */
package com.talnolio.jrebel.android;

public final class ReloadContext3 {

  final RuntimeOptions app;

  final ResourceContainer resources;

  final OutputSet outputs;

  final ClassDumper session;

  public ReloadContext3(RuntimeOptions app, ResourceContainer resources, OutputSet outputs, ClassDumper session) {
    this.app = app;
    this.resources = resources;
    this.outputs = outputs;
    this.session = session;
  }

  public final ClassRepository getClassSource() {
    return app.getClassSource();
  }

  public final ClassInfoRegistry getClassRegistry() {
    return app.getClassRegistry();
  }
}
