/*
 * Takes the UID, type, MAC, current name and session handle from the intent and saves a new,
 * trimmed name. A plain device gets its devName column updated, and the screen closes at once
 * without any device command. A station sub-device is renamed by ESSetPairedDevNameCommand on the
 * caller's handle. Only after the station accepts the change is the matching entry of the JSON
 * paired list updated and the screen closed. A send or command failure shows a dialog and leaves
 * the screen open for another try.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rallaria.easycamsdk.ECCommander;
import com.rallaria.easycamsdk.ESDevListParam;
import com.rallaria.easycamsdk.ESSetPairedDevNameCommand;
import com.rallaria.easycamsdk.ESsetPairedDevNameParam;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.DevListDatabaseHelper;
import com.rallaria.linkbell.sdk.widget.CustomAlertDialog;
import com.rallaria.linkbell.sdk.widget.LoadingDialog;

import java.util.ArrayList;

/**
 * Edits a device's name. A device paired to a station (0x300..0x305) is renamed on the station,
 * over the info screen's connection, and in the station row's pairedDevList; any other device in
 * its own row.
 */
public class DevNameSettingActivity extends SwipeBackBaseActivity {
    private String mUid;
    private int mDevType;
    private String mDevMac;
    private int mHandle;
    private EditText mEtName;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_name_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.toolbar_title)).setText(R.string.doorbell_setting_dev_info_name);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mUid = getIntent().getStringExtra("UID");
        mDevType = getIntent().getIntExtra("DEV_TYPE", 0);
        mDevMac = getIntent().getStringExtra("DEV_MAC");
        // This screen never opens a session, so a station sub-device can be renamed only on a
        // handle the caller passes here; an absent handle gives -1.
        mHandle = getIntent().getIntExtra("Link_Handler", -1);
        mEtName = findViewById(R.id.et_dev_name);
        mEtName.setText(getIntent().getStringExtra("DEV_NAME"));
        // The dialog cannot be cancelled, so the user waits for the station's answer.
        mLoadingDialog = new LoadingDialog.Builder(this).setCancelable(false).create();

        Button save = findViewById(R.id.btn_dev_name_save);
        save.setOnClickListener(v -> save(mEtName.getText().toString().trim()));
    }

    private boolean isStationDevice() {
        // Bounds are inclusive, e.g. 0x302 (770) is renamed on the station, while type 14 and
        // everything else falls back to the row update.
        return mDevType >= 0x300 && mDevType <= 0x305;
    }

    private void save(final String name) {
        // A name that is empty after trimming shows a toast and saves nothing.
        if (TextUtils.isEmpty(name)) {
            ActivtyUtil.openToast(this, getString(R.string.dev_name_cannot_empty));
            return;
        }
        if (!isStationDevice()) {
            ContentValues values = new ContentValues();
            values.put("devName", name);
            DevListDatabaseHelper db = new DevListDatabaseHelper(this);
            // Only the local row changes; a plain device is not told its new name.
            db.update(values, mUid);
            db.close();
            finish();
            return;
        }
        ESsetPairedDevNameParam param = new ESsetPairedDevNameParam();
        param.setDevName(name);
        param.setDevType(mDevType);
        param.setDevMac(mDevMac);
        // The dialog is shown before sending so that either callback can dismiss it.
        mLoadingDialog.toShow();
        ESSetPairedDevNameCommand command = new ESSetPairedDevNameCommand(mHandle, param) {
            @Override
            protected void onCommandSuccess(ESSetPairedDevNameCommand cmd, ESsetPairedDevNameParam p) {
                mLoadingDialog.toDismiss();
                // The local list is changed only after the station has accepted, so a failed
                // command leaves both names as they were.
                savePairedName(name);
                finish();
            }

            @Override
            protected void onCommandFail(int errorCode) {
                // A reply that arrives after the screen has started finishing does not touch its
                // dialogs.
                if (!isFinishing()) {
                    mLoadingDialog.toDismiss();
                    showSetFailDialog();
                }
            }
        };
        // A negative result means the command was not sent, so the failure is shown here at once.
        if (ECCommander.getInstance().send(command) < 0) {
            mLoadingDialog.toDismiss();
            showSetFailDialog();
        }
    }

    /** Renames the MAC's entry in the station row's paired device list. */
    private void savePairedName(String name) {
        DevListDatabaseHelper db = new DevListDatabaseHelper(this);
        // The cursor is closed by try-with-resources and the helper by finally, in that order,
        // whether or not a row is found.
        try (Cursor cursor = db.query(mUid)) {
            if (cursor.moveToFirst()) {
                Gson gson = new Gson();
                // Column 13 is read by position, so it depends on the column order that query
                // returns.
                ArrayList<ESDevListParam.ESDevListInfo> list = gson.fromJson(cursor.getString(13),
                        new TypeToken<ArrayList<ESDevListParam.ESDevListInfo>>() {
                        }.getType());
                for (ESDevListParam.ESDevListInfo info : list) {
                    // Every entry with an exactly equal MAC string is renamed; the comparison is
                    // case-sensitive.
                    if (info.mDevMac.equals(mDevMac)) {
                        info.mDevName = name;
                    }
                }
                ContentValues values = new ContentValues();
                // The whole list is serialized again and replaces the stored JSON.
                values.put("pairedDevList", gson.toJson(list));
                db.update(values, mUid);
            }
        } finally {
            db.close();
        }
    }

    private void showSetFailDialog() {
        // Unlike the settings screens, OK only dismisses the dialog, so the user can edit the name
        // and save again.
        new CustomAlertDialog.Builder(this)
                .setTitle(R.string.Unfortunately)
                .setMessage(R.string.doorbell_setting_set_param_fail)
                .setPositiveButton(R.string.btn_ok, (DialogInterface dialog, int which) -> dialog.dismiss())
                .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
