/*
 * Reads the UID extra, shows it as text and passes it to QRCodeCreater with size 720 to get a QR
 * bitmap for the image view. The toolbar's up arrow finishes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.QRCodeCreater;

/** Shows the device's UID as a QR code for another phone to scan and add the device. */
public class DeviceShareActivity extends SwipeBackBaseActivity {
    /**
     * Held as a field, so the generated bitmap stays referenced for as long as the activity lives.
     */
    private Bitmap mQRCodeBmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_share);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.dev_share_page_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        String uid = getIntent().getStringExtra("UID");
        ((TextView) findViewById(R.id.tv_device_share_uid)).setText(uid);
        mQRCodeBmp = QRCodeCreater.createBmpFromUid(uid, 720);
        // A null bitmap leaves the image view as the layout defines it, while the UID text still
        // shows.
        if (mQRCodeBmp != null) {
            ((ImageView) findViewById(R.id.iv_device_share_qr_code)).setImageBitmap(mQRCodeBmp);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen, and the call still reaches the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
