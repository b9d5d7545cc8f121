/*
 * Carries a settings failure's type and message in two public final fields.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public final String type;
    public final String message;

    public SettingsFailureEvent(String type, String message) {
        this.type = type;
        this.message = message;
    }
}
