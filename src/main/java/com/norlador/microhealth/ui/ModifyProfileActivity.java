/*
 * Edits the user's profile, starting from the values in HealthApplication.PROFILE that initView
 * copies into the rows. Nickname, introduction and location are edited in child activities whose
 * results come back through onActivityResult. Gender uses a single-choice dialog and birthday uses
 * a date picker. The avatar comes from a bottom popup that opens the camera or an image picker;
 * the cropped image ends up in the file behind photoUri. Saving uploads that file to Qiniu first
 * when it is non-empty, then sends the row values to HttpManager.updateProfile. On success the
 * returned model replaces PROFILE and the screen finishes with RESULT_OK.
 */
package com.norlador.microhealth.ui;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.DatePicker;
import android.widget.PopupWindow;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norlador.microhealth.R;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.http.IResponse;
import com.norlador.microhealth.http.ResponseError;
import com.norlador.microhealth.http.volleyextention.toolbox.SslHttpStack;
import com.norlador.microhealth.manager.HttpManager;
import com.norlador.microhealth.ui.common.CircleBitmapDisplayer;
import com.norlador.microhealth.ui.common.ViewInject;
import com.norlador.microhealth.ui.widget.ProfileItemLayout;
import com.norlador.microhealth.utils.CommonUtils;
import com.norlador.microhealth.utils.FileUtils;
import com.norlador.microhealth.utils.ImageUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.utils.UpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 个人资料
 */
public class ModifyProfileActivity extends BaseActivity {

    /**
     * Request codes tell the results apart in onActivityResult; a camera result is passed on into
     * a crop that returns as REQUEST_CROP_IMAGE.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 100;
    private static final int REQUEST_CROP_IMAGE = 101;
    private static final int REQUEST_NICKNAME = 102;
    private static final int REQUEST_INTRODUCTION = 103;
    private static final int REQUEST_LOCATION = 104;

    @ViewInject(R.id.avatar)
    private ProfileItemLayout mAvatarLayout;

    @ViewInject(R.id.nickname)
    private ProfileItemLayout mNickNameLayout;

    @ViewInject(R.id.sex)
    private ProfileItemLayout mSexLayout;

    @ViewInject(R.id.introduce)
    private ProfileItemLayout mIntroduceLayout;

    @ViewInject(R.id.age)
    private ProfileItemLayout mAgeLayout;

    @ViewInject(R.id.location)
    private ProfileItemLayout mLocationLayout;

    /**
     * Taken from PROFILE in initView; generateAvatarName reads its userName for the upload key.
     */
    private UserModel mUserProfile;
    private DatePickerDialog mDateDialog;

    private DisplayImageOptions options;

    /**
     * Target file for camera and crop output, created on the first capture or album pick and then
     * reused. It is kept across recreation through the instance-state methods, and save only
     * uploads it when the file has bytes.
     */
    private Uri photoUri;

    private ProgressDialog mDialog;
    private RequestQueue mQueue;
    private PopupWindow popupWindow;

    /**
     * Both are indexes into R.array.gender: 0 male, 1 female, 2 unknown, matching the mappings in
     * initView and update.
     */
    private int genderTmp = 2;

    private int genderPosition = 2;

    private HttpManager mHttpManager = new HttpManager();

