/*
 * Lists the settings sections as constants, each paired with a fixed Russian label for display.
 */
package com.obvenia.xakerd.season2hit.model

/**
 * Reordering constants changes their ordinal and the order values() returns.
 */
enum class SettingItem(val itemName: String) {

    APPEARANCE("Внешний вид"),
    PLAYER("Плеер"),
    FUNCTIONALITY("Функциональность"),
    DATA("Данные"),
    ADS_OFF("Отключение рекламы"),
    CHECK_SERVER("Проверка доступа к серверам"),
    AUTHORITY("Авторизация SeasonVar"),
    AUTHORITY_SH("Авторизация SeasonHit"),
    ENJOY("SeasonHit Enjoy"),
    BOOKMARK("Закладки"),
    EDIT_FAVORITE("Редактор избранного"),
    SH_SUPER("Специальное предложение");
}
