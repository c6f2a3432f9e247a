/*
 * Runs the same parsing pipeline as ErrorsCompat10. The difference is that this BuildOutputParser
 * yields com.android.ide.common.blame.Message objects, and these are wrapped in
 * GradleOutputMessage13 instead.
 */
package com.zt.jrebel.android.studio.compat;

import com.android.ide.common.blame.Message;
import com.android.ide.common.blame.parser.PatternAwareOutputParser;
import com.android.tools.idea.gradle.output.parser.BuildOutputParser;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.jps.service.JpsServiceManager;

public class ErrorsCompat13 implements ErrorsCompat {

    @Override
    public Collection<GradleOutputMessage> parseGradleOutput(String text, Project project) {
        Iterable<PatternAwareOutputParser> extensions = JpsServiceManager.getInstance().getExtensions(PatternAwareOutputParser.class);
        Collection<Message> messages = new BuildOutputParser(extensions).parseGradleOutput(text);

        List<GradleOutputMessage> converted = new ArrayList<GradleOutputMessage>(messages.size());
        // Each wrapper only stores the parsed message. Source file lookup is deferred until a
        // caller asks through getFile.
        for (Message message : messages) {
            converted.add(new GradleOutputMessage13(message));
        }
        return converted;
    }
}
