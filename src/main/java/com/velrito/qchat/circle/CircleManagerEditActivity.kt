/*
 * Lets the user choose circle members to promote to manager or to demote from manager; a boolean
 * extra picks the mode. launch packs the circle id and the mode into the Intent, and onCreate
 * reads them back. In add mode the list is seeded with members who are not yet managers; in remove
 * mode it is seeded with current managers. The search bar re-filters that same candidate set by
 * keyword. The adapter's selection enables the confirm button, which calls addManager or
 * deleteManager. Each of those shows progress, calls the circle manager and either finishes the
 * screen or shows a toast with the error.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.SearchBar2
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import kotlinx.android.synthetic.main.activity_circle_member_edit.*

class CircleManagerEditActivity : BaseActivity() {

	// Holds the selection state; selectedMembers is read both to enable confirm and as the list
	// sent to the circle manager.
	private lateinit var adapter: ManagerEditAdapter
	// Mode flag: it picks the title, the candidate set (non-managers or managers) and which
	// circle-manager call confirm makes.
	private var addManager = false
	private lateinit var circleId: String

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_circle_member_edit)

		// Both values come from the extras written by launch.
		circleId = intent.getStringExtra(EXTRA_CIRCLE_ID)
		addManager = intent.getBooleanExtra(EXTRA_ADD_MANAGER, false)
		title_bar.setTitle(if (addManager) "添加管理员" else "删除管理员")
		title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
			override fun onTitleLeftClick(v: View) {
				finish()
			}
		})

		search_bar.setOnSearchListener(object : SearchBar2.OnSearchListener {
			override fun onSearch(keywords: String) {
				// Uses the same candidate rule as the initial list, so a search in add mode never
				// surfaces existing managers.
				if (addManager) {
					circleId.let { circleManager.getCircle(it) }?.also { circle ->
						filter(circle.members.filter { it !in circle.managers }, keywords)
					}
				} else {
					circleId.let { circleManager.getCircle(it) }?.also { circle ->
						filter(circle.members.filter { it in circle.managers }, keywords)
					}
				}
			}
		})

		// Runs on every selection change, so confirm is enabled only while at least one member is
		// selected.
		adapter = ManagerEditAdapter {
			confirm.isEnabled = adapter.selectedMembers.isNotEmpty()
		}
		list.layoutManager = LinearLayoutManager(this)
		// A zero change duration makes checked-state updates redraw at once, without the
		// cross-fade.
		list.itemAnimator!!.changeDuration = 0
		list.adapter = adapter

		// If getCircle returns null, the also block is skipped and the list stays empty.
		if (addManager) {
			circleId.let { circleManager.getCircle(it) }?.also { circle ->
				adapter.addAll(circle.members.filter { it !in circle.managers })
			}
		} else {
			circleId.let { circleManager.getCircle(it) }?.also { circle ->
				adapter.addAll(circle.members.filter { it in circle.managers })
			}
		}
		// Starts disabled because nothing is selected before the first selection callback.
		confirm.isEnabled = false
		confirm.setOnClickListener {
			if (addManager) {
				addManager()
			} else {
				deleteManager()
			}
		}
	}

	override fun onSaveInstanceState(outState: Bundle?) {
		outState?.putString(EXTRA_CIRCLE_ID, circleId)
		outState?.putBoolean(EXTRA_ADD_MANAGER, addManager)
		super.onSaveInstanceState(outState)
	}

	private fun addManager() {
		circleId.let { circleManager.getCircle(it) }?.also { circle ->
			showProgress()
			// The callback dismisses progress and finishes the screen on success; otherwise the
			// screen stays open for another try.
			circleManager.addManagers(adapter.selectedMembers, circle) { success, error ->
				dismissProgress()
				if (success) {
					Toast.makeText(this, "添加管理员成功", Toast.LENGTH_SHORT).show()
					finish()
				} else {
					// Shows the server's error text when one is given, otherwise a fixed failure
					// message.
					Toast.makeText(
						this,
						if (error == null) {
							"添加管理员失败"
						} else error,
						Toast.LENGTH_SHORT
					)
						.show()

				}
			}

		}

	}

	private fun deleteManager() {
		circleId.let { circleManager.getCircle(it) }?.also { circle ->
			showProgress()
			circleManager.deleteManagers(adapter.selectedMembers, circle) { success, error ->
				dismissProgress()
				if (success) {
					Toast.makeText(this, "删除管理员成功", Toast.LENGTH_SHORT).show()
					finish()
				} else {
					Toast.makeText(
						this,
						if (error == null) {
							"删除管理员失败"
						} else error,
						Toast.LENGTH_SHORT
					)
						.show()

				}
			}
		}
	}

	// Keeps only the members whose id or name contains the keywords
	private fun filter(members: List<String>, keywords: String) {

		// Every id is resolved through getFriend before matching on the friend's id or name; for
		// example, keywords "ab" match the id "xab1" or the name "Tab".
		val friends = members.map { friendManager.getFriend(it) }
		val memberIds = arrayListOf<String>()
		friends.forEach { friendModel ->
			if (friendModel.id.contains(keywords) || friendModel.name.contains(keywords)) {
				memberIds.add(friendModel.id)
			}
		}
		// Replaces the whole list with the matches; empty keywords match everything, because
		// contains("") is always true.
		adapter.reset(memberIds)
	}

	companion object {

		private const val EXTRA_CIRCLE_ID = "extra_circle_id"
		private const val EXTRA_ADD_MANAGER = "extra_add_manager"

		fun launch(context: Context, circleId: String, addManager: Boolean) {
			context.startActivity(
				Intent(
					context,
					CircleManagerEditActivity::class.java
				).apply {
					putExtra(EXTRA_CIRCLE_ID, circleId)
					putExtra(EXTRA_ADD_MANAGER, addManager)
				})
		}
	}
}
