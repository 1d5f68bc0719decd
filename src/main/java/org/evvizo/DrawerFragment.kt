/*
 * Shows the renderers that DLNAActivity.controller knows in a single-choice list inside a drawer,
 * and makes the tapped one the controller's selected renderer. onCreateView builds the list and
 * its adapter. setUp must come after that and after the fragment is attached, since it hooks a
 * toggle into the given DrawerLayout. Each time the drawer opens, showRenderers refills the list
 * from the controller and checks the selected row. The click handler uses the renderers snapshot,
 * so rows and devices share positions.
 */
package org.evvizo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.R
import org.fourthline.cling.model.meta.Device

/**
 * Side drawer with the renderers. Picking one makes it the renderer the items play on; the home
 * button opens and closes the drawer.
 */
class DrawerFragment : Fragment() {

    private lateinit var listView: ListView
    private lateinit var adapter: ArrayAdapter<String>
    private lateinit var drawerToggle: ActionBarDrawerToggle
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var drawerView: View
    /**
     * Replaced on each opening together with the adapter's contents; row positions index into this
     * list, so the two must always be filled from the same source.
     */
    private var renderers: List<Device> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The home button reaches the drawer toggle through the options menu.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listView = inflater.inflate(R.layout.drawer_renderers, container, false) as ListView
        adapter = ArrayAdapter(inflater.context, android.R.layout.simple_list_item_single_choice)
        listView.adapter = adapter
        // position is the adapter row, which equals the device's index in renderers because
        // showRenderers fills both from one list in the same order.
        listView.setOnItemClickListener { _, _, position, _ ->
            DLNAActivity.controller!!.setSelectedRenderer(renderers[position])
            // Uses drawerLayout and drawerView from setUp, so setUp has to run before any row can
            // be clicked.
            drawerLayout.closeDrawer(drawerView)
        }
        return listView
    }

    /**
     * fragmentId names the view holding this fragment in the activity layout; closeDrawer needs
     * that drawer view, not the list itself.
     */
    fun setUp(fragmentId: Int, drawerLayout: DrawerLayout) {
        this.drawerLayout = drawerLayout
        drawerView = requireActivity().findViewById(fragmentId)
        drawerToggle = object : ActionBarDrawerToggle(requireActivity(), drawerLayout,
                R.string.dlna_drawer_open, R.string.dlna_drawer_close) {
            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                // Renderers become known once the service is bound, so the list is read on opening.
                showRenderers()
            }
        }
        drawerLayout.addDrawerListener(drawerToggle)
        // Posted rather than called at once, so the indicator is synced after the pending layout
        // work and shows the drawer's settled open or closed state.
        drawerLayout.post { drawerToggle.syncState() }
    }

    private fun showRenderers() {
        val controller = DLNAActivity.controller!!
        renderers = controller.getRenderers()
        adapter.clear()
        adapter.addAll(renderers.map { it.details.friendlyName })
        // Cleared first so a check left from the previous list does not stay on a row that now
        // holds another device.
        listView.clearChoices()
        // indexOf gives -1 when no renderer is selected or the selected one is no longer listed,
        // and then no row is checked; with [A, B] and B selected, row 1 is checked.
        val selected = renderers.indexOf(controller.getSelectedRenderer())
        if (selected != -1) {
            listView.setItemChecked(selected, true)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home button click; every other item goes to the default
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }
}
