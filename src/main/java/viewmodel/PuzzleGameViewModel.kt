package viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import game.PuzzleGameState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads the games of PuzzleGameState's type: from the local cache, or from the app server
 * (<siteUrl>/api/enjoy/game/<type>/list). The events tell the activity what to show next.
 */
class PuzzleGameViewModel : ViewModel() {

    // true: the help page is to be shown (after a remote list that offers games)
    val dialogEvent = MutableLiveData<Boolean>()

    private val adsReset = MutableLiveData<Boolean>()

    // true: the game kept for an ad is no longer offered
    val adsResetEvent: LiveData<Boolean> = adsReset

    private val scope = MainScope()

    fun refresh(isRemote: Boolean = false) {
        if (!isRemote) {
            PuzzleGameState.loadIds(false)
            return
        }
        scope.launch {
            val ids = withContext(Dispatchers.IO) {
                val response = khttp.get("${AppSettings.siteUrl}/api/enjoy/game/${PuzzleGameState.getGameType()}/list")
                val list = ArrayList<String>()
                if (response.statusCode == 200) {
                    val jData = JSONObject(response.text).getJSONArray("data")
                    for (i in 0 until jData.length()) list.add(jData.getString(i))
                }
                list
            }
            PuzzleGameState.loadIds(true, ids)
            val adsGameId = PuzzleGameState.getAdsGameId()
            if (adsGameId.isNotEmpty() && adsGameId !in ids) {
                adsReset.value = true
            }
            if (ids.isNotEmpty()) {
                dialogEvent.value = true
            }
        }
    }

    override fun onCleared() {
        scope.cancel()
    }
}
