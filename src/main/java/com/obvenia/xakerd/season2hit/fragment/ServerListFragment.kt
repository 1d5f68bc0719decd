/*
 * Checks on a background thread whether each known server address responds and lists each server
 * in a RecyclerView as soon as its check finishes. Names, addresses and descriptions come from
 * parallel string arrays, and the alternative server from AppSettings is appended as the last
 * address. The items list is the one OriginAdapter displays: it is appended to on the background
 * thread, and each append is followed by a change notification posted to the UI thread.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.adapter.OriginAdapter
import com.obvenia.xakerd.season2hit.model.OriginInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

class ServerListFragment : Fragment() {
    private val items = ArrayList<OriginInfo>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // the fragment can outlive its view: a new view checks the servers anew
        items.clear()
        val adapter = OriginAdapter(items, requireActivity())

        requireView().findViewById<RecyclerView>(ViewIds.serverList).layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.serverList).adapter = adapter
        requireView().findViewById<RecyclerView>(ViewIds.serverList)
            .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

        val names = resources.getStringArray(R.array.server_name)

        // The appended alternative server makes servers one entry longer than server_value. For
        // example, with 3 entries there, index 3 reads names[3] and descriptions[3], so those
        // arrays need that extra entry.
        val servers = resources.getStringArray(R.array.server_value) +
                ("http://" + AppSettings.alternativeServer)
        val descriptions = resources.getStringArray(R.array.server_description)
        doAsync {
            for ((index, server) in servers.withIndex()) {
                // Addresses containing "drive.google" are checked with the extra true argument,
                // and all others with the default check.
                val available = if (server.contains("drive.google")) {
                    AppHelper.isUrlValid(server, true)
                } else {
                    AppHelper.isUrlValid(server)
                }
                // Only the first row's description has the current server appended.
                val description = if (index == 0) {
                    descriptions[index] + " " + AppSettings.currentServer +
                            " "
                } else {
                    descriptions[index]
                }
                items.add(OriginInfo(names[index], servers[index], description, available))

                // Notifying after each append makes rows appear one by one as each check finishes,
                // not all at the end.
                supportFragmentUiThread {
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }
}
