package callbacks

/**
 * What the puzzle game's pages ask of their activity: keeping the game's state and moving between
 * the pages.
 */
interface PuzzleGameCallbacks {
    fun checkGameState()

    fun saveGameChange(idGame: String, from: Int, to: Int)

    fun onHelpDismissed()

    fun saveGameId(idGame: String)

    fun setHelpShown(isShow: Boolean)

    fun showGameList()

    fun showGameOver()

    fun showPuzzleSelect()

    fun showProfile()
}
