package com.baidu.android.pushservice.e;

import java.util.HashMap;

class i implements l {
    final String b;
    final a d_3;
    final String c;
    final boolean a_4;
    final d e;

    i(final d owner, final boolean persist, final String key,
                  final String value, final a callback) {
        this.e = owner;
        this.a_4 = persist;
        this.b = key;
        this.c = value;
        this.d_3 = callback;
    }

    @Override
    public void a(final int errorCode, final HashMap<String, String> map) {

        String errorMsg = null;

        if (errorCode == 0) {

            if (this.a_4) {
                this.e.d(this.b, this.c);
                com.baidu.android.pushservice.db.a.a().a(this.b, this.c);
            } else {
                this.e.a(null, this.c, false);
            }

        } else {
            errorMsg = map.get("error_msg");
        }

        if (this.d_3 != null) {

            final String s = d.access$2600(this.e, errorCode, null, this.c, this.b, null, errorMsg, -1);

            if (a_4) {
                this.d_3.d(errorCode, s);
            } else {
                this.d_3.b(errorCode, s);
            }
        }

    }
}
