package com.rallaria.linkbell.sdk.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;

import java.io.InputStream;
import java.util.Collections;

/**
 * Reads a device's UID from its QR code (a picture of it, decoded with zxing) or as typed.
 * BURN_UID: returns the UID as the result ("UID"). SKIP_NET_CONFIG: the device is already online;
 * with its password it goes straight to the connect step with NET_CONFIG false. Otherwise the
 * wizard goes on as nextStep() says.
 */
public class QRCodeScan extends SwipeBackBaseActivity {
    static final int REQUEST_PICK_PICTURE = 1;

    private int mDevType;
    private boolean mSkipNetConfig;
    private boolean mBurnUid;
    private EditText mEtUid;
    private EditText mEtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_scan);
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mSkipNetConfig = getIntent().getBooleanExtra("SKIP_NET_CONFIG", false);
        mBurnUid = getIntent().getBooleanExtra("BURN_UID", false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.add_device_scan_qr_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mEtUid = findViewById(R.id.et_qr_uid);
        mEtPassword = findViewById(R.id.et_qr_device_password);
        mEtPassword.setVisibility(mSkipNetConfig ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_qr_pick_picture).setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, REQUEST_PICK_PICTURE);
        });
        findViewById(R.id.btn_qr_ok).setOnClickListener(v -> {
            String uid = mEtUid.getText().toString().trim();
            if (TextUtils.isEmpty(uid)) {
                ActivtyUtil.openToast(this, getString(R.string.add_device_step1_uid_empty));
            } else {
                onUid(uid);
            }
        });
        findViewById(R.id.tv_qr_find_uid).setOnClickListener(v -> {
            Intent i = new Intent(this, FindbackUidHelperActivity.class);
            i.putExtra("DEV_TYPE", mDevType);
            i.putExtra("isStationDev", getIntent().getBooleanExtra("isStationDev", false));
            startActivity(i);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PICTURE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        String uid = null;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            uid = decodeQr(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (uid == null) {
            ActivtyUtil.openToast(this, getString(R.string.add_device_scan_qr_fail));
        } else {
            mEtUid.setText(uid);
            if (!mSkipNetConfig) {
                onUid(uid);
            }
        }
    }

    /** The text of the QR code in the picture, or null. */
    static String decodeQr(Bitmap bmp) {
        if (bmp == null) {
            return null;
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] pixels = new int[w * h];
        bmp.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            MultiFormatReader reader = new MultiFormatReader();
            reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))))
                    .getText().trim();
        } catch (Exception e) {
            return null;
        }
    }

    private void onUid(String uid) {
        if (mBurnUid) {
            setResult(RESULT_OK, new Intent().putExtra("UID", uid));
            finish();
        } else if (mSkipNetConfig) {
            Intent i = new Intent(this, AddDeviceStep2_2Activity.connectStepClass());
            i.putExtra("UID", uid);
            i.putExtra("PASSWORD", mEtPassword.getText().toString());
            i.putExtra("NET_CONFIG", false);
            i.putExtra("DEV_TYPE", mDevType);
            startActivity(i);
        } else {
            startActivity(nextStep(this, mDevType, getIntent().getIntExtra("BAT_TYPE", 0),
                    getIntent().getBooleanExtra("isStationDev", false), getIntent().getStringExtra("StationUID"), uid));
        }
    }

    /**
     * The step after the UID: a station's sub-device is named next (AddDeviceStep3_2 in station
     * mode, with the station's UID and the sub-device's serial), a station is looked for on the
     * LAN, any other device gets the Wi-Fi credentials.
     */
    static Intent nextStep(Context ctx, int devType, int batType, boolean isStationDev, String stationUid, String uid) {
        Intent i;
        if (isStationDev) {
            i = new Intent(ctx, AddDeviceStep3_2Activity.class);
            i.putExtra("IS_STATION", true);
            i.putExtra("UID", stationUid);
            i.putExtra("DEV_SN", uid);
        } else if (devType == 14) {
            i = new Intent(ctx, StationDiscoveryActivity.class);
            i.putExtra("UID", uid);
        } else {
            i = new Intent(ctx, AddDeviceStep2_1Activity.class);
            i.putExtra("UID", uid);
            i.putExtra("BAT_TYPE", batType);
        }
        i.putExtra("DEV_TYPE", devType);
        return i;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
