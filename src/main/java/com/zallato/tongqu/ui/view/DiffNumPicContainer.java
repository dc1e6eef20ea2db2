package com.zallato.tongqu.ui.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zallato.tongqu.R;
import com.zallato.tongqu.TongquApplication;
import com.zallato.tongqu.ui.ShowImageActy;
import com.zallato.tongqu.util.CommonUtil;
import com.zallato.tongqu.util.ImageBmpLoadUtil;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lays out its children as square cells, ROLL_CELL_NUM per row. A SPACE_PX gap sits before each
 * cell and below each row.
 */
public class DiffNumPicContainer extends ViewGroup {

   private final static int ROLL_CELL_NUM = 4;
   private final static int SPACE_PX = 20;

   private int childWidth = -1;
   private Context context;
   
   public DiffNumPicContainer(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
   }
   
   @Override
   protected void onLayout(boolean changed, int l, int t, int r, int b) {
      int count = getChildCount();
      // The bounds passed in are discarded, and children are placed in local coordinates starting
      // at 0.
      r = l = 0;
      t = b = 0;
      for (int i = 0; i < count; i++) {
         if (i % ROLL_CELL_NUM == 0 && i != 0) {
            l = 0;
            t += childWidth + SPACE_PX;
         }
         View childView = getChildAt(i);
         l += SPACE_PX;
         childView.layout(l, t, childWidth + l, childWidth + t);
         l += childWidth;
      }
   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      if (widthMode != MeasureSpec.EXACTLY) {
         throw new IllegalStateException("Workspace can only be used in EXACTLY mode.");
      }
      
      if(widthSize > 0){
         int count = getChildCount();
         if(childWidth == -1){
            // Five gaps span a row: one before each of the 4 cells and one trailing gap. For
            // example, a width of 1080 gives (1080 - 100) / 4 = 245. The cells then start at 20,
            // 285, 550 and 815, and the last ends at 1060. The width is computed only once, so
            // later width changes keep the first value.
            childWidth = (int)((widthSize - 5 * SPACE_PX) / 4.0f + 0.5f);
         }
         for (int i = 0; i < count; i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY));
         }
         // Rows are count / 4 rounded up, so 5 children give 2 rows with a height of 2 * (245 +
         // 20) = 530. No children give a height of 0.
         int roll = count % ROLL_CELL_NUM == 0 ? count / ROLL_CELL_NUM : count / ROLL_CELL_NUM + 1;
         int heightSize = roll * (childWidth + SPACE_PX);
         setMeasuredDimension(widthSize, heightSize);
      }else {
         super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
   }

   public void setImgPaths(final String pathStr, final int maxSize){
      this.removeAllViews();
      String[] paths = pathStr.split(";");
      for(int i = 0; i < paths.length; i ++){
         String path = paths[i];
         final ImageView imgV = new ImageView(context);
         imgV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT));
         imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
         imgV.setTag(i);
         imgV.setClickable(true);
         imgV.setLongClickable(true);
         ImageBmpLoadUtil.getInstance().loadImageFromSd(path, maxSize, maxSize, new ImageBmpLoadUtil.ImageLoadCallback() {
            @Override
            public void loadImg(Bitmap bitmap, String fileId, boolean isFromCach) {
               imgV.setImageBitmap(bitmap);
               // Views are added only when their image has loaded. Child order therefore follows
               // load completion, while the tag keeps each image's position in pathStr.
               DiffNumPicContainer.this.addView(imgV);
               
               imgV.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                     Intent itt = new Intent();
                     itt.putExtra("picturePath", pathStr);
                     int index = (Integer)v.getTag();
                     itt.putExtra("index", index);
                     itt.setClass(context, ShowImageActy.class);
                     context.startActivity(itt);
                  }
               });
            }
         }, 0);
      }
   }
   
   public void setImgPicFileIds(final TongquApplication mApp, final String  fileIdStr, final int maxSize){
      this.removeAllViews();
      try {
         JSONArray fileIds = new JSONArray(fileIdStr);
         for(int i = 0; i < fileIds.length(); i ++){
            final String fileId = fileIds.getString(i);
            final ImageView imgV = new ImageView(context);
            imgV.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,  LayoutParams.WRAP_CONTENT));
            imgV.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imgV.setTag(i);
            imgV.setImageResource(R.drawable.detalt_tongqu_pic);
            imgV.setClickable(true);
            imgV.setLongClickable(true);
            // Placeholder views are added at once, so child order matches the fileIds array. The
            // click listener is attached only after the load callback runs.
            this.addView(imgV);
            
            CommonUtil.dealImgPic(fileId, new CommonUtil.OnPicLoadDone() {
               @Override
               public void onPicLdDone(String fileId, Bitmap showImgBmp) {
                  if(showImgBmp != null){
                     imgV.setImageBitmap(showImgBmp);
                  }
                  imgV.setOnClickListener(new OnClickListener() {
                     @Override
                     public void onClick(View v) {
                        Intent itt = new Intent();
                        itt.putExtra("picturePath", fileIdStr);
                        int index = (Integer)v.getTag();
                        itt.putExtra("index", index);
                        itt.setClass(context, ShowImageActy.class);
                        context.startActivity(itt);
                     }
                  });
               }
            }, mApp, (int)(mApp.getScreenWidth() * 0.22 + 0.5), false);
         }
      } catch (JSONException e) {
         e.printStackTrace();
      }
   }
   
}
