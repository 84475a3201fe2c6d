/*
 * Lets the user answer a message button with text, a picture or both, then reports the answer or a
 * cancellation through WebServiceManager. onCreate resolves the button from the message. For
 * picture actions it shows the gallery and camera pickers once write storage permission is held,
 * and onRequestPermissionsResult shows them later if the permission is granted. Picker results
 * arrive in onActivityResult, which loads a Bitmap into the shared bitmap field and rotates it by
 * the EXIF or MediaStore orientation. The validation menu item builds an SMEventMedia from that
 * field and the typed text, while the up and back paths send an SMEventCancel.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Activity to answer a notification button with a text, a picture or both.
 * Once the answer is sent as an event, the activity is closed.
 */
public class SMResponseActivity extends MainActivity {

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult. Each picker
     * path has its own value so its result is read the right way.
     */
    private final int RESULT_LOAD_FROM_GALLERY = 1;
    private final int RESULT_GET_FROM_URI = 2;
    private final int RESULT_GET_NEW_IMG = 3;

    /**
     * Destination the camera writes to. It is saved in onSaveInstanceState because the activity
     * may be recreated while the camera app is in front, and RESULT_GET_FROM_URI reads it
     * afterwards.
     */
    Uri imageUri;
    /**
     * Picture chosen or taken, null until a picker returns one. Validation sends a picture only
     * when this is non-null.
     */
    Bitmap bitmap;

    /**
     * Button being answered, resolved in onCreate. Its action selects the form (text only, picture
     * only, or both), and its id and data go into every event sent.
     */
    SMNotificationButton notificationButton;

    /**
     * Returns a new Matrix on each call; loadBitmapFromUri uses it to rotate the loaded image.
     */
    Matrix createMatrix() {
        return new Matrix();
    }

    @Override
    WebServiceManager getWebServiceManager() {
        // Returns a new manager on each call, so each send and cancel builds its own.
        return new WebServiceManager(this);
    }

    SMEventCancel createCancelEvent(String notificationButtonId, String notificationId, BaseMessage.LogicalType logicalType, Hashtable<String, String> customData, Hashtable<String, String> buttonData) {
        return new SMEventCancel(notificationButtonId, notificationId, logicalType, customData, buttonData);
    }

    BitmapHelper createBitmapHelper() {
        return new BitmapHelper();
    }

