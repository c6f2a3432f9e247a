/*
 * Data holder for a test outcome: the runner kind, a stream string, and classic failure and error
 * texts.
 */
package com.talnolio.jrebel.android.runtime.json.test;

public class TestResult {
    public enum RunnerType {
        JUNIT,
        CLASSIC
    }

    public RunnerType runner;
    public String stream;
    public ClassicTestResult classicResult;

    public static class ClassicTestResult {
        public String failure;
        public String error;
    }
}
