package com.ua.selvirex.wearcamera

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ua.selvirex.wearcamera.models.CustomFile
import io.reactivex.disposables.CompositeDisposable
import java.text.DateFormat
import java.util.Date

/** The gallery's view model: the file list of the chosen folder and the grid or list mode. */
class FilesViewModel(application: Application) : AndroidViewModel(application) {

    private val preferenceManager = App.appComponent.preferenceManager()
    private val firstRunKey = application.getString(R.string.galleryFirstRunKey)
    val fileRepository = App.appComponent.storageManager()
    val wakeLockManager = WakeLockManager(application)
    val files = MutableLiveData<ArrayList<CustomFile>>()
    val disposables = CompositeDisposable()
    var columnCount = 1

    /** Stored under listPreviewModeKey: 0 is grid, 1 is list. */
    var listMode: Boolean
        get() = preferenceManager.listPreviewMode == 1
        set(value) = preferenceManager.putInt(preferenceManager.listPreviewModeKey, if (value) 1 else 0)

    var firstRun: Boolean
        get() = preferenceManager.getBoolean(firstRunKey, true)
        set(value) = preferenceManager.putBoolean(firstRunKey, value)

    fun spanCount() = if (listMode) 1 else columnCount

    /** The chosen folder must be readable and writable before anything is listed. */
    fun accessChecker() = AccessChecker(fileRepository.isAccessibleUri(preferenceManager.storageUri))

    override fun onCleared() {
        disposables.clear()
    }

    class AccessChecker(private val granted: Boolean) {
        /** Reports the outcome once the owner is started. */
        fun observe(owner: LifecycleOwner, onOk: () -> Unit, onFail: () -> Unit) {
            MutableLiveData(granted).observe(owner) { if (it) onOk() else onFail() }
        }
    }

    companion object {
        /** One section per day of modification, in list order; the list comes sorted newest first. */
        fun toSections(files: List<CustomFile>): List<SectionedFileAdapter.Section> {
            val format = DateFormat.getDateInstance()
            val sections = ArrayList<SectionedFileAdapter.Section>()
            files.forEachIndexed { index, file ->
                val title = format.format(Date(file.date))
                if (sections.lastOrNull()?.title != title) {
                    sections.add(SectionedFileAdapter.Section(index, title))
                }
            }
            return sections
        }
    }
}