    PermissionManager createPermissionManager() {
        return new PermissionManager(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate, or the camera target is lost after
        // recreation.
        outState.putParcelable("sm_image_uri", imageUri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        int layoutId;
        try {
            // Probing for the design library's CoordinatorLayout picks the layout. When the class
            // loads, the newer layout is used; when the lookup throws, the older one is used.
            Class.forName("android.support.design.widget.CoordinatorLayout");
            layoutId = R.layout.activity_response;
        } catch (Exception e) {
            layoutId = R.layout.activity_response_old;
        }
        // Builds the base layout from the chosen id; the findViewById calls below come after it.
        initLayout(savedInstanceState, layoutId);
        if (savedInstanceState != null) {
            imageUri = savedInstanceState.getParcelable("sm_image_uri");
        }

        // The button is looked up first in buttons, then in notificationButtons for a NotificationMessage.
        // With no match, notificationButton stays null: the picture section is hidden and
        // validation sends nothing.
        String notificationButtonId = getIntent().getStringExtra("NotificationButtonID");
        // With no message, no button is looked up and both sections stay as the layout declares
        // them.
        if(inAppMessage != null) {
            //Answering from a button
            notificationButton = findButtonById(notificationButtonId, inAppMessage.buttons);
            if(notificationButton == null && inAppMessage instanceof NotificationMessage) {
                //otherwise look in the notification buttons
                notificationButton = findButtonById(notificationButtonId, ((NotificationMessage) inAppMessage).notificationButtons);
            }

            // Any other action, such as the text-only 8, and an unmatched button both take the
            // else branch, which hides the picture section.
            if(notificationButton != null && (notificationButton.action == 9 || notificationButton.action == 10)) {
                //Picture, alone or combined with text
                if(notificationButton.action == 9) {
                    //Only a picture
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }

                // The pickers appear here only if the permission is already held. The request code
                // passed to checkPermissions is the one onRequestPermissionsResult later matches
                // before it shows the pickers.
                PermissionManager manager = createPermissionManager();
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                if(manager.checkPermissions(findViewById(R.id.pictureResponse), R.string.sm_permission_explanation_write_external_storage, permissions, getResources().getInteger(R.integer.sm_permission_request_write_external_storage))) {
                    showImagePickers();
                }

                // Picture-only answers hide the text field, and validation for action 9 ignores
                // the typed text.
                if(notificationButton.action == 9) {
                    LinearLayout textResponseLayout = findViewById(R.id.textResponse);
                    textResponseLayout.setVisibility(View.GONE);
                }
            } else {
                LinearLayout layout = findViewById(R.id.pictureResponse);
                layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Linear search that stops at the first button whose id equals the requested id. A null array
     * or no match returns null, and a null requested id never matches because equals is called on
     * each button's id.
     */
    SMNotificationButton findButtonById(String notificationButtonId, SMNotificationButton[] notificationButtons) {
        SMNotificationButton notificationButton = null;
        if(notificationButtons != null) {
            for (int i = 0; notificationButton == null && i < notificationButtons.length; ++i) {
                if (notificationButtons[i].id.equals(notificationButtonId)) {
                    notificationButton = notificationButtons[i];
                }
            }
        }
        return notificationButton;
    }

    void initLayout(Bundle savedInstanceState, int layout) {
        super.createLayout(savedInstanceState, layout);
    }

    void showImagePickers() {
        // Hides the no-permission notice, then shows both picker buttons and tints them with
        // textColor.
        findViewById(R.id.sm_no_permission).setVisibility(View.GONE);

        ImageButton imageButton = findViewById(R.id.takePictureFromGallery);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setColorFilter(textColor);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_PICK on the external image collection returns the chosen item's content
                // Uri in data.getData().
                Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                startActivityForResult(galleryIntent, RESULT_LOAD_FROM_GALLERY);
            }
        });

        imageButton = findViewById(R.id.takePictureFromCamera);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setColorFilter(textColor);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                // When no app handles image capture, the click does nothing.
                if (cameraIntent.resolveActivity(getPackageManager()) != null) {

                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A MediaStore entry is created first so the camera can write a full-size
                    // image there. If the insert returns null, the capture uses RESULT_GET_NEW_IMG
                    // and only the bitmap returned in the extras can be used.
                    imageUri = createImageUri();

                    if (imageUri != null) {
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                        startActivityForResult(cameraIntent, RESULT_GET_FROM_URI);
                    } else {
                        startActivityForResult(cameraIntent, RESULT_GET_NEW_IMG);
                    }
                }
            }
        });
    }

    /**
     * Inserts an image entry carrying only a MIME type into external storage. It returns the new
     * Uri, or null when the provider does not create the entry.
     */
    Uri createImageUri() {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        return getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // A cancelled or failed picker changes nothing, so any earlier bitmap, preview and
            // buttons stay as they were.
            if (resultCode == Activity.RESULT_OK) {
                ImageView imageView = findViewById(R.id.imgView);

                switch (requestCode) {
                    case RESULT_LOAD_FROM_GALLERY:
                        final Uri selectedImage = data.getData();
                        bitmap = loadBitmapFromUri(selectedImage);
                        break;

                    case RESULT_GET_FROM_URI:
                        // Reads the image the camera wrote to imageUri; the Uri survives
                        // recreation through the saved state.
                        bitmap = loadBitmapFromUri(imageUri);
                        break;

                    case RESULT_GET_NEW_IMG:
                        // The camera only returned a thumbnail in the extras
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            // The extra's value is cast to Bitmap and shown as is, without the
                            // orientation handling loadBitmapFromUri applies.
                            bitmap = (Bitmap) extras.get("data");
                        }
                        break;
                }

                // After any successful result both pickers are hidden, whether or not a bitmap was
                // obtained.
                ImageButton imageButton = findViewById(R.id.takePictureFromGallery);
                imageButton.setVisibility(View.GONE);
                imageButton = findViewById(R.id.takePictureFromCamera);
                imageButton.setVisibility(View.GONE);

                // The preview is shown only when a bitmap was obtained.
                if(bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception ex) {
            // Any exception while reading the result is logged and not rethrown, so the activity
            // stays open.
            SMLog.e("SM_SDK", ex.getMessage(), ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == getResources().getInteger(R.integer.sm_permission_request_write_external_storage)) {
            // Only the first grant result is checked, matching the single permission requested in
            // onCreate. On refusal, showImagePickers is not called.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImagePickers();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean ret = true;
        int itemId = item.getItemId();
        // The up button counts as a cancel: the cancel event is sent before the activity finishes.
        if (itemId == android.R.id.home) {
            sendCancelEvent();
            finish();
        } else if (itemId == R.id.sm_action_response_validation) {
            // Validation does nothing without both a resolved button and a message.
            if (notificationButton != null && inAppMessage != null) {
                String txtEntered = ((TextView) findViewById(R.id.textField)).getText().toString();
                SMEventMedia event = null;
                // Action 8 sends text through sendEvent, and 9 sends the compressed picture
                // through sendMedia. Action 10 sends media (with the text) when a picture exists
                // and a text-only event otherwise. For example, action 10 with text "ok" and no
                // bitmap sends a text event through sendEvent, while empty text and no bitmap
                // sends nothing.
                switch(notificationButton.action) {
                    case(8): {
                        if (!TextUtils.isEmpty(txtEntered)) {
                            event = new SMEventMedia(notificationButton.id, inAppMessage.messageId, inAppMessage.logicalType, inAppMessage.customData, notificationButton.data, txtEntered);
                            getWebServiceManager().sendEvent(event);
                        }
                        }
                        break;
                    case(9): {
                        if (bitmap != null) {
                            event = new SMEventMedia(notificationButton.id, inAppMessage.messageId, inAppMessage.logicalType, inAppMessage.customData, notificationButton.data, createBitmapHelper().compressToBytes(bitmap));
                            getWebServiceManager().sendMedia(event);
                        }
                    }
                    break;
                    case(10): {
                        if (!TextUtils.isEmpty(txtEntered) || bitmap != null) {
                            if(bitmap == null) {
                                event = new SMEventMedia(notificationButton.id, inAppMessage.messageId, inAppMessage.logicalType, inAppMessage.customData, notificationButton.data, txtEntered);
                                getWebServiceManager().sendEvent(event);
                            } else {
                                event = new SMEventMedia(notificationButton.id, inAppMessage.messageId, inAppMessage.logicalType, inAppMessage.customData, notificationButton.data, createBitmapHelper().compressToBytes(bitmap), txtEntered);
                                getWebServiceManager().sendMedia(event);
                            }
                        }
                    }
                    break;
                }

                // The activity stays open when nothing was sent, such as empty text on action 8,
                // no picture on action 9, or any other action value, so the user can complete the
                // answer.
                if(event != null) {
                    finish();
                }

            }
        } else {
            // Other items are passed to onButtonSelected and then to the base handler, whose
            // result is returned.
            onButtonSelected(itemId);
            ret = onOptionsItemSelectedBase(item);
        }
        return ret;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null) {
            // The inflated menu is kept in the inherited menu field, and the validation icon is
            // tinted with textColor.
            getMenuInflater().inflate(R.menu.menu_response, menu);
            this.menu = menu;
            this.menu.findItem(R.id.sm_action_response_validation).getIcon().setColorFilter(textColor, PorterDuff.Mode.MULTIPLY);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back sends the same cancel event as the up button before the normal back handling runs.
        sendCancelEvent();
        callSuperOnBackPressed();
    }

    void callSuperOnBackPressed() {
        super.onBackPressed();
    }

    void sendCancelEvent() {
        // Without a resolved button and a message there is nothing to cancel, so only a debug line
        // is logged.
        if(notificationButton != null && inAppMessage != null) {
            SMEventCancel cancelEvent = createCancelEvent(notificationButton.id, inAppMessage.messageId, inAppMessage.logicalType, inAppMessage.customData, notificationButton.data);
            getWebServiceManager().sendEvent(cancelEvent);
            SMLog.i("SM_SDK", getString(R.string.sm_event_sent_cancel));
        } else {
            SMLog.d("SM_SDK", getString(R.string.sm_impossible_case));
        }
    }

    Bitmap createBitmap(Bitmap bitmap, int x, int y, int width, int height, @Nullable Matrix matrix, boolean filter) {
        return Bitmap.createBitmap(bitmap, x, y, width, height, matrix, filter);
    }

    Bitmap loadBitmap(ContentResolver contentResolver, Uri selectedImage) throws IOException {
        return MediaStore.Images.Media.getBitmap(contentResolver, selectedImage);
    }

    /**
     * Loads the full image through MediaStore, then opens a separate stream on the same Uri only
     * to read its orientation. Each step fails softly: a failed load leaves bitmap null and a
     * failed open leaves input null. Orientation comes first from EXIF and, if that yields -1,
     * from the MediaStore ORIENTATION column. For example, EXIF value 6 gives 90, so a 400x300
     * bitmap is returned as 300x400.
     */
    Bitmap loadBitmapFromUri(Uri uri) {
        InputStream input=null;
        Bitmap bitmap = null;
        ContentResolver resolver = getContentResolver();
        try {
            bitmap = loadBitmap(resolver, uri);
        } catch(Exception ex) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_bitmap), ex);
        }
        try {
            input = resolver.openInputStream(uri);
        } catch(Exception ex) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_stream), ex);
        }

        int orientation = -1;
        if(input != null) {
            orientation = readExifOrientation(input);
            try {
                // Close errors are ignored because the orientation has already been read.
                input.close();
            } catch (IOException ignored) {
            }
        }

        //If an orientation could not be found with the previous method, try to find it from DB
        if(orientation == -1) {
            orientation = queryOrientation(uri);
        }

        // If an orientation is found, rotate the bitmap
        if(bitmap != null && orientation != -1 && orientation != 0) {
            Matrix matrix = createMatrix();
            matrix.postRotate(orientation);

            // Builds a rotated copy of the whole bitmap with filtering; width and height swap for
            // 90 and 270.
            bitmap = createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Parses the stream with metadata-extractor and returns the first EXIF IFD0 directory. It
     * returns null when parsing fails or the image has no such directory.
     */
    ExifIFD0Directory readExifData(InputStream is) {
        ExifIFD0Directory exif = null;
        Metadata container = null;

        try {
            container = ImageMetadataReader.readMetadata(is);
        } catch(Exception ex) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
        }

        if(container != null) {
            exif = container.getFirstDirectoryOfType(ExifIFD0Directory.class);
        }

        return exif;
    }

    /**
     * Converts the EXIF orientation tag into clockwise degrees for the rotation matrix. A missing
     * tag, unreadable data or any value outside the four handled cases leaves -1, so the caller
     * falls back to MediaStore.
     */
    int readExifOrientation(InputStream is) {
        int orientation = -1;
        ExifIFD0Directory exif = null;
        try {
            exif = readExifData(is);

            // If a rotation has been defined with EXIF (tag 274), read it
            if(exif != null && exif.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
                try {
                    switch (exif.getInt(ExifIFD0Directory.TAG_ORIENTATION)) {
                        case (3): {
                            //Rotate 180°
                            orientation = 180;
                        }
                        break;

                        case (6): {
                            //Rotate 90° right
                            orientation = 90;
                        }
                        break;

                        case (8): {
                            //Rotate 90° left
                            orientation = 270;
                        }
                        break;

                        case (1): {
                            //Normal, no rotation
                            orientation = 0;
                        }
                        break;
                    }
                } catch (Exception ex) {
                    SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
                }
            }
        } catch(Exception ex) {
            SMLog.e("SM_SDK", getString(R.string.sm_error_get_exif), ex);
        }

        return orientation;
    }

    /**
     * Reads MediaStore's ORIENTATION column for the Uri and uses it only when exactly one row
     * comes back; otherwise it returns -1. The cursor is closed on both branches, and a null
     * cursor also yields -1.
     */
    int queryOrientation(Uri uri) {
        int orientation = -1;
        String[] projection = { MediaStore.Images.ImageColumns.ORIENTATION };
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if(cursor != null && cursor.getCount() == 1) {
            cursor.moveToFirst();
            // The column already holds degrees, so unlike the EXIF path no mapping is needed.
            orientation = cursor.getInt(0);
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }

        return orientation;
    }

}
