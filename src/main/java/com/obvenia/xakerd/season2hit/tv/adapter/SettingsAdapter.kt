package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.a
import com.obvenia.xakerd.season2hit.tv.data.ActionButton
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.tv.data.SettingsButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import org.jetbrains.anko.runOnUiThread

/**
 * The header is never hidden here, because false is always passed to the base class.
 */
class SettingsAdapter(ctx: Context, private val settingsMode: Boolean, adapter: a) : BaseListAdapter(ctx, adapter, false) {
    override fun reload() {
        // settingsMode picks between nine settings sections and six menu actions, and the labels
        // are shown as written.
        if (settingsMode) {
            adapter.p(SettingsButton(SettingsSection.APPEARANCE, "Внешний вид"))
            adapter.p(SettingsButton(SettingsSection.PLAYER, "Плеер"))
            adapter.p(SettingsButton(SettingsSection.FUNCTIONALITY, "Функциональность"))
            adapter.p(SettingsButton(SettingsSection.DATA, "Данные"))
            adapter.p(SettingsButton(SettingsSection.ADS_OFF, "Отключение рекламы"))
            adapter.p(SettingsButton(SettingsSection.CHECK_SERVER, "Проверка доступа к серверам"))
            adapter.p(SettingsButton(SettingsSection.AUTHORITY, "Авторизация SeasonVar"))
            adapter.p(SettingsButton(SettingsSection.AUTHORITY_SH, "Авторизация SeasonHit"))
            adapter.p(SettingsButton(SettingsSection.EDIT_FAVORITE, "Редактор избранного"))
        } else {
            adapter.p(ActionButton(MenuAction.ABOUT_PROGRAM, "О программе"))
            adapter.p(ActionButton(MenuAction.HELP, "Помощь"))
            adapter.p(ActionButton(MenuAction.CHECK_UPDATE, "Проверка обновления"))
            adapter.p(ActionButton(MenuAction.HISTORY_CHANGE, "История изменений"))
            adapter.p(ActionButton(MenuAction.FEATURES, "Задачи сообщества SeasonHit"))
            adapter.p(ActionButton(MenuAction.TELEGRAM, "Телеграм канал"))
        }
        // This runs after every button is passed in, so the range from 0 to m() covers the whole
        // list.
        adapter.g(0, adapter.m())
    }

    override fun loadMore() {
        // This is posted to the UI thread, and the range 0 to m() is taken at the moment it runs
        // there.
        context.runOnUiThread {
            adapter.s(0, adapter.m())
        }
    }
}
