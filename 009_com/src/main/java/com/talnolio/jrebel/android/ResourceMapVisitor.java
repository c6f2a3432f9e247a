package com.talnolio.jrebel.android;

import java.util.Iterator;

/**
 * Binds resource identifiers with resource names obtained from earlier string pool.
 */
public final class ResourceMapVisitor extends ForwardingVisitor {
  private final ResourceTable resources;

  public ResourceMapVisitor(XmlVisitor delegate, ResourceTable resources) {
    super(delegate);
    this.resources = resources;
  }

  /**
   * The map is not forwarded to the delegate.
   */
  @Override
  public void visitResourceMap(RawChunk chunk, long[] resourceIds) {
    StringPoolBuilder pool = resources.pool;
    // Resource ids are assigned to the pool strings in order.
    Iterator strings = pool.strings.iterator();
    // resourceIds[i] belongs to pool string i. More ids than pool strings throws
    // NoSuchElementException.
    for (int i = 0; i < resourceIds.length; i++) {
      StringRef ref = (StringRef) strings.next();
      ref.resourceId = resourceIds[i];
    }
  }
}
