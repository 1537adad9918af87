/*
 * Runs an album search from the text box, a history entry or the keyboard's search key, and hands
 * the first page of results back to the screen underneath. A search trims the text, records it in
 * HistoryStore, redraws the history, shows the blocking loading dialog and asks AlbumDataLoader
 * for the first page. The loader answers through the AlbumView callbacks. showAlbums pops this
 * screen and then posts the records on EventBus. The keyword field carries the search text from
 * search to showAlbums.
 */
package com.cymezo.photocollector.album

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.data.HistoryStore
import com.cymezo.photocollector.main.MainActivity
import com.cymezo.photocollector.util.LoadingDialog
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.getFirstPageCursor
import com.cymezo.photocollector.util.hideKeyboard
import com.cymezo.photocollector.util.showShortToast
import com.cymezo.photocollector.widget.StaggeredTextLayout
import org.greenrobot.eventbus.EventBus

/**
 * Search box with the search history. The first page of a search goes back to AlbumFragment as a
 * SearchAlbumResultEvent.
 */
class AlbumSearchFragment : Fragment(), View.OnClickListener, AlbumContract.AlbumView, MainActivity.BackHandler {

    /**
     * The keyword is that of the last search, and totalCount and records are passed on unchanged
     * from showAlbums.
     */
    class SearchAlbumResultEvent(val keyword: String, val totalCount: Int, val records: List<CollectRecord>)

    /**
     * Created in onCreate, so no search can run before onCreate.
     */
    private lateinit var presenter: AlbumContract.AlbumPresenter
    private val loadingDialog = LoadingDialog.factory.newInstance()
    /**
     * Set just before each request and read in showAlbums. It stays empty until the first
     * non-blank search.
     */
    private var keyword = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = AlbumDataLoader(this)
        // The loader drops a request while one runs, so the dialog blocks a second search.
        loadingDialog.isCancelable = false
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returns the view the fragment still holds, if any, instead of inflating a second one.
        return view ?: inflater!!.inflate(R.layout.fragment_album_search, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (findView(R.id.albumSearchBackImgV) as ImageView).setOnClickListener(this)
        (findView(R.id.albumSearchBtn) as TextView).setOnClickListener(this)
        (findView(R.id.albumSearchClearTv) as TextView).setOnClickListener(this)

        val searchEt = findView(R.id.albumSearchEt) as EditText
        // Only the search action is consumed. Other actions return false, so the text box handles
        // them as usual.
        searchEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(searchEt.text.toString())
                true
            } else false
        }

        val historyLayout = findView(R.id.albumSearchHistoryLayout) as StaggeredTextLayout
        historyLayout.setOnItemClickListener { item ->
            searchEt.setText(item.text)
            // Puts the cursor after the filled-in history text.
            searchEt.setSelection(searchEt.text.length)
            search(item.text.toString())
        }
        // The history is read again each time the view is created.
        historyLayout.setItems(HistoryStore.INSTANCE.readLines())
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.albumSearchBackImgV -> onBackPressed()
            R.id.albumSearchBtn -> search((findView(R.id.albumSearchEt) as EditText).text.toString())
            R.id.albumSearchClearTv -> {
                HistoryStore.INSTANCE.clear()
                (findView(R.id.albumSearchHistoryLayout) as StaggeredTextLayout).setItems(emptyList())
            }
        }
    }

    private fun search(text: String) {
        val content = text.trim()
        // Blank or whitespace-only input does nothing: no history entry, no dialog and no request.
        if (content.isEmpty()) return

        // The line is added before the history is re-read, so the redrawn list includes it.
        HistoryStore.INSTANCE.addLine(content)
        (findView(R.id.albumSearchHistoryLayout) as StaggeredTextLayout).setItems(HistoryStore.INSTANCE.readLines())
        hideKeyboard(findView(R.id.albumSearchEt) as EditText)

        keyword = content
        // loadByContent does not show the indicator itself, but hides it with every result.
        setLoading(true)
        presenter.loadByContent(content, getFirstPageCursor())
    }

    override fun showAlbums(records: List<CollectRecord>, totalCount: Int, isOverwrite: Boolean) {
        // A result that arrives after the fragment was removed is dropped, with no pop and no
        // event.
        if (!isAdded) return
        // Back first, synchronously: AlbumFragment only shows the event while it is added.
        fragmentManager.popBackStackImmediate()
        EventBus.getDefault().post(SearchAlbumResultEvent(keyword, totalCount, records))
    }

    override fun setLoading(loading: Boolean) {
        if (loading) {
            loadingDialog.show(childFragmentManager, LoadingDialog.factory.getTagName())
        } else {
            loadingDialog.dismiss()
        }
    }

    override fun showLoadError() {
        if (isResumed) showShortToast(R.string.failure_server)
    }

    override fun showNoNetwork() {
        // Posted without a setLoading(false) by the loader, so the dialog is hidden here.
        setLoading(false)
        if (isResumed) showShortToast(R.string.failure_network)
    }

    override fun onBackPressed(): Boolean {
        // Unlike the immediate pop in showAlbums, this pop is queued. Returning true marks the
        // press as handled.
        fragmentManager.popBackStack()
        return true
    }

    companion object {
        val TAG: String = AlbumSearchFragment::class.java.simpleName

        fun newInstance() = AlbumSearchFragment()
    }
}
