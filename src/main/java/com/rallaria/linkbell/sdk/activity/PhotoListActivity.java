package com.rallaria.linkbell.sdk.activity;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallaria.linkbell.sdk.R;
import com.rallaria.linkbell.sdk.adapter.PhotoListRecylerAdapter;
import com.rallaria.linkbell.sdk.model.PhotoItemInfo;
import com.rallaria.linkbell.sdk.util.ActivtyUtil;
import com.rallaria.linkbell.sdk.util.Paths;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The album: the snapshots and recordings of the live view and the saved message pictures, newest
 * first, under a header per day.
 */
public class PhotoListActivity extends SwipeBackBaseActivity {
    private static final int SPAN = 3;

    private final List<PhotoItemInfo> mPhotoList = new ArrayList<>();
    private PhotoListRecylerAdapter mAdapter;
    private TextView mEmptyText;
    private boolean mSelecting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.main_menu_album);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.drawable.ic_new_toolbar_back);

        mEmptyText = findViewById(R.id.tv_photo_list_empty);
        RecyclerView list = findViewById(R.id.rv_photo_list);
        GridLayoutManager grid = new GridLayoutManager(this, SPAN);
        grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mPhotoList.get(position).photoUri == null ? SPAN : 1;
            }
        });
        list.setLayoutManager(grid);
        mAdapter = new PhotoListRecylerAdapter(this, mPhotoList);
        mAdapter.setOnItemClickListener(new PhotoListRecylerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                PhotoItemInfo item = mPhotoList.get(position);
                if (mSelecting) {
                    item.selectStatus = item.selectStatus == 2 ? 1 : 2;
                    mAdapter.notifyItemChanged(position);
                } else if (item.mediaType == 1) {
                    playVideo(item.photoUri);
                } else {
                    showPicture(item.photoUri);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                select(position);
            }
        });
        mAdapter.setOnPlayButtonClickListener(new PhotoListRecylerAdapter.OnPlayButtonClickListener() {
            @Override
            public void onPlayButtonClick(int position, String uri) {
                playVideo(uri);
            }

            @Override
            public void onPlayButtonLongClick(int position) {
                select(position);
            }
        });
        list.setAdapter(mAdapter);
        loadPhotos();
    }

    private void loadPhotos() {
        mPhotoList.clear();
        File[] files = albumFiles(Paths.getRecordingDirectory(this, Paths.getAppName(this)));
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            Calendar time = Calendar.getInstance();
            PhotoItemInfo header = null;
            for (File file : files) {
                time.setTimeInMillis(file.lastModified());
                PhotoItemInfo item = new PhotoItemInfo();
                item.photoTimeYear = time.get(Calendar.YEAR);
                item.photoTimeMon = time.get(Calendar.MONTH) + 1;
                item.photoTimeDay = time.get(Calendar.DAY_OF_MONTH);
                if (header == null || header.photoTimeYear != item.photoTimeYear
                        || header.photoTimeMon != item.photoTimeMon || header.photoTimeDay != item.photoTimeDay) {
                    header = new PhotoItemInfo();
                    header.photoTimeYear = item.photoTimeYear;
                    header.photoTimeMon = item.photoTimeMon;
                    header.photoTimeDay = item.photoTimeDay;
                    mPhotoList.add(header);
                }
                item.photoUri = file.getAbsolutePath();
                item.QphotoUri = item.photoUri;
                item.mediaType = file.getName().endsWith(".mp4") ? 1 : 0;
                mPhotoList.add(item);
            }
        }
        mSelecting = false;
        invalidateOptionsMenu();
        mEmptyText.setVisibility(mPhotoList.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /** The files in dir and in its subfolders (message pictures are saved in Messages/). */
    private static File[] albumFiles(File dir) {
        List<File> files = new ArrayList<>();
        File[] entries = dir.listFiles();
        for (int i = 0; entries != null && i < entries.length; i++) {
            files.addAll(entries[i].isDirectory() ? Arrays.asList(albumFiles(entries[i])) : List.of(entries[i]));
        }
        return files.toArray(new File[0]);
    }

    /** A long press starts selecting: every tile shows its box, the pressed one checked. */
    private void select(int position) {
        if (!mSelecting) {
            mSelecting = true;
            for (PhotoItemInfo item : mPhotoList) {
                if (item.photoUri != null) {
                    item.selectStatus = 1;
                }
            }
            invalidateOptionsMenu();
        }
        mPhotoList.get(position).selectStatus = 2;
        mAdapter.notifyDataSetChanged();
    }

    private void stopSelecting() {
        mSelecting = false;
        for (PhotoItemInfo item : mPhotoList) {
            item.selectStatus = 0;
        }
        invalidateOptionsMenu();
        mAdapter.notifyDataSetChanged();
    }

    private void deleteSelected() {
        for (PhotoItemInfo item : mPhotoList) {
            if (item.selectStatus == 2) {
                new File(item.photoUri).delete();
            }
        }
        loadPhotos();
    }

    private void showPicture(String path) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView image = new ImageView(this);
        image.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(image);
        Glide.with(this).load(path).into(image);
        dialog.show();
    }

    private void playVideo(String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(path)), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ActivtyUtil.openToast(this, getString(R.string.photo_list_no_player));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_list, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_photo_list_delete).setVisible(mSelecting);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_photo_list_delete) {
            deleteSelected();
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mSelecting) {
            stopSelecting();
        } else {
            super.onBackPressed();
        }
    }
}
