package com.talnolio.jrebel.remoting.configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of link configuration.
 * 
 */
public class Link {

  /** Where to link */
  public String target;

  /** List of directories which this link uses */
  public List<Dir> dirs = new ArrayList<Dir>();

  @Override
  public String toString() {
    // The label is "Web", not "Link". The dirs list prints through each Dir's own toString, giving
    // " #Web{target: /,dirs: [ #Dir{...} ]} ".
    return new StringBuilder(" #")
    .append("Web")
      .append("{")
        .append("target: ")
          .append(target)
            .append(",")
            .append("dirs: ")
              .append(dirs)
            .append("") 
       .append("} ")
       .toString();
  }
}
