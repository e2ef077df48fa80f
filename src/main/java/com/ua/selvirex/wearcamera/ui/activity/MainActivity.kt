/*
 * Shows media files in a grid or a list and lets the user open, share, edit or delete them.
 * onCreate builds the layout manager and both adapters, observes model.files through
 * ListResultCallback, and starts a load through the access check. onRefresh runs that load on an
 * IO thread. A deletion, whether from an item action or from FileDetailActivity, removes the file
 * from adapter.files and rebuilds the sections. The adapters and layout manager are lateinit and
 * only set in onCreate.
 */
package com.ua.selvirex.wearcamera.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.PopupMenu
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ua.selvirex.wearcamera.ActivityFilesBinding
import com.ua.selvirex.wearcamera.AppSetupUtils
import com.ua.selvirex.wearcamera.BaseActivity
import com.ua.selvirex.wearcamera.DeleteFileAction
import com.ua.selvirex.wearcamera.DisplayHelper
import com.ua.selvirex.wearcamera.ToastUtils
import com.ua.selvirex.wearcamera.FileAdapter
import com.ua.selvirex.wearcamera.FileRepositoryCallable
import com.ua.selvirex.wearcamera.FilesViewModel
import com.ua.selvirex.wearcamera.FirstRunHelper
import com.ua.selvirex.wearcamera.IntentUtils
import com.ua.selvirex.wearcamera.LoadErrorHandler
import com.ua.selvirex.wearcamera.LoadSuccessHandler
import com.ua.selvirex.wearcamera.R
import com.ua.selvirex.wearcamera.SectionedFileAdapter
import com.ua.selvirex.wearcamera.ShareFileAction
import com.ua.selvirex.wearcamera.ViewFileAction
import com.ua.selvirex.wearcamera.canResolveActivity
import com.ua.selvirex.wearcamera.models.CustomFile
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MainActivity : BaseActivity(), SwipeRefreshLayout.OnRefreshListener {

    val model by lazy { ViewModelProviders.of(this).get(FilesViewModel::class.java) }
    /**
     * Lazy: the first access, binding.activity in onCreate, inflates activity_files and sets it as
     * the content view.
     */
    val binding by lazy { DataBindingUtil.setContentView<ActivityFilesBinding>(this, R.layout.activity_files) }
    private lateinit var gridLayoutManager: GridLayoutManager
    private lateinit var adapter: FileAdapter
    private lateinit var sectionedAdapter: SectionedFileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.activity = this
        binding.viewModel = model

        DisplayHelper.keepScreenOn(this)

        // Acquired on every creation and released in onDestroy, so each instance holds it only
        // while alive.
        model.wakeLockManager.acquire()

        val screenSize = DisplayHelper.getScreenSize(this)
        val iconWidth = resources.getDimension(R.dimen.grid_item_size)
        // Counts whole columns across the screen: a 400 px width with 120 px items gives 3.33,
        // which truncates to 3.
        model.columnCount = (screenSize.x / iconWidth).toInt()
        val spanCount = model.spanCount()
        // 0 shows grid items, 1 shows list items
        val layoutType = if (spanCount > 1) 0 else 1

        gridLayoutManager = GridLayoutManager(this, spanCount)
        with(binding) {
            recyclerView.setHasFixedSize(true)
            recyclerView.itemAnimator = DefaultItemAnimator()
            recyclerView.layoutManager = gridLayoutManager
            adapter = FileAdapter(layoutType, ViewFileAction(this@MainActivity), this@MainActivity::editFile,
                ShareFileAction(this@MainActivity), DeleteFileAction(this@MainActivity))
            sectionedAdapter = SectionedFileAdapter(this@MainActivity, recyclerView, adapter)
            recyclerView.adapter = sectionedAdapter
            swipeRefreshLayout.setOnRefreshListener(this@MainActivity)
        }
        // Runs after adapter is assigned because a span change writes adapter.viewType. The span count
        // already matches here, so normally only the button alphas are set.
        updateSpanCount(model.spanCount())

        // ListResultCallback reads the adapters through the companion getters, so it is registered
        // only after they are assigned above.
        model.files.observe(this, ListResultCallback(this))
        observeFiles()

        if (model.firstRun) {
            val onFinish = {
                model.firstRun = false
            }
            // The flag is cleared only when FirstRunHelper invokes onFinish.
            FirstRunHelper(this, onFinish)
        }
    }

    /**
     * Called by the swipe gesture and by the access check, and only the two handlers, which
     * receive the view model, get the result.
     */
    override fun onRefresh() {
        with(model) {
            // Loads the files through a single that delivers its result on the main thread
            disposables.add(Single.fromCallable(FileRepositoryCallable(fileRepository))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LoadSuccessHandler(this), LoadErrorHandler(this)))
        }
    }

    fun openMediaFile(uri: Uri, isImage: Boolean) {
        // The file is looked up by its uri to get its index into adapter.files.
        val filePosition = adapter.files.indexOfFirst { it.uri == uri }
        // indexOfFirst gives -1 for an unknown uri and getOrNull(-1) is null, so nothing opens.
        adapter.files.getOrNull(filePosition)?.let { file ->
            val isVideo = !isImage
            // Images always open, but videos open only in grid view type 0. Request code 0 makes
            // onActivityResult treat an OK result as a delete of the returned position.
            if (adapter.viewType == 0 || !isVideo) {
                val intent = Intent(this, FileDetailActivity::class.java)
                intent.putExtra(FileDetailActivity.FILE_URI, file.uri.toString())
                intent.putExtra(FileDetailActivity.POSITION, filePosition)
                startActivityForResult(intent, 0)
            }
        }
    }

    fun updateSpanCount(columnCount: Int) {
        val gridMode = columnCount > 1
        setButtonActive(binding.gridButton, gridMode)
        setButtonActive(binding.listButton, !gridMode)
        // The view type and layout change only on a real span change, while the button alphas are
        // set on every call.
        if (gridLayoutManager.spanCount != columnCount) {
            adapter.viewType = if (gridMode) 0 else 1
            gridLayoutManager.spanCount = columnCount
            gridLayoutManager.requestLayout()
        }
    }

    fun shareFile(uri: Uri, isImage: Boolean) {
        val isVideo = !isImage
        // Sends no subject or text, only the file uri and its media kind.
        val intent = IntentUtils.createShareIntent(this, "", "", uri, isVideo)
        startActivity(intent)
    }

    fun editFile(file: CustomFile) {
        val isVideo = AppSetupUtils.isVideo(file)
        val intent = IntentUtils.createEditIntent(this, file.uri, isVideo)
        // If no app handles the edit intent, a store search for an editor of the matching kind
        // opens instead.
        if (canResolveActivity(intent, this)) {
            startActivity(intent)
        } else {
            val uri = if (isVideo) {
                "market://search?q=video editor"
            } else {
                "market://search?q=photo editor"
            }
            startActivity(IntentUtils.marketLink(uri))
        }
    }

    /**
     * An unknown uri yields -1, which the private overload ignores.
     */
    fun deleteFile(uri: Uri) = deleteFile(adapter.files.indexOfFirst { it.uri == uri })

    private fun deleteFile(position: Int) {
        adapter.files.getOrNull(position)?.let { file ->
            try {
                val deleted = DocumentsContract.deleteDocument(contentResolver, file.uri)
                if (deleted) {
                    // Removes the first element equal to file and assigns a new list. The sections
                    // are rebuilt from that list so both adapters stay in step.
                    adapter.files = adapter.files - file
                    sectionedAdapter.setItems(FilesViewModel.toSections(adapter.files))
                    ToastUtils.showToast(this, "File deleted")
                } else {
                    ToastUtils.showToast(this, "Error. File didn't delete")
                }
            } catch (e: Exception) {
                // Any failure is only printed, the list stays unchanged and no toast is shown.
                e.printStackTrace()
            }
        }
    }

    private fun observeFiles() {
        // onRefresh goes in as the first callback and NoOpAction as the second, so only the first
        // path loads files.
        model.accessChecker().observe(this, { onRefresh() }, NoOpAction)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            0 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The position is the one openMediaFile passed in, and a missing extra gives
                    // -1, which deletes nothing.
                    val position = data.getIntExtra(FileDetailActivity.POSITION, -1)
                    deleteFile(position)
                }
            }
            1 -> {
                // Request code 1 comes from the settings menu item, so returning from settings
                // re-runs the access check and the reload.
                observeFiles()
            }
        }
    }

    override fun onDestroy() {
        model.wakeLockManager.release()
        super.onDestroy()
    }

    fun menuButtonClick(view: View) {
        val popupMenu = PopupMenu(this, view)
        popupMenu.inflate(R.menu.menu_files)
        popupMenu.setOnMenuItemClickListener(MenuItemClickListener(this))
        popupMenu.show()
    }

    companion object {

        /**
         * Gives ListResultCallback access to the private lateinit adapters, and calling it before
         * onCreate throws UninitializedPropertyAccessException.
         */
        fun getAdapter(activity: MainActivity) = activity.adapter

        fun getSectionedAdapter(activity: MainActivity) = activity.sectionedAdapter

        private fun setButtonActive(imageView: ImageView, active: Boolean) {
            imageView.alpha = if (active) 1f else .5f
        }

        fun createIntent(context: Context): Intent {
            val intent = Intent(context, MainActivity::class.java)
            // CLEAR_TASK together with NEW_TASK finishes the activities already in the task, so
            // this one starts as its only activity.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            return intent
        }
    }
}
