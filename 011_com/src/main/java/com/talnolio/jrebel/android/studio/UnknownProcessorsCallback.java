/*
 * Records the reported annotation processor names in the project's PropertiesComponent once a
 * feedback report succeeds. It uses the same store that ServiceEventHandler passes to
 * AnnotationProcessorWarnings.shouldWarn.
 */
package com.talnolio.jrebel.android.studio;

import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;

/**
 * Defines a callback for unknown annotation processors notification.
 */
class UnknownProcessorsCallback extends NoOpListener {

    final String[] processors;
    final ServiceEventHandler service;

    UnknownProcessorsCallback(ServiceEventHandler service, String[] processors) {
        this.service = service;
        this.processors = processors;
    }

    @Override
    public void onSuccess(FeedbackReport report) {
        Project project = ServiceEventHandler.getProject(service);
        AnnotationProcessorWarnings.rememberReported(this.processors, PropertiesComponent.getInstance(project));
    }

}
