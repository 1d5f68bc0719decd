package game

import android.content.SharedPreferences

/**
 * The puzzle game of this run: the games offered (cached in the "EnjoyPreferences" file), the
 * current game and its last change, the game kept for an ad, whether the help was shown, and the
 * boards. A board is the order of nine tiles; it is solved when they stand as 0..8.
 */
object PuzzleGameState {
    private lateinit var pref: SharedPreferences
    private var ids = listOf<String>()
    private var gameId = ""
    private var changeFrom = -1
    private var changeTo = -1
    private var adsGameId = ""
    private var helpShown = false
    private var gameType = ""
    private var loaded = false
    private val boards = HashMap<String, IntArray>()

    fun loadPrefs(pref: SharedPreferences) {
        this.pref = pref
        gameId = pref.getString("id_puzzle_game", "")!!
        changeFrom = pref.getInt("puzzle_game_change_from", -1)
        changeTo = pref.getInt("puzzle_game_change_to", -1)
        adsGameId = pref.getString("id_puzzle_game_for_ads", "")!!
        helpShown = pref.getBoolean("puzzle_game_help_showed", false)
    }

    fun getIds(): List<String> = ids

    // Read from the cache of the last remote list when isRemote is false
    fun loadIds(isRemote: Boolean, remoteIds: List<String> = listOf()) {
        ids = if (isRemote) {
            pref.edit().putString("puzzle_game_ids", remoteIds.joinToString(",")).apply()
            remoteIds
        } else {
            pref.getString("puzzle_game_ids", "")!!.split(",").filter { it.isNotEmpty() }
        }
        loaded = true
    }

    fun isLoaded(): Boolean = loaded

    fun getGameId(): String = gameId

    fun setGameId(idGame: String) {
        gameId = idGame
    }

    fun setChangeFrom(from: Int) {
        changeFrom = from
    }

    fun setChangeTo(to: Int) {
        changeTo = to
    }

    fun getAdsGameId(): String = adsGameId

    fun setAdsGameId(idGame: String) {
        adsGameId = idGame
    }

    fun isHelpShown(): Boolean = helpShown

    fun setHelpShown(isShow: Boolean) {
        helpShown = isShow
    }

    fun getGameType(): String = gameType

    fun setGameType(type: String) {
        gameType = type
    }

    // The tiles are shuffled by the game id, so a game starts the same way every time
    fun getBoard(idGame: String): IntArray = boards.getOrPut(idGame) {
        val random = java.util.Random(idGame.hashCode().toLong())
        var board: IntArray
        do {
            board = (0..8).shuffled(random).toIntArray()
        } while (isSolved(board))
        board
    }

    fun swap(idGame: String, from: Int, to: Int) {
        val board = getBoard(idGame)
        board[from] = board[to].also { board[to] = board[from] }
    }

    fun isSolved(board: IntArray): Boolean = board.withIndex().all { it.index == it.value }

    fun solvedCount(): Int = boards.values.count { isSolved(it) }
}
