/*
 * Fills a leanback ArrayObjectAdapter with one of two fixed menus, picked by settingsMode when the
 * object is built: settings sections or general program actions. reload appends the chosen buttons
 * in a set order and then reports the whole list as changed. loadMore never adds items, since both
 * menus are complete after reload, and only repeats that change notice on the UI thread.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter
import com.obvenia.xakerd.season2hit.tv.data.ActionButton
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.tv.data.SettingsButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import org.jetbrains.anko.runOnUiThread

class SettingsAdapter(ctx: Context, private val settingsMode: Boolean, adapter: ArrayObjectAdapter) : BaseListAdapter(ctx, adapter, false) {
    override fun reload() {
        // When settingsMode is true, nine SettingsButton entries are added, each pairing a
        // SettingsSection with its Russian label; otherwise six ActionButton entries pair a
        // MenuAction with a label, and the order of the calls is the order shown.
        if (settingsMode) {
            adapter.add(SettingsButton(SettingsSection.APPEARANCE, "Внешний вид"))
            adapter.add(SettingsButton(SettingsSection.PLAYER, "Плеер"))
            adapter.add(SettingsButton(SettingsSection.FUNCTIONALITY, "Функциональность"))
            adapter.add(SettingsButton(SettingsSection.DATA, "Данные"))
            adapter.add(SettingsButton(SettingsSection.ADS_OFF, "Отключение рекламы"))
            adapter.add(SettingsButton(SettingsSection.CHECK_SERVER, "Проверка доступа к серверам"))
            adapter.add(SettingsButton(SettingsSection.AUTHORITY, "Авторизация SeasonVar"))
            adapter.add(SettingsButton(SettingsSection.AUTHORITY_SH, "Авторизация SeasonHit"))
            adapter.add(SettingsButton(SettingsSection.EDIT_FAVORITE, "Редактор избранного"))
        } else {
            adapter.add(ActionButton(MenuAction.ABOUT_PROGRAM, "О программе"))
            adapter.add(ActionButton(MenuAction.HELP, "Помощь"))
            adapter.add(ActionButton(MenuAction.CHECK_UPDATE, "Проверка обновления"))
            adapter.add(ActionButton(MenuAction.HISTORY_CHANGE, "История изменений"))
            adapter.add(ActionButton(MenuAction.FEATURES, "Задачи сообщества SeasonHit"))
            adapter.add(ActionButton(MenuAction.TELEGRAM, "Телеграм канал"))
        }
        // This runs after every button is passed in, so the range from 0 to size() covers the whole
        // list.
        adapter.notifyArrayItemRangeChanged(0, adapter.size())
    }

    /**
     * Both menus are fully built by reload, so this adds nothing and only asks the view to refresh
     * every current item.
     */
    override fun loadMore() {
        // This is posted to the UI thread, and the range 0 to size() is taken at the moment it runs
        // there.
        context.runOnUiThread {
            adapter.notifyArrayItemRangeChanged(0, adapter.size())
        }
    }
}
