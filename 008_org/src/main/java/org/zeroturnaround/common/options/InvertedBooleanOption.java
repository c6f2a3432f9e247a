package org.zeroturnaround.common.options;

/** The negation of a boolean option, e.g. "updates enabled" over "updates disabled". */
public class InvertedBooleanOption extends ComputedOption<Boolean, Boolean> {

  public InvertedBooleanOption(IOption<Boolean> source) {
    super(source);
  }

  @Override
  public Boolean apply(Boolean value) {
    return !value;
  }

  @Override
  public Boolean unapply(Boolean value) {
    return !value;
  }
}
