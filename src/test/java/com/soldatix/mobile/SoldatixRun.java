package com.soldatix.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric hosts the app as Android would, and this class does the host's and the Qt
 * application's part. Run it with {@code mvn -q test -Dtest=SoldatixRun -Dport=45454 -Dseconds=60}.
 */
@RunWith(RobolectricTestRunner.class)
public class SoldatixRun {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SoldatixActivity activity = Robolectric.buildActivity(SoldatixActivity.class).setup().get();
        activity.startService(Integer.getInteger("port", 45454));
        Intent started = shadowOf(activity).getNextStartedService();
        Robolectric.buildService(SoldatixService.class, started).create().startCommand(0, 1);
        Thread.sleep(1000L * Integer.getInteger("seconds", 60));
    }
}
