package com.zallato.tongqu.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.ui.frag.HuiguFrag;
import com.zallato.tongqu.ui.frag.HuodongFrag;
import com.zallato.tongqu.ui.frag.MineFrag;
import com.zallato.tongqu.util.CommonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with three bottom tabs. Each tab's fragment is created on first use, then hidden and
 * shown rather than replaced.
 */
public class LauncherActy extends FragmentActivity implements android.view.View.OnClickListener {
	View huodongNav, huiguNav, mineNav, preSelctNav;
	View reviewMsgDoc, mineMsgDoc;
	Fragment huodongFrag, huiguFrag, mineFrag;
	Fragment preFrag;
	/**
	 * -1 means back has not been pressed yet.
	 */
	long preSysMillisec = -1;
	TongquApplication mApp;
	/**
	 * Set false on every resume and true on destroy.
	 */
	public static boolean isTongquQuit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acty_launcher);
		mApp = (TongquApplication) getApplication();
		setupviews();
		// Pending update info is stored as JSON. A malformed value or a missing key means no
		// dialog is shown.
		String updateInfoStr = mApp.getShprf().getString("updateInfo", null);
		if (updateInfoStr != null) {
			try {
				JSONObject updateInfo = new JSONObject(updateInfoStr);
				String description = updateInfo.getString("description");
				String fileSize = updateInfo.getString("fileSize");
				CommonUtil.showTapDialog(this, CommonUtil.DIAOG_TYPE_APPUPDT, new String[] { description, fileSize });
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void setupviews() {
		huodongNav = findViewById(R.id.huodong_nav);
		huiguNav = findViewById(R.id.huigu_nav);
		mineNav = findViewById(R.id.mine_nav);
		huodongNav.setOnClickListener(this);
		huiguNav.setOnClickListener(this);
		mineNav.setOnClickListener(this);
		// Runs onClick so the activity tab starts selected and preSelctNav and preFrag are set.
		huodongNav.performClick();
		reviewMsgDoc = findViewById(R.id.huigu_doc);
		mineMsgDoc = findViewById(R.id.mine_doc);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isTongquQuit = false;
		dealMsgCount();
		// The notification extra is removed after handling, so later resumes do not open the
		// target screen again.
		if (getIntent().hasExtra("notifyContentId")) {
			int type = getIntent().getIntExtra("type", 0);
			Intent itt = new Intent();
			if (type == CommonUtil.TYPE_MSG_PUBLISH_ACTY) {
				itt.putExtra("huodongId", getIntent().getStringExtra("notifyContentId"));
				itt.setClass(this, HuodongDetailActy.class);

			} else if (type == CommonUtil.TYPE_MSG_EDIT_ACTY) {
				itt.putExtra("huodongId", getIntent().getStringExtra("notifyContentId"));
				itt.setClass(this, MineHuodongActy.class);
			} else if (type == CommonUtil.TYPE_MSG_CONSULT) {
				itt.putExtra("huodongId", getIntent().getStringExtra("notifyContentId"));
				itt.setClass(this, MineConsultActy.class);
			}
			startActivity(itt);
			getIntent().removeExtra("notifyContentId");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isTongquQuit = true;
	}

	private void dealMsgCount() {
		// Both badges are hidden first, so old counts clear when the stored messages are missing
		// or zero.
		reviewMsgDoc.setVisibility(View.GONE);
		mineMsgDoc.setVisibility(View.GONE);
		String userMsgListStr = mApp.getShprf().getString("userMsgs", null);
		if (userMsgListStr != null) {
			try {
				JSONArray userMsgList = new JSONArray(userMsgListStr);
				int len = userMsgList.length();
				int countMine = 0;
				for (int i = 0; i < len; i++) {
					JSONObject userMsgData = userMsgList.getJSONObject(i);
					int type = userMsgData.getInt("type");
					int count = userMsgData.getInt("msgCount");
					// Edit and consult counts add up to the Mine badge number; publish-review
					// counts only show the review dot.
					if (CommonUtil.TYPE_MSG_EDIT_ACTY == type) {
						countMine += count;
					} else if (CommonUtil.TYPE_MSG_CONSULT == type) {
						countMine += count;
					} else if (CommonUtil.TYPE_MSG_PUBLISH_REVIEW == type && count > 0) {
						reviewMsgDoc.setVisibility(View.VISIBLE);
					}
				}
				if (countMine > 0) {
					String countMineStr = countMine + "";

					TextView msgCountTv = (TextView) mineMsgDoc.findViewById(R.id.mine_msgcount);
					msgCountTv.setVisibility(View.VISIBLE);
					mineMsgDoc.findViewById(R.id.mine_msgcount_).setVisibility(View.GONE);
					// Counts above 99 use the separate mine_msgcount_ view, e.g. 120 shows "99+".
					if (countMine > 99) {
						countMineStr = "99+";
						msgCountTv.setVisibility(View.GONE);
						msgCountTv = (TextView) mineMsgDoc.findViewById(R.id.mine_msgcount_);
						msgCountTv.setVisibility(View.VISIBLE);
					}
					mineMsgDoc.setVisibility(View.VISIBLE);
					msgCountTv.setText(countMineStr);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Tapping the tab that is already selected does nothing.
		if (preSelctNav != v) {
			// The Mine tab needs a login. Without one the login screen opens and the selected tab
			// stays unchanged.
			if ((v == mineNav) && (!CommonUtil.isLogin(mApp))) {
				goToRegisterLogin();
			} else {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The previous fragment is hidden in its own transaction; ft is replaced before
				// any add below.
				if (preFrag != null) {
					ft.hide(preFrag);
					ft.commitAllowingStateLoss();
				}
				if (v == huodongNav) {
					if (huodongFrag == null) {
						huodongFrag = new HuodongFrag();
						ft = getSupportFragmentManager().beginTransaction();
						ft.add(R.id.frame_content, huodongFrag);
						ft.commitAllowingStateLoss();
					} else {
						switchFrag(huodongFrag);
					}
					// preFrag tracks the visible fragment so the next switch can hide it.
					preFrag = huodongFrag;
				} else if (v == huiguNav) {
					if (huiguFrag == null) {
						huiguFrag = new HuiguFrag();
						ft = getSupportFragmentManager().beginTransaction();
						ft.add(R.id.frame_content, huiguFrag);
						ft.commitAllowingStateLoss();
					} else {
						switchFrag(huiguFrag);
					}
					preFrag = huiguFrag;
				} else if (v == mineNav) {
					if (mineFrag == null) {
						mineFrag = new MineFrag();
						ft = getSupportFragmentManager().beginTransaction();
						ft.add(R.id.frame_content, mineFrag);
						ft.commitAllowingStateLoss();
					} else {
						switchFrag(mineFrag);
					}
					preFrag = mineFrag;
				}
				v.setBackgroundResource(R.color.navbar_selct_bg);
				if (preSelctNav != null) {
					preSelctNav.setBackgroundResource(R.color.navbar_norml_bg);
				}
				preSelctNav = v;
			}
		}
	}

	/**
	 * onActivityResult matches this code to know it is returning from login.
	 */
	private static final int reqstLogin = 1;

	public void goToRegisterLogin() {
		Intent itt = new Intent();
		itt.setClass(this, RegisterLoginActy.class);
		startActivityForResult(itt, reqstLogin);
		overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	private void switchFrag(Fragment frag) {
		FragmentManager fragManager = getSupportFragmentManager();
		FragmentTransaction ft = fragManager.beginTransaction();
		ft.show(frag);
		try {
			ft.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
		}
	}

	@Override
	public void onBackPressed() {
		// uptimeMillis is monotonic, so changes to the wall clock do not affect the 2000 ms
		// window. Presses at 5000 and 6500 exit; presses at 5000 and 7500 only reset the window.
		long currSysMillsec = SystemClock.uptimeMillis();
		if ((preSysMillisec != -1) && (currSysMillsec - preSysMillisec < 2000)) {
			super.onBackPressed();
		} else {
			Toast.makeText(this, "再按一下退出程序", Toast.LENGTH_SHORT).show();
			preSysMillisec = currSysMillsec;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After login returns, this selects Mine if the user is logged in and the activity tab
		// otherwise, going through onClick's login check.
		if (requestCode == reqstLogin) {
			if (CommonUtil.isLogin(mApp)) {
				mineNav.performClick();
			} else {
				huodongNav.performClick();
			}
		}
	}
}
