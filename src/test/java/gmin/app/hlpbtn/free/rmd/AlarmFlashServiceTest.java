/*
 * Starts AlarmFlashService against a shadow camera that has a flash and records every torch
 * change. With a 200 ms alert period and the "alen" preference true, the service must turn the
 * torch on and off in turn while holding a wake lock. Once the preference turns false, its worker
 * thread must end and release that lock.
 */
package gmin.app.hlpbtn.free.rmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.PowerManager;

import gmin.app.hlpbtn.free.ConfigStore;
import gmin.app.hlpbtn.free.R;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmFlashServiceTest {

    @Test
    public void flashesEachPeriodWithWakeLockUntilAlenClears() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The flash feature, camera "0" with FLASH_INFO_AVAILABLE and the torch callback all exist
        // before the service is built.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cm).addCamera("0", cc);
        // A blocking queue, because the toggles come from the service's worker thread; poll waits
        // up to five seconds for each state.
        BlockingQueue<Boolean> torch = new LinkedBlockingQueue<>();
        cm.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override public void onTorchModeChanged(String id, boolean on) { torch.add(on); }
        }, null);
        new ConfigStore(ctx).initConfigDatabase();
        // 200 ms keeps four toggles well inside the poll timeouts.
        ConfigStore.updateConfigEntry(ctx, ctx.getString(R.string.appCfg_rescueAlertPeriodMs), "200");
        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putBoolean("alen", true).commit();

        AlarmFlashService svc = Robolectric.buildService(AlarmFlashService.class,
                new Intent(ctx, AlarmFlashService.class)).create().startCommand(0, 1).get();
        for (boolean on : new boolean[] {true, false, true, false})
            assertEquals(on, torch.poll(5, TimeUnit.SECONDS));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        ctx.getSharedPreferences(ctx.getPackageName(), 0).edit().putBoolean("alen", false).commit();
        // join waits at most 5 s, so isAlive being false shows that the loop ended, not that the
        // wait timed out.
        svc.worker.join(5000);
        assertFalse(svc.worker.isAlive());
        assertFalse(lock.isHeld());
    }
}
