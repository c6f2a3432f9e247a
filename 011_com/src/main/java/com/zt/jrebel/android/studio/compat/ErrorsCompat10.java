/*
 * Parses raw Gradle build output into this package's message type. It collects every
 * PatternAwareOutputParser extension registered with the JPS service manager and passes them to a
 * BuildOutputParser, which parses the whole text in one call. Each resulting GradleMessage is then
 * wrapped in a GradleOutputMessage10, so callers only ever see the GradleOutputMessage interface.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ide.common.blame.output.GradleMessage;
import com.android.ide.common.blame.parser.PatternAwareOutputParser;
import com.android.tools.idea.gradle.output.parser.BuildOutputParser;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.jps.service.JpsServiceManager;

public class ErrorsCompat10 implements ErrorsCompat {

    @Override
    public Collection<GradleOutputMessage> parseGradleOutput(String text, Project project) {
        Iterable<PatternAwareOutputParser> extensions = JpsServiceManager.getInstance().getExtensions(PatternAwareOutputParser.class);
        Collection<GradleMessage> messages = new BuildOutputParser(extensions).parseGradleOutput(text);

        // The list is sized to the parsed count, and the wrappers keep the parser's message order.
        List<GradleOutputMessage> converted = new ArrayList<GradleOutputMessage>(messages.size());
        for (GradleMessage message : messages) {
            converted.add(new GradleOutputMessage10(message));
        }
        return converted;
    }
}
