/*
 * Holds back line-number entries in the range 50001 to 50003, or between Constants.LINE_STEP_MIN
 * and LINE_STEP_MAX, until the method's first line outside those ranges appears. The held entries
 * are then emitted in order just before that line. From then on every line number is passed
 * through, and if no such line ever comes, the held entries are never emitted.
 */
package com.talnolio.jrebel.android;

import com.talnolio.jrebel.android.runtime.reload.runtime.Constants;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Label;
import org.objectweb.asm.MethodAdapter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class LineNumberFilter extends MethodAdapter implements Opcodes {

  private boolean inRealLines = false;

  /**
   * The list is never cleared, but it is flushed only once, because inRealLines never returns to
   * false.
   */
  private List<PendingLine> pendingLines = new ArrayList<PendingLine>(1);

  public LineNumberFilter(MethodVisitor methodVisitor) {
    super(methodVisitor);
  }

  @Override
  public final void visitLineNumber(int line, Label label) {

    if (!inRealLines) {
      boolean synthetic = (line >= 50001 && line <= 50003) || (line >= Constants.LINE_STEP_MIN && line <= Constants.LINE_STEP_MAX);
      inRealLines = !synthetic;

      if (!inRealLines) {
        pendingLines.add(new PendingLine(line, label));
      } else {
        for (PendingLine pl : pendingLines) {
          super.visitLineNumber(pl.line, pl.label);
        }
      }
    }

    if (inRealLines) {
      super.visitLineNumber(line, label);
    }
  }

  static final class PendingLine {

    final int line;
    final Label label;

    PendingLine(final int line, final Label label) {
      this.line = line;
      this.label = label;
    }
  }
}
