package com.dorbefen.locationmanager.settings;

/** One setting that {@link Settings} reads, stores and applies. */
public class SettingDefinition {
    /** 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray. */
    public int type;
    public String key;
    public Object defaultValue;
    /**
     * Held as Object, like defaultValue, so one field serves every type.
     */
    public Object minValue;
    /** The name of Settings' static setter for the value, or null to keep it as it is. */
    public String setterName;
    public boolean readOnly;
    /** When false, the stored value goes back to its default at each start. */
    public boolean persistent;
}
