/*
 * Lets the user pick tags for a note and hands them back as an activity result. The LiveData
 * observer rebuilds one shared list of five built-in tags, then the saved tags, then applies
 * selections passed in by index; the adapter draws that list and row taps flip isSelected on it.
 * Pressing done turns the list and the typed tag into a space-separated string plus a list of
 * positions, checks them, and either shows a toast or sets RESULT_OK and finishes.
 */
package com.quatetia.journal.ui.note.tag

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.journal.R
import com.quatetia.journal.base.BaseActivity
import com.quatetia.journal.data.dataBase.entity.TagEntity
import com.quatetia.journal.utils.showToast
import com.quatetia.journal.viewModel.TagViewModel

class TagActivity : BaseActivity(), View.OnClickListener, TagListAdapter.OnTagItemClickListener {


    private var tagList: ArrayList<TagEntity> = arrayListOf()
    private lateinit var viewModel: TagViewModel
    private lateinit var adapter: TagListAdapter
    /**
     * Collects the chosen titles, each followed by a space; it and selectedTagsPos are cleared
     * whenever done is rejected with tags gathered, so a retry starts empty.
     */
    private var tagString = StringBuffer()
    private val selectedTagsPos: ArrayList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TagViewModel::class.java)
        // Observing before buildRecyclerView works because LiveData delivers only once the
        // activity is started, by which time adapter exists.
        setUpViewModel()
        hideBottomNavigation()
        setUpToolbar()
        buildRecyclerView()
    }


    private fun setUpViewModel() {
        viewModel.getAllTags().observe(this) {
            tagList.clear()
            getCustomTags()
            tagList.addAll(it)
            // Must run after both adds, since the incoming positions index the combined list.
            getSelectedTagsFromIntent()
            adapter.updateAdapter(tagList)
        }
    }

    private fun buildRecyclerView() {
        adapter = TagListAdapter(tagList, this)
        findViewById<RecyclerView>(R.id.rv_tag_list).adapter = adapter
        findViewById<RecyclerView>(R.id.rv_tag_list).layoutManager = LinearLayoutManager(this)
    }

    private fun setUpToolbar() {
        showToobar()
        findViewById<AppCompatTextView>(R.id.base_toolbar_title).text = getString(R.string.add_tags)
    }

    override fun getLayout(): Int = R.layout.activity_tag

    override fun onClick(v: View?) {

        when (v) {
            findViewById<AppCompatImageView>(R.id.base_back) -> {
                onBackPressed()
            }
            findViewById<AppCompatTextView>(R.id.base_toolbar_done) -> {
                // Example: with #mood and #me selected, tagString becomes "#mood #me " and
                // selectedTagsPos becomes [2, 4].
                for (index in tagList.indices) {
                    if (tagList[index].isSelected) {
                        tagString.append("${tagList[index].tagTitle} ")
                        selectedTagsPos.add(index)
                    }
                }

                val customTag = findViewById<AppCompatEditText>(R.id.et_tag).text.toString()
                if (customTag.isNotEmpty()) {

                    tagList.forEach {
                        // The typed text gets a # prefix before comparing, so typing trip matches
                        // an existing #trip; a match drops everything gathered so far and leaves
                        // the screen open.
                        if (it.tagTitle == "#$customTag") {
                            showToast("Tag already exists!")
                            tagString.setLength(0)
                            selectedTagsPos.clear()
                            return
                        }
                    }
                    tagString.append("#$customTag ")
                    // Saved only when the count check below lets the tags through.
                    if (selectedTagsPos.size < 20) viewModel.addTag(
                        TagEntity(tagTitle = "#$customTag")
                    )
                    // The typed tag is recorded at tagList.size, one past the last current index;
                    // with 5 built-in and 3 saved tags that is 8.
                    selectedTagsPos.add(tagList.size)
                }

                if (tagString.isEmpty()) {
                    showToast("Please select at least one Tag")
                } else if (selectedTagsPos.size > 20) {
                    showToast("Can't add more than 20 tags at a time.")
                    tagString.setLength(0)
                    selectedTagsPos.clear()
                } else {

                    val resultIntent = Intent().apply {
                        putExtra(getString(R.string.tag_string), tagString.toString())
                        putIntegerArrayListExtra(
                            getString(R.string.selected_tags_pos_list),
                            selectedTagsPos
                        )
                    }
                    setResult(Activity.RESULT_OK, resultIntent)
                    finish()
                }
            }
        }
    }

    override fun onTagClick(position: Int, tag: View) {
        // Flips the shared entry in place and redraws; nothing is saved until done.
        tagList[position].isSelected = !tagList[position].isSelected
        adapter.updateAdapter(tagList)
    }

    private fun getSelectedTagsFromIntent() {
        // A missing extra gives null, which leaves the flags as loaded.
        val selectedArray = intent.getIntegerArrayListExtra(getString(R.string.selected_tags))
        selectedArray?.forEach { it ->
            tagList[it].isSelected = true
        }
    }

    // Built-in tags shown above the user's saved tags
    private fun getCustomTags() {
        tagList.add(TagEntity(tagTitle = "#picoftheday", isSelected = false))
        tagList.add(TagEntity(tagTitle = "#beautiful", isSelected = false))
        tagList.add(TagEntity(tagTitle = "#mood", isSelected = false))
        tagList.add(TagEntity(tagTitle = "#love", isSelected = false))
        tagList.add(TagEntity(tagTitle = "#me", isSelected = false))
    }
}
