/*
 * Shows one MMS photo or video full screen, taken from the launch extras, and lets the user share
 * it. showMedia picks how to show it. A remote https URL loads as an image or streams as a video,
 * depending on the isPhoto extra. A local path that looks like an image loads through ImageLoader,
 * and any other local item plays as a video through a content URI. Sharing a local file wraps it
 * in a FileProvider URI. A remote file is first downloaded on a background executor into the app's
 * pictures folder, and then shareMedia runs again on the UI thread. Taps fade the toolbar in and
 * out.
 */
package com.lanralin.snapmobileandroid.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import logging.Logger;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.redcloud.mobile.R;

import app.auth.ImageLoader;
import app.data.convert.FinishListener;

import org.apache.http.util.ByteArrayBuffer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.linphone.LinphoneActivity;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class MMSFullscreenView extends AppCompatActivity implements FinishListener {
    /**
     * Decides between image and video for remote URLs, and gives the MIME type prefix used when
     * sharing.
     */
    private boolean isPhoto;
    /**
     * When true, the uri extra is played as it is. When false, the url is treated as a local file
     * path and wrapped in a FileProvider URI.
     */
    private boolean mediaSent;
    private boolean controlsVisible = true;
    private VideoView videoView;
    private ImageView imageView;
    private Toolbar toolbar;
    private String url;
    /**
     * Used as the file name of downloaded media; a remote item without it is never shown.
     */
    private String timestamp;
    /**
     * The subtype, such as png, placed after image/ or video/ and used as the file extension.
     */
    private String mime;
    /**
     * Playback position in milliseconds. It is saved in onPause and sought to each time playback
     * starts again, for example after a rotation.
     */
    private int position = 0;
    /**
     * Optional content URI from the extras. shareMedia replaces it with the URI it builds.
     */
    private Uri uri;

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the media and resets the toolbar after a configuration change; video resumes at
        // the saved position.
        showMedia();
    }

    private void showMedia(){
        // Remote is tested first, so for an https URL only isPhoto decides, even if the URL
        // contains jpg. Local paths fall back to the name test.
        if (isRemoteUrl(url)){
            // Returns before anything is shown or the toolbar is reset.
            if (timestamp==null) return;
            if (isPhoto) loadImage();
            else showVideo(true);
        } else if (isImageUrl(url)){
            loadImage();
        } else {
            showVideo(false);
        }
        // Resets the flag to match the shown toolbar, so the next tap hides it.
        controlsVisible = true;
        toolbar.bringToFront();
        setToolbarVisible(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mms_fullscreen_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.share_mms) {
            shareMedia();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For example, isPhoto false with mime mp4 gives video/mp4.
     */
    private String getMimeType(){
        if (isPhoto) return "image/" + mime;
        else return "video/" + mime;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.hide();
        }
        Bundle bundle = getIntent().getExtras();
        url = bundle.getString("url");
        timestamp = bundle.getString("timestamp");
        isPhoto = bundle.getBoolean("isPhoto");
        mime = bundle.getString("mime");
        mediaSent = bundle.getBoolean("mediaSent");
        // uri is set only when the extra is present. Otherwise it stays null and the url is used.
        if (bundle.getString("uri") != null) uri = Uri.parse(bundle.getString("uri"));
        // An empty or missing url closes the screen.
        if (url == null || url.equals("")){
            Snackbar.make(getWindow().getDecorView(), getString(R.string.invalid_image_url), Snackbar.LENGTH_SHORT).show();
            // Closes the screen before any layout is set. The return keeps the rest of onCreate
            // from looking up views that were never inflated.
            onBackPressed();
            return;
        }
        Logger.log("Fullscreen url",url);
        Logger.log("Fullscreen uri",(uri!=null)?uri.toString():"null");
        setContentView(R.layout.activity_mms_fullscreen_view);
        // Allows every sensor orientation, so rotations reach onConfigurationChanged.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_24);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The action bar is hidden above, so the toolbar carries its own copy of the share menu.
        // Both menus call shareMedia.
        toolbar.inflateMenu(R.menu.mms_fullscreen_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.share_mms){
                    shareMedia();
                }
                return false;
            }
        });
        findViewById(R.id.relativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleControls();
            }
        });
        imageView = findViewById(R.id.imageView);
        // This activity is passed in as the FinishListener, so the listener's onFinish toggles the
        // toolbar.
        imageView.setOnTouchListener(new db.ImageTouchListener(this, this));
        videoView = findViewById(R.id.videoView);
        // Runs only after toolbar, imageView and videoView are found, because showMedia uses all
        // three.
        showMedia();
    }

    @Override
    public void onPause() {
        // Store current position.
        if (null != videoView) position = videoView.getCurrentPosition();
        super.onPause();
    }

    private void loadImage(){
        // Both callbacks return false, so Glide still puts the result into the image view itself.
        // A failed load leaves the toolbar as it was.
        ImageLoader.ImageRequest request = new ImageLoader.ImageRequest(MMSFullscreenView.this)
                .setDrawableListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Enable toggle controls only after loading image
                        controlsVisible = true;
                        toolbar.bringToFront();
                        setToolbarVisible(true);
                        return false;
                    }
                })
                .setImageView(imageView);
        // A content uri, when present, is loaded in place of the url.
        ImageLoader.load(uri != null ? request.setUri(uri) : request.setUrl(url));
    }

    private void showVideo(boolean remote){
        imageView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        if (remote) playVideoPath(url);
        else {
            Uri videoUri = uri;
            // Unsent media has a local file path in url, exposed through this app's provider
            // authority (package name plus .provider). Sent media plays from the passed uri, and
            // playVideoUri does nothing when that uri is null.
            if (!mediaSent) videoUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".provider", new File(url));
            playVideoUri(videoUri);
        }
    }

    private void shareMedia(){
        // Local case. If building the FileProvider URI throws, the trace is printed and sharing
        // goes on with the previous uri value.
        if (!isRemoteUrl(url)){
            Logger.log("ShareMMS","Not online image");
            try {
                Logger.log("ShareMMS","Granting uri permission");
                uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".provider", new File(url));
                grantUriPermission(getPackageName() + ".provider",
                        uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
            sharingIntent.setType(getMimeType());
            Intent chooseIntent = Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with));
            try {
                // Each activity that can answer the chooser gets read and write access to the URI,
                // so the chosen app can open the file.
                List<ResolveInfo> resInfoList = this.getPackageManager()
                        .queryIntentActivities(chooseIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            startActivity(chooseIntent);
        } else {
            Logger.log("ShareMMS","Online image");
            // downloadMedia returns true only when the file is already stored; otherwise it downloads
            // the file in the background and shares it again once it is written.
            if (downloadMedia(url, timestamp, mime)){
                File appRoot = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                String folder = appRoot.getAbsolutePath() + "/Harbor Talk/Media";
                File RootDirectory = new File(folder);
                if (!RootDirectory.exists())RootDirectory.mkdirs();
                // The name is the timestamp plus the extension; for example, timestamp t1 with
                // mime png gives t1.png, the same name downloadMedia checks and writes.
                File file = new File(RootDirectory, timestamp + "." + mime);
                // If the file is missing here, nothing is shared and nothing is shown.
                if (file.exists()) {
                    uri = FileProvider.getUriForFile(this,
                            getPackageName() + ".provider", file);
                    grantUriPermission(getPackageName() + ".provider",
                            uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sharingIntent.setType(getMimeType());
                    Intent chooseIntent = Intent.createChooser(sharingIntent, getResources().getString(R.string.share_with));
                    List<ResolveInfo> resInfoList = this.getPackageManager()
                            .queryIntentActivities(chooseIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    startActivity(chooseIntent);
                }
            }
        }

    }

    /**
     * A substring test on the whole path. A path containing jpg, jpeg, png, gif or image anywhere,
     * including in a folder name, counts as an image.
     */
    private boolean isImageUrl(String path) {
        return path.contains("jpg") || path.contains("jpeg") ||
                path.contains("png") || path.contains("gif") ||
                path.contains("image");
    }
    private boolean isRemoteUrl(String url){
        return url != null && url.contains("https://");
    }
    private void playVideoUri(Uri uri){
        if (uri == null)return;
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(uri);
        // Seeks to the position saved in onPause, which is 0 on the first start, so playback
        // resumes after a rotation.
        videoView.seekTo(position);
        videoView.start();
    }
    private void playVideoPath(String path){
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoPath(path);
        videoView.seekTo(position);
        videoView.start();
    }

    // Returns true when the file is already stored; otherwise downloads it in the background,
    // shares it once written and returns false.
    private boolean downloadMedia(final String url, final String filename, final String mime) {
        // Checks the same folder and the same timestamp.mime name that shareMedia uses; if the
        // file exists, nothing is downloaded.
        if (new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/Harbor Talk/Media",
                filename + "." + mime).exists()) return true;
        // The download runs on LinphoneActivity's shared executor, so the network read stays off
        // the UI thread.
        LinphoneActivity.executor.submit(new Runnable() {
            public void run() {
                try {
                    File appRoot = MMSFullscreenView.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    String folder = appRoot.getAbsolutePath() + "/Harbor Talk/Media";
                    File RootDirectory = new File(folder);
                    if (!RootDirectory.exists())RootDirectory.mkdirs();

                        final URL send = new URL(url);
                        File file = new File(RootDirectory, filename + "." + mime);

                        long startTime = System.currentTimeMillis();

                        Logger.log("DownloadManager", "download url:" + url);
                        Logger.log("DownloadManager", "download file name:" + filename + "." + mime);

                        // The connection is wrapped by Firebase Performance so the request is
                        // recorded by its network monitoring.
                        URLConnection ucon = (URLConnection)FirebasePerfUrlConnection.instrument(send.openConnection());
                        InputStream is = ucon.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(is);
                        // Reads one byte at a time into a buffer that starts at 5000 bytes and
                        // grows. The whole file sits in memory before it is written.
                        ByteArrayBuffer baf = new ByteArrayBuffer(5000);
                        int current = 0;
                        while ((current = bis.read()) != -1) {
                            baf.append((byte) current);
                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        fos.write(baf.toByteArray());
                        fos.flush();
                        fos.close();
                        Logger.log("DownloadManager", "download ready in" +
                                ((System.currentTimeMillis() - startTime) / 1000) + "sec");
                        // Back on the UI thread, shareMedia runs again. downloadMedia now finds
                        // the file and returns true, so the share goes ahead.
                        MMSFullscreenView.this.runOnUiThread(new Runnable() {
                            public void run() {
                                shareMedia();
                            }
                        });
                } catch (Exception e) {
                    // A network or disk failure is only logged, so the user gets no share and no
                    // message.
                    Logger.log("DownloadManager", "Error:" + e);
                }
            }
        });
        // false tells shareMedia to do nothing now, because the background task shares the file
        // later.
        return false;
    }

    private void setToolbarVisible(final boolean visible) {
        // Fades the alpha over 300 ms. Visibility changes to VISIBLE or GONE only in
        // onAnimationEnd, after the fade.
        toolbar.animate().alpha(visible ? 1.0f : 0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);

                        if (visible) {
                            toolbar.setVisibility(View.VISIBLE);
                        } else {
                            toolbar.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void toggleControls() {
        // Flips the flag first, then either fades the toolbar out, or brings it above the media
        // and fades it in.
        controlsVisible = !controlsVisible;
        if (!controlsVisible) {
            setToolbarVisible(false);
        } else {
            toolbar.bringToFront();
            setToolbarVisible(true);
        }
    }

    @Override
    public void onFinish() {
        // Called by the image touch listener and handled the same as a tap on the layout.
        toggleControls();
    }
}
