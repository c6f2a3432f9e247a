/*
 * Supplies the visitor chain for the manifest rewrite, wrapping each given visitor in a
 * ManifestInjector that works with the second options object.
 */
package com.talnolio.jrebel.android;

final class ManifestVisitorFactory implements XmlVisitorFactory {

  private ManifestOptions2 options;

  ManifestVisitorFactory(ManifestOptions manifestOptions, ManifestOptions2 options) {
    this.options = options;
  }

  @Override
  public final int getMode() {
    return 10240;
  }

  @Override
  public final XmlVisitor wrapVisitor(XmlVisitor xv, StringPoolBuilder spb) {
      return new ManifestInjector(xv, spb, options);
  }
}
