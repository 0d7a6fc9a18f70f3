package com.rallaria.linkbell.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.rallaria.easycamsdk.EasyCamApi;
import com.rallaria.easycamsdk.SimDevices;
import com.rallaria.fwserver.FwServerStandIn;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in Robolectric, as the launcher would, and shows what its screen holds: the
 * visible texts on standard output and a picture in target/screen.png. The firmware server's
 * stand-in is started first, and the app pointed at it (unless -Dlinkbell.fwServer names one). Not a test: run it with the
 * README's start command. Optional system properties:
 * start.devices: simulated device uids (comma separated) saved in the app's database first;
 * start.activity: another activity to start (e.g. .activity.AEInfosActivity);
 * start.extras: its extras, "NAME=value" pairs (comma separated; "NAME=12:int" for an int).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("linkbell.fwServer") == null) {
            AppConstants.FW_SERVER_ADDR = FwServerStandIn.start();
        }
        for (String uid : System.getProperty("start.devices", "").split(",")) {
            SimDevices.Device d = EasyCamApi.getInstance().getSimDevices().find(uid.trim());
            if (d != null) {
                ContentValues v = new ContentValues();
                v.put("devType", d.devType());
                v.put("devName", d.name());
                v.put("uid", d.uid());
                v.put("userName", "admin");
                v.put("password", d.password());
                new DevListDatabaseHelper(app).insert(v);
            }
        }
        Intent intent;
        String activity = System.getProperty("start.activity", "");
        if (activity.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
            intent.setComponent(new ComponentName(app, launcher.activityInfo.name));
        } else {
            intent = new Intent().setComponent(new ComponentName(app.getPackageName(),
                    activity.startsWith(".") ? app.getPackageName() + activity : activity));
        }
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                if (kv[1].endsWith(":int")) {
                    intent.putExtra(kv[0].trim(), Integer.parseInt(kv[1].substring(0, kv[1].length() - 4)));
                } else {
                    intent.putExtra(kv[0].trim(), kv[1]);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
                .setup().get();
        // The screen's work runs on worker threads too (connect, stream): 5 s in real time as on the clock.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }

        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: " + png.getAbsolutePath());
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
