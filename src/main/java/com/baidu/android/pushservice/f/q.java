package com.baidu.android.pushservice.f;

class q implements Runnable {
    final boolean a_4;
    final p b;

    q(final p owner, final boolean flag) {
        this.b = owner;
        this.a_4 = flag;
    }

    @Override
    public void run() {
        if (!com.baidu.frontia.base.b.a.b(this.b.a_4)) {
            com.baidu.frontia.base.a.a.a.d("Statistics-BaseSender", "Network is not reachable!");
            return;
        }

        p.access$2500(this.b, this.a_4);

        this.b.c_3 = false;
    }
}
