package com.zallato.tongqu.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zallato.tongqu.R;

public class LoginSoftInputlyt extends SoftInputLstnerLayout{
   Context context;
   ViewGroup.LayoutParams lpOrg;
   ViewGroup.LayoutParams lpShow;

   public LoginSoftInputlyt(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
   }
   
   public LoginSoftInputlyt(Context context) {
      super(context);
      this.context = context;
   }
   

   @Override
   protected void onFinishInflate() {
      super.onFinishInflate();
      final View contrlLyt = this.findViewById(R.id.control_lyt);
      // Keeps control_lyt's inflated layout params so they can be restored when the keyboard
      // hides.
      lpOrg = contrlLyt.getLayoutParams();
      // Its parent must accept LinearLayout.LayoutParams.
      lpShow = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      
      this.setOnSoftInptListener(new SoftInputLstnerLayout.SoftkeyChanged() {
         @Override
         public void onSoftkeSizeChage(int softkeyHeight) {
         }
         @Override
         public void onSoftkeShown(int softkeyHeight) {
            LoginSoftInputlyt.this.findViewById(R.id.softkey_show).setVisibility(View.VISIBLE);
            LoginSoftInputlyt.this.findViewById(R.id.softkey_hiden).setVisibility(View.GONE);
            
            // Deferred with post so the params are swapped on a later UI-thread message, not
            // inside this callback.
            LoginSoftInputlyt.this.post(new Runnable() {
               @Override
               public void run() {
                  contrlLyt.setLayoutParams(lpShow);
                  LoginSoftInputlyt.this.requestLayout();
               }
            });
         }
         @Override
         public void onSoftkeHidden() {
            LoginSoftInputlyt.this.findViewById(R.id.softkey_show).setVisibility(View.GONE);
            LoginSoftInputlyt.this.post(new Runnable() {
               @Override
               public void run() {
                  contrlLyt.setLayoutParams(lpOrg);
                  LoginSoftInputlyt.this.requestLayout();
                  // softkey_hiden reappears only after the original params are restored. When
                  // shown, the views switch at once.
                  LoginSoftInputlyt.this.findViewById(R.id.softkey_hiden).setVisibility(View.VISIBLE);
               }
            });
         }
      });
   }
}
