/*
 * Pairs a web target path with the directories whose files are mapped under it.
 */
package com.talnolio.jrebel.remoting.configuration;

import java.util.ArrayList;
import java.util.List;

public class Link {
	public String target;
	public List<Dir> dirs = new ArrayList<Dir>();
	
	public String toString() { 
		return " #Web{target: " + target + ",dirs: " + dirs + "} ";
	}
}
