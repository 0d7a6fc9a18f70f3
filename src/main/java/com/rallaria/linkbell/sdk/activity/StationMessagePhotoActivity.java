/*
 * Shows one message photo full-screen with share and save buttons. The "url" extra is used as a
 * key into FileCache: a cached bitmap is shown with Glide, otherwise a vendor-specific default
 * drawable is shown. That same bitmap field is what savePhoto writes to the album and what
 * onDestroy recycles. Sharing instead reads the cached file by path and hands it out through
 * FileProvider, so it depends on that file existing rather than on the bitmap.
 */
package com.rallaria.linkbell.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.rallaria.linkbell.sdk.LinkBellSdkConfig;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.FileCache;
import com.rallaria.linkbell.sdk.util.ImageFileCache;
import com.rallaria.linkbell.sdk.util.ImmersionBarUtil;
import com.rallaria.linkbell.sdk.util.Paths;

import java.io.File;

/**
 * 大图界面。
 */

public class StationMessagePhotoActivity extends SwipeBackBaseActivity {

    /**
     * Applied to the photo view as its transition name; a launching screen must use the same name
     * for a shared-element transition to match.
     */
    public static final String VIEW_NAME_HEADER_IMAGE="MessagePhoto";

    private Toolbar mToolbar;

    private PhotoView mMessagePhoto;
    private RadioGroup mRbLayout;
    private RadioButton mRbShare,mRbSave;

    private String url;
    /**
     * Stays null when the url is empty or the cache has no image, so save reports failure in those
     * cases.
     */
    private Bitmap bitmap;
    private FileCache mThumbnailCache;
    private Animation mBottomLayoutAnimationEnter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_message_photo_layout);
        ImmersionBarUtil.setTopBar(this,R.id.message_photo_top_view);
        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setTitle("");
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mBottomLayoutAnimationEnter = AnimationUtils.loadAnimation(this,R.anim.dialog_enter);
        mToolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);
        mMessagePhoto = this.findViewById(R.id.activity_station_message_photoView);
        mRbLayout = this.findViewById(R.id.radioGroup_bottom_layout);
        mRbShare = this.findViewById(R.id.rb_message_photo_share);
        mRbSave = this.findViewById(R.id.rb_message_photo_save);

        ViewCompat.setTransitionName(mMessagePhoto,VIEW_NAME_HEADER_IMAGE);

        mThumbnailCache = new FileCache(StationMessagePhotoActivity.this);

        // With an empty url nothing is loaded and the photo view stays blank.
        url = this.getIntent().getStringExtra("url");
        if(!TextUtils.isEmpty(url)){
            bitmap = mThumbnailCache.getMessageThumbnailBitmap(url);
            if(bitmap != null){
                Glide.with(this).load(bitmap).into(mMessagePhoto);
            }else{
                Drawable DefaultPhoto = null;
                // Picks a placeholder by comparing OEM_VENDOR with each known vendor in turn; any
                // unmatched value gets the generic thumbnail.
                if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_YLT)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_ylt);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ANGOO)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_angoo);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_PUREBELL)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_purebell);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_NVDP)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_nvdp);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_KODAK)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_kodak);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_BESTHOME)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_besthome);
                }else if(LinkBellSdkConfig.OEM_VENDOR.equals(LinkBellSdkConfig.VENDOR_ACEVIEWER)){
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail_ace_viewer);
                }else{
                    DefaultPhoto =    getDrawable(R.drawable.default_thumbnail);
                }
                Glide.with(this).load(DefaultPhoto).into(mMessagePhoto);
            }
        }
        // The bottom button bar plays its enter animation once when the screen opens.
        mRbLayout.setAnimation(mBottomLayoutAnimationEnter);
        mBottomLayoutAnimationEnter.start();
        Drawable shareDrawable = getResources().getDrawable(R.drawable.btn_station_message_share,null);
        // setCompoundDrawables uses the drawable's own bounds, so they are set explicitly here to
        // 80x80 pixels, shown above the button text.
        shareDrawable.setBounds(0,0,80,80);
        mRbShare.setCompoundDrawables(null,shareDrawable,null,null);
        mRbShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tosharePhoto();
            }
        });
        Drawable saveDrawable = getResources().getDrawable(R.drawable.btn_station_message_save,null);
        saveDrawable.setBounds(0,0,80,80);
        mRbSave.setCompoundDrawables(null,saveDrawable,null,null);
        mRbSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePhoto();
            }
        });
    }

    /**
     * Saves the in-memory bitmap to the album under "/Messages/", named as the url plus ".jpg",
     * and reports the outcome by toast.
     */
    private void savePhoto(){
        if(bitmap == null){
            ActivtyUtil.openToast(this,getString(R.string.dev_share_page_save_qr_false));
            return;
        }
        String imgFullName = url+".jpg";
        boolean isSuccess = ImageFileCache.addPictureToAlbum(this,bitmap,imgFullName,"/Messages/");
        if(isSuccess){
            ActivtyUtil.openToast(this,getString(R.string.station_message_save_photo));
        }else{
            ActivtyUtil.openToast(this,getString(R.string.dev_share_page_save_qr_false));
        }
    }
    /**
     * Ensures the cache directory exists, or can be created with a single mkdir, before sharing
     * the cached file found for the url. A missing directory, a missing file or a file the
     * provider cannot serve each ends in the same failure toast.
     */
    private void tosharePhoto(){
        String cacheDir = Paths.getCacheDirectory(this, 1);
        File targetDir = new File(cacheDir);
        if (!targetDir.exists() && !targetDir.mkdir()) {
            ActivtyUtil.openToast(this,getString(R.string.dev_share_page_save_qr_false));
            return;
        }
        String fileName = mThumbnailCache.getMessageThumbnailPath(url);
        File imgFil = new File(fileName);
        if (!imgFil.exists()) {
            ActivtyUtil.openToast(this,getString(R.string.dev_share_page_save_qr_false));
            return;
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpg");
        // Grants the receiving app read access to the content URI put in the intent.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri fileUri = null;
        try {
            // The authority is the package name plus ".provider"; a file outside that provider's
            // configured paths makes this throw, leaving fileUri null.
            fileUri = FileProvider.getUriForFile(this,this.getPackageName()+".provider",imgFil);
        } catch (IllegalArgumentException e) {
            Log.e("File Selector", "The selected file can't be shared: " );
        }
        if (fileUri != null) {
            share.putExtra(Intent.EXTRA_STREAM, fileUri);
            startActivity(Intent.createChooser(share, getString(R.string.dev_share_page_title)));
        } else {
            ActivtyUtil.openToast(this,getString(R.string.dev_share_page_save_qr_false));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            // Plays the reverse shared-element transition before finishing, instead of closing at
            // once.
            ActivityCompat.finishAfterTransition(StationMessagePhotoActivity.this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opts out of the base class's white-bar ImmersionBar setup; this screen sets its top bar
     * through ImmersionBarUtil.
     */
    @Override
    protected boolean isShowWhiteBar() {
        return false;
    }
    /**
     * Turns off the base class's swipe handling, so touches go straight to normal dispatch and the
     * photo view.
     */
    @Override
    protected boolean supportSlideBack() {
        return false;
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmap's pixel memory as the screen goes away.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        super.onDestroy();
    }
}
