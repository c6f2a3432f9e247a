/*
 * Concrete Tooltip class plus its Gson adapter, which writes a tooltip as a JSON object with four
 * named fields and reads one back into a new instance. The adapter takes one delegate adapter per
 * field type from the Gson instance when it is built. Each field starts from a configurable
 * default that JSON values then override. Defaults must be set through the chained setters before
 * read is called, because read copies them at its start.
 */
package com.zt.jrebel.android.ide.spi.json;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.talnolio.jrebel.android.studio.RestartType;
import com.talnolio.jrebel.android.studio.RuntimeEvent;

import java.io.IOException;

final class AutoValue_Tooltip extends $AutoValue_Tooltip {

    AutoValue_Tooltip(
            TooltipType type,
            RuntimeEvent applicationInstallReason,
            RestartType restartType,
            String message) {
        super(type, applicationInstallReason, restartType, message);
    }

    /**
     * Each instance keeps its own defaults, so two adapters made from the same Gson can fill
     * missing fields differently.
     */
    public static final class GsonTypeAdapter extends TypeAdapter<Tooltip> {

        private final TypeAdapter<TooltipType> typeAdapter;
        private final TypeAdapter<RuntimeEvent> applicationInstallReasonAdapter;
        private final TypeAdapter<RestartType> restartTypeAdapter;
        private final TypeAdapter<String> messageAdapter;
        /**
         * Defaults start as null. The type and message defaults matter most: if either is still
         * null after reading, the constructor throws NullPointerException.
         */
        private TooltipType defaultType = null;
        private RuntimeEvent defaultApplicationInstallReason = null;
        private RestartType defaultRestartType = null;
        private String defaultMessage = null;

        /**
         * Delegates are looked up once here, so read and write reuse whatever adapters this Gson
         * instance holds for these types.
         */
        public GsonTypeAdapter(Gson gson) {
            typeAdapter = gson.getAdapter(TooltipType.class);
            applicationInstallReasonAdapter = gson.getAdapter(RuntimeEvent.class);
            restartTypeAdapter = gson.getAdapter(RestartType.class);
            messageAdapter = gson.getAdapter(String.class);
        }

        /**
         * The setters return this for chaining, and the value applies to every later read on this
         * adapter.
         */
        public GsonTypeAdapter setDefaultType(TooltipType defaultType) {
            this.defaultType = defaultType;
            return this;
        }

        public GsonTypeAdapter setDefaultApplicationInstallReason(RuntimeEvent defaultApplicationInstallReason) {
            this.defaultApplicationInstallReason = defaultApplicationInstallReason;
            return this;
        }

        public GsonTypeAdapter setDefaultRestartType(RestartType defaultRestartType) {
            this.defaultRestartType = defaultRestartType;
            return this;
        }

        public GsonTypeAdapter setDefaultMessage(String defaultMessage) {
            this.defaultMessage = defaultMessage;
            return this;
        }

        @Override
        public void write(JsonWriter jsonWriter, Tooltip object) throws IOException {
            // A null tooltip is written as a JSON null, which read turns back into null.
            if (object == null) {
                jsonWriter.nullValue();
                return;
            }
            jsonWriter.beginObject();
            jsonWriter.name("type");
            typeAdapter.write(jsonWriter, object.type());
            // Each reason is handed to its delegate even when it is null, so the delegate and the
            // writer's settings decide how a null is written.
            jsonWriter.name("applicationInstallReason");
            applicationInstallReasonAdapter.write(jsonWriter, object.getApplicationInstallReason());
            jsonWriter.name("restartType");
            restartTypeAdapter.write(jsonWriter, object.getRestartType());
            jsonWriter.name("message");
            messageAdapter.write(jsonWriter, object.message());
            jsonWriter.endObject();
        }

        @Override
        public Tooltip read(JsonReader jsonReader) throws IOException {
            // A top-level JSON null reads back as a null Tooltip rather than an object.
            if (jsonReader.peek() == JsonToken.NULL) {
                jsonReader.nextNull();
                return null;
            }
            jsonReader.beginObject();
            TooltipType type = defaultType;
            RuntimeEvent applicationInstallReason = defaultApplicationInstallReason;
            RestartType restartType = defaultRestartType;
            String message = defaultMessage;
            while (jsonReader.hasNext()) {
                String _name = jsonReader.nextName();
                // An explicit JSON null for any field is consumed and ignored, so that field keeps
                // its default. For example, "type": null leaves type at defaultType.
                if (jsonReader.peek() == JsonToken.NULL) {
                    jsonReader.nextNull();
                    continue;
                }
                switch (_name) {
                    case "type":
                        type = typeAdapter.read(jsonReader);
                        break;
                    case "applicationInstallReason":
                        applicationInstallReason = applicationInstallReasonAdapter.read(jsonReader);
                        break;
                    case "restartType":
                        restartType = restartTypeAdapter.read(jsonReader);
                        break;
                    case "message":
                        message = messageAdapter.read(jsonReader);
                        break;
                    // Unknown names are skipped, so extra fields in the JSON do not stop parsing.
                    default:
                        jsonReader.skipValue();
                        break;
                }
            }
            jsonReader.endObject();
            // Throws NullPointerException when type or message is absent and has no default.
            // Either reason, both or neither may be set here, and Tooltip.stateLostReason throws
            // unless exactly one is present.
            return new AutoValue_Tooltip(
                    type,
                    applicationInstallReason,
                    restartType,
                    message);
        }

    }

}
