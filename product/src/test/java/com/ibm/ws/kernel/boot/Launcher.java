package com.ibm.ws.kernel.boot;

/** Stands in for Liberty's launcher in the Weld 2 WebSphere plug-in's test: its presence says "Liberty". */
public class Launcher {
}
