/*
 * Renders the mall address screen from a view model's state and sends every user action back to
 * that view model. Each emission of vm.state recomposes the screen, and the first matching branch
 * (loading, error, login required, or list) decides what is drawn. Deleting, setting a default,
 * retrying and creating an address call view-model methods; the new state that follows is what
 * redraws the list. Only the pending delete target and the new-address form fields are held
 * locally, and the form is rebuilt from scratch whenever state.formVersion changes. Tapping a card
 * writes that address into UserSession's run location and then leaves through onBack.
 */
package com.raltelor.raltelor.ui.mall

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import api.MallAddress
import api.UserSession

/**
 * ── Screen ──────────────────────────────────────────────────────────────────────
 */
@Composable
fun MallAddressesScreen(
    vm: MallAddressesViewModel,
    onBack: () -> Unit,
) {
    // Collecting here means every new state emission recomposes the whole screen, including which
    // branch of the when below is chosen.
    val state by vm.state.collectAsState()
    // Remembered so the same host, and its queue of shown snackbars, survives recompositions.
    val snackbar = remember { SnackbarHostState() }
    // A non-null value is what makes the confirmation dialog appear; it stays in this composable
    // and is never passed to the view model.
    var deleteTarget by remember { mutableStateOf<MallAddress?>(null) }

    // The effect is keyed on the message text, so it restarts only when that text changes.
    // showSnackbar suspends until the snackbar is dismissed or times out, so dismissSnackbar runs
    // only after it has been seen. If a different message arrives while one is showing, the effect
    // is cancelled and restarted, and the old message's dismissSnackbar call is skipped.
    LaunchedEffect(state.snackbar) {
        state.snackbar?.let {
            snackbar.showSnackbar(it)
            vm.dismissSnackbar()
        }
    }

    // The address captured when Delete was tapped is used here. Confirming passes its id and
    // clears the target at once, so the dialog closes without waiting for the deletion to finish.
    deleteTarget?.let { address ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            title = { Text("删除地址") },
            text = { Text("确认删除此收货地址吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    vm.deleteAddress(address.id)
                    deleteTarget = null
                }) { Text("删除", color = Color(0xFFDC2626)) }
            },
            dismissButton = {
                TextButton(onClick = { deleteTarget = null }) { Text("取消") }
            },
        )
    }

    // The when below relies on branch order. Loading wins over everything else. The error branch
    // is skipped when needLogin is true, so a state that carries both an error and needLogin shows
    // the login prompt.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("收货地址") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text("←", fontSize = 18.sp) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.White),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { inner ->
        when {
            state.isLoading -> BoxCentered(Modifier.padding(inner)) { CircularProgressIndicator() }

            state.errorMessage != null && !state.needLogin -> Column(
                modifier = Modifier.padding(inner).imePadding().fillMaxSize().padding(24.dp),
            ) {
                // The elvis only satisfies the nullable type; the branch condition already
                // requires a non-null message.
                Text(state.errorMessage ?: "", color = Color(0xFFCC0000))
                Spacer(Modifier.height(16.dp))
                // Retrying only asks the view model to refresh; this screen leaves the error state
                // when the next emission arrives.
                Button(onClick = { vm.refresh() }) { Text("重试") }
            }

            state.needLogin -> Column(
                modifier = Modifier.padding(inner).imePadding().fillMaxSize().padding(24.dp),
            ) {
                Text(
                    "请先登录后再管理收货地址；当前会话未携带 x-session-id。",
                    color = Color(0xFF888888),
                    fontSize = 14.sp,
                    lineHeight = 21.sp,
                )
            }

            else -> LazyColumn(
                modifier = Modifier.padding(inner).imePadding().fillMaxSize().background(Color(0xFFF5F6F8)),
            ) {
                // 已有地址列表
                item {
                    Text(
                        "收货人",
                        modifier = Modifier.fillMaxWidth().background(Color(0xFFF1F7EE)).padding(14.dp),
                        color = Color(0xFF288337),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                // With no addresses, a single placeholder row replaces the cards, and the
                // new-address form is still appended below.
                if (state.addresses.isEmpty()) {
                    item {
                        Text(
                            "\u6682\u65e0\u6536\u8d27\u5730\u5740",
                            modifier = Modifier.fillMaxWidth().padding(20.dp),
                            color = Color(0xFF9CA3AF),
                        )
                    }
                } else {
                    // Keying items by address id ties each card's composition to one address
                    // rather than to its position. On selection, fullAddress and district are
                    // joined with a comma after blanks are dropped, e.g. "A" and "" give "A" and
                    // two blanks give "". A null or blank contact name falls back to the label.
                    // The location is written before onBack runs.
                    items(state.addresses, key = { it.id }) { address ->
                        AddressCard(
                            address = address,
                            onSetDefault = { vm.setDefaultAddress(address.id) },
                            onDelete = { deleteTarget = address },
                            // 整卡点击触发选择：写入场景地点并返回
                            onSelect = {
                                val line2 = listOf(
                                    address.fullAddress.orEmpty(),
                                    address.district.orEmpty(),
                                ).filter { it.isNotBlank() }.joinToString("，")
                                UserSession.setRunLocation(
                                    line1 = address.contactName.orEmpty().ifBlank { "收货人" },
                                    line2 = line2,
                                )
                                onBack()
                            },
                        )
                    }
                }

                // 新增地址表单
                item {
                    // formVersion 变化时重置表单。
                    key(state.formVersion) {
                        // Wrapping the form in key(formVersion) throws away all of its remembered
                        // fields when the version changes, which empties the form. Province, city
                        // and district are then seeded again from UserSession's scene location.
                        // The submit lambda forwards its eight arguments to createAddress in the
                        // same order.
                        NewAddressForm(
                            sceneProvince = UserSession.getLocationProvince().orEmpty(),
                            sceneCity = UserSession.getLocationCity().orEmpty(),
                            sceneDistrict = UserSession.getLocationDistrict().orEmpty(),
                            onSubmit = { phone, detail, contactName, province, city, district, tag, isDefault ->
                                vm.createAddress(
                                    phone,
                                    detail,
                                    contactName,
                                    province,
                                    city,
                                    district,
                                    tag,
                                    isDefault,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Fills whatever space the given modifier allows and centres its content; here it is used for the
 * loading spinner.
 */
@Composable
private fun BoxCentered(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        content()
    }
}

/**
 * ── Address card ────────────────────────────────────────────────────────────────
 */
@Composable
internal fun AddressCard(
    address: MallAddress,
    onSetDefault: () -> Unit,
    onDelete: () -> Unit,
    /** 选中回调：点击整张卡片时触发。 */
    onSelect: () -> Unit,
) {
    // isDefault is a nullable number. Only the value 1 marks the default; null or any other value
    // counts as not default.
    val isDefault = (address.isDefault ?: 0) == 1
    // clickable is applied before padding, so the surrounding 12/6 dp margin also selects the
    // card. The inner buttons take their own taps, so pressing them does not also select the card.
    Card(
        modifier = Modifier.fillMaxWidth().clickable { onSelect() }.padding(horizontal = 12.dp, vertical = 6.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // A null or blank contact name shows the fallback label instead of an
                        // empty title.
                        Text(address.contactName?.ifBlank { null } ?: "收货人", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                        if (isDefault) {
                            Text(
                                "默认",
                                modifier = Modifier.padding(start = 8.dp).background(Color(0xFFFFF3E0), RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                                color = Color(0xFFE65100),
                                fontSize = 11.sp,
                            )
                        }
                    }
                    // A null phone still renders an empty Text, which keeps the spacing of the
                    // layout the same.
                    Text(address.contactPhone ?: "", color = Color(0xFF888888), fontSize = 14.sp, modifier = Modifier.padding(top = 4.dp))
                }
            }
            Text(address.fullAddress ?: "", color = Color(0xFF666666), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp), lineHeight = 18.sp)
            // The tag line is left out entirely when the tag is null or blank.
            address.tag?.ifBlank { null }?.let { Text("标签：$it", color = Color(0xFF666666), fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp)) }
            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Set-default is offered only on cards that are not already the default; Delete is
                // always shown.
                if (!isDefault) {
                    Button(
                        onClick = onSetDefault,
                        modifier = Modifier.height(36.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color.White, contentColor = Color(0xFF333333)),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        border = BorderStroke(1.dp, Color(0xFFDDDDDD)),
                    ) { Text("设为默认") }
                }
                Button(
                    onClick = onDelete,
                    modifier = Modifier.height(36.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFEBEE), contentColor = Color(0xFFC62828)),
                    contentPadding = PaddingValues(horizontal = 12.dp),
                ) { Text("删除") }
            }
        }
    }
}

/**
 * ── New address form ────────────────────────────────────────────────────────────
 */
@Composable
private fun NewAddressForm(
    sceneProvince: String,
    sceneCity: String,
    sceneDistrict: String,
    onSubmit: (String, String, String?, String?, String?, String?, String?, Boolean) -> Unit,
) {
    // 省份/城市/区县默认填充用户当前选择的场景地点，其他字段为空。
    var phone by remember { mutableStateOf("") }
    var contactName by remember { mutableStateOf("") }
    // Each location field is remembered keyed on its incoming scene value. If that value changes,
    // only that one field is reset to it, while the other typed fields keep their input.
    var province by remember(sceneProvince) { mutableStateOf(sceneProvince) }
    var city by remember(sceneCity) { mutableStateOf(sceneCity) }
    var district by remember(sceneDistrict) { mutableStateOf(sceneDistrict) }
    var fullAddress by remember { mutableStateOf("") }
    var tag by remember { mutableStateOf("") }
    // Gender always holds one of the two chip labels, so it is never blank and is always appended
    // to a non-blank contact name.
    var gender by remember { mutableStateOf("先生") }
    var isDefault by remember { mutableStateOf(false) }

    // Shared colours and padding for all the rows below, so the field labels and placeholders look
    // alike.
    val placeholderColor = Color(0xFF9A9A9A)
    val fieldLabelColor = Color(0xFF333333)
    val outerPadding = 12.dp

    // 输入框公共样式：白色底色、透明边框
    val textFieldColors = OutlinedTextFieldDefaults.colors(
        focusedBorderColor = Color.Transparent,
        unfocusedBorderColor = Color.Transparent,
        disabledBorderColor = Color.Transparent,
        cursorColor = Color(0xFF666666),
        focusedContainerColor = Color.White,
        unfocusedContainerColor = Color.White,
        disabledContainerColor = Color.White,
    )

    // The form has no validation. Every field is sent as typed, and checking it is left to the
    // receiver of onSubmit.
    Card(
        modifier = Modifier.fillMaxWidth().padding(outerPadding),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("新增地址", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Spacer(Modifier.height(10.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("门牌号", modifier = Modifier.width(68.dp), color = fieldLabelColor, fontSize = 15.sp)
                OutlinedTextField(
                    value = fullAddress,
                    onValueChange = { v -> fullAddress = v },
                    modifier = Modifier.weight(1f),
                    placeholder = {
                        Text("输入详细地址，例果园小区1单元101", color = placeholderColor, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                    },
                    singleLine = true,
                    colors = textFieldColors,
                )
            }

            HorizontalDivider(color = Color(0xFFF0F0F0))
            Spacer(Modifier.height(8.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("省市区", modifier = Modifier.width(68.dp), color = fieldLabelColor, fontSize = 15.sp)
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The three location fields share the row's remaining width equally through
                    // weight(1f).
                    OutlinedTextField(value = province, onValueChange = { v -> province = v }, modifier = Modifier.weight(1f), placeholder = { Text("省", color = placeholderColor, fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }, singleLine = true, colors = textFieldColors)
                    OutlinedTextField(value = city, onValueChange = { v -> city = v }, modifier = Modifier.weight(1f), placeholder = { Text("市", color = placeholderColor, fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }, singleLine = true, colors = textFieldColors)
                    OutlinedTextField(value = district, onValueChange = { v -> district = v }, modifier = Modifier.weight(1f), placeholder = { Text("区", color = placeholderColor, fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }, singleLine = true, colors = textFieldColors)
                }
            }

            HorizontalDivider(color = Color(0xFFF0F0F0))
            Spacer(Modifier.height(8.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("联系人", modifier = Modifier.width(68.dp), color = fieldLabelColor, fontSize = 15.sp)
                OutlinedTextField(value = contactName, onValueChange = { v -> contactName = v }, modifier = Modifier.weight(1f), placeholder = { Text("输入收货人姓名", color = placeholderColor, fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }, singleLine = true, colors = textFieldColors)
                // The two chips form a single choice: each tap sets gender to its own label, and a
                // chip is shown as selected when gender matches that label.
                GenderChip("先生", gender == "先生") { gender = "先生" }
                GenderChip("女士", gender == "女士") { gender = "女士" }
            }

            HorizontalDivider(color = Color(0xFFF0F0F0))
            Spacer(Modifier.height(8.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("手机号", modifier = Modifier.width(68.dp), color = fieldLabelColor, fontSize = 15.sp)
                OutlinedTextField(value = phone, onValueChange = { v -> phone = v }, modifier = Modifier.weight(1f), placeholder = { Text("输入收货人手机号", color = placeholderColor, fontWeight = FontWeight.SemiBold, fontSize = 13.sp) }, singleLine = true, colors = textFieldColors)
            }

            HorizontalDivider(color = Color(0xFFF0F0F0))
            Spacer(Modifier.height(8.dp))

            Row(modifier = Modifier.fillMaxWidth().padding(top = 2.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("标签", modifier = Modifier.width(68.dp), color = fieldLabelColor, fontSize = 15.sp)
                Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Tag options act as toggles. Tapping the selected one clears tag to "", which
                    // is later submitted as null, and tapping another one replaces it.
                    listOf("家", "公司", "学校", "父母家").forEach { option ->
                        OutlinedButton(
                            onClick = {
                                tag = if (tag == option) "" else option
                            },
                            shape = RoundedCornerShape(16.dp),
                            border = BorderStroke(1.dp, if (tag == option) AccentAmber else Color(0xFFDDDDDD)),
                            contentPadding = PaddingValues(horizontal = 12.dp),
                        ) { Text(option, color = if (tag == option) Color(0xFF333333) else Color(0xFF666666), fontSize = 12.sp) }
                    }
                }
            }

            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // This flag is sent as is; the view model decides what making an address the
                // default means for the others.
                Checkbox(checked = isDefault, onCheckedChange = { v -> isDefault = v })
                Text("设为默认地址", fontSize = 14.sp)
            }

            // The name is built from the trimmed contact name and the gender, e.g. "  Li " and the
            // first chip give "Li" plus a space and that label. If the contact name is blank, no
            // name is sent at all. Phone and fullAddress are passed untrimmed and may be empty.
            // For province, city, district and tag, blank or whitespace-only values become null,
            // but non-blank values keep their surrounding spaces.
            Button(
                onClick = {
                    val builtName = listOf(contactName.trim(), gender)
                        .filter { it.isNotBlank() }
                        .joinToString(" ")
                    onSubmit(
                        phone,
                        fullAddress,
                        // A blank contact name sends no name, not the gender label alone.
                        builtName.takeIf { contactName.isNotBlank() },
                        province.ifBlank { null },
                        city.ifBlank { null },
                        district.ifBlank { null },
                        tag.ifBlank { null },
                        isDefault,
                    )
                },
                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF2D19), contentColor = Color.White),
            ) {
                Text("保存地址")
            }
        }
    }
}

/**
 * Styled like the tag buttons. Being selected changes only the border and text colour, and the
 * single choice is enforced by the caller's gender state.
 */
@Composable
private fun GenderChip(label: String, selected: Boolean, onClick: () -> Unit) {
    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(16.dp),
        border = BorderStroke(1.dp, if (selected) AccentAmber else Color(0xFFDDDDDD)),
        contentPadding = PaddingValues(horizontal = 10.dp),
    ) {
        Text(label, color = if (selected) Color(0xFF333333) else Color(0xFF666666), fontSize = 12.sp)
    }
}
