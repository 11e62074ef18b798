/*
 * A bottom-sheet dialog fragment that lets the user pick an image from the library, take a photo
 * with the camera, or clear the image. The result goes to a Listener together with the caller's
 * request key. onAttach finds the Listener in the host activity or the parent fragment.
 * onCreateDialog restores the key and options from the create arguments, or from saved state after
 * recreation. onResume wires the buttons. Results are decoded on a background task, rotated from
 * EXIF for camera photos, scaled, and then delivered.
 */
package com.mivivio.prime.utilities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;
import com.c2.comm.utilities.BottomSheetHelper;
import com.c2.comm.utilities.ImageUtilities;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PictureDialog extends DialogFragment {
	
	/**
	 * These bundle keys serve both the creation arguments and the saved instance state.
	 */
	private static final String KEY_REQUEST_KEY = "REQUEST_KEY";
	private static final String KEY_CAN_CLEAR = "CAN_CLEAR";
	private static final String KEY_HAS_REQUESTED_PERMISSION = "HAS_REQUESTED_PERMISSION";
	private static final String KEY_CURRENT_PHOTO_PATH = "CURRENT_PHOTO_PATH";

	private String mRequestKey = "";
	private boolean mCanClearImage = true;
	/**
	 * Set once the storage permission has been requested, so onResume asks at most once, even
	 * across recreation.
	 */
	private boolean hasRequestedPermission = false;
	
	private Listener mListener;
	
	/**
	 * onActivityResult uses these request codes to tell a library pick from a camera capture.
	 */
	private static final int REQUEST_IMAGE_LIBRARY = 937;
	private static final int REQUEST_IMAGE_CAMERA = 938;
	
	/**
	 * Absolute path of the temporary file the camera writes to. createImageFile sets it, and the
	 * capture result reads it back.
	 */
	private String currentPhotoPath;
	
	public static PictureDialog create(String requestKey) {
		return create(requestKey, true);
	}
	
	/**
	 * Stores the key and the clear option as fragment arguments. onCreateDialog reads them when
	 * there is no saved state.
	 */
	public static PictureDialog create(String requestKey, boolean canClear)
	{
		PictureDialog dialog = new PictureDialog();
		Bundle args = new Bundle();
		args.putString(KEY_REQUEST_KEY, requestKey);
		args.putBoolean(KEY_CAN_CLEAR, canClear);
		dialog.setArguments(args);
		return dialog;
	}
	
	private Dialog mDialog;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Saved state takes precedence over the arguments because it also holds the permission
		// flag and the photo path. Missing keys fall back to an empty key and a clearable image.
		if(savedInstanceState != null)
		{
			mRequestKey = savedInstanceState.getString(KEY_REQUEST_KEY, "");
			mCanClearImage = savedInstanceState.getBoolean(KEY_CAN_CLEAR, true);
			hasRequestedPermission = savedInstanceState.getBoolean(KEY_HAS_REQUESTED_PERMISSION, false);
			currentPhotoPath = savedInstanceState.getString(KEY_CURRENT_PHOTO_PATH);
		}
		else if(getArguments() != null)
		{
			Bundle args = getArguments();
			mRequestKey = args.getString(KEY_REQUEST_KEY, "");
			mCanClearImage = args.getBoolean(KEY_CAN_CLEAR, true);
		}
		if(getActivity() != null)
		{
			// The first value of the helper's result becomes the dialog. onResume and hide depend
			// on mDialog being set here.
			mDialog = (Dialog) BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.dialog_picture).getValue0();
		}
		
		return mDialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Click listeners are attached on each resume, after onCreateDialog has built the dialog.
		Button cancelButton = mDialog.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(view -> hide());
		
		Button libraryButton = mDialog.findViewById(R.id.libraryButton);
		libraryButton.setOnClickListener(view -> showLibrary());
		
		Button cameraButton = mDialog.findViewById(R.id.cameraButton);
		cameraButton.setOnClickListener(view -> showCamera());
		
		Button clearButton = mDialog.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(view -> clearImage());
		
		if(!mCanClearImage)
			clearButton.setVisibility(View.GONE);
		
		if(getActivity() != null)
		{
			// Devices without any camera get no camera button.
			if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
				cameraButton.setVisibility(View.GONE);
		}
		
		// READ_EXTERNAL_STORAGE is requested only when it is not granted and has not been asked
		// for yet.
		if(!hasRequestedPermission && getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			hasRequestedPermission = true;
			requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 1);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves everything onCreateDialog restores. This includes the camera file path, which is
		// needed if the fragment is recreated while the camera app is open.
		outState.putString(KEY_REQUEST_KEY, mRequestKey);
		outState.putBoolean(KEY_CAN_CLEAR, mCanClearImage);
		outState.putBoolean(KEY_HAS_REQUESTED_PERMISSION, hasRequestedPermission);
		outState.putString(KEY_CURRENT_PHOTO_PATH, currentPhotoPath);
	}
	
	private void hide()
	{
		mDialog.dismiss();
	}
	
	private void showLibrary()
	{
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, REQUEST_IMAGE_LIBRARY);
	}
	
	private void showCamera()
	{
		if(getActivity() != null)
		{
			// If the temporary file cannot be created, the camera is not launched and the tap does
			// nothing.
			File file = null;
			try {
				file = createImageFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			if (file != null) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera app gets a content Uri from the provider authority, which must match
				// the authority the FileProvider is registered under. The camera app writes the
				// full-size photo to that file.
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						FileProvider.getUriForFile(getActivity(),
								"com.mivivio.prime.provider",
								file));
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivityForResult(intent, REQUEST_IMAGE_CAMERA);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The dialog is dismissed for every result, cancelled ones included. Dismissing detaches
		// it, so the context is taken first for the decoding below.
		Context context = getContext();
		hide();
		
		// Decoding and scaling run on a background thread, so the listener is called off the main
		// thread.
		AsyncTask.execute(() -> {
			Bitmap image = null;
			if(requestCode == REQUEST_IMAGE_LIBRARY && resultCode == Activity.RESULT_OK)
			{
				// A library result decodes the returned Uri, and any failure leaves image null.
				if(context != null && data != null)
				{
					Uri uri = data.getData();
					try {
						image = ImageUtilities.getBitmapFromUri(context, uri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
			else if(requestCode == REQUEST_IMAGE_CAMERA && resultCode == Activity.RESULT_OK)
			{
				System.out.println("Decode Bitmap: " + currentPhotoPath);
				
				// A camera result decodes the file the camera app wrote. decodeFile returns null
				// if the file cannot be decoded.
				image = BitmapFactory.decodeFile(currentPhotoPath);
				
				try
				{
					ExifInterface exifInterface = new ExifInterface(currentPhotoPath);
					// Orientation 0 is the default when the tag is missing. It, and any value
					// other than the three rotations, leaves the bitmap as decoded.
					int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							image = ImageUtilities.rotateImage(image, 90, false);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							image = ImageUtilities.rotateImage(image, 180, false);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							image = ImageUtilities.rotateImage(image, 270, false);
							break;
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
			
			// The temporary full-size photo is no longer needed once decoded or cancelled.
			if(requestCode == REQUEST_IMAGE_CAMERA && currentPhotoPath != null)
				new File(currentPhotoPath).delete();
			
			// Cancelled results, unknown request codes and failed decodes end here without calling
			// the listener.
			if(image == null) return;
			
			// The image passes through ImageUtilities.scaleBitmap with a target of 1600 by 1600
			// before it is delivered.
			Bitmap scaledImage = ImageUtilities.scaleBitmap(image, 1600, 1600);
			
			mListener.onImagePicked(mRequestKey, scaledImage);
		});
	}
	
	private void clearImage()
	{
		// A null image tells the listener to clear the image for this request key.
		mListener.onImagePicked(mRequestKey, null);
		hide();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The activity is tried first, then the parent fragment. If both casts fail, the exception
		// is rethrown. A null parent fragment casts without error and leaves mListener null.
		try {
			mListener = (Listener) context;
		} catch (ClassCastException ex1) {
			try {
				mListener = (Listener) getParentFragment();
			} catch (ClassCastException ex2) {
				throw new ClassCastException("Failed to cast Value Entry Listener");
			}
		}
	}
	
	private File createImageFile() throws IOException {
		// Create an image file name
		String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
		// createTempFile adds a unique part between the prefix and .jpg, so two captures in the
		// same second still get separate files in the app's external Pictures directory.
		File image = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
		);
		
		// Remember the path so the captured photo can be decoded later
		currentPhotoPath = image.getAbsolutePath();
		return image;
	}
	
	/**
	 * The host activity or the parent fragment implements this. The image is null when the user
	 * cleared it.
	 */
	public interface Listener
	{
		void onImagePicked(String requestKey, Bitmap image);
	}
}
