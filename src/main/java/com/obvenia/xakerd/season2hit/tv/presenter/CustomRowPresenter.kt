package com.obvenia.xakerd.season2hit.tv.presenter

import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.RowPresenter

class CustomRowPresenter : ListRowPresenter() {
    override fun initializeRowViewHolder(vh: RowPresenter.ViewHolder?) {
        super.initializeRowViewHolder(vh)
        // setKeepChildForeground(true) is applied on every call, after the base one runs.
        this.setKeepChildForeground(true)
    }
}
