/*
 * Tests install referrer fetching against a simulated store app. installPlayStore installs a
 * package with a chosen version code, makes the bind intent resolve to the service component, and
 * hands a PlayStoreService binder to Robolectric's bindService. fetch starts the helper, then
 * idles the main looper so binding and callbacks finish before the assertions. Outcomes are read
 * from the install_referrer_state preferences and from the reported events.
 */
package com.talmetec.lifecycle;

import static com.talmetec.lifecycle.ReportedEvents.all;
import static com.talmetec.lifecycle.ReportedEvents.assertEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerHelperTest {
    /**
     * The package and class the bind intent must name; it keys both the intent resolution and the
     * binder handed out by bindService.
     */
    private static final ComponentName SERVICE = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    // The Play Store's referrer service as the tests play it: counts its calls, answers with the test's referrer or fails
    static class PlayStoreService extends IGetInstallReferrerService.Stub {
        final boolean fails;
        int calls;

        PlayStoreService(boolean fails) {
            this.fails = fails;
        }

        @Override
        public Bundle c(Bundle request) throws RemoteException {
            // Counted before the failure check, so a failing store still shows it was called,
            // which tells a failed call apart from one never made.
            calls++;
            if (fails) {
                throw new RemoteException("store down");
            }
            Bundle answer = new Bundle();
            answer.putString("install_referrer", "utm_source=test");
            // The helper is expected to store both timestamps multiplied by 1000, as the
            // assertions below show: 1700000000 becomes 1700000000000.
            answer.putLong("referrer_click_timestamp_seconds", 1700000000L);
            answer.putLong("install_begin_timestamp_seconds", 1700000100L);
            return answer;
        }
    }

    private Application application;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        // The preferences file the helper writes to; Robolectric gives each test a fresh
        // application, so it starts empty.
        stored = application.getSharedPreferences("install_referrer_state", 0);
        // The cached Play Store version outlives a test in Robolectric's sandbox
        ReflectionHelpers.setStaticField(InstallReferrerHelper.class, "playStoreVersionCode", null);
    }

    private PlayStoreService installPlayStore(int versionCode, boolean fails) {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = SERVICE.getPackageName();
        playStore.versionCode = versionCode;
        // A second call installs the package again with the new version code.
        shadowOf(application.getPackageManager()).installPackage(playStore);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = SERVICE.getPackageName();
        resolveInfo.serviceInfo.name = SERVICE.getClassName();
        // Both the action and the explicit component must match for the helper's intent to resolve
        // to this service.
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(SERVICE);
        shadowOf(application.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        PlayStoreService service = new PlayStoreService(fails);
        shadowOf(application).setComponentNameAndServiceForBindService(SERVICE, service);
        return service;
    }

    private void fetch() {
        InstallReferrerHelper.fetchInstallReferrer(application);
        // Robolectric runs posted work, including service connection callbacks, only when the main
        // looper is idled, so without this the assertions would run before any answer arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchStoresAndReportsTheReferrerOnce() {
        // 80837300 is accepted here while 80837299 in the next test is not, so the helper's
        // version cutoff lies between the two.
        PlayStoreService service = installPlayStore(80837300, false);

        fetch();
        assertEquals("utm_source=test", stored.getString("install_referrer", null));
        assertEquals(1700000000000L, stored.getLong("referrer_click_timestamp_seconds", 0));
        assertEquals(1700000100000L, stored.getLong("install_begin_timestamp_seconds", 0));
        assertEquals(1, all().size());
        assertEvent(all().get(0), "install_referrer_ok", "install_referrer=utm_source=test");

        // Once a referrer is stored, a second fetch neither calls the service again nor reports
        // another event.
        fetch();
        assertEquals(1, service.calls);
        assertEquals(1, all().size());
    }

    @Test
    public void oldOrFailingPlayStoreStoresNothing() {
        PlayStoreService oldStore = installPlayStore(80837299, false);
        fetch();
        // A store whose version is below the cutoff is never called, and nothing is reported.
        assertEquals(0, oldStore.calls);
        assertTrue(all().isEmpty());

        // Clears the version cached by the first fetch, so the newly installed version is read.
        ReflectionHelpers.setStaticField(InstallReferrerHelper.class, "playStoreVersionCode", null);
        installPlayStore(80837300, true);
        fetch();
        assertEquals(1, all().size());
        // The failure event carries the RemoteException message as its reason, and nothing at all
        // is written to the preferences.
        assertEvent(all().get(0), "install_referrer_fail", "reason=store down");
        assertTrue(stored.getAll().isEmpty());
    }
}
