/*
 * Drives the home screen, the settings screen and the push-notification guide through Robolectric,
 * checking what each screen shows and which screen it opens next. Because Robolectric records
 * started activities instead of launching them, start builds and resumes an activity and flushes
 * the main looper, and startNext reads the intent the previous screen recorded, checks its target
 * class and starts that class. Device rows go into DevListDatabaseHelper, and LinkBellService's
 * binder announces the change to the home screen. Cache files are written under Paths' cache
 * directory so the settings screen has a size to report and clear.
 */
package com.rallaria.linkbell.sdk.activity;

import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.clickButton;
import static com.rallaria.linkbell.sdk.philips.DeviceSettingsTest.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.service.LinkBellService;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.util.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /**
     * Runs create, start and resume through setup, then idles the main looper so work posted
     * during startup finishes before the test looks at any view.
     */
    private static <T extends android.app.Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * The intent the previous activity recorded as started must target cls, or the assertion
     * fails; the same intent is then used to build the activity, so its extras reach the new
     * screen.
     */
    private static <T extends android.app.Activity> T startNext(android.app.Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return start(cls, next);
    }

    @Test
    public void homeShowsEmptyTextThenTheDeviceTheServiceAnnounces() {
        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.tv_main_empty).getVisibility());

        ContentValues values = new ContentValues();
        values.put("devType", 0);
        values.put("devName", "Front Door");
        values.put("uid", "LBCS-000001-SIMDB");
        values.put("password", "123456");
        // The row goes straight into the database, so the home screen stays on its empty text
        // until the service's binder announces the change, and the idle then lets that update run.
        new DevListDatabaseHelper(home).insert(values);
        LinkBellService service = Robolectric.setupService(LinkBellService.class);
        ((LinkBellService.LinkBellServiceBinder) service.onBind(new Intent())).notifyDeviceListChanged();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = home.findViewById(R.id.rv_main_device_list);
        // A RecyclerView creates no child views until it is measured and laid out, so
        // getChildAt(0) below needs this step.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(View.GONE, home.findViewById(R.id.tv_main_empty).getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
        TextView name = list.getChildAt(0).findViewById(R.id.tv_main_device_name);
        assertEquals("Front Door", name.getText().toString());
    }

    @Test
    public void settingsShowCacheSizeAndClearingEmptiesTheCacheFolder() throws Exception {
        DoorBellMainActivity home = start(DoorBellMainActivity.class, null);
        home.onOptionsItemSelected(new RoboMenuItem(R.id.menu_main_setting));
        SettingActivity settings = startNext(home, SettingActivity.class);

        File cache = new File(Paths.getCacheDirectory(settings, 0), "thumb.jpg");
        try (FileOutputStream out = new FileOutputStream(cache)) {
            // 1536 bytes is 1536 / 1024 = 1.5 KB, which the dialog is expected to show as "1.50K".
            out.write(new byte[1536]);
        }
        ListView list = settings.findViewById(R.id.lv_setting);
        // Row 1 of the settings list opens the cache-size dialog; the view argument is null
        // because only the position matters here.
        list.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), "1.50K"));

        clickButton(dialog.getWindow().getDecorView(), settings.getString(R.string.btn_ok));
        // The cache root must list no entries at all once OK is pressed, not merely lose
        // thumb.jpg.
        assertEquals(0, Paths.getCacheRoot(settings).listFiles().length);
    }

    @Test
    public void notificationRowOpensGuideWhoseBrandPageOpensPhoneSetting() {
        SettingActivity settings = start(SettingActivity.class, null);
        ((ListView) settings.findViewById(R.id.lv_setting)).performItemClick(null, 0, 0);
        AppPushGuideActivity guide = startNext(settings, AppPushGuideActivity.class);

        // The next button moves the pager to page 1, the page that holds the brand labels.
        guide.findViewById(R.id.activity_app_push_guide_btn_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = guide.findViewById(R.id.activity_push_guide_viewPager);
        assertEquals(1, pager.getCurrentItem());
        View page = pager.getChildAt(1);
        page.findViewById(R.id.app_push_guide_adapter_tx_XiaoMi).performClick();

        AppPushPhoneSetting phone = startNext(guide, AppPushPhoneSetting.class);
        assertEquals(settings.getString(R.string.XiaoMi_phone),
                ((TextView) phone.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(phone.getString(R.string.xiaomi_setting_title_6),
                ((TextView) phone.findViewById(R.id.tx_phone_six)).getText().toString());
    }
}
