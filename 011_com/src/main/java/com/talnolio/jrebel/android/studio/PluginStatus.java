package com.talnolio.jrebel.android.studio;

/**
 * The plug-in's status that metrics report.
 */
enum PluginStatus { Installed }
