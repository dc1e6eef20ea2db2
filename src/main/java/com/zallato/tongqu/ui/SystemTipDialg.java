package com.zallato.tongqu.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.ModelContrl;
import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.MineInfoCach;

import java.io.File;

/**
 * 本应用的系统提示框：
 * 版本更新提示，退出账号提示，修改头像提示，取消报名的提示，关注活动提示，修改活动提示
 * 点击退出账号，则信息都不保存
 * 
 */
public class SystemTipDialg extends Dialog{
	Context context;
	TextView contentTv;
	ModelContrl mModelCntl;
	Button confirmBtn;
	/**
	 * For the update type this row also holds the download size as its tag.
	 */
	View yesno;
	View iknow;

	/**
	 * For the update type, extra[1] must be a numeric string, or Long.parseLong throws. The edit
	 * type reads extra[0], so extra must not be null there.
	 */
	public SystemTipDialg(Context context,int theme,final int type,final String extra[]) {
		super(context,theme);
		this.context=context;
		setContentView(R.layout.dialog_system_tap);
		contentTv=(TextView)findViewById(R.id.system_tap_content);
		confirmBtn=(Button)findViewById(R.id.btn_confirm);
		TextView titleTv=(TextView)this.findViewById(R.id.system_tap_title);
		
		yesno=findViewById(R.id.systap_yesno);
		iknow=findViewById(R.id.systap_iknow);
		
		//**************通过type有不同的impl
		if(type==CommonUtil.DIAOG_TYPE_APPUPDT){
			// Lets long update notes scroll inside the text view.
			contentTv.setMovementMethod(ScrollingMovementMethod.getInstance());
			titleTv.setText("版本更新");
			StringBuilder sbContent=new StringBuilder();
			sbContent.append("检测到新版本， 是否更新？\n");
			// Without extra, only the question line is shown and no size tag is set.
			if(extra!=null){
				String updateContent=extra[0];
				long sizeL=Long.parseLong(extra[1]);
				sbContent.append("更新内容：\n");
				sbContent.append(updateContent);
				// The confirm handler reads this back through the confirm button's parent, so the
				// button must sit directly inside this row.
				yesno.setTag(sizeL);
			}
			contentTv.setText(sbContent.toString());
			yesno.setVisibility(View.VISIBLE);
		}else if(type==CommonUtil.DIAOG_TYPE_APPUPDT_NO){
			titleTv.setText("版本更新");
			contentTv.setText("已经是最新版本了(V"+CommonUtil.getVersion(context)+")");
			iknow.setVisibility(View.VISIBLE);
		}else if(type==CommonUtil.DIAOG_TYPE_QUIT_ACCOUNT){
			titleTv.setText("退出当前账号");
			yesno.setVisibility(View.VISIBLE);
			contentTv.setText("退出会清空你现有的所有记录， 确定退出？");
		}else if(type==CommonUtil.DIAOG_TYPE_UDP_NICK){
			titleTv.setText("修改头像");
			yesno.setVisibility(View.VISIBLE);
			contentTv.setText("确定修改？");
			yesno.setVisibility(View.VISIBLE);
		}else if(type==CommonUtil.DIAOG_TYPE_UNENROLL){
			titleTv.setText("活动报名");
			yesno.setVisibility(View.VISIBLE);
			contentTv.setText("该活动已经报名成功，取消报名点击确定。");
			yesno.setVisibility(View.VISIBLE);
		}else if(type==CommonUtil.DIAOG_TYPE_TIP_INTEREST){
			titleTv.setText("活动关注");
			// For this type the confirm button reads "don't remind again" and reports false to the
			// detail screen.
			confirmBtn.setText("不再提示");
			yesno.setVisibility(View.VISIBLE);
			contentTv.setText("关注后会收到该活动的相关信息的消息，同时会保存在我-报名关注的活动中");
		}else if(type==CommonUtil.DIAOG_TYPE_EDIT_ACTY){
			titleTv.setText("修改活动-管理员");
			yesno.setVisibility(View.VISIBLE);
			contentTv.setText(extra[0]);
		}
		
		setupViews(type,extra);
	}

