/*
 * On the first resume, it creates a temporary JPEG file and exposes it through a FileProvider URI.
 * It then opens a chooser listing every camera app, each told to write into that URI, and every
 * image picker. onActivityResult keeps the camera's output URI or replaces it with the picker's
 * returned URI, validates it by MIME type or file extension, and loads it into the CropImageView.
 * Pressing save crops, scales and compresses the image into the external cache. firstTime,
 * photoPath and photoUri are kept in the instance state, so a recreated activity neither reopens
 * the chooser nor loses the URI the camera is writing to.
 */
package com.alroto.handheld;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

import com.lionsgate.norvefen.R;
import com.alroto.android.starzcommon.reporting.tealium.EventStreamScreen;
import com.alroto.android.starzcommon.util.AppUtils;
import com.alroto.handheld.reporting.EventStream;
import com.theartofdev.edmodo.cropper.CropImageView;

import app.analytics.AnalyticsHelper;
import app.analytics.ScreenId;

import app.dialog.BaseMessageDialog;

import app.dialog2.DrawableDialog;

import app.filterdrawer.ToolbarHelper;

import app.login.BaseStarzActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Lets the user pick a camera or gallery image, crop it and save it as a JPEG. It finishes with
 * result 200 and an "image_url" extra, or with 201 when cancelled, when no photo URI is
 * available or when the image could not be saved.
 */
public class ImageChooserActivity extends BaseStarzActivity implements View.OnClickListener {

   /**
    * Absolute path of the temp file handed to the camera; it is saved and restored with the
    * instance state.
    */
   public String photoPath;
   /**
    * Holds the camera's output URI from onResume until a picker result replaces it with the
    * returned data URI. onActivityResult crops whichever one is present.
    */
   public Uri photoUri;

   /**
    * Set true in onCreate and false once the chooser is started. onRestoreInstanceState overwrites
    * it with the saved value, so the chooser opens once per activity lifetime even across
    * recreation.
    */
   public boolean firstTime;

   public CropImageView cropImageView;
   /**
    * Consulted only when the content resolver reports no MIME type. Matching ignores case, so
    * "PHOTO.JPG" passes.
    */
   public String[] imageExtensions = new String[] { "jpg", "jpeg", "png", "bmp" };
   public String[] imageMimeTypes = new String[] { "image/jpg", "image/jpeg", "image/png", "image/bmp" };

   @Override
   public ToolbarHelper createDialogHelper() {
      ToolbarHelper dialogHelperBuilder = new ToolbarHelper(this, true);
      // The toolbar is shown only on tablets.
      dialogHelperBuilder.showToolbar = AppUtils.isTabletDevice(this);
      dialogHelperBuilder.title = getString(R.string.edit_image).toUpperCase();
      return dialogHelperBuilder;
   }

   /**
    * Attached by provideListener to the invalid-image dialog. Dismissing that dialog ends the
    * activity without calling setResult here, so the caller gets whatever result was last set,
    * RESULT_CANCELED if none was.
    */
   public DrawableDialog.DrawableDialogListener dialogListener = new DrawableDialog.DrawableDialogListener() {
      @Override
      public void onDismissed(DrawableDialog dialog2) {
         DrawableDialog dialog = (DrawableDialog)dialog2;
         finish();
      }
   };

