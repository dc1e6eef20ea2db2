/*
 * Logs and stops when the network check on the owner's a_4 fails; otherwise it hands the flag to
 * the owner's static helper and then clears c_3, which the early return leaves unchanged.
 */
package com.baidu.android.pushservice.f;

class q implements Runnable {
    final boolean flag;
    final p owner;

    q(final p owner, final boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public void run() {
        if (!com.baidu.frontia.base.b.a.b(this.owner.a_4)) {
            com.baidu.frontia.base.a.a.a.d("Statistics-BaseSender", "Network is not reachable!");
            return;
        }

        p.access$2500(this.owner, this.flag);

        this.owner.c_3 = false;
    }
}
