/*
 * Takes a request's result code and map. On code zero it saves the value through the owner, and
 * when persist is set it also writes the key and value to the database singleton. On any other
 * code it reads the error message from the map. A non-null callback then gets the owner-built
 * string, through d when persist is set and b otherwise.
 */
package com.baidu.android.pushservice.e;

import java.util.HashMap;

class i implements l {
    final String key;
    final a callback;
    final String value;
    final boolean persist;
    final d owner;

    i(final d owner, final boolean persist, final String key,
                  final String value, final a callback) {
        this.owner = owner;
        this.persist = persist;
        this.key = key;
        this.value = value;
        this.callback = callback;
    }

    @Override
    public void a(final int errorCode, final HashMap<String, String> map) {

        String errorMsg = null;

        if (errorCode == 0) {

            if (this.persist) {
                this.owner.d(this.key, this.value);
                com.baidu.android.pushservice.db.a.a().a(this.key, this.value);
            } else {
                this.owner.a(null, this.value, false);
            }

        } else {
            // A null map with a non-zero code throws here.
            errorMsg = map.get("error_msg");
        }

        if (this.callback != null) {

            final String s = d.access$2600(this.owner, errorCode, null, this.value, this.key, null, errorMsg, -1);

            if (persist) {
                this.callback.d(errorCode, s);
            } else {
                this.callback.b(errorCode, s);
            }
        }

    }
}
