/*
 * Single-method callback the switch class fires when initialisation completes or an interstitial
 * may show.
 */
package com.mivonex.sjtkdz.mi;

public interface thinklandSwitchCallBack {
    void result();
}
