/*
 * Hosts a puzzle game whose screens are fragments swapped in one container, and implements the
 * callbacks those fragments use to change screens and save progress. Each save method updates the
 * shared PuzzleGameState object first and then writes the same value to the "EnjoyPreferences"
 * store, which onCreate passes to PuzzleGameState.loadPrefs at startup. The view model emits two
 * events. The dialog event opens the help screen, and the ads reset event clears the ads game id
 * and returns to the list. Back presses and the toolbar arrow go to the game list before leaving
 * the activity.
 */
package com.obvenia.xakerd.season2hit.enjoy

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import callbacks.PuzzleGameCallbacks
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import databinding.EnjoyNewsBinding
import fragments.GameListFragment
import fragments.GameOverFragment
import fragments.HelpFragment
import fragments.ProfileFragment
import fragments.PuzzleSelectFragment
import game.PuzzleGameState
import viewmodel.PuzzleGameViewModel

class PuzzleGameActivity : AppCompatActivity(), PuzzleGameCallbacks {

    private lateinit var pref: SharedPreferences
    private lateinit var viewModel: PuzzleGameViewModel

    protected lateinit var binding: EnjoyNewsBinding

    override fun checkGameState() {
        // With no stored ids, a remote refresh is requested. Otherwise setting dialogEvent to true
        // makes the observer in onCreate show HelpFragment.
        if (PuzzleGameState.getIds().isEmpty()) {
            viewModel.refresh(isRemote = true)
        } else {
            viewModel.dialogEvent.value = true
        }
    }

    override fun saveGameChange(idGame: String, from: Int, to: Int) {
        // The in-memory state is set before the asynchronous apply, so code reading
        // PuzzleGameState sees the new move at once.
        PuzzleGameState.setGameId(idGame)
        PuzzleGameState.setChangeFrom(from)
        PuzzleGameState.setChangeTo(to)

        pref.edit().putString("id_puzzle_game", idGame)
            .putInt("puzzle_game_change_from", from)
            .putInt("puzzle_game_change_to", to).apply()
    }

    override fun onHelpDismissed() { }

    override fun saveGameId(idGame: String) {
        PuzzleGameState.setAdsGameId(idGame)
        pref.edit().putString("id_puzzle_game_for_ads", idGame).apply()
    }

    override fun setHelpShown(isShow: Boolean) {
        PuzzleGameState.setHelpShown(isShow)
        pref.edit().putBoolean("puzzle_game_help_showed", isShow).apply()
    }

    override fun showGameList() {
        replaceFragment(GameListFragment())
    }

    override fun showGameOver() {
        replaceFragment(GameOverFragment())

    }

    override fun showPuzzleSelect() {
        replaceFragment(PuzzleSelectFragment())

    }

    override fun showProfile() {
        replaceFragment(ProfileFragment())
    }

    /**
     * This acts only when the container already holds a fragment, and an empty container leaves
     * the screen unchanged. onCreate adds the first list fragment, so later calls find one.
     */
    fun replaceFragment(newFragment: Fragment) {
        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
        val fragmentTransaction = fragmentManager.beginTransaction()
        currentFragment?.let {
            fragmentTransaction.setReorderingAllowed(true)
            fragmentTransaction.replace(R.id.fragmentContainer, newFragment)
            fragmentTransaction.commit()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before the layout is inflated so the inflated views use it.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }
        binding = EnjoyNewsBinding.inflate(layoutInflater)
        viewModel = ViewModelProvider(this)[PuzzleGameViewModel::class.java]
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        binding.toolbar.setNavigationOnClickListener { onNavigationClick(it) }
        supportActionBar?.setTitle(getString(R.string.puzzle_game))
        pref = getSharedPreferences("EnjoyPreferences", MODE_PRIVATE)
        PuzzleGameState.loadPrefs(pref)
        PuzzleGameState.setGameType("puzzle_game")
        val fragmentManager = supportFragmentManager
        // A fragment restored after recreation, such as on rotation, is kept and not covered by a
        // second list fragment.
        if (fragmentManager.findFragmentById(R.id.fragmentContainer) == null) {
            val firstFragment = GameListFragment()
            fragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, firstFragment)
                .commit()
        }
        // Theme index 1 draws the container on a black background, and theme 0 uses the theme set
        // above.
        if (AppSettings.themeIndex == 1) {
            binding.container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        }
        viewModel.adsResetEvent.observe(this) {
            if (it) {
                // The empty string clears the ads game id both in memory and in the stored copy,
                // then the list is shown.
                PuzzleGameState.setAdsGameId("")
                pref.edit().putString("id_puzzle_game_for_ads", "").apply()
                showGameList()
            }
        }
        viewModel.dialogEvent.observe(this) {
            if (it) replaceFragment(HelpFragment())
        }
        // The refresh here has no remote flag, unlike the one in checkGameState, and runs only
        // while the state is not loaded yet.
        if (!PuzzleGameState.isLoaded()) {
            viewModel.refresh()
        }
    }

    // Goes back to the game list first, leaves the activity only from there
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
        val transaction = fragmentManager.beginTransaction()
        // A null current fragment also falls through to the default behaviour.
        if (currentFragment != null  && currentFragment !is GameListFragment) {
            transaction.setReorderingAllowed(true)
            transaction.replace(R.id.fragmentContainer, GameListFragment())
            transaction.commit()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * The toolbar up arrow uses the same back logic, so it also returns to the list first.
     */
    private fun onNavigationClick(view: View) {
        onBackPressed()
    }
}
