/*
 * Turns a VMMismatchException into a PluginException that carries the same message, prefixed, and
 * the same stack trace, then posts it to the IDE message pool as a fatal error with no
 * attachments.
 */
package com.talnolio.jrebel.idea.di;

import com.intellij.diagnostic.LogMessage;
import com.intellij.diagnostic.MessagePool;
import com.intellij.diagnostic.PluginException;
import com.intellij.openapi.diagnostic.Attachment;
import com.intellij.openapi.extensions.PluginId;
import com.sun.jdi.VMMismatchException;

import java.util.function.Consumer;

public class VmMismatchErrorHandler implements Consumer<VMMismatchException> {
    @Override public void accept(VMMismatchException e) {
        // report the mismatch as an IDE fatal error attributed to the plugin
        PluginException pluginException = new PluginException("VMMismatchException: " + e.getMessage(), PluginId.getId("JRebelPlugin"));
        // Copying the stack trace makes the report show where the mismatch was thrown, not this
        // handler.
        pluginException.setStackTrace(e.getStackTrace());
        MessagePool.getInstance().addIdeFatalMessage(LogMessage.createEvent(pluginException, "VMMismatchException", new Attachment[0]));
    }
}
