/*
 * Describes the target device and the adb executable through abstract accessors, with a builder
 * for creating instances and a Gson2 type adapter.
 */
package com.talnolio.jrebel.android.studio;

import java.nio.file.Path;
import java.util.List;

import proguard.annotation.KeepClassMemberNames;

@KeepClassMemberNames
public abstract class DeviceInfo {


    /**
     * Path to the adb executable.
     */
    public abstract Path adbExecutable();

    public abstract String device();

    public abstract Integer deviceDensity();

    /**
     * Device ABIs, comma separated.
     */
    @ListDelimiter(',')
    public abstract List<String> deviceAbis();

    /**
     * Device Android version.
     */
    public abstract String deviceVersion();



    /**
     * Each call returns a new DeviceArgumentsBuilder; set fields with the setters below, then call
     * build().
     */
    public static DeviceInfoBuilder builder() {
        return new DeviceArgumentsBase.DeviceArgumentsBuilder();
    }

    public static TypeAdapter2<DeviceInfo> typeAdapter(Gson2 gson) {
        return new DeviceArgumentsImpl.DeviceArgumentsTypeAdapter(gson);
    }

    /**
     * One setter per accessor, each returning the builder so calls chain; build() produces the
     * DeviceInfo.
     */
    public abstract static class DeviceInfoBuilder {

        public abstract DeviceInfoBuilder setAdbExecutable(Path adbExecutable);

        public abstract DeviceInfoBuilder setDevice(String device);

        public abstract DeviceInfoBuilder setDeviceDensity(Integer deviceDensity);

        public abstract DeviceInfoBuilder setDeviceAbis(List<String> deviceAbis);

        public abstract DeviceInfoBuilder setDeviceVersion(String deviceVersion);



        public abstract DeviceInfo build();
    }
}
