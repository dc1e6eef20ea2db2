/*
 * Shows the signed-in user's profile from the MineInfoCach singleton and lets them change it. Text
 * fields are edited in EditMineInfoActy, and onResume redraws them from the cache. The avatar is
 * changed in steps: a popup offers gallery (request 1) or camera (request 2), both go to a square
 * crop (request 3), and the cropped bitmap is kept in photoPicked until confirmChangeNick uploads
 * it and saves the new picture id. A separate block of admin buttons is shown only to admins, and
 * each admin handler checks isAdmin again.
 */
package com.zallato.tongqu.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.CommonUtil.OnPicLoadDone;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.FileUtil;
import com.zallato.tongqu.util.ImageBmpLoadUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;
import com.zallato.tongqu.util.TimeHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MineInfoActy extends TqBaseActy{
	
	TextView nacknameTv;
	TextView emailTv;
	TextView childBirthTv;
	ImageView mineImgnack;
	TongquApplication mApp;
	/**
	 * Set once in onCreate; every admin click handler returns early while it is false.
	 */
	boolean isAdmin=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_mine_info);
		mApp=(TongquApplication)getApplication();
		setupViews();
		
		// True only when the cached phone equals one of two fixed values; for everyone else the
		// admin layout is removed with GONE.
		isAdmin=MineInfoCach.getInstance().getPhone().equals("10000000001") ||
				MineInfoCach.getInstance().getPhone().equals("10000000002")?
				true:false;
		if(!isAdmin){
			findViewById(R.id.adminOpLyt).setVisibility(View.GONE);
		}
	}
	
	private void setupViews(){
		nacknameTv=(TextView)findViewById(R.id.nickname);
		emailTv=(TextView)findViewById(R.id.email);
		childBirthTv=(TextView)findViewById(R.id.child_birth);
		mineImgnack=(ImageView)findViewById(R.id.mine_imgnack);
		
		// Avatar size is 22% of screen width, rounded by adding 0.5 before truncating: a 1080 px
		// width gives 237.6 + 0.5 = 238.1, so 238 px. A null bitmap falls back to the upload
		// placeholder.
		CommonUtil.dealImgPic(MineInfoCach.getInstance().getNickPicId(), new OnPicLoadDone() {
				@Override
				public void onPicLdDone(String fileId, Bitmap showImgBmp) {
					if(showImgBmp==null){
						mineImgnack.setImageResource(R.drawable.upload_avatar);
					}else{
						mineImgnack.setImageBitmap(showImgBmp);
					}
				}
		},mApp,(int)(0.22 * mApp.getScreenWidth() +0.5), false);
		
	}
	
 @Override
