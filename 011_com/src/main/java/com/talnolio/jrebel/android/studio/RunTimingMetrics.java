/*
 * Immutable holder of one run's timings that writes them as event properties. accept puts the run
 * type's label, the project random id and the three times into the given builder.
 */
package com.talnolio.jrebel.android.studio;

public class RunTimingMetrics implements PropertiesContributor {

    private final RunType runType;
    private final String projectRandomId;
    private final long totalTime;
    private final long gradleTime;
    private final long installTime;

    public RunTimingMetrics(
            RunType runType,
            String projectRandomId,
            long totalTime,
            long gradleTime,
            long installTime
    ) {
        this.runType = runType;
        this.projectRandomId = projectRandomId;
        this.totalTime = totalTime;
        this.gradleTime = gradleTime;
        this.installTime = installTime;
    }

    @Override
    public void accept(EventProperties.Builder propertiesBuilder) {
        // The keys are written exactly as shown, including the trailing space in the install time
        // key, and readers of the event see these same strings.
        propertiesBuilder.putProperty("Run Type", PropertyValue2.ofString(runType.getLabel()));
        propertiesBuilder.putProperty("Project random id", PropertyValue2.ofString(projectRandomId));
        propertiesBuilder.putProperty("Time Total", PropertyValue2.ofLong(totalTime));
        propertiesBuilder.putProperty("Gradle Time", PropertyValue2.ofLong(gradleTime));
        propertiesBuilder.putProperty("Installing APK Time ", PropertyValue2.ofLong(installTime));
    }

}
