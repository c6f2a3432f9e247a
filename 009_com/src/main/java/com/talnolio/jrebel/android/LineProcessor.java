package com.talnolio.jrebel.android;

import org.zeroturnaround.exec.stream.LogOutputStream;

/**
 * A process output stream that hands on each line (zt-exec's LogOutputStream under the service's name).
 */
public abstract class LineProcessor extends LogOutputStream {
}
