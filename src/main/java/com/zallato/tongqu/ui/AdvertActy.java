/*
 * Shows a download address and copies it to the clipboard when tapped, confirming the copy with a
 * short toast.
 */
package com.zallato.tongqu.ui;

import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.tongqu.R;

public class AdvertActy extends TqBaseActy {

    TextView downloadTv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acty_advert);
        downloadTv = (TextView) findViewById(R.id.download_addr);
        // The shown text ends with a "click to copy" hint in brackets, so it differs from the
        // string put on the clipboard.
        downloadTv.setText("http://203.0.113.10/app/mobile/downloadFile/apk.htm(点击复制)");
        downloadTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Copies only the bare address, without the hint suffix, so the pasted value can
                // be used directly.
                cb.setText("http://203.0.113.10/app/mobile/downloadFile/apk.htm");
                Toast.makeText(AdvertActy.this, "已成功复制剪贴板",Toast.LENGTH_SHORT).show();
            }
        });
    }
}