protected void onResume() {
	super.onResume();
	// Runs on every return to this screen, so values saved elsewhere into MineInfoCach show up
	// without restarting the activity.
	nacknameTv.setText(MineInfoCach.getInstance().getNickname());
	emailTv.setText(MineInfoCach.getInstance().getEmail()==null?"未填写":MineInfoCach.getInstance().getEmail());
	// A missing birth date shows the "not filled" placeholder; otherwise the cached string is
	// parsed as a long and formatted by TimeHelper.
	childBirthTv.setText(MineInfoCach.getInstance().getChildBirth()==null?
			"未填写" : TimeHelper.longFomatTime(Long.parseLong(MineInfoCach.getInstance().getChildBirth())));
	
}

	/**
	 * A view with no tag is treated as the avatar and opens the picture-source popup. Tagged views
	 * open the editor with the tag and the text currently shown. This can be the "not filled"
	 * placeholder, and a tag other than the three known ones sends a null orgValue.
	 */
	public void onEditInfoClick(View view) {
		if(view.getTag()==null){
			showPicPopWindow(mineImgnack);
		}else{
			String tag=view.getTag().toString();
			Intent itt=new Intent();
			itt.setClass(this, EditMineInfoActy.class);
			itt.putExtra("tag", tag);
			String orgValue=null;
			if(tag.equals("nackname")){
				orgValue=nacknameTv.getText().toString();
			}else if(tag.equals("email")){
				orgValue=emailTv.getText().toString();
			}else if(tag.equals("child_birth")){
				orgValue=childBirthTv.getText().toString();
			}
			itt.putExtra("orgValue", orgValue);
			this.startActivity(itt);
		}
		
	}
	
	/*--------------- start below is mine nickname related operate---------------*/
	PopupWindow popupWindowPic;
	/**
	 * Inflated once on first use and then reused, together with popupWindowPic, by every later
	 * showPicPopWindow call.
	 */
	View popConttViewPic;

	@SuppressLint("InflateParams")
	private void showPicPopWindow(View parent) {
		if (popupWindowPic == null) {
			popConttViewPic = getLayoutInflater().inflate(
					R.layout.elemnt_choosepicsrc, null);

			popupWindowPic = new PopupWindow(popConttViewPic,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		}

		popupWindowPic.setFocusable(true);
		popupWindowPic.setOutsideTouchable(true);
		// A non-null background lets the focusable, outside-touchable popup close on outside taps
		// or back.
		popupWindowPic.setBackgroundDrawable(new BitmapDrawable());

		int ws = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		int hs = View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED);
		// The content view has not been laid out yet, so it is measured with UNSPECIFIED specs;
		// otherwise getMeasuredWidth would still be 0.
		popConttViewPic.measure(ws, hs);

		float offerNum = 1-0.5f;

		// offerNum is 0.5, so the popup moves left by half its width: a 300 px popup gives -150.5,
		// which the int cast truncates to -150. This centers the popup on the avatar's left edge.
		int xPos = (int) (-(popConttViewPic.getMeasuredWidth()
				* offerNum) - 0.5f);
		int yPos = 0;

		popupWindowPic.showAsDropDown(parent, xPos, yPos);

		popConttViewPic.findViewById(R.id.get_gallery_btn).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindowPic.dismiss();
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setType("image/*");
						startActivityForResult(intent, 1);
					}
				});
		popConttViewPic.findViewById(R.id.take_photo_btn).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						popupWindowPic.dismiss();
						// The camera writes the full image to TAKE_PIC_TMP_PATH and returns no
						// data, which is why request 2 checks for that file rather than the
						// intent.
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(FileUtil.TAKE_PIC_TMP_PATH)));
						startActivityForResult(intent, 2);
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// resultCode is not read. A cancelled pick arrives with null data and is skipped by the
		// check below.
		if (requestCode == 1) {// 相册
			if (data != null) {
				Uri selectedImage = data.getData();
				startPhotoZoom(selectedImage, 100);
			}

		} else if (requestCode == 2) {// 拍照
			File file = new File(FileUtil.TAKE_PIC_TMP_PATH);
			if (file.exists()) {
				startPhotoZoom(Uri.fromFile(new File(FileUtil.TAKE_PIC_TMP_PATH)),
						100);
			}
		} else if (requestCode == 3) {// 裁剪后
			// The temporary camera file is no longer needed once cropping returns, so it is
			// deleted for both the gallery and the camera path.
			File file = new File(FileUtil.TAKE_PIC_TMP_PATH);
			if (file.exists()) {
				file.delete();
			}

			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// The crop activity returns the bitmap itself under "data" because
					// startPhotoZoom asked for return-data. photoPicked must be set here before
					// confirmChangeNick can save it.
					photoPicked = bundle.getParcelable("data");
					if (photoPicked != null) {
						CommonUtil.showTapDialog(MineInfoActy.this,CommonUtil.DIAOG_TYPE_UDP_NICK,null);
					}
				}
			}
		}
	}

	// 裁剪后的图片
	Bitmap photoPicked;


	/**
	 * 裁剪图片方法实现
	 * 
	 */
	private void startPhotoZoom(Uri uri, int size) {
		// Asks for a 1:1 crop scaled to size by size pixels (100 by 100 from both callers),
		// returned inline as a bitmap under request code 3.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", size);
		intent.putExtra("outputY", size);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, 3);
	}
