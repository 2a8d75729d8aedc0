/*
 * Navigation callbacks that MainActivity implements for selecting, creating and saving alarms and
 * for opening settings.
 */
package com.alvelix.solidalarmsimple.view.main;

public interface InterfaceMainActivity {
    void onAlarmSelected(int id);

    void onAlarmSaved();

    void onNewAlarmClicked();

    void onPreferencesClicked();
}
