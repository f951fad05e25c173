/*
 * Shows the signed-in user's profile tab: nickname, id, balance and avatar from UserSession in
 * classic views, and below them a Compose area with three switchable sections for posts, liked
 * posts and orders. Each section's list lives in a Compose state holder; the load functions fetch
 * on a background dispatcher and write the result back into that state, which recomposes the list.
 * Changing the avatar runs from an action sheet to the system image picker, then a square crop,
 * scale and JPEG compress, a multipart upload, and finally updates to the session, shared
 * preferences and the ImageView. A UserSession post listener reloads the posts section, and hidden
 * order ids are stored per user in shared preferences. The views bound in onCreateView must exist
 * before any bind or load call runs.
 */
package com.raltelor.raltelor.ui

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import api.Post
import api.UserSession
import coil.compose.AsyncImage
import com.bumptech.glide.Glide
import com.raltelor.raltelor.R
import com.raltelor.raltelor.manager.InteractionManager
import com.raltelor.raltelor.ui.profile.MyProfileActivity
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Mixes a view-based header with a ComposeView body; both read the same fragment fields, so
 * composables receive the fragment itself to reach its state and handlers.
 */
class InfoFragment : Fragment() {

    /**
     * These lateinit views are assigned in onCreateView; bindUserInfo and the load functions touch
     * them, so they must not run before that.
     */
    private lateinit var ivAvatar: ImageView
    private lateinit var tvNickname: TextView
    private lateinit var tvUserid: TextView
    private lateinit var tvCoin: TextView
    private lateinit var progress: ProgressBar
    private lateinit var avatarProgress: ProgressBar
    private var toolbar: Toolbar? = null
    private var interactionManager: InteractionManager? = null

    /**
     * Internal so composables outside this class can read it. Assigning a new list triggers
     * recomposition of the section that reads it.
     */
    internal val postsState = mutableStateOf<List<Post>>(emptyList())
    private val likesState = mutableStateOf<List<Post>>(emptyList())
    /**
     * Cards shown in the third section; each card's id is the LazyColumn key, so ids must be
     * unique within the list.
     */
    internal val ordersState = mutableStateOf<List<UserOrderCard>>(emptyList())
    /**
     * Index of the visible section: 0 posts, 1 likes, 2 orders. The when block renders nothing for
     * any other value.
     */
    internal val selectedSectionState = mutableStateOf(0)
    /**
     * Replaced in onCreateView with the ids read from preferences; saveHiddenOrderIds writes a set
     * back under the same per-user key.
     */
    internal var hiddenOrderIds: MutableSet<Long> = mutableSetOf()

