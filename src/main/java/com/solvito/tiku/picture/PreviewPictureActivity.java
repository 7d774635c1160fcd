/*
 * Shows one picture full screen, loaded from the URL in the "previewURL" extra, and makes it
 * zoomable once loading succeeds. onCreate binds the views before initData starts the load,
 * because the load listener uses them. On a completed load a PhotoViewAttacher is wired with three
 * inner listeners: a tap on the view closes the screen, each matrix change shows the displayed
 * rectangle as text, and a tap on the photo cancels the toast held in mCurrentToast, if any.
 */
package com.solvito.tiku.picture;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.GWyuan.R;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.util.Utils;
import uk.co.senab.photoview.PhotoViewAttacher;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class PreviewPictureActivity extends Activity{
    static final String PHOTO_TAP_TOAST_STRING = "Photo Tap! X: %.2f %% Y:%.2f %%";
	private PhotoViewAttacher mAttacher;

	private ImageView mImageView;

	private Toast mCurrentToast;
	private TextView mCurrMatrixTv;
	private TextView mBack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//无标题栏
		getWindow().setFormat(PixelFormat.TRANSPARENT);//透明背景
		super.onCreate(savedInstanceState);
		// The window feature and format are set above because requestWindowFeature must come
		// before setContentView.
		setContentView(R.layout.activity_preview_picture);
		initViews();
		initData();
	}

	private void initViews()
	{
		mImageView = findViewById(R.id.iv_photo);
		mCurrMatrixTv = findViewById(R.id.tv_current_matrix);
	}

	private void initData()
	{
		// The starting intent must supply the picture URL under the "previewURL" key.
		String url = getIntent().getExtras().getString("previewURL");
		//加载

		ExamApplication.imageLoader
				.displayImage(url,mImageView , Utils.options, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String s, View view) {

					}

					@Override
					public void onLoadingFailed(String s, View view, FailReason failReason) {

					}

					// The attacher is created only here, once the bitmap is shown, so zoom and
					// taps stay inactive while loading and after a failure or cancel, and
					// onDestroy finds it null in those cases.
					@Override
					public void onLoadingComplete(String s, View view, Bitmap bitmap) {
						// 设置控件的样式,将某个控件变成此类
						mAttacher = new PhotoViewAttacher(mImageView);
						mAttacher.setOnViewTapListener(new ViewTapListener());
						mAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
						mAttacher.setOnPhotoTapListener(new PhotoTapListener());
					}

					@Override
					public void onLoadingCancelled(String s, View view) {

					}
				});
	}

	private class PhotoTapListener implements PhotoViewAttacher.OnPhotoTapListener {

		@Override
		public void onPhotoTap(View view, float x, float y) {
			if (mCurrentToast != null)
				mCurrentToast.cancel();
		}

	}

	private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			// Shows the displayed image bounds as given by RectF.toString, refreshed on each zoom
			// or pan.
			mCurrMatrixTv.setText(rect.toString());
		}
	}

	private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
			finish();
			// Called right after finish to replace the default exit animation with these two.
			overridePendingTransition(R.anim.animation, R.anim.animation_right_out);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Need to call clean-up
		if (mAttacher != null) {
			mAttacher.cleanup();
		}
	}

}
