/*
 * Lets the user page through the images picked in SelectPicActivity and confirm them. onCreate
 * reads the path list and select type from the launching intent and sums the files' sizes for the
 * original-image checkbox label. It then backs a ViewPager with SectionsPagerAdapter, which builds
 * one DummySectionFragment per path. On confirm it returns a path list with RESULT_OK: either the
 * originals or, when sending pictures without the checkbox ticked, newly compressed JPEG copies.
 * The adapter and its fragments read selectedImagePath, so that list is set before the adapter is
 * attached.
 */
package com.ixmelor.smartfront.selectpic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixmelor.android.utils.BitmapUtil;
import com.ixmelor.android.utils.FileUtils;
import com.ixmelor.smartfront.MySecurityInterceptActivity;
import com.ixmelor.smartfront.R;
import com.ixmelor.smartfront.chat.util.IMConstants;

import java.io.File;
import java.util.ArrayList;

public class ImagePreviewActivity extends MySecurityInterceptActivity {
	
	private Button mOkButton;
	private TextView mTitleView;
	private CheckBox mCheckBox;
	private Button mBackButton;
	private ViewPager mViewPager;
	/**
	 * Paths passed in under SELECTEDIMAGEPATHS; this is null when the extra is absent, which is
	 * guarded when summing sizes, setting the title and counting pages.
	 */
	private ArrayList<String> selectedImagePath;
	/**
	 * Total byte size of the selected files; a file whose size lookup throws adds nothing, so the
	 * total can stay 0.
	 */
	private long mOriginImageSize = 0;
	/**
	 * Decides whether the original-image checkbox is shown and whether confirming may compress.
	 */
	private int mSelectType = SelectPicActivity.SELECT_TYPE_SENDPIC;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_preview_activity);
		
		selectedImagePath = this.getIntent().getStringArrayListExtra(SelectPicActivity.SELECTEDIMAGEPATHS);
		mSelectType = this.getIntent().getIntExtra(SelectPicActivity.SELECTTYPE, SelectPicActivity.SELECT_TYPE_SENDPIC);			
		if(selectedImagePath!= null){
			for(String imgPath : selectedImagePath){
				try {
					mOriginImageSize += FileUtils.sizeOf(new File(imgPath));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		mTitleView = (TextView)findViewById(R.id.title);
		mOkButton = (Button)findViewById(R.id.id_ok);
		mBackButton = (Button)findViewById(R.id.back);
		mCheckBox = (CheckBox)findViewById(R.id.origin_image);
		// The checkbox only matters when sending pictures; every other type returns the received
		// paths unchanged, so the box is hidden.
		if(mSelectType != SelectPicActivity.SELECT_TYPE_SENDPIC){
			mCheckBox.setVisibility(View.GONE);
		}
		mViewPager = (ViewPager)findViewById(R.id.pager);				
		// With a zero total the label keeps its layout text instead of showing a size.
		if(mOriginImageSize!=0){
			mCheckBox.setText("原图("+FileUtils.FormetFileSize(mOriginImageSize)+")");
		}
		final SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		
		if(selectedImagePath!= null){
			// The pager opens on page 0, which onPageSelected does not report, so the title is set
			// to "1/n" by hand, matching getPageTitle(0).
			mTitleView.setText("1/"+selectedImagePath.size());
		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {		
			@Override
			public void onPageSelected(int position) {
				mTitleView.setText(adapter.getPageTitle(position));
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// There are three outcomes. A non-send type returns the received list unchanged,
				// as does the send type with the checkbox ticked. The send type with the box
				// unticked compresses each image into a new file.
				if(mSelectType == SelectPicActivity.SELECT_TYPE_SENDPIC){
					if(mCheckBox.isChecked()){
						intent.putExtra(SelectPicActivity.SELECTEDIMAGEPATHS, selectedImagePath);
					}else{
						ArrayList<String> compressImagePath = new ArrayList<String>();
						for(String resPath : selectedImagePath){
							String desPath = IMConstants.ALB_LOCALPIC_PATH;
							// The suffix is the number of copies already made, so consecutive
							// successful copies in the same millisecond still get distinct names,
							// such as "..._0.jpg" and "..._1.jpg".
							String desFileName = "hxexport"+System.currentTimeMillis()+"_"+compressImagePath.size()+".jpg";
							boolean success = BitmapUtil.compressImage(resPath, desPath, desFileName);													
							// A failed compression is left out, so the returned list can be
							// shorter than the selection, or empty.
							if(success){
								compressImagePath.add(desPath+"/"+desFileName);
							}
						}
						intent.putExtra(SelectPicActivity.SELECTEDIMAGEPATHS, compressImagePath);
					}
				}else{
					intent.putExtra(SelectPicActivity.SELECTEDIMAGEPATHS, selectedImagePath);
				}
				
				setResult(RESULT_OK,intent);
				finish();
			}
		});
		mBackButton.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	
	/**
	 * Maps each pager position to the same index in selectedImagePath. getCount reports 0 for a
	 * null list, so no page is then requested.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm){
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			// The path travels in the fragment's arguments bundle, which the framework keeps when
			// it recreates the fragment.
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			args.putString(DummySectionFragment.ARG_SECTION_PATH, selectedImagePath.get(i));
			fragment.setArguments(args);
			return fragment;
		}	
		@Override
		public int getCount() {
			return selectedImagePath != null ? selectedImagePath.size() : 0;
		}	
		@Override
		public CharSequence getPageTitle(int position) {
			// Titles are 1-based, so position 2 of 5 reads "3/5".
			return (position+1) + "/" + getCount();
		}
	}
	
	/**
	 * A page that shows one image file, scaled to fit inside the screen on a black background.
	 */
	public static class DummySectionFragment extends Fragment {


		public static final String ARG_SECTION_PATH = "section_path";
		public DummySectionFragment() {
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
			int mScreenWidth = getResources().getDisplayMetrics().widthPixels;
			int mScreenHeight = getResources().getDisplayMetrics().heightPixels;
			ImageView imageView = new ImageView(getActivity());
			imageView.setBackgroundResource(R.color.black);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			String path = getArguments().getString(ARG_SECTION_PATH);	
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass decodes only the bounds into options, so a sample size can be chosen
			// before any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int sampleSize = BitmapUtil.caculateSampleSize(options, mScreenWidth, mScreenHeight);
			// Limits the decoded image to about one screen's worth of pixels; a 1080 x 1920 screen
			// gives a budget of 2,073,600.
			sampleSize = BitmapUtil.computeSampleSize(options, -1,mScreenHeight * mScreenWidth);
			options.inJustDecodeBounds = false;
			options.inSampleSize = sampleSize;			
			Bitmap bm = BitmapFactory.decodeFile(path, options);
			// Reads the picture's stored rotation angle through BitmapUtil; only a positive angle
			// rotates the bitmap before it is shown.
			int degress = BitmapUtil.readPictureDegree(path);
			if(degress > 0){
				bm = BitmapUtil.rotateBitmap(bm,degress);
			}
			imageView.setImageBitmap(bm);
			return imageView;
		}
		@Override
		public void onDestroyView() {
			// The view is handed to BitmapUtil.unbindDrawablesWithRecycle while getView still
			// returns it, before super tears it down. A garbage collection is then requested.
			View viw = getView();
			BitmapUtil.unbindDrawablesWithRecycle(viw);
			System.gc();
			super.onDestroyView();
		}	
	}	
}
