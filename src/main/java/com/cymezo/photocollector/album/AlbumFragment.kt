/*
 * Shows collected photo records in a paged list that holds every date, one picked date or a search
 * keyword's results. loadState holds the current mode and its data. The scroll-driven load-more
 * action reads it to ask the presenter for the page after the adapter's last record id. The date
 * picker, its all-dates button and the search result event replace it and reload from the first
 * page. The presenter answers through showAlbums, setLoading, showLoadError and showNoNetwork, and
 * search results arrive over EventBus.
 */
package com.cymezo.photocollector.album

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cymezo.photocollector.R
import com.cymezo.photocollector.main.MainFragment
import com.cymezo.photocollector.presenter.InfoFragment
import com.cymezo.photocollector.util.DatePickerFragment
import com.cymezo.photocollector.util.showShortToast
import com.cymezo.photocollector.util.findChildView
import com.cymezo.photocollector.util.findView
import com.cymezo.photocollector.util.LoadingDialog
import com.cymezo.photocollector.util.Logger
import com.cymezo.photocollector.util.getFirstPageCursor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AlbumFragment : Fragment(), View.OnClickListener, AlbumContract.AlbumView {
    private var rootView: View? = null
    private lateinit var searchTv: TextView
    private lateinit var datePickerDlgF: DatePickerFragment
    private val loadingDialog = LoadingDialog.factory.newInstance()
    private lateinit var rvLoadWrapper: RecyclerLoadMoreWrapper
    private lateinit var presenter: AlbumContract.AlbumPresenter
    /**
     * Starts with isEmpty false for each new LoadState, so replacing it re-enables load-more after
     * an empty page.
     */
    private lateinit var loadState: LoadState

    private fun showSearchResult(keyword: String, totalCount: Int, records: List<CollectRecord>) {
        // The view is only updated while isAdded holds, so a result arriving at another time is
        // dropped entirely, loadState included.
        if (isAdded) {
            loadState = LoadState(LoadState.TYPE_SEARCH, keyword)
            searchTv.text = keyword

            showRecords(records, totalCount, true)
        }
    }

    override fun showNoNetwork() {
        if (isResumed) {
            showShortToast(R.string.failure_network)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setRetainInstance(true) is passed here on the first creation; the root view below is also built only
        // once and then reused.
        retainInstance = true

        presenter = AlbumDataLoader(this)
        // Must be assigned before createDatePicker runs, because that method reads loadState.type
        // and would otherwise hit an uninitialized lateinit.
        loadState = LoadState(LoadState.TYPE_ALL, allDateText)

        createDatePicker()

        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Later calls, such as after the retained fragment returns from the search screen, reuse
        // the existing view and do not reload the first page.
        if (rootView == null) {
            rootView = inflater!!.inflate(R.layout.fragment_album_list, container, false)

            rootView!!.apply {
                searchTv = findChildView(R.id.albumSearchTv) as TextView
                searchTv.setOnClickListener(this@AlbumFragment)
                (findChildView(R.id.albumDateTv)as TextView).setOnClickListener(this@AlbumFragment)

                val recyclerView = findChildView(R.id.albumRv) as RecyclerView
                recyclerView.apply {
                    layoutManager = LinearLayoutManager(this@AlbumFragment.context, LinearLayoutManager.VERTICAL, false)
                    adapter = AlbumAdapter(this@AlbumFragment, mutableListOf())
                }

                rvLoadWrapper = RecyclerLoadMoreWrapper(recyclerView).apply {
                    setLoadMoreAction {
                        // Once a page has come back empty, no further pages are requested until
                        // loadState is replaced.
                        if (!loadState.isEmpty) {
                            (recyclerView.adapter as AlbumAdapter)
                                    .lastRecordId
                                    .apply {
                                        when (loadState.type) {
                                            LoadState.TYPE_ALL -> presenter.loadByDay(null, this)
                                            // The date mode stores the picked Calendar's time, so
                                            // its data is a Date here.
                                            LoadState.TYPE_DATE -> presenter.loadByDay(loadState.data as Date, this)
                                            LoadState.TYPE_SEARCH -> presenter.loadByContent(loadState.data as String, this)
                                            else -> Logger.log(AlbumFragment.TAG, "-invalid type: ${loadState.type}")
                                        }
                                    }
                        }
                    }
                }

                // The first page uses getFirstPageCursor() as the starting id in place of a real
                // record id.
                presenter.loadByDay(null, getFirstPageCursor())
            }
        }

        return rootView
    }

    fun openRecord(record: CollectRecord) {
        // Requires the grandparent fragment to be a MainFragment; otherwise this cast throws
        // ClassCastException.
        val prevPage = parentFragment.parentFragment

        (prevPage as MainFragment).showFragment(InfoFragment.newInstance(record.imageUrl, record.transactionNo, record.photoInfoId, record.idCode, record.name), InfoFragment.TAG)
    }

    /**
     * 显示加载好的数据记录
     */
    override fun showAlbums(records: List<CollectRecord>, totalCount: Int, replace: Boolean) {
        showRecords(records, totalCount, replace)
    }

    private fun showRecords(records: List<CollectRecord>, totalCount: Int, replace: Boolean) {
        // An empty page ends paging for the current mode, whether it replaces or appends.
        if (records.isEmpty()) {
            loadState.isEmpty = true
        }

        // Clears the keyword shown in the search box whenever the list is not showing search
        // results.
        if (loadState.type != LoadState.TYPE_SEARCH) {
            searchTv.text = ""
        }

        // Looked up in the kept rootView: a page can come while the fragment has no view, after
        // the user has left the album or opened the search screen.
        val recyclerView = rootView!!.findChildView(R.id.albumRv) as RecyclerView
        val emptyTv = rootView!!.findChildView(R.id.albumEmptyListTv) as TextView
        val albumAdapter = (recyclerView.adapter as AlbumAdapter).apply {
            // First pages and search results replace the list, while load-more pages append to it.
            if (replace) {
                replaceRecords(records)
            } else {
                appendRecords(records)
            }
        }

        // Decided by the adapter's whole record count, so an empty appended page leaves the
        // existing list visible.
        if (albumAdapter.recordCount == 0) {
            recyclerView.visibility = View.GONE
            emptyTv.visibility = View.VISIBLE
        } else {
            emptyTv.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }

        (rootView!!.findChildView(R.id.albumCountTv) as TextView).text = "共 $totalCount 张证件照"
    }

    /**
     * TYPE:
     * DATE-> 两入参为“Date“和”int“
     * ALL->两入参为"String“和”int“
     */
    class LoadState(val type: Int, val data: Any) {
        /**
         * Not part of equals or hashCode, so two states with the same type and data compare equal
         * whatever this flag holds.
         */
        var isEmpty: Boolean = false

        /**
         * Equality uses only type and data, for example TYPE_SEARCH with the same keyword string.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is LoadState) return false

            if (type != other.type) return false
            if (data != other.data) return false

            return true
        }

        override fun hashCode(): Int {
            var result = type
            result = 31 * result + data.hashCode()
            return result
        }

        override fun toString(): String {
            return "LoadState(type=$type, data=$data)"
        }

        companion object {
            var TYPE_DATE = 1
            var TYPE_ALL = 2
            var TYPE_SEARCH = 3
        }
    }

    private fun createDatePicker() {
        // Only called from onCreate, where loadState has just been set to TYPE_ALL, so the picker
        // opens on the current date.
        val today = if (loadState.type == LoadState.TYPE_DATE) {
            loadState.data as Calendar
        } else {
            Calendar.getInstance()
        }

        // Built once in onCreate and kept inside a DatePickerFragment, which onClick shows on each
        // date tap.
        val datePickerDialog = DatePickerDialog(
                context,
                DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
                    Calendar.getInstance(Locale.CHINA).apply {
                        set(year, month, dayOfMonth)

                        // Calendar months count from 0, so the date label adds one to month.
                        loadState = LoadState(LoadState.TYPE_DATE, time)
                        (findView(R.id.albumDateTv) as TextView).text = "$year-${month + 1}-$dayOfMonth"

                        // Calendar.set changes only year, month and day, so time also carries the
                        // current hour, minute and second.
                        presenter.loadByDay(time, getFirstPageCursor())
                    }
                },
                today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)
        )

        // Switches back to all dates, clears the day filter and reloads from the first page.
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, "全部日期", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                loadState = LoadState(LoadState.TYPE_ALL, allDateText)

                (findView(R.id.albumDateTv) as TextView).text = allDateText

                presenter.loadByDay(null, getFirstPageCursor())
            }
        })

        datePickerDlgF = DatePickerFragment.newInstance(datePickerDialog)
    }

    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            // Uses the child fragment manager and the factory's tag name; the single loadingDialog
            // instance is reused for every load.
            loadingDialog.show(childFragmentManager, LoadingDialog.factory.getTagName())
        } else {
            loadingDialog.dismiss()
        }
    }

    override fun showLoadError() {
        // The server-failure toast only appears while the fragment is resumed.
        if (isResumed) {
            showShortToast(R.string.failure_server)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.albumDateTv -> datePickerDlgF.show(childFragmentManager, DatePickerFragment.TAG)
            R.id.albumSearchTv -> {
                // The search screen replaces the album container and is added to the back stack,
                // so pressing back returns to this fragment and its kept view.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.albumFragmentContainer, AlbumSearchFragment.newInstance())
                        .addToBackStack(AlbumSearchFragment.TAG)
                        .commit()
            }
        }
    }

    /**
     * Runs on the main thread because it changes views; registration happens at create and stops
     * in onDestroy().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSearchedResult(e: AlbumSearchFragment.SearchAlbumResultEvent) {
        // showSearchResult sets the same state only when isAdded holds; setting it here first means
        // loadState is updated even when the view is not.
        loadState = LoadState(LoadState.TYPE_SEARCH, e.keyword)
        // The search screen sends its results through SearchAlbumResultEvent, and this hands them
        // to the same display path used for album pages.
        showSearchResult(e.keyword, e.totalCount, e.records)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with the registration in onCreate, so the fragment stops receiving search results
        // once it is destroyed.
        EventBus.getDefault().unregister(this)
    }

    companion object {
        val TAG = AlbumFragment::class.java.simpleName
        /**
         * Shown as the date label and stored as data in the all-dates LoadState.
         */
        private var allDateText: String = "全部拍摄日期"

        fun newInstance() = AlbumFragment()
    }
}
