/*
 * Sends each JRebel log message to two places: a timestamped, colored line in an IDE message page
 * tab and the same text to a file-backed Log. Each level method writes to the page through
 * logMessage and then to fileLog. The Throwable variants log the message first and its stack trace
 * second. Only one instance exists, created on first use through the Holder class.
 */
package com.talnolio.jrebel.ide.jdev.util;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import oracle.ide.layout.ViewId;
import oracle.ide.log.MessagePage;
import oracle.ide.log.StyledMessage;

import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The IDE console log that displays JRebel related messages, e.g. warnings and errors.
 */
public class JRebelConsole implements ConsoleLog.IdeConsoleLogger {

    private final static Log fileLog = Log.getInstance(JRebelConsole.class.getSimpleName());

    /**
     * Holder idiom: the JVM builds INSTANCE when getInstance first reads it, and class
     * initialization runs only once.
     */
    static class Holder {
        private final static JRebelConsole INSTANCE = new JRebelConsole();
    }

    private static final String TAB_NAME = "JRebel Console";

    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own copy; Locale.US keeps the
     * timestamp text the same whatever the default locale is.
     */
    static class SafeDateFormatter extends ThreadLocal<SimpleDateFormat> {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss]", Locale.US);
        }
    }

    private static ThreadLocal<SimpleDateFormat> safeFormatter = new SafeDateFormatter();

    private MessagePage consolePage = new MessagePage(new ViewId( "MessagePage", TAB_NAME ), null, true );

    private JRebelConsole(){
    }

    public static JRebelConsole getInstance(){
        return Holder.INSTANCE;
    }

    @Override
    public void error(String msg, Throwable t) {
        // The message and the stack trace become two separate entries, each with its own
        // timestamp.
        this.error(msg);
        this.error(printStackTrace(t));
    }

    @Override
    public void error(String msg) {
        logMessage(msg, Color.RED);
        fileLog.error(msg);
    }

    @Override
    public void warn(String msg, Throwable t) {
        warn(msg);
        warn(printStackTrace(t));
    }

    @Override
    public void warn(String msg) {
        logMessage(msg, Color.ORANGE);
        fileLog.warn(msg);
    }

    @Override
    public void info(String msg) {
        logMessage(msg);
        fileLog.info(msg);
    }

    @Override
    public void debug(String msg) {
        logMessage(msg, Color.GRAY);
        fileLog.debug(msg);
    }

    @Override
    public boolean canLogDebug() {
        return true;
    }


    @Override
    public void openConsole() {
        this.consolePage.show();
    }

    /**
     * Renders the whole trace, including any causes, into one string so it can be logged as a
     * single entry.
     */
    private static String printStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    private void logMessage(String message) {
        logMessage(message, Color.BLACK);
    }

    private void logMessage(String message, Color color) {
        // Every line starts with the bracketed timestamp and ends with a newline.
        String logLine = safeFormatter.get().format(new Date()) + " " + message + "\n";
        // This is a reference comparison, so only the Color.BLACK constant used by info takes the
        // plain path. Every other color is wrapped in a StyledMessage that sets it as the
        // foreground.
        if (color == Color.BLACK) {
            consolePage.log(logLine);
        } else {
            SimpleAttributeSet colorAttributes = new SimpleAttributeSet();
            StyleConstants.setForeground(colorAttributes, color);
            consolePage.log(new StyledMessage(colorAttributes, logLine));
        }
    }
}
