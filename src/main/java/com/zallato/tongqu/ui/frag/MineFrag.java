package com.zallato.tongqu.ui.frag;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.datafilter.NetDataDf;
import com.zallato.tongqu.ui.AboutActy;
import com.zallato.tongqu.ui.AdvertActy;
import com.zallato.tongqu.ui.CertificateRefActy;
import com.zallato.tongqu.ui.FeedbackActy;
import com.zallato.tongqu.ui.MineConsultActy;
import com.zallato.tongqu.ui.MineHuodongActy;
import com.zallato.tongqu.ui.MineInfoActy;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.DataInterctInfoUtil;
import com.zallato.tongqu.util.JsonObjState;
import com.zallato.tongqu.util.MineInfoCach;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineFrag extends Fragment {

   TongquApplication mApp;
   View concernDoc;
   View consultDoc;
   ImageView mineImg;
   TextView mineNicknameTv;
   TextView minePhone;
   TextView version;
   TextView mineActy;

   @SuppressLint("InflateParams")
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // No parent is given, so any layout_* attributes on the root of frag_mine are not applied.
      View rootView = inflater.inflate(R.layout.frag_mine, null);  
      setupViews(rootView);
      return rootView;
   }

   private void setupViews(View rootView) {
      // This runs from onCreateView, where getActivity() is attached. The click handlers below
      // also call getActivity() and rely on it.
      mApp = (TongquApplication) getActivity().getApplication();
      this.concernDoc = rootView.findViewById(R.id.concern_doc);
      this.consultDoc = rootView.findViewById(R.id.consult_doc);
      
      mineImg = (ImageView) rootView.findViewById(R.id.mine_img);
      mineNicknameTv = (TextView) rootView.findViewById(R.id.mine_nickname);
      mineNicknameTv.setText(MineInfoCach.getInstance().getNickname());
      minePhone = (TextView) rootView.findViewById(R.id.mine_phone);
      version = (TextView) rootView.findViewById(R.id.version);
      this.version.setText("V" + CommonUtil.getVersion(this.getActivity()));
      mineActy = (TextView) rootView.findViewById(R.id.mine_acty);
      
      minePhone.setText(MineInfoCach.getInstance().getPhone());
      
      //个人信息
      rootView.findViewById(R.id.mine_info).setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), MineInfoActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      //活动
      rootView.findViewById(R.id.mine_huodong).setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), MineHuodongActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      //咨询-消息
      rootView.findViewById(R.id.mine_consult).setOnClickListener(new View.OnClickListener() {
         
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), MineConsultActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      
      rootView.findViewById(R.id.abuot_tq).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), AboutActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      rootView.findViewById(R.id.feedback_tq).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), FeedbackActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      
      rootView.findViewById(R.id.advert).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), AdvertActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      rootView.findViewById(R.id.certificate).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent itt = new Intent();
            itt.setClass(getActivity(), CertificateRefActy.class);
            MineFrag.this.startActivity(itt);
         }
      });
      
      rootView.findViewById(R.id.check_version).setOnClickListener(new View.OnClickListener() {         
         @Override
         public void onClick(View v) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            // The params map holds only strings, so the code is concatenated. For example, 12 is
            // sent as "12".
            paramsMap.put("versionCode", CommonUtil.getVersionCode(getActivity()) + "");
            mApp.getModelCntrl().fetchHttpData(DataInterctInfoUtil.NetFlagConstant.checkUpdate, paramsMap, new NetDataDf() {
               @Override
               public void getNetData(JsonObjState jsonObjSt) {
                  if(!dealNetErro(getActivity())){
                     try {
                        // If "success" is missing, getBoolean throws, and the catch below shows
                        // the parse-error toast.
                        boolean success = jsonObjSt.getJsonObj().getBoolean("success");
                        if(success){
                           // A successful reply with no "updateInfo" key shows the
                           // DIAOG_TYPE_APPUPDT_NO dialog.
                           if(jsonObjSt.getJsonObj().has("updateInfo")){
                              JSONObject updateInfo = jsonObjSt.getJsonObj().getJSONObject("updateInfo");
                              String description = updateInfo.getString("description");
                              String fileSize = updateInfo.getString("fileSize");
                              // description and fileSize are passed in this order. Either key
                              // missing throws JSONException.
                              CommonUtil.showTapDialog(getActivity(), CommonUtil.DIAOG_TYPE_APPUPDT, new String[]{description, fileSize});
                           }else {
                              CommonUtil.showTapDialog(getActivity(), CommonUtil.DIAOG_TYPE_APPUPDT_NO, null);
                           }
                        }else {
                            String message = jsonObjSt.getJsonObj().getString("msg");
                            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                        }
                     } catch (JSONException e) {
                        Toast.makeText(getActivity(), "checkUpdate--json parse error", Toast.LENGTH_SHORT).show();
                     }
                  }   
               }
            }, true);
         }
      });
      
      rootView.findViewById(R.id.loginout).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            CommonUtil.showTapDialog(getActivity(), CommonUtil.DIAOG_TYPE_QUIT_ACCOUNT, null);
         }
      });
   }

   @Override
   public void onResume() {
      super.onResume();
      // Phone, nickname and avatar are set again on every resume, so changes made in other screens
      // appear when the user returns here.
      minePhone.setText(MineInfoCach.getInstance().getPhone());
      CommonUtil.dealImgPic(MineInfoCach.getInstance().getNickPicId(), new CommonUtil.OnPicLoadDone() {
         @Override
         public void onPicLdDone(String fileId, Bitmap showImgBmp) {
            // A null bitmap leaves the current image unchanged.
            if(showImgBmp != null){
               mineImg.setImageBitmap(showImgBmp);
            }
         }
      }, mApp, (int)(mApp.getScreenWidth() * 0.22 + 0.5), false);
      // For example, 3 concerns show "报名、关注的活动（3）".
      this.mineActy.setText("报名、关注的活动（" + MineInfoCach.getInstance().getConcerns().size() + "）");
      this.mineNicknameTv.setText(MineInfoCach.getInstance().getNickname());
      
      this.dealMsgCount();
   }
   
   /**
    * Both badges are hidden first, so a type that is missing from "userMsgs" or has a count of 0
    * keeps its badge hidden. This runs on every resume, so counts are re-read from the stored
    * preference each time. A null preference shows no badges. If a JSONException occurs, entries
    * handled before it keep their badges and the rest are skipped.
    */
   private void dealMsgCount(){
      this.concernDoc.setVisibility(View.GONE);
      this.consultDoc.setVisibility(View.GONE);
      String userMsgListStr = mApp.getShprf().getString("userMsgs", null);
      if(userMsgListStr != null){
         try {
            JSONArray userMsgList = new JSONArray(userMsgListStr);
            int len = userMsgList.length();
            for (int i = 0; i < len; i++) {
               JSONObject userMsgData = userMsgList.getJSONObject(i);
               int type = userMsgData.getInt("type");
               int count = userMsgData.getInt("msgCount");
               // Entry types other than these two are ignored. If a type appears more than once,
               // the last entry with a positive count sets the text.
               if(CommonUtil.TYPE_MSG_EDIT_ACTY == type){
                  if(count > 0){
                     String countStr = count + "";
                     TextView msgCountTv = (TextView) this.concernDoc.findViewById(R.id.concern_msgcount);
                     msgCountTv.setVisibility(View.VISIBLE);
                     this.concernDoc.findViewById(R.id.concern_msgcount_).setVisibility(View.GONE);
                     if(count > 99){
                        countStr = "99+";
                        msgCountTv.setVisibility(View.GONE);
                        msgCountTv = (TextView) this.concernDoc.findViewById(R.id.concern_msgcount_);
                        msgCountTv.setVisibility(View.VISIBLE);
                     }
                     this.concernDoc.setVisibility(View.VISIBLE);
                     msgCountTv.setText(countStr);
                  }
               }else if(CommonUtil.TYPE_MSG_CONSULT == type){
                  if(count > 0){
                     String countStr = count + "";
                     TextView msgCountTv = (TextView) this.consultDoc.findViewById(R.id.consult_msgcount);
                     msgCountTv.setVisibility(View.VISIBLE);
                     this.consultDoc.findViewById(R.id.consult_msgcount_).setVisibility(View.GONE);
                     // Same two-view switch as the concern badge. concern_msgcount shows counts of
                     // 1 to 99, and consult_msgcount_ shows "99+".
                     if(count > 99){
                        countStr = "99+";
                        msgCountTv.setVisibility(View.GONE);
                        msgCountTv = (TextView) this.consultDoc.findViewById(R.id.consult_msgcount_);
                        msgCountTv.setVisibility(View.VISIBLE);
                     }
                     this.consultDoc.setVisibility(View.VISIBLE);
                     msgCountTv.setText(countStr);
                  }
               }
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }
   }
   
}
