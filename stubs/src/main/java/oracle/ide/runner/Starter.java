package oracle.ide.runner;

/** Stand-in for JDeveloper's Starter: what starts a run (a Java program, a WebLogic server). */
public class Starter {
}
