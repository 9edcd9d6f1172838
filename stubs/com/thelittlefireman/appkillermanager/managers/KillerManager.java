// Stand-in for AppKillerManager's KillerManager (not served; on phones it opens the maker's power-saving screen):
// opens Android's battery-optimisation settings.
package com.thelittlefireman.appkillermanager.managers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public final class KillerManager {

    private KillerManager() {
    }

    public static void doActionPowerSaving(Context context) {
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // This device has no such settings screen: there is nothing to open.
        }
    }
}
