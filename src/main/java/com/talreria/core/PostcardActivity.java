package com.talreria.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

/**
 * A postcard: the template image handed over as "imageURL" laid over a photo that the user picks
 * and crops. The composed card is sent by e-mail as an attached PNG.
 */
public class PostcardActivity extends Activity {

	private static final String TAG = "PostcardActivity";
	private static final String CROP_ACTION = "com.android.camera.action.CROP";
	private static final int PICK_IMAGE_REQUEST = 1;
	private static final int CROP_IMAGE_REQUEST = 2;
	/** Longest side, in pixels, of a photo loaded without cropping. */
	private static final int MAX_PHOTO_SIZE = 1024;

	private ImageView photo;
	private ImageView overlay;
	private Uri photoUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.postcard);

		photo = (ImageView) findViewById(R.id.iv_photo);
		overlay = (ImageView) findViewById(R.id.overlayImage);

		String imageURL = getIntent().getStringExtra("imageURL");
		if (imageURL != null) {
			Utils.setDrawable(this, overlay, imageURL, Utils.getScreenWidth(this), Utils.getScreenHeight(this));
		}

		findViewById(R.id.btn_crop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
				pick.setType("image/*");
				startActivityForResult(Intent.createChooser(pick, getString(R.string.select_image)), PICK_IMAGE_REQUEST);
			}
		});

		// The send button is created here and added after whatever buttonLayout already holds.
		Button send = new Button(this);
		send.setText(R.string.emailButton);
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		((ViewGroup) findViewById(R.id.buttonLayout)).addView(send);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE_REQUEST) {
			// A cancelled pick leaves photoUri and the shown photo as they were.
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				photoUri = data.getData();
				crop();
			}
		} else if (requestCode == CROP_IMAGE_REQUEST) {
			Bitmap cropped = null;
			if (resultCode == RESULT_OK && data != null) {
				if (data.getExtras() != null) {
					// With return-data set, the crop screen puts the bitmap under the "data"
					// extra.
					cropped = data.getExtras().getParcelable("data");
				}
				// Some crop screens hand back a file instead of the bitmap itself.
				if (cropped == null && data.getData() != null) {
					cropped = loadPhoto(data.getData());
				}
			}
			// A cancelled or failed crop keeps the whole photo.
			photo.setImageBitmap(cropped != null ? cropped : loadPhoto(photoUri));
		}
	}

	/**
	 * Offers the picked photo to a crop screen in the card's proportions. With several crop
	 * screens the user chooses one from a list; with none the photo is used uncropped.
	 */
	private void crop() {
		final Intent crop = new Intent(CROP_ACTION);
		crop.setDataAndType(photoUri, "image/*");
		// Lets the crop screen read the picked content URI.
		crop.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		crop.putExtra("crop", "true");
		// Before layout the overlay is 0 x 0. Then no aspect ratio or output size is sent, and the
		// crop is free.
		int width = overlay.getWidth(), height = overlay.getHeight();
		if (width > 0 && height > 0) {
			crop.putExtra("aspectX", width);
			crop.putExtra("aspectY", height);
			// The bitmap comes back inside the result intent, so it is kept small.
			float scale = Math.min(1f, 600f / Math.max(width, height));
			crop.putExtra("outputX", Math.round(width * scale));
			crop.putExtra("outputY", Math.round(height * scale));
		}
		crop.putExtra("scale", true);
		crop.putExtra("return-data", true);

		final PackageManager pm = getPackageManager();
		final List<ResolveInfo> croppers = pm.queryIntentActivities(crop, 0);
		if (croppers.isEmpty()) {
			photo.setImageBitmap(loadPhoto(photoUri));
		} else if (croppers.size() == 1) {
			startCrop(crop, croppers.get(0));
		} else {
			ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(this, R.layout.crop_selector, croppers) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View v = convertView != null ? convertView
							: getLayoutInflater().inflate(R.layout.crop_selector, parent, false);
					ResolveInfo ri = getItem(position);
					((ImageView) v.findViewById(R.id.iv_icon)).setImageDrawable(ri.loadIcon(pm));
					((TextView) v.findViewById(R.id.tv_name)).setText(ri.loadLabel(pm));
					return v;
				}
			};
			new AlertDialog.Builder(this)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which indexes croppers because the adapter was built from that same
							// list.
							startCrop(crop, croppers.get(which));
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Dismissing the list keeps the photo uncropped, the same as when
							// there is no crop screen at all.
							photo.setImageBitmap(loadPhoto(photoUri));
						}
					})
					.show();
		}
	}

	private void startCrop(Intent crop, ResolveInfo cropper) {
		// A copy, so the shared crop intent keeps no component. The explicit component sends the
		// copy to the chosen crop screen only.
		Intent i = new Intent(crop);
		i.setComponent(new ComponentName(cropper.activityInfo.packageName, cropper.activityInfo.name));
		startActivityForResult(i, CROP_IMAGE_REQUEST);
	}

	/** The photo scaled down by a power of two to at most MAX_PHOTO_SIZE a side, or null. */
	private Bitmap loadPhoto(Uri uri) {
		InputStream in = null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			in = getContentResolver().openInputStream(uri);
			// This pass reads only the size. The stream cannot be rewound, so it is closed and the
			// photo is opened a second time.
			BitmapFactory.decodeStream(in, null, bounds);
			in.close();

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;
			// Integer division against a doubling sample size. For 4000 x 3000 the loop sees 4000,
			// 2000, then 1000, so inSampleSize is 4 and the bitmap is about 1000 x 750.
			while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_PHOTO_SIZE) {
				options.inSampleSize *= 2;
			}
			in = getContentResolver().openInputStream(uri);
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			Log.e(TAG, "loadPhoto", e);
			return null;
		} finally {
			// Closes whichever stream is open when an exception hits or the decode ends.
			Utils.safeClose(in);
		}
	}

	/** Draws the photo and then the template over it, at the size the card has on screen. */
	private Bitmap compose() {
		View card = findViewById(R.id.bgLayout);
		int width = card.getWidth(), height = card.getHeight();
		Drawable template = overlay.getDrawable();
		if (width <= 0 || height <= 0) {
			// Not laid out: the template's own size is used.
			width = template != null && template.getIntrinsicWidth() > 0 ? template.getIntrinsicWidth() : 600;
			height = template != null && template.getIntrinsicHeight() > 0 ? template.getIntrinsicHeight() : 400;
		}
		// ARGB_8888 takes 4 bytes a pixel, so a 1080 x 720 card needs about 3.1 MB.
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Drawable picture = photo.getDrawable();
		if (picture != null) {
			// The photo is stretched to the card size, ignoring its own aspect ratio.
			picture.setBounds(0, 0, width, height);
			picture.draw(canvas);
		}
		// Drawn second, so the template lies over the photo.
		if (template != null) {
			template.setBounds(0, 0, width, height);
			template.draw(canvas);
		}
		return result;
	}

	/** Saves the composed card as "postcard.png" and offers it to an e-mail app. */
	private void send() {
		File file = Utils.getFile(this, "postcard.png");
		// Without a file nothing is written or sent.
		if (file == null) {
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			compose().compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			Log.e(TAG, "send", e);
			// A failed write sends nothing.
			return;
		} finally {
			Utils.safeClose(out);
		}

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("image/png");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		Utils.disableThreadPolicy();
		startActivity(Intent.createChooser(sendIntent, getString(R.string.send_mail_title)));
	}
}
