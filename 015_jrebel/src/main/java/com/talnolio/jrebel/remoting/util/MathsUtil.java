package com.talnolio.jrebel.remoting.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MathsUtil {

  public static double getMean(List<? extends Number> values) {
    double sum = 0;
    for (Number value : values) {
      sum += value.doubleValue();
    }
    return sum / values.size();
  }

  public static double getMedian(List<? extends Number> values) {
    List<Double> sorted = new ArrayList<Double>();
    for (Number value : values) {
      sorted.add(value.doubleValue());
    }
    Collections.sort(sorted);
    int middle = sorted.size() / 2;
    return sorted.size() % 2 == 1 ? sorted.get(middle) : (sorted.get(middle - 1) + sorted.get(middle)) / 2;
  }

  public static double getStdDev(List<? extends Number> values) {
    double mean = getMean(values);
    double sum = 0;
    for (Number value : values) {
      sum += (value.doubleValue() - mean) * (value.doubleValue() - mean);
    }
    return Math.sqrt(sum / values.size());
  }

  public static double roundTo100(double value) {
    return Math.round(value / 100.0) * 100.0;
  }
}
