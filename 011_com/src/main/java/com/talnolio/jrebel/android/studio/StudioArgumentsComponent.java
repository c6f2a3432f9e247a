package com.talnolio.jrebel.android.studio;

import com.talnolio.jrebel.android.studio.args.StudioArguments;
import com.talnolio.jrebel.android.studio.args.StudioArgumentsFactory;

/**
 * The project's arguments of JRebel for Android (jrebel.properties, then jrebel.android.* system properties).
 */
public class StudioArgumentsComponent {
  /**
   * Heap of the service when no serviceJavaMaxHeapSize is given.
   */
  static final String DEFAULT_SERVICE_HEAP_SIZE = "2g";

  private final ProjectConfigurationComponent projectConfiguration;
  private final StudioArgumentsFactory factory;

  public StudioArgumentsComponent(ProjectConfigurationComponent projectConfiguration, StudioArgumentsFactory factory) {
    this.projectConfiguration = projectConfiguration;
    this.factory = factory;
  }

  public StudioArguments readStudioArguments() {
    StudioArguments arguments = factory.getArguments();
    if (arguments.serviceJavaMaxHeapSize() == null) {
      arguments = arguments.toBuilder().setServiceJavaMaxHeapSize(DEFAULT_SERVICE_HEAP_SIZE).build();
    }
    return arguments;
  }
}