    @Override
    public void doOnClick(View view) {
        // Only the introduction, nickname and location cases assign this; the sex and age cases
        // use dialogs instead.
        Intent intent = null;
        switch (view.getId()) {
            case R.id.avatar:
                changePhoto();

                break;
            case R.id.introduce:
                intent = new Intent(getContext(), IntroductionActivity.class);
                // Each child activity gets the current value under the same extra key it returns
                // in onActivityResult.
                intent.putExtra("introduction", mIntroduceLayout.getRightTitle());
                startActivityForResult(intent, REQUEST_INTRODUCTION);
                break;
            case R.id.nickname:
                intent = new Intent(getContext(), NicknameActivity.class);
                intent.putExtra("nickname", HealthApplication.PROFILE.nickName);
                startActivityForResult(intent, REQUEST_NICKNAME);
                break;
            case R.id.location:
                intent = new Intent(getContext(), ProvinceActivity.class);
                intent.putExtra("location", mLocationLayout.getRightTitle());
                startActivityForResult(intent, REQUEST_LOCATION);
                break;
            case R.id.sex:

                // The dialog starts from the confirmed choice, so a selection left unconfirmed
                // earlier does not carry over.
                genderTmp = genderPosition;
                AlertDialog mAlertDialog = new AlertDialog.Builder(getContext()).setTitle(R.string.select_birthday_tip)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // genderTmp holds the radio choice until confirm. Cancel leaves
                                // genderPosition and the shown text as they were.
                                genderPosition = genderTmp;
                                String[] items = getResources().getStringArray(R.array.gender);
                                mSexLayout.setRightTitle(items[genderPosition]);
                            }
                        }).setNegativeButton(R.string.cancel, null).setSingleChoiceItems(R.array.gender, genderPosition,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        genderTmp = which;
                                    }
                                }).create();
                mAlertDialog.show();
                break;
            case R.id.age:

                Calendar calendar = Calendar.getInstance();

                // 当年龄没设置的时候，取当前时间，当有时间的时候，取上次所选的时间
                if (TextUtils.isEmpty(mAgeLayout.getRightTitle())) {
                    mDateDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                            // DatePicker months are 0-based, so the stored text is e.g. year 1990,
                            // monthOfYear 0, day 5 giving "1990-1-5"; the parse below accepts the
                            // unpadded month and day and reopens on that date.
                            mAgeLayout.setRightTitle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    // A birthday that does not parse leaves the current date in the dialog.
                    try {
                        // Calendar.MONTH passed to the dialog below is 0-based too, so a parsed
                        // "1990-1-5" reopens at month index 0.
                        Date date = new SimpleDateFormat("yyyy-MM-dd").parse(mAgeLayout.getRightTitle());
                        calendar.setTime(date);
                    } catch (ParseException e) {

                        e.printStackTrace();
                    }
                    mDateDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                            mAgeLayout.setRightTitle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }

                mDateDialog.show();
                break;
            case R.id.capture:
                // The camera writes the full photo into photoUri; onActivityResult then crops that
                // same file in place.
                if (photoUri == null) {
                    photoUri = getOutputMediaFileUri();
                }
                Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // set the image file name
                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                startActivityForResult(intentCapture, REQUEST_CAPTURE_IMAGE);
                // The last three cases all close the photo popup after acting.
                popupWinDismiss();
                break;
            case R.id.album:
                startCropImageIntent();
                popupWinDismiss();
                break;
            case R.id.cancel:
                popupWinDismiss();
                break;
        }
    }

    @Override
    public void initView() {

        mQueue = Volley.newRequestQueue(this, new SslHttpStack());
        // The default avatar stands in while loading, for an empty URL and on failure; images are
        // cached and drawn as circles.
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.icon_default_avatar)
                .showImageForEmptyUri(R.drawable.icon_default_avatar).showImageOnFail(R.drawable.icon_default_avatar)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .displayer(new CircleBitmapDisplayer(getContext())).build();

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        mDialog = new ProgressDialog(getContext());
        mDialog.setMessage(getString(R.string.saving));
        mDialog.setCancelable(false);

        // Shown first and replaced asynchronously when the profile has an avatar key, which
        // getQiniuUrl turns into a URL.
        mAvatarLayout.setImageResource(R.drawable.icon_default_avatar);
        mUserProfile = HealthApplication.PROFILE;
        // Rows whose profile value is null or empty keep whatever the layout shows.
        if (null != mUserProfile) {
            if (!TextUtils.isEmpty(mUserProfile.nickName)) {
                mNickNameLayout.setRightTitle(mUserProfile.nickName);
            }
            if (!TextUtils.isEmpty(mUserProfile.location)) {
                mLocationLayout.setRightTitle(mUserProfile.location);
            }
            if (!TextUtils.isEmpty(mUserProfile.avatar)) {

                String url = CommonUtils.getQiniuUrl(mUserProfile.avatar);
                ImageLoader.getInstance().displayImage(url, mAvatarLayout.getRightImg(), options);

            }
            // A gender string other than the three below leaves genderPosition at 2.
            if (!TextUtils.isEmpty(mUserProfile.gender)) {
                String gender = mUserProfile.gender;
                String[] items = getResources().getStringArray(R.array.gender);
                // Maps the server's gender string to the array index; update reverses this mapping
                // when saving.
                if ("unknown".equals(gender)) {
                    genderPosition = 2;
                } else if ("male".equals(gender)) {
                    genderPosition = 0;
                } else if ("female".equals(gender)) {
                    genderPosition = 1;
                }
                mSexLayout.setRightTitle(items[genderPosition]);
            }

            if (!TextUtils.isEmpty(mUserProfile.birthday)) {
                mAgeLayout.setRightTitle(mUserProfile.birthday);
            }

            if (!TextUtils.isEmpty(mUserProfile.introduction)) {
                mIntroduceLayout.setRightTitle(mUserProfile.introduction);
            }

        }

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.save) {
            save();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        mDialog.show();
        // The progress dialog is dismissed by update's callbacks, or by the upload callback when
        // the upload fails. photoUri is set before the camera or album opens, and its file stays
        // empty until a photo comes back.
        if (null != photoUri && new File(photoUri.getPath()).length() > 0) {
            // The upload callback calls update with the stored key, so the profile is sent only
            // after the image upload succeeds.
            uploadAvatar();

        } else {
            update(null);

        }

    }

    /**
     * A null or empty avatar leaves the key out of the request; the other rows are always sent,
     * even when empty.
     */
    private void update(String avatar) {
        Map<String, String> params = new HashMap<>();
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
        }


        params.put("nick_name", mNickNameLayout.getRightTitle());

        params.put("location", mLocationLayout.getRightTitle());
        params.put("introduction", mIntroduceLayout.getRightTitle());
        params.put("birthday", mAgeLayout.getRightTitle());
        String gender = "unknown";
        // An index outside 0 to 2 leaves the initial "unknown".
        switch (genderPosition) {
            case 0:
                gender = "male";
                break;
            case 1:
                gender = "female";
                break;
            case 2:
                gender = "unknown";
                break;
        }

        params.put("gender", gender);

        mHttpManager.updateProfile(mQueue, params, new IResponse<UserModel>() {
            @Override
            public void onSuccess(UserModel model) {
                mDialog.dismiss();
                toastCS("更新成功");
                // The server's returned model becomes the shared profile, so other screens read
                // the updated values.
                HealthApplication.PROFILE = model;
                setResult(RESULT_OK);
                finish();

            }

            @Override
            public void onError(ResponseError error) {
                mDialog.dismiss();
                if (error == null) {
                    toastCS("服务器异常，请稍后再试");
                } else {
                    toastCS("更新失败");
                    logger.e(error.shortDetail);
                }
            }
        });

    }

    /**
     * Reads the whole image into memory and uploads it under a new key with a token from UpUtil. A
     * 200 status hands the key to update, which also dismisses the dialog later. Any other result,
     * or a null info, shows a retry toast and dismisses the dialog here.
     */
    private void uploadAvatar() {

        logger.i("avatar photo uri: " + photoUri.getPath());
        File file = new File(photoUri.getPath());
        byte[] data = FileUtils.getBytesFromFile(file);

        String token = UpUtil.getToken(this);
        UploadManager uploadManager = HttpManager.newUploadManager();
        uploadManager.put(data, generateAvatarName(), token, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                logger.i("key" + key + "==qiniu===" + info + "==" + response);

                if (info != null && info.statusCode == 200) {
                    update(key);
                } else {
                    toastCS("上传头像失败，请重试！");
                    mDialog.dismiss();
                }
            }

        }, new UploadOptions(null, null, false, new UpProgressHandler() {
            // Upload progress is ignored; the progress dialog shows only a fixed saving message.
            @Override
            public void progress(String key, double percent) {

            }
        }, null));
    }

    /**
     * Key is "avatar/", the current epoch milliseconds, "/", and the username, so two uploads by
     * one user differ unless made in the same millisecond.
     */
    private String generateAvatarName() {
        Date date = new Date();
        return "avatar/" + date.getTime() + "/" + mUserProfile.userName;
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_personal_profile;
    }

    /**
     * Asks a picker for a 1:1 crop scaled to 300 by 300, written to photoUri and also returned
     * inline. The result arrives as REQUEST_CROP_IMAGE and is handled the same way as a camera
     * crop.
     */
    private void startCropImageIntent() {

        if (photoUri == null) {
            photoUri = getOutputMediaFileUri();
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        i.putExtra("crop", "true");
        i.putExtra("aspectX", 1);
        i.putExtra("aspectY", 1);
        i.putExtra("outputX", 300);
        i.putExtra("outputY", 300);
        i.putExtra("scale", true);
        i.putExtra("return-data", true);
        i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        i.putExtra("noFaceDetection", false);

        startActivityForResult(i, REQUEST_CROP_IMAGE);
    }

    /**
     * Input and output are the same URI, so the crop overwrites the captured photo in place.
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);// no face detection

        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Each request code is checked separately, so a capture result starts the crop and returns
        // without touching the other branches.
        if (requestCode == REQUEST_CAPTURE_IMAGE && resultCode == RESULT_OK) {
            cropImageUri(photoUri, 300, 300, REQUEST_CROP_IMAGE);
        }

        if (requestCode == REQUEST_CROP_IMAGE && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            // An inline bitmap is only displayed, rounded; the uploaded bytes come from the file
            // the cropper wrote to photoUri.
            if (extras != null && extras.getParcelable("data") != null) {
                Bitmap photo = extras.getParcelable("data");
                mAvatarLayout.getRightImg().setImageBitmap(ImageUtils.getRoundedRectBitmap(photo));

            } else if (data.getData() != null && !data.getData().equals(photoUri)) {
                // A picker that ignores the crop extras returns the picked image's URI instead: it
                // is shown, and copied to photoUri for the upload.
                ImageLoader.getInstance().displayImage(data.getData().toString(), mAvatarLayout.getRightImg(), options);
                // The picked image's bytes are copied into photoUri in 10 KB chunks until read
                // returns -1, and both streams are closed on exit. An IOException is only logged,
                // so the file may stay empty and save then skips the upload.
                try (InputStream in = getContentResolver().openInputStream(data.getData());
                     OutputStream out = new FileOutputStream(photoUri.getPath())) {
                    byte[] buffer = new byte[10240];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Child results overwrite the row text; update later sends the row text, not the profile
        // object.
        if (requestCode == REQUEST_NICKNAME && resultCode == RESULT_OK) {
            mNickNameLayout.setRightTitle(data.getStringExtra("nickname"));
        }

        if (requestCode == REQUEST_INTRODUCTION && resultCode == RESULT_OK) {
            mIntroduceLayout.setRightTitle(data.getStringExtra("introduction"));
        }

        if (requestCode == REQUEST_LOCATION && resultCode == RESULT_OK) {
            mLocationLayout.setRightTitle(data.getStringExtra("location"));
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera or album may outlive this screen; the file they fill comes back with it.
        outState.putParcelable("photoUri", photoUri);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the URI saved in onSaveInstanceState, so the camera or crop result finds the
        // same file.
        photoUri = savedInstanceState.getParcelable("photoUri");
    }

    private Uri getOutputMediaFileUri() {
        return Uri.fromFile(getOutputMediaFile());
    }

    /**
     * Named by the current time in milliseconds plus ".jpg", inside the "microhealth/heads" folder
     * that FileUtils.createFile resolves.
     */
    private File getOutputMediaFile() {
        String fileName = CommonUtils.getCurrentMilliTimeString() + ".jpg";

        return FileUtils.createFile("microhealth" + File.separator + "heads", fileName);
    }

    /**
     * The popup is inflated once and reused on later taps. The transparent background with outside
     * touch lets a tap outside close it, and the key listener closes it on any key, including
     * back. Returning false leaves the key event for other handlers.
     */
    private void changePhoto() {

        if (popupWindow == null) {
            View view = LayoutInflater.from(this).inflate(R.layout.popup_photo, null);
            popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
            // 设置PopupWindow的弹出和消失效果
            popupWindow.setAnimationStyle(R.style.path_popwindow_anim_enterorout_window);

            popupWindow.setFocusable(true);
            ColorDrawable colorDrawable = new ColorDrawable(0x00000000);
            popupWindow.setBackgroundDrawable(colorDrawable);
            popupWindow.setOutsideTouchable(true);

            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.setOnKeyListener(new OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    popupWinDismiss();
                    return false;
                }
            });
        }
        // Shown at the bottom of the window that holds the avatar row; update applies the settings
        // to the visible popup.
        popupWindow.showAtLocation(mAvatarLayout, Gravity.BOTTOM, 0, 0);
        popupWindow.update();
    }

    /**
     * Does nothing when the popup was never built or is already hidden, so every popup button can
     * call it.
     */
    private void popupWinDismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();

        }
    }

}
