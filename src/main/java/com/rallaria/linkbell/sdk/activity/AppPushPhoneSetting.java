/*
 * Shows per-device setting instructions as up to six caption/image pairs under a toolbar titled
 * with the "Phone" intent extra. onCreate reads the "Phone" and "PhoneType" extras and binds six
 * text views and six image views. It then calls initView, which picks string and drawable
 * resources by phoneType. Types 1 and 3 fill all six slots, 2 and 5 fill four, 4 fills two, and
 * any other value fills none. Slots a type does not fill keep whatever the layout gives them, and
 * the toolbar arrow closes the screen.
 */
package com.rallaria.linkbell.sdk.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rallaria.linkbell.sdk.R;

public class AppPushPhoneSetting extends SwipeBackBaseActivity {


    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private TextView mTxOne, mTxTwo, mTxThree, mTxFour, mTxFive, mTxSix;
    private ImageView mIvOne, mIvTwo, mIvThree, mIvFour, mIvFive, mIvSix;
    private String phone;
    /**
     * Device category from the "PhoneType" extra. Values 1 to 5 select a resource set in initView,
     * and the default -1 (extra absent) matches no case.
     */
    private int phoneType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_push_pone_setting_layout);

        mToolbar = findViewById(R.id.toolbar);
        mToolbarTitle = findViewById(R.id.toolbar_title);

        // getStringExtra returns null when the "Phone" extra is missing; the value becomes the
        // custom toolbar title text.
        phone = getIntent().getStringExtra("Phone");
        phoneType = getIntent().getIntExtra("PhoneType", -1);

        // Blanks the toolbar's own title so only mToolbarTitle shows the phone text.
        mToolbar.setTitle("");
        mToolbarTitle.setText(phone);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        // Each tx/iv pair is one numbered step, so step N always uses mTxN and mIvN, and initView
        // fills them in that order.
        mTxOne = findViewById(R.id.tx_phone_one);
        mIvOne = findViewById(R.id.iv_phone_one);

        mTxTwo = findViewById(R.id.tx_phone_two);
        mIvTwo = findViewById(R.id.iv_phone_two);

        mTxThree = findViewById(R.id.tx_phone_three);
        mIvThree = findViewById(R.id.iv_phone_three);

        mTxFour = findViewById(R.id.tx_phone_four);
        mIvFour = findViewById(R.id.iv_phone_four);

        mTxFive = findViewById(R.id.tx_phone_five);
        mIvFive = findViewById(R.id.iv_phone_five);

        mTxSix = findViewById(R.id.tx_phone_six);
        mIvSix = findViewById(R.id.iv_phone_six);

        // Must run after all twelve views are bound, since initView writes into them without null
        // checks.
        initView();

    }

    private void initView() {
        // Empty strings and null drawables mark a slot with no content for this type; the checks
        // after the switch skip such slots.
        String txOne = "";
        String txTwo = "";
        String txThree = "";
        String txFour = "";
        String txFive = "";
        String txSix = "";
        Drawable ivOne = null;
        Drawable ivTwo = null;
        Drawable ivThree = null;
        Drawable ivFour = null;
        Drawable ivFive = null;
        Drawable ivSix = null;


        // There is no default branch. Unknown values, including -1 from a missing extra, leave
        // every local empty, so no view is changed.
        switch (phoneType) {
            case 1:
                // 三星
                txOne = getString(R.string.samsung_setting_title_1);
                txTwo = getString(R.string.samsung_setting_title_2);
                txThree = getString(R.string.samsung_setting_title_3);
                txFour = getString(R.string.samsung_setting_title_4);
                txFive = getString(R.string.samsung_setting_title_5);
                txSix = getString(R.string.samsung_setting_title_6);

                ivOne = getDrawable(R.drawable.samsung_one_setting);
                ivTwo = getDrawable(R.drawable.samsung_two_setting);
                ivThree = getDrawable(R.drawable.samsung_three_setting);
                ivFour = getDrawable(R.drawable.samsung_four_setting);
                ivFive = getDrawable(R.drawable.samsung_five_setting);
                ivSix = getDrawable(R.drawable.samsung_six_setting);
                break;
            // Only four steps for this type; slots five and six stay unset.
            case 2:
                //华为
                txOne = getString(R.string.huawei_setting_title_1);
                txTwo = getString(R.string.huawei_setting_title_2);
                txThree = getString(R.string.huawei_setting_title_3);
                txFour = getString(R.string.huawei_setting_title_4);

                ivOne = getDrawable(R.drawable.huawei_one_setting);
                ivTwo = getDrawable(R.drawable.huawei_two_setting);
                ivThree = getDrawable(R.drawable.huawei_three_setting);
                ivFour = getDrawable(R.drawable.huawei_four_setting);
                break;
            case 3:
                //小米
                txOne = getString(R.string.xiaomi_setting_title_1);
                txTwo = getString(R.string.xiaomi_setting_title_2);
                txThree = getString(R.string.xiaomi_setting_title_3);
                txFour = getString(R.string.xiaomi_setting_title_4);
                txFive = getString(R.string.xiaomi_setting_title_5);
                txSix = getString(R.string.xiaomi_setting_title_6);


                ivOne = getDrawable(R.drawable.xiaomi_one_setting);
                ivTwo = getDrawable(R.drawable.xiaomi_two_setting);
                ivThree = getDrawable(R.drawable.xiaomi_three_setting);
                ivFour = getDrawable(R.drawable.xiaomi_four_setting);
                ivFive = getDrawable(R.drawable.xiaomi_five_setting);
                ivSix = getDrawable(R.drawable.xiaomi_six_setting);
                break;
            // Only two steps here; slots three to six keep the layout's content.
            case 4:
                //OPPO
                txOne = getString(R.string.oppo_setting_title_1);
                txTwo = getString(R.string.oppo_setting_title_2);

                ivOne = getDrawable(R.drawable.oppo_one_setting);
                ivTwo = getDrawable(R.drawable.oppo_two_setting);

                break;
            // Four steps, like case 2, so slots five and six stay unset.
            case 5:
                //VIVO
                txOne = getString(R.string.vivo_setting_title_1);
                txTwo = getString(R.string.vivo_setting_title_2);
                txThree = getString(R.string.vivo_setting_title_3);
                txFour = getString(R.string.vivo_setting_title_4);

                ivOne = getDrawable(R.drawable.vivo_one_setting);
                ivTwo = getDrawable(R.drawable.vivo_two_setting);
                ivThree = getDrawable(R.drawable.vivo_three_setting);
                ivFour = getDrawable(R.drawable.vivo_four_setting);
                break;

        }

        // Only non-null drawables are applied, so a slot with no resource for this type keeps the
        // layout's image rather than being cleared. For example, with type 4, mIvThree to mIvSix
        // are left untouched.
        if (ivOne != null)
            mIvOne.setImageDrawable(ivOne);
        if (ivTwo != null)
            mIvTwo.setImageDrawable(ivTwo);
        if (ivThree != null)
            mIvThree.setImageDrawable(ivThree);
        if (ivFour != null)
            mIvFour.setImageDrawable(ivFour);
        if (ivFive != null)
            mIvFive.setImageDrawable(ivFive);
        if (ivSix != null)
            mIvSix.setImageDrawable(ivSix);

        // TextUtils.isEmpty is true for both null and "", so captions follow the same rule. A slot
        // without a string keeps the layout's text, and a resource that resolves to an empty
        // string is skipped as well.
        if (!TextUtils.isEmpty(txOne))
            mTxOne.setText(txOne);
        if (!TextUtils.isEmpty(txTwo))
            mTxTwo.setText(txTwo);
        if (!TextUtils.isEmpty(txThree))
            mTxThree.setText(txThree);
        if (!TextUtils.isEmpty(txFour))
            mTxFour.setText(txFour);
        if (!TextUtils.isEmpty(txFive))
            mTxFive.setText(txFive);
        if (!TextUtils.isEmpty(txSix))
            mTxSix.setText(txSix);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar arrow reports android.R.id.home and finishes the activity; every item still
        // goes on to super.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