// 用户确认更改头像
	public void confirmChangeNick() {
		// Reads photoPicked, so it depends on request 3 having stored a bitmap first. The
		// temporary name is the user id plus "tmp" inside IMAG_DOWNLD_PATH.
		String fileName = FileUtil.IMAG_DOWNLD_PATH + "/"
		+ MineInfoCach.getInstance().getUserId() + "tmp";// 上传前对头像临时命名

		FileUtil.saveNickImg(photoPicked, fileName);
		final WaittingDialog waitDilog=new WaittingDialog(MineInfoActy.this,R.style.CustomDialogStyle,"正在上传头像...");
		waitDilog.show();
		mApp.getModelCntrl().uploadFile(fileName, new NetDataDf() {
			
			@Override
			public void getNetData(JsonObjState jsonObjSt) {
				// The waiting dialog is dismissed before the error check, so it closes on failure
				// too.
				waitDilog.dismiss();
				if(dealNetErro(MineInfoActy.this)){
					return;
				}
				// The renamed file's name becomes the new nickPicId, which is both sent to the
				// server and kept locally.
				final String md5Name = FileUtil.renameNack(MineInfoCach.getInstance().getUserId()+"tmp");
				
				Map<String,String> paramsMap=new HashMap<String,String>();
				paramsMap.put("nickPicId",md5Name);
				mApp.getModelCntrl().fetchHttpData(
						DataInterctInfoUtil.NetFlagConstant.editMineInfo,paramsMap,new NetDataDf() {
							
							@Override
							public void getNetData(JsonObjState jsonObjSt) {
								if(dealNetErro(MineInfoActy.this)){
									return;
								}
								try {
									boolean isSuccess=jsonObjSt.getJsonObj().getBoolean("success");
									if(!isSuccess){
										String msg=jsonObjSt.getJsonObj().getString("msg");
										Toast.makeText(MineInfoActy.this, msg, Toast.LENGTH_SHORT).show();
									}else{
//										首先清除原图片，若不清除，直接使用原picId获取图片会从内存中获取
										ImageBmpLoadUtil.getInstance().removeCacheBmp(MineInfoCach.getInstance().getUserId());
										// The new id is written to shared preferences and to
										// MineInfoCach, so both agree before the image is
										// reloaded.
										mApp.getShprf().edit().putString("nickPicId", md5Name).commit();
										MineInfoCach.getInstance().setNickPicId(md5Name);
										CommonUtil.dealImgPic(md5Name, new OnPicLoadDone() {
											@Override
											public void onPicLdDone(String fileId,Bitmap showImgBmp) {
												if(showImgBmp==null){
													mineImgnack.setImageResource(R.drawable.upload_avatar);
												}else{
													mineImgnack.setImageBitmap(showImgBmp);
													// Stores again the id that the loader reports, in
													// case it differs from md5Name.
													mApp.getShprf().edit().putString("nickPicId", fileId).commit();
													MineInfoCach.getInstance().setNickPicId(fileId);
													
												}
											}
										},mApp,(int)(0.22 * mApp.getScreenWidth() +0.5), false);
									}

								} catch (JSONException e) {
									// A response with no boolean "success" or no "msg" lands here
									// and only shows a toast; the local avatar state is left
									// unchanged.
									Toast.makeText(MineInfoActy.this, "editMineInfo--json parse error", Toast.LENGTH_SHORT).show();
								}
							}
						},true);
			}
		});
		
	}
	/*--------------- end above is mine nickname related operate---------------*/
	
	/*--------------- start below is admin related operate---------------*/
	public void onDealEnrolledClick(View view){
		// The admin layout is only hidden, so each handler checks isAdmin itself.
		if(!isAdmin){
			return;
		}
		Intent itt=new Intent();
		// HuodongListActy serves several admin tasks; the "type" extra picks which one, here
		// replying to enrollments.
		itt.putExtra("type", CommonUtil.TYPE_REPLY_ENROLLED);
		itt.setClass(this, HuodongListActy.class);
		this.startActivity(itt);
	}
	
	public void onPublishHuodongClick(View view){
		if(!isAdmin){
			return;
		}
		Intent itt=new Intent();
		itt.setClass(this, PublishHuodongActy.class);
		this.startActivity(itt);
	}
	
	public void onEditHuodongClick(View view){
		if(!isAdmin){
			return;
		}
		Intent itt=new Intent();
		// Same list screen, opened in edit mode for existing huodong entries.
		itt.putExtra("type", CommonUtil.TYPE_EDIT_HUODONG);
		itt.setClass(this, HuodongListActy.class);
		this.startActivity(itt);
	}
	
	public void onPublishReviewClick(View view){
		if(!isAdmin){
			return;
		}
		
		Intent itt=new Intent();
		itt.setClass(this, HuodongListActy.class);
		// Same list screen, opened to publish a review.
		itt.putExtra("type",CommonUtil.TYPE_PUBLISH_REVIEW);
		this.startActivity(itt);
	}
	
	public void onRecommendHuodongClick(View view){
		if(!isAdmin){
			return;
		}
		Intent itt=new Intent();
		itt.setClass(this, HuodongListActy.class);
		// Same list screen, opened to choose entries to recommend.
		itt.putExtra("type", CommonUtil.TYPE_RECOMMEND_HUODONG);
		startActivity(itt);
	}
	
	public void onConsultReplyClick(View view){
		if(!isAdmin){
			return;
		}
		Intent itt=new Intent();
		// Consult replies use their own list screen and need no type extra.
		itt.setClass(this, ConsultRListActy.class);
		this.startActivity(itt);
	}
	/*------------------------- end above is admin related operate -----------------*/

}
