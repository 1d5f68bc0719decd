package com.obvenia.xakerd.season2hit.tv.presenter

import androidx.leanback.widget.u0
import androidx.leanback.widget.z

class CustomRowPresenter : z() {
    override fun p(vh: u0.b_2?) {
        super.p(vh)
        // Y(true) is applied on every p call, after the base p runs.
        this.Y(true)
    }
}
