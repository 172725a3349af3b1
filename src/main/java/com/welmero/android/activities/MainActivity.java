/*
 * Hosts a two-page pager, with VotingFragment at position 0 and ProfileFragment otherwise, and
 * opens on the page named by the open_on_tab extra. Each creation stores the current time in the
 * preferences and sends an APP_OPEN event. onSelectImageClick starts a system picker, and its
 * result reaches uploadPhoto. uploadPhoto copies the image to the cache directory, shrinks it,
 * uploads the file and then adds the resulting URL for the stored user. After that it asks every
 * attached ProfileFragment to reload.
 */
package com.welmero.android.activities;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.welmero.android.R;
import com.welmero.android.data.DataHandler;
import com.welmero.android.fragments.ProfileFragment;
import com.welmero.android.fragments.VotingFragment;
import com.welmero.android.models.AppEvent;
import com.welmero.android.models.PhotoItemToSend;
import com.welmero.android.retrofit.RetrofitModule;
import com.welmero.android.utils.FileUtils;
import com.welmero.android.utils.SharedPrefsUtils;
import com.welmero.android.utils.StreamingUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * The two tabs: voting (page 0) and the user's profile (page 1). The "open_on_tab" extra picks
 * the page to open on. Also picks and uploads a new photo for the profile.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * This request code ties the picker's result in onActivityResult back to the launch in
     * onSelectImageClick.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 18;
    /**
     * The upper bound in pixels for the longer side; smaller images are never enlarged, because
     * the scale is capped at 1.
     */
    private static final int MAX_PHOTO_SIDE = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Any position other than 0 gives the profile, which with a count of 2 means
                // position 1.
                return position == 0 ? new VotingFragment() : new ProfileFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.voting : R.string.profile);
            }
        });
        // Without the extra the voting page, 0, opens.
        pager.setCurrentItem(getIntent().getIntExtra("open_on_tab", 0));

        // The push service notifies only about votes newer than this open.
        SharedPrefsUtils.updateLongSharedPrefsDefault(this, SharedPrefsUtils.SHARED_PREF_LATEST_OPENED_APP, System.currentTimeMillis());
        // This runs on every onCreate, so a recreation of the activity also counts as an open and
        // moves the stored time forward.
        DataHandler.addAppEvent(this, AppEvent.APP_OPEN, null);
    }

    public void onSelectImageClick() {
        // ACTION_GET_CONTENT with an image MIME wildcard lets any app that serves images answer;
        // the result returns through onActivityResult under REQUEST_CODE_PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick, another request code, or a result without a content Uri is ignored
        // without any message.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                uploadPhoto(data.getData());
            } catch (IOException e) {
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Copies the picked image into a file under a new name, scales it down to at most
     * MAX_PHOTO_SIDE on its longer side, puts it into the photo storage and adds its URL to the
     * user's photos.
     */
    private void uploadPhoto(Uri pickedImage) throws IOException {
        // The random name is used both for the local cache file and as the remote name that builds
        // the photo URL, so the two stay in step.
        final String photoName = UUID.randomUUID().toString() + ".jpg";
        File file = new File(getCacheDir(), photoName);

        InputStream inputStream = getContentResolver().openInputStream(pickedImage);
        FileOutputStream outputStream = new FileOutputStream(file);
        // The whole picked image is read into memory before it is written to the cache file.
        outputStream.write(StreamingUtils.getBytes(inputStream));
        outputStream.close();
        inputStream.close();

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in, and no bitmap is
        // allocated.
        BitmapFactory.decodeFile(file.getPath(), bounds);
        // Example: a 4000x3000 image gives scale = min(1, 1080/4000) = 0.27, so the target is
        // 1080x810. An 800x600 image keeps a scale of 1 and its own size.
        float scale = Math.min(1f, (float) MAX_PHOTO_SIDE / Math.max(bounds.outWidth, bounds.outHeight));
        Uri fileUri = Uri.fromFile(file);
        // The resize is called before the upload below, which sends the file behind the same
        // fileUri, at quality 85.
        FileUtils.resizeImage(this, fileUri, Math.round(bounds.outWidth * scale), Math.round(bounds.outHeight * scale), 85);

        // The two server steps run in order: the file upload must succeed before its URL is added
        // to the user's photos, and the profile reloads only after both succeed.
        DataHandler.uploadPhoto(this, fileUri, photoName, new DataHandler.DataHandlerListener() {
            @Override
            public void onSuccess() {
                PhotoItemToSend photoItemToSend = new PhotoItemToSend();
                photoItemToSend.userGuid = DataHandler.getUser(MainActivity.this).userGuid;
                // The public URL is the photo base URL followed by the same generated name that
                // was used for the upload.
                photoItemToSend.photoURL = RetrofitModule.BASE_URL_PHOTOS + photoName;
                DataHandler.addPhoto(MainActivity.this, photoItemToSend, new DataHandler.DataHandlerListener() {
                    @Override
                    public void onSuccess() {
                        // Every ProfileFragment held by the fragment manager reloads; if none is
                        // attached, nothing happens.
                        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                            if (fragment instanceof ProfileFragment) {
                                ((ProfileFragment) fragment).reloadProfile();
                            }
                        }
                    }

                    @Override
                    public void onFail() {
                        Toast.makeText(MainActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onFail() {
                Toast.makeText(MainActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