	/**
	 * Every button dismisses the dialog before acting, and most types then call into the owning
	 * activity.
	 */
	private void setupViews(final int type,final String[] extra) {
		this.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if(type==CommonUtil.DIAOG_TYPE_APPUPDT){
					//如果下载过程中，取消按钮， 则做个标记
					CommonUtil.isCancelDownlod=true;
				}else if(type==CommonUtil.DIAOG_TYPE_TIP_INTEREST){
					//在活动详情界面按下取消时
					HuodongDetailActy huodongDetailActy=(HuodongDetailActy)context;
					dismiss();
					// Cancel still reports to the detail screen, passing true where confirm passes
					// false.
					huodongDetailActy.confirmInterest(true,null);
				}
			}
		});
		
		//I know按钮，只关闭妙窗口
		this.findViewById(R.id.btn_iknow).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		confirmBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// Starts the APK download and reacts to progress codes. -1 means done: the bar is
				// hidden, the dialog closed, the cached file set to mode 644 so the installer can
				// read it, and the install view launched with NEW_TASK because the context may not
				// be an activity. -2 shows a failure toast. 0 changes the text to a downloading
				// message, and any other value moves the seek bar. The first callback that finds
				// the bar hidden shows it and greys out and disables confirm.
				if(type==CommonUtil.DIAOG_TYPE_APPUPDT){
					//按钮变灰色， 程度条出来，直接下载直到提示安装才让点击
					CommonUtil.isCancelDownlod=false;
					final SeekBar seekB=(SeekBar)SystemTipDialg.this.findViewById(R.id.system_tap_seekbar);
					long fileSize=(Long)((View)v.getParent()).getTag();
					CommonUtil.downApk(context,fileSize, new CommonUtil.OnApkLoadProgress(){
						@Override
						public void onLoadProgress(int progress) {
							if(seekB!=null&&seekB.getVisibility()==View.GONE){
								seekB.setVisibility(View.VISIBLE);
								v.setBackgroundColor(Color.parseColor("#dedede"));
								v.setClickable(false);
							}
							if(progress==-1){
								if(seekB!=null){
									seekB.setVisibility(View.GONE);
									dismiss();
								}
								//赋予安装包文件权限
								CommonUtil.chmod("644", 
										context.getCacheDir().getAbsolutePath()+"/"+"CoCall.apk");
								Intent intent=new Intent(Intent.ACTION_VIEW);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.setDataAndType(Uri.fromFile(new File(context.getCacheDir().getAbsolutePath(), 
										"CoCall.apk")), "application/vnd.android.package-archive");
								context.startActivity(intent);
							}else if(progress==-2){
								Toast.makeText(context, "下载安装包失败...", Toast.LENGTH_LONG).show();
								dismiss();
							}else if(progress==0){
								contentTv.setText("正在下载CoCall安装包...");
							}else{
								seekB.setProgress(progress);
							}
						}
					});
				}else if(type==CommonUtil.DIAOG_TYPE_QUIT_ACCOUNT){
					//退出当前账户
					dismiss();
					TongquApplication mApp=((TongquApplication)context.getApplicationContext());
					// The logout request is sent with no parameters and no callback. Local
					// preferences, the cached profile and the user database are then cleared
					// before returning to register/login, which needs a LauncherActy context.
					mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.
							NetFlagConstant.logout, null,null,true);
					mApp.getShprf().edit().clear().commit();
					MineInfoCach.getInstance().resetMineInfo();
					mApp.getModelCntrl().clearUserDb();
					((LauncherActy)SystemTipDialg.this.context).goToRegisterLogin();
				}else if(type==CommonUtil.DIAOG_TYPE_UDP_NICK){
					MineInfoActy minInfActy=(MineInfoActy)context;
					dismiss();
					minInfActy.confirmChangeNick();
				}else if(type==CommonUtil.DIAOG_TYPE_UNENROLL){
					EnrolleInfoActy enrolleInfoActy=(EnrolleInfoActy)context;
					dismiss();
					// extra[0] is the value passed back to the enrolment screen to cancel the
					// enrolment.
					enrolleInfoActy.confirmUnEnroll(extra[0]);
				}else if(type==CommonUtil.DIAOG_TYPE_TIP_INTEREST){
					HuodongDetailActy huodongDetailActy=(HuodongDetailActy)context;
					dismiss();
					huodongDetailActy.confirmInterest(false,null);
				}else if(type==CommonUtil.DIAOG_TYPE_EDIT_ACTY){
					// The edit is committed only after the admin confirms.
					EditHuodongActy editHuodongActy=(EditHuodongActy)context;
					dismiss();
					editHuodongActy.commitEditActy();
				}
			}
		});
	}
	

}
