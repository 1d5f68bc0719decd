/*
 * Gives each layout view id used by the screens a Kotlin name in one object, so callers write
 * ViewIds.toolbar where they would write R.id.toolbar. Every property is read-only and copies the
 * R.id value of the same name, so a renamed or deleted layout id fails to compile here. Some names
 * differ only in spelling yet point to separate ids, so picking the wrong one looks up a different
 * view, or none.
 */
package com.obvenia.xakerd.season2hit

/**
 * The view ids that the screens look up, by name.
 */
object ViewIds {
    val aboutList = R.id.aboutList
    val aboutScroll = R.id.aboutScroll
    val aboutText1 = R.id.aboutText1
    val aboutText2 = R.id.aboutText2
    val aboutText3 = R.id.aboutText3
    val aboutText4 = R.id.aboutText4
    val aboutText5 = R.id.aboutText5
    val aboutText6 = R.id.aboutText6
    val adViewContainer = R.id.adViewContainer
    val ad_view = R.id.ad_view
    /**
     * antiPirate and anti_pirate are two different R.id entries, as are swipeRefresh and
     * swipeRefreshLayout; each name must match the id used in the layout being searched.
     */
    val antiPirate = R.id.antiPirate
    val anti_pirate = R.id.anti_pirate
    val backButton = R.id.backButton
    val button_menu = R.id.button_menu
    val checkBox = R.id.checkBox
    val contentLayout = R.id.contentLayout
    val country_btn = R.id.country_btn
    val dlnaButton = R.id.dlnaButton
    val downloadButton = R.id.downloadButton
    val emptyLayout = R.id.emptyLayout
    val films_btn = R.id.films_btn
    val genre_btn = R.id.genre_btn
    val gridView = R.id.gridView
    val headerTitle = R.id.headerTitle
    val helpScroll = R.id.helpScroll
    val helpText = R.id.helpText
    val layoutSettings = R.id.layoutSettings
    val listSettings = R.id.listSettings
    val loadingLayout = R.id.loadingLayout
    val main_layout = R.id.main_layout
    val menuButton = R.id.menuButton
    val movieDescription = R.id.movieDescription
    val overviewLabel = R.id.overviewLabel
    val overviewText = R.id.overviewText
    val player_view = R.id.player_view
    val playlistButton = R.id.playlistButton
    val posterImage = R.id.posterImage
    val progressLayout = R.id.progressLayout
    val refreshLayout = R.id.refreshLayout
    val rootLayout = R.id.rootLayout
    val save_btn = R.id.save_btn
    val separatorBottom = R.id.separatorBottom
    val separatorTop = R.id.separatorTop
    val serials_btn = R.id.serials_btn
    val serverList = R.id.serverList
    val subtitleText = R.id.subtitleText
    val swipeRefresh = R.id.swipeRefresh
    val swipeRefreshLayout = R.id.swipeRefreshLayout
    val tabs = R.id.tabs
    val text_name_film = R.id.text_name_film
    val titleText = R.id.titleText
    val toolbar = R.id.toolbar
    val trailerButton = R.id.trailerButton
    val translateLayout = R.id.translateLayout
    val translateSpinner = R.id.translateSpinner
    val urlGrid = R.id.urlGrid
    val viewPager = R.id.viewPager
    val vkGroupButton = R.id.vkGroupButton
    val webScroll = R.id.webScroll
    val webView = R.id.webView
}
