/*
 * Logs an error and shows it in a modal dialog as the root cause's first stack lines, with the
 * first line in bold. The dialog's window is found from the given component, and any failure while
 * building or showing the dialog is only logged.
 */
package com.talnolio.jrebel.conf.gui.util;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JOptionPane;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ErrorUtil {
    
    private static final Log log = LogFactory.getLog(ErrorUtil.class);
    
    private static final int SHOW_STACKFRAME_COUNT = 10;
    
    public static void showError(Component parentComponent, Throwable e) {
        log.error("Error occured", e);
        
        try {
            Window window = SwingUtil.getWindowForComponent(parentComponent);
            
            // getRootCause returns null when there is no nested cause, so in that case the
            // original exception is kept.
            Throwable root = ExceptionUtils.getRootCause(e);
            if(root != null) {
                e = root;
            }
            String[] st = ExceptionUtils.getStackFrames(e);
            
            StringBuffer sb = new StringBuffer();
            sb.append("<html>");
            sb.append("The following exception occured<:<br>");
            
            // At most SHOW_STACKFRAME_COUNT lines are shown; a 25-line trace shows 10 lines and
            // then a note pointing to the log, which already holds the full trace.
            for (int i = 0; i < st.length && i < SHOW_STACKFRAME_COUNT; i++) {
                String line = st[i];
                if (i == 0) {
                    sb.append("<b>");
                }
                sb.append(line);
                if (i == 0) {
                    sb.append("</b>");
                }
                sb.append("<br>");
            }
            if (st.length > SHOW_STACKFRAME_COUNT) {
                sb.append("...<br>");
                sb.append("See log for the full stacktrace.");
            }
            JOptionPane.showMessageDialog(window, sb.toString(),
                                    e.getClass().getName() + " occured", JOptionPane.ERROR_MESSAGE);
        } catch (Throwable t) {
            log.error("Could not show error", t);
        }
    }
}