    /**
     * Registered in onCreate and removed in onDestroy, so it outlives the view; the isAdded and
     * view checks skip reloads while no view exists. Posting to the UI thread lets loadPosts touch
     * views whatever thread fired the callback.
     */
    private val postChangedListener: () -> Unit = {
        activity?.runOnUiThread {
            if (isAdded && view != null) {
                loadPosts()
            }
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the fragment is started. A cancelled pick yields a null uri, which does nothing.
     */
    private val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        if (uri != null) uploadAvatarFlow(uri)
    }

    /**
     * Binds the header views first, then builds the Compose body, then reads session data and
     * starts the first posts load; this order matters because bindUserInfo and loadPosts use the
     * lateinit views.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_info, container, false)
        interactionManager = InteractionManager.getInstance(requireContext())

        ivAvatar = view.findViewById(R.id.ivAvatar)
        tvNickname = view.findViewById(R.id.tvNickname)
        tvUserid = view.findViewById(R.id.tvUserid)
        tvCoin = view.findViewById(R.id.tvCoin)
        progress = view.findViewById(R.id.progress)
        avatarProgress = view.findViewById(R.id.avatarProgress)

        val composeView = view.findViewById<ComposeView>(R.id.composeView)
        // Disposes the composition when the view tree's lifecycle is destroyed, so a recreated
        // fragment view starts a fresh composition.
        composeView.setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed
        )
        composeView.setContent {
            MaterialTheme {
                val dialogVisible = remember { mutableStateOf(false) }
                val selectedImagePost = remember { mutableStateOf<String?>(null) }
                val selectedVideoPost = remember { mutableStateOf<String?>(null) }
                val commentDialogPost = remember { mutableStateOf<Post?>(null) }
                // Reading the state here makes the whole body recompose when the selected section
                // changes.
                val section = selectedSectionState.value
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        val items = listOf("我发过的", "赞过", "订单")
                        items.forEachIndexed { idx, label ->
                            SegmentedButton(
                                selected = section == idx,
                                onClick = {
                                    selectedSectionState.value = idx
                                    when (idx) {
                                        // Sections load lazily on first selection. Because the
                                        // check is emptiness, a section whose fetch returned no
                                        // items fetches again every time it is selected.
                                        0 -> if (postsState.value.isEmpty()) loadPosts()
                                        1 -> if (likesState.value.isEmpty()) loadLikes()
                                        2 -> if (ordersState.value.isEmpty()) loadOrders()
                                    }
                                },
                                shape = SegmentedButtonDefaults.itemShape(index = idx, count = items.size)
                            ) {
                                Text(label)
                            }
                        }
                    }
                    when (section) {
                        0 -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 16.dp)
                            ) {
                                if (postsState.value.isEmpty()) {
                                    item { Text("暂无帖子", color = Color(0xFF7D7D7D), modifier = Modifier.padding(12.dp)) }
                                } else {
                                    // Posts with a null id all share key 0.
                                    items(
                                        items = postsState.value,
                                        key = { it.id ?: 0 }
                                    ) { post ->
                                        PostItem(
                                            post = post,
                                            fragment = this@InfoFragment
                                        )
                                    }
                                }
                            }
                        }
                        1 -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 16.dp)
                            ) {
                                if (likesState.value.isEmpty()) {
                                    item { Text("暂无点赞帖子", color = Color(0xFF7D7D7D), modifier = Modifier.padding(12.dp)) }
                                } else {
                                    items(
                                        items = likesState.value,
                                        key = { it.id ?: 0 }
                                    ) { post ->
                                        LikeItem(
                                            post = post,
                                            fragment = this@InfoFragment
                                        )
                                    }
                                }
                            }
                        }
                        2 -> {
                            LazyColumn(
                                modifier = Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 16.dp)
                            ) {
                                if (ordersState.value.isEmpty()) {
                                    item { Text("暂无订单", color = Color(0xFF7D7D7D), modifier = Modifier.padding(12.dp)) }
                                } else {
                                    items(
                                        items = ordersState.value,
                                        key = { it.id }
                                    ) { card ->
                                        OrderItem(
                                            card = card,
                                            fragment = this@InfoFragment
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        bindUserInfo()
        // Loaded before any order interaction so that hide and unhide operations start from the
        // persisted set for the current user id.
        hiddenOrderIds = loadHiddenOrderIds()
        loadPosts()

        tvNickname.setOnClickListener {
            val intent = Intent(requireContext(), MyProfileActivity::class.java)
            startActivity(intent)
        }
        // Tapping the avatar opens the full-screen action sheet rather than the picker directly.
        ivAvatar.setOnClickListener { showAvatarActionSheet() }

        // Toolbar 菜单
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        this.toolbar = toolbar
        toolbar.inflateMenu(R.menu.info_menu)
        // Returns true only for the settings item, so other menu items are left unhandled.
        toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_settings) {
                startActivity(Intent(requireContext(), AccountSettingsActivity::class.java))
                true
            } else false
        }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserSession.addPostListener(postChangedListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        UserSession.removePostListener(postChangedListener)
    }

    /**
     * Re-reads the session each time the fragment resumes, for example after returning from the
     * profile or settings activities started here. The view check skips this when no view has been
     * created.
     */
    override fun onResume() {
        super.onResume()
        if (view != null) {
            bindUserInfo()
        }
    }

    /**
     * Pulls every value from UserSession on each call; the avatar is loaded only when a non-empty
     * URL exists, otherwise the ImageView keeps whatever it already shows.
     */
    private fun bindUserInfo() {
        tvNickname.text = UserSession.getNickname() ?: "未设置昵称"
        tvUserid.text = "用户ID：" + UserSession.getUserId()
        tvCoin.text = "随搜点余额：" + UserSession.getRaltelorCoinBalance()
        val avatar = UserSession.getAvatarUrl()
        if (!avatar.isNullOrEmpty()) {
            Glide.with(this).load(avatar).circleCrop().into(ivAvatar)
        }
    }

    /**
     * Shows the shared spinner, fetches on the IO dispatcher, then resumes on the main thread to
     * hide it and publish the first component of the result pair into postsState.
     */
    internal fun loadPosts() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchPostsResult() }
            progress.visibility = View.GONE
            result.onSuccess { postsState.value = it.first }
            result.onFailure { e ->
                tvNickname.text = "加载帖子失败: " + e.message
            }
        }
    }

    /**
     * Same flow as loadPosts but for the likes section; failures are reported with a toast.
     */
    internal fun loadLikes() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { fetchLikesResult() }
            progress.visibility = View.GONE
            result.onSuccess { likesState.value = it.first }
            result.onFailure { e ->
                Toast.makeText(context, "加载赞过失败: " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Same flow again; the result is already a list of cards, so it is stored directly.
     */
    private fun loadOrders() {
        progress.visibility = View.VISIBLE
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { loadOrdersResult() }
            progress.visibility = View.GONE
            result.onSuccess { ordersState.value = it }
            result.onFailure { e ->
                Toast.makeText(context, "加载订单失败: " + e.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Maps server status strings to labels. Both "fulfilled" and "completed" get the same label;
     * an unknown status such as "refunded" is shown as the raw string, and null gets the fallback
     * label.
     */
    private fun orderStatusText(status: String?): String {
        return when (status) {
            "pending_payment" -> "待支付"
            "paid" -> "已支付"
            "merchant_picking" -> "配货中"
            "ready_for_delivery" -> "待配送"
            "delivering" -> "配送中"
            "fulfilled" -> "已送达"
            "completed" -> "已送达"
            "cancelled" -> "已取消"
            else -> status ?: "未知状态"
        }
    }

    /**
     * Builds one preference key per user, e.g. user id 42 gives "hidden_orders_42", while a blank
     * id falls back to the guest key.
     */
    private fun hiddenOrdersKey(): String = "hidden_orders_" + (UserSession.getUserId().takeIf { it.isNotBlank() } ?: "guest")

    /**
     * Reads a JSON array of ids; non-positive or non-numeric entries become 0 and are skipped, so
     * [5, 0, -3, 7] gives {5, 7}. Malformed JSON or any other error yields an empty set instead of
     * throwing.
     */
    private fun loadHiddenOrderIds(): MutableSet<Long> {
        return try {
            val prefs = requireContext().getSharedPreferences("mall_order_prefs", Context.MODE_PRIVATE)
            val raw = prefs.getString(hiddenOrdersKey(), "[]").orEmpty()
            val arr = JSONArray(raw)
            val set = mutableSetOf<Long>()
            for (i in 0 until arr.length()) {
                val id = arr.optLong(i, 0)
                if (id > 0) set.add(id)
            }
            set
        } catch (_: Exception) {
            mutableSetOf()
        }
    }

    /**
     * Writes only positive ids, keeping the format that loadHiddenOrderIds accepts. apply()
     * persists asynchronously, so a read right after still sees the new value through the same
     * preferences object.
     */
    internal fun saveHiddenOrderIds(ids: Set<Long>) {
        val arr = JSONArray()
        ids.forEach { if (it > 0) arr.put(it) }
        requireContext().getSharedPreferences("mall_order_prefs", Context.MODE_PRIVATE)
            .edit()
            .putString(hiddenOrdersKey(), arr.toString())
            .apply()
    }

    /**
     * Draws a delete action behind an order card; the card slides over it and a drag handler moves
     * it to uncover the action.
     */
    @Composable
    internal fun SwipeRevealOrderCard(
        card: UserOrderCard,
        onDelete: () -> Unit,
        onClick: () -> Unit
    ) {
        val density = LocalDensity.current
        // The reveal distance in pixels, matching the 88dp delete area; at a density of 3 this is
        // 264f.
        val actionWidthPx = with(density) { 88.dp.toPx() }
        val actionBgShape = RoundedCornerShape(12.dp)
        // Keyed on card.id so a different order reusing this slot starts closed at offset 0.
        val offsetX = remember(card.id) { mutableStateOf(0f) }
        val revealed = remember(card.id) { mutableStateOf(false) }

        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            // Fills the card's bounds behind it, with the delete area pushed to the end, so it is
            // only visible where the card has been offset away.
            Row(
                modifier = Modifier
                    .matchParentSize()
                    .background(Color(0xFFFF4D4F), actionBgShape),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    modifier = Modifier
                        .size(width = 88.dp, height = 96.dp)
                        .clickable(onClick = onDelete),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Delete,
                        contentDescription = "删除",
                        tint = Color.White
                    )
                    Text("删除", color = Color.White, modifier = Modifier.padding(start = 6.dp))
                }
            }

            // Drawn after the background row, so it sits on top and hides the delete action until
            // moved.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .pointerInput(card.id) {
                        swipeRevealDrag(offsetX, actionWidthPx, revealed)
                    }
                    .clickable {
                        // While revealed, a tap only closes the card and resets the offset;
                        // onClick fires only on a closed card.
                        if (revealed.value) {
                            revealed.value = false
                            offsetX.value = 0f
                        } else {
                            onClick()
                        }
                    },
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
            ) {
                Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            card.merchantName,
                            color = Color(0xFF222222),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        val statusText = orderStatusText(card.status)
                        // Three colour groups: delivered statuses, the two payment statuses (also
                        // semi-bold), and every other status including unknown ones.
                        val statusColor = when (card.status) {
                            "fulfilled", "completed" -> Color(0xFF666666)
                            "pending_payment", "paid" -> Color(0xFFB0B0B0)
                            else -> Color(0xFFE65100)
                        }
                        Text(
                            statusText,
                            color = statusColor,
                            fontSize = 13.sp,
                            fontWeight = if (card.status == "pending_payment" || card.status == "paid") FontWeight.SemiBold else FontWeight.Normal
                        )
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                // With no images a single null entry draws one empty grey tile;
                                // otherwise at most the first three URLs are shown.
                                val imgs = if (card.imageUrls.isEmpty()) listOf<String?>(null) else card.imageUrls.take(3)
                                imgs.forEach { url ->
                                    Box(
                                        modifier = Modifier
                                            .size(58.dp)
                                            .background(Color(0xFFF1F1F1), RoundedCornerShape(8.dp))
                                    ) {
                                        if (!url.isNullOrBlank()) {
                                            AsyncImage(
                                                model = url,
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize().background(Color.White)
                                            )
                                        }
                                    }
                                }
                            }
                            Column(modifier = Modifier.padding(start = 10.dp)) {
                                Text(card.summary, color = Color(0xFF222222))
                                Text("共 ${card.totalQty} 件", color = Color(0xFF888888), modifier = Modifier.padding(top = 4.dp))
                            }
                        }
                        // Formats with two decimals, e.g. 12.5 is shown as ¥12.50.
                        Text(
                            "¥" + String.format("%.2f", card.totalAmount),
                            color = Color(0xFF111111)
                        )
                    }
                }
            }
        }
    }

    /**
     * Checks login on the main thread, then runs the three-argument overload in the fragment's
     * coroutine scope; postId and value are passed through unchanged.
     */
    internal fun handleVote(postId: Int, value: Int) {
        val userId = UserSession.getUserId()
        if (userId.isBlank()) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        lifecycleScope.launch {
            handleVote(postId, userId, value)
        }
    }

    /**
     * Validates the id and login before touching the list, so invalid calls leave postsState
     * untouched.
     */
    internal fun handleDeletePost(post: Post) {
        val postId = post.id
        if (postId == null) {
            Toast.makeText(context, "帖子ID无效，删除失败", Toast.LENGTH_SHORT).show()
            return
        }
        if (UserSession.getUserId().isBlank()) {
            Toast.makeText(context, "请先登录后再删除帖子", Toast.LENGTH_SHORT).show()
            return
        }

        // The post is removed from the list before the request, and the earlier list is handed to
        // handleDeletePost together with the id.
        val previous = postsState.value
        // filterNot builds a new list; if no post matched, the new list equals the old one and the
        // state does not trigger recomposition.
        postsState.value = previous.filterNot { it.id == postId }

        lifecycleScope.launch {
            handleDeletePost(postId, previous)
        }
    }

    /**
     * Builds a full-screen dialog showing the current avatar, with a button that opens the picker
     * and one that closes the dialog.
     */
    private fun showAvatarActionSheet() {
        // Inflated with no parent because the dialog supplies its own window as the container.
        val view = layoutInflater.inflate(R.layout.dialog_avatar_action, null)

        val ivAvatarPreview = view.findViewById<ImageView>(R.id.ivAvatarPreview)
        val btnSelect = view.findViewById<Button>(R.id.btnSelectAvatar)
        val btnCancel = view.findViewById<Button>(R.id.btnCancelAvatarDialog)

        // 头像预览
        val url = UserSession.getAvatarUrl()
        if (!url.isNullOrEmpty()) {
            Glide.with(this).load(url)
                .placeholder(R.drawable.ic_person_foreground)
                .error(R.drawable.ic_person_foreground)
                .into(ivAvatarPreview)
        } else {
            // Without a stored URL the preview shows the default person drawable.
            ivAvatarPreview.setImageResource(R.drawable.ic_person_foreground)
        }

        val dialog = Dialog(requireContext(), R.style.FullScreenAvatarDialogTheme)
        dialog.setContentView(view)
        dialog.setCancelable(true)

        btnSelect.setOnClickListener {
            // Dismissed before launching the picker; the picked image returns through the
            // pickMedia callback, not through this dialog.
            dialog.dismiss()
            pickMedia.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }

        btnCancel.setOnClickListener { dialog.dismiss() }

        dialog.show()
        // 全屏显示
        dialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    /**
     * Runs the avatar change in the fragment's scope: image work on Dispatchers.Default, network
     * on Dispatchers.IO, then session, preferences and view updates on the main thread.
     */
    private fun uploadAvatarFlow(uri: Uri) {
        avatarProgress.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                // 1. 在后台线程预处理图片（裁剪+缩放）
                val imageBytes = withContext(Dispatchers.Default) {
                    processImage(uri, 512)
                } ?: throw Exception("图片处理失败")

                // 2. 在 IO 线程真正上传
                val avatarUrl = withContext(Dispatchers.IO) {
                    uploadAvatar(imageBytes)
                }

                // 3. 更新 session + 本地存储
                val newUrl = "$avatarUrl?v=${System.currentTimeMillis() / 1000}"
                // The versioned URL is stored in both the in-memory session and the "user_session"
                // preferences.
                UserSession.setAvatarUrl(newUrl)
                requireContext().getSharedPreferences("user_session", Context.MODE_PRIVATE)
                    .edit().putString("avatar_url", newUrl).apply()

                // 4. UI 更新
                Glide.with(this@InfoFragment).load(newUrl).circleCrop().into(ivAvatar)

            } catch (ex: CancellationException) {
                // The fragment is gone: nothing failed, and there is no screen to tell.
                throw ex
            } catch (ex: Exception) {
                // CancellationException is caught first because it is itself an Exception and
                // would otherwise end up here.
                Toast.makeText(requireContext(), "上传失败: ${ex.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on success, failure and cancellation, so the spinner never stays visible.
                avatarProgress.visibility = View.GONE
            }
        }
    }

    /**
     * Decodes the picked image, crops the largest centred square, scales it to targetSize on each
     * side and returns JPEG bytes at quality 80. A 4000x3000 image gives a 3000x3000 crop starting
     * at x 500, y 0, then 512x512 for targetSize 512. Returns null if the stream cannot be
     * decoded.
     */
    internal fun processImage(uri: Uri, targetSize: Int): ByteArray? {
        val original = requireContext().contentResolver.openInputStream(uri)
            .use { input -> BitmapFactory.decodeStream(input) } ?: return null

        val width = original.width
        val height = original.height
        val minSize = min(width, height)

        // 裁剪正方形
        val cropped = Bitmap.createBitmap(
            original,
            (width - minSize) / 2,
            (height - minSize) / 2,
            minSize,
            minSize
        )

        // 缩放
        val scaled = Bitmap.createScaledBitmap(cropped, targetSize, targetSize, true)

        val baos = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
        return baos.toByteArray()
    }

    /**
     * Does blocking network I/O, so it must run off the main thread, as uploadAvatarFlow does on
     * Dispatchers.IO.
     */
    @Throws(Exception::class)
    internal fun uploadAvatar(data: ByteArray): String {
        val url = URL("https://avatar-host.example/apind/uploadAvatar/upload_avatar")
        val conn = url.openConnection() as HttpURLConnection
        // A random UUID serves as the multipart boundary, making a clash with bytes inside the
        // JPEG practically impossible.
        val boundary = UUID.randomUUID().toString()
        conn.setRequestMethod("POST")
        // The session header authenticates the upload.
        conn.setRequestProperty("x-session-id", UserSession.getSessionId() ?: "")
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setDoOutput(true)
        conn.setUseCaches(false)

        val os = DataOutputStream(conn.getOutputStream())
        // Writes one multipart part: opening boundary, part headers, a blank line, the raw JPEG
        // bytes, then the closing boundary with a trailing double dash.
        os.writeBytes("--$boundary\r\n")
        os.writeBytes("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.jpg\"\r\n")
        os.writeBytes("Content-Type: image/jpeg\r\n\r\n")
        os.write(data)
        os.writeBytes("\r\n--$boundary--\r\n")
        os.flush(); os.close()

        // Any status other than 200 becomes an exception carrying the code, which uploadAvatarFlow
        // shows in its toast.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw Exception("HTTP ${conn.responseCode}")
        val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        // Throws JSONException if the body lacks an avatarUrl string, which also lands in the
        // upload failure toast.
        return json.getString("avatarUrl")
    }

    /**
     * Starts the post-reply request on the IO dispatcher in the fragment's scope, passing the
     * fragment along.
     */
    private fun sendReplyPost(postId: Int, content: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            InfoFragmentSendReplyPost(postId, content, this@InfoFragment).invoke(this)
        }
    }

    /**
     * Same as sendReplyPost, but for a reply to a comment identified by commentId.
     */
    private fun sendReplyComment(commentId: Int, content: String) {
        lifecycleScope.launch(Dispatchers.IO) {
            InfoFragmentSendReplyComment(commentId, content, this@InfoFragment).invoke(this)
        }
    }

    /**
     * One order summary as shown in the orders section: status is the raw server string mapped by
     * orderStatusText, totalAmount is formatted with two decimals, and only the first three
     * imageUrls are drawn.
     */
    internal data class UserOrderCard(
        val id: Long,
        val merchantId: Long,
        val merchantName: String,
        val status: String?,
        val totalAmount: Double,
        val totalQty: Int,
        val summary: String,
        val imageUrls: List<String>
    )
}
