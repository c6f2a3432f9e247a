/*
 * Holds a fixed type, the raw license info, a timestamp set to the current UTC time but
 * replaceable, and an insertion-ordered property map filled through chainable add methods. Keys
 * can be marked track-only, identify-only or removed. Each property getter returns a fresh copy
 * with the relevant marked keys filtered out, and the stored map is never changed. The distinct id
 * comes from preferences, falling back to the license GUID. getIdentifyInfo gathers statistics
 * from several collaborators for identify calls.
 */
package org.zeroturnaround.javarebel.reporting.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.DebuggerUtil;
import org.zeroturnaround.javarebel.reporting.FirstReloadUtil;
import org.zeroturnaround.javarebel.reporting.ILicensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.Time;
import org.zeroturnaround.javarebel.reporting.XRebelUtil;
import org.zeroturnaround.javarebel.reporting.model.impl.TechStackMessage;
import org.zeroturnaround.javarebel.reporting.stats.IMetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;

/**
 * Reporting message holding its type, license info, timestamp and properties.
 */
public class ReportMessage implements IReportMessage {

    private final MessageType type;
    private final Licensing.SDKLicenseInfo info;
    private String timestamp;
    private final Map<String, Object> props = new LinkedHashMap<>();
    /**
     * Marks only; values always stay in props. A key may sit in several sets, and a removed key
     * stays hidden from every getter even if added again, since nothing clears these sets.
     */
    private final Set<String> trackOnlyProps = new HashSet<>();
    private final Set<String> identifyOnlyProps = new HashSet<>();
    private final Set<String> removedProps = new HashSet<>();

    public ReportMessage(MessageType type, Licensing.SDKLicenseInfo info) {
        this.type = type;
        this.info = info;
        this.timestamp = MessageHelper.getTimestampFor(Time.date()); // generate timestamp by default
    }
    
    @Override
    public MessageType getType() {
        return type;
    }

    @Override
    public ILicensing.SDKLicenseInfo getLicenseInfo() {
        // A new wrapper on every call, or null for a message built without license info; isEval
        // dereferences the result directly, so it needs a message created with info.
        return info == null ? null : new MetricsSDKLicenseInfoWrapper(info);
    }

    @Override
    public String getId(PreferencesSnapshot preferences) {
        // Tries the hashed email id from preferences, then the installation guid, then the license
        // GUID; the last step dereferences info, so it needs license info when neither preference
        // is set.
        String distinctId = getPrefsDistinctId(preferences);
        if(distinctId == null) {
            distinctId = preferences.get("jr_installation_guid");
        }

        if(distinctId == null) {
            distinctId = info.getGuid();
        }
        return distinctId;
    }

    private String getPrefsDistinctId(PreferencesSnapshot preferences) {
        byte[] data = preferences.getBytes("email_distinct_id");
        if (data == null) {
            return null;
        }
        // The stored bytes are Base64-encoded into printable text, e.g. bytes 1, 2, 3 give "AQID".
        return new String(Base64.getEncoder().encode(data), StandardCharsets.US_ASCII);
    }

    @Override
    public String getDistinctIdType(PreferencesSnapshot preferences) {
        // Checks only whether the key exists, not what value it holds.
        if (preferences.keys().contains("email_distinct_id")) {
            return "hash";
        } else {
            return "installation-guid";
        }
    }

    @Override
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean isEval() {
        return getLicenseInfo().isLicenseTypeEval();
    }

    public ReportMessage add(String key, Object value) {
        this.props.put(key, value);
        return this;
    }

    public ReportMessage addIfNotNull(String key, Object value) {
        if (value != null) {
            this.props.put(key, value);
        }
        return this;
    }

    public ReportMessage addTrackOnly(String key, Object value) {
        // The key stays in props, so getProperties still returns it; only getIdentifyProperties
        // leaves it out. Marking one key both track-only and identify-only hides it from both
        // split getters.
        add(key, value);
        trackOnlyProps.add(key);
        return this;
    }

    public ReportMessage addIdentifyOnly(String key, Object value) {
        add(key, value);
        identifyOnlyProps.add(key);
        return this;
    }

    public ReportMessage remove(String key) {
        removedProps.add(key);
        return this;
    }

    @Override
    public Map<String, Object> getProperties() {
        // E.g. props a, b, c with b removed and c identify-only: getProperties gives a, c;
        // getTrackProperties gives a; getIdentifyProperties gives a, c.
        Map<String, Object> copy = new LinkedHashMap<>(props);
        copy.keySet().removeAll(removedProps);
        return copy;
    }

    @Override
    public final Map<String, Object> getTrackProperties() {
        Map<String, Object> result = new LinkedHashMap<>(props);
        result.keySet().removeAll(removedProps);
        result.keySet().removeAll(identifyOnlyProps);
        return result;
    }

    @Override
    public Map<String, Object> getIdentifyProperties() {
        Map<String, Object> result = new LinkedHashMap<>(props);
        result.keySet().removeAll(removedProps);
        result.keySet().removeAll(trackOnlyProps);
        return result;
    }

    @Override
    public String toString() {
        // Starts with the type's name, then the type's own string form, then one " key=value" line
        // per visible property.
        StringBuilder sb = new StringBuilder(getType().getName());
        sb.append(" ").append(getType()).append("\n");
        Map<String, Object> p = getProperties();
        for(Map.Entry<String, Object> pair : p.entrySet()) {
            sb.append(" ").append(pair.getKey()).append("=").append(pair.getValue()).append("\n");
        }
        return sb.toString();
    }
    
    @Override
    public Map<String, Object> getIdentifyInfo(IReportMessage message, PreferencesSnapshot readOnly, IMetricsStatistics statistics) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.putAll(TechStackMessage.filterTechStackProperties(StatisticsCollectorFactory.getInstance().getAllPropertyItems()));
        map.putAll(XRebelUtil.getXRebelStats(readOnly));
        map.putAll(FirstReloadUtil.createPropertiesForIdentityMessage((MetricsStatistics) statistics, readOnly));
        map.putAll(DebuggerUtil.getDebuggerStats(readOnly));
        map.put("id.type", message.getDistinctIdType(readOnly));
        return Collections.unmodifiableMap(map);
    }

}