   public final void showInvalidImageError() {
      Resources res = getResources();
      String title = res.getString(R.string.invalid_image);
      String details = res.getString(R.string.you_need_to_load_a_valid_image);
      // provideListener matches the "IMG_CHOOSE_ERR" tag to attach dialogListener.
      DrawableDialog.showTypedMessage(title, details, "IMG_CHOOSE_ERR", this);
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      AppUtils.describeIntent(data);
      Objects.toString(photoUri);
      // Only the chooser's request is handled; this code must equal the one passed to
      // startActivityForResult in onResume.
      if (requestCode == RequestCodes.of(16)) {
         if (resultCode == Activity.RESULT_OK) {
            // A picker returns its URI in data. A camera given EXTRA_OUTPUT usually returns no
            // data, so photoUri keeps the FileProvider URI set in onResume.
            if (data != null && data.getData() != null) {
               photoUri = data.getData();
            }
            Objects.toString(photoUri);
            // Null when the temp file could not be created and the result carried no URI either.
            if (photoUri == null) {
               setResult(201);
               finish();
            } else {
               cropImageView.setOnSetImageUriCompleteListener(new CropImageView.OnSetImageUriCompleteListener() {

                  @Override
                  public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
                  }
               });

               // check mime type
               boolean valid = false;
               // Any reported MIME type decides on its own: image/gif is rejected even if the path
               // ends in .jpg, because the extension is not checked once a type exists.
               String mimeType = getContentResolver().getType(photoUri);
               if (mimeType != null) {
                  for (String m : imageMimeTypes) {
                     if (m.equalsIgnoreCase(mimeType)) {
                        valid = true;
                        break;
                     }
                  }
               } else {
                  // no mime type, check extension
                  String val = photoUri.getLastPathSegment();
                  // The extension is the text after the last dot: "IMG_01.PNG" gives "PNG", which
                  // matches. A dot at position 0 (".png") or at the very end ("photo.") counts as
                  // no extension.
                  int pos = val.lastIndexOf(".");

                  if (pos > 0 && (pos + 1) < val.length()) {
                     String ext = val.substring(pos + 1);
                     for (String e : imageExtensions) {
                        if (e.equalsIgnoreCase(ext)) {
                           valid = true;
                           break;
                        }
                     }
                  } else {
                     // nothing to check against, accept it
                     valid = true;
                  }
               }

               if (valid) {
                  // Loads in the background; completion goes to the empty listener registered
                  // above.
                  cropImageView.setImageUriAsync(photoUri);
               } else {
                  // The activity does not finish here; it finishes when this error dialog is
                  // dismissed.
                  showInvalidImageError();
               }
            }
         } else  {
            // Any non-OK result, such as backing out of the chooser, returns 201.
            setResult(201);
            finish();
         }
      }
   }

   @Override
   public void onClick(View v) {
      if (v.getId() == R.id.save_btn) {
         Intent intent = new Intent();

         Bitmap croppedBitmap = cropImageView.getCroppedImage();
         if (croppedBitmap != null) {
            croppedBitmap.getWidth();
            croppedBitmap.getHeight();
         }

         if (croppedBitmap == null) {
            // A null crop shows the same invalid-image dialog, which finishes the activity when
            // dismissed.
            showInvalidImageError();
            return;
         }

         // getExternalCacheDir returns null when external storage is unavailable. file then stays
         // null, the FileOutputStream constructor throws, the catch below absorbs it and the
         // result is 201.
         File cacheDir = getExternalCacheDir();
         File file = null;
         if (cacheDir != null) {
            // The fixed name means each save overwrites the previous result file.
            file = new File(cacheDir.getPath(), "croppedImageResult.jpg");
         }

         // scale down to at most 800 px wide, keeping the aspect ratio
         double width = croppedBitmap.getWidth();
         double height = croppedBitmap.getHeight();
         double maxWidth = 800;
         // Example: a 1600x1200 crop becomes 800x600 (800 / 1600 * 1200), with the height
         // truncated to an int. A 640-pixel-wide crop is left as it is.
         if (width > maxWidth) {
            croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, 800, (int) (maxWidth / width * height), false);
         }

         boolean saved = false;
         try {
            // lower the JPEG quality until the image fits in 500000 bytes
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int quality = 100;
            // This first pass at quality 100 is kept if it already fits.
            croppedBitmap.compress(format, 100, byteArrayOutputStream);
            int size;
            // Each retry resets the buffer and re-encodes 5 points lower. The qualities tried are
            // 100, 95, ..., 10, at most 19 encodings, and the loop stops as soon as one fits in
            // 500000 bytes.
            for (size = byteArrayOutputStream.size(); size > 500000 && quality > 10; size = byteArrayOutputStream.size()) {
               try {
                  byteArrayOutputStream.flush();
                  byteArrayOutputStream.reset();
               } catch (IOException e) {
               }
               quality -= 5;
               croppedBitmap.compress(format, quality, byteArrayOutputStream);
            }
            // Still too large at quality 10, so nothing is written and saved stays false.
            if (size > 500000) {
               byteArrayOutputStream = null;
            }

            if (byteArrayOutputStream != null) {
               // The stream is closed even if write throws. A write failure skips saved = true and
               // leads to result 201.
               FileOutputStream fileOutputStream = new FileOutputStream(file);
               try {
                  fileOutputStream.write(byteArrayOutputStream.toByteArray());
                  fileOutputStream.flush();
               } finally {
                  fileOutputStream.close();
               }
               saved = true;
            }
         } catch (Exception ex) {
         }

         if (!saved) {
            setResult(201);
            finish();
            return;
         }

         if (file != null) {
            file.length();
         }
         // The caller receives an absolute file path, not a content URI.
         intent.putExtra("image_url", file.getAbsolutePath());

         setResult(200, intent);
         finish();
         return;
      } else if (v.getId() == R.id.cancel_btn) {
         setResult(201);
         finish();
         return;
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.image_chooser);

      cropImageView = (CropImageView)findViewById(R.id.cropImageView);
      findViewById(R.id.save_btn).setOnClickListener(this);
      findViewById(R.id.cancel_btn).setOnClickListener(this);

      // Set on every creation. On recreation, onRestoreInstanceState runs after onCreate and
      // replaces it with the saved value.
      firstTime = true;
   }

   @Override
   public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);

      firstTime = savedInstanceState.getBoolean("FIRST_TIME");
      photoPath = savedInstanceState.getString("PHOTO_PATH");
      // Restored because the camera may have been writing to this URI while the activity was
      // destroyed.
      photoUri = savedInstanceState.getParcelable("PHOTO_URI");
   }

   @Override
   public void onResume() {
      super.onResume();

      reloadForUser("ImageChooserActivity", false);

      final EventStream gas = EventStream.getInstance();
      gas.sendViewedScreenEvent(EventStreamScreen.image_editor);
      AnalyticsHelper.getInstance()
         .sendScreenViewEvent(ScreenId.image_editor, false, null);

      if (firstTime) {
         firstTime = false;

         Objects.toString(photoUri);

         Uri outputUri = null;
         File photoFile = null;
         try {
            // Timestamped prefix. createTempFile adds a unique part and the ".jpg" suffix in the
            // app's external Pictures directory.
            String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
            photoFile = File.createTempFile(imageFileName, ".jpg",
               getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            photoPath = photoFile.getAbsolutePath();
         } catch (IOException ex) {
            // the camera gets no output location then
         }
         // If the file could not be created, camera intents go out without EXTRA_OUTPUT, and the
         // result URI has to come from the returned data.
         if (photoFile != null) {
            // The authority must match the FileProvider declared for the app. A content URI lets
            // the camera app write into a file it cannot reach by path.
            photoUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
            Objects.toString(photoUri);
            photoFile.toString();
            outputUri = photoUri;
         }

         Intent chooserIntent = null;

         List<Intent> intents = new ArrayList<Intent>();

         PackageManager packageManager = getPackageManager();

         Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
         List<ResolveInfo> list = packageManager.queryIntentActivities(captureIntent, 0);
         // One explicit intent per camera activity, so each appears as its own entry carrying the
         // same EXTRA_OUTPUT.
         for (ResolveInfo resInfo : list) {
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName,
               resInfo.activityInfo.name));
            intent.setPackage(resInfo.activityInfo.packageName);
            if (outputUri != null) {
               intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            }
            intents.add(intent);
         }

         Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
         galleryIntent.setType("image/*");
         list = packageManager.queryIntentActivities(galleryIntent, 0);
         for (ResolveInfo resInfo : list) {
            Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(resInfo.activityInfo.packageName,
               resInfo.activityInfo.name));
            intent.setPackage(resInfo.activityInfo.packageName);
            intents.add(intent);
         }

         // The base chooser target is the system documents UI if present, otherwise the last
         // intent collected. For example, with two cameras and one gallery and no documents UI,
         // the gallery is the base and the two cameras become extra entries. It is removed from
         // the list so it is not offered twice.
         chooserIntent = intents.get(intents.size() - 1);
         for (Intent i : intents) {
            if (i.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
               chooserIntent = i;
               break;
            }
         }
         intents.remove(chooserIntent);

         chooserIntent = Intent.createChooser(chooserIntent, getString(R.string.select_source));
         chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[intents.size()]));

         startActivityForResult(chooserIntent, RequestCodes.of(16));
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // All three values are stored so that onRestoreInstanceState can bring them back after a
      // recreation mid-capture.
      outState.putBoolean("FIRST_TIME", firstTime);
      outState.putString("PHOTO_PATH", photoPath);
      outState.putParcelable("PHOTO_URI", photoUri);

      super.onSaveInstanceState(outState);
   }

   @Override
   public BaseMessageDialog.DismissListener<?> provideListener(BaseMessageDialog dialog) {
     // Only the invalid-image dialog gets dialogListener; other dialogs fall through to the base
     // class.
     if (dialog instanceof DrawableDialog && "IMG_CHOOSE_ERR".equals(dialog.getTag())) {
         return dialogListener;
      }
      return super.provideListener(dialog);
   }
}
