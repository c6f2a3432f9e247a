/*
 * Ordered, growable list of recorded instructions; removeLast and last expect it non-empty and
 * throw otherwise.
 */
package com.talnolio.jrebel.android;

import java.util.ArrayList;

public final class InstructionList {
  public ArrayList<Instruction> instructions = new ArrayList<Instruction>();

  public final void add(Instruction instruction) {
    instructions.add(instruction);
  }

  final void removeLast() {
    instructions.remove(instructions.size() - 1);
  }

  final Instruction last() {
    return instructions.get(instructions.size() - 1);
  }
}
